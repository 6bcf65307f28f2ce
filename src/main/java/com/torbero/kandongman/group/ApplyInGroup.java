/*
 * Lets the user apply to join a group chat identified by its chat-service group id. onCreate reads
 * that id and starts loadGroup, which fills in the server group id, the group name and the owner's
 * chat id in the background. The submit button runs apply, which checks the reason, the login and
 * the network, then sends the request. Only when the server accepts it without direct entry does
 * sendApplyMessage send a command message carrying the fields loadGroup filled. The screen closes
 * after any accepted request.
 */
package com.torbero.kandongman.group;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.loopj.android.http.RequestParams;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 申请加入团（extra group_id 为环信群id）：填写理由，提交到服务器，
 * 并向该团发送申请透传消息（applyStatus 0），由团长/副团长在新朋友消息里处理（见ChatHelper）
 */
public class ApplyInGroup extends BaseActivity {

	private String hxGroupId;
	/**
	 * Starts as an empty string rather than null, so the message attributes stay non-null if the
	 * lookup has not returned yet; optString also yields an empty string for a missing key.
	 */
	private String groupId = "";
	private String groupName = "";
	private String ownerHxId = "";
	private EditText reasonEdit;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_applyin);
		// After recreation the saved copy wins. Only this id is saved, because loadGroup runs
		// again in onCreate and fetches the rest.
		hxGroupId = savedInstanceState == null ? getIntent().getStringExtra("group_id")
				: savedInstanceState.getString("group_id");
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		reasonEdit = (EditText) findViewById(R.id.edit);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				apply();
			}
		});
		loadGroup();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("group_id", hxGroupId);
	}

	/** 取团的id、名称和团长环信id，申请消息要带上 */
	private void loadGroup() {
		// A logged-out user is sent with an empty uid instead of skipping the lookup.
		String uid = DongManApplication.currentUser == null ? "" : DongManApplication.currentUser.getUid();
		new AsyncHttpClient().get(AppConstants2.GROUP_INFO_API_URL + "&hx_id=" + hxGroupId + "&uid=" + uid,
				new TextResponseHandler() {
					@Override
					public void onSuccess(String response) {
						super.onSuccess(response);
						try {
							JSONObject json = new JSONObject(response);
							groupId = json.optString("id");
							groupName = json.optString("name");
							JSONObject owner = json.optJSONObject("owner");
							if (owner != null) {
								ownerHxId = owner.optString("hx_username");
							}
						} catch (JSONException e) {
							// A malformed response leaves the fields at their previous values, and
							// no error is shown.
							e.printStackTrace();
						}
					}
				});
	}

	private void apply() {
		final String reason = reasonEdit.getText().toString().trim();
		if (TextUtils.isEmpty(reason)) {
			ToastUtil.makeText(this, "请填写申请理由", Toast.LENGTH_SHORT).show();
			return;
		}
		// Checked after the reason, so an empty reason still gets its prompt; a logged-out user
		// simply leaves the page.
		if (DongManApplication.currentUser == null) {
			finish();
			return;
		}
		if (!NetworkUtil.dataConnected(this)) {
			ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			return;
		}
		RequestParams rp = new RequestParams();
		rp.put("uid", DongManApplication.currentUser.getUid());
		rp.put("hx_group", hxGroupId);
		rp.put("content", reason);
		// Shown here and dismissed in onFinish, which runs after success or failure, so the dialog
		// does not stay up once the request ends.
		loadingDialog.show();
		new AsyncHttpClient().get(AppConstants2.APPLY_GROUP_API_URL, rp, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
					JSONObject json = new JSONObject(response);
					ToastUtil.makeText(ApplyInGroup.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
					// Only flag "1" counts as accepted; any other flag keeps the page open with
					// the server's msg shown, so the user can try again.
					if ("1".equals(json.optString("flag"))) {
						// pass 为 true 表示已直接入团（无需审核），否则等团长/副团长审核
						if (!json.optBoolean("pass")) {
							sendApplyMessage(reason);
						}
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				loadingDialog.dismiss();
			}
		});
	}

	private void sendApplyMessage(String reason) {
		// Everything the receiver needs travels in the attributes; the command body is an empty
		// placeholder.
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
		cmdMsg.setReceipt(hxGroupId);
		cmdMsg.setAttribute("applyGroupId", groupId);
		cmdMsg.setAttribute("applyGroupHxId", hxGroupId);
		cmdMsg.setAttribute("applyGroupName", groupName);
		cmdMsg.setAttribute("applyStatus", "0");
		cmdMsg.setAttribute("applyReason", reason);
		cmdMsg.setAttribute("groupOwnerId", ownerHxId);
		cmdMsg.addBody(new CmdMessageBody(""));
		// Sent with no callback, so a failed send is not reported to the user.
		EMChatManager.getInstance().sendMessage(cmdMsg, null);
	}
}
