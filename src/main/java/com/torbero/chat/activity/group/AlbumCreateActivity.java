/*
 * Collects an album name and description, sends them with the group id and the current user's uid
 * to the album-create endpoint on a background task, and shows the server's message. When the
 * server returns flag 1, the screen returns RESULT_ALBUM_CREATED to its caller and closes. A
 * separate thread then builds an empty-bodied group-chat text message that carries the new album's
 * id, picture and a notice text as attributes. It adds that message to the conversation named by
 * the "hx_group" extra and sends it. The loading dialog is created per submit and dismissed when
 * the request finishes.
 */
package com.torbero.chat.activity.group;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoApplication;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.ToastUtil;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.NetworkUtils;

public class AlbumCreateActivity extends BaseActivity {
	/**
	 * Passed to setResult only after the server reports success, so the caller receives 1 only for
	 * a created album.
	 */
	public static final int RESULT_ALBUM_CREATED = 1;
	private Activity activity;
	private LoadingDialog loadingDialog;
	/**
	 * Read from the "group_id" extra and appended to the request URL as-is, without URL encoding.
	 */
	private String groupId;
	private EditText nameInput;
	private EditText descInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_create);
		activity = this;
		nameInput = (EditText) findViewById(R.id.text_name);
		descInput = (EditText) findViewById(R.id.text_desc);
		groupId = getIntent().getStringExtra("group_id");
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		findViewById(R.id.bt_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = nameInput.getText().toString();
				final String desc = descInput.getText().toString();
				// Only an exactly empty name is rejected; the text is not trimmed, so a name of
				// spaces passes. The description may be empty.
				if (name.equals("")) {
					ToastUtil.makeText(activity, "相册名不能为空！", Toast.LENGTH_SHORT).show();
				} else {
					// A new dialog is made on every submit, and onPostExecute dismisses whichever
					// one the field holds at that time.
					loadingDialog = new LoadingDialog(activity);
					loadingDialog.show();
					// The request runs off the main thread. A null result means an IO or JSON
					// failure; then the dialog closes and a failure message is shown.
					new AsyncTask<Object, Object, JSONObject >() {
						@Override
						protected JSONObject doInBackground(Object... params) {
							// Name and intro are URL-encoded, so a name of "a b" is sent as
							// "name=a+b"; group and uid are appended unencoded.
							JSONObject jsonObject = null;
							// 合成url
							String url = ApiUrls.URL_ALBUM_CREATE +
									"&name="+URLEncoder.encode(name)+
									"&intro="+URLEncoder.encode(desc)+
									"&group="+groupId+
									"&uid="+ VideoApplication.currentUser.getUid();
							try {
								// 获取返回结果的json对象
								jsonObject = NetworkUtils.getJsonObject(url, null, 5000);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Stays null when either an IOException or a JSONException is caught,
							// and onPostExecute treats null as failure.
							return jsonObject;
						}

						@Override
						protected void onPostExecute(JSONObject result) {
							loadingDialog.dismiss();
							if (result == null){
								ToastUtil.makeText(activity, "创建相册失败！", Toast.LENGTH_SHORT).show();
							}
							if (result != null){
								try {
									// A missing "flag" or "msg" key throws here; the outer catch
									// swallows it, so no toast appears and the screen stays open.
									int flag = result.getInt("flag");
									String msg = result.getString("msg");
									// The server's message is shown whatever the flag is, so
									// failures are reported with the server's own text.
									ToastUtil.makeText(activity, msg, Toast.LENGTH_SHORT).show();
									if (flag == 1) {//success
                                        // Read only on success. A missing key throws before
                                        // setResult, so the screen then stays open and no chat
                                        // message is sent.
                                        final String album_id = result.getString("id");
                                        final String album_pic = result.getString("pic");

                                        // The result code is set before finish so that the caller
                                        // receives it.
                                        activity.setResult(RESULT_ALBUM_CREATED);
										activity.finish();

                                        // Runs after finish on a plain thread; any exception while
                                        // building or adding the message is only printed.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                try {
                                                    // The "hx_group" extra names the conversation and is
                                                    // also used below as the message recipient.
                                                    EMConversation conversation = EMChatManager.getInstance().getConversation(getIntent().getStringExtra("hx_group"));
                                                    EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                                                    //设置为群聊消息
                                                    TextMessageBody txtBody = new TextMessageBody("");
                                                    message.setChatType(EMMessage.ChatType.GroupChat);
                                                    message.addBody(txtBody);
                                                    // The attributes carry the new album's id and
                                                    // picture URL, and a type string "3". The content
                                                    // text is the user's name, the fixed notice and the
                                                    // album name.
                                                    message.setAttribute("chatGroupAttachmentSysMsgId",album_id);
                                                    message.setAttribute("chatGroupAttachmentSysMsgType","3");
                                                    message.setAttribute("chatGroupAttachmentSysMsgImage",album_pic);
                                                    message.setAttribute("chatGroupAttachmentSysMsgContent",VideoApplication.currentUser.getName()+ "创建了新的相册：\n "  + name);
                                                    message.setReceipt(getIntent().getStringExtra("hx_group"));
                                                    //将消息加入会话
                                                    conversation.addMessage(message);
                                                    // Delivery is handed to sendMsgInBackground, whose
                                                    // callbacks do nothing, so a send failure is not
                                                    // reported to the user.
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

    /**
     * Passes the message to EMChatManager.sendMessage with a callback whose three methods are all
     * empty. Success, error and progress are ignored, and nothing is retried.
     */
    public void sendMsgInBackground(EMMessage message){
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(int i, String s) {
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });

    }



}
