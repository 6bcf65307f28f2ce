/*
 * Shows a drift-bottle screen in one of two modes, chosen by the "from" intent extra. Mode 1 shows
 * a received invitation, with the group image, the title and the join and throw-back buttons; any
 * other value shows only the send-invitation button. Each button shows loadingDialog and fires one
 * GET request, and its handler dismisses the dialog, toasts the server's "msg" and calls finish()
 * when "flag" is 1. A counter kept in shared preferences gates sending invitations and is lowered
 * by one after each successful send.
 */
package com.torbero.chat.activity.group;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoApplication;
import com.sina.weibo.sdk.utils.LogUtil;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import com.loopj.android.http.RequestParams;
import unnamed.ApiUrls;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 漂流瓶功能
 *
 */
public class DriftBottleActivity extends BaseActivity{
	private RelativeLayout sendInvitationLayout;
	private LinearLayout sendLayout;
	private LinearLayout supportLayout;
	private LinearLayout invitationLayout;
	private RelativeLayout sendMessageLayout;
	private RelativeLayout throwBottleLayout;
	private LoadingDialog loadingDialog;
	private String groupId;
	private SharedPreferences preferences;
	/**
	 * Remaining invitation sends, read once in onCreate; a successful send writes the lowered
	 * value and closes the screen, so the next opening reads the new number.
	 */
	private int bottleNumber;
	private ImageView groupImage;
	private TextView groupNameText;
	private String url;
	private String title;

	/**
	 * 1 selects the received-invitation mode; the default 0 and any other value select the send
	 * mode.
	 */
	private int from=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drift_bottle);

		preferences=getSharedPreferences("preferences_bottle_num" , MODE_PRIVATE);
		// With nothing stored the default is 0, so the send button only shows the limit toast
		// until a positive value has been saved.
		bottleNumber=preferences.getInt("bottle_number",0);
		loadingDialog = new LoadingDialog(this,R.style.loading_dialog);
		groupId = getIntent().getStringExtra("our_group_id");
		from=getIntent().getIntExtra("from",0);
		// url and title are used only in mode 1, for the group image and the HTML caption.
		url=getIntent().getStringExtra("url");
		title=getIntent().getStringExtra("vtitle");
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		sendInvitationLayout= (RelativeLayout) findViewById(R.id.send_invitation);
		sendLayout= (LinearLayout) findViewById(R.id.ll_send);
		sendMessageLayout= (RelativeLayout) findViewById(R.id.send_message);
		throwBottleLayout= (RelativeLayout) findViewById(R.id.throw_bottle);
		supportLayout= (LinearLayout) findViewById(R.id.ll_support);
		invitationLayout= (LinearLayout) findViewById(R.id.ll_invitation);

		groupImage= (ImageView) findViewById(R.id.iv_group);
		groupNameText= (TextView) findViewById(R.id.tv_name_group);

		sendInvitationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks the request when the count is 0 or less: a stored 3 allows three
				// successful sends across openings, writing 2, 1 and then 0.
				if (bottleNumber <= 0){
					ToastUtil.makeText(DriftBottleActivity.this,"一天只能发送5个漂流瓶",Toast.LENGTH_LONG).show();
				} else{
					loadingDialog.show();
					send_invitation();
				}
			}
		});
		sendMessageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog.show();
				send_message();
			}
		});
		throwBottleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog.show();
				throw_bottle();
			}
		});
		if (from==1){
			sendLayout.setVisibility(View.VISIBLE);
			supportLayout.setVisibility(View.VISIBLE);
			invitationLayout.setVisibility(View.GONE);
			sendInvitationLayout.setVisibility(View.GONE);
			ImageLoader.getInstance(this).addTask(url,groupImage);
			// The title is spliced as-is between fixed HTML font fragments before Html.fromHtml
			// renders them.
			groupNameText.setText(Html.fromHtml("<font size=\"2\" color=\"#555555\">来自</font>"+
					"<font size=\"2\" color=\"#ff7900\">"+title+"</font>"+
					"<font size=\"2\" color=\"#555555\">的召唤;未知的小伙伴，准备好和我们一起 搭讪，聊天，看动漫吗？我们期待您的加入！</font>"));
		}else {
			sendLayout.setVisibility(View.GONE);
			supportLayout.setVisibility(View.GONE);
			invitationLayout.setVisibility(View.VISIBLE);
			sendInvitationLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 发送邀请
	 */
	public void send_invitation() {
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		RequestParams re = new RequestParams();
		re.put("group", groupId);
		// The request carries only the group id; the dialog is dismissed before parsing, so a
		// malformed body closes the dialog and leaves the screen open.
		asyncHttp.get(ApiUrls.URL_SEND_INVITATION, re, new TextResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				super.onSuccess(arg0);
				loadingDialog.dismiss();
				try {
					JSONObject json = new JSONObject(arg0);
					if (json.optInt("flag") ==1) {
						ToastUtil.makeText(DriftBottleActivity.this,json.optString("msg"),Toast.LENGTH_LONG).show();
						// Writes the in-memory count minus one, for example 3 becomes 2; commit()
						// writes synchronously before finish() runs.
						preferences.edit().putInt("bottle_number",bottleNumber-1).commit();
						finish();
					}else{
						ToastUtil.makeText(DriftBottleActivity.this,json.optString("msg"),Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}
	/**
	 * 抛出漂流瓶
	 */
	public void throw_bottle() {
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		RequestParams re = new RequestParams();
		re.put("id", groupId);
		// This endpoint takes the group id under the key "id", not "group".
		asyncHttp.get(ApiUrls.URL_THROW_BOTTLE, re, new TextResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				super.onSuccess(arg0);
				try {
					// Dismissing before the parse means the dialog closes even when the body is
					// not JSON.
					loadingDialog.dismiss();
					JSONObject json = new JSONObject(arg0);
					if (json.optInt("flag") ==1) {
						ToastUtil.makeText(DriftBottleActivity.this,json.optString("msg"),Toast.LENGTH_LONG).show();
						finish();
					}else{
						ToastUtil.makeText(DriftBottleActivity.this,json.optString("msg"),Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * 发起请求 用户加入群
	 */
	public void send_message() {
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		RequestParams re = new RequestParams();
		re.put("realAdd", "1");
		// Reads the uid from VideoApplication.currentUser, so a logged-in user must be present
		// when the join button is tapped.
		re.put("uid", VideoApplication.currentUser.getUid());
		re.put("group", groupId);
		LogUtil.e("请求加入",ApiUrls.URL_JOIN_GROUP+"&uid="+ VideoApplication.currentUser.getUid()+"&realAdd=1"+"&group="+groupId);
		// realAdd is always "1"; the same three parameters are echoed in the log line above.
		asyncHttp.get(ApiUrls.URL_JOIN_GROUP, re, new TextResponseHandler() {

			@Override
			public void onSuccess(String arg0) {
				super.onSuccess(arg0);
				try {
					loadingDialog.dismiss();
					JSONObject json = new JSONObject(arg0);
					if (json.optInt("flag") ==1) {
						ToastUtil.makeText(DriftBottleActivity.this,json.optString("msg"),Toast.LENGTH_LONG).show();
						finish();
					}else{
						// A missing "pass" reads as false through optBoolean, so the group detail
						// screen opens.
						if (json.optBoolean("pass")){
							ToastUtil.makeText(DriftBottleActivity.this,json.optString("msg"),Toast.LENGTH_LONG).show();
						}else {
							// The failure path with pass false opens GroupDetail for this group
							// and does not finish this screen, so it stays in the back stack.
							Intent intent=new Intent(DriftBottleActivity.this,GroupDetail.class);
							intent.putExtra("from_group_fragment",true);
							intent.putExtra("our_group_id",groupId);
							startActivity(intent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
