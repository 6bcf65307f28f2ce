/*
 * Runs the background downloader: on creation it builds a task queue from the downloading records
 * of two stores (videos from VideoApplication.downloader, episodes from
 * VideoApplication.database), then registers one receiver for control and connectivity broadcasts
 * and another for storage mount changes. Start intents are routed by the "taskType" extra: 3
 * queues or resumes episodes, 2 queues or resumes a video, 1 starts a lone split download on its
 * own thread, and 0 or 4 do nothing. Broadcasts pause, delete, start or clear tasks by id or all
 * together. Losing wifi pauses everything when the setting forbids other networks, and wifiPaused
 * lets the return of wifi resume them.
 */
package com.qualelio.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.torbero.kandongman.VideoApplication;
import com.qualelio.entity.DownloadEntity;
import com.qualelio.entity.EpisodeEntity;
import com.qualelio.entity.VideoEntity;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import unnamed.FileUtil;

public class DownloadService extends Service {
	/**
	 * Holds the video and episode tasks; loadTaskQueue replaces it whenever its size disagrees
	 * with the stores' downloading counts.
	 */
	private TaskQueue taskQueue;
	/**
	 * At most one split download is tracked; a new one cancels the previous task before this
	 * reference is overwritten.
	 */
	private SplitDownloadTask splitTask;
	private BroadcastReceiver actionReceiver, mediaReceiver;
	private SharedPreferences preferences;
	// set when downloads were paused because wifi went away, so they resume once wifi is back
	private boolean wifiPaused = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("test", "DownloadService onCreate");
		preferences = getSharedPreferences("preferences_setting", MODE_PRIVATE);
		// The queue is built before the receivers are registered, because their handlers use
		// taskQueue straight away.
		loadTaskQueue();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dongman.split.pause");
		filter.addAction("com.dongman.split.clean");
		filter.addAction("com.dongman.download.pause");
		filter.addAction("com.dongman.download.delete");
		filter.addAction("com.dongman.download.exit");
		filter.addAction("com.dongman.download.pause.all");
		filter.addAction("com.dongman.download.start.all");
		filter.addAction("com.dongman.download.clear.all");
		// Connectivity changes share the control receiver, so wifi pauses go through the same
		// pauseAllTasks and startAllTasks paths as user broadcasts.
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		actionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("com.dongman.split.pause")) {
					Log.i("test", "停掉分片缓冲");
					pauseSplitDownload();
				} else if (action.equals("com.dongman.split.clean")) {
					Log.i("test", "清理分片缓冲");
					String id = intent.getStringExtra("id");
					clearSplitCache(id);
				} else if (action.equals("com.dongman.download.pause")) {
					String id = intent.getStringExtra("id");
					Log.i("test", "接收暂停广播" + id);
					stopTask(id);
				} else if (action.equals("com.dongman.download.delete")) {
					String id = intent.getStringExtra("id");
					Log.i("test", "删除下载任务" + id);
					deleteTask(id);
				} else if (action.equals("com.dongman.download.exit")) {
					Log.i("test", "停止后台下载服务");
					stopSelf();
				} else if (action.equals("com.dongman.download.pause.all")) {
					Log.i("test", "暂停后台全部下载服务");
					pauseAllTasks();
				} else if (action.equals("com.dongman.download.clear.all")) {
					Log.i("test", "停止后台全部下载服务");
					clearAllTasks();
				} else if (action.equals("com.dongman.download.start.all")) {
					Log.i("test", "开始后台全部下载服务");
					startAllTasks();
				} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					NetworkInfo mActiveNetwork = connectivityManager.getActiveNetworkInfo();
					// Anything other than a connected, available wifi network counts as no wifi,
					// including mobile data. The preference defaults to true, so only an explicit
					// false pauses downloads.
					if (mActiveNetwork == null || mActiveNetwork.getState() != NetworkInfo.State.CONNECTED || !mActiveNetwork.isAvailable()
							|| mActiveNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
						boolean is_download_no_wifi = preferences.getBoolean("is_download_no_wifi", true);
						if (!is_download_no_wifi) {
							Log.i("test", "网络不可用或者非wifi, 暂停下载");
							wifiPaused = true;
							pauseAllTasks();
						}
					} else if (wifiPaused && mActiveNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
						wifiPaused = false;
						startAllTasks();
					}
				}
			}
		};
		// From API 33 an export flag can be passed. RECEIVER_NOT_EXPORTED limits these control
		// actions to broadcasts sent from within the app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, filter);
		}

		registerMediaReceiver();
		super.onCreate();
	}

	/**
	 * Clears any old queue and builds a new one, with video tasks first and episode tasks after,
	 * from a single list handed to init. The casts assume each store lists only its own entity
	 * type.
	 */
	private void loadTaskQueue() {
		if (taskQueue != null) {
			taskQueue.clear();
		}
		Log.i("test", "从数据库初始化下载队列");
		taskQueue = new TaskQueue();
		List<DownloadTask> list_task = new LinkedList<DownloadTask>();
		List<DownloadEntity> list = VideoApplication.downloader.listDownloading();
		for (DownloadEntity cache : list) {
			DownloadTask task = new VideoDownloadTask(this, (VideoEntity) cache, taskQueue);
			list_task.add(task);
		}

		list = VideoApplication.database.listDownloading();
		for (DownloadEntity cache : list) {
			DownloadTask task = new EpisodeDownloadTask(this, (EpisodeEntity) cache, taskQueue);
			list_task.add(task);
		}
		taskQueue.init(list_task);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("test", "DownloadService onStartCommand");
		if (intent != null) {
			int taskType = intent.getIntExtra("taskType", 0);
			// 0 is also the default when the extra is absent, so a plain start intent only creates
			// the service.
			if (taskType == 4 || taskType == 0) {
				return super.onStartCommand(intent, flags, startId);
			} else if (taskType == 3) {
				String episode_id = intent.getStringExtra("episode_id");
				String episode_name = intent.getStringExtra("episode_name");
				String book_id = intent.getStringExtra("book_id");
				String book_name = intent.getStringExtra("book_name");
				String[] episode_ids;
				String[] episode_names;
				// A single episode_id takes priority; otherwise the two arrays are read in
				// parallel by index, so they must be the same length.
				if (episode_id != null) {
					episode_ids = new String[] { episode_id };
					episode_names = new String[] { episode_name };
				} else {
					episode_ids = intent.getStringArrayExtra("episode_ids");
					episode_names = intent.getStringArrayExtra("episode_names");
				}
				for (int index = 0; index < episode_ids.length; index++) {
					String id = episode_ids[index];
					String name = episode_names[index];
					// An id already in the queue is restarted rather than added a second time.
					DownloadTask task = taskQueue.getTaskById(id);
					if (task == null) {
						addEpisodeTask(id, name, book_id, book_name);
					} else {
						taskQueue.startTask(task);
					}
				}
				return super.onStartCommand(intent, flags, startId);
			}

			String id = intent.getStringExtra("id");
			String vid = intent.getStringExtra("vid");
			String seriesId = intent.getStringExtra("seriesId");
			String vname = intent.getStringExtra("vname");
			int video_from = intent.getIntExtra("video_from", 0);
			String download_url = intent.getStringExtra("download_url");
			// Quality defaults to 2 when the sender omits it.
			int video_clear = intent.getIntExtra("video_clear", 2);
			Log.i("test", "任务id:" + id + ",vid:" + vid);
			DownloadTask task = taskQueue.getTaskById(id);
			// Split caching runs only for ids that have no queued task, so an existing full
			// download takes precedence.
			if (taskType == 1) {
				if (task != null) {
					Log.i("test", "下载任务id:" + id + ",vid:" + vid + "已经存在，优先下载，不缓冲");
				} else {
					int split_index = intent.getIntExtra("split_index", -1);
					startSplitDownload(id, vid, video_from, vname, download_url, split_index);
				}
			} else if (taskType == 2) {
				if (task == null) {
					addVideoTask(id, vid, seriesId, video_from, vname, download_url, video_clear);
				} else {
					taskQueue.startTask(task);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the episode with status 3 and queues a task only if the store write succeeds. The
	 * directory joins book and episode name with no separator: id "12", book "A", episode "B"
	 * gives selectedSdcard + "/DongMan/cartoonCache/12_AB".
	 */
	private void addEpisodeTask(String episode_id, String episode_name, String book_id, String book_name) {
		EpisodeEntity book = new EpisodeEntity();
		book.setId(episode_id);
		book.setEpisode_name(episode_name);
		book.setBook_id(book_id);
		book.setBook_name(book_name);
		book.setStatus(3);

		String book_dir_name = book.getId() + "_" + book.getBook_name() + book.getEpisode_name();
		String download_path = VideoApplication.selectedSdcard + "/DongMan/cartoonCache/" + book_dir_name;
		book.setLocal_path(download_path);
		boolean success = VideoApplication.database.updateOrInsert(book);
		if (success) {
			StatService.onEvent(this, "count_of_download_cartoon", "下载漫画的总集数", 1);
			EpisodeDownloadTask task = new EpisodeDownloadTask(this, book, taskQueue);
			taskQueue.addTask(task);
		}
	}

	private void addVideoTask(String id, String vid, String seriesId, int video_from, String vname, String download_url, int video_clear) {
		VideoEntity video = new VideoEntity();
		video.setId(id);
		video.setVid(vid);
		video.setVideo_from(video_from);
		video.setName(vname);
		video.setSeriesId(seriesId);
		video.setStatus(3);

		// For example, id "7" and name "X" give selectedSdcard + "/DongMan/videoCache/7_X". The
		// path is fixed from the card selected at the time the task is added.
		String video_dir_name = video.getId() + "_" + video.getName();
		String download_path = VideoApplication.selectedSdcard + "/DongMan/videoCache/" + video_dir_name;
		video.setLocal_path(download_path);
		video.setClear(video_clear);

		// As with episodes, a failed store write leaves the queue untouched and records no stat
		// event.
		boolean success = VideoApplication.downloader.updateOrInsert(video);
		if (success) {
			StatService.onEvent(this, "count_of_download_anim", "下载动画的总集数", 1);
			VideoDownloadTask task = new VideoDownloadTask(this, video, taskQueue);
			taskQueue.addTask(task);
		}
	}

	private void startSplitDownload(String id, String vid, int video_from, String vname, String download_url, int split_index) {
		if (splitTask != null) {
			splitTask.cancelTask();
		}
		// The split task gets only the id, URL and split index, and it runs on a plain thread
		// outside the queue.
		splitTask = new SplitDownloadTask(this, id, download_url, split_index);
		Thread thread_cache = new Thread(splitTask);
		thread_cache.start();
	}

	private void pauseSplitDownload() {
		if (splitTask != null) {
			splitTask.cancelTask();
		}
	}

	private void clearSplitCache(String id) {
		if (splitTask != null) {
			splitTask.cancelTask();
			// Files for the id are deleted only when a split task exists and FileUtil reports no
			// log file for that id.
			if (!FileUtil.isLogFileExisted(id)) {
				FileUtil.clearDownloadFiles(id);
			}
		}
	}

	public void stopTask(String id) {
		// Writes status 4 to the video store (new tasks here start at 3), then pauses the queued
		// task found by id.
		VideoApplication.downloader.updateStatus(id, 4);
		DownloadTask task = taskQueue.getTaskById(id);
		taskQueue.pauseTask(task);
	}

	public void deleteTask(String id) {
		DownloadTask task = taskQueue.getTaskById(id);
		taskQueue.deleteTask(task);
	}

	public void pauseAllTasks() {
		// Only totals are compared: a queue of 2 against stores holding 2 + 1 triggers a rebuild,
		// but different records with equal totals do not.
		int db_downloading = VideoApplication.downloader.countDownloading() + VideoApplication.database.countDownloading();
		if (taskQueue.size() != db_downloading) {
			loadTaskQueue();
		}
		taskQueue.pauseAll();
	}

	public void clearAllTasks() {
		// The queue is cleared first, then stopAllRunning is called on both stores.
		taskQueue.clear();
		VideoApplication.downloader.stopAllRunning();
		VideoApplication.database.stopAllRunning();
	}

	public void startAllTasks() {
		// Uses the same count check as pauseAllTasks, so records added elsewhere are loaded before
		// startAll runs.
		int db_downloading = VideoApplication.downloader.countDownloading() + VideoApplication.database.countDownloading();
		if (taskQueue.size() != db_downloading) {
			loadTaskQueue();
		}
		taskQueue.startAll();
	}

	private void registerMediaReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file: data URI, so without this scheme the filter would match
		// none of them.
		intentFilter.addDataScheme("file");
		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED) || action.equals(Intent.ACTION_MEDIA_REMOVED) || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
						|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					// The refresh runs on its own thread after a 3000 ms sleep, keeping onReceive
					// from blocking. An interrupt is only logged and initSDcard still runs.
					new Thread() {
						public void run() {
							try {
								sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							VideoApplication app = (VideoApplication) getApplication();
							app.initSDcard();
							Log.i("test", "sdcard更改：" + action + "\t卡的数量：" + VideoApplication.sdcardList.size() + ",当前：" + VideoApplication.selectedSdcard);
						}
					}.start();
				}
			}
		};
		registerReceiver(mediaReceiver, intentFilter);
	}

	/**
	 * Cancels each notification id held as a key in the queue's notifications map, and returns if
	 * the map is null.
	 */
	public void clearNotifications() {
		if (taskQueue.notifications == null) {
			return;
		}
		Set<Integer> ids = taskQueue.notifications.keySet();
		if (ids.size() > 0) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			for (Integer id : ids) {
				mNotificationManager.cancel(id);
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.i("test", "DownloadService onDestroy");
		// Tasks are cleared while the receivers are still registered, and notifications are
		// cancelled last from whatever ids the queue still holds.
		clearAllTasks();
		unregisterReceiver(actionReceiver);
		unregisterReceiver(mediaReceiver);
		clearNotifications();
		super.onDestroy();
	}

}
