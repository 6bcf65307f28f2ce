/*
 * Lists the users tied to one label: the label name from the intent is URL-encoded into a GET
 * request, and the JSON array reply is parsed into User2 entries shown through SearchUserAdapter.
 * A loading dialog stays up from the request until the list is shown or the request or parsing
 * fails. Tapping a row opens OtherPage with that user's uid after a connectivity check.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.utils.LogUtil;
import com.torbero.entity.User2;
import com.torbero.kandongman.views.LoadingDialog;
import unnamed.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import com.torbero.kandongman.adapter.SearchUserAdapter;
import unnamed.AppConstants2;
import unnamed.NetworkUtil;

public class LabelAttentionActivity extends BaseActivity{
	private String labelId ="";
	private String labelName = "";
	
	private ListView listView;
	
	private ArrayList<User2> users; 
	private SearchUserAdapter adapter; 
	
	private TextView labelNameView;
	private LoadingDialog loadingDialog;

	@Override  
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_label_attention);
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		listView = (ListView) findViewById(R.id.list_label_attention);
		labelId = getIntent().getStringExtra("label_id");
		labelName = getIntent().getStringExtra("label_name");
		labelNameView = (TextView) findViewById(R.id.lable_name);
		labelNameView.setText(labelName);
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if ( !NetworkUtil.dataConnected(LabelAttentionActivity.this)) {
					ToastUtil.makeText(LabelAttentionActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
              		return; 
              	}
				// The row position indexes users directly, so the adapter must keep the order of
				// users.
				User2 user = users.get(position);
				Intent intent = new Intent();
				intent.putExtra("uid", user.getUid());
				intent.setClass(LabelAttentionActivity.this, OtherPage.class);
				startActivity(intent);
			}
		});
		// Without a connection no request is made; the list stays empty and only a toast is shown.
		if(NetworkUtil.dataConnected((this))){
			initData();
		}else
			ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	public void initData(){
		try {
			loadingDialog.show();
			 // Only the label name is sent, as the tips parameter; Uri.encode turns "a b" into
			 // "a%20b".
			 String url = AppConstants2.LABEL_USERS_API_URL + "&tips=" + Uri.encode(labelName);
			 LogUtil.e("请求地址", url + "");
	            AsyncHttpClient asyncHttp = new AsyncHttpClient();
	            asyncHttp.get(url, new TextResponseHandler() {
	                @Override
	                public void onSuccess(String arg0) {
	                    super.onSuccess(arg0);
	                    try {
	                        JSONArray json_array = new JSONArray(arg0);
	                        if(json_array != null){
	                    		// Each reply builds a new list, replacing any earlier one.
	                    		users = new ArrayList<User2>();
	                    		for(int i = 0; i < json_array.length();i++){
	                    			JSONObject json_ = json_array.getJSONObject(i);
	                    			User2 user = new User2();
	                    			// getString throws JSONException when id, nickname, head_pic
	                    			// or sex is missing, which drops the whole list; sign and
	                    			// superscript use optString and fall back to an empty string.
	                    			user.setUid(json_.getString("id"));
	                    			user.setName(json_.getString("nickname"));
	                    			user.setImage(json_.getString("head_pic"));
	                    			user.setSex(json_.getString("sex"));
	                    			user.setSign(json_.optString("sign"));
	                    			user.setSuperscript(json_.optString("superscript"));
	                    			users.add(user);
	                    		}
	                    		showList();
	                    	}
	                    } catch (JSONException e) {
	                        e.printStackTrace();
	                        // A parse failure closes the dialog without a toast, leaving the list
	                        // empty.
	                        loadingDialog.dismiss();
	                    }
	                }

	                @Override
	                public void onFailure(Throwable error, String content) {
	                    loadingDialog.dismiss();
	                    ToastUtil.makeText(LabelAttentionActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
	                }
	            });

		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a new adapter on every call instead of updating the old one, after closing the
	 * loading dialog.
	 */
	private void showList(){
		loadingDialog.dismiss();
		adapter = new SearchUserAdapter(this);
		adapter.setData(users);
		listView.setAdapter(adapter);
	}
	/**
	 * The clicked view's tag must hold a User2, and the profile is opened with request code
	 * 0.
	 */
	View.OnClickListener userClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			User2 user = (User2) v.getTag();
			Intent intent = new Intent();
			intent.putExtra("uid", user.getUid());
			intent.setClass(LabelAttentionActivity.this, OtherPage.class);
			startActivityForResult(intent, 0);
		}
	};

}
