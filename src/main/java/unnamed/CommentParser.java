/*
 * Turns API JSON into the app's entity objects: users, series, video sheets, sheet details,
 * comments, categories and the home page. Small builders such as getUser and getSeries are reused
 * by the list and detail parsers. Missing scalar fields fall back through org.json's opt methods,
 * and missing arrays become empty lists through optArray. Lists throw JSONException only when an
 * element is not an object, and getVideoSheetInfo also throws when sheet is absent.
 */
package unnamed;

import com.torbero.entity.Banner;
import com.torbero.entity.Cartoon;
import com.torbero.entity.CategoryItem;
import com.torbero.entity.Comment;
import com.torbero.entity.GameInfo;
import com.torbero.entity.HomeData;
import com.torbero.entity.RecGroup;
import com.torbero.entity.Sheet;
import com.torbero.entity.SheetInfo;
import com.torbero.entity.User2;
import com.torbero.entity.VideoItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 接口 JSON 的解析：首页、分类、片单、片单评论、视频、用户列表。
 * 缺少的字段按空串 / 0 / false 处理，返回的列表不为 null。
 */
public class CommentParser {

	/** true、"true"、1、"1" 都当作真 */
	private static boolean optBool(JSONObject json, String key) {
		// opt gives null for a missing key, which is treated as false.
		Object v = json.opt(key);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		String s = v == null ? "" : v.toString();
		// Example: 1 becomes "1" and is true, "TRUE" is true, but 1.0 becomes "1.0" and "yes"
		// stays as written, so both are false.
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	private static JSONArray optArray(JSONObject json, String key) {
		JSONArray array = json.optJSONArray(key);
		// A missing key or a non-array value gives an empty array, so the loops that follow run
		// zero times.
		return array == null ? new JSONArray() : array;
	}

	/** 用户：评论者、片单创建者、收藏者、关注的人（id 在 uid 或 id 里） */
	public static User2 getUser(JSONObject json) {
		User2 user = new User2();
		// uid wins whenever the key exists, even if id is also present; with neither, the id is an
		// empty string.
		user.setUid(json.has("uid") ? json.optString("uid") : json.optString("id"));
		// Both id fields carry the same value, so callers can read either one.
		user.setId(user.getUid());
		user.setName(json.optString("nickname"));
		user.setImage(json.optString("head_pic"));
		user.setSex(json.optString("sex"));
		user.setSign(json.optString("sign"));
		user.setSuperscript(json.optString("superscript"));
		return user;
	}

	/** 对象里 "list" 数组中的用户 */
	public static List<User2> getUserList(JSONObject json) throws JSONException {
		List<User2> users = new ArrayList<User2>();
		JSONArray array = optArray(json, "list");
		for (int i = 0; i < array.length(); i++) {
			users.add(getUser(array.getJSONObject(i)));
		}
		return users;
	}

	/** 一部动画（video_id、name、cover、score、intro、cur_num 等） */
	public static Cartoon getSeries(JSONObject json) {
		Cartoon cartoon = new Cartoon();
		// video_id wins over id whenever the key exists.
		cartoon.setVideo_id(json.has("video_id") ? json.optString("video_id") : json.optString("id"));
		cartoon.setName(json.optString("name"));
		cartoon.setCover(json.optString("cover"));
		cartoon.setScore(json.optString("score"));
		cartoon.setIntro(json.optString("intro"));
		cartoon.setUpdate(json.optString("update"));
		// optInt also parses numeric strings, e.g. "12" gives 12, and gives 0 when the value is
		// missing or not a number.
		cartoon.setCur_num(json.optInt("cur_num"));
		cartoon.setTotal_num(json.optInt("total_num"));
		cartoon.setOver(optBool(json, "is_over"));
		return cartoon;
	}

	/** 片单（id、name、intro、cover、like_num、is_like、video_num、owner） */
	public static Sheet getSheet(JSONObject json) {
		Sheet sheet = new Sheet();
		sheet.setId(json.optString("id"));
		sheet.setName(json.optString("name"));
		sheet.setIntro(json.optString("intro"));
		sheet.setCover(json.optString("cover"));
		// The "0" default applies only when the key is missing; counts stay strings.
		sheet.setLike_num(json.optString("like_num", "0"));
		sheet.setIs_like(optBool(json, "is_like"));
		sheet.setVideo_num(json.optString("video_num", "0"));
		// The owner stays unset when owner is missing or not an object.
		JSONObject owner = json.optJSONObject("owner");
		if (owner != null) {
			sheet.setOwnerUser(getUser(owner));
		}
		return sheet;
	}

	public static List<Sheet> getListSheet(JSONArray array) throws JSONException {
		List<Sheet> sheets = new ArrayList<Sheet>();
		for (int i = 0; i < array.length(); i++) {
			// One element that is not an object throws and abandons the whole list.
			sheets.add(getSheet(array.getJSONObject(i)));
		}
		return sheets;
	}

	/** 片单详情：sheet、video_list、like_user */
	public static SheetInfo getVideoSheetInfo(JSONObject json) throws JSONException {
		SheetInfo info = new SheetInfo();
		// sheet is required: getJSONObject throws when it is missing, unlike the two optional
		// arrays below.
		info.setSheet(getSheet(json.getJSONObject("sheet")));
		List<Cartoon> videos = new ArrayList<Cartoon>();
		JSONArray array = optArray(json, "video_list");
		for (int i = 0; i < array.length(); i++) {
			videos.add(getSeries(array.getJSONObject(i)));
		}
		info.setVideo_list(videos);
		List<User2> users = new ArrayList<User2>();
		array = optArray(json, "like_user");
		for (int i = 0; i < array.length(); i++) {
			users.add(getUser(array.getJSONObject(i)));
		}
		info.setLike_user(users);
		return info;
	}

	/** 一条评论，is_praise 为 "1" 表示已赞 */
	public static Comment getComment(JSONObject json) {
		Comment comment = new Comment();
		comment.setId(json.optString("id"));
		comment.setModule(json.optString("module"));
		comment.setMid(json.optString("mid"));
		comment.setContent(json.optString("content"));
		comment.setTo_uid(json.optString("to_uid"));
		comment.setFrom_uid(json.optString("from_uid"));
		// Counts stay strings, defaulting to "0" only when the key is missing.
		comment.setGood_num(json.optString("good_num", "0"));
		comment.setReply_num(json.optString("reply_num", "0"));
		comment.setCreate_time(json.optString("create_time"));
		comment.setMname(json.optString("mname"));
		comment.setMpic(json.optString("mpic"));
		comment.setMdesc(json.optString("mdesc"));
		comment.setMcategory(json.optString("mcategory"));
		// is_praise goes through optBool, so true, "true", 1 and "1" all count as already praised.
		comment.setIs_praise(optBool(json, "is_praise"));
		// Each side user is set only when it arrives as an object; CommentAdapter reads
		// from_user's uid.
		JSONObject user = json.optJSONObject("from_user");
		if (user != null) {
			comment.setFrom_user(getUser(user));
		}
		user = json.optJSONObject("to_user");
		if (user != null) {
			comment.setTo_user(getUser(user));
		}
		return comment;
	}

	/** 片单评论列表："list" */
	public static List<Comment> getSheetCommenList(JSONObject json) throws JSONException {
		List<Comment> comments = new ArrayList<Comment>();
		JSONArray array = optArray(json, "list");
		for (int i = 0; i < array.length(); i++) {
			comments.add(getComment(array.getJSONObject(i)));
		}
		return comments;
	}

	/** 频道分类：id、name、pic、is_lock */
	public static List<CategoryItem> getCategoryList(JSONArray array) throws JSONException {
		List<CategoryItem> categories = new ArrayList<CategoryItem>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			CategoryItem item = new CategoryItem();
			item.setId(json.optString("id"));
			item.setName(json.optString("name"));
			item.setPic(json.optString("pic"));
			item.setIs_lock(optBool(json, "is_lock"));
			categories.add(item);
		}
		return categories;
	}

	/**
	 * Shared by six of the home page's lists, which all use the same item fields.
	 */
	private static List<VideoItem> getVideoItems(JSONObject json, String key) throws JSONException {
		List<VideoItem> items = new ArrayList<VideoItem>();
		JSONArray array = optArray(json, key);
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			VideoItem item = new VideoItem();
			item.setId(obj.optString("id"));
			item.setName(obj.optString("name"));
			item.setPic(obj.optString("pic"));
			item.setIntro(obj.optString("intro"));
			item.setTime(obj.optString("time"));
			item.setIs_update(optBool(obj, "is_update"));
			items.add(item);
		}
		return items;
	}

	private static List<GameInfo> getGames(JSONObject json, String key) throws JSONException {
		List<GameInfo> games = new ArrayList<GameInfo>();
		JSONArray array = optArray(json, key);
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			GameInfo game = new GameInfo();
			game.setId(obj.optString("id"));
			game.setName(obj.optString("name"));
			game.setPic(obj.optString("pic"));
			games.add(game);
		}
		return games;
	}

	/**
	 * 首页：scoll（轮播：id、type、pic、load_js）、hot_video、dayVideo、rec_sheet、hot_sheet、
	 * person_sheet、corser（id、name、pic、intro、time、is_update）、horScrollGrame、gridGame
	 * （id、name、pic）、rec_group（name、pic、url）。
	 */
	public static HomeData getIndexInfo(JSONObject json) throws JSONException {
		HomeData data = new HomeData();
		List<Banner> banners = new ArrayList<Banner>();
		// The keys here are matched exactly as written; a mismatch silently yields an empty list
		// rather than an error.
		JSONArray array = optArray(json, "scoll");
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			Banner banner = new Banner();
			banner.setId(obj.optString("id"));
			banner.setType(obj.optString("type"));
			banner.setPic(obj.optString("pic"));
			// load_js uses optBool, so numeric and string flags are accepted as well as booleans.
			banner.setLoad_js(optBool(obj, "load_js"));
			banners.add(banner);
		}
		data.setScoll(banners);
		data.setHot_video(getVideoItems(json, "hot_video"));
		data.setDayVideo(getVideoItems(json, "dayVideo"));
		data.setRec_sheet(getVideoItems(json, "rec_sheet"));
		data.setHot_sheet(getVideoItems(json, "hot_sheet"));
		data.setPerson_sheet(getVideoItems(json, "person_sheet"));
		data.setCorser(getVideoItems(json, "corser"));
		// Both game lists share one parser and keep only id, name and pic.
		data.setHorScrollGrame(getGames(json, "horScrollGrame"));
		data.setGridGame(getGames(json, "gridGame"));
		List<RecGroup> groups = new ArrayList<RecGroup>();
		// The variable is reused for the last list; groups keep name, pic and url.
		array = optArray(json, "rec_group");
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			RecGroup group = new RecGroup();
			group.setName(obj.optString("name"));
			group.setPic(obj.optString("pic"));
			group.setUrl(obj.optString("url"));
			groups.add(group);
		}
		data.setRec_group(groups);
		return data;
	}
}
