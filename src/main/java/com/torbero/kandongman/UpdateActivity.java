/*
 * Shows a new-version notice built from the intent extras version, size and newFeature. As soon as
 * it opens, it records the offered versionCode under last_app_version in the preferences_setting
 * file. The update button opens the extra url with an ACTION_VIEW intent when it is non-empty.
 * Both the update and cancel buttons then close the screen.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * 新版本提示。extras：versionCode、version、size、url、newFeature。打开即记下 last_app_version，
 * 同一版本不再自动弹出；“立即更新”用浏览器打开下载地址。
 */
public class UpdateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, so it is the first call here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			// An empty bundle makes the getters below return null or 0 instead of throwing;
			// versionCode is then saved as 0.
			extras = new Bundle();
		}
		final String url = extras.getString("url");
		getSharedPreferences("preferences_setting", MODE_PRIVATE).edit()
				.putInt("last_app_version", extras.getInt("versionCode")).commit();
		((TextView) findViewById(R.id.txt_version)).setText("最新版本：" + extras.getString("version"));
		((TextView) findViewById(R.id.txt_size)).setText("大小：" + extras.getString("size"));
		((TextView) findViewById(R.id.txt_newFeature)).setText(extras.getString("newFeature"));
		findViewById(R.id.bt_update).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (url != null && url.length() > 0) {
					try {
						// When no app can handle the URL, the exception is only logged and the
						// screen still closes.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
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
