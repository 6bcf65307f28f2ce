/*
 * Posts a comment, or a reply, on an album photo, then updates the screen and notifies the group
 * chat. doInBackground sends the request through postComment off the main thread. onPostExecute
 * hands the JSON to handleResponse on the main thread. When the flag is 1, handleResponse bumps
 * the shown count, parses the returned comment into albumItem's list, refreshes the adapter, hides
 * the activity's comment input and shows the server message. A separate thread then stores and
 * sends an empty-text group message whose attributes describe the comment.
 */
package unnamed;

import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.torbero.chat.adapter.AlbumCommentAdapter;
import com.torbero.entity.Comment2;
import com.torbero.entity.Post;
import com.torbero.entity.User2;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.group.AlbumCommentDetailActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumCommentTask extends AsyncTask<String, String, JSONObject> {
	private AlbumCommentDetailActivity activity;
	private Post albumItem;
	private TextView txtCount;
	private String content;
	/**
	 * When non-null, the new comment is a reply, and this comment's from_uid is sent as to_uid.
	 */
	private Comment2 commentAlbum;
	private AlbumCommentAdapter adapter;
	/**
	 * Id of the chat conversation that receives the notice message after a successful post.
	 */
	private String chatGroupId;

	public AlbumCommentTask(AlbumCommentDetailActivity context, Post albumItem, TextView txt_count, AlbumCommentAdapter adapter, String content, Comment2 comment_album,
	                        String hx_group) {
		activity = context;
		this.albumItem = albumItem;
		txtCount = txt_count;
		this.content = content;
		commentAlbum = comment_album;
		this.adapter = adapter;
		chatGroupId = hx_group;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		// The params are never read; every input comes from the constructor.
		return postComment(params);
	}

	protected JSONObject postComment(String... params) {
		JSONObject json = null;
		// Without a data connection no request is made and null is returned, which handleResponse
		// treats as nothing to do.
		if (NetworkUtil.dataConnected(activity)) {
			try {
				// The comment text is URL-encoded so spaces and symbols survive in the query
				// string; albumItem and currentUser must be non-null here.
				String url = AppConstants2.ALBUM_COMMENT_API_URL + "&mid=" + albumItem.getId() + "&from_uid=" + DongManApplication.currentUser.getUid() + "&content="+ URLEncoder.encode(content);
				if (commentAlbum!=null) {
					url = url + "&to_uid="+commentAlbum.getFrom_uid();
				}
				json = NetworkUtil.getJsonObject(url, null, 5000);
				if (json == null) {
					return json;
				}
				// The analytics count is sent for any non-null reply, before its flag is checked.
				StatService.onEvent(activity, "count_of_album_comment", "V相册评论次数", 1);
				return json;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		handleResponse(result);
		
	}

	protected void handleResponse(JSONObject json) {
		super.onPostExecute(json);
		if (json == null) {
			return;
		}
		// Any flag other than 1 (optInt gives 0 when the key is absent) ends here with no toast
		// and no UI change.
		if (json.optInt("flag") == 1) {
			if (txtCount != null && albumItem != null && albumItem.getComment_num() != null) {
				// The count is kept as a decimal string, so it is parsed, incremented and written
				// back; for example "7" becomes "8".
				albumItem.setComment_num((Integer.parseInt(albumItem.getComment_num()) + 1) + "");
				txtCount.setText(albumItem.getComment_num() + "");
			}

			List<Comment2> comment_list = albumItem.getComment_list();
			try {
				// A missing "data" object throws JSONException, which skips the list update and
				// the chat notice; the count above stays bumped, and the input still hides and the
				// toast still shows.
				JSONObject json_comment = json.getJSONObject("data");

				Comment2 comment = new Comment2();
				// optString gives an empty string for absent keys, so every field set here is
				// non-null.
				comment.setId(json_comment.optString("id"));
				comment.setModule(json_comment.optString("module"));
				comment.setMid(json_comment.optString("mid"));
				comment.setContent(json_comment.optString("content"));
				comment.setTo_uid(json_comment.optString("to_uid"));
				comment.setFrom_uid(json_comment.optString("from_uid"));
				comment.setCreate_time(json_comment.optString("create_time"));

				if (json_comment.has("from_user")) {
					JSONObject json_from_user = json_comment.getJSONObject("from_user");
					User2 from_user = new User2();
					from_user.setUid(json_from_user.optString("uid"));
					from_user.setImage(json_from_user.optString("head_pic"));
					from_user.setName(json_from_user.optString("nickname"));
					from_user.setSuperscript(json_from_user.optString("superscript"));
					from_user.setSex(json_from_user.optString("sex"));
					comment.setFrom_user(from_user);
				}

				if (json_comment.has("to_user")) {
					JSONObject json_to_user = json_comment.getJSONObject("to_user");
					User2 to_user = new User2();
					to_user.setUid(json_to_user.optString("uid"));
					to_user.setImage(json_to_user.optString("head_pic"));
					to_user.setName(json_to_user.optString("nickname"));
					to_user.setSuperscript(json_to_user.optString("superscript"));
					to_user.setSex(json_to_user.optString("sex"));
					comment.setTo_user(to_user);
				}

				// The newest comment goes first. A list created here is set on albumItem too.
				if (comment_list == null) {
					comment_list = new ArrayList<Comment2>();
					comment_list.add(comment);
					albumItem.setComment_list(comment_list);
				} else if (comment_list.size() == 0) {
					comment_list.add(comment);
				} else {
					comment_list.add(0, comment);
				}

				 adapter.setData(comment_list);
				
				// The chat work runs on its own thread so the SDK calls do not hold the main
				// thread.
				new Thread(new Runnable() {

					public void run() {
						try {
							// The message is added to the local conversation before it is sent, so
							// it shows there before any send result comes back.
							EMConversation conversation = EMChatManager.getInstance().getConversation(chatGroupId);
							EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
							TextMessageBody txtBody = new TextMessageBody("");
							message.setChatType(EMMessage.ChatType.GroupChat);
							message.addBody(txtBody);
							message.setAttribute("chatGroupAttachmentSysMsgId", albumItem.getId());
							// The text body stays empty; receivers read the album id, this type
							// tag, the commenter's avatar and a sentence naming the commenter and
							// the photo's uploader from these attributes.
							message.setAttribute("chatGroupAttachmentSysMsgType", "5");
							message.setAttribute("chatGroupAttachmentSysMsgImage", DongManApplication.currentUser.getImage());
							message.setAttribute("chatGroupAttachmentSysMsgContent", DongManApplication.currentUser.getName() + "评论了" + albumItem.getUser().getName() + "上传的照片");
							message.setReceipt(chatGroupId);

							conversation.addMessage(message);
							sendMsgInBackground(message);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			activity.hide_comment();
			ToastUtil.makeText(activity, json.optString("msg"), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void sendMsgInBackground(EMMessage message) {
		// All three callbacks are empty, so nothing here reacts to the send's success, failure or
		// progress.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

			public void onSuccess() {
			}

			
			public void onError(int code, String error) {
			}

			public void onProgress(int progress, String status) {
			}
			
		});
	}

}
