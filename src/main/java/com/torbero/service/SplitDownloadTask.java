/*
 * Buffers one numbered segment of a video into that video's cache directory on a background
 * thread. run checks the network, storage and free space, downloads into a "cache_" file and,
 * unless cancelled, renames it to the final segment name and broadcasts completion. downloadFile
 * resumes a partial file with an HTTP Range request, falls back to a full download when that
 * fails, and broadcasts progress about once a second. cancelTask only sets a flag that the other
 * methods check between steps.
 */
package com.torbero.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torbero.kandongman.DongManApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import unnamed.AppConstants;
import unnamed.FileSizeUtils;
import unnamed.FileUtil;
import unnamed.NetworkUtil;

public class SplitDownloadTask implements Runnable {
	private Context context;
	private String taskId;
	private String downloadUrl;
	/**
	 * Set by cancelTask on the caller's thread and read on the download thread, hence volatile.
	 */
	public volatile boolean cancelled = false;
	private int progressPercent;
	private long downloadSpeed;
	private int splitIndex;
	private String cacheDir;

	public SplitDownloadTask(Context context,
			String id, String download_url, int split_index) {
		this.context = context;
		this.taskId = id;
		this.downloadUrl = download_url;
		this.splitIndex = split_index;
	}

	@Override
	public void run() {
		if(cancelled) {
			return;
		}
		if(!NetworkUtil.dataConnected(context)) {
			Log.i("test", "网络连接失败，请检查您的网络。");
			return;
		}
		if(!FileSizeUtils.isExternalStorageAvailable()) {
			Log.i("test", "sd卡不可用");
			return;
		}
		// 52428800 bytes is 50 × 1024 × 1024; with less free space the segment is skipped without
		// any broadcast.
		if(FileSizeUtils.getFileAvailable(DongManApplication.sdcardRoot) < 52428800L) {
			Log.i("test", "sd存储空间不足");
			return;
		}
		cacheDir = FileUtil.getVideoDir(taskId);
		Log.i("test", "缓冲："+cacheDir);

		FileOutputStream fos = null;

		try {
			// 本地文件名格式为 index加扩展名
			String fileName_local = splitIndex + AppConstants.VIDEO_EXTENSION;
			File file_local = new File(cacheDir, fileName_local);  // 这是文件保存的路径
			// A file already under the final name means the segment finished earlier, so
			// completion is broadcast without any network request.
			if (file_local.exists()) {
				Log.i("test", "分片" + splitIndex + "已经下载过");
				broadcastAction("com.dongman.split.completed", null);
				return;
			}

			// 缓存文件名格式为 cache_index加扩展名
			String fileName_cache = "cache_" + splitIndex + AppConstants.VIDEO_EXTENSION;
			File saveFile = new File(cacheDir, fileName_cache);  // 这是文件保存的路径

			long skipByteCount = 0;
			// 缓存文件已经存在，但上次没有完成，从现有大小继续
			if (saveFile.exists()) {
				Log.i("test", "文件已经存在，但上次未完成,"+saveFile.length());
				skipByteCount = saveFile.length();
			}
			downloadFile(downloadUrl, saveFile, skipByteCount);

			// A cancelled or failed download keeps its cache_ file, so a later run resumes from
			// it.
			if (!cancelled) {
				FileUtil.rename(cacheDir, fileName_cache, fileName_local);
				Log.i("test", "分片缓冲完成，更改文件名：" + fileName_cache + "    to   " + fileName_local);
				broadcastAction("com.dongman.split.completed", null);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void downloadFile(String urlString, File saveFile, long skipByteCount)
			throws Exception {
		// 已取消则直接返回
		if (cancelled) {
			return;
		}
		byte[] buffer = new byte[1024 * 10];

		long downloadTimeSpan = 0;
		long downloadSizeSpan = 0;

		// 将目标URL的数据放到输入流中
		URL url = new URL(urlString);
		HttpURLConnection httpConnection = null;
		httpConnection = (HttpURLConnection) url.openConnection();
		httpConnection.setRequestProperty("User-Agent", "android");
		if (skipByteCount > 0) {
			// 从已下载的位置继续读取
			String strContentRange = "bytes=" + skipByteCount + "-";
			httpConnection.setRequestProperty("RANGE", strContentRange);
			Log.i("test", "断点续传：" + strContentRange);
		}

		BufferedInputStream bis = null;
		int count_retry = 0;
		// getInputStream is tried up to three times on the same connection object, and each
		// IOException is logged and counted.
		while (bis == null && count_retry < 3) {
			try {
				bis = new BufferedInputStream(httpConnection.getInputStream());
			} catch (IOException e) {
				Log.i("test", "断点续传失败(retry_"+count_retry+"):"+e.getMessage());

				count_retry++;
			}
		}

		// 断点续传失败，没有读入数据流，重新从头下载
		if (bis == null) {
			httpConnection.disconnect();

			// The new connection carries neither the Range nor the User-Agent header, and an
			// IOException here propagates to run.
			httpConnection = (HttpURLConnection) url.openConnection();
			skipByteCount = 0;
			bis = new BufferedInputStream(httpConnection.getInputStream());
			Log.i("test", "断点续传失败，重新从头下载");
		}

		long fileSize = 0;
		int numread = 0;
		long current = 0;

		int contentLength = httpConnection.getContentLength();

		// A content length of -1, meaning unknown, aborts the download with an exception.
		if (bis == null || contentLength < 0) {
			httpConnection.disconnect();
			throw new Exception("网络请求失败，请重试");
		}

		// 服务器忽略了Range请求并返回完整内容时，从头覆盖写入
		if (skipByteCount > 0 && httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
			skipByteCount = 0;
		}

		// With a 206 reply contentLength counts only the remaining bytes, so 300000 skipped plus
		// 700000 sent gives a fileSize of 1000000.
		current += skipByteCount;
		fileSize = contentLength + skipByteCount;

		if (cancelled) {
			return;
		}
		// 根据目标文件创建FileOutputStream对象
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			// Appends only when resuming; with skipByteCount 0 the cache file is truncated and
			// rewritten from the start.
			fos = new FileOutputStream(saveFile,
					skipByteCount > 0 ? true : false);
			bos = new BufferedOutputStream(fos);


			long time_recorder_start = System.currentTimeMillis();

			while ((numread = bis.read(buffer)) != -1) {
				if (cancelled) {
					break;
				}
				bos.write(buffer, 0, numread);
				bos.flush();
				current += numread;
				downloadSizeSpan += numread;

				// The span is measured after each write, so a report fires on the first chunk
				// after more than 1000 ms. Example: 2000000 bytes over 1250 ms gives 1600 bytes
				// per ms, and current 500000 of 1000000 gives 50 percent.
				if (downloadTimeSpan > UPDATE_INTERVAL_MS) {
					progressPercent = (int) (current * 100 / fileSize);
					downloadSpeed = downloadSizeSpan / downloadTimeSpan;    // 每毫秒下载的字节数
					// 广播更新进度条
					broadcastProgress(progressPercent, downloadSpeed);
					Log.i("test", "缓冲进度：" + progressPercent + "%" + "速度：" + downloadSpeed
							+ " 大小：" + current + "/" + fileSize);

					time_recorder_start = System.currentTimeMillis();
					downloadSizeSpan = 0;
				}

				downloadTimeSpan = System.currentTimeMillis() - time_recorder_start;
			}
			bos.flush();
		} finally {
			// The nested finally closes the input stream and disconnects even when closing the
			// output streams throws.
			try {
				if (bos != null) {
					bos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} finally {
				bis.close();
				httpConnection.disconnect();
			}
		}
	}


	private static final long UPDATE_INTERVAL_MS = 1000;

	public void cancelTask() {
		cancelled = true;
	}

	/**
	 * Nothing is broadcast after cancellation, so a cancelled segment never reports completion;
	 * both calls here pass a null message.
	 */
	private void broadcastAction(String action, String message) {
		if (cancelled) {
			return;
		}
		Intent intent = new Intent(action);
		intent.putExtra("id", taskId);
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	private void broadcastProgress(int percent, long downloadSpeed) {
		if (cancelled) {
			return;
		}
		Intent intent = new Intent("com.dongman.split.update");
		intent.putExtra("id", taskId);
		intent.putExtra("percent", percent);
		intent.putExtra("downloadSpeed", downloadSpeed);
		context.sendBroadcast(intent);
	}
}
