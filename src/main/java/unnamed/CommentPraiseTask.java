/*
 * Praises a comment, or withdraws the praise, through the server and shows the outcome.
 * doInBackground sends the comment id, the current user's uid, the flag and the type, and returns
 * the server's flag. On a result of 1, onPostExecute changes the comment's praised state, its
 * button image and its good count, then posts a RefreshEvent on the default EventBus so other
 * screens can refresh. A result of 0 or -1 shows a fixed toast.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.Comment;
import com.torbero.entity.RefreshEvent;
import de.greenrobot.event.EventBus;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Praises or un-praises a comment. The Integer result is the server flag, or 0 (failure) when no
 * server flag was read.
 */
public class CommentPraiseTask extends AsyncTask<String, Void, Integer> {
    private Context context;
    private Comment comment;
    private ImageView praiseButton;
    private TextView praiseCountView;
    private int flag;//0-取消赞 1-点赞
    /**
     * Sent unchanged as the type query parameter.
     */
    private String type;

    public CommentPraiseTask(Context context, Comment comment, ImageView praiseButton, TextView praiseCountView, int flag, String type) {
        this.context = context;
        this.comment = comment;
        this.praiseButton = praiseButton;
        this.praiseCountView = praiseCountView;
        this.flag = flag;
        this.type = type;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // With no connection, or on an I/O or JSON error, this value is returned unchanged and
        // shows the failure toast.
        Integer result = 0;
        if(NetworkUtil.dataConnected(context)) {
            try {
                JSONObject json = NetworkUtil.getJsonObject(AppConstants2.PRAISE_COMMENT_API_URL + "&id=" + comment.getId() +
                        "&uid=" + DongManApplication.currentUser.getUid() + "&flag=" + flag + "&type=" + type, null, 5000);
                if(json == null) {
                    return 0;
                }
                else {
                    // optInt gives 0 when the reply has no flag key, so such a reply is shown as a
                    // failure.
                    result = json.optInt("flag");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if(result != null) {
            praiseButton.setClickable(true);
        }

        if(result == 1) {
            boolean is_praise;
            if(flag == 1) {
                comment.setIs_praise(true);
                praiseButton.setImageResource(R.drawable.content_pro_hover);
                if(praiseCountView != null) {
                    // good_num is a decimal string; for example, "3" becomes "4" when praising,
                    // and "3" becomes "2" when withdrawing.
                    comment.setGood_num(Integer.parseInt(comment.getGood_num())+1+"");
                    praiseCountView.setText(""+ comment.getGood_num());
                }
                is_praise = true;
            }
            else {
                comment.setIs_praise(false);
                praiseButton.setImageResource(R.drawable.content_pro_default);
                if(praiseCountView != null) {
                    comment.setGood_num(Integer.parseInt(comment.getGood_num())-1+"");
                    praiseCountView.setText(""+ comment.getGood_num());
                }
                is_praise =false;
            }
            // The event carries the new praised state, true after a praise and false after a
            // withdrawal, under the given name.
            RefreshEvent item = new RefreshEvent("game_praise_refrash",is_praise);
            EventBus.getDefault().post(item);
        }
        else if(result == 0){
            Toast.makeText(context,"失败",Toast.LENGTH_SHORT).show();
        }
        else if(result == -1){
            Toast.makeText(context,"参数有误",Toast.LENGTH_SHORT).show();
        }
    }


}
