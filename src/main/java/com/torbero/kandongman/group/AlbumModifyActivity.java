/*
 * Edits an album's name and intro: the form is filled from the Album passed in, and the edit is
 * sent as a URL-encoded request on a background task. A server flag of 1 returns the new values to
 * the caller under RESULT_MODIFIED and closes the screen; any other reply only shows the server's
 * message. The Album is saved into the instance state so a recreated screen can refill the form.
 */
package com.torbero.kandongman.group;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.Album;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.LoadingDialog;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;

public class AlbumModifyActivity extends BaseActivity {

	/**
	 * The caller sees this result code with name and intro extras holding the submitted text
	 * exactly as typed.
	 */
	public static final int RESULT_MODIFIED = 1;

	private Activity activity;
	private LoadingDialog loadingDialog;
	private TextView titleView;
	private EditText nameInput;
	private EditText introInput;
	private Album album;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_create);
		activity = this;

		titleView = (TextView) findViewById(R.id.text_title);
		nameInput = (EditText) findViewById(R.id.text_name);
		introInput = (EditText) findViewById(R.id.text_desc);

		titleView.setText("修改相册");
		// The album extra is required, since its name and intro are read right below.
		if (savedInstanceState == null) {
			album = (Album) getIntent().getSerializableExtra("album");
		} else {
			album = (Album) savedInstanceState.getSerializable("album");
		}
		nameInput.setText(album.getName());
		introInput.setText(album.getIntro());

		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});
		findViewById(R.id.bt_commit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final String name = nameInput.getText().toString();
				final String intro = introInput.getText().toString();
				// Only an exactly empty name is rejected; a whitespace-only name is sent as typed.
				if (name.equals("")) {
					ToastUtil.makeText(activity, "相册名不能为空！",
							Toast.LENGTH_SHORT).show();
				} else {
					loadingDialog = new LoadingDialog(activity);
					loadingDialog.show();
					new AsyncTask<Object, Void, JSONObject>() {

						@Override
						protected JSONObject doInBackground(Object... arg0) {
							JSONObject object = null;
							try {
								// Name and intro are URL-encoded as UTF-8 so spaces, ampersands
								// and non-ASCII text survive in the query string.
								object = NetworkUtil
										.getJsonObject(
												AppConstants2.EDIT_ALBUM_API_URL
														+ "&id="
														+ album.getId()
														+ "&name="
														+ URLEncoder.encode(
																name, "UTF-8")
														+ "&intro="
														+ URLEncoder.encode(
																intro, "UTF-8"),
												null, 5000);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// This is null on IO or JSON failure. onPostExecute then closes
							// the dialog and tells the user the edit failed.
							return object;
						}

						@Override
						protected void onPostExecute(JSONObject json) {
							loadingDialog.dismiss();
							if (json != null) {
								try {
									// flag and msg are both required; if either is missing the
									// exception is only logged and the screen stays open with no
									// toast.
									int flag = json.getInt("flag");
									String msg = json.getString("msg");
									ToastUtil.makeText(activity, msg,
											Toast.LENGTH_SHORT).show();
									// Any flag other than 1 leaves the form open for another try
									// after the server message is shown.
									if(flag==1){
										Intent intent = new Intent();
										intent.putExtra("name", name);
										intent.putExtra("intro", intro);
										activity.setResult(RESULT_MODIFIED, intent);
										activity.finish();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								ToastUtil.makeText(activity, "修改失败，请检查网络！",
										Toast.LENGTH_SHORT).show();
							}
						}

					}.execute();
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("album", album);
	}
}
