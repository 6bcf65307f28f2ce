/*
 * Praises an album item, or withdraws the praise, through the server, then shows the new state.
 * flag chooses the action and is sent with the item id and the current user's uid. On a flag-1
 * reply, onPostExecute changes the item's praised state, its button image and, if a count view is
 * present, its praise count. A flag-0 reply shows the server's msg as a toast.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.Post;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumPraiseTask extends AsyncTask<String, Void, JSONObject> {
    private Context context;
    private Post albumItem;
    private ImageView praiseButton;
    private TextView praiseCountView;
    private int flag;//1-赞 0-取消赞

    public AlbumPraiseTask(Context context, Post albumItem, ImageView praiseButton, TextView praiseCountView, int flag) {
        this.context = context;
        this.albumItem = albumItem;
        this.praiseButton = praiseButton;
        this.praiseCountView = praiseCountView;
        this.flag = flag;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject result = null;
        // With no connection, or on an I/O or JSON error, null is returned and onPostExecute
        // changes nothing, leaving the button unclickable.
        if(NetworkUtil.dataConnected(context)) {
            try {
                result = NetworkUtil.getJsonObject(AppConstants2.PRAISE_ALBUM_FEED_API_URL + "&id=" + albumItem.getId() +
                      "&uid=" + DongManApplication.currentUser.getUid() + "&flag=" + flag, null, 5000);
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
        if(result != null) {
            // The button is made clickable again only when a reply arrived, whatever its flag was.
            praiseButton.setClickable(true);
            if (result.optInt("flag") == 1) {
                if (flag == 1) {
                    albumItem.setIs_praised(true);
                    praiseButton.setImageResource(R.drawable.photo_praised);
                    if(praiseCountView != null) {
                        // praise_num is a decimal string; for example, "7" becomes "8" here, and
                        // "7" becomes "6" in the withdraw branch below.
                        albumItem.setPraise_num(Integer.parseInt(albumItem.getPraise_num())+1+"");
                        praiseCountView.setText(""+ albumItem.getPraise_num());
                    }
                } else {
                    albumItem.setIs_praised(false);
                    praiseButton.setImageResource(R.drawable.photo_praise);
                    if(praiseCountView != null) {
                        albumItem.setPraise_num(Integer.parseInt(albumItem.getPraise_num())-1 + "");
                        praiseCountView.setText(""+ albumItem.getPraise_num());
                    }
                }
            }else if(result.optInt("flag") == 0){
            	Toast.makeText(context, result.optString("msg"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
