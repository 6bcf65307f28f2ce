/*
 * Signs a user in by phone number and password, or through QQ or Sina Weibo authorization, then
 * logs into the Easemob chat service and closes. Phone login sends the mobile number and an MD5 of
 * the password to the server. Third-party login first fetches a profile from QQ or Weibo, builds a
 * User2 from it and sends it to the server in loginThirdParty. Both paths fill User2 from the
 * server's "user" object, store it as DongManApplication.currentUser, save it and call login_hx,
 * which seeds two fixed contacts, sets the result and finishes. One LoadingDialog covers the whole
 * flow, and loginPending lets onResume show it again after an authorization screen returns.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.torbero.entity.User2;
import com.torbero.entity.CommentSummary;
import com.torbero.kandongman.views.LoadingDialog;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.sina.weibo.sdk.utils.LogUtil;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ContactDao;
import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.Md5Util;
import unnamed.AppConstants2;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import de.greenrobot.event.EventBus;

public class LoginActivity extends BaseActivity {
	/**
	 * Static, so it is shared across instances of this activity. It is created on the first QQ
	 * click; on later clicks it is logged out before login is called again.
	 */
	public static Tencent tencent;// qq授权类
	/**
	 * Result code that login_hx passes to setResult when the activity was not opened with
	 * from_conflict set.
	 */
	public static final int RESULT_LOGIN =3000;//登录标志

	private WeiboAuth weiboAuth;//新浪登陆sdk
	private SsoHandler ssoHandler;
	/**
	 * Parsed from Weibo's authorization bundle in SinaAuthListener.onComplete and used to build
	 * UsersAPI for the profile request.
	 */
	private Oauth2AccessToken accessToken;// 新浪授权类

	private boolean unusedFlag = false;

	Activity activity;

	private EditText phoneInput;// 文本输入框
	private EditText passwordInput;// 密码输入框
	private ImageView loginButton;// 登录按钮
	private TextView regLink;// 注册链接
	private TextView forgetLink;// 忘记密码链接
	private ImageView passwordToggle;

	/**
	 * When true, login_hx finishes without calling setResult, so the caller gets no RESULT_LOGIN.
	 */
	private boolean fromConflict = false;
	LoadingDialog loadingDialog;
	/**
	 * Tracks which input type the password toggle last applied; it starts hidden.
	 */
	private boolean passwordVisible= false;
	/**
	 * Set only after the network check passes in the QQ and Sina branches; onResume consumes it
	 * once.
	 */
	private boolean loginPending= false; //第三方登录进行中，返回界面时重新显示加载框
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_);
		activity = this;

		// A fresh launch reads the flag from the intent. A recreated activity reads the value
		// stored by onSaveInstanceState, so the flag survives rotation or process recreation.
		if (savedInstanceState == null){
			fromConflict = getIntent().getBooleanExtra("from_conflict", false);
		}else{
			fromConflict = savedInstanceState.getBoolean("from_conflict",false);
		}

		loadingDialog = new LoadingDialog(this,R.style.loading_dialog);
		findViewById(R.id.img_qq).setOnClickListener(clickListener);
		findViewById(R.id.img_sina).setOnClickListener(clickListener);
		phoneInput = (EditText) findViewById(R.id.et_phone);
		passwordInput = (EditText) findViewById(R.id.et_pass);
		loginButton = (ImageView) findViewById(R.id.bt_login);
		regLink = (TextView) findViewById(R.id.tv_reg);
		regLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 设置文字下划线
		forgetLink = (TextView) findViewById(R.id.tv_forget);
		loginButton.setClickable(false);

		loginButton.setOnClickListener(clickListener);
		regLink.setOnClickListener(clickListener);
		forgetLink.setOnClickListener(clickListener);

		passwordToggle = (ImageView) findViewById(R.id.iv_registration);
		passwordToggle.setOnClickListener(clickListener);

		regLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 设置文字下划线

		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored under the same key as the intent extra, so onCreate can restore it.
		outState.putBoolean("from_conflict", fromConflict);
		super.onSaveInstanceState(outState);
	}

	protected void onStop() {
		super.onStop();
		// The dialog is dropped whenever the activity leaves the screen; onResume shows it again
		// if a third-party login was started.
		loadingDialog.dismiss();
	};

	protected void onResume() {
		super.onResume();
		// After returning from the QQ or Weibo screen, onStop has already dismissed the dialog, so
		// it is shown here once and the flag is cleared.
		if(loginPending){
			loadingDialog.show();
			loginPending=false;
		}
	}
	// 各种点击事件
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Used only by the register and forgot-password cases; the other cases ignore it.
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.img_qq:// 点击QQ登录
				// The dialog is shown before the network check, so the offline branch must dismiss
				// it again before breaking.
				loadingDialog.show();
				if (!NetworkUtil.dataConnected(LoginActivity.this.activity)) {
					ToastUtil.makeText(LoginActivity.this, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					loadingDialog.dismiss();
					break;
				}
				// Set before authorization opens another screen, so that onResume re-shows the
				// dialog when control comes back.
				loginPending=true;
				if (tencent == null) {
					tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
				}else{
					tencent.logout(activity);
				}

				// Results arrive in qqListener, which stores the token and then requests the
				// profile.
				tencent.login(activity, "all", qqListener);
				StatService.onEvent(LoginActivity.this.activity,"count_of_login_qq", "QQ登陆",1);
				break;

			case R.id.img_sina:// 点击新浪登录
				loadingDialog.show();
				if (!NetworkUtil.dataConnected(LoginActivity.this.activity)) {
					ToastUtil.makeText(LoginActivity.this, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					loadingDialog.dismiss();
					break;
				}
				loginPending=true;
				// A new WeiboAuth and SsoHandler are built on every click from the app key, the
				// redirect URL and a comma-separated scope list. The authorization result is
				// delivered through onActivityResult, which forwards it to ssoHandler.
				weiboAuth = new WeiboAuth(activity, "YOUR_SINA_APP_KEY", "https://api.weibo.com/oauth2/default.html",
						"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
				ssoHandler = new SsoHandler(LoginActivity.this.activity, weiboAuth);
				ssoHandler.authorize(new SinaAuthListener());
				StatService.onEvent(LoginActivity.this.activity,"count_of_login_sina", "新浪微博登陆",1);
				break;
			case R.id.bt_login:// 点击登录
				// Only exactly empty strings are rejected here; whitespace such as " " passes and
				// is sent to the server.
				if ("".equals(phoneInput.getText().toString())) {
					ToastUtil.makeText(LoginActivity.this, "请输入手机号!", Toast.LENGTH_SHORT).show();
				} else if ("".equals(passwordInput.getText().toString())) {
					ToastUtil.makeText(LoginActivity.this, "请输入密码!", Toast.LENGTH_SHORT).show();
				} else {
					loadingDialog.show();
					login(phoneInput.getText().toString(), passwordInput.getText().toString());
				}
				break;
			case R.id.tv_reg:// 点击注册
				intent.setClass(activity, RegActivity.class);
				activity.startActivity(intent);
				break;
			case R.id.iv_registration:
				// The hidden state combines TYPE_CLASS_TEXT with the password variation. The
				// visible state sets only TYPE_TEXT_VARIATION_VISIBLE_PASSWORD.
				if(passwordVisible){
					passwordVisible = false;
					passwordToggle.setImageResource(R.drawable.sign_display_off);
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}else{
					passwordVisible = true;
					passwordToggle.setImageResource(R.drawable.sign_display_on);
					passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				break;
			
			case R.id.tv_forget:// 点击忘记密码
				intent.setClass(activity, ResetPassActivity.class);
				activity.startActivity(intent);
				break;
			}
		}
	};

	/**
	 * QQ登陆授权回调
	 */
	IUiListener qqListener = new QqUiListener() {
		@Override
		protected void onJsonResponse(final JSONObject values) {//保存openId和token后获取用户信息
			saveOpenIdToken(values);
			UserInfo mInfo = new UserInfo(activity, tencent.getQQToken());
			// Errors and cancellation of the profile request dismiss the dialog; success maps the
			// profile into a User2.
			mInfo.getUserInfo(new IUiListener() {
				@Override
				public void onError(UiError error) {
					loadingDialog.dismiss();
				}
				@Override
				public void onComplete(Object response) {
					JSONObject json;
					try {
						json = (JSONObject)response;
						User2 user = new User2();

						user.setName(json.getString("nickname"));
						user.setImage(json.getString("figureurl_qq_2"));
						// Only Qq_id is set on this path, so loginThirdParty keeps pf_type 1 and
						// uses the QQ openId as pf_id.
						user.setQq_id(tencent.getOpenId());
						// A gender of "男" is stored as "1" and any other value as "0", the same
						// encoding the Weibo path uses.
						user.setSex(json.getString("gender").equals("男") ? "1" : "0");
						user.setSign("");

						loginThirdParty(user);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onCancel() {
					loadingDialog.dismiss();
				}
			});

		}
	};

	/**
	 * Base listener for QQ callbacks. onComplete casts the response and calls onJsonResponse,
	 * which does nothing unless overridden; onCancel dismisses the dialog, and onError does
	 * nothing.
	 */
	class QqUiListener implements IUiListener {
		@Override
		public void onCancel() {
			loadingDialog.dismiss();
		}

		@Override
		public void onComplete(Object response) {
			onJsonResponse((JSONObject) response);
		}
		
		protected void onJsonResponse(JSONObject values){

		}
		@Override
		public void onError(UiError e) {

		}

	}

	/**
	 * 保存qq返回的openId和token
	 * @param jsonObject
	 */
	private void saveOpenIdToken(JSONObject jsonObject){
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");

			// The token, expiry and openId are applied only when all three are non-empty. A
			// missing key throws JSONException, which is swallowed and leaves tencent unchanged.
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				tencent.setAccessToken(token, expires);
				tencent.setOpenId(openId);
			}
		} catch(Exception e) {
		}
	}


	/**
	 * 新浪授权回调
	 */

	class SinaAuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// The session is valid only when Weibo returned a usable token; otherwise the bundle
			// may carry an error code.
			accessToken = Oauth2AccessToken.parseAccessToken(values);
			if (accessToken.isSessionValid()) {
				UsersAPI mUsersAPI = new UsersAPI(accessToken);
				if (accessToken != null) {
					// The uid string is parsed to a long for UsersAPI.show, whose reply goes to
					// sinaRequestListener.
					long uid = Long.parseLong(accessToken.getUid());
					mUsersAPI.show(uid, sinaRequestListener);
				}
			} else {

				// Shows "failed", with the returned code appended when one is present.
				String code = values.getString("code");
				String message = "failed";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			loadingDialog.dismiss();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(activity,"登陆失败 : " + e.getMessage(), Toast.LENGTH_LONG).show();
			loadingDialog.dismiss();
		}

	}

	/*请求微博用户信息回调*/
	private RequestListener sinaRequestListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			// A null or empty response is ignored, and no user is built.
			if (response != null && !"".equals(response)) {
				LogUtil.e("sina 返回数据", response + "");
				User user_sina = User.parse(response);
				User2 user = new User2();

				// Only Sina_id is set here, so loginThirdParty chooses pf_type 2 and uses this id
				// as pf_id.
				user.setSina_id(user_sina.id);
				user.setName( user_sina.name);
				user.setImage(user_sina.avatar_large);
				// A gender of "m" becomes "1" and anything else "0".
				user.setSex(user_sina.gender.equals("m") ? "1":"0");
				user.setSign(user_sina.description);

				loginThirdParty(user);
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(activity, "登陆失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * 登陆
	 * @param phone
	 * @param pass
	 */
	public void login(String phone, String pass) {
		// The empty-field checks below repeat the click handler's, so the method also behaves when
		// it is called directly.
		if (!NetworkUtil.dataConnected(this.activity)) {
			ToastUtil.makeText(this, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			loadingDialog.dismiss();
			return;
		}
		if (!"".equals(phone)) {
			if (!"".equals(pass)) {
				AsyncHttpClient asyncHttp = new AsyncHttpClient();
				RequestParams re = new RequestParams();
				re.put("mobile",phone);
				// Only the MD5 of the password leaves the device; the log line below includes just
				// the mobile number.
				re.put("password", Md5Util.getMD5Str(pass));
				Log.e("地址：", AppConstants2.PHONE_LOGIN_API_URL+"&mobile="+phone);
				asyncHttp.get(AppConstants2.PHONE_LOGIN_API_URL,re,new TextResponseHandler(){
					@Override
					public void onSuccess(String arg0) {
						super.onSuccess(arg0);
						JSONObject json;
						try {
							User2 user = new User2();

							json = new JSONObject(arg0);
							// A flag of 1 means success. Any other value shows the server's msg
							// text and dismisses the dialog.
							if (1 == json.optInt("flag")) {
								JSONObject json_user = json.getJSONObject("user");
								user.setSuperscript(json_user.optString("superscript"));
								user.setUid(json_user.getString("id"));
								user.setName(json_user.getString("nickname"));
								user.setPhone(json_user.getString("mobile"));
								user.setImage(json_user.getString("head_pic"));
								user.setSex(json_user.getString("sex"));
								user.setBirthday(json_user.getString("birthday"));
								user.setAccesskey(json_user.optString("accesskey"));
								user.setFocus_num(json_user.optInt("focus_num"));
								user.setLike_num(json_user.optInt("like_num"));
								user.setWatched_num(json_user.optInt("watched_num"));
								user.setHx_username(json_user.optString("hx_username"));
								user.setHx_password(json_user.optString("hx_password"));
								user.setIs_new(json_user.optInt("is_new"));
								user.setFans(json_user.optInt("fans_num"));
								user.setSheet_num(json_user.optString("sheet_num"));
								user.setSign(json_user.optString("sign"));
								user.setGroup_num(json_user.optString("group_num"));
								user.setComment_num(json_user.optInt("comment_num"));
								user.setShow_location(json_user.optString("show_location"));

								// currentUser must be set before login_hx, which reads the hx
								// credentials from it.
								DongManApplication.currentUser =user;
								DongManApplication.getInstance().saveLoginedUser();
								login_hx();
							}else{
								Toast.makeText(LoginActivity.this,json.optString("msg"),Toast.LENGTH_LONG).show();
								loadingDialog.dismiss();
							}
						} catch (JSONException e) {
							// A malformed response is only printed here, and the dialog stays up.
							e.printStackTrace();
						}

					}
				});
			} else {
				loadingDialog.dismiss();
				Toast.makeText(activity, "请输入密码", Toast.LENGTH_LONG).show();
			}
		} else {
			loadingDialog.dismiss();
			Toast.makeText(activity, "请输入手机号", Toast.LENGTH_LONG).show();
		}

	}


	/**
	 * 请求服务器进行第三方登陆
	 * @param user 通过QQ或者sina取回的用户对象
	 */
	private void loginThirdParty (final User2 user){

		// A null user does nothing, and the dialog is left as it is.
		if(user!=null){
			// doInBackground makes the blocking request off the main thread. onPostExecute then
			// runs onUserInfo on the main thread, where it shows toasts and touches the dialog.
			new AsyncTask() {
				protected Object doInBackground(Object[] params) { // 子线程 获取数据
					return requestUserInfo((String[]) params);
				}

				protected void onPostExecute(Object result) {
					onUserInfo((JSONObject)result);
				}

				protected JSONObject requestUserInfo(String... params) {
					JSONObject json = null;
					// Defaults to 1 for QQ and becomes 2 when a Sina id is present; pf_id falls
					// back from the QQ id to the Sina id in the same way.
					int pf_type = 1;
					try {
						if(user.getSina_id()!=null)//新浪
							pf_type =2;

						String pf_id = user.getQq_id();
						if(pf_id ==null){
							pf_id = user.getSina_id();
						}

						// ak is the MD5 of pf_type and pf_id concatenated as text; for example,
						// pf_type 2 and pf_id "123" hash "2123". A null name, image or sign makes
						// URLEncoder.encode throw, which leaves json null and leads to the generic
						// failure toast.
						String url = AppConstants2.PF_LOGIN_MOBILE_API_URL+"&pf_type="+ pf_type+"&pf_id="+pf_id+
                                "&ak="+ Md5Util.getMD5Str(pf_type+pf_id)+
                                "&nickname="+URLEncoder.encode(user.getName(), "UTF-8")+
                                "&headpic="+URLEncoder.encode(user.getImage(), "UTF-8")+
                                "&sex="+ user.getSex()+"&sign="+URLEncoder.encode(user.getSign(), "UTF-8");
						LogUtil.e("test", "地址："+url);
						json = NetworkUtil.getJsonObject(url, null, 10000);

					} catch (Exception e) {
						e.printStackTrace();
					}
					return json;
				}
				/**
				 * 保存服务器返回的用户信息
				 */
				protected void onUserInfo(JSONObject json) {
					JSONObject json_user ;
					// A null json, from an exception or a failed request, shows the generic
					// failure text; a flag other than 1 shows the server's msg.
					if (json != null && 1 == json.optInt("flag")) {
						try {
							json_user = json.getJSONObject("user");
							user.setSuperscript(json_user.optString("superscript"));
							user.setUid(json_user.getString("id"));
							user.setName(json_user.getString("nickname"));
							user.setPhone(json_user.getString("mobile"));
							user.setImage(json_user.getString("head_pic"));
							user.setSex(json_user.getString("sex"));
							user.setBirthday(json_user.getString("birthday"));
							user.setAccesskey(json_user.optString("accesskey"));
							user.setFocus_num(json_user.optInt("focus_num"));
							user.setLike_num(json_user.optInt("like_num"));
							user.setWatched_num(json_user.optInt("watched_num"));
							user.setHx_username(json_user.optString("hx_username"));
							user.setHx_password(json_user.optString("hx_password"));
							user.setIs_new(json_user.optInt("is_new"));
							user.setFans(json_user.optInt("fans_num"));
							user.setSheet_num(json_user.optString("sheet_num"));
							user.setSign(json_user.optString("sign"));
							user.setGroup_num(json_user.optString("group_num"));
							user.setComment_num(json_user.optInt("comment_num"));
							user.setShow_location(json_user.optString("show_location"));
							DongManApplication.currentUser =user;
							DongManApplication.getInstance().saveLoginedUser();

							// optString returns "" rather than null for a missing key, so this
							// check passes whenever the server's user object was parsed.
							if (DongManApplication.currentUser.getHx_username() != null
									&& DongManApplication.currentUser
									.getHx_password() != null) {
								login_hx();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(activity, "登陆失败", Toast.LENGTH_LONG).show();
							loadingDialog.dismiss();
						}
					} else {
						Toast.makeText(activity, json == null ? "登陆失败" : json.optString("msg"), Toast.LENGTH_LONG).show();
						loadingDialog.dismiss();
					}

				}
			}.execute(new String[0]);
		}
	}

	/**
	 * Logs into Easemob with the hx credentials in currentUser. On success it stores them in the
	 * application, loads groups and conversations, replaces the contact list and then closes this
	 * screen.
	 */
	public void login_hx() {
		EMChatManager.getInstance().login(DongManApplication.currentUser.getHx_username(),
				DongManApplication.currentUser.getHx_password(), new EMCallBack() {// 回调
					@Override
					public void onSuccess() {
						if (DongManApplication.currentUser != null) {
							DongManApplication.getInstance().setUserName(DongManApplication.currentUser.getHx_username());
							DongManApplication.getInstance().setPassword(DongManApplication.currentUser.getHx_password());
						}

						try {
							EMGroupManager.getInstance().loadAllGroups();
							EMChatManager.getInstance().loadAllConversations();
							// The contact map is keyed by username and holds only two fixed
							// entries, one for notifications and one for group chats. It is set in
							// memory and written to the database.
							Map<String, com.torbero.chat.domain.User> userlist = null;
							userlist = new HashMap<String, com.torbero.chat.domain.User>();
							// 添加user"申请与通知"
							com.torbero.chat.domain.User newFriends = new com.torbero.chat.domain.User();
							newFriends.setUsername("item_new_friends");
							newFriends.setNick("申请与通知");
							newFriends.setHeader("");
							userlist.put("item_new_friends", newFriends);
							// 添加"团聊"
							com.torbero.chat.domain.User groupUser = new com.torbero.chat.domain.User();
							groupUser.setUsername("item_groups");
							groupUser.setNick("团聊");
							groupUser.setHeader("");
							userlist.put("item_groups", groupUser);

							// 存入内存
							DongManApplication.getInstance().setContactList(userlist);
							// 存入db
							ContactDao dao = new ContactDao(LoginActivity.this);
							List<com.torbero.chat.domain.User> users = new ArrayList<com.torbero.chat.domain.User>(userlist.values());
							dao.saveContactList(users);

							Intent intent= new Intent();
							// Both branches finish and dismiss the dialog; only the non-conflict
							// branch returns RESULT_LOGIN with an empty intent.
							if(fromConflict){
								finish();
								loadingDialog.dismiss();
							}else{
								setResult(RESULT_LOGIN, intent);
								finish();
								loadingDialog.dismiss();
							}

							//刷新道具栏
							EventBus.getDefault().post("gift_refrash");
							CommentSummary item = new CommentSummary("game_refrash", 0);
							EventBus.getDefault().post( item);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(int code, final String message) {
						// The Toast and the dialog call go through runOnUiThread, so they run on
						// the main thread whichever thread the callback arrives on.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										"登录失败: " + message, Toast.LENGTH_SHORT).show();
								loadingDialog.dismiss();
							}
						});
					}
				});
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SSO 授权回调
		if (ssoHandler != null) {
			// ssoHandler is null until the first Weibo click. After that, every activity result is
			// forwarded to it regardless of requestCode.
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
