/*
 * Sends a short support message for a chat group and closes the screen once the server replies.
 * submit(View) reads the text box and refuses empty input with a toast. Otherwise it shows the
 * loading dialog and issues one GET whose query carries the current user's uid, the URL-encoded
 * message, the group id from the "our_group_id" intent extra, and fixed flag and type values. On a
 * reply it shows the server's "msg" field, dismisses the dialog, and finishes both this activity
 * and the group detail activity.
 */
package com.torbero.chat.activity.group;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torbero.kandongman.AppManager;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoApplication;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.ToastUtil;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiUrls;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class SupportGroup extends BaseActivity {

	private EditText infoInput;
	private LoadingDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_support);
		infoInput = (EditText) findViewById(R.id.support_info);
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	public void submit(View view) {
		// Only the exact empty string is rejected; text made only of spaces is sent as it is.
		if (infoInput.getText().toString().equals("")) {
			ToastUtil.makeText(SupportGroup.this, "请输入支持的话哦", 500).show();
		} else {
			loadingDialog.show();
			try {
				// Only the message text is URL-encoded, with the single-argument encoder, which
				// uses the platform default charset; uid and group id are appended raw.
				String url_support = ApiUrls.URL_GROUP_SUPPORT + "&uid=" + VideoApplication.currentUser.getUid() + "&info=" + URLEncoder.encode(infoInput.getText().toString())
						+ "&group=" + getIntent().getStringExtra("our_group_id") + "&flag=true&type=support";

				AsyncHttpClient asyncHttp = new AsyncHttpClient();
				asyncHttp.get(url_support, new TextResponseHandler() {
					@Override
					public void onSuccess(String arg0) {
						super.onSuccess(arg0);
						JSONObject json;
						try {
							json = new JSONObject(arg0);
							ToastUtil.makeText(SupportGroup.this, json.getString("msg"),500).show();
							loadingDialog.dismiss();
							SupportGroup.this.finish();
							AppManager.getAppManager().finishActivity(Class.forName("com.torbero.chat.activity.group.GroupDetailActivity"));
						} catch (JSONException e) {
							e.printStackTrace();
							loadingDialog.dismiss();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}

				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
