/*
 * Fetches one joke's detail JSON with a ten-second timeout, builds a Funny with the static parse,
 * and posts it to the handler from onPostExecute on the UI thread. Any network or JSON error is
 * caught and printed, so the receiver gets msg.obj null in that case. parse needs an "id"; every
 * other field falls back to an empty string, zero or an empty array.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.qualelio.entity.Funny;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one joke by id and sends it to the handler: msg.obj is the Funny, or null when the load
 * failed. parse reads a joke under its field names, as the joke list also sends them.
 */
public class LoadFunnyTask extends AsyncTask<String, Integer, Funny> {
	private Context context;
	private Handler handler;
	private String funnyId;

	public LoadFunnyTask(Context context, Handler handler, String funny_id) {
		this.context = context;
		this.handler = handler;
		this.funnyId = funny_id;
	}

	@Override
	protected Funny doInBackground(String... params) {
		Funny funny = null;
		try {
			// A non-200 reply gives null here, which skips parsing and leaves the result null.
			JSONObject json = NetworkUtil.getJsonObject(AppConstants2.JOKE_DETAIL_API_URL + "&id=" + funnyId, null, 10000);
			if (json != null) {
				funny = parse(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return funny;
	}

	@Override
	protected void onPostExecute(Funny result) {
		Message msg = new Message();
		msg.obj = result;
		handler.sendMessage(msg);
	}

	public static Funny parse(JSONObject json) throws JSONException {
		Funny funny = new Funny();
		// getString throws when "id" is missing, failing the whole load; the opt readers below
		// give "" or 0 instead.
		funny.setId(json.getString("id"));
		funny.setContent(json.optString("content"));
		funny.setFirst_pic_type(json.optString("first_pic_type"));
		funny.setPic(strings(json.optJSONArray("pic")));
		funny.setPic_thumb(strings(json.optJSONArray("pic_thumb")));
		funny.setGood_num(json.optInt("good_num"));
		funny.setBad_num(json.optInt("bad_num"));
		funny.setCount_comment(json.optInt("count_comment"));
		funny.setFirst_pic_width(json.optInt("first_pic_width"));
		funny.setFirst_pic_height(json.optInt("first_pic_height"));
		return funny;
	}

	private static String[] strings(JSONArray array) throws JSONException {
		// A missing or non-array field gives an empty array rather than null, e.g. no "pic" gives
		// length 0.
		String[] list = new String[array == null ? 0 : array.length()];
		for (int i = 0; i < list.length; i++) {
			list[i] = array.getString(i);
		}
		return list;
	}
}
