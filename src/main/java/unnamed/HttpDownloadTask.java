/*
 * Downloads one URL to a file, optionally resuming from bytes already on disk, and reports start,
 * connection, progress, success, failure and cancellation to a DownloadCallback. The background
 * download publishes progress arrays whose first element is a MSG_ code, and onProgressUpdate
 * decodes them on the UI thread, calls the callback and updates state. state also acts as a stop
 * flag: cancel sets it to MSG_SUCCESS, which ends the copy loop and makes later progress be
 * ignored.
 */
package unnamed;

import com.torbero.kandongman.DongManApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpDownloadTask extends ProgressAsyncTask<Object, Object, Void> {
	
	/**
	 * Codes sent as the first progress value. LOADING and FAILURE carry three values in all,
	 * SUCCESS and CONNECTED two, and onProgressUpdate drops arrays of any other length.
	 */
	private static final int MSG_START = 0x0001;
	private static final int MSG_LOADING = 0x0002;
	private static final int MSG_FAILURE = 0x0003;
	private static final int MSG_SUCCESS = 0x0004;
	private static final int MSG_CONNECTED = 0x0005;
	
	@SuppressWarnings("unused")
	private static final String TAG = "HttpHandler";
	
	private String url;
	private String targetPath;
	private boolean autoResume;
	private DownloadCallback callback;
	private DownloadCancelListener cancelListener;
	/**
	 * Written on the UI thread by onProgressUpdate and cancel and read by the background copy
	 * loop, so it is volatile.
	 */
	private volatile int state;	

	/**
	 * Given the URL when a download ends in failure or success, not on cancel.
	 */
	public interface DownloadCancelListener {
		public void onCancel(String url);
	}
	
	public HttpDownloadTask(String url, String target, boolean autoResume,
			DownloadCallback callback, DownloadCancelListener onCancelListener) {
		this.url = url;
		this.targetPath = target;
		this.autoResume = autoResume;
		this.callback = callback;
		this.cancelListener=onCancelListener;
		
	}
	
	public int getState() {
		return state;
	}

	//开始加载前
	@Override
	protected void onPreExecute() {
		if (callback != null) {
			callback.onStart();
		}
	}
	
	//更新ui
	@Override
	protected void onProgressUpdate(Object... values) {
		if ( state == MSG_SUCCESS ||  values == null || values.length == 0){
			return;
		}
		if (callback != null) {
			// Loading numbers go through String.valueOf and Long.valueOf, so Integer and Long
			// progress values both parse.
			switch ((Integer) values[0]) {
			case MSG_START:
				state = MSG_START;
				break;
			case MSG_LOADING:
				if (values.length == 3) {
					state = MSG_LOADING;
					callback.onLoading(Long.valueOf(String.valueOf(values[1])), Long.valueOf(String.valueOf(values[2])));
				}
				break;
			case MSG_FAILURE:
				if (values.length == 3) {
					state = MSG_FAILURE;
					callback.onFailure((IOException) values[1], (String) values[2]);
					if (cancelListener != null){
						cancelListener.onCancel(url);
					}
					
				}
				break;
			case MSG_SUCCESS:
				if (values.length == 2) {
					state = MSG_CONNECTED;
					callback.onSuccess((File) values[1]);
					if (cancelListener != null){
						cancelListener.onCancel(url);
					}
				}
				break;
			case MSG_CONNECTED:
				if (values.length == 2) {
					state = MSG_LOADING;
					callback.onConnected(((Integer) values[1]));
				}
				break;
			default:
				break;
			}
		}
	}

	//取消
	@Override
	public void cancel() {
		state = MSG_SUCCESS;
		if (!isCancelled()) {
			try{
				cancel(true);
			} catch (Throwable e) {
			}
		}
		
		if (callback != null) {
			callback.onCancelled();
		}
	}

	@Override
	protected Void doInBackground(Object... params) {
		return download(params);
	}

	/**
	 * Bytes already in the target file are counted first. With autoResume, a ranged request is
	 * tried first; if the server answers neither 200 nor 206, a plain request follows. Connection
	 * and I/O errors end as a failure report.
	 */
	protected Void download(Object... params) {
		if (state == MSG_SUCCESS) {
			return null;
		}

		// start
		publishProgress(MSG_START);
		File downloadFile = new File(targetPath);
		if (downloadFile.isFile() && downloadFile.exists()) {
			downloadedBytes = downloadFile.length();
		} 
		try 
		{
			HttpURLConnection conn;
			if (autoResume) {
				conn = openConnection(true);
				if (conn == null){
					conn = openConnection(false);
				}
			} else {
				conn = openConnection(false);
			}


			if (conn == null) {
				publishProgress(MSG_FAILURE, new IOException(), "连接失败");
			} else {
				File file;
				try {
					file = downloadTo(conn);
				} finally {
					conn.disconnect();
				}
				if (file != null) {
					publishProgress(MSG_SUCCESS, file);
				}
			}
		} catch (IOException e) {
			publishProgress(MSG_FAILURE, e, "网络异常");
		}
		return null;
	}

	/**
	 * Length of the existing target file. It feeds the Range header and the check for an already
	 * complete file.
	 */
	long downloadedBytes = 0l;

	private HttpURLConnection openConnection(boolean isResume) throws MalformedURLException, IOException, ProtocolException {
		URL url = new URL(this.url);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		// Identity encoding keeps the reported content length equal to the bytes written to disk.
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.setRequestProperty("User-Agent", "android");
		if (isResume) {
			// With 1000 bytes on disk, this asks for "bytes=1000-", the rest of the file.
			conn.setRequestProperty("RANGE", "bytes=" + (downloadedBytes) + "-");
		}
		conn.connect();

		// check response code
		int status = conn.getResponseCode();
		// Any other status closes the connection and returns null, so download can fall back or
		// report failure.
		if (HttpURLConnection.HTTP_OK == status || HttpURLConnection.HTTP_PARTIAL == status) {
			return conn;
		}
		conn.disconnect();
		return null;
	}

	private File downloadTo(HttpURLConnection conn) throws IOException {

		if (isCancelled()) {
			return null;
		}
		
		int contentLength = conn.getContentLength();
		
		// The length is reported only for downloads that start from zero. A length of -1, sent
		// when the server gives none, passes the free-space check.
		if (downloadedBytes == 0) {
			publishProgress(MSG_CONNECTED, contentLength);
		}

		// 效验SD卡可用空间
        long sdCardLength=DongManApplication.getInstance().readSDCard();
		if (sdCardLength < contentLength) {
			publishProgress(MSG_FAILURE, new IOException(), "sd空间不足");
			return null;

		}

		File targetFile = new File(targetPath);
		if (targetFile.exists()){
			// When the reported length equals the bytes on disk, the existing file is returned
			// without reading the body.
			if (contentLength == downloadedBytes){
				return targetFile;
			}
		}else{
			final File dir = targetFile.getParentFile();
			if (dir.exists() || dir.mkdirs()){
				targetFile.createNewFile();
			}
		}

		long current = 0;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			FileOutputStream fos;
			// Appends only for a 206 answer to a resume request; otherwise the file is rewritten
			// from the start. With 1000 bytes on disk and a 206 of 4000 bytes, progress runs
			// against a total of 5000.
			if (autoResume && conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL){
				current = targetFile.length();
				fos = new FileOutputStream(targetPath, true);
			}else{
				fos = new FileOutputStream(targetPath);
			}
			final long total = current + contentLength;
			bis = new BufferedInputStream(conn.getInputStream());
			bos = new BufferedOutputStream(fos);
			byte[] tmp = new byte[1024 * 4];
			int count = 0;
			int len;
			// A chunk read after a stop is not written. The buffered output is flushed about once
			// every five reads of up to 4 KB.
			while ((len = bis.read(tmp)) != -1 && MSG_SUCCESS != state) {
				bos.write(tmp, 0, len);
				current += len;
				publishProgress(MSG_LOADING, total, current);
				if (5 == count) {
					count = 0;
					bos.flush();
				}
				count++;
			}
			bos.flush();
			// If the stream ends short of a known length or cancel stops the loop, failure is
			// reported and null is returned.
			if ((contentLength >= 0 && total != current) || MSG_SUCCESS == state) {
				publishProgress(MSG_FAILURE, new IOException(), "传输中断");
				return null;
			}
		} finally {
			if (bos != null) {
				bos.close();
			}
			if (bis != null) {
				bis.close();
			}
		}
		return targetFile;
	}

}
