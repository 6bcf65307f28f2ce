/*
 * Shows a confirm dialog whose message, title, button labels and optional follow-up action come
 * from intent extras, and reports the choice to the caller as RESULT_CANCEL or RESULT_CONFIRM
 * before closing. The extras are copied into the saved-instance bundle, so a recreated dialog
 * keeps the same text and action.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ConfirmDialogActivity extends Activity {
	private String confirmText;
	private String titleText;
	private String commitText;
	private String cancelText;
	private String actionCommit;
	public static final int RESULT_CANCEL = 1110;
	public static final int RESULT_CONFIRM = 1111;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, since the framework rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm);
		if (savedInstanceState == null) {
			confirmText = getIntent().getStringExtra("confirm");
			titleText = getIntent().getStringExtra("title");
			commitText = getIntent().getStringExtra("commit");
			cancelText = getIntent().getStringExtra("cancel");
			actionCommit = getIntent().getStringExtra("action_commit");
		} else {
			confirmText = savedInstanceState.getString("confirm");
			titleText = savedInstanceState.getString("title");
			commitText = savedInstanceState.getString("commit");
			cancelText = savedInstanceState.getString("cancel");
			actionCommit = savedInstanceState.getString("action_commit");
		}
		TextView txt_tip = (TextView) findViewById(R.id.txt_tip);
		TextView txt_title = (TextView) findViewById(R.id.title);
		Button bt_commit = (Button) findViewById(R.id.bt_commit);
		Button bt_cancel = (Button) findViewById(R.id.bt_cancel);
		// A missing title or button label leaves the text from the layout in place.
		if (titleText != null) {
			txt_title.setText(titleText);
		}
		if (commitText != null) {
			bt_commit.setText(commitText);
		}
		if (cancelText != null) {
			bt_cancel.setText(cancelText);
		}

		// The message has no such fallback; a null extra leaves the tip empty.
		txt_tip.setText(confirmText);
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCEL);
				finish();
			}
		});
		bt_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the action "login" does anything extra: it opens LoginActivity, and the
				// result is still RESULT_CONFIRM.
				if (actionCommit != null) {
					if ("login".equals(actionCommit)) {
						Intent intent = new Intent();
						intent.setClass(ConfirmDialogActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				}
				setResult(RESULT_CONFIRM);
				finish();
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves all five values so onCreate can restore them from the bundle under the same keys.
		outState.putString("confirm", confirmText);
		outState.putString("title", titleText);
		outState.putString("commit", commitText);
		outState.putString("action_commit", actionCommit);
		outState.putString("cancel", cancelText);
		super.onSaveInstanceState(outState);
	}
}
