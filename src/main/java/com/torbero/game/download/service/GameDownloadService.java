/*
 * Android service that downloads a game file when started with a GameInfo2 extra and isStart true,
 * or cancels the download for that game's URL when isStart is false. Progress, completion and
 * failure go out as broadcasts on the action package name plus ".downloadGame", each carrying the
 * game id. Completion state is stored in preferences keyed by the download URL, and the total size
 * is stored under the game id. The game named "superpower" is handed to the package installer
 * instead of being announced. The service stops itself when onAllFinished is called.
 */
package com.torbero.game.download.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.torbero.entity.GameInfo2;

import java.io.File;

import unnamed.DownloadCallback;
import unnamed.DownloadManager;
import unnamed.PreferenceUtil;
import unnamed.ToastUtil;

public class GameDownloadService extends Service implements DownloadManager.OnAllFinishedListener {
	protected static final String TAG = "download";
	private Context context;
	private DownloadManager downloader;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service is driven only through startService intents.
		return null;
	}

	@Override
	public void onCreate() {
		context = this;
		// Created once per service instance and reused for every start and cancel request, so a
		// cancel can reach a download begun by an earlier intent.
		downloader = new DownloadManager(this);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "下载服务停止了");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		// A restart with a null intent, or an intent without the game extra, is ignored and falls
		// through to the default return.
		final GameInfo2 gameInfo = intent == null ? null : (GameInfo2) intent.getSerializableExtra("game_info");
		if (gameInfo == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		final boolean isStart = intent.getBooleanExtra("isStart", false);
		if (isStart) {// 开始下载
			startDownload(gameInfo);
		} else {// 取消下载
			cancelDownload(gameInfo.getDownload());
		}

		return super.onStartCommand(intent, flags, startId);
	}
	//取消下载
	private void cancelDownload(String url){
		downloader.cancel(url);
	}
	//开始下载
	private void startDownload(final GameInfo2 gameInfo){
		// A single intent is shared by every callback of this download, so extras accumulate. For
		// example, a failure broadcast still carries the last progress value that was put on it.
		final Intent intent = new Intent(getPackageName() + ".downloadGame");
		downloader.download(gameInfo.getDownload(), gameInfo.getSavaPath(), true, new DownloadCallback() {
			private int lastProgress;
			@Override
			public void onStart() {
				// Marks the URL as not completed before any bytes arrive, so an interrupted
				// download is never recorded as finished.
				PreferenceUtil.saveBoolean(context, gameInfo.getDownload(), false);  //下载游戏开始时为未下载完成状态
				super.onStart();
			}

			@Override
			public void onConnected(long total) {
				PreferenceUtil.savaLong(context, gameInfo.getId(), total);
			}

			@Override
			public void onSuccess(File result) {
				// Only the game named "superpower" is opened in the installer. Other games are
				// flagged complete and announced with their saved path.
				if (gameInfo.getName().equals("superpower")) {
					installApk(gameInfo.getSavaPath());
				} else {
					intent.putExtra("id", gameInfo.getId());
					intent.putExtra("path", result.getAbsolutePath());
					intent.putExtra("isFinished", true);
					PreferenceUtil.saveBoolean(context, gameInfo.getDownload(), true);  //成功后改为下载完成
					sendBroadcast(intent);
				}
			}

			@Override
			public void onLoading(long total, long current) {
				// Percentage from bytes: 2,500 of 10,000 gives 100*2500/10000 = 25, computed in
				// long to avoid overflow and rounded down. Only increases are broadcast, so at
				// most 100 progress broadcasts go out.
				int newProgress = (int) (100L * current / total);
				if (newProgress>lastProgress) {
					intent.putExtra("id", gameInfo.getId());
					intent.putExtra("progress", newProgress);
					sendBroadcast(intent);
					lastProgress = newProgress;
				}
			}

			@Override
			public void onFailure(Exception error, String msg) {
				ToastUtil.showShortToast(context, "下载失败，" + msg);
				intent.putExtra("id", gameInfo.getId());
				intent.putExtra("isError", true);
				sendBroadcast(intent);
			}

		});
	}
	/**
	 * 当全部下载完成了
	 */
	@Override
	public void onAllFinished() {
		stopSelf();
	}

	/**
	 * 安装应用
	 * 
	 * @param urlPath
	 */

	private void installApk(String urlPath) {

		File apkfile = new File(urlPath);
		// 通过Intent安装APK文件

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// A file Uri for the saved APK, opened with the package-archive MIME type in a new task,
		// since a service has no task of its own.
		Uri data = Uri.fromFile(apkfile);
		intent.setDataAndType(data, "application/vnd.android.package-archive");
		startActivity(intent);
	}
}
