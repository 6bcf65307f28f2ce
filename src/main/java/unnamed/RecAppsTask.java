/*
 * Fetches the recommended-app list in the background and hands it to a Handler. doInBackground
 * reads the JSON list only when data is connected, and onPostExecute wraps the result in a Message
 * on the main thread. The handler gets null when there is no connection or on any failure, and an
 * empty list when the server returns none.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.qualelio.entity.RecommendApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 加载推荐应用（可按分类），结果以msg.obj（List或null）交给handler
 */
public class RecAppsTask extends AsyncTask<String, Integer, List<RecommendApp>> {
	private Context context;
	private String category;
	private Handler handler;

	public RecAppsTask(Context context, Handler handler) {
		// An empty category is still encoded and sent, as an empty category parameter.
		this(context, "", handler);
	}

	public RecAppsTask(Context context, String category, Handler handler) {
		this.context = context;
		this.category = category;
		this.handler = handler;
	}

	@Override
	protected List<RecommendApp> doInBackground(String... params) {
		List<RecommendApp> apps = null;
		try {
			if (NetworkUtil.dataConnected(context)) {
				// Encoding the category keeps the query well-formed when it holds spaces or
				// non-ASCII text. The value 10000 is passed through to getJsonObject as its third
				// argument.
				JSONObject json = NetworkUtil.getJsonObject(AppConstants2.REC_APPS_API_URL + "&category=" + Uri.encode(category), null, 10000);
				JSONArray list = json.getJSONArray("list");
				apps = new ArrayList<RecommendApp>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = list.getJSONObject(i);
					RecommendApp app = new RecommendApp();
					app.setTitle(obj.getString("title"));
					app.setUrl(obj.getString("url"));
					app.setIntro(obj.getString("intro"));
					app.setType(obj.getInt("type"));
					apps.add(app);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An error anywhere, even midway through the list, discards the apps parsed so far, so
			// the handler sees null rather than a partial list.
			apps = null;
		}
		return apps;
	}

	@Override
	protected void onPostExecute(List<RecommendApp> apps) {
		Message msg = new Message();
		msg.obj = apps;
		handler.sendMessage(msg);
	}
}
