/*
 * Shows another user's profile page: a background task loads it from the user-page endpoint, then
 * the page fills the header, the labels, the favourites grid and the followed-users grid. The
 * fetch assigns the shared userInfo field on the worker thread, and its post-execute step binds
 * the views. The follow, chat and grid handlers are only attached during that binding, so most
 * actions exist only after a successful load. Following or unfollowing runs AttentionToggleTask,
 * which on success flips userInfo's flag and adjusts the logged-in user's follow count. On
 * leaving, finishWithResult tells the caller whether this user is now unfollowed, with their uid,
 * or followed again.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.chat.activity.ChatActivity;
import com.sina.weibo.sdk.utils.LogUtil;
import com.torbero.entity.Label;
import com.torbero.entity.Cartoon;
import com.torbero.entity.User2;
import unnamed.ToastUtil;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.AttentionGridAdapter;
import com.torbero.kandongman.adapter.SeriesGridBlackAdapter;
import unnamed.DisplayUtil;
import unnamed.NetworkUtil;

public class MyAttentionDetailActivity extends BaseActivity {
	private TextView titleView;

	private View favConcernLayout;
	private View favLayout;
	private View commentLayout;
	private View attentionLayout;

	private GridView favGrid;
	private GridView attentionGrid;
	private TextView nameView;
	private TextView signView;
	private TextView bummerView;
	private ImageView sexView;
	private ImageView avatarView;
	private TextView attentionButton;
	private TextView chatButton;

	/**
	 * Read from the "uid" intent extra. It goes into the profile request URL and is passed to the
	 * comment screen. If the extra is missing it is null, and string concatenation puts the text
	 * "null" into the URL.
	 */
	private String uid;
	/**
	 * Stays null until a load succeeds, and is set back to null when parsing fails. The comment
	 * link, finishWithResult and every handler attached in bindUserInfo read it.
	 */
	private User2 userInfo;
	private LoadingDialog loadingDialog;
	/**
	 * Set to true as soon as a logged-in user presses follow on someone else, before the request
	 * runs, so it stays true even if the request fails.
	 */
	private boolean attentionChanged = false;

	/**
	 * Request code for the login prompt. onActivityResult treats result RESULT_CONFIRM from
	 * ConfirmDialogActivity as the user choosing to log in.
	 */
	public static int attentionExtraRequestCode = 13;
	
	/**
	 * Holds chat session entries keyed by the other user's chat username. The chat button writes
	 * to it before opening ChatActivity.
	 */
	private SharedPreferences sessionPrefs;
	private SharedPreferences.Editor sessionPrefsEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uid = getIntent().getStringExtra("uid");
		sessionPrefs = getSharedPreferences("preferences_session_users", Context.MODE_PRIVATE);

		setContentView(R.layout.activity_my_attention_detail);

		favConcernLayout = findViewById(R.id.show_fav_concern);
		titleView = (TextView) findViewById(R.id.page_title);
		nameView = (TextView) findViewById(R.id.item_name);
		signView = (TextView) findViewById(R.id.item_sign);
		bummerView = (TextView) findViewById(R.id.show_bummer);
		avatarView = (ImageView) findViewById(R.id.item_img);
		sexView = (ImageView) findViewById(R.id.item_sex);

		favLayout = findViewById(R.id.show_fav);
		commentLayout = findViewById(R.id.show_comment);
		attentionLayout = findViewById(R.id.show_attention);

		favGrid = (GridView) findViewById(R.id.grid_fav);
		attentionGrid = (GridView) findViewById(R.id.grid_attention);

		attentionButton = (TextView) findViewById(R.id.bt_attention);
		chatButton = (TextView) findViewById(R.id.bt_chat);
		
		// The back button takes the same path as onBackPressed, so the caller gets a result either
		// way.
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWithResult();
			}
		});

		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);

		// With no connection the task never runs and userInfo stays null. The follow and chat
		// buttons then get no listeners, and leaving the page returns result 0.
		if (NetworkUtil.dataConnected(this)) { // 有网络连接
			loadingDialog.show();
			new UserInfoLoadTask().execute();
		} else {
			ToastUtil.makeText(this, getResources().getString(R.string.no_network),
					Toast.LENGTH_SHORT).show();
		}
		
		// The comment link requires login first. A logged-out click opens the login prompt, even
		// before the profile has loaded.
		findViewById(R.id.layout_his_comment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(DongManApplication.currentUser==null){
					showLoginPrompt();
				}
				else if(userInfo!=null){
					Intent intent = new Intent();
					intent.putExtra("uid", uid);
					// userInfo's name is read here, so the click does nothing until it is
					// loaded.
					intent.putExtra("uname", userInfo.getName());
					intent.setClass(MyAttentionDetailActivity.this,
							MyComment.class);
					startActivity(intent);
				}
				
			}
		});

	}
	/**
	 * Opens the confirm dialog with the prompt texts. Its answer comes back through
	 * onActivityResult under attentionExtraRequestCode.
	 */
	private void showLoginPrompt() {
		Intent intent = new Intent();
		intent.setClass(MyAttentionDetailActivity.this, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您还没有登录哦~请先登录…");
		intent.putExtra("title", "登录提示");
		intent.putExtra("commit", "立即登录");
		intent.putExtra("cancel", "我再看看");
		startActivityForResult(intent, attentionExtraRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the login prompt's request code is handled here. The label screen's result (request
		// code 0) falls through with no effect.
		if(requestCode==attentionExtraRequestCode){
			if(resultCode==ConfirmDialogActivity.RESULT_CONFIRM){
				Intent intent = new Intent();
				intent.setClass(MyAttentionDetailActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		}
	}
	/**
	 * Chooses the result code from the final follow state. If there is no profile, the result is
	 * 0. If the user is not followed, the result is 2 with the uid. If the user is followed and
	 * attentionChanged is set, the result is 3. If followed and unchanged, no result is set. For
	 * example, unfollowing a followed user and pressing back returns 2. A user who was never
	 * followed also returns 2, even if nothing was pressed.
	 */
	private void finishWithResult() {
		Intent data = new Intent();
		if (userInfo != null) {
			if (!userInfo.isAttentioned()) {
				data.putExtra("uid", userInfo.getUid());
				setResult(2, data); // 取消关注
			} else {
				if (attentionChanged) {
					setResult(3); // 重新关注
				}
			}
		} else {
			setResult(0);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	/**
	 * userInfo must already be loaded. A sex of 1 shows the male icon, and any other value shows
	 * the female icon.
	 */
	private void bindUserInfo() {
		titleView.setText(userInfo.getName());
		signView.setText(userInfo.getSign());
		nameView.setText(userInfo.getName());
		if (userInfo.getSex() == 1) {
			sexView.setImageResource(R.drawable.us_male);
		} else {
			sexView.setImageResource(R.drawable.us_female);
		}
		ImageLoader.getInstance().displayImage(userInfo.getImage(),
				avatarView);
		// The button label follows the current follow state. onToggleResult refreshes it after
		// each successful request.
		attentionButton.setText(userInfo.isAttentioned() ? "取消关注" : "关注");

		attentionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StatService.onEvent(MyAttentionDetailActivity.this, "count_of_care", "点击关注的次数", 1);
				if(DongManApplication.currentUser==null){
					showLoginPrompt();
				}else{
				// A user cannot follow themselves. This check returns before attentionChanged is
				// set, so that case never marks the page as changed.
				if (DongManApplication.currentUser.getUid().equals(userInfo.getUid())) {
					ToastUtil.makeText(MyAttentionDetailActivity.this, "您不能关注自己哦！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				attentionChanged = true;
				loadingDialog.show();
				// The type parameter sent to the server is "2" to unfollow the user and "1" to
				// follow them, chosen from the local flag.
				if (userInfo.isAttentioned()) {
					new AttentionToggleTask().execute("2");
				} else {
					new AttentionToggleTask().execute("1");
			        StatService.onEvent(MyAttentionDetailActivity.this, "count_of_attention_click", "点击关注某人",1);
				}
				}
			}
		});

		chatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(DongManApplication.currentUser==null){
					showLoginPrompt();
				}else{
				// An empty chat username on the logged-in user is treated as a failed chat-server
				// login, and chat is refused.
				if ("".equals(DongManApplication.currentUser.getHx_username())) {
					ToastUtil.makeText(MyAttentionDetailActivity.this, "登陆聊天服务器失败，请尝试重新登陆",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (DongManApplication.currentUser.getUid().equals(userInfo.getUid())) {
					ToastUtil.makeText(MyAttentionDetailActivity.this, "您不能和自己聊天哦！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// A session entry is written only when none exists for this chat username, so an
				// existing entry keeps its old name and image. The value joins name, image and uid
				// with "######". commit() writes synchronously before the chat screen opens.
				if (!sessionPrefs.contains(userInfo.getHx_username())) {
					sessionPrefsEditor = sessionPrefs.edit();
					sessionPrefsEditor.putString(userInfo.getHx_username(), userInfo.getName() + "######" + userInfo.getImage() + "######" + userInfo.getUid());
					sessionPrefsEditor.commit();
				}
				Intent intent = new Intent(MyAttentionDetailActivity.this, ChatActivity.class);
				intent.putExtra("uId", userInfo.getUid());
				intent.putExtra("userId", userInfo.getHx_username());
				intent.putExtra("nickname", userInfo.getName());
				startActivity(intent);
				}
			}
		});
	}

	/**
	 * Adds one tagged, clickable TextView per label. With no labels it adds a single "暂无"
	 * placeholder, which has no tag and no listener.
	 */
	private void showLabels() {
		View layout_labels_video = findViewById(R.id.layout_labels_video);
		int text_color = Color.parseColor("#ffffff"), text_bg = Color
				.parseColor("#85C3FD");
		LinearLayout container_labels_video = (LinearLayout) layout_labels_video
				.findViewById(R.id.container_labels_video);
		LinearLayout.LayoutParams lp_v = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp_v.setMargins(6, 0, 6, 0);

		// Clearing first means calling this again replaces the labels instead of appending
		// duplicates.
		container_labels_video.removeAllViews();
		if (userInfo.getList_label() != null
				&& userInfo.getList_label().size() != 0) {

			for (int i = 0; i < userInfo.getList_label().size(); i++) {
				TextView item = new TextView(this);
				item.setPadding(24, 8, 24, 8);
				item.setLayoutParams(lp_v);
				item.setText(userInfo.getList_label().get(i).getName());
				item.setTextColor(text_color);
				item.setBackgroundColor(text_bg);
				item.setTextSize(14f);
				container_labels_video.addView(item);
				item.setTag(userInfo.getList_label().get(i));
				item.setOnClickListener(labelClickListener);
			}

		} else {
			TextView item = new TextView(this);
			item.setPadding(24, 8, 24, 8);
			item.setLayoutParams(lp_v);
			item.setTextColor(getResources()
					.getColor(R.color.color_item_txt_dark));
			item.setText("暂无");
			item.setTextSize(14f);
			container_labels_video.addView(item);
		}
	}

	/**
	 * Reads back the Label that showLabels stored as the view's tag, and opens that label's page.
	 */
	View.OnClickListener labelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Label label = (Label) view.getTag();
			Intent intent = new Intent();
			intent.putExtra("label_id", label.getId());
			intent.putExtra("label_name", label.getName());
			intent.setClass(MyAttentionDetailActivity.this,
					LabelAttentionActivity.class);
			startActivityForResult(intent, 0);
		}
	};

	/**
	 * The grid shows at most the first four favourites, but the title link passes the full list.
	 * For example, with 7 favourites the grid shows items 0 to 3, and MyFavActivity receives all
	 * 7. Nothing is attached when the list is empty, and onUserInfoLoaded hides the section in
	 * that case.
	 */
	private void showFavs() {
		final ArrayList<Cartoon> list_fav = userInfo.getList_fav();
		if (list_fav != null && list_fav.size() > 0) {

			SeriesGridBlackAdapter adapter = new SeriesGridBlackAdapter(this, DisplayUtil.getScreenWidth(this));

			final List<Cartoon> list = list_fav.size() <= 4 ? list_fav
					: list_fav.subList(0, 4);

			adapter.setData(list);
			favGrid.setAdapter(adapter);

			favGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					Cartoon serie = list.get(position);
					Intent intent = new Intent();
					// fetchUserInfo sets a cartoon id only for ids longer than 8 characters. Any
					// other favourite carries a video id and opens the video screen.
					if (serie.getCartoon_id() != null) {
						intent.putExtra("cartoon_id", serie.getCartoon_id());
						intent.setClass(MyAttentionDetailActivity.this,
								CartoonDetailActivity.class);
					} else {
						intent.putExtra("id", serie.getVideo_id());
						intent.setClass(MyAttentionDetailActivity.this,
								VideoDetailActivity.class);
					}
					startActivity(intent);
					StatService.onEvent(MyAttentionDetailActivity.this, "view_of_others_fav", serie.getName(), 1);
				}
			});
			findViewById(R.id.layout_fav_title).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(MyAttentionDetailActivity.this,
									MyFavActivity.class);
							intent.putExtra("list_fav", list_fav);
							startActivity(intent);
						}
					});
		}
	}

	/**
	 * Works like showFavs but caps the grid at five users. The title link passes the whole
	 * followed list to UserAttentionActivity.
	 */
	private void showAttentions() {
		final ArrayList<User2> list_attention = userInfo
				.getList_attention();
		if (list_attention != null && list_attention.size() > 0) {

			AttentionGridAdapter adapter = new AttentionGridAdapter(
					this);

			final List<User2> list = list_attention.size() <= 5 ? list_attention
					: list_attention.subList(0, 5);

			adapter.setData(list);
			attentionGrid.setAdapter(adapter);

			attentionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					User2 user = list.get(position);
					Intent intent = new Intent();
					intent.putExtra("uid", user.getUid());
					intent.setClass(MyAttentionDetailActivity.this,
							MyAttentionDetailActivity.class);
					// Opens a new instance of this same activity for the tapped user, so profiles
					// stack as the user browses.
					startActivity(intent);
				}
			});

			findViewById(R.id.layout_attention_title).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(MyAttentionDetailActivity.this,
									UserAttentionActivity.class);
							intent.putExtra("list_attention", list_attention);
							startActivity(intent);
						}
					});
		}
	}

	/**
	 * Started with no arguments, so params is empty and fetchUserInfo ignores it. Everything it
	 * needs comes from uid and the logged-in user.
	 */
	class UserInfoLoadTask extends AsyncTask<String, Void, User2> {
		@Override
		protected User2 doInBackground(String... params) {
			return fetchUserInfo(params);
		}

		@Override
		protected void onPostExecute(User2 result) {
			onUserInfoLoaded(result);
		}

		/**
		 * This runs on the background thread but assigns the userInfo field, which the UI thread
		 * then reads. If anything throws, userInfo is set to null and null is returned.
		 */
		protected User2 fetchUserInfo(String... params) {
			try {
				// An empty string is sent as login_uid when nobody is logged in.
				String login_uid = DongManApplication.currentUser==null ?"":DongManApplication.currentUser.getUid();
				String url = AppConstants2.USER_PAGE_API_URL + "&login_uid=" + login_uid + "&uid=" + uid;
				JSONObject json_result = NetworkUtil.getJsonObject(url, null, 10000);
				LogUtil.e("请求地址", url+"");

				// The field is assigned before parsing finishes, so a half-filled object is
				// visible until the catch resets it.
				userInfo = new User2();

				userInfo.setUid(uid);
				userInfo.setName(json_result.getString("nickname"));
				userInfo.setImage(json_result.getString("head_pic"));
				userInfo.setSex(json_result.getString("sex"));
				userInfo.setSign(json_result.getString("sign"));
				userInfo.setShow_like("1".equals(json_result
						.getString("show_like")));
				userInfo.setShow_comment("1".equals(json_result
						.getString("show_comment")));
				// is_focus is read as a number, and only 1 counts as followed.
				userInfo.setAttentioned(json_result.getInt("is_focus") == 1);
				userInfo.setHx_username(json_result
						.getString("hx_username"));

				if (json_result.has("like")) {
					ArrayList<Cartoon> list_fav = new ArrayList<Cartoon>();
					JSONArray json_favs = json_result.getJSONArray("like");
					for (int i = 0; i < json_favs.length(); i++) {

						JSONObject json_fav = json_favs.getJSONObject(i);
						Cartoon item = new Cartoon();
						String id = json_fav.getString("id");
						// longer ids belong to cartoons, shorter ones to videos
						if (id.length() > 8) {
							item.setCartoon_id(id);
							item.setLastup(json_fav.getString("update"));
						} else {
							item.setVideo_id(id);
							// For videos, "update" is read as an episode number. A non-integer
							// value leaves cur_num unset instead of dropping the profile.
							try{
							item.setCur_num(json_fav.getInt("update"));
							}catch(Exception e){
								
							}
						}

						item.setName(json_fav.getString("name"));
						item.setCover(json_fav.getString("cover"));
						// The raw "update" string is stored for both cartoons and videos, as well
						// as the kind-specific value set above.
						item.setUpdate(json_fav.getString("update"));

						list_fav.add(item);
					}
					userInfo.setList_fav(list_fav);
				}

				// A reply without "focus" leaves the followed list null, and onUserInfoLoaded then
				// hides that section.
				if (json_result.has("focus")) {
					ArrayList<User2> list_attention = new ArrayList<User2>();
					JSONArray json_attentions = json_result
							.getJSONArray("focus");
					for (int i = 0; i < json_attentions.length(); i++) {
						JSONObject json_attention = json_attentions
								.getJSONObject(i);
						User2 item = new User2();
						item.setUid(json_attention.getString("id"));
						item.setName(json_attention.getString("nickname"));
						item.setImage(json_attention.getString("head_pic"));
						item.setSex(json_attention.getString("sex"));
						list_attention.add(item);
					}
					userInfo.setList_attention(list_attention);
				}

				ArrayList<Label> list_label_video = new ArrayList<Label>();
				// "label" is read as a string and then parsed as an array. If the key is missing,
				// the catch drops the whole profile.
				JSONArray json_label_videos = new JSONArray(
						json_result.getString("label"));
				for (int i = 0; i < json_label_videos.length(); i++) {
					JSONObject item_label = json_label_videos.getJSONObject(i);
					Label label = new Label();
					// Any label missing "id" or "name" throws, and the catch below then discards
					// the whole profile, not just that label.
					label.setId(item_label.getString("id"));
					label.setName(item_label.getString("name"));
					list_label_video.add(label);
				}
				userInfo.setList_label(list_label_video);

			} catch (Exception e) {
				e.printStackTrace();
				// A reply that could not be read whole leaves no profile, as when none loaded.
				userInfo = null;
			}
			// Returns the field itself, so onUserInfoLoaded's result and userInfo are the same
			// object.
			return userInfo;
		}

		/**
		 * Runs on the UI thread. A null result leaves the page unfilled but still dismisses the
		 * loading dialog. bindUserInfo must run before the other steps, because it attaches the
		 * button handlers.
		 */
		protected void onUserInfoLoaded(User2 result) {
			if (result != null) {
				bindUserInfo();
				showLabels();
				if (result.getShow_comment()) {
					commentLayout.setVisibility(View.VISIBLE);
				} else {
					commentLayout.setVisibility(View.GONE);
				}
				boolean has_fav = false, has_attention = false;
				if (result.getList_fav() == null
						|| result.getList_fav().size() == 0) {
					favLayout.setVisibility(View.GONE);
				} else {
					has_fav = true;
					showFavs();
				}

				if (result.getList_attention() == null
						|| result.getList_attention().size() == 0) {
					attentionLayout.setVisibility(View.GONE);
				} else {
					has_attention = true;
					showAttentions();
				}

				// For example, if both the "like" and "focus" arrays are empty or missing, the
				// whole favourites-and-follows block is hidden and the bummer text is shown.
				if (!has_fav && !has_attention) {
					favConcernLayout.setVisibility(View.GONE);
					bummerView.setVisibility(View.VISIBLE);
				}

			}
			loadingDialog.dismiss();
		}

	}

	/**
	 * Takes the type string "1" or "2" as its only parameter and returns whether the server
	 * accepted the change.
	 */
	class AttentionToggleTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			return toggleAttention(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onToggleResult(result);
		}

		protected Boolean toggleAttention(String... params) {
			Boolean success;
			try {
				String type = params[0];
				// currentUser is not null-checked here. The button only starts this task for a
				// logged-in user, and any exception, including a null reply, turns into false
				// below.
				String url = AppConstants2.DO_FOCUS_API_URL + "&uid="
						+ DongManApplication.currentUser.getUid()
						+ "&accesskey="
						+ DongManApplication.currentUser.getAccesskey() + "&type="
						+ type + "&focus_uid=" + userInfo.getUid();
				JSONObject json_result = NetworkUtil.getJsonObject(url, null,
						10000);
				String flag = json_result.getString("flag");
				// Only a flag of exactly "1" counts as success. Any other value, or a missing key,
				// reports failure.
				success = "1".equals(flag);
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			return success;
		}

		protected void onToggleResult(Boolean result) {
			MyAttentionDetailActivity.this.loadingDialog.dismiss();
			if (result) {
				// The local flag is flipped instead of being re-read from the server, so it
				// assumes the request toggled the state it was sent for.
				userInfo.setAttentioned(!userInfo.isAttentioned());
				attentionButton
						.setText(userInfo.isAttentioned() ? "取消关注" : "关注");
				ToastUtil.makeText(MyAttentionDetailActivity.this,
						userInfo.isAttentioned() ? "关注成功" : "取消关注成功",
						Toast.LENGTH_SHORT).show();
				// The logged-in user's follow count changes by one locally. For example, a count
				// of 10 becomes 11 after a successful follow, or 9 after a successful unfollow.
				int focus_num;
				if(userInfo.isAttentioned()){
					focus_num = DongManApplication.currentUser.getFocus_num()+1;
				}else{
					focus_num = DongManApplication.currentUser.getFocus_num()-1;
				}
				DongManApplication.getInstance().updateFocusNum(focus_num);

			} else {
				// On failure the follow state and button stay as they were, but attentionChanged
				// remains true from the click.
				ToastUtil.makeText(MyAttentionDetailActivity.this, "操作失败，请重试",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
