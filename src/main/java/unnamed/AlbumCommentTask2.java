/*
 * Posts a comment, or a reply to a comment, on an album item and then updates the screen and the
 * group chat. doInBackground sends the comment to the server. On a flag-1 reply, onPostExecute
 * raises the item's comment count, builds a Comment2 from the returned data, puts it at the head
 * of the item's comment list and gives that list to the list view's adapter. A separate thread
 * then adds a notice message to the group conversation and sends it. Last, the activity's comment
 * box is hidden and the server's msg is shown as a toast.
 */
package unnamed;

import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.torbero.chat.adapter.CommentAdapter;
import com.torbero.entity.Comment2;
import com.torbero.entity.Post;
import com.torbero.entity.User2;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.group.AlbumLatestActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumCommentTask2 extends AsyncTask<String, Void, JSONObject> {
    private AlbumLatestActivity activity;
    private Post albumItem;//评论的V相册
    private TextView commentCountView;
    private String content;
    private Comment2 replyTo;
   /**
    * Its adapter must be a CommentAdapter, because onPostExecute casts to that type and passes the
    * updated list to it.
    */
   private ListView commentListView;
   /**
    * Set only in onPostExecute, from commentListView, not in the constructor.
    */
   private CommentAdapter adapter;
	 /**
	  * Group conversation id, used both to look up the conversation and as the message receiver.
	  */
	 private String hxGroup; 

    public AlbumCommentTask2(AlbumLatestActivity context, Post albumItem, TextView commentCountView,
                             ListView  commentListView, String content, Comment2 replyTo,String hxGroup) {
        this.activity = context;
        this.albumItem = albumItem;
        this.commentCountView = commentCountView;
        this.content = content;
        this.replyTo = replyTo;
        this.commentListView = commentListView;
			this.hxGroup =hxGroup;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject result = null;
        // With no data connection the request is skipped and null is returned, so onPostExecute
        // does nothing.
        if(NetworkUtil.dataConnected(activity)) {
            try {
                // The content is URL-encoded with the one-argument URLEncoder.encode, which uses
                // the platform default charset.
                String url = AppConstants2.ALBUM_COMMENT_API_URL + "&mid=" + albumItem.getId() +
                        "&from_uid=" + DongManApplication.currentUser.getUid() + "&content=" + URLEncoder.encode(content);
                // For a reply, to_uid is the uid of the user who wrote the comment being answered.
                if(replyTo != null) {
                    url += "&to_uid=" + replyTo.getFrom_uid();
                }
                result = NetworkUtil.getJsonObject(url, null, 5000);
                if(result == null) {
                    return null;
                }
                else
                	StatService.onEvent(activity, "count_of_album_comment", "V相册评论次数", 1) ;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // optInt gives 0 when flag is missing, so a reply without a flag is treated like a failure
        // and shows no toast.
        if(result != null && result.optInt("flag") == 1) {
            if(commentCountView != null) {
                // comment_num is a decimal string; for example, "4" is parsed, raised by one and
                // stored back as "5".
                albumItem.setComment_num(Integer.parseInt(albumItem.getComment_num())+1+"");
                commentCountView.setText(""+ albumItem.getComment_num());
            }
            // This is the item's own list, so adding to it also changes what the item holds.
            List<Comment2> comment_list = albumItem.getComment_list();
       	 try{
    		    JSONObject json_comment = result.getJSONObject("data");
								Comment2 comment = new Comment2();
								comment.setId(json_comment.optString("id"));
								comment.setModule(json_comment.optString("module"));
								comment.setMid(json_comment.optString("mid"));
								comment.setContent(json_comment.optString("content"));
								comment.setTo_uid(json_comment.optString("to_uid"));
								comment.setFrom_uid(json_comment.optString("from_uid"));
								comment.setCreate_time(json_comment.optString("create_time"));
								if(json_comment.has("from_user")){
									JSONObject json_from_user = json_comment.getJSONObject("from_user");
				                    User2 from_user = new User2();
				                    from_user.setUid(json_from_user.optString("uid"));
				                    from_user.setImage(json_from_user.optString("head_pic"));
				                    from_user.setName(json_from_user.optString("nickname"));
				                    from_user.setSuperscript(json_from_user.optString("superscript"));
				                    from_user.setSex(json_from_user.optString("sex"));
				                    comment.setFrom_user(from_user);
								}
								
								if(json_comment.has("to_user")){
									JSONObject json_to_user = json_comment.getJSONObject("to_user");
				                    User2 to_user = new User2();
				                    to_user.setUid(json_to_user.optString("uid"));
				                    to_user.setImage(json_to_user.optString("head_pic"));
				                    to_user.setName(json_to_user.optString("nickname"));
				                    to_user.setSuperscript(json_to_user.optString("superscript"));
				                    to_user.setSex(json_to_user.optString("sex"));
				  	
				                    comment.setTo_user(to_user);
								}
							  
							   // When the item has no list, a new one is built, stored on the item
							   // and handed to the adapter.
							   if(comment_list==null){
								      comment_list  = new ArrayList<Comment2>();
								      comment_list.add(comment);
								      albumItem.setComment_list(comment_list);
								}
								else if(comment_list.size()==0){
									  comment_list.add(comment);								
								}
								else{
									comment_list.add(0, comment);
								}
								
						// The same list object the item holds is handed to the adapter.
						adapter = (CommentAdapter)commentListView.getAdapter();
						adapter.setData(comment_list);

         	// The chat message is built and queued off the UI thread, and any failure there is
         	// only printed.
         	new Thread(new Runnable() {
       			
       			@Override
       			public void run() {
       				try {
                           // 获取与群组的会话对象
       					  EMConversation conversation = EMChatManager.getInstance().getConversation(hxGroup);
                           // 创建一条文本消息
                           EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                           // 设置消息body
                           TextMessageBody txtBody = new TextMessageBody("");
                           message.setChatType(EMMessage.ChatType.GroupChat);
                           message.addBody(txtBody);
                           message.setAttribute("chatGroupAttachmentSysMsgId", albumItem.getId());
                           // The type attribute is set to the fixed value "5", the album id goes
                           // in the id attribute, and the content text names the commenter and the
                           // photo's uploader.
                           message.setAttribute("chatGroupAttachmentSysMsgType", "5");
                           message.setAttribute("chatGroupAttachmentSysMsgImage", DongManApplication.currentUser.getImage());
                           message.setAttribute("chatGroupAttachmentSysMsgContent", DongManApplication.currentUser.getName()+"评论了"+albumItem.getUser().getName()+"上传的照片");
                           // 设置接收人
                           message.setReceipt(hxGroup);
                           // 把消息加入到此会话对象中
                           conversation.addMessage(message);
                           // 发送消息
                           sendMsgInBackground(message);
       				} catch (Exception e) {
       					e.printStackTrace();
       				}
       			}
       		}).start();
         	}catch(JSONException e){
				      
				        e.printStackTrace();
				}
         	
           // This runs after the try block, so the box is hidden and the toast is shown even when
           // parsing the returned comment failed.
           activity.hide_comment();
           ToastUtil.makeText(activity, result.optString("msg"), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The message is already in the conversation before this is called. All three callbacks are
     * empty, so success, errors and progress are all ignored.
     */
    public void  sendMsgInBackground(final EMMessage message){

        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

            @Override
            public void onSuccess() {}

            @Override
            public void onError(int code, String error) {}

            @Override
            public void onProgress(int progress, String status) {}

        });
    }

}
