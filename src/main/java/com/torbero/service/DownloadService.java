/*
 * Runs the app's background download queue as an Android started service. onCreate rebuilds a
 * DownloadTaskManager from the video and comic download databases. It then registers one receiver
 * for command actions and connectivity changes, and a second for storage mount changes.
 * onStartCommand turns start intents into new or resumed video and comic tasks, or into one
 * SplitDownloadTask that buffers a single video segment on its own thread. onDestroy clears the
 * queue, cancels buffering, unregisters both receivers and cancels the notifications the manager
 * holds.
 */
package com.torbero.service;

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
import com.torbero.entity.BookEpisode;
import com.torbero.entity.CachedVideo;
import com.torbero.entity.DownloadItem;
import com.torbero.kandongman.DongManApplication;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import unnamed.FileUtil;

public class DownloadService extends Service {

    /**
     * Handles the command broadcasts and connectivity changes registered in onCreate; it is
     * unregistered in onDestroy.
     */
    private BroadcastReceiver taskReceiver;
    private BroadcastReceiver mediaReceiver;
    private DownloadTaskManager taskManager;
    private SharedPreferences preferences;
    /**
     * Set only when a connectivity change paused all tasks, so a later Wi-Fi connection restarts
     * the queue only after a network-triggered pause, not on every Wi-Fi event.
     */
    private boolean pausedByNetwork = false;
    /**
     * The one segment-buffering task this service tracks; starting a new one cancels the previous
     * one.
     */
    private SplitDownloadTask splitTask;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only by start intents
        // and broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("test", "DownloadService onCreate");
        preferences = getSharedPreferences("preferences_setting",
                MODE_PRIVATE);
        // The queue must exist before the receiver is registered, because every broadcast branch
        // calls into taskManager.
        loadTasksFromDb();
        // 注册广播接收器，用于接收 暂停 清理 等消息
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dongman.split.pause");
        filter.addAction("com.dongman.split.clean");
        filter.addAction("com.dongman.download.pause");
        filter.addAction("com.dongman.download.delete");
        filter.addAction("com.dongman.download.exit");
        filter.addAction("com.dongman.download.pause.all");
        filter.addAction("com.dongman.download.start.all");
        filter.addAction("com.dongman.download.clear.all");

        // Connectivity changes share this filter so the same receiver can pause or resume the
        // whole queue.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        taskReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Commands that target one task carry its id in the "id" extra; an unknown id
                // reaches the manager as a null task, which its pause and delete methods ignore.
                if (action.equals("com.dongman.split.pause")) {
                    Log.i("test", "停掉分片缓冲");
                    pauseSplitDownload();
                } else if (action.equals("com.dongman.split.clean")) {
                    Log.i("test", "清理分片缓冲");
                    String id = intent.getStringExtra("id");
                    clearSplitCache(id);
                } else if (action.equals("com.dongman.download.pause")) {
                    String id_task = intent.getStringExtra("id");
                    Log.i("test", "接收暂停广播" + id_task);
                    stopTask(id_task);
                } else if (action.equals("com.dongman.download.delete")) {
                    String id_task = intent.getStringExtra("id");
                    Log.i("test", "删除下载任务" + id_task);
                    deleteTask(id_task);
                } else if (action.equals("com.dongman.download.exit")) {
                    Log.i("test", "停止后台下载服务");
                    // stopSelf ends in onDestroy, which clears the queue and cancels buffering.
                    DownloadService.this.stopSelf();
                } else if (action.equals("com.dongman.download.pause.all")) {
                    Log.i("test", "暂停后台全部下载服务");
                    pauseAllTasks();
                } else if (action.equals("com.dongman.download.clear.all")){
                    Log.i("test", "停止后台全部下载服务");
                    clearAllTasks();
                } else if (action.equals("com.dongman.download.start.all")) {
                    Log.i("test", "开始后台全部下载服务");
                    startAllTasks();
                } else if (action
                        .equals("android.net.conn.CONNECTIVITY_CHANGE")) {

                    NetworkInfo info = connectivityManager
                            .getActiveNetworkInfo();

                    // Resume requires a connected, available Wi-Fi network and a pause that came
                    // from this receiver.
                    if (info != null
                            && info.getState() == NetworkInfo.State.CONNECTED
                            && info.isAvailable()
                            && info.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (pausedByNetwork && info.getType() == ConnectivityManager.TYPE_WIFI) {
                            pausedByNetwork = false;
                            startAllTasks();
                        }
                    } else {
                        // 网络无连接wifi或者仅wifi下载但当前网络非wifi
                        boolean is_download_no_wifi = preferences.getBoolean("is_download_no_wifi", true);
                        if (!is_download_no_wifi) {
                            Log.i("test", "网络不可用或者非wifi, 暂停下载");
                            pausedByNetwork = true;
                            pauseAllTasks();
                        }
                    }
                }
            }
        };
        // From API 33 the receiver is registered as not exported, so other apps cannot send it
        // these custom actions, while system broadcasts such as the connectivity change still
        // arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(taskReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(taskReceiver, filter);
        }

        registerMediaReceiver();
        super.onCreate();
    }

    /**
     * Discards the current queue and builds a new one from the rows each database lists as
     * downloading, videos first and comics after. Calling clear on the old manager cancels its
     * tasks before the new manager replaces it.
     */
    private void loadTasksFromDb() {
        if (taskManager != null) {
            taskManager.clear();
        }
        Log.i("test","从数据库初始化下载队列");
        taskManager = new DownloadTaskManager();
        List<BaseTask> list_task = new LinkedList<>();

        // 添加动画下载任务
        List<DownloadItem> list = DongManApplication.downloadDb
                .listDownloading();
        // Rows from downloadDb must be CachedVideo instances and rows from downloadStore
        // BookEpisode instances, or the casts fail.
        for (DownloadItem item : list) {
            BaseTask task = new DownloadTask(this,
                    (CachedVideo) item, taskManager);
            list_task.add(task);
        }

        // 添加漫画下载任务
        List<DownloadItem> list_episode = DongManApplication.downloadStore.listDownloading();
        for (DownloadItem item:list_episode) {
            BaseTask task = new DownloadTask2(this,
                    (BookEpisode) item, taskManager);
            list_task.add(task);
        }
        // The new tasks are not started here; startAllTasks or a start intent starts them.
        taskManager.init(list_task);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("test","DownloadService onStartCommand");
        if (intent != null) {
            // taskType selects the branch: 4 returns at once, 3 queues comic episodes, 1 buffers
            // one video segment, 2 queues a video download, and 0 or a missing extra does nothing.
            int taskType = intent.getIntExtra("taskType", 0);
            if (taskType == 4) { // 类型4不走任务列表
                return super.onStartCommand(intent, flags, startId);
            }
            // 漫画
            else if (taskType == 3) {
                String episode_id = intent.getStringExtra("episode_id");
                String episode_name = intent.getStringExtra("episode_name");
                String book_id = intent.getStringExtra("book_id");
                String book_name = intent.getStringExtra("book_name");

                String[] episode_ids;
                String[] episode_names;

                // A single episode_id takes priority; otherwise the parallel arrays are read
                // pairwise by index, so episode_names must be at least as long as episode_ids.
                if (episode_id != null) {
                    episode_ids = new String[1];
                    episode_ids[0] = episode_id;
                    episode_names = new String[1];
                    episode_names[0] = episode_name;
                } else {
                    episode_ids = intent.getStringArrayExtra("episode_ids");
                    episode_names = intent.getStringArrayExtra("episode_names");
                }

                for (int index = 0; index < episode_ids.length; index++) {
                    String id = episode_ids[index];
                    String name = episode_names[index];
                    // Known episodes are restarted through the manager rather than recreated, so
                    // repeating an intent does not duplicate a task.
                    BaseTask task = taskManager.getTaskById(id);
                    if (task == null) {
                        addEpisodeTask(id, name, book_id, book_name);
                    } else {
                        taskManager.startTask(task);
                    }
                }
            }
            else if (taskType != 0) {  // 动画
                String id = intent.getStringExtra("id");
                String vid = intent.getStringExtra("vid");
                String seriesId = intent.getStringExtra("seriesId");
                String vname = intent.getStringExtra("vname");
                int video_from = intent.getIntExtra("video_from", 0);
                String download_url = intent.getStringExtra("download_url");
                int video_clear = intent.getIntExtra("video_clear", 2);
                Log.i("test", "任务id:" + id + ",vid:" + vid);



                BaseTask task = taskManager.getTaskById(id);
                if (taskType == 1) {
                    // For type 1 a queued download wins: no segment buffering starts for an id
                    // already in the queue.
                    if (task != null) {
                        Log.i("test", "下载任务id:" + id + ",vid:" + vid + "已经存在，优先下载，不缓冲");
                    } else {
                        // split_index defaults to -1 when absent, and SplitDownloadTask uses it as
                        // given in its file names.
                        int split_index = intent.getIntExtra("split_index", -1);
                        startSplitDownload(id, vid, video_from, vname, download_url, split_index);
                    }
                } else if (taskType == 2) {
                    if (task == null) {
                        addVideoTask(id, vid, seriesId, video_from, vname, download_url, video_clear);
                    } else {
                        taskManager.startTask(task);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds the episode record with status 3 and saves it; only on a successful save does it
     * count the statistic event and add the task, which addTask also starts or queues. Example: id
     * "e7", book "B", episode "Ch1" gives sdcardRoot + "/DongMan/cartoonCache/e7_BCh1", since the
     * book and episode names are joined without a separator.
     */
    private void addEpisodeTask(String episode_id, String episode_name, String book_id, String book_name) {
        BookEpisode book = new BookEpisode();
        book.setId(episode_id);
        book.setEpisode_name(episode_name);
        book.setBook_id(book_id);
        book.setBook_name(book_name);
        book.setStatus(3);

        // 设置缓存路径
        String book_dir_name = book.getId() + "_" +
                book.getBook_name() + book.getEpisode_name();
        String download_path = DongManApplication.sdcardRoot
                + "/DongMan/cartoonCache/" + book_dir_name;

        book.setLocal_path(download_path);
        boolean success = DongManApplication.downloadStore.updateOrInsert(book);
        if (success) {
            StatService.onEvent(this, "count_of_download_cartoon", "下载漫画的总集数", 1);
            DownloadTask2 task = new DownloadTask2(this, book, taskManager);
            taskManager.addTask(task);
        }
    }

    /**
     * Same flow as addEpisodeTask for a video record in downloadDb: id "v9" named "Ep1" is stored
     * under sdcardRoot + "/DongMan/videoCache/v9_Ep1", with video_clear saved on the record.
     */
    private void addVideoTask(String id, String vid, String seriesId, int video_from, String vname,
                              String download_url, int video_clear) {
        CachedVideo video = new CachedVideo();
        video.setId(id);
        video.setVid(vid);
        video.setVideo_from(video_from);
        video.setName(vname);
        video.setSeriesId(seriesId);
        video.setStatus(3);

        // 设置缓存路径
        String video_dir_name = video.getId() + "_" + video.getName();
        String download_path = DongManApplication.sdcardRoot
                + "/DongMan/videoCache/" + video_dir_name;

        video.setLocal_path(download_path);
        video.setClear(video_clear);
        boolean success = DongManApplication.downloadDb.updateOrInsert(video);
        if (success) {
            StatService.onEvent(this, "count_of_download_anim", "下载动画的总集数", 1);
            DownloadTask task = new DownloadTask(this, video, taskManager);
            taskManager.addTask(task);
        }
    }

    /**
     * Cancelling the earlier task only sets its flag, so its thread stops at its next check while
     * the new task runs on a fresh thread.
     */
    private void startSplitDownload(String id, String vid, int video_from, String vname,
                                    String download_url, int split_index) {
        if (splitTask != null) {
            splitTask.cancelTask();
        }
        splitTask = new SplitDownloadTask(this, id, download_url, split_index);
        Thread thread_cache = new Thread(splitTask);
        thread_cache.start();
    }

    private void pauseSplitDownload() {
        if (splitTask != null) {
            splitTask.cancelTask();
        }
    }

    /**
     * Files are cleared only when a segment task has been started since the service was created,
     * and only if FileUtil reports no log file for the id.
     */
    private void clearSplitCache(String id) {
        if (splitTask != null) {
            splitTask.cancelTask();
            // 日志文件不存在时清理已下载的文件
            if (!FileUtil.isLogFileExisted(id))
                FileUtil.clearDownloadFiles(id);
        }
    }

    public void stopTask(String id) {
        // 暂停任务的第一步是设置数据库的任务状态
        // For an unknown id, status 4 is still written and pauseTask ignores the null task.
        BaseTask task = taskManager.getTaskById(id);
        // A null task is not a DownloadTask2, so an unknown id is written to the video database.
        if (task instanceof DownloadTask2) DongManApplication.downloadStore.updateStatus(id, 4);
        else DongManApplication.downloadDb.updateStatus(id,
                4);

        taskManager.pauseTask(task);
    }

    public void deleteTask(String id) {
        BaseTask task = taskManager.getTaskById(id);
        taskManager.deleteTask(task);
    }

    /**
     * The queue is rebuilt when its size differs from the number of downloading rows in both
     * databases, since onTaskFinished removes tasks from the in-memory list. Example: 2 tasks in
     * memory and 3 downloading rows trigger loadTasksFromDb before every task is paused.
     */
    public void pauseAllTasks() {
        int db_downloading = DongManApplication.downloadDb.countDownloading()
                + DongManApplication.downloadStore.countDownloading();
        if (taskManager.size() != db_downloading) {
            loadTasksFromDb();
        }
        taskManager.pauseAll();
    }

    /**
     * Cancels and drops every in-memory task; the list refills only through new start intents or
     * the size check in pauseAllTasks and startAllTasks.
     */
    public void clearAllTasks() {
        taskManager.clear();
        DongManApplication.downloadDb.stopAllRunning();
        DongManApplication.downloadStore.stopAllRunning();
    }


    /**
     * Same size check as pauseAllTasks; startAll then starts tasks up to the concurrency limit and
     * queues the rest.
     */
    public void startAllTasks() {
        int db_downloading = DongManApplication.downloadDb.countDownloading()
                + DongManApplication.downloadStore.countDownloading();
        if (taskManager.size() != db_downloading) {
            loadTasksFromDb();
        }
        taskManager.startAll();
    }

    /**
     * 广播接收者，接收多媒体变化广播
     */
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
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
                        || action.equals(Intent.ACTION_MEDIA_REMOVED)
                        || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                        || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {

                    // 子线程中处理多媒体广播

                    // 延迟后再刷新sdcard信息
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The 3 second wait runs off the main thread so the receiver
                                // returns at once; an interruption only logs, and the refresh
                                // still happens.
                                sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // 刷新sdcard信息
                            DongManApplication application = (DongManApplication) DownloadService.this
                                    .getApplication();
                            application.initSDcard();
                            Log.i("test", "sdcard更改：" + action + "\t卡的数量："
                                    + DongManApplication.sdcardList.size() + ",当前："
                                    + DongManApplication.sdcardRoot);
                        }
                    }.start();

                }
            }
        };

        // Registered without an export flag on every API level, unlike taskReceiver.
        registerReceiver(mediaReceiver, intentFilter);
    }

    /**
     * Cancels a system notification for each key in the manager's map and leaves the map itself
     * unchanged.
     */
    public void clearNotifications() {
        if (taskManager.notifications != null) {
            Set<Integer> ids = taskManager.notifications.keySet();
            if (ids.size() > 0) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                for (int id : ids) {
                    mNotificationManager.cancel(id);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.i("test","DownloadService onDestroy");
        // Tasks are cleared before the receivers are removed, and notifications are cancelled last
        // using the ids the manager still holds.
        clearAllTasks();
        pauseSplitDownload();
        unregisterReceiver(taskReceiver);
        unregisterReceiver(mediaReceiver);
        clearNotifications();
        super.onDestroy();
    }
}
