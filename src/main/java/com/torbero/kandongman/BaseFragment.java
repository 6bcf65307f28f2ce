/*
 * Fragment base offering the same reused loading dialog as BaseActivity. The dialog is built from
 * the context of the first showDialog call, and dismissing is skipped when it was never built.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.torbero.kandongman.views.LoadingDialog;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {
	private LoadingDialog loadingDialog = null; // 加载条

	/**
	 * 显示loading条
	 * 
	 * @param context
	 */
	public void showDialog(Context context) {
		if (null == loadingDialog) {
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
}
