/*
 * Three-button prompt that reports the choice as its activity result. Each exit button sets its
 * own code and finishes, while cancel finishes without setResult, so the caller gets
 * RESULT_CANCELED. It extends Activity directly, so AppManager does not track it.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 退出时仍有下载在进行：RESULT_EXIT（1001）退出并保留下载，RESULT_EXIT_STOP（2001）退出并停止下载，
 * 取消则留在应用里。
 */
public class ConfirmExitActivity extends Activity {
	public static final int RESULT_EXIT = 1001;
	public static final int RESULT_EXIT_STOP = 2001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView; Android throws if this is done
		// later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_exit);
		findViewById(R.id.bt_exit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_EXIT);
				finish();
			}
		});
		findViewById(R.id.bt_exit_stop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_EXIT_STOP);
				finish();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
