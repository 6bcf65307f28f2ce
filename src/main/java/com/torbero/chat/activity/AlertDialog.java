/*
 * Confirmation screen styled as a dialog, filled from the starting intent's extras. Confirming
 * returns RESULT_OK with a copy of every extra it received, and cancelling just finishes.
 */
package com.torbero.chat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torbero.kandongman.R;

/**
 * 对话框样式的确认界面。extras：msg 提示文字，title 标题（titleIsCancel 为 true 时不显示标题），
 * cancel 为 true 时显示取消按钮；确定时以 RESULT_OK 返回，并带回传入的 extras（如 position）
 */
public class AlertDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title window feature has to be requested before the content view is set, which is
		// why it comes ahead of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog);
		TextView titleView = (TextView) findViewById(R.id.title);
		TextView messageView = (TextView) findViewById(R.id.alert_message);
		View cancelButton = findViewById(R.id.btn_cancel);

		String title = getIntent().getStringExtra("title");
		if (title != null)
			titleView.setText(title);
		if (getIntent().getBooleanExtra("titleIsCancel", false))
			titleView.setVisibility(View.GONE);
		messageView.setText(getIntent().getStringExtra("msg"));
		cancelButton.setVisibility(getIntent().getBooleanExtra("cancel", false) ? View.VISIBLE : View.GONE);
	}

	public void ok(View view) {
		// The caller reads back its own extras from the result, for example which list position
		// the dialog was confirming.
		setResult(RESULT_OK, new Intent().putExtras(getIntent()));
		finish();
	}

	public void cancel(View view) {
		// Finishing without setResult leaves the caller with RESULT_CANCELED.
		finish();
	}
}
