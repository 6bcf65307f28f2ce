/*
 * Edits an existing album's name and intro. The album arrives as the serializable "album" extra
 * and pre-fills the shared album_create layout. Commit sends both values to ALBUM_MODIFY on a
 * background task. When the server answers with flag 1, the entered values go back to the caller
 * under RESULT_MODIFIED and the screen finishes.
 */
package com.torbero.chat.activity.group;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.qualelio.entity.AlbumEntity;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.ToastUtil;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.NetworkUtils;

public class AlbumModifyActivity extends BaseActivity {
	
	private Activity activity;
	private TextView titleView;
	private EditText nameEdit;
	private EditText introEdit;
	/**
	 * Result code for a successful edit; its intent carries the entered "name" and "intro".
	 */
	public final static int RESULT_MODIFIED=1;
	private LoadingDialog loadingDialog;
	
	private AlbumEntity album;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_create);
		activity = this;
		titleView=(TextView) findViewById(R.id.text_title);
		nameEdit=(EditText) findViewById(R.id.text_name);
		introEdit=(EditText) findViewById(R.id.text_desc);
		titleView.setText("修改相册");
		// Required extra: without it, the next line throws.
		album=(AlbumEntity) getIntent().getSerializableExtra("album");
		nameEdit.setText(album.getName());
		introEdit.setText(album.getIntro());
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();;;;
			}
		});
		findViewById(R.id.bt_commit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String name=nameEdit.getText().toString();
				final String intro=introEdit.getText().toString();
				// The name isn't trimmed, so a name of only spaces passes.
				if(name.equals("")){
				   ToastUtil.makeText(activity, "相册名不能为空！",Toast.LENGTH_SHORT).show();
				}else{
					
					loadingDialog = new LoadingDialog(activity);
					loadingDialog.show();
					new AsyncTask<Object, Void, JSONObject>(){

						@Override
						protected JSONObject doInBackground(Object... params) {
							JSONObject json=null;
							try {
								// Name and intro are URL-encoded as UTF-8; on IOException or
								// JSONException the task returns null.
								json = NetworkUtils.getJsonObject(ApiUrls.ALBUM_MODIFY+"&id="+album.getId()+"&name="+URLEncoder.encode(name,"UTF-8")+"&intro="+URLEncoder.encode(intro,"UTF-8"), null, 5000);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return json;
						}
						@Override
						protected void onPostExecute(JSONObject json) {
							handleResult(json);
						}
						protected void handleResult(JSONObject json){
							loadingDialog.dismiss();
							// A null response only closes the dialog, with no message.
							if(json!=null){
								try {
									// A missing "flag" or "msg" throws and is only logged. The
									// server's msg is shown for any flag, but only flag 1 returns
									// data and closes the screen.
									int flag = json.getInt("flag");
									String msg = json.getString("msg");
									ToastUtil.makeText(activity, msg, Toast.LENGTH_SHORT).show();
									if(flag==1){
										Intent intent=new Intent();
										// Returns the values as typed, not as stored by the
										// server.
										intent.putExtra("name", name);
										intent.putExtra("intro", intro);
										activity.setResult(RESULT_MODIFIED,intent);
										activity.finish();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						
					}.execute();
				}
			}
		});
		
	}

}
