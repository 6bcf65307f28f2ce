/*
 * Sends a praise for a coser, keyed by the device id rather than a user id, and shows the result.
 * doInBackground reads the reply's error field and returns true only when it is "0". On true, the
 * count view shows the raised count. On false, the love button is reset to the unselected image.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.Coser;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CoserLoveTask extends AsyncTask<String, Void, Boolean> {
    private Context context;
    private Coser coser;
    private ImageView loveButton;
    private TextView loveCountView;

    public CoserLoveTask(Context context, Coser coser, ImageView loveButton, TextView loveCountView) {
        this.context = context;
        this.coser = coser;
        this.loveButton = loveButton;
        this.loveCountView = loveCountView;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if(NetworkUtil.dataConnected(context)) {
            try {
                // No "&" is put before id, so the base URL is expected to end with its own
                // separator.
                String p = AppConstants2.PRAISE_COSER_API_URL + "id=" + coser.getId() + "&uid=" + DongManApplication.deviceId;
                JSONObject json = NetworkUtil.getJsonObject(p, null, 5000);
                String re = json.getString("error");
                Log.i("test", p + "  return:"+ re);
                // An error of "3" starts a UserRegisterTask and the praise counts as failed. Any
                // error other than "0" also returns false.
                if("3".equals(re)) {
                    new UserRegisterTask(context, null).execute(new String[0]);
                } else if("0".equals(re)) {
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(result) {
            if(loveCountView != null) {
                // count_praise is raised in place; for example, 12 becomes 13. It is changed only
                // when a count view was given.
                coser.setCount_praise(coser.getCount_praise() + 1);
                loveCountView.setText(""+ coser.getCount_praise());
            }
        } else {
            if(loveButton != null) {
                loveButton.setImageResource(R.drawable.love_unselected);
            }
        }
    }
}
