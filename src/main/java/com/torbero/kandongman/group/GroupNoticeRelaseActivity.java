/*
 * Creates a new group notice or edits an existing one, depending on the tag extra. onCreate reads
 * saved state or intent extras into fields. On first launch in edit mode it also fills the form
 * from the passed notice. onSaveInstanceState writes the same keys back, so a recreated screen
 * keeps its mode and ids. release checks the form and posts to the add or edit endpoint; on
 * acceptance it sets the result code and finishes, and a new notice is also announced in the group
 * chat by sendNoticeMessage, using the id the server returns.
 */
package com.torbero.kandongman.group;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torbero.entity.GroupNotice;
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
 * 发布/编辑团公告。
 * tag 2 发布：extras group、hx_group、group_image、uid，成功后向团聊发公告消息（类型2），返回5（刷新列表）；
 * tag 1 编辑：extras obj（GroupNotice）、uid、id，成功后返回6
 */
public class GroupNoticeRelaseActivity extends BaseActivity {

	/**
	 * Any tag other than this one, including the default 2 used when the extra is missing, takes
	 * the publish path.
	 */
	private static final int TAG_EDIT = 1;
	private static final int RESULT_RELEASED = 5;
	private static final int RESULT_EDITED = 6;

	private int tag;
	private String groupId, hxGroup, groupImage, userId, noticeId;
	private EditText titleEdit, contentEdit;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_notice_release);
		// Saved state takes precedence over the intent, so mode and ids survive recreation. An
		// empty Bundle stands in when neither exists, so the reads below return defaults instead
		// of failing.
		Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		tag = extras.getInt("tag", 2);
		groupId = extras.getString("group");
		hxGroup = extras.getString("hx_group");
		groupImage = extras.getString("group_image");
		userId = extras.getString("uid");
		noticeId = extras.getString("id");

		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		titleEdit = (EditText) findViewById(R.id.group_release_title);
		contentEdit = (EditText) findViewById(R.id.group_release_content);
		ImageView image = (ImageView) findViewById(R.id.group_release_image);
		// Only on first creation: after recreation the EditTexts restore their own text and
		// groupImage comes from saved state, so filling the form again would overwrite the user's
		// edits.
		if (tag == TAG_EDIT && savedInstanceState == null) {
			GroupNotice notice = (GroupNotice) getIntent().getSerializableExtra("obj");
			if (notice != null) {
				titleEdit.setText(notice.getTitle());
				contentEdit.setText(notice.getContent());
				// In edit mode the notice's own picture replaces the group image passed in, and it
				// is what gets sent as pic.
				groupImage = notice.getPic();
			}
		}
		ImageLoader.getInstance().displayImage(groupImage, image);

		findViewById(R.id.group_release_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.group_release).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				release();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tag", tag);
		outState.putString("group", groupId);
		outState.putString("hx_group", hxGroup);
		outState.putString("group_image", groupImage);
		outState.putString("uid", userId);
		outState.putString("id", noticeId);
	}

	private void release() {
		final String title = titleEdit.getText().toString().trim();
		String content = contentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
			ToastUtil.makeText(this, "标题和内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!NetworkUtil.dataConnected(this)) {
			ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			return;
		}
		RequestParams rp = new RequestParams();
		rp.put("uid", userId);
		rp.put("title", title);
		rp.put("content", content);
		// pic is always sent; a missing image becomes an empty string.
		rp.put("pic", groupImage == null ? "" : groupImage);
		String url;
		// An edit identifies the notice by id and a publish identifies the group; the other key is
		// not sent.
		if (tag == TAG_EDIT) {
			url = AppConstants2.EDIT_NOTICE_API_URL;
			rp.put("id", noticeId);
		} else {
			url = AppConstants2.ADD_NOTICE_API_URL;
			rp.put("group", groupId);
		}
		loadingDialog.show();
		new AsyncHttpClient().post(url, rp, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
					JSONObject json = new JSONObject(response);
					ToastUtil.makeText(GroupNoticeRelaseActivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
					// Any flag other than "1" keeps the screen open after showing the server's
					// msg.
					if ("1".equals(json.optString("flag"))) {
						if (tag == TAG_EDIT) {
							setResult(RESULT_EDITED);
						} else {
							// Called before finishing, with the id from the response, which
							// becomes the message's notice id attribute.
							sendNoticeMessage(json.optString("id"), title);
							setResult(RESULT_RELEASED);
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

	/** 向团聊发送新公告的系统消息，点击打开公告详情 */
	private void sendNoticeMessage(String id, String title) {
		// Without a chat group id or a logged-in user the announcement is skipped, though the
		// notice itself is already saved on the server.
		if (hxGroup == null || DongManApplication.currentUser == null) {
			return;
		}
		try {
			EMConversation conversation = EMChatManager.getInstance().getConversation(hxGroup);
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.setChatType(EMMessage.ChatType.GroupChat);
			// The body is empty; the chat display relies on the attributes: the id, the type "2",
			// the image and the text line built from the sender's name and the title.
			message.addBody(new TextMessageBody(""));
			message.setAttribute("chatGroupAttachmentSysMsgId", id);
			message.setAttribute("chatGroupAttachmentSysMsgType", "2");
			message.setAttribute("chatGroupAttachmentSysMsgImage", groupImage == null ? "" : groupImage);
			message.setAttribute("chatGroupAttachmentSysMsgContent", DongManApplication.currentUser.getName() + "发布了新公告：\n " + title);
			message.setReceipt(hxGroup);
			// Also added to the local conversation, so the sender's own chat shows the
			// announcement right away.
			conversation.addMessage(message);
			// The callbacks are empty, so delivery success or failure has no effect on this
			// screen.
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
		} catch (Exception e) {
			// Any failure while building or sending the message is only logged, so it never undoes
			// the successful release or blocks the result and finish.
			e.printStackTrace();
		}
	}
}
