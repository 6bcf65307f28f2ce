/*
 * Downloads every image of one comic episode into a local directory, reporting progress through
 * broadcasts, the application's download store and an ongoing notification. run checks the
 * network, storage and directory first, fetches the image URL list, then downloads each image to a
 * cache_ file and renames it to its index name, appending each step to a log file. cancelTask and
 * deleteTask set the inherited cancelled flag, which run's loop and downloadFile poll between
 * steps. The notification is kept in the queue's shared notifications map under the episode id
 * parsed as an int, so that id must be numeric.
 */
package com.torbero.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.baidu.mobstat.StatService;
import com.torbero.entity.BookEpisode;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.MainActivity;
import com.torbero.kandongman.R;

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

import org.json.JSONArray;

import unnamed.LogUtil;
import unnamed.NetworkUtil;
import unnamed.FileSizeUtils;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.FileUtil;

/**
 * 下载漫画某一章（卷）
 * 
 * 事件：
 * 	com.dongman.download.start	漫画开始下载，下载状态 status 为 1
 * 	com.dongman.download.error	下载失败（创建目录失败、获取地址失败、图片下载失败等原因），下载状态 status 为 5
 * 	com.dongman.download.pause	暂停下载（断网、sdcard不可用、存储空间不足等原因），下载状态 status 为 3
 *  com.dongman.download.completed	下载完成
 */
public class DownloadTask2 extends BaseTask {

	/**
	 * Values set in this class: 1 running, 3 paused, 4 finished, 5 error, 6 deleted;
	 * refreshNotification picks its text from this value.
	 */
	private int status;
	private Context context;
	private BookEpisode book;
	private NotificationManager notificationManager;
	/**
	 * Supplies the shared notifications map, is told to start the next task on error or pause, and
	 * is told through onTaskFinished when this task completes.
	 */
	private DownloadTaskManager queue;
	
	/**
	 * Number of image URLs. It is the divisor for the progress percent and the maximum of the
	 * notification progress bar.
	 */
	private int totalCount	= 0;
	/**
	 * Set by run before each image so that downloadFile can derive downloadedCount from it.
	 */
	private int currentIndex= 0;
	private int downloadedCount = 0;				//下载进度
	/**
	 * Bytes divided by milliseconds for the last image, which is roughly kB/s as the notification
	 * shows it; 200000 bytes in 400 ms gives 500.
	 */
	private long downloadSpeed = 0;		//下载速度
	
	
	@Override
	public String getTaskId() {
		return book.getId();
	}
	
	@Override
	public void setStatus(int status) {
		this.status = status;
	}
	
	@Override
	public int getStatus() {
		return status;
	}
	
	public DownloadTask2(Context context, BookEpisode book, DownloadTaskManager queue) {
		this.context = context;
		this.book = book;
		this.queue = queue;
		// cancelled comes from BaseTask and is reset so that a new task is runnable.
		this.cancelled = false;
		
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public void run() {
		// A task cancelled before its thread starts returns here without sending any broadcast.
		if (cancelled) {
			return ;
		}
		status = 1;
		
		//检测网络
		if (!NetworkUtil.dataConnected(context)) {
			LogUtil.i("test","\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u3002");
			// A pause records 4 in the store, starts the next queued task and sets the status
			// field to 3.
			broadcastStatus("com.dongman.download.pause", "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u3002");
			return ;
		}
		disableKeepAlive();
		
		//检测外部存储
		if (!FileSizeUtils.isExternalStorageAvailable()) {
			broadcastStatus("com.dongman.download.pause", "\u5b58\u50a8\u5361\u4e0d\u53ef\u7528");
			LogUtil.i("test", "sd\u5361\u4e0d\u53ef\u7528");
			return ;
		}
		// The path is stored in the book, so a later run reuses the same directory and skips
		// images already saved there. With id 12, book name A and episode B, the directory name is
		// 12_AB, because there is no separator between the two names.
		if (book.getLocal_path() == null) {
			//本地存储地址
			String book_dir_name = book.getId() + "_" + book.getBook_name() + book.getEpisode_name();
			String local_path = DongManApplication.sdcardRoot + "/DongMan/cartoonCache" + "/" + book_dir_name;
			book.setLocal_path(local_path);
		}
		
		//剩余存储空间（至少需要 20MB）
		if (FileSizeUtils.getFileAvailable(DongManApplication.sdcardRoot) < 20 * 1024 * 1024) {
			// The limit is 20 * 1024 * 1024 = 20971520 bytes and is measured on sdcardRoot.
			broadcastStatus("com.dongman.download.pause", "\u5f53\u524d\u5b58\u50a8\u5361\u7a7a\u95f4\u4e0d\u8db3");
			LogUtil.i("test", "sd\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3");
			return ;
		}
		
		//创建目录
		String dir = FileUtil.makeDir(book.getLocal_path());
		// A null result means the directory could not be made. Otherwise the returned path is
		// later passed to rename.
		if (dir == null) {
			broadcastStatus("com.dongman.download.error", "\u521b\u5efa\u4e0b\u8f7d\u76ee\u5f55\u5931\u8d25,\u8bf7\u68c0\u67e5\u6216\u8bbe\u7f6e\u5b58\u50a8\u4f4d\u7f6e");
			LogUtil.i("test", "\u521b\u5efa\u4e0b\u8f7d\u76ee\u5f55\u5931\u8d25");
			return ;
		}
		
		LogUtil.i("test","\u4e0b\u8f7d(id_name)\uff1a"+book.getId()+"_"+book.getBook_name()+"_"+book.getEpisode_name()+","+book.getLocal_path());
		
		BufferedWriter fout_log = null;
		try {
			// Sets status 1 in the store and in the field. Because the status is 1,
			// refreshNotification creates the notification if none exists yet.
			broadcastStatus("com.dongman.download.start", null);
			
			//请求下载列表
			JSONArray img_urls = NetworkUtil.getJsonArray(AppConstants2.COMIC_PICS_API_URL + book.getId(), null, 10000);
			totalCount = img_urls.length();
			if (img_urls == null || img_urls.length()==0) {
				throw new Exception("\u83b7\u53d6\u4e0b\u8f7d\u5730\u5740\u5931\u8d25");
			}
			
			//记录日志
			totalCount = img_urls.length();
			// FileWriter without append truncates, so each run rewrites the log: a header line
			// with the ids, names and count, one line per index, and #finished# at the end.
			File file_log = new File(book.getLocal_path(), "book_download");
			file_log.createNewFile();
			fout_log = new BufferedWriter(new FileWriter(file_log));
			fout_log.write(book.getId() + "\t" + book.getBook_id() + "\t" + book.getBook_name() + "\t" + book.getEpisode_name() + "\t" + totalCount + "\r\n");
			fout_log.flush();
			
			//依次下载到指定目录
			for (int i = 0; i < totalCount && !cancelled; i++) {
				currentIndex = i;
				// File names follow URL order, so index 0 becomes "0" followed by IMAGE_EXTENSION.
				String fileName_local = i + AppConstants.IMAGE_EXTENSION;
				LogUtil.i("test","\u4e0b\u8f7d\u7b2c"+(i+1)+"\u5f20\u56fe\u7247\uff0c\u6587\u4ef6\u540d\uff1a"+fileName_local);
				
				//判断是否已下载
				File fileCached = new File(book.getLocal_path(), fileName_local);
				// A file with the final name exists only after a completed rename, so it can be
				// skipped safely. Skipping it sends no progress broadcast.
				if (fileCached.exists()) {
					LogUtil.i("test", "\u6587\u4ef6\u5df2\u7ecf\u4e0b\u8f7d\u8fc7");
					fout_log.write(i + "\t"  + fileName_local + "\r\n");
					fout_log.flush();
					continue;
				}
				
				//下载文件
				String str_url = img_urls.getString(i);
				// Bytes go to a cache_ file first, so a partial image never has the final name.
				// FileOutputStream opened without append overwrites any leftover cache file on a
				// retry.
				String fileName_cache = "cache_" + i + AppConstants.IMAGE_EXTENSION;
				File fileCache = new File(book.getLocal_path(), fileName_cache);
				try {
					downloadFile(str_url, fileCache);
				}catch (Exception e_fail) {
					LogUtil.i("test", "\u56fe\u7247\u4e0b\u8f7d\u5931\u8d25\uff1a"+str_url);
					//404错误，跳过
					if ("404".equals(e_fail.getMessage())) {
						//删除失败的图片
						fileCache.delete();
						// The 404 image is logged with its URL and skipped. No final file is left,
						// so a later run tries it again.
						fout_log.write(i + "\t"  + fileName_local + "\t" + str_url + "\r\n");
						fout_log.flush();
						continue;
					}else {
						//其他错误
						if (fout_log != null){
							fout_log.flush();
							fout_log.close();
						}
						throw new Exception("\u56fe\u7247\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5\u3002");
					}
				}
				
				// downloadFile stops early when cancelled and leaves a partial cache file.
				// Breaking here keeps that file from being renamed.
				if (cancelled) {
					LogUtil.i("test", "\u4e2d\u65ad\u4e0b\u8f7d");
					break;
				}
				
				//重命名
				FileUtil.rename(dir, fileName_cache, fileName_local);
				
				//记录日志号
				fout_log.write(i + "\t"  + fileName_local + "\t" + str_url + "\r\n");
				fout_log.flush();
			}//for
			
			// Completion counts skipped 404 images as finished. It is reached only without
			// cancellation.
			if (!cancelled) {
				fout_log.write("#finished#");
				fout_log.flush();
				LogUtil.i("test", "\u4e0b\u8f7d\u5b8c\u6210");
				onDownloadComplete();
				LogUtil.close();
			}
		}catch (MalformedURLException e) {
			e.printStackTrace();
			broadcastStatus("com.dongman.download.error", "\u4e0b\u8f7d\u5730\u5740\u9519\u8bef");
		}catch (IOException e) {
			e.printStackTrace();
			broadcastStatus("com.dongman.download.error", "\u83b7\u53d6\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25");
		}catch (Exception e) {
			e.printStackTrace();
			broadcastStatus("com.dongman.download.error", "\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5");
		}finally {
			if (fout_log != null) {
				try {
					fout_log.flush();
					fout_log.close();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Once the download section has run, any status other than 5 becomes 4 when run returns.
		if(status!=5){
			status=4;
		}
	}
	
	/**
	 * Fetches one URL into saveFile in 10240-byte chunks. It throws an Exception whose message is
	 * "404" when the server answers 404, and run matches on that exact message. After the copy it
	 * updates downloadedCount and the speed, then broadcasts progress.
	 */
	public void downloadFile(String str_url, File saveFile) throws Exception {
		if(cancelled){
			return;
		}
		long time_recorder_start = System.currentTimeMillis();
		byte[] buffer = new byte[10240];
        URL url = new URL(str_url);
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        httpConnection.setRequestProperty("User-Agent", "android");
        
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        int fileSize;
        try {
        int httpCode = httpConnection.getResponseCode();
        if (httpCode == HttpURLConnection.HTTP_NOT_FOUND) {
        	throw new Exception("404");
        }
        bis = new BufferedInputStream(httpConnection.getInputStream());
        // getContentLength returns -1 when the length is unknown, and the next check treats that
        // as a failure.
        fileSize = httpConnection.getContentLength();
        if (bis == null || fileSize < 0) {
        	throw new Exception("\u7f51\u7edc\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
        }
        LogUtil.i("test","fileSize:"+fileSize);
        fos = new FileOutputStream(saveFile, false);
        bos = new BufferedOutputStream(fos);
        
        int len = 0;
        while((len = bis.read(buffer)) != -1) {
        	// Cancellation stops the copy but still reaches the progress step, where
        	// broadcastProgress then does nothing.
        	if(cancelled){
				break;
			}
        	bos.write(buffer, 0, len);
        	bos.flush();
        }
        bos.flush();
        
        bos.close();
        fos.close();
        bis.close();
        
        } finally {
        	// These closes cover exceptions thrown before the explicit closes above.
        	FileUtil.close(bos);
        	FileUtil.close(fos);
        	FileUtil.close(bis);
        	httpConnection.disconnect();
        }
        // The count of finished images: index 2 gives 3.
        downloadedCount=currentIndex+1;
        
        // Math.max keeps the divisor at least 1 ms, so a transfer timed at 0 ms does not divide by
        // zero.
        downloadSpeed = fileSize/Math.max(1, System.currentTimeMillis()-time_recorder_start);
        
        LogUtil.i("test", System.currentTimeMillis()+ "\t\u8fdb\u5ea6\uff1a"+downloadedCount+"/"+totalCount+" ,\u901f\u5ea6\uff1a"+downloadSpeed+" \u5927\u5c0f\uff1a"+fileSize);
        
        // Integer division rounds down, so 3 of 7 images gives 300/7 = 42 percent.
        broadcastProgress(downloadedCount*100/totalCount, downloadSpeed);
	}
	
	/**
	 * 中断下载
	 */
	@Override
	public void cancelTask(){
		// The flag is set first so that the loop and downloadFile stop at their next check. Status
		// 3 makes the notification show the paused text.
		cancelled = true;
		status=3;
		refreshNotification();
		if(status!=4){
			LogUtil.i("test","stop:"+book.getId()+",status:"+status);
			DongManApplication.downloadStore.updateStatus(book.getId(), 4);
		}
	}
	
	/**
	 * 删除下载
	 */
	@Override
	public void deleteTask(){
		cancelled = true;
		// Status 6 makes refreshNotification remove the notification instead of updating it.
		status=6;
		refreshNotification();
	}
	
	/**
	 * 关闭 HTTP keep-alive
	 * SDK 版本低于 8 时禁用 http 连接池
	 */
	private void disableKeepAlive() {
		// FROYO is API level 8, so only older devices change the global property.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}
	
	/**
	 * 广播下载状态
	 * @param action	广播事件
	 * @param message	错误提示信息
	 */
	private void broadcastStatus(String action, String message) {
		// The store update, the queue call and the status change happen even when the task is
		// cancelled. Only the intent and the notification refresh depend on the task not being
		// cancelled. The completed action matches no branch here, so it is only broadcast.
		if (action.equals("com.dongman.download.error")) {
			DongManApplication.downloadStore.updateStatus(book.getId(), 5);
			queue.startNext();
			status=5;
		}else if(action.equals("com.dongman.download.pause")){
			DongManApplication.downloadStore.updateStatus(book.getId(), 4);
			queue.startNext();
			status=3;
		}else if(action.equals("com.dongman.download.start")){
			DongManApplication.downloadStore.updateStatus(book.getId(), 1);
			status=1;
		}

		if(!cancelled){
			Intent intent = new Intent(action);
			intent.putExtra("type", "book");
			intent.putExtra("id", book.getId());
			intent.putExtra("message", message);
			context.sendBroadcast(intent);
			refreshNotification();
		}
		
	}
	
	/**
	 * 广播进度
	 * @param percent	下载进度百分比
	 * @param downloadSpeed	下载速度
	 */
	private void broadcastProgress(int percent, long downloadSpeed) {
		if(!cancelled){
			// The percent is saved in the store before the update intent carries the percent,
			// totalCount and speed.
			DongManApplication.downloadStore.updateProgress(book.getId(), percent);
			Intent intent = new Intent("com.dongman.download.update");
			intent.putExtra("type", "book");
			intent.putExtra("id", book.getId());
			intent.putExtra("percent", percent);
			intent.putExtra("total_size", totalCount);
			intent.putExtra("downloadSpeed", downloadSpeed);
			context.sendBroadcast(intent);
			refreshNotification();
		}
	}
	
	/**
	 * 下载完成
	 */
	private void onDownloadComplete() {
		// Status is set to 4 before broadcastStatus, so the notification refresh inside it uses
		// the default text just before cancelNotification removes the notification.
		status=4;
		StatService.onEvent(context, "download_cartoon_ji_name", book.getBook_name()+"--"+book.getEpisode_name(), 1);
		if(queue!=null){
			queue.onTaskFinished(this);
		}
		broadcastStatus("com.dongman.download.completed", null);
		DongManApplication.downloadStore.updateProgress(book.getId(), 100);
		// Integer.parseInt throws NumberFormatException if the book id is not numeric.
		cancelNotification(Integer.parseInt(book.getId()));
	}
	
	private void showNotification(int noticationId,String notificationText){
		Notification mNotification = new Notification();
		// FLAG_NO_CLEAR stops the user from dismissing it, so only cancelNotification removes it.
		mNotification.flags=Notification.FLAG_NO_CLEAR;
		// 设置通知的图标
		mNotification.icon = R.drawable.ic_launcher;
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.item_notification_download);
		contentView.setTextViewText(R.id.notificationTitle,notificationText);
		contentView.setTextViewText(R.id.notificationPercent, "0%");
		contentView.setTextViewText(R.id.notificationStatus, "\u4e0b\u8f7d\u4e2d");
		// The initial bar has a maximum of 100. refreshNotification later uses totalCount as the
		// maximum and downloadedCount as the value.
		contentView.setProgressBar(R.id.notificationProgress, 100, downloadedCount, false);
		// 指定个性化视图
		mNotification.contentView = contentView;
		Intent notificationIntent = new Intent(context,MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("menu_index", 3);
		// Using the notification id as the request code, with FLAG_UPDATE_CURRENT, gives each
		// episode its own PendingIntent that opens MainActivity with menu_index 3.
		PendingIntent contentIntent = PendingIntent.getActivity(context,noticationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 指定内容意图
		mNotification.contentIntent = contentIntent;
		notificationManager.notify(noticationId, mNotification);
		// The stored Notification lets later refreshes change the same RemoteViews rather than
		// build a new one.
		this.queue.notifications.put(noticationId,mNotification);
	}
	
	private void refreshNotification(){
		int id=Integer.parseInt(book.getId());
		Notification mNotification=queue.notifications.get(id);
		// A notification is created only when none exists and the task is running. For any other
		// status nothing happens.
		if(mNotification==null){
			if(status==1){
				showNotification(id,book.getBook_name()+" "+book.getEpisode_name());
			}
		}else{
			if(status==6){
				cancelNotification(id);
				return;
			}
			String statusTip;
			switch(status){
			case 3:
				statusTip="\u6682\u505c\u4e0b\u8f7d";
				break;
			case 5:
				statusTip="\u4e0b\u8f7d\u51fa\u9519";
				break;
			default:
				statusTip="\u4e0b\u8f7d\u4e2d "+downloadSpeed+"kB/s";
				break;
			}
			// Shows finished images out of the total, for example 3/7.
			mNotification.contentView.setTextViewText(R.id.notificationPercent, downloadedCount+"/"+totalCount);
			mNotification.contentView.setProgressBar(R.id.notificationProgress,totalCount,downloadedCount, false);
			mNotification.contentView.setTextViewText(R.id.notificationStatus, statusTip);
			notificationManager.notify(id, mNotification);
		}
		
	}
	 
	private void cancelNotification(int noticationId){
		notificationManager.cancel(noticationId);
		// Removing the entry lets a later start create a fresh notification.
		this.queue.notifications.remove(noticationId);
	}
}
