/*
 * Shows a loading indicator as a Dialog whose content is the dialog_loading layout, set when the
 * dialog is first created.
 */
package com.torbero.kandongman.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.torbero.kandongman.R;

/**
 * 加载中对话框
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
	}
}
