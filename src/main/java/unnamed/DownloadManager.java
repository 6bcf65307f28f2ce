/*
 * Starts HTTP downloads on a shared three-thread priority executor and tracks them by URL in a
 * static map. A second request for a URL already in the map returns the existing task instead of
 * starting another. Removal through cancel, cancelAll or a task's own cancel callback fires the
 * static OnAllFinishedListener once the map is empty. Because the listener is static, each new
 * DownloadManager replaces the one set by the previous instance.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {

	private static final String TAG = "download";
	private static final int POOL_SIZE = 3; // 并发数

	private static final PriorityExecutor executor = new PriorityExecutor(POOL_SIZE); // 优先级执行器
	private static OnAllFinishedListener finishListener;

	public static Map<String, HttpDownloadTask> tasks = new HashMap<String, HttpDownloadTask>(); // 用于存储请求的对应关系

	public DownloadManager(OnAllFinishedListener onAllFinishedListener) {
		finishListener = onAllFinishedListener;
	}

	public HttpDownloadTask download(String url, String target, boolean autoResume, DownloadCallback callback) {
		if (url == null)
			throw new IllegalArgumentException("url may not be null");
		if (target == null)
			throw new IllegalArgumentException("target may not be null");

		HttpDownloadTask current = tasks.get(url);
		if (current == null) {
			HttpDownloadTask task = new HttpDownloadTask(url, target, autoResume, callback, new HttpDownloadTask.DownloadCancelListener() {

				@Override
				public void onCancel(String url) {
					tasks.remove(url);
					if (tasks.isEmpty() && finishListener != null) {
						finishListener.onAllFinished();
					}
				}
			});
			Log.i(TAG, "开起线程");
			task.executeOnExecutor(executor);
			tasks.put(url, task);
			current = task;
		}
		return current;
	}

	public void cancel(String url) {
		HttpDownloadTask task = tasks.remove(url);
		Log.i(TAG, "关闭线程1");
		if (task != null) {
			task.cancel();
			Log.i(TAG, "关闭线程");
		} else {
			Log.i(TAG, "handler--null");
		}
		// This runs even when the URL was unknown, so cancelling an absent download while no tasks
		// remain still notifies the listener.
		if (tasks.isEmpty() && finishListener != null) {
			finishListener.onAllFinished();
		}
	}

	public static void cancelAll() {
		Collection<HttpDownloadTask> values = tasks.values();
		for (HttpDownloadTask task : values) {
			task.cancel();
		}
		tasks.clear();
		if (finishListener != null) {
			finishListener.onAllFinished();
		}
	}

	public static boolean isDownloading(String url) {
		boolean isDownload = false;
		if (tasks.containsKey(url)) {
			isDownload = true;
		}
		return isDownload;
	}

	/**
	 * True only when the file exists with exactly the expected byte count; a partial file at that
	 * path returns false.
	 */
	public static boolean isDownloaded(File file, int length) {
		boolean isDownload = false;
		if (file.exists()&&file.length() == length) {
			isDownload = true;
		}
		return isDownload;
	}

	public static boolean isHavaFile(File file) {
		boolean isDownload = false;
		if (file.exists()) {
			isDownload = true;
		}
		return isDownload;
	}

	// 监听所有下载任务完成的接口
	public interface OnAllFinishedListener {
		void onAllFinished();
	}

}
