/*
 * Base activity that registers each screen with AppManager, offers one shared loading dialog, and
 * forwards resume and pause to the chat and statistics libraries. When the system recreates an
 * activity from saved state and the app-wide restartHandled flag is still false, it relaunches
 * WelcomeActivity as a fresh task and finishes instead of registering. Subclasses call showDialog
 * and dissMissDialog around slow work.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.baidu.mobstat.StatService;
import com.easemob.chat.EMChatManager;
import com.torbero.kandongman.views.LoadingDialog;

import unnamed.CommonHelper;

/**
 * 页面基类
 */
public class BaseNormalActivity extends Activity {
	protected CommonHelper commonHelper;
	protected NotificationManager notificationManager;
	private LoadingDialog loadingDialog = null; // 加载条

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取通知管理器
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 被系统回收后恢复时，重新从欢迎页启动
		if (savedInstanceState != null && !DongManApplication.restartHandled) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setAction(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ACTIVITY_CLEAR_TASK needs API level 11, so older devices get only
			// FLAG_ACTIVITY_NEW_TASK.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			// Set before the relaunch so that any other activity restored in the same process
			// skips this redirect and registers normally.
			DongManApplication.restartHandled = true;
			startActivity(intent);
			finish();
		}else{
			AppManager.getAppManager().addActivity(this);
		}
	}

	/**
	 * 显示loading条
	 * 
	 * @param context
	 */
	public void showDialog(Context context) {
		// The dialog is built once, with the first context passed, and reused afterwards; later
		// context arguments are ignored.
		if (null == loadingDialog) {
			loadingDialog = new LoadingDialog(context, R.style.loading_dialog);
		}

		loadingDialog.show();

	}

	/**
	 * 消失
	 */
	public void dissMissDialog() {
		// Safe to call before showDialog, because no dialog exists yet to dismiss.
		if (null != loadingDialog) {
			loadingDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hands this activity to AppManager.finishActivity, the counterpart of the addActivity
		// call in onCreate.
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tells the chat SDK on each resume that one of the app's activities is in the foreground.
		EMChatManager.getInstance().activityResumed();
		// 百度
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 百度
		StatService.onPause(this);
	}

}
