/*
 * Fetches an episode's segment list from the play API and turns the JSON reply into a VideoSource.
 * The synchronous getVideoM3u8 builds the request URL, fetches it with M3u8Utils.getHtml and
 * parses the reply. The Handler variant runs that call on an AsyncTask and delivers the result to
 * the handler under the key m3u8, or null on failure.
 */
package com.torbero.player;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torbero.entity.VideoSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import unnamed.M3u8Utils;

/**
 * 通过播放接口获取一集的分片地址。mode：1 播放，0 下载。
 * 接口返回 {name, resource_url, current_from, from_websites[], from_ids[], clears[], current_clear,
 * urls[], seconds[]}。结果放在消息的 data 里，键为 "m3u8"，取不到时为 null。
 */
public class M3u8Fetcher {

	public VideoSource getVideoM3u8(String id, String seriesId, int clear, int mode) {
		return parse(id, M3u8Utils.getHtml(buildUrl(AppConstants2.PLAY_API_URL, id, seriesId, clear, mode)));
	}

	/**
	 * The fetch runs in doInBackground and onPostExecute hands the result on, so the handler
	 * receives a message even when the result is null.
	 */
	public void getVideoM3u8(final String id, final String seriesId, final int clear, final int mode, final Handler handler) {
		new AsyncTask<Void, Void, VideoSource>() {
			@Override
			protected VideoSource doInBackground(Void... params) {
				return getVideoM3u8(id, seriesId, clear, mode);
			}

			@Override
			protected void onPostExecute(VideoSource m3u8) {
				sendResult(handler, m3u8);
			}
		}.execute();
	}

	/**
	 * The id is appended directly to the API base, followed by the other parameters. For example,
	 * id 12, series 3, clear 2 and mode 1 give the base plus 12&series_id=3&clear=2&type=1.
	 */
	static String buildUrl(String api, String id, String seriesId, int clear, int mode) {
		return api + id + "&series_id=" + seriesId + "&clear=" + clear + "&type=" + mode;
	}

	static void sendResult(Handler handler, VideoSource m3u8) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putSerializable("m3u8", m3u8);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	static VideoSource parse(String id, String html) {
		if (html == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(html);
			// urls and seconds are required; if either is missing, getJSONArray throws and the
			// result is null.
			JSONArray urls = json.getJSONArray("urls");
			JSONArray seconds = json.getJSONArray("seconds");
			String[] _urls = new String[urls.length()];
			float[] _seconds = new float[seconds.length()];
			for (int i = 0; i < _urls.length; i++) {
				_urls[i] = urls.getString(i);
			}
			for (int i = 0; i < _seconds.length; i++) {
				_seconds[i] = (float) seconds.getDouble(i);
			}
			VideoSource m3u8 = new VideoSource(json.optString("resource_url"), _urls.length, _urls, _seconds);
			m3u8.id = id;
			m3u8.video_name = json.optString("name");
			// The remaining fields are optional. current_from defaults to null and current_clear
			// to 1, and clears is left unset when absent.
			m3u8.current_from = json.optString("current_from", null);
			m3u8.from_websites = strings(json.optJSONArray("from_websites"));
			m3u8.from_ids = strings(json.optJSONArray("from_ids"));
			m3u8.current_clear = json.optInt("current_clear", 1);
			JSONArray clears = json.optJSONArray("clears");
			if (clears != null) {
				m3u8.clears = new int[clears.length()];
				for (int i = 0; i < m3u8.clears.length; i++) {
					m3u8.clears[i] = clears.getInt(i);
				}
			}
			// A parsed source that fails M3u8Utils.check_not_null is also reported as null.
			return M3u8Utils.check_not_null(m3u8) ? m3u8 : null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String[] strings(JSONArray array) throws JSONException {
		if (array == null) {
			return null;
		}
		String[] s = new String[array.length()];
		for (int i = 0; i < s.length; i++) {
			s[i] = array.getString(i);
		}
		return s;
	}
}
