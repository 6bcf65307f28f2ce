/*
 * Base for the app's screens. It registers each activity with AppManager on create and unregisters
 * it on destroy. On resume it notifies the chat manager and Baidu statistics, and on pause it
 * notifies Baidu statistics. It also owns one lazily built loading dialog per activity, which
 * subclasses show and hide around network calls.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.baidu.mobstat.StatService;
import com.easemob.chat.EMChatManager;
import com.torbero.kandongman.views.LoadingDialog;

/**
 * 页面基类（支持Fragment）
 */
public class BaseActivity extends FragmentActivity {
	private LoadingDialog loadingDialog = null; // 加载条

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
	}

	/**
	 * 显示loading条
	 * 
	 * @param context
	 */
	public void showDialog(Context context) {
		if (null == loadingDialog) {
			// Built once with the first context passed and reused afterwards, so later calls with
			// another context show the same dialog.
			loadingDialog = new LoadingDialog(context, R.style.loading_dialog);
		}

		loadingDialog.show();

	}

	/**
	 * 消失
	 */
	public void dissMissDialog() {
		if (null != loadingDialog) {
			loadingDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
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
