/*
 * Downloads one video's segmented stream into a local directory, one segment at a time, resuming
 * segments that were left partly written. run() checks preconditions in prepareDownload, then
 * obtains the VideoSource in one of two ways: synchronously through M3u8Fetcher, or through
 * WebM3u8Fetcher, whose result arrives on a Looper started on the worker thread. runDownload walks
 * the segment URLs, calling downloadFile for each, and keeps a v_download index file in the video
 * directory. State changes go through broadcastState, which writes the status to downloadDb,
 * advances the DownloadTaskManager on pause or error, broadcasts an Intent and refreshes a
 * per-video notification stored in the queue's notifications map. The inherited cancelled flag,
 * set by cancelTask or deleteTask, is polled between segments and between reads.
 */
package com.torbero.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.widget.RemoteViews;

import com.baidu.mobstat.StatService;
import com.torbero.entity.VideoSource;
import com.torbero.entity.CachedVideo;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.MainActivity;
import com.torbero.kandongman.R;
import com.torbero.player.M3u8Fetcher;
import com.torbero.player.WebM3u8Fetcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import unnamed.M3u8Utils;
import unnamed.FileLogger;
import unnamed.NetworkUtil;
import unnamed.SimInfoUtil;
import unnamed.FileSizeUtils;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.SiteMapping;
import unnamed.FileUtil;

public class DownloadTask extends BaseTask {
	
	/**
	 * Numeric state reported through getStatus; this class sets 1 while downloading, 3 on pause or
	 * cancel, 4 on finish or end of a run, 5 on error and 6 on delete.
	 */
	private int status;

    @Override
    public String getTaskId() {
        return video.getId();
    }

	@Override
	public void setStatus(int status) {
		this.status=status;
	}
	@Override
	public int getStatus() {
		return status;
	}
	
	
	/**
	 * Progress, speed and notifications are recomputed only after more than this many milliseconds
	 * have passed since lastUpdateTime.
	 */
	private  static final   long  updateIntervalMs=1000;
	/**
	 * Static, so it is shared by every task; when false, broadcastState still updates the database
	 * and queue but sends no Intent, and broadcastProgress does nothing.
	 */
	public static boolean  broadcastEnabled=true;
	public static boolean  notifyEnabled=true;
	
	private CachedVideo video;
	private Context context;
	/**
	 * Overall progress from 0 to 100, computed in downloadFile and pushed to the database, the
	 * broadcast and the notification.
	 */
	private int percent;
	/**
	 * Bytes per millisecond over the last interval, roughly kB/s, which is how refreshNotification
	 * labels it; 2,048,000 bytes in 1,024 ms gives 2000.
	 */
	private long speed;
	/**
	 * Source from the last fetch; reportError appends the video name and quality only once this is
	 * non-null.
	 */
	private VideoSource m3u8;
	/**
	 * Directory returned by FileUtil.makeDir; completed segments are renamed relative to it.
	 */
	private String downloadDir;
	private long lastUpdateTime;
	/**
	 * Owning manager: startNext is called on pause or error, onTaskFinished on completion, and its
	 * notifications map, keyed by numeric video id, holds this task's notification.
	 */
	private DownloadTaskManager queue;
	private NotificationManager notificationManager;
	
	

	/** 
	 * 构造函数
	 * @param context 
	 * @param video 
	 * @param queue 下载队列
	 */
	public DownloadTask(Context context,CachedVideo video,DownloadTaskManager queue) {
		this.context=context;
		this.video=video;
		this.queue=queue;
		// A new task starts uncancelled; cancelTask and deleteTask are the only places here that
		// set the flag.
		this.cancelled =false;
		this.notificationManager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void run() {
		// A task cancelled before its thread gets to it does no work at all.
		if(this.cancelled) return;

		// On failure prepareDownload has already broadcast a pause or error, which also started
		// the next queued task, so run just returns.
		boolean prepared=prepareDownload();
		if(!this.cancelled && prepared) {

            status = 1;

			FileLogger.i("test_" + video.getId(),"下载(id_vid_name)："+video.getId()+"_"+video.getVid()+"_"+video.getName()+","+video.getLocal_path());

            // For one distribution channel the source is fetched synchronously; every other
            // channel goes through the JavaScript fetcher and waits on a Looper.
            boolean get_from_service= "GooglePlay".equals(DongManApplication.channelName) ;
            if(get_from_service){
                M3u8Fetcher factory=new M3u8Fetcher();
                m3u8= factory.getVideoM3u8(video.getId(), video.getSeriesId(), video.getClear(), 0);
                // false because no Looper was prepared on this path, so there is nothing to quit.
                runDownload(m3u8, false);
            }
            else {
                // Lets this worker thread host the Handler below; Looper.prepare throws if the
                // thread already has a Looper.
                Looper.prepare();

                //通过js api获取视频地址
                Handler handler_get_video= new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        m3u8 = (VideoSource) msg.getData().getSerializable("m3u8");
                        runDownload(m3u8, true);
                    }
                };

                WebM3u8Fetcher factory_api_js;
                // On KitKat and older the fetcher gets only the context; newer releases get
                // MainActivity's instance and its WebView.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                    factory_api_js = new WebM3u8Fetcher(context);
                else
                    factory_api_js = new WebM3u8Fetcher(MainActivity.getInstance(),MainActivity.getWebView());
                factory_api_js.getVideoM3u8(video.getId(), video.getSeriesId(), video.getClear(), 0 ,handler_get_video);

                try {
                    // Blocks until runDownload quits the Looper, so run returns only after the
                    // download ends; if no message arrives, the thread stays here.
                    Looper.loop();
                } catch (AndroidRuntimeException e) {
                    e.printStackTrace();
                }
            }
		}		
	}

	/** 
	 * 下载准备工作
	 * @return boolean
	 */
	private boolean prepareDownload() {
		// Each check that fails sends a pause or error through broadcastState, which sets the
		// database status and starts the next queued task, then returns false.
		if(!NetworkUtil.dataConnected(context)) {
			FileLogger.i("test_" + video.getId(),"网络连接失败，请检查您的网络。");
			broadcastState("com.dongman.download.pause", "网络连接失败，请检查您的网络。");
			return false;
		}
		
		if(!FileSizeUtils.isExternalStorageAvailable()){
			broadcastState("com.dongman.download.pause", "存储卡不可用");
			FileLogger.i("test_" + video.getId(),"sd卡不可用");
			return false;
		}

        // Default directory is sdcardRoot/DongMan/videoCache/<id>_<name>; for id 123 named Ep1
        // that is .../videoCache/123_Ep1.
        if (video.getLocal_path() == null) {
            String video_dir_name=video.getId() +"_"+ video.getName();
            String local_path=DongManApplication.sdcardRoot +"/DongMan/videoCache/"+ video_dir_name;
            video.setLocal_path(local_path);
        }

        int clear=video.getClear();
        // A quality value outside 1 to 3 makes FileUtil.clearDownloadFiles run for this id before
        // downloading.
        if(clear!=1&&clear!=2&&clear!=3) {
            FileUtil.clearDownloadFiles(video.getId());
        }
        long sdAvailable = FileSizeUtils.getFileAvailable(DongManApplication.sdcardRoot);
        // 至少需要50MB可用空间
        if(sdAvailable<52428800L){
            broadcastState("com.dongman.download.pause", "当前存储卡空间不足");
            FileLogger.i("test_" + video.getId(),"sd存储空间不足");
            return false;
        }
        // A null directory is reported as an error (status 5), not as a pause.
        downloadDir = FileUtil.makeDir(video.getLocal_path());
        if(downloadDir==null) {
            broadcastState("com.dongman.download.error", "创建下载目录失败,请检查或设置存储位置");
            FileLogger.i("test_" + video.getId(),"创建下载目录失败");
            return false;
        }

	
		configureHttpKeepAlive();
		return true;		
	}


	private void runDownload(VideoSource m3u8,boolean bQuitLoop) {

        // Sets database status 1 before any file work.
        broadcastState("com.dongman.download.start", null);
        // Reset so the first progress update comes one full interval after the download starts.
        lastUpdateTime = System.currentTimeMillis();

        String fileName;
        File file;
        BufferedWriter fout_log=null;

        try {

            // An invalid source is reported to the server, then the thrown message reaches the
            // generic catch below and is broadcast as the error text.
            if(!M3u8Utils.check(m3u8)){
                reportError("下载时，获取地址失败");
                throw new Exception("下载失败,请尝试切换播放源重新下载");
            }

            //如果当前clear被替换
            if(m3u8.current_clear!=video.getClear()){
                // The broadcast message is old and new quality joined by an underscore, such as
                // "2_1"; the video object and database are updated so the index file and later
                // resumes use the quality actually served.
                broadcastState("com.dongman.download.clear", video.getClear()+"_"+m3u8.current_clear);
                video.setClear(m3u8.current_clear);
                DongManApplication.downloadDb.changeVideoClear(video.getId(),m3u8.current_clear);
            }
            // FileWriter without append truncates the index, so each run rewrites it: a header
            // line, one "index, seconds, file name" line per segment, then "#finished#" on
            // completion.
            File file_log=new File(video.getLocal_path(), "v_download");
            file_log.createNewFile();
            fout_log = new BufferedWriter(new FileWriter(file_log));
            fout_log.write(video.getId()+"\t"+video.getVid()+"\t"+m3u8.total_seconds+"\t"+m3u8.split_num+"\t"
                    +video.getSeriesId()+"\t"+video.getName()+"\t"+video.getVideo_from()+"\t"+video.getClear()+"\r\n");
            fout_log.flush();

            //循环下载当前列表的分片
            for (int index = 0; index < m3u8.getUrls().length; index++) {
                if(cancelled) break;
                // downloadFile reads current_index to pick this segment's duration for the
                // progress calculation.
                m3u8.current_index = index;

                // A finished segment may be named with or without VIDEO_EXTENSION, so both names
                // are checked.
                fileName = index+"";
                file = new File(video.getLocal_path(), fileName);
                if(!file.exists()){
                    fileName = index+AppConstants.VIDEO_EXTENSION;
                    file = new File(video.getLocal_path(), fileName);
                }

                FileLogger.i("test_" + video.getId(),"下载第" + (index + 1) + "个分片，文件名：" + fileName);

                //如果文件已经下载过
                if (file.exists()) {
                    FileLogger.i("test_" + video.getId(),"文件已经下载过");
                    fout_log.write(index + "\t" + m3u8.seconds[index] + "\t" + fileName +"\r\n");
                    fout_log.flush();
                    continue;
                }

                String str_url = m3u8.getUrls()[index];

                //如果cache文件已存在，获取当前的字节数，用于断点续传
                fileName = "cache_"+index+"";
                file = new File(video.getLocal_path(), fileName);
                if (!file.exists()) {
                    fileName = "cache_"+ index + AppConstants.VIDEO_EXTENSION;
                    file = new File(video.getLocal_path(), fileName);
                }
                long skipByteCount=0;
                if(file.exists()){
                    FileLogger.i("test_" + video.getId(),"文件已经存在，但上次未完成");
                    skipByteCount = file.length();
                }

                //记录分片信息，文件名为下载完成后的名称
                fout_log.write(index + "\t" + m3u8.seconds[index] + "\t" + index + AppConstants.VIDEO_EXTENSION +"\r\n");
                fout_log.flush();

                // Exceptions here propagate to the catches below and end the whole loop; segments
                // already renamed stay in place.
                downloadFile(str_url, file, skipByteCount);

                // After a cancel the cache file is left un-renamed, so the next run resumes it.
                if(cancelled){
                    FileLogger.i("test_" + video.getId(),"中断下载");
                    break;
                }

                // Renaming cache_N to N plus the extension is what marks the segment as finished
                // for later runs.
                FileUtil.rename(this.downloadDir, fileName,(index + AppConstants.VIDEO_EXTENSION));

            }

            // The finished marker and completion handling happen only when the loop ran through
            // uncancelled.
            if(!cancelled){
                fout_log.write("#finished#");
                fout_log.flush();
                FileLogger.i("test_" + video.getId(),"下载完成");
                finishDownload();

                FileLogger.close();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            broadcastState("com.dongman.download.error", "下载地址错误,请尝试切换播放源重新下载");

        } catch (IOException e) {
            e.printStackTrace();
            broadcastState("com.dongman.download.error", "文件下载失败,请尝试切换播放源重新下载");

        } catch (Exception e) {
            e.printStackTrace();
            broadcastState("com.dongman.download.error", e.getMessage());

        }finally {
            if(fout_log!=null){
                try {
                    fout_log.flush();
                    fout_log.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Whenever status is not 5, it ends at 4, whatever value cancelTask or deleteTask set
        // during the run.
        if(status!=5)
            status=4;



		// Quitting lets Looper.loop in run return so the worker thread can finish.
		if(bQuitLoop){
			Looper myLooper = Looper.myLooper();
			if(myLooper != null) {
				myLooper.quit();
			}
		}

	}

	 private void reportError(String message){
		 // Nothing is sent without a data connection.
		 if(!NetworkUtil.dataConnected(context)) return;

		 HashMap<String, String> map_params = new HashMap<String, String>();
		 map_params.put("series_id",video.getSeriesId());
		 map_params.put("video_id",video.getId());
		 // video_from indexes FROM_NAMES directly, so it must be a valid index into that array.
		 String from =SiteMapping.FROM_NAMES[video.getVideo_from()];
		 map_params.put("video_from",from);

		 String series_info="";
		 // With a source present the message becomes message + "_" + name + "_" + quality.
		 if(m3u8!=null)
			 series_info="_"+video.getName()+"_"+video.getClear();
		 message=message+series_info;

		 map_params.put("message",message);

		 // Adds OS release, "brand--model", carrier name and the phone number SimInfoUtil reports.
		 SimInfoUtil siminfo = new SimInfoUtil(context);
		 map_params.put("systerm_version", Build.VERSION.RELEASE);
		 map_params.put("phone_type", Build.BRAND+"--"+Build.MODEL);
		 map_params.put("providerName", siminfo.getProvidersName());
		 map_params.put("phone_number", siminfo.getNativePhoneNumber());

		 String currentVersion="";
		 try {
			 // If the package is not found, the version stays empty and the field reads "Android
			 // ".
			 currentVersion = context.getPackageManager().getPackageInfo("com.torbero.kandongman", 0).versionName;
		 } catch (PackageManager.NameNotFoundException e) {
			 e.printStackTrace();
		 }
		 map_params.put("app_version", "Android "+currentVersion);

		 NetworkUtil.post(AppConstants2.REPORT_ERROR_API_URL,map_params);
		 Log.i("test","reportError："+message);
	 }

	/**
	 * 下载文件
	 * @param str_url URL
	 * @param saveFile 保存路径
	 * @param skipByteCount 已下载的字节数，用于断点续传
	 */
	public void downloadFile(String str_url, File saveFile,long skipByteCount) throws Exception{
        if(cancelled) return;

        // Each read moves at most 10240 bytes.
        byte[] buffer = new byte[10240];
		long current= 0;
        long bytesInThreshold=0;

        long updateDelta=0;
		long fileSize = 0;

        URL url = new URL(str_url);
        HttpURLConnection httpConnection = (HttpURLConnection) url
                .openConnection();
        // Identity encoding asks for an uncompressed body, so the byte count matches
        // Content-Length and the bytes written.
        httpConnection.setRequestProperty("Accept-Encoding", "identity");
        httpConnection.setRequestProperty("User-Agent", "android");

        //断点续传
        if(skipByteCount>0) {
            // "bytes=N-" asks for everything from offset N to the end.
            httpConnection.setRequestProperty("RANGE", "bytes=" + skipByteCount + "-");
            FileLogger.i("test_" + video.getId(),"断点续传：bytes="+skipByteCount+"-");
        }

        BufferedInputStream bis = null;

        //最多尝试3次
        int count_retry=0;
        // Up to three attempts to open the response stream on the same connection.
        while(bis==null && count_retry<3) {
            try {
                bis = new BufferedInputStream(httpConnection.getInputStream());
            } catch (IOException e) {
                FileLogger.i("test_" + video.getId(),"断点续传失败(retry_"+count_retry+"):"+e.getMessage());
            }
            count_retry++;
        }

        //如果断点续传失败，重新下载
        if(bis==null) {
            // The fresh connection carries no Range header and skipByteCount is zeroed so the file
            // is overwritten; an exception from this attempt propagates to runDownload.
            httpConnection.disconnect();
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestProperty("Accept-Encoding", "identity");
            httpConnection.setRequestProperty("User-Agent", "android");
            skipByteCount=0;
            bis = new BufferedInputStream(httpConnection.getInputStream());
            FileLogger.i("test_" + video.getId(),"断点续传失败，重新从头下载");
        }

        // For a partial response this is the remaining byte count, so resuming at 300000 with
        // 700000 remaining gives fileSize 1000000; -1 when unknown, which takes the else branch
        // and throws.
        int contentLength = httpConnection.getContentLength();
        try {
        // A server that ignores the range replies with the full body, which is then written from the start.
        if(skipByteCount>0 && httpConnection.getResponseCode()!=HttpURLConnection.HTTP_PARTIAL) {
            skipByteCount=0;
        }
        if (!(bis == null) && contentLength >= 0) {

            current = skipByteCount;
            fileSize = skipByteCount + contentLength;

            FileLogger.i("test_" + video.getId(),"current/fileSize:" + current + "/" + fileSize);

            if(!cancelled) {
                // Appends only when resuming; otherwise the cache file is truncated.
                FileOutputStream fos = new FileOutputStream(saveFile, (skipByteCount>0));
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                try {

                int len;
                // Stops at end of stream or on cancel; a cancelled read leaves the partial data
                // for a later resume.
                while ((len = bis.read(buffer)) != -1 && !cancelled) {

                    status = 1;
                    bos.write(buffer, 0, len);
                    // Flushing on every write keeps the cache file length in step with the bytes
                    // received, which is what the next resume reads.
                    bos.flush();
                    current += len;
                    bytesInThreshold += len;

                    //统计进度和网速等信息
                    if (updateDelta > updateIntervalMs) {

                        if(m3u8.split_num==1){
                            // One segment: byte fraction, so 250000 of 1000000 gives 25.
                            percent = (int) ((current * 100) / fileSize);
                        }else{
                            // Several segments: seconds from getSplit_seconds for the current
                            // index plus the downloaded share of this segment's seconds; with 600
                            // s total, 120 s returned and a 10 s segment half done, (120 + 5) ×
                            // 100 / 600 gives 20.
                            int split_filished=m3u8.getSplit_seconds(m3u8.current_index);
                            // fileSize is 0 only when nothing was skipped and the server sent an
                            // empty body, so only the seconds from getSplit_seconds count.
                            if(fileSize<=0){
                                percent = (int) ((split_filished * 100) / m3u8.total_seconds);
                            }else{
                                double percent_second = m3u8.seconds[m3u8.current_index] * current / fileSize;
                                percent = (int) ((split_filished + percent_second) * 100 / (double) m3u8.total_seconds);
                            }
                        }

                        // updateDelta is over 1000 here, so there is no division by zero.
                        speed =  (bytesInThreshold / updateDelta);

                        broadcastProgress();

                        FileLogger.i("test_" + video.getId()+"_"+video.getClear(),System.currentTimeMillis() + "\t进度："
                                + percent + "%" + "速度：" + speed + " 大小："
                                + current + "/" + fileSize);

                        lastUpdateTime = System.currentTimeMillis();
                        bytesInThreshold = 0;

                    }
                    updateDelta = System.currentTimeMillis() - lastUpdateTime;

                }

                bos.flush();
                } finally {
                bos.close();
                fos.close();
                }
            }


		} else {
            // The message becomes the error text through runDownload's generic catch.
            throw new Exception("网络请求失败，请重试");

		}
        } finally {
            // The input stream and connection are released whether the copy succeeded or threw.
            bis.close();
            httpConnection.disconnect();
        }

	}

	/**
	 * 停止当前任务
	 */
	@Override
	public void  cancelTask() {
		// The flag stops runDownload's loop and downloadFile's read loop at their next check;
		// status 3 makes the notification show a pause and become dismissable.
		this.cancelled = true;
		this.status=3;
		refreshNotification();
		
		// Status is 3 here, so the database entry is set to 4 and the stop is logged.
		if(this.status!=4) {
            FileLogger.i("cancel:test_" + video.getId(), "stop:" + video.getId() + ",status:" + this.status);
            DongManApplication.downloadDb.updateStatus(video.getId(), 4);
        }
	}

	@Override
	public void deleteTask() {
		this.cancelled = true;
		// Status 6 makes refreshNotification remove the notification if one exists.
		this.status = 6;
		refreshNotification();
	}
	
	/** 
     * 旧系统上关闭http.keepAlive
     */
    private void configureHttpKeepAlive() {

		// Below API level 8 the keep-alive property is turned off for the whole process.
		if (Build.VERSION.SDK_INT < 8) {
			System.setProperty("http.keepAlive", "false");
		}
		
    }
    
    /** 
     * 广播下载状态
     * @param action INTENT
     * @param message 错误消息
     */
    private void broadcastState(String action,String message) {
        // Database, queue and status changes happen before the cancel and broadcastEnabled check,
        // so they apply even when no Intent is sent; completed and clear actions change nothing
        // here.
        if(action.equals("com.dongman.download.error")){
            DongManApplication.downloadDb.updateStatus(video.getId(),5);
            queue.startNext();
            status=5;
        }else if(action.equals("com.dongman.download.pause")){
            DongManApplication.downloadDb.updateStatus(video.getId(),4);
            queue.startNext();
            status=3;
        }else if(action.equals("com.dongman.download.start")){
            DongManApplication.downloadDb.updateStatus(video.getId(), 1);
            status=1;
        }


        if(this.cancelled || !broadcastEnabled) {
			return;
		}
		
		// Receivers get the video id, vid and name, plus the message, which is null for start and
		// completed.
		Intent intent = new Intent(action);
		intent.putExtra("type", "video");
		intent.putExtra("id", video.getId());
        intent.putExtra("vid", video.getVid());
        intent.putExtra("vname", video.getName());
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
        refreshNotification();
    }
	
    /** 
     * 广播下载进度
     */
    private void broadcastProgress() {
    	if(this.cancelled || !broadcastEnabled) {
			return;
		}        
        // Progress reaches the database only through here, so it is not saved while broadcasting
        // is off or after a cancel.
        DongManApplication.downloadDb.updateProgress(video.getId(),percent);

        Intent intent = new Intent("com.dongman.download.update");
        intent.putExtra("type", "video");
        intent.putExtra("id",  video.getId());
    	intent.putExtra("vid", video.getVid());
        intent.putExtra("vname", video.getName());
        intent.putExtra("percent", percent);
        intent.putExtra("downloadSpeed", speed);
        context.sendBroadcast(intent);

        refreshNotification();
    }	
    
    /** 
     * 下载完成
     */
    private void finishDownload() {
        // Set before the completion broadcast, whose notification refresh shows the default
        // downloading text just before the notification is cancelled.
        status = 4;

        StatService.onEvent(context, "download_video_ji_name", video.getName(), 1);
        if(queue!=null) queue.onTaskFinished(this);
        broadcastState( "com.dongman.download.completed", null);
        DongManApplication.downloadDb.updateProgress(video.getId(),100);
        // The video id must parse as an int, since it is also the notification id.
        cancelNotification(Integer.parseInt(video.getId()));
    }
    
    private void showNotification(int id,String title) {
    	
    	Notification mNotification = new Notification();
    	// Ongoing until refreshNotification switches it to auto-cancel on pause or error.
    	mNotification.flags=Notification.FLAG_ONGOING_EVENT;
    	mNotification.icon=R.drawable.ic_launcher;

        RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.item_notification_download);
        contentView.setTextViewText(R.id.notificationTitle,title);
        contentView.setTextViewText(R.id.notificationPercent, "0%");
        contentView.setTextViewText(R.id.notificationStatus, "下载中");
        contentView.setProgressBar(R.id.notificationProgress, 100, percent, false);
        mNotification.contentView = contentView;

        Intent  notificationIntent=new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("menu_index",3);
        // Using the id as request code gives each video its own PendingIntent; the extra
        // menu_index 3 tells MainActivity which menu to show.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.contentIntent=contentIntent;
        try {
			notificationManager.notify(id, mNotification);
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Stored even if notify threw, so later refreshes update this object.
        queue.notifications.put(id, mNotification);
    }
    
    private void refreshNotification() {
    	int id = Integer.parseInt(video.getId());
    	Notification mNotification=queue.notifications.get(id);
    	// A notification is created only while downloading; other states with no stored
    	// notification show nothing.
    	if(mNotification==null) {
    		if(this.status==1) {
    			showNotification(id,video.getName());
    		}
    	}else{
    		if(this.status== 6) {
    			cancelNotification(id);    			
    		}else{
		    	String status_name;
		    	switch (this.status) {
    			case 3:
    				status_name="暂停下载";
    				mNotification.flags=Notification.FLAG_AUTO_CANCEL;
    				break;
    			case 5:
    				status_name="下载出错";
    				mNotification.flags=Notification.FLAG_AUTO_CANCEL;
    				break;
    			default:
    				// Any status other than 3, 5 or 6 shows the current speed and keeps the
    				// notification ongoing.
    				status_name="下载中 "+this.speed+"kB/s";
    				mNotification.flags=Notification.FLAG_ONGOING_EVENT;
    				break;
    			}
		    	mNotification.contentView.setTextViewText(R.id.notificationPercent, this.percent+"%");
		    	mNotification.contentView.setProgressBar(R.id.notificationProgress, 100, this.percent, false);
		    	mNotification.contentView.setTextViewText(R.id.notificationStatus, status_name); 
	    		notificationManager.notify(id, mNotification);
    		}
    	}    	
    }
    
    private void cancelNotification(int id) {
		// Removing the map entry too lets a later status-1 refresh create a fresh notification.
		notificationManager.cancel(id);
		queue.notifications.remove(id);
    }
	
}
