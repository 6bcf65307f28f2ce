/*
 * Collects an album name and description, sends them with the group id and the current user's uid
 * to the create-album endpoint on a background task, and on success returns RESULT_ALBUM_CREATED
 * to the caller and finishes. After a success a separate thread posts a group-chat text message
 * carrying the new album's id, picture and a content line through the Easemob chat manager. The
 * group id and chat-group id come from the launching intent or, after recreation, from the bundle
 * written in onSaveInstanceState.
 */
package com.torbero.kandongman.group;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.LoadingDialog;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;

/**
 * 新建相册界面
 */
public class AlbumCreateActivity extends BaseActivity {
	private EditText nameInput;
	private LoadingDialog loadingDialog;
	private Activity activity;
	private EditText descInput;
	private String groupId;
	private String hxGroup;

	/**
	 * Set on the caller only when the server answers flag 1; leaving through the back button sets
	 * no result here.
	 */
	public static final int RESULT_ALBUM_CREATED = 1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_create);
		activity = this;
		nameInput = (EditText) findViewById(R.id.text_name);
		descInput = (EditText) findViewById(R.id.text_desc);

		// A fresh launch reads both ids from the intent; a recreated activity reads the same keys
		// that onSaveInstanceState wrote.
		if (savedInstanceState == null) {
			groupId = activity.getIntent().getStringExtra("group_id");
			hxGroup = activity.getIntent().getStringExtra("hx_group");
		} else {
			groupId = savedInstanceState.getString("group_id");
			hxGroup = savedInstanceState.getString("hx_group");
		}

		findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		findViewById(R.id.bt_commit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final String name = nameInput.getText().toString();
				final String desc = descInput.getText().toString();

				// Only an exactly empty name is rejected; a name made of spaces passes and is
				// sent.
				if (name.equals("")) {
					ToastUtil.makeText(activity, "相册名不能为空！", Toast.LENGTH_SHORT).show();
				} else {
					// handleCreateResult dismisses this dialog first, on the null, failure and
					// success paths alike.
					loadingDialog = new LoadingDialog(activity);
					loadingDialog.show();
					new AsyncTask() {

						@Override
						protected Object doInBackground(Object... params) {
							return requestCreate(params);
						}

						protected void onPostExecute(Object result) {
							handleCreateResult((JSONObject) result);
						}

						protected JSONObject requestCreate(Object... params) {
							JSONObject json_result = null;
							// Name and intro are URL-encoded for the query string; groupId and uid
							// are appended as they are.
							String url = AppConstants2.CREATE_ALBUM_API_URL + "&name=" + URLEncoder.encode(name) + "&intro=" + URLEncoder.encode(desc) + "&group="
									+ groupId + "&uid=" + DongManApplication.currentUser.getUid();
							try {
								// An IO or parse failure leaves the result null. The handler then
								// closes the dialog and shows a failure message.
								json_result = NetworkUtil.getJsonObject(url, null, 5000);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return json_result;
						}

						protected void handleCreateResult(JSONObject json) {
							loadingDialog.dismiss();
							if (json == null) {
								ToastUtil.makeText(activity, "创建相册失败！", Toast.LENGTH_SHORT).show();
							}
							if (json != null) {
								try {
									// The server's msg is toasted before flag is checked, so it
									// shows on failure as well as success; a missing key throws
									// into the catch below with no result set.
									int flag = json.getInt("flag");
									String msg = json.getString("msg");
									ToastUtil.makeText(activity, msg, Toast.LENGTH_SHORT).show();
									if (flag == 1) {
										final String album_id = json.getString("id");
										final String album_pic = json.getString("pic");
										// setResult and finish run before the thread starts; the
										// thread uses only captured finals and hxGroup, so it
										// still runs while the activity closes.
										activity.setResult(RESULT_ALBUM_CREATED);
										activity.finish();
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													//发送创建相册消息到环信
													EMConversation conversation = EMChatManager.getInstance().getConversation(hxGroup);
													EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
													// The text body is empty; the album id, picture and
													// content travel as message attributes, passed
													// through as the server returned them.
													TextMessageBody txtBody = new TextMessageBody("");
													message.setChatType(EMMessage.ChatType.GroupChat);
													message.addBody(txtBody);
													message.setAttribute("chatGroupAttachmentSysMsgId", album_id);
													message.setAttribute("chatGroupAttachmentSysMsgType", "3");
													message.setAttribute("chatGroupAttachmentSysMsgImage", album_pic);
													message.setAttribute("chatGroupAttachmentSysMsgContent", DongManApplication.currentUser.getName() + "创建了新的相册："
															+ "\n " + name);
													// The receipt is the chat-group id, the same id used
													// to look up the conversation above.
													message.setReceipt(hxGroup);
													conversation.addMessage(message);
													sendMsgInBackground(message);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}).start();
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

	//发送环信消息
	public void sendMsgInBackground(final EMMessage message) {
		// All three callback methods are empty, so the outcome of the send is not reflected
		// anywhere in this activity.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(int code, String error) {
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	/**
	 * Both ids are kept across recreation so onCreate's else branch can restore them.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("group_id", groupId);
		outState.putString("hx_group", hxGroup);
	}

}
