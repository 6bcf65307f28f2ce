/*
 * Sends a score for a video and reports the outcome to the handler: what=1 when the response's
 * "flag" is 1, otherwise what=2.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Handler;

import org.json.JSONObject;

/**
 * 专门用来评分的AsyncTask<br/>
 */
public class VideoScoreTask extends AsyncTask<String, Void, JSONObject> {

	private String videoId;
    private int flagNew;
	private Handler handler;
    private int score;

    public VideoScoreTask(String id,int flag_new,int score, Handler handler) {
		this.handler = handler;
		this.videoId = id;
        this.flagNew = flag_new;
        this.score = score;
	}

	@Override
	protected JSONObject doInBackground(String... str) {
		JSONObject json=null;
		try {
			 json = NetworkUtil.getJsonObject(AppConstants2.MARK_VIDEO_API_URL + "&video_id=" + videoId +"&new="+flagNew+ "&score=" + score,
					null, 5000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
        // A failed request, which returns null JSON, and any flag other than 1 both produce
        // message 2.
        if (json != null && json.optInt("flag")==1){
            handler.sendEmptyMessage(1);
        }else{
            handler.sendEmptyMessage(2);
        }
	}

}
