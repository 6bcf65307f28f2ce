/*
 * Confirmation screen for leaving a group. It returns RESULT_OK to its caller only when logout
 * runs; cancel, or any touch the views don't consume, closes it without setting a result. A
 * deleteToast extra, when present, replaces the default prompt and survives recreation through
 * saved state.
 */
package com.torbero.kandongman.group;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;

/**
 * 离开群的确认对话框
 */
public class ExitGroupDialog extends BaseActivity {
	private TextView tv;
	private Button btnOk;
	private String deleteToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_logout_actionsheet);
		tv = (TextView) findViewById(R.id.tv_text);
		btnOk = (Button) findViewById(R.id.btn_exit);
		tv.setText(R.string.exit_group_hint);
		if (savedInstanceState == null) {
			deleteToast = getIntent().getStringExtra("deleteToast");
		} else {
			deleteToast = savedInstanceState.getString("deleteToast");
		}
		if (deleteToast != null) {
			tv.setText(deleteToast);
		}
		btnOk.setText(R.string.exit_group);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("deleteToast", deleteToast);
	}

	public void logout(View view) {
		setResult(RESULT_OK);
		finish();
	}

	public void cancel(View view) {
		finish();
	}

	/**
	 * Treats any touch that reaches the activity as a cancel.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
}
