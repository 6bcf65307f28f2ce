/*
 * Logs an ad click by calling the ad API's click-log action with this task's ad id on a background
 * thread. It reads the reply's msg field, but nothing is done with that value once the task
 * finishes.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

public class AdClickTask extends AsyncTask<String, Void, String> {
    private Context context;
    private String adId;

    public AdClickTask(Context context, String ad_id) {
        this.context = context;
        adId = ad_id;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = null;
        try {
            JSONObject json = NetworkUtil.getJsonObject(AppConstants2.AD_API_URL + "&a=clickAdLog&ad_id=" + adId, null, 10000);
            if(json != null) {
                result = json.getString("msg");
            }
        }catch(Exception e) {
            // Any failure, including a reply with no msg key, leaves result null.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {

    }

}
