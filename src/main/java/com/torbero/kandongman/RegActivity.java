/*
 * Registers a new account by phone number. The user first requests an SMS verification code, then
 * submits the phone, a password and the code, and on success the returned profile becomes the
 * application's current user. The shared click listener checks the fields and shows the loading
 * dialog; getYzm and reg send the HTTP requests and dismiss the dialog in their success callbacks.
 * A code request first prepares a fresh Timer and RegCountdownTask, and getYzm schedules them only
 * when the server answers with flag 1. The task counts the shared countdown field down once per
 * second and then re-enables the code button; after registration, login_hx signs the new user into
 * the EaseMob chat service and seeds the local contact list.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.torbero.chat.domain.User;
import com.torbero.entity.User2;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ContactDao;
import unnamed.ToastUtil;
import unnamed.Md5Util;
import unnamed.AppConstants2;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

/**
 * 注册
 * 
 */
public class RegActivity extends BaseActivity {
	/**
	 * getCodeView requests the verification code and is disabled while the countdown runs; regView
	 * submits the registration.
	 */
	private TextView getCodeView,regView;
	private EditText phoneEdit, passwordEdit,codeEdit;

	private Timer timer;
	/**
	 * Seconds left before a new code may be requested. It is reset to 60 on each request and
	 * decremented only on the UI thread by RegCountdownTask.
	 */
	private int countdown = 60;
	private RegCountdownTask countdownTask;
    private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);
        loadingDialog=new LoadingDialog(this,R.style.loading_dialog);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		passwordEdit = (EditText) findViewById(R.id.et_pass);
		codeEdit = (EditText) findViewById(R.id.et_yzm);
		getCodeView=(TextView) findViewById(R.id.tv_yzm);
		regView=(TextView) findViewById(R.id.tv_reg);
		getCodeView.setOnClickListener(clickListener);
		regView.setOnClickListener(clickListener);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()){
				case R.id.tv_yzm://验证码
					if(!"".equals(phoneEdit.getText().toString())){
						//点击获取验证码的时候，把上次的定时器销毁；（如果上次还有存在的话）；
                        loadingDialog.show();
						// A cancelled Timer accepts no new tasks, and a TimerTask can be scheduled
						// only once, so each request replaces both instead of reusing them.
						// Cancelling the old pair also stops any countdown still running.
						if (timer != null) {
							timer.cancel();
						}
						timer = new Timer();

						if (countdownTask != null) {
						countdownTask.cancel();
						}
						countdown=60;
						countdownTask = new RegCountdownTask();
						// The timer and task are prepared before the request, so the success
						// callback in getYzm only has to schedule them.
						getYzm(phoneEdit.getText().toString());
					}else{
						ToastUtil.makeText(RegActivity.this,"请输入手机号",Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.tv_reg://注册
					// Each field is trimmed and checked in turn. The first empty one gets its own
					// toast, and no request is sent.
					if(!"".equals(phoneEdit.getText().toString().trim())){
						if(!"".equals(passwordEdit.getText().toString().trim())){
							if(!"".equals(codeEdit.getText().toString().trim())){
								loadingDialog.show();
								reg(phoneEdit.getText().toString().trim(),passwordEdit.getText().toString().trim(),codeEdit.getText().toString().trim());
							}else{
								Toast.makeText(RegActivity.this,"请输入验证码",Toast.LENGTH_LONG).show();
							}
						}else{
							Toast.makeText(RegActivity.this,"请输入密码",Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(RegActivity.this,"请输入手机号",Toast.LENGTH_LONG).show();
					}
					break;
			}
		}
	};
	//获取验证码
	public void getYzm(String phone){
		// Sends the phone number to the code endpoint, together with an ak value made by applying
		// MD5 to the phone's MD5 string. The handler dismisses the dialog; on flag 1 it greys out
		// and disables the code button and starts the countdown, otherwise it shows the server's
		// msg.
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		RequestParams re = new RequestParams();
		re.put("mobile",phone);
		re.put("ak", Md5Util.getMD5Str(Md5Util.getMD5Str(phone)));
		Log.e("地址：",AppConstants2.PHONE_REGISTER_CODE_API_URL+"&mobile="+phone+"&ak="+Md5Util.getMD5Str(Md5Util.getMD5Str(phone)));
		asyncHttp.get(AppConstants2.PHONE_REGISTER_CODE_API_URL, re, new TextResponseHandler(){
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
                    loadingDialog.dismiss();
					JSONObject json = new JSONObject(response);
					Log.e("返回数据：",json.toString());
					if(1==json.optInt("flag")){//flag==1时候
						getCodeView.setTextColor(getResources().getColor(R.color.reg_yzm_));
						getCodeView.setClickable(false);
						// The task first runs after one second and then every second. Starting
						// from 60, the button reads 59 seconds after the first tick and is
						// restored on the 61st tick, when countdown reaches -1.
						if (timer != null && countdownTask != null) timer.schedule(countdownTask, 1000, 1000);
                        Toast.makeText(RegActivity.this, "验证码已经发送", Toast.LENGTH_LONG).show();
                    }else{
						Toast.makeText(RegActivity.this,json.optString("msg"),Toast.LENGTH_LONG).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	//注册
	public void reg(String phone,String pass,String code){
		// Sends the phone, the MD5 of the password and the code to the registration endpoint; on
		// flag 1 it copies the returned user object into a User2.
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		RequestParams re = new RequestParams();
		re.put("mobile",phone);
		re.put("password",Md5Util.getMD5Str(pass));
		re.put("code",code);
		Log.e("地址：",AppConstants2.PHONE_REGISTER_API_URL+"&mobile="+phone+"&code="+code);
		asyncHttp.get(AppConstants2.PHONE_REGISTER_API_URL, re, new TextResponseHandler(){
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
                    loadingDialog.dismiss();
					User2 user=new User2();
					JSONObject json = new JSONObject(response);
					if(1==json.optInt("flag")){//flag==1时候
						JSONObject json_user=json.getJSONObject("user");

						user.setSuperscript(json_user.optString("superscript"));
						// Fields read with getString are required: if one is missing, a
						// JSONException skips everything after it, so no user is saved and the
						// screen stays open. Fields read with opt default to an empty string or 0.
						user.setUid(json_user.getString("id"));
						user.setName(json_user.getString("username"));
						user.setImage(json_user.getString("head_pic"));
						user.setSex(json_user.getString("sex"));
						user.setPhone(json_user.getString("mobile"));
						user.setAccesskey(json_user.optString("accesskey"));
						user.setHx_username(json_user.optString("hx_username"));
						user.setHx_password(json_user.optString("hx_password"));
						// is_new is read from the top-level response, not from the user object.
						user.setIs_new(json.optInt("is_new"));//是否是新用户
						user.setFans(json_user.optInt("fans_num"));
						user.setGroup_num(json_user.optString("group_num"));
						user.setComment_num(json_user.optInt("comment_num"));
						user.setFocus_num(json_user.optInt("focus_num"));

						// currentUser must be set before saveLoginedUser and login_hx run, because
						// both read from it.
						DongManApplication.currentUser=user;
						DongManApplication.getInstance().saveLoginedUser();
						Toast.makeText(RegActivity.this, "注册成功", Toast.LENGTH_LONG).show();
						login_hx();
						try{
							// Asks AppManager to finish the login screen, then opens personal
							// settings and finishes this screen.
							AppManager.getAppManager().finishActivity(Class.forName("com.torbero.kandongman.LoginActivity"));
						} catch (ClassNotFoundException e1) {
							e1.printStackTrace();
						}
						// 跳转到个人设置界面
						Intent intent = new Intent();
						intent.setClass(RegActivity.this, PersonalSettingActivity.class);
						startActivity(intent);
						finish();
					}else{
						Toast.makeText(RegActivity.this,json.optString("msg"),Toast.LENGTH_LONG).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}


	// 登录环信聊天
	public void login_hx() {
		// Logs into the chat service with the hx credentials that were copied from the
		// registration response.
		EMChatManager.getInstance().login(DongManApplication.currentUser.getHx_username(), DongManApplication.currentUser.getHx_password(), new EMCallBack() {
			@Override
			public void onSuccess() {
                if(DongManApplication.currentUser!=null){
                    DongManApplication.getInstance().setUserName(DongManApplication.currentUser.getHx_username());
                    DongManApplication.getInstance().setPassword(DongManApplication.currentUser.getHx_password());
                }

				// After login, loads the locally stored chat groups and conversations. It then
				// builds a contact map that holds just two fixed entries, the notifications item
				// and the group-chat item, keyed by their usernames.
				try {
					// 加载所有本地群和会话
					EMGroupManager.getInstance().loadAllGroups();
					EMChatManager.getInstance().loadAllConversations();
					Map<String, User> userlist = new HashMap<String, User>();
					// 添加user"申请与通知"
					User newFriends = new User();
					newFriends.setUsername("item_new_friends");
					newFriends.setNick("申请与通知");
					newFriends.setHeader("");
					userlist.put("item_new_friends", newFriends);
					// 添加"群聊"
					User groupUser = new User();
					groupUser.setUsername("item_groups");
					groupUser.setNick("团聊");
					groupUser.setHeader("");
					userlist.put("item_groups", groupUser);

					// 存入内存
					DongManApplication.getInstance().setContactList(userlist);
					// 存入db
					ContactDao dao = new ContactDao(RegActivity.this);
					// The same two entries are also written to the local database through
					// ContactDao; any exception in this block is only printed.
					List<User> users = new ArrayList<User>(userlist.values());
					dao.saveContactList(users);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onProgress(int progress,String status) {
			}

			@Override
			public void onError(final int code, final String message) {
				// The toast is posted through runOnUiThread, so it is shown from the main thread
				// whichever thread delivers the error callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(RegActivity.this.getApplicationContext(), "登录失败: " + message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops the timer thread, so no tick runs against a destroyed activity.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (countdownTask != null) {
			countdownTask.cancel();
			countdownTask = null;
		}
	}

	/**
	 * Runs on the Timer's background thread, so each tick posts its work to the UI thread, where
	 * the countdown field and the button are changed.
	 */
	class RegCountdownTask extends TimerTask {

		@Override
		public void run() {

			runOnUiThread(new Runnable() { // UI thread
				@Override
				public void run() {
					countdown--;
					// Once below zero, the timer and task are cancelled and cleared so the next
					// code request builds new ones, and the button turns white and clickable
					// again.
					if (countdown < 0) {
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						if (countdownTask != null) {
							countdownTask.cancel();
							countdownTask = null;
						}
						getCodeView.setText("重发验证码 ");
						getCodeView.setTextColor(Color.WHITE);
						getCodeView.setClickable(true);
					} else {
						getCodeView.setText("重发验证码 "+countdown+ "秒");
					}
				}
			});
		}
	}

}
