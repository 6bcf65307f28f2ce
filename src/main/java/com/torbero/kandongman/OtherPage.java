/*
 * Shows another user's profile page. onCreate binds the views and click handlers, draws an
 * all-zero radar chart and, when a data connection exists, starts UserInfoTask, which fetches the
 * profile JSON off the UI thread into the shared userInfo field. Its onPostExecute then calls
 * fillUserViews and populateLabels, which fill the texts, histograms, avatar, radar values and tag
 * chips from userInfo. Most click handlers read userInfo, so they act fully only after that load
 * has set it. Following goes through AttentionTask, and actions that need a login go through a
 * confirm dialog whose result onActivityResult handles.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.torbero.chat.activity.ChatActivity;
import com.torbero.kandongman.group.MyGroup;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.torbero.view.RadarChart;
import com.sina.weibo.sdk.utils.LogUtil;
import com.torbero.entity.Cartoon;
import com.torbero.entity.User2;
import com.qualelio.view.HistogramView;
import com.torbero.kandongman.views.LoadingDialog;
import unnamed.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.NetworkUtil;
import unnamed.DisplayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.ChartEntry;
import unnamed.ChartData;
import unnamed.ChartDataSet;

/**
 * Expects the profile owner's id in the intent extra "uid". The page is filled once per creation
 * by a single UserInfoTask run.
 */
public class OtherPage extends BaseActivity {
	private TextView likeNumText;
	private TextView groupNumText;
	private TextView commentNumText;
	private TextView hintText;
	private LinearLayout labelFavLayout;
	private LinearLayout labelCommentLayout;
	private LinearLayout groupLayout;
	private ImageView initialImage;
	private TextView chatButton;
	private TextView followButton;
	private RelativeLayout gotoWebLayout;
	private View reportButton;
	private View blacklistButton;

	private ImageView avatarImage;
	private TextView nameText;
	private TextView signText;
	private TextView ageText;
	private ImageView menuButton;
	private View editLayout;
	private TextView fansText;
	private TextView focusText;
	private HistogramView carHistogram;
	private HistogramView hisHistogram;
	private HistogramView commentHistogram;

	private LoadingDialog loadingDialog;
	/**
	 * Comes from the "uid" extra. It goes into the request URL, is copied into userInfo, and is
	 * compared with the logged-in uid to hide the buttons that act on the user.
	 */
	private String targetUid;
	/**
	 * Stays null until UserInfoTask's background work creates it. That work runs on a worker
	 * thread, and UI handlers read the field afterwards.
	 */
	private User2 userInfo = null;

	/**
	 * Set only when the response holds a "like" array. Otherwise it stays null, and the favorites
	 * click passes a null extra.
	 */
	private ArrayList<Cartoon> favList;

	/**
	 * Session cache keyed by chat username. UserInfoTask only rewrites entries that already exist.
	 */
	private SharedPreferences sessionPrefs;
	private SharedPreferences.Editor sessionEditor;

	private RadarChart radarChart;

	String[] labelNames = null;
	private ScrollView scrollView;

	/**
	 * Taken from the response's "needQa" key. When true, the radar chart keeps zero values and
	 * gotoWebLayout is shown.
	 */
	private boolean needQa = false;

	/**
	 * Tags the login confirm dialog started by showLoginPrompt so that onActivityResult can
	 * recognise its result.
	 */
	public static int loginRequestCode = 13;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read first so that the own-profile check further down and the later request can use it.
		targetUid = getIntent().getStringExtra("uid");

		setContentView(R.layout.activity_other_page);
		loadingDialog = new LoadingDialog(OtherPage.this);
		initialImage = (ImageView) findViewById(R.id.initial);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		nameText = (TextView) findViewById(R.id.item_name);
		signText = (TextView) findViewById(R.id.item_sign);
		avatarImage = (ImageView) findViewById(R.id.item_img);
		menuButton = (ImageView) findViewById(R.id.bt_menu);
		editLayout = (LinearLayout) findViewById(R.id.layout_edit);
		blacklistButton = (TextView) findViewById(R.id.set_to_black);
		reportButton = (TextView) findViewById(R.id.report);
		followButton = (TextView) findViewById(R.id.go_chates);
		gotoWebLayout = (RelativeLayout) findViewById(R.id.layout_goto_web);
		groupLayout = (LinearLayout) findViewById(R.id.layout_group);
		labelFavLayout = (LinearLayout) findViewById(R.id.layout_label_fav);
		labelCommentLayout = (LinearLayout) findViewById(R.id.layout_label_comment);

		groupNumText = (TextView) findViewById(R.id.tv_group);
		likeNumText = (TextView) findViewById(R.id.tv_fav);

		commentNumText = (TextView) findViewById(R.id.tv_comment);

		// Toggles the menu panel, then shows the blacklist button unless this user's chat username
		// is already in the chat SDK's blacklist. A null list also shows it. Any exception from
		// the lookup is caught and printed, and the panel toggle still stands.
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (editLayout.isShown()) {
					editLayout.setVisibility(View.GONE);
				} else {
					editLayout.setVisibility(View.VISIBLE);

				}
				try {
					List<String> black_list = EMContactManager.getInstance()
							.getBlackListUsernames();
					if (black_list != null) {
						if (!black_list
								.contains(userInfo.getHx_username()))
							blacklistButton.setVisibility(View.VISIBLE);
						else
							blacklistButton.setVisibility(View.GONE);
					} else
						blacklistButton.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Blacklists the user's chat username through the contact manager, passing false as the
		// second argument. The toast appears only if no EaseMobException is thrown, but the panel
		// closes in both cases.
		blacklistButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				try {
					EMContactManager.getInstance().addUserToBlackList(
							userInfo.getHx_username(), false);
					ToastUtil.makeText(OtherPage.this, "拉黑成功",
							Toast.LENGTH_LONG).show();
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				editLayout.setVisibility(View.GONE);
			}
		});
		// Reporting needs a logged-in user. The whole userInfo object goes to ReportActivity as
		// the "user" extra.
		reportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (DongManApplication.currentUser != null) {
					editLayout.setVisibility(View.GONE);
					Intent intent = new Intent();
					intent.setClass(OtherPage.this, ReportActivity.class);
					intent.putExtra("user", userInfo);
					startActivity(intent);
				} else {
					ToastUtil.makeText(OtherPage.this, "您还没有登录哦",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// Tapping the scrolling content closes the menu panel.
		scrollView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				editLayout.setVisibility(View.GONE);
			}
		});
		ageText = (TextView) findViewById(R.id.item_year);
		fansText = (TextView) findViewById(R.id.fans);
		chatButton = (TextView) findViewById(R.id.go_chat);

		focusText = (TextView) findViewById(R.id.attenyion);

		// On your own profile, the menu, follow and chat buttons are hidden. INVISIBLE keeps their
		// layout space, so the header does not shift.
		if (DongManApplication.currentUser != null
				&& DongManApplication.currentUser.getUid().equals(targetUid)) {
			menuButton.setVisibility(View.INVISIBLE);
			followButton.setVisibility(View.INVISIBLE);
			chatButton.setVisibility(View.INVISIBLE);
		}
		// The three histograms share one colour, a horizontal orientation and no animation.
		// fillUserViews later feeds them progress values.
		carHistogram = (HistogramView) findViewById(R.id.hv_car);
		carHistogram.setRateBackgroundColor("#ff7900");
		carHistogram.setOrientation(LinearLayout.HORIZONTAL);
		carHistogram.setAnim(false);

		hisHistogram = (HistogramView) findViewById(R.id.hv_his);
		hisHistogram.setRateBackgroundColor("#ff7900");
		hisHistogram.setOrientation(LinearLayout.HORIZONTAL);
		hisHistogram.setAnim(false);

		commentHistogram = (HistogramView) findViewById(R.id.hv_comment);
		commentHistogram.setRateBackgroundColor("#ff7900");
		commentHistogram.setOrientation(LinearLayout.HORIZONTAL);
		commentHistogram.setAnim(false);

		// Checks run in this order: not logged in opens the login prompt; an empty chat username
		// shows a toast; a profile that has not loaded does nothing; your own uid shows a toast.
		// Otherwise ChatActivity opens with the uid, the chat username and the nickname.
		chatButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (DongManApplication.currentUser == null) {
					showLoginPrompt();
				} else if ("".equals(DongManApplication.currentUser
						.getHx_username())) {
					ToastUtil.makeText(OtherPage.this, "登陆聊天服务器失败，请尝试重新登陆",
							Toast.LENGTH_SHORT).show();
				} else if (userInfo == null) {
					return;
				} else if (DongManApplication.currentUser.getUid().equals(
						userInfo.getUid())) {
					ToastUtil.makeText(OtherPage.this, "您不能和自己聊天哦！",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(OtherPage.this,
							ChatActivity.class);
					intent.putExtra("uId", userInfo.getUid());

					intent.putExtra("userId", userInfo.getHx_username());
					intent.putExtra("nickname", userInfo.getName());

					startActivity(intent);
				}
			}
		});
		// Opens the group list in others-mode via "is_others", and only once the profile has
		// loaded.
		groupLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfo != null) {
					Intent intent = new Intent();
					intent.putExtra("uid", userInfo.getUid());
					intent.setClass(OtherPage.this, MyGroup.class);
					intent.putExtra("is_others", true);
					startActivity(intent);
				}
			}
		});
		// Unlike the other entries, this one does not check userInfo. It passes favList as it
		// currently is, which may be null.
		labelFavLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("list_fav", favList);
				intent.setClass(OtherPage.this, MyFavActivity.class);
				startActivity(intent);
			}
		});
		labelCommentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfo != null) {
					Intent intent = new Intent();
					intent.putExtra("uid", userInfo.getUid());
					intent.setClass(OtherPage.this, MyComment.class);
					intent.putExtra("uname", userInfo.getName());
					startActivity(intent);
				}
			}
		});
		findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// This styled dialog replaces the one created earlier. It is the instance that both tasks
		// show and dismiss.
		loadingDialog = new LoadingDialog(OtherPage.this, R.style.loading_dialog);
		// Without a connection the page only shows a toast and never loads, so the views stay
		// empty and the chart stays at zero.
		if (NetworkUtil.dataConnected(OtherPage.this)) {
			loadingDialog.show();
			new UserInfoTask().execute();
		} else
			ToastUtil.makeText(this,
					getResources().getString(R.string.no_network), Toast.LENGTH_SHORT)
					.show();

		// Draws the chart with six zero values and a white inner web, so it has shape before any
		// data arrives. fillUserViews redraws it with real values.
		setupRadarChart();
		int color_inner = Color.rgb(255, 255, 255);
		setChartData(color_inner, true);
		// Counts one analytics event per page opening.
		StatService.onEvent(this, "count_of_other_homepage", "V他人主页打开次数", 1);
	}

	/**
	 * Sizes the chart as a square of four fifths of the screen width. For example, a 1080 px wide
	 * screen gives 1080 * 4 / 5 = 864, so the chart is 864×864. The layout params are changed in
	 * place, and the cast requires the chart's parent to be a FrameLayout.
	 */
	private void setupRadarChart() {
		radarChart = (RadarChart) findViewById(R.id.chart1);
		radarChart.setWebLineWidth(1.5f);
		radarChart.setWebLineWidthInner(0.75f);
		radarChart.setWebAlpha(100);
		radarChart.setDrawYValues(false);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) radarChart.getLayoutParams();
		int w_main = DisplayUtil.getScreenWidth(OtherPage.this);
		params.width = w_main * 4 / 5;
		params.height = w_main * 4 / 5;
		radarChart.getXLabels().setTextSize(18);
		radarChart.getXLabels().setTextColor(Color.parseColor("#ff7900"));
		radarChart.getYLabels().setLabelCount(6);
		radarChart.highlightValues(null);
		radarChart.setRotationAngle(1f);
	}

	/**
	 * The order matters: index i here labels the entry with x-index i in setChartData. That maps
	 * to ran, zhai, fu, rou, hei and meng in turn.
	 */
	private String[] categoryLabels = { "燃", "宅", "腐", "肉", "黑", "萌" };

	/**
	 * Builds six radar entries. They are all zero on the first draw or when needQa is set.
	 * Otherwise they are parsed from userInfo's six score strings, and a non-numeric string makes
	 * Float.parseFloat throw out of this method.
	 */
	public void setChartData(int color_inner, boolean first) {

		int cnt = categoryLabels.length;
		ArrayList<ChartEntry> yVals1 = new ArrayList<ChartEntry>();
		if (first) {
			for (int i = 0; i < cnt; i++) {
				yVals1.add(new ChartEntry(0f, i));
			}
		} else {
			if (needQa) {
				for (int i = 0; i < cnt; i++) {
					yVals1.add(new ChartEntry(0f, i));
				}
			} else {
				yVals1.add(new ChartEntry(Float.parseFloat(userInfo.getRan()), 0));
				yVals1.add(new ChartEntry(Float.parseFloat(userInfo.getZhai()), 1));
				yVals1.add(new ChartEntry(Float.parseFloat(userInfo.getFu()), 2));
				yVals1.add(new ChartEntry(Float.parseFloat(userInfo.getRou()), 3));
				yVals1.add(new ChartEntry(Float.parseFloat(userInfo.getHei()), 4));
				yVals1.add(new ChartEntry(Float.parseFloat(userInfo.getMeng()), 5));
			}
		}
		ArrayList<String> xVals = new ArrayList<String>();
		for (int i = 0; i < cnt; i++) {
			// The modulo never wraps, because cnt equals the label count.
			xVals.add(categoryLabels[i % categoryLabels.length]);
		}
		// create a dataset and give it a type
		ChartDataSet set1 = new ChartDataSet(yVals1, "Set 1");
		set1.setColor(ColorTemplate.e[0]);
		set1.setLineWidth(2f);
		set1.setDrawFilled(false);
		ArrayList<ChartDataSet> sets = new ArrayList<ChartDataSet>();
		sets.add(set1);

		ChartData data = new ChartData(xVals, sets);
		radarChart.setData(data);
		// The inner web colour changes per call: white on the first draw, then blue or red by sex
		// from fillUserViews.
		radarChart.setWebColorInner(color_inner);
		radarChart.invalidate();
	}

	/**
	 * Writes the three counts first. The rest of the page, including the follow handler, is filled
	 * only when group_num is non-empty, because group_num comes from optString and may be "".
	 */
	private void fillUserViews() {
		likeNumText.setText(userInfo.getLike_num() + "");
		groupNumText.setText(userInfo.getGroup_num() + "");
		commentNumText.setText(userInfo.getComment_num() + "");
		if (userInfo != null && userInfo.getGroup_num() != null
				&& !userInfo.getGroup_num().equals("")) {
			// Each histogram divides its count by its own scale. For example, group_num "5" gives
			// 0.5, like_num 15 gives 15 / 30.0 = 0.5, and comment_num 25 gives 25 / 50.0 = 0.5.
			double group_num = Double.parseDouble(userInfo.getGroup_num())
					/ 10.0;
			carHistogram.setProgress(group_num);

			double fav_num = userInfo.getLike_num()
					/ 30.0;
			hisHistogram.setProgress(fav_num);

			double comment_num = userInfo.getComment_num()
					/ 50.0;
			commentHistogram.setProgress(comment_num);

			// The follow handler is attached only here, so the follow button does nothing until a
			// profile with a group_num has loaded.
			followButton
					.setText(userInfo.isAttentioned() ? "取消关注" : "关注");
			followButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					StatService.onEvent(OtherPage.this, "count_of_care",
							"点击关注的次数", 1);
					if (DongManApplication.currentUser == null) {
						showLoginPrompt();
					} else if (DongManApplication.currentUser.getUid().equals(
							userInfo.getUid())) {
						ToastUtil.makeText(OtherPage.this, "您不能关注自己哦！",
								Toast.LENGTH_SHORT).show();
					} else {
						loadingDialog.show();
						// The type sent tells the server which action to take: "2" unfollows a
						// followed user and "1" follows. Only a follow counts the extra analytics
						// event.
						if (userInfo.isAttentioned()) {
							new AttentionTask().execute("2");
						} else {
							new AttentionTask().execute("1");
							StatService.onEvent(OtherPage.this,
									"count_of_attention_click", "点击关注某人", 1);
						}
					}
				}
			});
			signText.setText(userInfo.getSign());
			nameText.setText(userInfo.getName());
			fansText.setText("粉丝:" + userInfo.getFans_());
			focusText.setText("关注:" + userInfo.getFocus_num());
			ageText.setText(userInfo.getAge() + "岁");
			// getSex() is used directly as an array index, so it must stay within the bounds of
			// GENDER_AVATARS.
			avatarImage.setBackgroundResource(AppConstants.GENDER_AVATARS[userInfo
					.getSex()]);
			// Sex 1 gives a blue inner web, and any other value gives red.
			int color_inner;
			if (1 == userInfo.getSex())
				color_inner = Color.rgb(0, 0, 255);
			else
				color_inner = Color.rgb(255, 0, 0);
			ImageLoader.getInstance().displayImage(userInfo.getImage(),
					avatarImage);
			// optString gives "" for a missing key, so in that case the badge image stays hidden.
			if (!userInfo.getSuperscript().equals("")) {
				initialImage.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(
						userInfo.getSuperscript(), initialImage);
			}

			// Redraws the radar with the real scores. If needQa is set, the zero values stay.
			setChartData(color_inner, false);
		}
	}

	/**
	 * Rebuilds the tag chips from userInfo's tag list. Sex 1 gets white text on light blue, and
	 * any other value gets white on orange. The container is cleared first so that a rebuild does
	 * not duplicate chips. An empty or null list shows one grey "暂无" placeholder with no click
	 * handler.
	 */
	private void populateLabels() {
		int text_color;
		int text_bg;
		View layout_labels_video = findViewById(R.id.layout_labels_video);
		if (userInfo.getSex() == 1) {
			text_color = Color.parseColor("#ffffff");
			text_bg = Color.parseColor("#85C3FD");
		} else {
			text_color = Color.parseColor("#ffffff");
			text_bg = Color.parseColor("#ff7900");
		}
		LinearLayout container_labels_video = (LinearLayout) layout_labels_video
				.findViewById(R.id.container_labels_video);
		LinearLayout.LayoutParams lp_v = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp_v.setMargins(6, 0, 6, 0);

		container_labels_video.removeAllViews();
		if (userInfo.getList_label_video() == null
				|| userInfo.getList_label_video().size() == 0) {
			TextView item = new TextView(this);
			// The padding is in raw pixels: 24 left and right, 8 top and bottom.
			item.setPadding(12 * 2, 8, 12 * 2, 8);
			item.setLayoutParams(lp_v);
			item.setTextColor(getResources().getColor(R.color.color_item_txt_dark));
			item.setText("暂无");
			item.setTextSize(14);
			container_labels_video.addView(item);
		} else {
			for (int i = 0; i < userInfo.getList_label_video().size(); i++) {
				TextView item = new TextView(this);
				item.setPadding(12 * 2, 8, 12 * 2, 8);
				item.setLayoutParams(lp_v);
				item.setText(userInfo.getList_label_video().get(i));
				item.setTextColor(text_color);
				item.setBackgroundColor(text_bg);
				item.setTextSize(14);
				container_labels_video.addView(item);
				// The tag text is stored on the view so that the shared labelClickListener knows
				// which tag was tapped.
				item.setTag(userInfo.getList_label_video().get(i));
				item.setOnClickListener(labelClickListener);
			}
		}
	}

	/**
	 * Opens the tag page for the tapped chip. It uses request code 0, which onActivityResult does
	 * not act on.
	 */
	View.OnClickListener labelClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String label = (String) v.getTag();
			Intent intent = new Intent();
			intent.putExtra("label_name", label);
			intent.setClass(OtherPage.this, LabelAttentionActivity.class);
			startActivityForResult(intent, 0);
		}
	};

	/**
	 * Loads the profile. The URL carries login_uid (empty when no one is logged in) and the target
	 * uid, with a timeout argument of 10000. Every exception is caught, so the returned userInfo
	 * can be null, or partly filled if parsing fails after it was created.
	 */
	class UserInfoTask extends AsyncTask<String, Void, User2> {

		@Override
		protected User2 doInBackground(String... arg0) {
			try {
				sessionPrefs = OtherPage.this.getSharedPreferences(
						"preferences_session_users", Context.MODE_PRIVATE);
				String login_uid = "";
				if (DongManApplication.currentUser != null) {
					login_uid = DongManApplication.currentUser.getUid();
				}
				String url = AppConstants2.USER_PAGE_API_URL + "&login_uid=" + login_uid
						+ "&uid=" + targetUid;
				JSONObject json = NetworkUtil.getJsonObject(url, null, 10000);
				LogUtil.e("请求地址", url + "");
				// This is read before userInfo is created. If the key is missing, the exception
				// leaves userInfo null (on a first load), so onPostExecute shows nothing and only
				// dismisses the loading dialog.
				needQa = json.getBoolean("needQa");

				userInfo = new User2();
				userInfo.setUid(targetUid);
				userInfo.setName(json.getString("nickname"));
				userInfo.setImage(json.getString("head_pic"));
				userInfo.setSex(json.getString("sex"));
				userInfo.setAge(json.getInt("age"));
				userInfo.setSign(json.getString("sign"));
				// Only the string "1" turns these visibility flags on.
				userInfo.setShow_like("1".equals(json.getString("show_like")));
				userInfo.setShow_comment("1".equals(json
						.getString("show_comment")));
				// An is_focus value of 1 means the viewer already follows this user, which sets
				// the follow button's label.
				int temp = json.getInt("is_focus");
				if (temp == 1) {
					userInfo.setAttentioned(true);
				} else {
					userInfo.setAttentioned(false);
				}
				userInfo.setSuperscript(json.optString("superscript"));
				userInfo.setHx_username(json.getString("hx_username"));
				userInfo.setFocus_num(json.getInt("focus_num"));
				userInfo.setHx_username(json.getString("hx_username"));
				userInfo.setHei(json.getString("hei"));
				userInfo.setMeng(json.getString("meng"));
				userInfo.setZhai(json.getString("zhai"));
				userInfo.setFu(json.getString("fu"));
				userInfo.setRan(json.getString("ran"));
				userInfo.setRou(json.getString("rou"));
				userInfo.setFans_(json.getString("fans"));
				userInfo.setGroup_num(json.optString("group_num"));
				userInfo.setLike_num(json.optInt("like_num"));
				userInfo.setComment_num(json.optInt("comments_num"));

				// refresh the cached session entry only if this user is already stored
				if (!"".equals(sessionPrefs.getString(json
						.getString("hx_username"), ""))) {
					sessionEditor = sessionPrefs.edit();
					sessionEditor.putString(json.getString("hx_username"), json
							.getString("nickname")
							+ "######"
							+ json.getString("head_pic")
							+ "######"
							+ json.getString("id")
							+ "######"
							+ json.getInt("sex")
							+ "######"
							+ json.optString("superscript"));
					sessionEditor.commit();
				}
				if (json.has("like")) {
					// 收藏
					favList = new ArrayList<Cartoon>();
					JSONArray json_favs = json.getJSONArray("like");
					for (int k = 0; k < json_favs.length(); k++) {
						JSONObject json_fav = json_favs.getJSONObject(k);
						Cartoon item = new Cartoon();
						String id = json_fav.getString("id");
						// The length of id chooses the kind of item. An id longer than 8
						// characters is a cartoon, and its "update" is stored as a string;
						// "123456789" is a cartoon. Shorter ids are videos, and "update" is parsed
						// as an int; "4521" is a video. A non-integer update is silently ignored.
						if (id.length() > 8) {
							item.setCartoon_id(id);
							item.setLastup(json_fav.getString("update"));
						} else {
							item.setVideo_id(id);
							try {
								item.setCur_num(json_fav.getInt("update"));
							} catch (Exception e) {
							}
						}
						item.setName(json_fav.getString("name"));
						item.setCover(json_fav.getString("cover"));

						item.setUpdate(json_fav.getString("update"));
						favList.add(item);
					}
					userInfo.setList_fav(favList);
				}

				if (json.has("focus")) {
					// 关注列表（关注了哪些人）
					ArrayList<User2> list_attention = new ArrayList<User2>();
					JSONArray json_attentions = json.getJSONArray("focus");
					for (int j = 0; j < json_attentions.length(); j++) {
						JSONObject json_attention = json_attentions
								.getJSONObject(j);
						User2 item = new User2();
						item.setUid(json_attention.getString("id"));
						item.setName(json_attention.getString("nickname"));
						item.setImage(json_attention.getString("head_pic"));
						item.setSex(json_attention.getString("sex"));
						list_attention.add(item);
					}
					userInfo.setList_attention(list_attention);
				}

				// "tips" is read as a string and then parsed as a JSON array. If it is missing or
				// malformed, the tag list stays unset, and populateLabels then shows the
				// placeholder.
				ArrayList<String> list_label_video = new ArrayList<String>();
				JSONArray json_label_videos = new JSONArray(json
						.getString("tips"));
				for (int j = 0; j < json_label_videos.length(); j++) {
					list_label_video.add(json_label_videos.getString(j));
				}

				userInfo.setList_label_video(list_label_video);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return userInfo;
		}

		@Override
		protected void onPostExecute(User2 result) {
			// The dialog is dismissed on every outcome. A null result leaves the page unfilled.
			loadingDialog.dismiss();
			if (result != null) {
				// When needQa is set, the goto-web block is shown and its goto_text child is
				// hidden.
				if (needQa) {
					gotoWebLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.goto_text).setVisibility(View.GONE);
				}
				fillUserViews();
				populateLabels();
			}
		}
	}

	/**
	 * Sends one follow or unfollow request. Success means the response's "flag" equals "1". Any
	 * exception, such as a network failure or a missing key, counts as failure.
	 */
	class AttentionTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean flag = false;
			try {
				String type = params[0];
				String url = AppConstants2.DO_FOCUS_API_URL + "&uid="
						+ DongManApplication.currentUser.getUid() + "&accesskey="
						+ DongManApplication.currentUser.getAccesskey()
						+ "&type=" + type + "&focus_uid=" + userInfo.getUid();
				JSONObject json = NetworkUtil.getJsonObject(url, null, 10000);
				String f = json.getString("flag");
				if ("1".equals(f)) {
					flag = true;
				} else {
					flag = false;
				}
			} catch (Exception e) {
				flag = false;
				e.printStackTrace();
			}
			return flag;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			loadingDialog.dismiss();
			if (result) {
				// On success, flips the local follow state and updates the button and toast to
				// match. It then shifts the app-wide follow count by one; for example, 10 becomes
				// 11 after a follow, or 9 after an unfollow.
				userInfo.setAttentioned(!userInfo.isAttentioned());
				followButton.setText(userInfo.isAttentioned() ? "取消关注" : "关注");
				ToastUtil.makeText(OtherPage.this,
						userInfo.isAttentioned() ? "关注成功" : "取消关注成功",
						Toast.LENGTH_SHORT).show();
				DongManApplication.getInstance().updateFocusNum(
						userInfo.isAttentioned() ? DongManApplication.currentUser
								.getFocus_num() + 1
								: DongManApplication.currentUser.getFocus_num()
										- 1);
			} else {
				ToastUtil.makeText(OtherPage.this, "操作失败，请重试",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Asks the confirm dialog for a login decision. The dialog's result comes back to
	 * onActivityResult under loginRequestCode.
	 */
	private void showLoginPrompt() {
		Intent intent = new Intent();
		intent.setClass(OtherPage.this, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您还没有登录哦~请先登录…");
		intent.putExtra("title", "登录提示");
		intent.putExtra("commit", "立即登录");
		intent.putExtra("cancel", "我再看看");
		startActivityForResult(intent, loginRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request code together with result code RESULT_CONFIRM from the confirm dialog opens the
		// login screen. Any other result does nothing.
		if (requestCode == loginRequestCode && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
			Intent intent = new Intent();
			intent.setClass(OtherPage.this, LoginActivity.class);
			startActivity(intent);
		}
	}
}
