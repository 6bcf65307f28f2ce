/*
 * Fetches anime and comic catalogue data over HTTP, turns the JSON replies into the app's entity
 * objects, and keeps offline copies of some replies in local files. Most public methods follow the
 * same path. They build a URL from an AppConstants2 base plus query parameters, then fetch text
 * through NetworkUtil with a timeout. Some then write the text to, or read it back from, a file
 * under the offline data directory, and finally map JSON fields into Cartoon, ChannelInfo and
 * related objects. Errors are printed and become a null, empty or partly filled result rather than
 * being thrown. The only instance state is the Context used for connectivity checks, and some URLs
 * also take the signed-in user's uid from DongManApplication.currentUser.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.torbero.entity.Category;
import com.torbero.entity.ChannelInfo;
import com.torbero.entity.Cartoon;
import com.torbero.entity.Comment;
import com.torbero.entity.Episode;
import com.torbero.entity.Episode2;
import com.torbero.entity.HotSearchWords;
import com.torbero.entity.Label;
import com.torbero.entity.PagedList;
import com.torbero.entity.Special;
import com.torbero.entity.User2;
import com.torbero.entity.UserPage;
import com.torbero.kandongman.DongManApplication;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DongManApiClient {

	/**
	 * Only passed to NetworkUtil.dataConnected, which decides whether getTopicList, getAllChannel,
	 * getSeriesInfo and getCartoonDetail make their request; with no connection those methods go
	 * straight to their offline file.
	 */
	private Context context;

	@SuppressLint("NewApi")
	public DongManApiClient(Context context) {
		// StrictMode exists only from API level 9, hence the version check. The permit-all policy
		// applies to the thread running this constructor, so the blocking HTTP and file calls
		// below are not flagged by StrictMode when made from that thread.
		if (Build.VERSION.SDK_INT > 8) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		this.context = context;
	}

	/**
	 * Timeout handed to NetworkUtil by most fetches here; the search-hint lists use 2000 and the
	 * user-search calls use 10 * 1000 instead.
	 */
	private static final int TIMEOUT = 5 * 1000;

	/**
	 * Posts orderId as a UTF-8 form body, prints the raw reply to standard output and returns
	 * nothing, so the caller gets no signal of success or failure; protocol and I/O errors are
	 * printed and swallowed.
	 */
	public void loadOrder(String orderId) {
		String url = "http://203.0.113.10/rabbit/api.php?m=lightapp&c=load_order";
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderId", orderId));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// A new DefaultHttpClient is built for each call, and this POST runs with that
			// client's own defaults rather than TIMEOUT.
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			String result = EntityUtils.toString(response.getEntity());
			System.out.println("result:" + result);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same form POST as loadOrder but to the result_rsa action, and the reply body is returned; a
	 * protocol or I/O error gives null.
	 */
	public String result_rsa(String orderId) {
		String url = "http://203.0.113.10/rabbit/api.php?m=lightapp&c=result_rsa";
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderId", orderId));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			String result = EntityUtils.toString(response.getEntity());
			return result;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Downloads a newline-separated text file and splits it into lines; returns null when the
	 * fetch yields null or throws anything.
	 */
	public String[] getSearchHintList() {
		String[] list = null;
		String str_json;
		try {
			str_json = NetworkUtil.getHttpString(
					"http://cdn.example/api/search.data", null,
					2000);
			if (str_json != null) {
				// String.split drops trailing empty entries, so a body of "a\nb\n" gives the
				// two-element array {"a", "b"}; a carriage return before each newline would stay
				// at the end of each entry.
				list = str_json.split("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Same line-splitting fetch as getSearchHintList against another file, with the same null
	 * result on any failure.
	 */
	public String[] getSearchLabelHintList() {
		String[] list = null;
		try {
			String str_json = NetworkUtil.getHttpString(
					"http://cdn.example/api/tips.data", null,
					2000);
			if (str_json != null) {
				list = str_json.split("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Fetches one page of the newest-anime list; only page 1 is cached, in animation_newest.json,
	 * which is overwritten on each successful fetch and read back when the fetch returns null.
	 */
	public ChannelInfo getNewestAnim(int page) {

		String urlPath = AppConstants2.NEW_LIST_VIDEO_API_URL + page;
		ChannelInfo channel = null;
		// 离线存储
		String dir_offline = FileUtil
				.getDefaultLocalDir("/DongMan/offlineData/");
		File file_local = null;
		if (dir_offline != null) {
			file_local = new File(dir_offline
					+ "animation_newest.json");
		}
		try {
			String str_json = NetworkUtil.getHttpString(urlPath, null,
					TIMEOUT);
			// Saving happens before the fallback check, so a successful page-1 fetch always
			// replaces the earlier cached copy.
			if (page == 1 && str_json != null && file_local != null) {
				FileUtil.saveStringToLocal(str_json, file_local);
			}

			// The cache is read only when getHttpString returns null; if it throws IOException,
			// control jumps to the catch and the method returns null without touching the file.
			if (page == 1 && str_json == null && file_local != null && file_local.exists()) {
				str_json = FileUtil.getLocalString(file_local);
			}
			JSONObject json;
			if (str_json != null) {
				json = new JSONObject(str_json);
			} else {
				json = NetworkUtil.getJsonObject(urlPath, null,
						TIMEOUT);
			}
			if (json != null) {
				channel = new ChannelInfo();
				// getInt and getString throw JSONException on a missing or mistyped key, so one
				// bad entry discards the whole page and the method returns null.
				int total_num = json.getInt("count");
				channel.setCount(total_num);
				JSONArray array = json.getJSONArray("list");
				ArrayList<Cartoon> series_list = new ArrayList<Cartoon>();
				int array_length = array.length();
				for (int i = 0; i < array_length; i++) {
					JSONObject json_video = array.getJSONObject(i);
					Cartoon series = new Cartoon();
					series.setVideo_id(json_video.getString("video_id"));
					series.setName(json_video.getString("name"));
					series.setCover(json_video.getString("cover"));
					series.setCur_num(json_video.getInt("cur_num"));
					series.setScore(json_video.getString("score"));
					series.setTotal_num(json_video.getInt("total_num"));
					// Only the exact string "1" marks the series as finished; "0", "true" or any
					// other value counts as ongoing.
					series.setOver("1".equals(json_video.getString("is_over")));
					series_list.add(series);
				}
				channel.setSeries(series_list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			channel = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return channel;
	}

	/**
	 * Only type 1 with tab 1 or 2 selects a URL and a cache file; for any other combination
	 * urlPath and file_local stay null.
	 */
	public ChannelInfo getCartoonRec(int page, int type, int tab) {

		String urlPath = null;
		// 离线存储
		String dir_offline = FileUtil
				.getDefaultLocalDir("/DongMan/offlineData/");// 目录
		File file_local = null;
		if (type == 1) { // 动画
			switch (tab) {
			case 1: { // 推荐
				// Example: page 3 gives NEW_INDEX_API_URL + "3&hasTopic=1".
				urlPath = AppConstants2.NEW_INDEX_API_URL + page + "&hasTopic=1";
				if (dir_offline != null) {
					file_local = new File(
							dir_offline
									+ "animation_recomend.json");
				}
				break;

			}

			case 2: { // 连载
				urlPath = AppConstants2.INDEX_TAB2_API_URL + page;
				if (dir_offline != null) {
					file_local = new File(
							dir_offline
									+ "animation_lianzai.json");
				}
				break;

			}
			default:
				break;
			}
		}

		ChannelInfo channel = null;
		try {
			String str_json = NetworkUtil.getHttpString(urlPath, null,
					TIMEOUT);
			// As in getNewestAnim, only page 1 reads or writes the cache, but there is no
			// getJsonObject retry here, so null text means a null result.
			if (page == 1) {
				if (str_json != null && file_local != null) {
					FileUtil.saveStringToLocal(str_json, file_local);
				}

				if (str_json == null && file_local != null && file_local.exists()) {
					str_json = FileUtil.getLocalString(file_local);
				}
			}
			JSONObject json = null;
			if (str_json != null) {
				json = new JSONObject(str_json);
			}

			if (json != null) {
				channel = new ChannelInfo();
				int total_num = json.getInt("count");
				channel.setCount(total_num);
				JSONArray array = json.getJSONArray("list");
				ArrayList<Cartoon> series_list = new ArrayList<Cartoon>();
				int array_length = array.length();
				for (int i = 0; i < array_length; i++) {
					Cartoon series = new Cartoon();
					JSONObject json_cartoon = array.getJSONObject(i);
					series.setCartoon_id(json_cartoon.getString("id"));
					series.setName(json_cartoon.getString("name"));
					series.setCover(json_cartoon.getString("pic"));
					series.setLastup(json_cartoon.getString("lastup"));
					series.setIs_ad(json_cartoon.getString("is_ad"));
					// goToType is read with optString, so its absence does not fail the page,
					// while every getString field around it is required.
					series.setGoToType(json_cartoon.optString("goToType"));
					series.setTips_time(json_cartoon.getString("tips_time"));
					series.setTips_content(json_cartoon
							.getString("tips_content"));
					// An is_new value of "1" flags the tip as new; any other value clears it.
					series.setTips_is_new("1".equals(json_cartoon
							.getString("is_new")));
					series_list.add(series);
				}
				channel.setSeries(series_list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			channel = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return channel;
	}

	/**
	 * Fetches one page of a category listing with no caching; the ints are appended as they are,
	 * e.g. id 5, order 2, page 1 gives "&id=5&order=2&page=1".
	 */
	public ChannelInfo getChannelInfo(int id, int order, int page) {
		String urlPath = AppConstants2.LIST_BY_TYPE_API_URL + "&id=" + id
				+ "&order=" + order + "&page=" + page;
		ChannelInfo channel = null;
		try {
			JSONObject json = NetworkUtil.getJsonObject(urlPath, null,
					TIMEOUT);
			// A null reply leaves channel null, and a JSONException from any required field also
			// yields null.
			if (json != null) {
				channel = new ChannelInfo();
				int total_num = json.getInt("count");
				channel.setCount(total_num);
				JSONArray array = json.getJSONArray("list");
				ArrayList<Cartoon> series_list = new ArrayList<Cartoon>();
				int array_length = array.length();
				for (int i = 0; i < array_length; i++) {
					JSONObject json_video = array.getJSONObject(i);
					Cartoon series = new Cartoon();
					series.setVideo_id(json_video.getString("video_id"));
					series.setName(json_video.getString("name"));
					series.setIntro(json_video.getString("intro"));
					series.setArea(json_video.getString("area"));
					series.setCover(json_video.getString("cover"));
					series.setCur_num(json_video.getInt("cur_num"));
					series.setOver("1".equals(json_video.getString("is_over")));
					series.setScore(json_video.getString("score"));
					series.setTotal_num(json_video.getInt("total_num"));
					series_list.add(series);
				}
				channel.setSeries(series_list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			channel = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return channel;
	}

	/**
	 * 漫画频道：一页15部
	 */
	public ChannelInfo get_cartoon_channel(int id, int page) {
		// No cache is kept; a null reply or any missing required field gives null.
		String urlPath = AppConstants2.CARTOON_CHANNEL_API_URL + "&id=" + id
				+ "&page=" + page;
		ChannelInfo channel = null;
		try {
			JSONObject json = NetworkUtil.getJsonObject(urlPath, null,
					TIMEOUT);
			if (json != null) {
				channel = new ChannelInfo();
				channel.setCount(json.getInt("count"));
				JSONArray array = json.getJSONArray("list");
				ArrayList<Cartoon> series_list = new ArrayList<Cartoon>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject json_cartoon = array.getJSONObject(i);
					Cartoon series = new Cartoon();
					// The comic's "id" goes into the video_id field, unlike getCartoonRec, which
					// stores its "id" through setCartoon_id.
					series.setVideo_id(json_cartoon.getString("id"));
					series.setName(json_cartoon.getString("name"));
					series.setCover(json_cartoon.getString("cover"));
					series.setLastup(json_cartoon.getString("lastup"));
					series_list.add(series);
				}
				channel.setSeries(series_list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			channel = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return channel;
	}

	/**
	 * Returns a map with "count" (Integer) and "list" (ArrayList<Cartoon>) when the reply parses.
	 * It returns an empty map when the reply is null or the request throws IOException, and null
	 * when a required field is missing. Callers must tell these three cases apart.
	 */
	public Map<String, Object> getSearchResult(String key_words, int page,
			int choice_type) {
		// The one-argument URLEncoder.encode uses the platform default charset; page and
		// choice_type are appended as integers.
		String urlPath = AppConstants2.SEARCH_API_URL
				+ URLEncoder.encode(key_words) + "&page=" + page + "&type="
				+ choice_type;
		Map<String, Object> map = new HashMap<String, Object>();
		ArrayList<Cartoon> series_list = new ArrayList<Cartoon>();
		try {
			JSONObject json = NetworkUtil.getJsonObject(urlPath, null,
					TIMEOUT);
			if (json != null) {
				map.put("count", json.getInt("count"));
				JSONArray array = json.getJSONArray("list");
				int array_length = array.length();
				for (int i = 0; i < array_length; i++) {
					JSONObject json_video = array.getJSONObject(i);
					Cartoon series = new Cartoon();
					series.setVideo_id(json_video.getString("id"));
					series.setName(json_video.getString("name"));
					series.setCover(json_video.getString("cover"));
					// Search results use the key "isOver", while the list endpoints above use
					// "is_over".
					series.setOver("1".equals(json_video.getString("isOver")));
					series.setUpdate(json_video.getString("update"));
					series.setScore(json_video.getString("score"));
					series.setType(json_video.getInt("type"));
					series.setIntro(json_video.getString("intro"));
					series_list.add(series);
				}
				map.put("list", series_list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			map = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * All three arrays "all", "video" and "cartoon" are required; if any is missing the whole
	 * result becomes null, even though earlier lists were already filled.
	 */
	public HotSearchWords getHotWords() {
		HotSearchWords hot_words = null;
		try {
			JSONObject json = NetworkUtil.getJsonObject(AppConstants2.HOT_WORD_API_URL, null,
					TIMEOUT);
			if (json != null) {
				hot_words = new HotSearchWords();
				// 综合热词
				JSONArray array_all = json.getJSONArray("all");
				List<String> list_hot_all = new ArrayList<String>();
				int array_all_length = array_all.length();
				for (int i = 0; i < array_all_length; i++) {
					list_hot_all.add(array_all.getString(i));
				}
				hot_words.setHot_all(list_hot_all);
				// 动画热词
				JSONArray array_anim = json.getJSONArray("video");
				List<String> list_hot_anim = new ArrayList<String>();
				int array_anim_length = array_anim.length();
				for (int i = 0; i < array_anim_length; i++) {
					list_hot_anim.add(array_anim.getString(i));
				}
				hot_words.setHot_anim(list_hot_anim);
				// 漫画热词
				JSONArray array_cartoon = json.getJSONArray("cartoon");
				List<String> list_hot_cartoon = new ArrayList<String>();
				int array_cartoon_length = array_cartoon.length();
				for (int i = 0; i < array_cartoon_length; i++) {
					list_hot_cartoon.add(array_cartoon.getString(i));
				}
				hot_words.setHot_cartoon(list_hot_cartoon);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			hot_words = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return hot_words;
	}

	/**
	 * Fetches one page of topics. The request is skipped when NetworkUtil.dataConnected reports no
	 * connection; page 1 then falls back to animation_topic.json and later pages return null.
	 */
	public Special getTopicList(int page) {
		String str_json = null;
		// 离线存储
		String dir_offline = FileUtil
				.getDefaultLocalDir("/DongMan/offlineData/");
		File file_local = null;
		if (dir_offline != null) {
			file_local = new File(dir_offline
					+ "animation_topic.json");
		}
		Special topic = null;
		try {
			if (NetworkUtil.dataConnected(context)) {
				str_json = NetworkUtil.getHttpString(
						AppConstants2.ALL_TOPIC_API_URL + page, null,
						TIMEOUT);
				if (page == 1 && str_json != null && file_local != null) {
					FileUtil.saveStringToLocal(str_json, file_local);
				}
			}

			if (page == 1 && str_json == null && file_local != null && file_local.exists()) {
				str_json = FileUtil.getLocalString(file_local);
			}
			if (str_json != null) {
				JSONObject json = new JSONObject(str_json);
				if (json != null) {
					topic = new Special();
					List<Cartoon> topicList = new ArrayList<Cartoon>();
					topic.setCount(json.getInt("count"));
					JSONArray json_list = json.getJSONArray("list");
					int json_length = json_list.length();
					for (int i = 0; i < json_length; i++) {
						JSONObject json_topic = json_list.getJSONObject(i);
						Cartoon series = new Cartoon();
						// Each topic is carried in a Cartoon: its id goes into video_id and its
						// picture into cover.
						series.setVideo_id(json_topic.getString("id"));
						series.setName(json_topic.getString("name"));
						series.setCover(json_topic.getString("pic"));
						series.setIntro(json_topic.getString("intro"));
						topicList.add(series);
					}
					topic.setSeries(topicList);
				}
			}
		} catch (Exception e) {
			// Every exception, runtime ones included, is printed here and topic keeps whatever it
			// held, so a failure after topic was created returns that partly filled object.
			e.printStackTrace();
		}
		return topic;
	}

	/**
	 * Fetches the full category list: ctype 0 selects anime, and any other value selects comics.
	 * Unlike the paged methods, the reply is cached on every successful fetch and read back
	 * whenever no text was fetched, whether the device was offline or the reply was null.
	 */
	public List<ChannelInfo> getAllChannel(int ctype) {
		String str_json = null;
		List<ChannelInfo> channelList = null;
		// 离线存储
		String dir_offline = FileUtil
				.getDefaultLocalDir("/DongMan/offlineData/");
		File file_local = null;
		if (dir_offline != null) {
			if (ctype == 0) {// 动画
				file_local = new File(dir_offline
						+ "types_animation.json");
			} else {
				file_local = new File(dir_offline
						+ "types_cartoon.json");
			}
		}
		try {
			if (NetworkUtil.dataConnected(context)) {
				str_json = NetworkUtil.getHttpString(
						(ctype == 0 ? AppConstants2.ALL_TYPES_API_URL
								: AppConstants2.CARTOON_ALL_TYPES_API_URL),
						null, TIMEOUT);
				if (str_json != null && file_local != null) {
					FileUtil.saveStringToLocal(str_json, file_local);
				}
			}

			if (str_json == null && file_local != null && file_local.exists()) {
				str_json = FileUtil.getLocalString(file_local);
			}
			if (str_json != null) {
				// channelList is created before parsing and the catch below does not reset it, so
				// a parse failure returns an empty or partly filled list instead of null.
				channelList = new ArrayList<ChannelInfo>();
				JSONObject json = new JSONObject(str_json);
				JSONArray json_channels = json.getJSONArray("list");
				int json_channels_length = json_channels.length();
				for (int i = 0; i < json_channels_length; i++) {
					JSONObject json_channel = json_channels.getJSONObject(i);
					ChannelInfo channel = new ChannelInfo();
					channel.setId(json_channel.getInt("id"));
					channel.setName(json_channel.getString("name"));
					channel.setPicture(json_channel.getString("pic"));
					channel.setCount(json_channel.getInt("count"));
					channel.setVideos(json_channel.getString("videos"));
					// Each entry is tagged with the ctype passed in, not with a value from the
					// reply.
					channel.setCtype(ctype);
					channelList.add(channel);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return channelList;
	}

	/**
	 * Loads one anime series' detail. The reply is cached in a file named by the bare video_id, in
	 * the same directory getCartoonDetail uses, and is read back when offline or when the fetch
	 * returns null.
	 */
	public Cartoon getSeriesInfo(String video_id) {
		Cartoon result = null;
		String dir_offline = FileUtil
				.getDefaultLocalDir("/DongMan/offlineData//series/");
		File file_local = null;
		if (dir_offline != null) {
			file_local = new File(dir_offline + video_id);
		}
		String str_json = null;
		try {
			if (NetworkUtil.dataConnected(context)) {
				String urlPath = AppConstants2.VIDEO_INFO_API_URL + video_id;
				// When a user is signed in their uid is appended, so the cached file holds the
				// reply for whichever user fetched it last.
				if (DongManApplication.currentUser != null)
					urlPath += "&uid="
							+ DongManApplication.currentUser.getUid();
				// The full request URL, uid included, is written at error log level.
				Log.e("请求地址", urlPath + "");
				str_json = NetworkUtil.getHttpString(urlPath, null,
						TIMEOUT);
				if (str_json != null && file_local != null) {
					FileUtil.saveStringToLocal(str_json, file_local);
				}
			}

			if (str_json == null && file_local != null && file_local.exists()) {
				str_json = FileUtil.getLocalString(file_local);
			}
			if (str_json != null) {
				JSONObject json = new JSONObject(str_json);
				// A JSONException from parseSeries goes to the catch below and leaves result null.
				result = parseSeries(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Maps a series-detail reply into a Cartoon. Every scalar field is required and throws
	 * JSONException if absent, while the nested arrays, praiseNum and canDownload are optional.
	 */
	private Cartoon parseSeries(JSONObject json) throws JSONException {
		Cartoon series = null;
		if (json != null) {
			series = new Cartoon();
			series.setVideo_id(json.getString("video_id"));
			series.setYear(json.getString("publish_time"));
			series.setName(json.getString("name"));
			series.setIntro(json.getString("intro"));
			series.setArea(json.getString("area"));
			series.setCover(json.getString("cover"));
			series.setCharacter(json.getString("character"));
			series.setOver("1".equals(json.getString("is_over")));
			series.setCur_num(json.getInt("cur_num"));
			series.setTotal_num(json.getInt("total_num"));
			series.setCategory(json.getString("category"));
			series.setDirector(json.getString("director"));
			series.setScore(json.getString("score"));
			// An "error" value of 0 marks the series online; any other number marks it offline.
			series.setOnline(json.getInt("error") == 0 ? true : false);
			series.setUpdateTime(json.getString("update_string"));
			series.setComment_num(json.getString("comment_num"));
			series.setPraise_count(json.has("praiseNum") ? json
					.getInt("praiseNum") : 0);

			if (json.has("categorys")) {
				JSONArray json_cats = json.getJSONArray("categorys");
				if (json_cats != null) {
					ArrayList<Category> category_list = new ArrayList<Category>();
					JSONObject cateObj = new JSONObject();
					for (int index_cats = 0; index_cats < json_cats.length(); index_cats++) {
						cateObj = (JSONObject) json_cats.get(index_cats);
						Category cate = new Category();
						cate.setId(cateObj.getString("id"));
						cate.setName(cateObj.getString("name"));
						category_list.add(cate);
					}
					series.setCategorys(category_list);
				}
			}

			if (json.has("from_site")) {
				JSONArray json_froms = json.getJSONArray("from_site");
				if (json_froms != null) {
					int json_length = json_froms.length();
					// from_ids and from_sites are filled side by side, so index k of one belongs
					// with index k of the other.
					ArrayList<String> from_ids = new ArrayList<String>();
					ArrayList<String> from_sites = new ArrayList<String>();
					for (int i = 0; i < json_length; i++) {
						JSONObject json_from = json_froms.getJSONObject(i);
						String id = json_from.getString("id");
						String from = json_from.getString("from");
						from_ids.add(id);
						from_sites.add(from);
					}
					series.setFrom_ids(from_ids);
					series.setFrom_sites(from_sites);
				}
			}
			if (json.has("watchUser")) {
				JSONArray json_users = json.getJSONArray("watchUser");
				if (json_users != null) {
					int json_length = json_users.length();
					ArrayList<User2> watch_users = new ArrayList<User2>();
					for (int i = 0; i < json_length; i++) {
						JSONObject json_user = json_users.getJSONObject(i);
						User2 user = new User2();
						user.setUid(json_user.getString("id"));
						user.setImage(json_user.getString("head_pic"));
						user.setSex(json_user.getString("sex"));
						user.setSuperscript(json_user.getString("superscript"));
						watch_users.add(user);
					}
					series.setWatch_users(watch_users);
				}
			}
			if (json.has("episode")) {
				JSONArray json_episode = json.getJSONArray("episode");
				if (json_episode != null) {
					ArrayList<Episode2> episode = new ArrayList<Episode2>();
					int json_episode_length = json_episode.length();
					for (int i = 0; i < json_episode_length; i++) {
						JSONObject json_video = json_episode.getJSONObject(i);
						Episode2 video = new Episode2();
						// An unplayable entry gets only canPlay false, with its id, name and url
						// left unset, but it still takes a slot in the list and counts toward
						// later episode numbers.
						if (!json_video.getBoolean("have")) {
							video.setCanPlay(false);
						} else {
							String video_name = json_video.getString("name")
									.trim();
							// A name accepted by Md5Util.isNumeric is replaced using the list
							// position, not the number in the name: for a series named "X", the
							// entry at index 2 becomes "X 第3集".
							if (Md5Util.isNumeric(video_name.trim())) {
								video_name = series.getName() + " 第"
										+ (i + 1) + "集";
							}
							video.setId(json_video.getString("id"));
							video.setVid(json_video.getString("vid"));
							video.setVname(video_name);
							// The site name is turned into its index in SiteMapping.FROM_NAMES.
							video.setVfrom(getSiteId(json_video
									.getString("from_site")));
							// url, mUrl and playType are optional, whereas id, vid and from_site
							// above are required.
							video.setUrl(json_video.optString("url"));
							video.setmUrl(json_video.optString("mUrl"));
							video.setPlayType(json_video.optInt("playType"));
							// This branch runs only when "have" is true, so canPlay is always set
							// true here.
							video.setCanPlay(json_video.getBoolean("have"));
						}
						episode.add(video);
					}
					series.setEpisode(episode);
				}
			}
			// A reply without canDownload is treated as downloadable.
			if (json.has("canDownload"))
				series.setCanDownload(json.getBoolean("canDownload"));
			else
				series.setCanDownload(true);
		}
		return series;
	}

	/**
	 * Linear search that returns the first index whose name equals siteName; an unmatched or null
	 * name returns 0, the same as a match on the first entry.
	 */
	private static int getSiteId(String siteName) {
		int id = 0;
		for (int i = 0; i < SiteMapping.FROM_NAMES.length; i++) {
			if (SiteMapping.FROM_NAMES[i].equals(siteName)) {
				id = i;
				break;
			}
		}
		return id;
	}

	/**
	 * 获取评论列表
	 */
	public PagedList get_List_Comment(String url, String uid, String last_id,
			String module, String mid, String order) {

		// login_uid is the signed-in user's uid, or empty when nobody is signed in; it is separate
		// from the uid argument, which the caller supplies.
		String login_uid;
		if (DongManApplication.currentUser == null) {
			login_uid = "";
		} else {
			login_uid = DongManApplication.currentUser.getUid();
		}
		// All values are appended to the caller's base url as given, without URL encoding, so they
		// must already be query-safe.
		String urlPath = url + "&uid=" + uid + "&last_id=" + last_id + "&mid="
				+ mid + "&module=" + module + "&order=" + order
				+ "&login_uid=" + login_uid;
		PagedList comment_list = null;
		try {
			String str_json = NetworkUtil.getHttpString(urlPath, null,
					TIMEOUT);

			JSONObject json = null;
			if (str_json != null) {
				json = new JSONObject(str_json);
			}
			if (json != null) {
				comment_list = new PagedList();
				// The paging fields use opt getters and fall back to defaults, but "list" below is
				// required, and a missing list makes the whole result null.
				comment_list.setTotal(json.optString("total"));
				comment_list.setLast_id(json.optString("last_id"));
				comment_list.setList_num(json.optInt("list_num"));
				comment_list.setHave_next(json.optInt("have_next"));

				JSONArray array = json.getJSONArray("list");
				ArrayList<Comment> comment_s = new ArrayList<Comment>();
				int array_length = array.length();
				for (int i = 0; i < array_length; i++) {

					Comment comment = new Comment();
					JSONObject json_comment = array.getJSONObject(i);
					comment.setId(json_comment.optString("id"));
					comment.setModule(json_comment.optString("module"));
					comment.setMid(json_comment.optString("mid"));
					comment.setContent(json_comment.optString("content"));
					comment.setTo_uid(json_comment.optString("to_uid"));
					comment.setFrom_uid(json_comment.optString("from_uid"));
					comment.setGood_num(json_comment.optString("good_num"));
					comment.setReply_num(json_comment.optString("reply_num"));
					comment.setCreate_time(json_comment
							.optString("create_time"));
					comment.setMname(json_comment.optString("mname"));
					comment.setMpic(json_comment.optString("mpic"));
					comment.setMcategory(json_comment.optString("mcategory"));
					// Only "0" clears is_praise; "1", any other value or a missing key sets it.
					if ("0".equals(json_comment.optString("is_praise"))) {
						comment.setIs_praise(false);
					} else {
						comment.setIs_praise(true);
					}
					// Nested users are optional, but when present their uid, nickname and head_pic
					// are required, so one malformed user drops the whole page.
					if (json_comment.has("from_user")) {
						JSONObject json_user = json_comment
								.getJSONObject("from_user");
						User2 from_user = new User2();
						from_user.setUid(json_user.getString("uid"));
						from_user.setName(json_user.getString("nickname"));
						from_user.setImage(json_user.getString("head_pic"));
						from_user.setSex(json_user.optString("sex"));
						from_user.setSuperscript(json_user
								.optString("superscript"));
						comment.setFrom_user(from_user);
					}

					if (json_comment.has("to_user")) {
						User2 to_user = new User2();
						JSONObject json_user = json_comment
								.getJSONObject("to_user");
						to_user.setUid(json_user.getString("uid"));
						to_user.setName(json_user.getString("nickname"));
						to_user.setImage(json_user.getString("head_pic"));
						to_user.setSex(json_user.optString("sex"));
						to_user.setSuperscript(json_user
								.optString("superscript"));
						comment.setTo_user(to_user);
					}
					comment_s.add(comment);
				}
				comment_list.setList(comment_s);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			comment_list = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return comment_list;
	}

	/**
	 * 获取推荐标签和推荐用户
	 */
	public Map<String, List> getsearchUserPage() {
		// Returns a map with "list_label" (List<Label>) and "list_users" (List<User2>); the result
		// is null when the reply is null or does not parse.
		String urlPath = AppConstants2.SEARCH_USER_PAGE_API_URL;
		Map<String, List> map = new HashMap<String, List>();
		try {
			String str_json = NetworkUtil.getHttpString(urlPath, null, 10 * 1000);
			if (str_json == null)
				return null;
			JSONObject json_obj = new JSONObject(str_json);
			List<Label> list_label = new ArrayList<Label>();
			// "label" is read as a string and parsed again as an array, so a missing key cannot be
			// parsed, raises JSONException and makes the map null; "recUser" below works the same
			// way.
			JSONArray json_label = new JSONArray(json_obj.optString("label"));
			for (int i = 0; i < json_label.length(); i++) {
				JSONObject json_ = json_label.getJSONObject(i);
				Label label = new Label();
				label.setId(json_.optString("id"));
				label.setName(json_.optString("name"));
				list_label.add(label);
			}
			JSONArray json_recUser = new JSONArray(
					json_obj.optString("recUser"));
			List<User2> list_users = new ArrayList<User2>();
			for (int i = 0; i < json_recUser.length(); i++) {
				JSONObject json_ = json_recUser.getJSONObject(i);
				User2 user = new User2();
				user.setUid(json_.optString("id"));
				user.setName(json_.optString("nickname"));
				user.setImage(json_.optString("head_pic"));
				user.setSex(json_.optString("sex"));
				list_users.add(user);
			}

			map.put("list_label", list_label);
			map.put("list_users", list_users);
		} catch (JSONException e) {
			e.printStackTrace();
			map = null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// An IOException from the fetch leaves map empty rather than null.
		return map;
	}

	/**
	 * 搜索用户
	 * 
	 * @param nickname
	 * @param last_id
	 */
	public UserPage getsearchUser(String nickname, String last_id) {
		// Asks for ten users per page; nickname is URL-encoded with the default charset, while
		// last_id is appended as given.
		String urlPath = AppConstants2.SEARCH_USER_API_URL + "&nickname="
				+ URLEncoder.encode(nickname) + "&last_id=" + last_id
				+ "&last_num=10";
		// searchUser is created up front, so a thrown IOException returns an empty UserPage, while
		// a null reply or a JSONException returns null.
		UserPage searchUser = new UserPage();
		try {
			String str_json = NetworkUtil.getHttpString(urlPath, null, 10 * 1000);
			if (str_json != null) {
				JSONObject json = new JSONObject(str_json);
				searchUser.setTotal(json.optInt("total"));
				searchUser.setHave_next(json.optInt("have_next"));
				searchUser.setList_num(json.optInt("list_num"));
				searchUser.setLast_id(json.optString("last_id"));
				// As in getsearchUserPage, "list" is read as a string and parsed again, so a
				// missing key ends in JSONException and a null result.
				JSONArray json_users = new JSONArray(json.optString("list"));
				List<User2> list = new ArrayList<User2>();
				for (int i = 0; i < json_users.length(); i++) {
					User2 user = new User2();
					JSONObject json_obj = json_users.getJSONObject(i);
					user.setUid(json_obj.optString("id"));
					user.setName(json_obj.optString("nickname"));
					user.setImage(json_obj.optString("head_pic"));
					user.setSex(json_obj.optString("sex"));
					user.setSign(json_obj.optString("sign"));
					user.setSuperscript(json_obj.optString("superscript"));
					list.add(user);
				}
				searchUser.setList_user(list);
			} else
				searchUser = null;
		} catch (JSONException e) {
			e.printStackTrace();
			searchUser = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return searchUser;
	}

	/**
	 * Comic counterpart of getSeriesInfo with the same connectivity check, uid suffix and cache
	 * fallback, sharing its cache directory and naming files by the bare cartoon_id.
	 */
	public Cartoon getCartoonDetail(String cartoon_id) {
		Cartoon result = null;
		String dir_offline = FileUtil
				.getDefaultLocalDir("/DongMan/offlineData//series/");
		File file_local = null;
		if (dir_offline != null) {
			file_local = new File(dir_offline + cartoon_id);
		}
		String str_json = null;
		try {
			if (NetworkUtil.dataConnected(context)) {
				String urlPath = AppConstants2.CARTOON_INFO_API_URL
						+ cartoon_id;
				if (DongManApplication.currentUser != null)
					urlPath += "&uid="
							+ DongManApplication.currentUser.getUid();
				str_json = NetworkUtil.getHttpString(urlPath, null,
						TIMEOUT);
				if (str_json != null && file_local != null) {
					FileUtil.saveStringToLocal(str_json, file_local);
				}
			}

			if (str_json == null && file_local != null && file_local.exists()) {
				str_json = FileUtil.getLocalString(file_local);
			}
			if (str_json != null) {
				JSONObject json = new JSONObject(str_json);
				// The requested id is passed along because parseCartoon takes the id from its
				// argument, not from the reply.
				result = parseCartoon(cartoon_id, json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Maps a comic-detail reply into a Cartoon; every scalar field is required, while the hua,
	 * juan, fanwai and watchUser arrays are optional.
	 */
	private Cartoon parseCartoon(String cartoon_id, JSONObject json)
			throws JSONException {
		Cartoon series = null;
		if (json != null) {
			series = new Cartoon();
			series.setCartoon_id(cartoon_id);
			series.setName(json.getString("name"));
			series.setIntro(json.getString("intro"));
			series.setCover(json.getString("cover"));
			series.setOver("1".equals(json.getString("isOver")));
			// The "artist" field is stored through setDirector.
			series.setDirector(json.getString("artist"));
			series.setScore(json.getString("score"));
			series.setLastup(json.getString("lastup"));
			series.setComment_num(json.getString("comment_num"));
			series.setUpdateTime(json.getString("update_time"));

			if (json.has("hua")) {
				JSONArray json_hua_array = json.getJSONArray("hua");
				if (json_hua_array != null) {
					// With matches(), "[0-9]*" must cover the whole name, so "12" gets the title
					// "第12话", while "12.5" or "Extra" keeps the name as its title.
					Pattern pattern = Pattern.compile("[0-9]*");
					ArrayList<Episode> hua_list = new ArrayList<Episode>();
					int json_hua_array_length = json_hua_array.length();
					for (int i1 = 0; i1 < json_hua_array_length; i1++) {
						JSONObject json_hua = json_hua_array.getJSONObject(i1);
						Episode hua = new Episode();
						hua.setId(json_hua.getString("id"));
						hua.setName(json_hua.getString("name"));
						if (pattern.matcher(json_hua.getString("name"))
								.matches()) {
							hua.setTitle("第" + json_hua.getString("name") + "话");
						} else {
							hua.setTitle(json_hua.getString("name"));
						}
						hua_list.add(hua);
					}
					series.setHua_list(hua_list);
				}
			}
			if (json.has("juan")) {
				JSONArray json_juan_array = json.getJSONArray("juan");
				if (json_juan_array != null) {
					ArrayList<Episode> juan_list = new ArrayList<Episode>();
					int json_juan_array_length = json_juan_array.length();
					for (int i1 = 0; i1 < json_juan_array_length; i1++) {
						JSONObject json_juan = json_juan_array
								.getJSONObject(i1);
						Episode juan = new Episode();
						juan.setId(json_juan.getString("id"));
						juan.setName(json_juan.getString("name"));
						// Volume titles are always wrapped, e.g. "3" becomes "第3卷", whether or not
						// the name is numeric.
						juan.setTitle("第" + json_juan.getString("name") + "卷");
						juan_list.add(juan);
					}
					series.setJuan_list(juan_list);
				}
			}
			if (json.has("fanwai")) {
				JSONArray json_fan_array = json.getJSONArray("fanwai");
				if (json_fan_array != null) {
					ArrayList<Episode> fan_list = new ArrayList<Episode>();
					int json_fan_array_length = json_fan_array.length();
					for (int i1 = 0; i1 < json_fan_array_length; i1++) {
						JSONObject json_fan = json_fan_array.getJSONObject(i1);
						Episode fan = new Episode();
						fan.setId(json_fan.getString("id"));
						fan.setName(json_fan.getString("name"));
						// Side stories use the raw name as their title.
						fan.setTitle(json_fan.getString("name"));
						fan_list.add(fan);
					}
					series.setFan_list(fan_list);
				}
			}
			if (json.has("watchUser")) {
				JSONArray json_users = json.getJSONArray("watchUser");
				if (json_users != null) {
					int json_length = json_users.length();
					ArrayList<User2> watch_users = new ArrayList<User2>();
					for (int i1 = 0; i1 < json_length; i1++) {
						JSONObject json_user = json_users.getJSONObject(i1);
						User2 user = new User2();
						user.setUid(json_user.getString("id"));
						user.setImage(json_user.getString("head_pic"));
						user.setSex(json_user.getString("sex"));
						// superscript is optional here, while parseSeries requires it.
						user.setSuperscript(json_user.optString("superscript"));
						watch_users.add(user);
					}
					series.setWatch_users(watch_users);
				}
			}

		}
		return series;
	}
}
