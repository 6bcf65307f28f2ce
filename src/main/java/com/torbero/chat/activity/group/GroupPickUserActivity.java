/*
 * Lists the users the current user follows, each row with a check, and returns the checked users'
 * hx_username values. onCreate wires the commit button and the adapter, then, only when a
 * connection exists, LoadMyAttention fetches the list and fills the adapter; offline, only a toast
 * shows and the list stays empty. On commit, the adapter's checked flags are turned into a String
 * array under "newmembers" and returned with RESULT_OK.
 */
package com.torbero.chat.activity.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.DongManApplication;
import com.torbero.entity.User2;
import unnamed.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import com.torbero.chat.adapter.PickUserAdapter;
import unnamed.TextResponseHandler;

public class GroupPickUserActivity extends BaseActivity {

	private ListView listView;
	private TextView commitButton;
	private PickUserAdapter adapter;
	/**
	 * Rebuilt from scratch on each successful response.
	 */
	private ArrayList<User2> users;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_pick_user);
		listView = (ListView)findViewById(R.id.pick_user_list);
		commitButton = (TextView)findViewById(R.id.bt_commit);
		commitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty selection still returns RESULT_OK, with an empty array.
				setResult(Activity.RESULT_OK,new Intent().putExtra("newmembers", getSelectedMembers().toArray(new String[0])));
				finish();
			}
		});
		adapter = new PickUserAdapter(this);
		listView.setAdapter(adapter);
		if(!NetworkUtil.dataConnected(this)){
			ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}else{
			LoadMyAttention();
		}
	}
	
	 public void LoadMyAttention(){  
   	   try { 
   			  // DongManApplication.currentUser must be set; if it is null the exception is caught
   			  // by the outer catch and no request is sent.
   			  String url=AppConstants2.MY_FOCUS_API_URL+"&uid="+DongManApplication.currentUser.getUid();
   			  AsyncHttpClient asyncHttp = new AsyncHttpClient();
   			  asyncHttp.get(url, new TextResponseHandler() {
   		  		  @Override
   				  public void onSuccess(String arg0) {
   		  			  super.onSuccess(arg0);
   		  		  	  try {
   		  		  			JSONObject json = new JSONObject(arg0);
   		  		  			// "data" is read as a string and parsed again, which accepts both a
   		  		  			// JSON array value and a string holding one.
   		  		  			JSONArray json_array = new JSONArray(json.getString("data"));
   		  		  		    users =  new ArrayList<>();
   		  		  			if (json_array != null) {
   		  		  			for (int i = 0; i <json_array.length(); i++) {
   		  		  				JSONObject json_ = json_array.getJSONObject(i);
   		  		  				User2 user = new User2(); 
   		  		  				// All five fields are required, so one entry missing any of them
   		  		  				// throws and drops the whole list.
   		  		  				user.setUid(json_.getString("id"));
   		  		  				user.setName(json_.getString("nickname"));
   		  		  				user.setImage(json_.getString("head_pic"));
   		  		  				user.setSex(json_.getString("sex"));
   		  		  				user.setHx_username(json_.getString("hx_username"));
   		  		  				users.add(user);
   		  		  			}
   		  		  			}
   		  		  			// The adapter gets the users only when flag is 1; otherwise, or when
   		  		  			// flag is missing, the list keeps its earlier contents.
   		  		  			if(1==json.getInt("flag")){
   		  		  					adapter.setData(users);
   		  		  			}
						}catch (JSONException e) {
							e.printStackTrace();
						}
   		  		  }
   		  	});			
   	   } catch (Exception e) {
   		    e.printStackTrace();
   	   }        	    		    
     }
	 
	 /**
	  * checked is indexed like adapter.getData(), so flag i selects item i. The result holds
	  * hx_username values and is empty when nothing is checked.
	  */
	 private List<String> getSelectedMembers(){
		 List<String> members = new ArrayList<String>();
		 // The loop length comes from checked, and the order of the list is kept; for example,
		 // flags {false, true, true} return the usernames of items 1 and 2.
		 int size = adapter.checked.length;
		 for(int i = 0; i < size; i++){
			 if(adapter.checked[i]){
				 members.add(adapter.getData().get(i).getHx_username());
			 }
		 }
		 return members;
	 }
}
