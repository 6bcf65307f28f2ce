/*
 * Fetches a series' episode list and download flag, then delivers the resulting Cartoon to the
 * handler as msg.obj, or null if any step fails. The message is sent from doInBackground itself,
 * so it arrives on the handler's own thread. There is no onPostExecute.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.torbero.entity.Cartoon;
import com.torbero.entity.Episode2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专门用于异步获取剧集列表的AsyncTask,记得在主线程里捕获<br/>
 */
public class SeriesEpisodesTask extends AsyncTask<String, Void, Cartoon> {

	private Context context;
	private String seriesId;
	private Handler handler;

	public SeriesEpisodesTask(Context context, Handler handler, String series_id) {
		this.context = context;
		this.handler = handler;
		this.seriesId = series_id;
	}

	@Override
	protected Cartoon doInBackground(String... str) {
		Cartoon series = new Cartoon();
		ArrayList<Episode2> episodes = null;
		try {
			JSONArray json_arr;
			JSONObject json = NetworkUtil.getJsonObject(AppConstants2.EPISODE_API_URL + "&new=1&id=" + seriesId,
					null, 10000);
			// A null response or a missing "list" throws, which turns the whole result into null.
			json_arr = json.getJSONArray("list");
			if (json_arr != null) {
				episodes = new ArrayList<Episode2>();
				for (int i = 0; i < json_arr.length(); i++) {
					Episode2 episode = new Episode2();
					JSONObject json_episode = json_arr.getJSONObject(i);
					episode.setCanPlay(json_episode.getBoolean("have"));
					// Playable episodes get ids and urls. Unplayable ones get only a 1-based
					// number as their name; index 2 becomes "3".
					if (episode.isCanPlay()) {
						episode.setId(json_episode.getString("id"));
						episode.setVname(json_episode.getString("name"));
						episode.setVid(json_episode.getString("vid"));
						episode.setUrl(json_episode.optString("url"));
						episode.setmUrl(json_episode.optString("mUrl"));
						episode.setPlayType(json_episode.optInt("playType"));
					}  else {
						episode.setVname("" + (i + 1));
					}
					episodes.add(episode);
				}
			}
			series.setEpisode(episodes);
			series.setCanDownload(json.getBoolean("canDownload"));
		} catch (Exception e) {
			e.printStackTrace();
			// Any error, including a missing "canDownload", discards the episodes already parsed.
			series = null;
		}

		Message msg = new Message();
		msg.obj = series;
		// The handler must not be null, because the message is sent even on failure.
		handler.sendMessage(msg);
		return series;
	}

}
