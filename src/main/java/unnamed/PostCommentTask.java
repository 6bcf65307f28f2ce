/*
 * Posts a comment through the comment API and hands the outcome to a Handler. doInBackground
 * builds the query arguments and returns the raw reply text. onPostExecute parses that text. On
 * flag "1" it builds a Comment, with its sender and receiver when they are present. Other flags
 * show a toast chosen by the flag. For every non-null reply, the handler, if there is one, gets a
 * message whose obj is that Comment or null.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.torbero.entity.Comment;
import com.torbero.entity.User2;
import com.torbero.kandongman.DongManApplication;

import java.util.HashMap;

import org.json.JSONObject;

public class PostCommentTask extends AsyncTask<String, Integer, String> {
    private Activity activity;
    private String content;
    private String toUid;
    private String commentId;
    private String commentType;
    private String mid;
    /**
     * May be null, in which case results are only shown as toasts.
     */
    private Handler handler;

    public PostCommentTask(Activity context, String comment_type, String mid, String content, String to_uid, String comment_id, Handler handler_comment) {
        this.activity = context;
        this.handler = handler_comment;
        this.commentType = comment_type;
        this.mid = mid;
        this.content = content;
        this.toUid = to_uid;
        this.commentId = comment_id;

    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        try {
            String url = AppConstants2.COMMENT_API_URL;
            HashMap<String, String> args = new HashMap<String, String>();
            // from_uid, module, mid and content are always sent. to_uid and comment_id are added
            // only when they are non-null.
            args.put("from_uid", DongManApplication.currentUser.getUid());
            args.put("module", commentType);
            args.put("mid", mid);
            args.put("content", content);
            if (toUid != null) {
                args.put("to_uid", toUid);
            }
            if (commentId != null) {
                args.put("comment_id", commentId);
            }
            // The arguments go to NetworkUtil.get as a map, and the reply is kept as a plain
            // string. Any exception leaves result null.
            result = NetworkUtil.get(url, args, null, 10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String re) {
        // When the request failed there is no toast and no handler message at all.
        if (re != null) {
            Comment comment_result = null;
            try {
                JSONObject json = new JSONObject(re);

                // getString also returns numeric flags as text, so a reply flag of 1 or "1" both
                // match "1" here. A missing flag throws, and the handler then gets null.
                String flag = json.getString("flag");
                if (flag.equals("1")) {
                    JSONObject json_data = json.getJSONObject("data");
                    comment_result = new Comment();
                    // getString throws on any missing key, and the catch below discards this
                    // partly filled comment so the handler receives null.
                    comment_result.setContent(json_data.getString("content"));
                    comment_result.setId(json_data.getString("id"));
                    comment_result.setCreate_time(json_data.getString("create_time"));
                    comment_result.setFrom_uid(json_data.getString("from_uid"));
                    comment_result.setGood_num(json_data.getString("good_num"));
                    comment_result.setReply_num(json_data.getString("reply_num"));
                    comment_result.setTo_uid(json_data.getString("to_uid"));
                    comment_result.setModule(json_data.getString("module"));

                    if (json_data.has("from_user")) {
                        User2 from_user = new User2();
                        JSONObject json_from_user = json_data.getJSONObject("from_user");
                        from_user.setUid(json_from_user.getString("uid"));
                        from_user.setName(json_from_user.getString("nickname"));
                        from_user.setImage(json_from_user.getString("head_pic"));
                        from_user.setSuperscript(json_from_user.optString("superscript")); // the comment rows read it

                        comment_result.setFrom_user(from_user);
                    }

                    if (json_data.has("to_user")) {
                        User2 to_user = new User2();
                        JSONObject json_to_user = json_data.getJSONObject("to_user");
                        // Unlike the sender, the receiver's superscript is not read.
                        to_user.setUid(json_to_user.getString("uid"));
                        to_user.setName(json_to_user.getString("nickname"));
                        to_user.setImage(json_to_user.getString("head_pic"));
                        comment_result.setTo_user(to_user);
                    }
                } else if (flag.equals("2")) {
                    ToastUtil.makeText(activity, "发布失败，评论中含有敏感词", Toast.LENGTH_SHORT).show();
                } else if (flag.equals("3")) {
                    ToastUtil.makeText(activity, "评论内容太长，不能提交", Toast.LENGTH_SHORT).show();
                } else if (flag.equals("4")) {
                    ToastUtil.makeText(activity, "评论字数不能少于5个字", Toast.LENGTH_SHORT).show();
                } else if (flag.equals("-2")) {
                    ToastUtil.makeText(activity, "两次评论之间时间间隔10秒", Toast.LENGTH_SHORT).show();
                }else{
                	ToastUtil.makeText(activity, "发布失败", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
                comment_result = null;
            }
            // The handler gets a message for every non-null reply. obj is the new comment on flag
            // 1, and null on any other flag or on any parse error.
            if (this.handler != null) {
                // Only obj is set on the message, so what keeps its default of 0.
                Message msg = new Message();
                msg.obj= comment_result;
                this.handler.sendMessage(msg);
            }

        }
    }


}
