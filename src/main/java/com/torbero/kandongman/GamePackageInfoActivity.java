/*
 * Shows one game gift package and lets a signed-in user claim its code. onCreate reads the package
 * id, name and game id, then loadPackageInfo fetches the description, the usage text, and whether
 * a code is already held. The hasGift flag set there decides whether the claim button requests a
 * code or only shows a toast. Claiming with no signed-in user opens a confirm dialog, and its
 * confirm result leads to the login screen. The activity is registered with EventBus for its whole
 * life and reloads the package info when a "gift_refrash" string event is posted.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ArrowKeyMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.kandongman.views.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import de.greenrobot.event.EventBus;

public class GamePackageInfoActivity extends BaseNormalActivity {

	private Activity activity;
	private Intent intent;
	/**
	 * giftState holds the state value from the last info load, where "1" means a code is already
	 * held; it starts as "0".
	 */
	private String packageId,packageName,gid,giftState;
	private TextView packageTitle,packageContent,packageMethod,getGiftButton,giftCode;
	private ImageView giftIcon;
	private LoadingDialog loadingDialog;
	/**
	 * Set from either the info load or a successful claim; while true, the claim button shows a
	 * toast instead of sending a request.
	 */
	private boolean hasGift = false;
	/**
	 * Request code for the login confirmation dialog, matched in onActivityResult.
	 */
	public static int REQUEST_CODE_LOGIN = 130;
	private LinearLayout codeContainer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_package);
		activity = this;
		giftState = "0";
		loadingDialog = new LoadingDialog(activity, R.style.loading_dialog);
		intent = activity.getIntent();
		// Registered here and unregistered in onDestroy, so onEventMainThread receives events only
		// while the activity exists.
		EventBus.getDefault().register(activity);
		if(savedInstanceState == null) {
			packageId = intent.getStringExtra("package_id");
			packageName = intent.getStringExtra("package_name");
			gid = intent.getStringExtra("gid");
		}else {
			packageId = savedInstanceState.getString("package_id");
			packageName = savedInstanceState.getString("package_name");
			gid = savedInstanceState.getString("gid");
		}
		initViews();
		loadPackageInfo();

	}

	private void initViews() {
		codeContainer = (LinearLayout)findViewById(R.id.ll_code_content);
		getGiftButton = (TextView)findViewById(R.id.get_gift_package);
		giftCode = (TextView)findViewById(R.id.gift_package_code);
		// Up to API 10 the code text is made selectable through focus, a movement method and a
		// spannable buffer; newer versions use setTextIsSelectable.
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1) {
//			3.0以下版本的处理方式
            giftCode.setFocusableInTouchMode(true);
            giftCode.setFocusable(true);
            giftCode.setClickable(true);
            giftCode.setLongClickable(true);
            giftCode.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            giftCode.setText(giftCode.getText(), TextView.BufferType.SPANNABLE);
        } else {
            giftCode.setTextIsSelectable(true);
        }
		packageTitle = (TextView)findViewById(R.id.package_title);
		packageContent = (TextView)findViewById(R.id.package_content);
		packageMethod = (TextView)findViewById(R.id.package_method);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		packageTitle.setText(packageName);
		findViewById(R.id.get_gift_package).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
//				礼包未领取则领取礼包，否则提示
				if(hasGift) {
					ToastUtil.makeText(activity, "已领取改礼包！", Toast.LENGTH_LONG).show();
				}else {
					receiveGift();
				}

			}
		});
		codeContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("package_id",packageId);
		outState.putString("package_name",packageName);
		outState.putString("gid",gid);
	}

	private void loadPackageInfo() {
		if (!NetworkUtil.dataConnected(activity)) {
			ToastUtil.makeText(activity, "无法连接到网络！", Toast.LENGTH_LONG).show();


		} else {
			// The dialog is shown before the request, and every outcome below dismisses it: empty
			// response, parsed response, JSON error or request failure.
			loadingDialog.show();
			AsyncHttpClient asyClient = new AsyncHttpClient();
			String temp_url = AppConstants2.GAME_PACKAGE_INFO_API_URL;
			RequestParams rp = new RequestParams();
			rp.put("gid", gid);
			rp.put("package_id",packageId);
			// uid is added only when a user is signed in.
			if (DongManApplication.currentUser != null) {
				rp.put("uid", DongManApplication.currentUser.getUid());
			}
			asyClient.get(temp_url, rp, new TextResponseHandler() {

				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						if (response == null || response.length() == 0) {
							loadingDialog.dismiss();
							return;
						}
						JSONObject json = new JSONObject(response);
						if(1 == json.optInt("flag")) {
							JSONObject info = json.optJSONObject("info");
							if(info != null && info.length() > 0) {
								String s = info.optString("intro");
								if(s != null && s.length() > 0 ) {
									// The intro is split on runs of whitespace and rejoined with
									// newlines, so "a  b c" becomes a, b and c on three lines,
									// with no newline after the last part.
									String[] split = s.split("\\s+");
									String content = "";
									for (int i = 0 ; i < split.length ;i ++) {
										if(i == split.length - 1) {
											content += split[i];
										}else {
											content +=  split[i] + "\n";
										}
									}
									packageContent.setText(content);
								}
								packageMethod.setText(info.optString("explain"));
							}
							// state is read from the top-level object, not from info. Any value
							// other than "1" hides the code row and marks the gift as not held.
							giftState = json.optString("state");
							if("1".equals(giftState)) {
								hasGift = true;
								codeContainer.setVisibility(View.VISIBLE);
								giftCode.setText(json.optString("code"));
								getGiftButton.setTextColor(activity.getResources().getColor(R.color.package_gift_light));
							}else{
								codeContainer.setVisibility(View.GONE);
								hasGift = false;
								getGiftButton.setTextColor(activity.getResources().getColor(R.color.package_gift_gread));
							}
						}else {
							// A flag other than 1 closes the screen and shows the msg value from
							// the response.
							activity.finish();
							ToastUtil.makeText(activity,json.optString("msg"), Toast.LENGTH_SHORT).show();
						}
						loadingDialog.dismiss();
					} catch (JSONException e) {
						loadingDialog.dismiss();
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(Throwable error, String content) {
					loadingDialog.dismiss();
				}
			});
		}

	}
	private void receiveGift() {
		if (!NetworkUtil.dataConnected(activity)) {
			ToastUtil.makeText(activity, "无法连接到网络！", Toast.LENGTH_SHORT).show();

		}else if( DongManApplication.currentUser == null){
			// With no signed-in user, the claim is replaced by the login confirmation.
			confirmLogin();
		}else {
			String temp_url = AppConstants2.GAME_PACKAGE_RECEIVE_API_URL;
			RequestParams rp = new RequestParams();
			rp.put("uid", DongManApplication.currentUser.getUid());
			rp.put("package_id",packageId);
			AsyncHttpClient asyClient = new AsyncHttpClient();
			asyClient.get(temp_url, rp, new TextResponseHandler() {

				@Override
				public void onStart() {
					// Here the dialog is shown from onStart, so it appears only once the request
					// begins.
					loadingDialog.show();
					super.onStart();

				}
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						if(response == null ||response.length() == 0) {
							loadingDialog.dismiss();
							return;
						}

						JSONObject json = new JSONObject(response);
						if(1 == json.optInt("flag")) {
							JSONObject info = json.optJSONObject("info");
							// A flag of 1 with a missing or empty info object leaves the screen
							// and hasGift unchanged.
							if(info != null && info.length() > 0) {
								giftCode.setText(info.optString("code"));
								hasGift = true;
								getGiftButton.setTextColor(activity.getResources().getColor(R.color.package_gift_light));
								codeContainer.setVisibility(View.VISIBLE);

							}

						}else {
							// Any other flag shows the msg value from the response and leaves
							// hasGift as it was.
							ToastUtil.makeText(activity, "" + json.optString("msg"), Toast.LENGTH_LONG).show();
						}
						loadingDialog.dismiss();
					} catch (JSONException e) {
						loadingDialog.dismiss();
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(Throwable error, String content) {
					loadingDialog.dismiss();
				}
			});
		}
	}
	public void confirmLogin() {
		Intent intent = new Intent();
		intent.setClass(activity, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您还没有登录哦~请先登录…");
		intent.putExtra("title", "登录提示");
		intent.putExtra("commit", "立即登录");
		intent.putExtra("cancel", "我再看看");

		// The result returns to onActivityResult under REQUEST_CODE_LOGIN.
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code RESULT_CONFIRM for this request opens login. Cancelling or any other result does
		// nothing.
		if (requestCode == REQUEST_CODE_LOGIN && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
			Intent intent = new Intent();
			intent.setClass(activity, LoginActivity.class);
			startActivity(intent);
		}
	}
	/**
	 * EventBus calls onEventMainThread on the main thread for each posted event of the parameter
	 * type, here any String; only "gift_refrash" triggers a reload.
	 */
	public void onEventMainThread(String event){
		if ("gift_refrash".equals(event)) {
			loadPackageInfo();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering ends delivery to this instance, pairing with the register call in
		// onCreate.
		EventBus.getDefault().unregister(activity);
	}
}
