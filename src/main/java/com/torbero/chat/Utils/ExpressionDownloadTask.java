/*
 * Downloads an emotion-pack zip and extracts it, streaming, into a folder named after the zip.
 * doInBackground reads the connection through CountingStream, so progress reflects network bytes
 * read against the content length. onProgressUpdate and onPostExecute broadcast progress and
 * completion from the main thread. On any IOException the partly extracted folder is deleted and a
 * failure toast is shown.
 */
package com.torbero.chat.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.FileUtil;
import unnamed.ToastUtil;

/**
 * 下载表情包zip并解压到 /DongMan/emotions/包名/（包名为zip文件名第一个点之前的部分）。
 * 进度(0-100)以 "emotions_dwon_load_service" 广播(position, progress)，完成后以
 * "MyReceiver_Action" 广播(emotions=包名, tag=0)通知聊天界面刷新表情
 */
public class ExpressionDownloadTask extends AsyncTask<Void, Integer, Boolean> {
	private Activity activity;
	private String zipUrl;
	private int position;
	private String packageName;

	public ExpressionDownloadTask(Activity activity, String zipUrl, int position) {
		this.activity = activity;
		this.zipUrl = zipUrl;
		this.position = position;
		// Example: a URL ending in "/pack.v2.zip" gives name "pack.v2.zip" and packageName "pack".
		String name = zipUrl.substring(zipUrl.lastIndexOf('/') + 1);
		packageName = name.split("\\.")[0];
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String baseDir = FileUtil.getDefaultLocalDir("/DongMan/emotions/");
		// A null directory yields false, which onPostExecute reports as a failure.
		if (baseDir == null)
			return false;
		File dir = new File(baseDir, packageName);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(zipUrl).openConnection();
			// This is -1 when the server gives no length; progress then stays at 0 until the final
			// 100.
			int total = connection.getContentLength();
			CountingStream in = new CountingStream(connection.getInputStream());
			ZipInputStream zip = new ZipInputStream(in);
			dir.mkdirs();
			byte[] buffer = new byte[8192];
			int lastProgress = -1;
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				// Any entry whose canonical path falls outside the pack folder, for example one
				// containing "../", aborts the whole download through the IOException handler.
				if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
					throw new IOException("Invalid zip entry: " + entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
				int n;
				while ((n = zip.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					// 100 只在解压完成后发出
					int progress = total > 0 ? (int) Math.min(99, in.count * 100L / total) : 0;
					if (progress != lastProgress) {
						lastProgress = progress;
						publishProgress(progress);
					}
				}
				} finally {
					out.close();
				}
			}
			zip.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// Removes everything extracted so far, so a failed pack leaves no partial folder.
			deleteDir(dir);
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		sendProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (!ok) {
			// Resets the progress for this position to 0 before the failure toast.
			sendProgress(0);
			ToastUtil.makeText(activity, "表情下载失败", Toast.LENGTH_SHORT).show();
			return;
		}
		sendProgress(100);
		Intent intent = new Intent("MyReceiver_Action");
		intent.putExtra("emotions", packageName);
		intent.putExtra("tag", 0);
		activity.sendBroadcast(intent);
	}

	private void sendProgress(int progress) {
		Intent intent = new Intent("emotions_dwon_load_service");
		intent.putExtra("position", position);
		intent.putExtra("progress", progress);
		activity.sendBroadcast(intent);
	}

	/**
	 * Deletes depth first, because File.delete cannot remove a folder that still has contents.
	 */
	private static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files)
				deleteDir(file);
		dir.delete();
	}

	/** 统计已下载的字节数 */
	private static class CountingStream extends java.io.FilterInputStream {
		/**
		 * Read by doInBackground to compute the progress. Only the outer class reads it.
		 */
		long count;

		CountingStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0)
				count++;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0)
				count += n;
			return n;
		}
	}
}
