/*
 * Shows one comic's detail screen. onCreate takes the cartoon id from the launching intent or from
 * saved state, shows a loading dialog and starts CartoonDetailTask, whose result arrives through
 * detailHandler. A non-null Cartoon is bound to the text views, cover, episode grids, favourite
 * state, reading history and the strip of users watching now. Favourite, share, download and read
 * all use that shared cartoon field, so they do nothing, or show a toast, until it arrives.
 * Reading goes through startReading and openReader, which either resume the saved history record
 * or open the first available episode. onResume re-reads history and favourite state.
 */
package com.torbero.kandongman;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.entity.Cartoon;
import com.torbero.entity.ComicPage;
import com.torbero.entity.Episode;
import com.torbero.entity.ShareInfo;
import com.torbero.entity.User2;
import com.torbero.kandongman.adapter.EpisodeAdapter2;
import com.torbero.kandongman.views.UnScrollableGridView;
import com.torbero.kandongman.views.LoadingDialog;
import com.sina.weibo.sdk.api.ImageObject;

import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.CartoonDetailTask;
import unnamed.DisplayUtil;
import unnamed.FavoriteStore;
import unnamed.HistoryDao;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import unnamed.ToastUtil;

public class CartoonDetailActivity extends BaseActivity {
	/**
	 * Request code for the login confirmation started by confirmLogin; onActivityResult compares
	 * against it to decide whether to open LoginActivity.
	 */
	public static int loginRequestCode = 130; // 登录请求代码

	/**
	 * Containers for the three episode sections; bindSeries hides a container when its list is
	 * empty.
	 */
	private RelativeLayout layoutHua, layoutJuan, layoutFanwai;
	private UnScrollableGridView gridHua, gridJuan, gridFanwai;  //分别是话，卷，和剩下的
	private EpisodeAdapter2 huaAdapter, juanAdapter, fanwaiAdapter;
	private LoadingDialog loadingDialog;
	/**
	 * Set after the first pre-draw pass has compared the short and long description heights. The
	 * listener stays registered, so this flag is what makes the comparison run only once.
	 */
	private boolean descMeasured = false;
	private FavoriteStore favoriteDao;
	/**
	 * Mirrors whether the favourite store holds this cartoon. refreshFavState sets it from the
	 * store and the favourite click flips it.
	 */
	private boolean favored = false;
	private HistoryDao readRecordDao;
	/**
	 * Last reading position loaded by refreshHistory, or null if this cartoon was never read.
	 * startReading resumes from it and openReader reads its landscape flag.
	 */
	private ComicPage readRecord;

	/**
	 * When true, goBack opens MainActivity before finishing this screen.
	 */
	private boolean fromShortCuts;

	private HorizontalScrollView watchUserScroll; // 同时在看滑动
	private ViewGroup watchUserLayout;
	private ArrayList<User2> watchUsers;
	/**
	 * Pixel width of one watch-user item, visible width of the scroll view, and the first user
	 * index loadWatchAvatars has not yet passed; that index only moves forward.
	 */
	private int watchItemWidth;
	private int watchScrollWidth;
	private int watchLoadedIndex;

	private AlertDialog confirmDialog;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private String cartoonId;
	private Cartoon cartoon; //这个是最终查询出来的Cartoon对象，其他的id什么都是为了这个服务的
	private TextView artistView, nameView, scoreView, huaCommentView,
			juanCommentView, fanwaiCommentView, updateCurView, historyTipView,
			updateTimeView;
	private ImageView videoPicView, topBackView, favButton, moreButton,
			shareButton;
	private Button playButton, downloadButton;

	private FrameLayout descLayout;
	private TextView shortDescView, longDescView;
	private DisplayMetrics displayMetrics;

	/**
	 * Runs handleMessage on the looper of the thread that built the activity. The message object
	 * is the loaded Cartoon, or null on failure.
	 */
	@SuppressLint("HandlerLeak")
	private Handler detailHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The field is overwritten even with null, so a failed load leaves the screen unbound
			// and the null-checking buttons inert.
			cartoon = (Cartoon) msg.obj;
			if (cartoon != null) {  //这里给cartoon的各个属性都塞值了，绑定的时候直接获取的
				// bindSeries must run before the other steps, which also read the cartoon field;
				// setupWatchUsers dereferences it without a check.
				bindSeries(cartoon);
				refreshFavState();
				refreshHistory();
				setupWatchUsers();
			} else {
				ToastUtil.makeText(CartoonDetailActivity.this, getResources()
						.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			}
			// Closes the dialog shown in onCreate on both the success and the failure path.
			loadingDialog.dismiss();
		}
	};
	/**
	 * One listener serves every clickable view and dispatches on view id. A new Intent is built
	 * per click and filled only by the branches that start an activity.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
				case R.id.top_back:
					goBack();
					break;
				case R.id.bt_share:
					// Sharing needs a data connection and a loaded cartoon. onActivityResult only
					// reacts to loginRequestCode, so the request code 0 result is ignored.
					if (NetworkUtil.dataConnected(CartoonDetailActivity.this)) {
						if (cartoon == null) {
							ToastUtil.makeText(CartoonDetailActivity.this, "请刷新页面", Toast.LENGTH_SHORT).show();
						} else {
							intent.setClass(CartoonDetailActivity.this,
									ShareActivity.class);
							ShareInfo share = new ShareInfo();
							share.setId(cartoon.getCartoon_id());
							share.setTitle(cartoon.getName());
							// The template holds empty title marks 《》, which are replaced by the
							// name inside marks; a cartoon named X yields 《X》 in the summary.
							String summary = "我在“猫团动漫”观看《》，最新最全漫画合集，小伙伴们快来看看吧~ #动漫同好，从此团聚# "
									.replace("《》", "《" + cartoon.getName()
											+ "》");
							share.setSummary(summary);
							share.setImg_url(cartoon.getCover());
							share.setRedirect_url("http://comics.example/?m=Share&a=bookShare&id=" + cartoon.getCartoon_id());
							share.setType(1);
							intent.putExtra("share", share);
							startActivityForResult(intent, 0);
						}
					} else {
						ToastUtil.makeText(CartoonDetailActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.bt_fav:
					if (cartoon != null) {
						// The icon and flag change before the store call. Removal always shows a
						// toast; adding shows one only when updateOrInsert returns a positive
						// count.
						if (favored) {
							favButton.setImageResource(R.drawable.list_button_off);
							favored = false;
							favoriteDao.delete(cartoon.getCartoon_id());
							ToastUtil.makeText(CartoonDetailActivity.this, "取消收藏："
									+ cartoon.getName(), Toast.LENGTH_SHORT)
									.show();
						} else {
							StatService.onEvent(CartoonDetailActivity.this,
									"fav_single_cartoon", cartoon.getName(), 1);
							// The preference defaults to true, so the one-time usage event fires
							// on the first favourite on this install; commit then stores false.
							if (prefs.getBoolean("first_cartoon_fav", true)) {
								StatService.onEvent(CartoonDetailActivity.this,
										"fav_cartoon_users", "使用漫画收藏的用户数量", 1);
								prefsEditor = prefs.edit();
								prefsEditor.putBoolean("first_cartoon_fav",
										false);
								prefsEditor.commit();
							}
							favButton.setImageResource(R.drawable.list_button_on);
							favored = true;
							if (favoriteDao.updateOrInsert(cartoon) > 0) {
								ToastUtil.makeText(CartoonDetailActivity.this,
										"添加收藏：" + cartoon.getName(), Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;
				case R.id.video_pic:
				case R.id.bt_play:
					if (NetworkUtil.dataConnected(CartoonDetailActivity.this)) {
						// confirmMobileData starts true, so the first read on a non-Wi-Fi
						// connection asks first. Choosing continue clears it for the rest of this
						// activity instance; it is not saved in onSaveInstanceState.
						if (confirmMobileData && !NetworkUtil.isWifi(CartoonDetailActivity.this)) {
							showMobileDataDialog("",
									"您正在使用2G/3G网络流量阅读，\n是否继续阅读？");
						} else {
							startReading();
						}
					} else {
						ToastUtil.makeText(CartoonDetailActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.bt_download:
					if (cartoon != null) {
						intent.putExtra("series", cartoon);
						intent.setClass(CartoonDetailActivity.this,
								SelectDownloadCartoonActivity.class);
						startActivity(intent);
					}
					break;
				// Clicking the arrow reuses the description cases by passing whichever description
				// view is showing, so the expand and collapse logic lives only in those two cases.
				case R.id.bt_more:
					if (longDescView.getVisibility() == View.VISIBLE) {
						onClick(longDescView);
					} else {
						onClick(shortDescView);
					}
					break;
				case R.id.tv_desc_short:
					shortDescView.setVisibility(View.GONE);
					longDescView.setVisibility(View.VISIBLE);
					moreButton.setImageResource(R.drawable.shrink);
					break;
				case R.id.tv_desc_long:
					shortDescView.setVisibility(View.VISIBLE);
					longDescView.setVisibility(View.GONE);
					moreButton.setImageResource(R.drawable.expansion);
					break;
				case R.id.last_update_fanwai:
				case R.id.last_update_juan:
				case R.id.last_update_hua:
					// Opens the comment list with cartoonId from the intent rather than the loaded
					// cartoon, so it does not depend on the detail task having finished.
					if (NetworkUtil.dataConnected(CartoonDetailActivity.this)) {
						intent.setClass(CartoonDetailActivity.this, CommentList.class);
						intent.putExtra("id", cartoonId);
						intent.putExtra("comment_type", "book");
						startActivity(intent);
						StatService.onEvent(CartoonDetailActivity.this, "count_of_cartoon_comment", "漫画详情页评论点击次数", 1);
					} else {
						ToastUtil.makeText(CartoonDetailActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
	private boolean confirmMobileData = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.activity_cartoon_detail);
		// A recreated activity restores the id and shortcut flag under the same keys
		// onSaveInstanceState writes; a fresh start reads them from the intent.
		if (savedInstanceState == null) {
			cartoonId = getIntent().getStringExtra("cartoon_id");
			fromShortCuts = getIntent().getBooleanExtra(
					"from_short_cuts_cartoon", false);
		} else {
			cartoonId = savedInstanceState.getString("cartoon_id");
			fromShortCuts = savedInstanceState
					.getBoolean("from_short_cuts_cartoon");
		}
		// initViews creates loadingDialog and the views that bindClicks and the next line use, so
		// it must come first.
		initViews();
		bindClicks();
		loadingDialog.show();
		// favoriteDao and readRecordDao are created after the task starts, and the handler needs
		// both through refreshFavState and refreshHistory, so they must exist before its message
		// is handled.
		new CartoonDetailTask(this, detailHandler, cartoonId).execute();//直接搞了一个异步请求;
		favoriteDao = new FavoriteStore(this);
		readRecordDao = new HistoryDao(this);
		StatService.onEvent(this, "count_of_left_cartoon", "V侧边栏漫画点击次数", 1);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("cartoon_id", cartoonId);
		outState.putBoolean("from_short_cuts_cartoon", fromShortCuts);
		super.onSaveInstanceState(outState);
	}

	private void bindClicks() {
		shortDescView.setOnClickListener(clickListener);
		longDescView.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);
		topBackView.setOnClickListener(clickListener);
		favButton.setOnClickListener(clickListener);
		shareButton.setOnClickListener(clickListener);
		playButton.setOnClickListener(clickListener);
		downloadButton.setOnClickListener(clickListener);
		videoPicView.setOnClickListener(clickListener);
	}

	/**
	 * Looks up all views and loads the private "config" preferences used by the favourite click.
	 */
	private void initViews() {
		prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		topBackView = (ImageView) findViewById(R.id.top_back);
		favButton = (ImageView) findViewById(R.id.bt_fav);
		shareButton = (ImageView) findViewById(R.id.bt_share);
		nameView = (TextView) findViewById(R.id.name);
		scoreView = (TextView) findViewById(R.id.txt_score);
		artistView = (TextView) findViewById(R.id.artist);
		updateTimeView = (TextView) findViewById(R.id.time_update);
		videoPicView = (ImageView) findViewById(R.id.video_pic);
		descLayout = (FrameLayout) findViewById(R.id.fl_desc);
		shortDescView = (TextView) findViewById(R.id.tv_desc_short);
		updateCurView = (TextView) findViewById(R.id.updateCur);
		longDescView = (TextView) findViewById(R.id.tv_desc_long);
		moreButton = (ImageView) findViewById(R.id.bt_more);
		playButton = (Button) findViewById(R.id.bt_play);
		downloadButton = (Button) findViewById(R.id.bt_download);
		ViewGroup.LayoutParams params = videoPicView.getLayoutParams();
		// The cover is a quarter of the screen wide with a 1.42 height ratio; on a 1080 px wide
		// screen that gives 270 by 383 px, since 383.4 is truncated.
		params.width = displayMetrics.widthPixels / 4;
		params.height = (int) (params.width * 1.42);
		videoPicView.setLayoutParams(params);
		historyTipView = (TextView) findViewById(R.id.tip_history);
		huaCommentView = (TextView) findViewById(R.id.last_update_hua);
		juanCommentView = (TextView) findViewById(R.id.last_update_juan);
		fanwaiCommentView = (TextView) findViewById(R.id.last_update_fanwai);
		huaCommentView.setOnClickListener(clickListener);
		juanCommentView.setOnClickListener(clickListener);
		fanwaiCommentView.setOnClickListener(clickListener);
		gridHua = (UnScrollableGridView) findViewById(R.id.grid_hua);
		gridJuan = (UnScrollableGridView) findViewById(R.id.grid_juan);
		gridFanwai = (UnScrollableGridView) findViewById(R.id.grid_fanwai);
		layoutHua = (RelativeLayout) findViewById(R.id.layout_hua);
		layoutJuan = (RelativeLayout) findViewById(R.id.layout_juan);
		layoutFanwai = (RelativeLayout) findViewById(R.id.layout_fanwai);
	}

	/**
	 * Builds one inflated item per watching user, in list order, tagged with its User2 so the
	 * shared click listener can read it back. Avatars are loaded lazily for the visible range.
	 * With no users the whole online section is hidden.
	 */
	private void setupWatchUsers() {
		watchUsers = cartoon.getWatch_users();
		if (watchUsers != null && watchUsers.size() > 0) {
			View.OnClickListener itemListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (NetworkUtil.dataConnected(CartoonDetailActivity.this)) {
						// A watch-user click needs a logged-in user; otherwise confirmLogin starts
						// the confirmation flow that is finished in onActivityResult.
						if (DongManApplication.currentUser == null) {
							confirmLogin();
						} else {
							User2 user = (User2) v.getTag();
							Intent intent = new Intent();
							intent.setClass(CartoonDetailActivity.this,
									PersonalActivity.class);
							intent.putExtra("flag", 1);
							intent.putExtra("user_title", user.getName());
							intent.putExtra("uid", user.getUid());
							startActivity(intent);
							StatService.onEvent(CartoonDetailActivity.this,
									"count_of_video_watchuser", "动画详情页点击同时在看", 1);
						}
					} else {
						ToastUtil.makeText(
								CartoonDetailActivity.this,
								getResources().getString(
										R.string.no_network), Toast.LENGTH_SHORT).show();
					}
				}
			};
			LayoutInflater inflater = getLayoutInflater();
			watchUserScroll = (HorizontalScrollView) findViewById(R.id.scroll_watchUser);
			watchUserLayout = (ViewGroup) findViewById(R.id.layout_watchUser);
			watchItemWidth = DisplayUtil.dip2px(CartoonDetailActivity.this, 44);
			// Captured once here; loadWatchAvatars uses it as the right edge of the visible range.
			watchScrollWidth = watchUserScroll.getWidth();
			for (User2 user : watchUsers) {
				View item = inflater.inflate(R.layout.item_watch_user, null);
				ImageView initial = (ImageView) item.findViewById(R.id.initial);
				// The corner badge is shown and loaded only when the superscript URL is a
				// non-empty string.
				if (user.getSuperscript().equals("")) {
					initial.setVisibility(View.GONE);
				} else {
					initial.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(
							user.getSuperscript(), initial);
				}
				item.setTag(user);
				item.setOnClickListener(itemListener);
				watchUserLayout.addView(item);
			}
			// get user avatars when scroll stop
			watchUserScroll.setOnTouchListener(new View.OnTouchListener() {
				private int lastScrollX = 0;
				Handler scrollHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// user is not scrolling anymore
						if (lastScrollX == watchUserScroll.getScrollX()) {
							loadWatchAvatars();
						} else {
							// not stop yet, schedule another message
							scrollHandler.sendMessageDelayed(
									scrollHandler.obtainMessage(0), 10);
							lastScrollX = watchUserScroll.getScrollX();
						}
					}
				};

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						scrollHandler.sendMessageDelayed(
								scrollHandler.obtainMessage(0), 10);
					}
					return false;
				}
			});
			// Initial pass loads the avatars visible at scroll position zero.
			loadWatchAvatars();
		} else {
			findViewById(R.id.linear_online).setVisibility(View.GONE);
		}
	}

	// load watch users avatar, which are in screen range
	private void loadWatchAvatars() {
		// Walks users from watchLoadedIndex and stops at the first item whose left edge
		// (watchItemWidth times i, minus scrollX) lies past the visible width, remembering that
		// index so the next call resumes there. With 132 px items, a 600 px view and scrollX 0,
		// items 0 to 4 load and the index becomes 5 (660 > 600). After scrolling to 300, items 5
		// and 6 load and the index becomes 7 (924 - 300 = 624).
		int start_x = watchUserScroll.getScrollX();
		int count = 0;
		for (int i = watchLoadedIndex; i < watchUsers.size(); i++) {
			if (watchItemWidth * i - start_x > watchScrollWidth) {
				watchLoadedIndex = i;
				break;
			}
			// Child i is taken to be user i, which holds because setupWatchUsers adds exactly one
			// child per user in list order.
			ImageView img = (ImageView) watchUserLayout.getChildAt(i)
					.findViewById(R.id.item_img);
			// tag not set
			if (img.getTag() == null) {
				User2 user = watchUsers.get(i);
				// Only untagged images are requested. The gender placeholder is indexed by
				// getSex(), which must be a valid index into GENDER_AVATARS.
				img.setBackgroundResource(AppConstants.GENDER_AVATARS[user
						.getSex()]);
				ImageLoader.getInstance().displayImage(user.getImage(), img);
				count++;
			}
		}
	}

	private void bindSeries(Cartoon series) {
		updateTimeView.setText("最后更新：" + series.getUpdateTime());
		updateCurView.setText("更新至" + series.getLastup());
		// The same comment count is written to all three counters; the branches below hide juan
		// and fanwai when hua has episodes, and fanwai when only juan leads.
		huaCommentView.setText("评论(" + series.getComment_num() + ")");
		juanCommentView.setText("评论(" + series.getComment_num() + ")");
		fanwaiCommentView.setText("评论(" + series.getComment_num() + ")");
		nameView.setText(series.getName());
		// An empty director string shows the no-data placeholder instead.
		artistView.setText(cartoon.getDirector().equals("") ? "暂无" : cartoon.getDirector());
		ImageLoader.getInstance().displayImage(cartoon.getCover(), videoPicView);
		shortDescView.setText("简介 ：" + cartoon.getIntro());
		longDescView.setText("简介 ：" + cartoon.getIntro());

		// need to detect description expand or not
		ViewTreeObserver vto = descLayout.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (!descMeasured) {
					if (toggleDesc(shortDescView, longDescView)) {
						moreButton.setVisibility(View.VISIBLE);
					}
					descMeasured = true;
				}
				return true;
			}
		});
		// Each non-empty list gets its own adapter and an item listener bound to that same list,
		// so a grid position indexes the right list. The fanwai adapter is created with true.
		// Empty lists hide their section. All three lists must be non-null.
		if (series.getHua_list().size() != 0) {
			huaAdapter = new EpisodeAdapter2(this,false);
			gridHua.setAdapter(huaAdapter);
			huaAdapter.setData(series.getHua_list());
			gridHua.setOnItemClickListener(new EpisodeItemClickListener(series.getHua_list()));
			juanCommentView.setVisibility(View.GONE);
			fanwaiCommentView.setVisibility(View.GONE);
		} else {
			layoutHua.setVisibility(View.GONE);
			if (series.getJuan_list().size() != 0) {
				fanwaiCommentView.setVisibility(View.GONE);
			}
		}
		if (series.getJuan_list().size() != 0) {
			juanAdapter = new EpisodeAdapter2(this,false);
			gridJuan.setAdapter(juanAdapter);
			juanAdapter.setData(series.getJuan_list());
			gridJuan.setOnItemClickListener(new EpisodeItemClickListener(series.getJuan_list()));
		} else {
			layoutJuan.setVisibility(View.GONE);
		}
		if (series.getFan_list().size() != 0) {
			fanwaiAdapter = new EpisodeAdapter2(this,true);
			gridFanwai.setAdapter(fanwaiAdapter);
			fanwaiAdapter.setData(series.getFan_list());
			gridFanwai.setOnItemClickListener(new EpisodeItemClickListener(series.getFan_list()));
		} else {
			layoutFanwai.setVisibility(View.GONE);
		}
		scoreView.setText(cartoon.getScore()+"分");
		// The score string must parse as a float here, or parseFloat throws NumberFormatException.
		int score = (int)Float.parseFloat(cartoon.getScore());
		int index = score / 2 + 1;
		scoreView.setOnClickListener(clickListener);
	}

	/**
	 * A null lookup by cartoon id means the cartoon is not a favourite.
	 */
	private void refreshFavState() {
		if (favoriteDao.getById(cartoon.getCartoon_id()) == null) {
			favored = false;
			favButton.setImageResource(R.drawable.list_button_off);
		} else {
			favored = true;
			favButton.setImageResource(R.drawable.list_button_on);
		}
	}

	private void refreshHistory() {
		readRecord = readRecordDao.getByBookId(cartoon.getCartoon_id());
		if (readRecord != null) {
			// page_index is zero-based, so a saved index of 4 is shown as page 5.
			String tip = "上次观看至"
					+ readRecord.getEpisode_name()
					+ " 第"
					+ (readRecord.getPage_index() + 1) + "页";
			historyTipView.setText(tip);
			historyTipView.setVisibility(View.VISIBLE);
			playButton.setText("继续阅读");
		} else {
			playButton.setText("立即阅读");
			historyTipView.setVisibility(View.GONE);
		}
	}  //把 读取记录一类的  绑定到view

	/**
	 * Resumes the saved record at its episode and page. Without a record it opens page 0 of the
	 * first hua episode, falling back to juan and then fanwai; if all lists are empty nothing
	 * opens.
	 */
	private void startReading() {
		if (NetworkUtil.dataConnected(this)) {
			if (readRecord != null) {
				Episode series = new Episode();
				series.setId(readRecord.getBook_id());
				series.setName(readRecord.getEpisode_name());
				openReader(readRecord.getEpisode_id(),
						readRecord.getEpisode_name(),
						readRecord.getPage_index());
			} else if (cartoon != null) {
				Episode startEpisode = cartoon.getHua_list().size() == 0 ? null : cartoon.getHua_list().get(0);
				if (startEpisode == null) {
					startEpisode = cartoon.getJuan_list().size() == 0 ? null : cartoon.getJuan_list().get(0);
				}
				if (startEpisode == null) {
					startEpisode = cartoon.getFan_list().size() == 0 ? null : cartoon.getFan_list().get(0);
				}
				if (startEpisode != null) {
					openReader(startEpisode.getId(), startEpisode.getTitle(), 0);
				}
			}
		} else {
			ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}  //播放的时候，看有没有曾经的记录，再就是找第一个

	private void openReader(String episode_id, String episode_name, int page_index) {
		if (NetworkUtil.dataConnected(this)) {
			Intent intent = new Intent();
			// Landscape is chosen whenever a record exists with its landscape flag set, including
			// episodes opened from the grids, not just resumes.
			if (readRecord != null && readRecord.isScreen_landscape()) {
				intent.setClass(this, ImageReaderActivity_landscape.class);
			} else {
				intent.setClass(this, ImageReaderActivity.class);
			}
			// The cartoon must already be loaded. Every caller is reachable only after binding,
			// because readRecord and the grid listeners are set up from it.
			intent.putExtra("book_id", cartoon.getCartoon_id());
			intent.putExtra("book_name", cartoon.getName());
			intent.putExtra("episode_id", episode_id);
			intent.putExtra("episode_name", episode_name);
			intent.putExtra("page_index", page_index);
			intent.putExtra("series", cartoon);
			startActivity(intent);
		} else {
			ToastUtil.makeText(this,
					getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Used by both the back arrow and the system back key.
	 */
	private void goBack() {
		if (fromShortCuts) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
		}
		this.finish();
	}

	// toggle short and long detail desc, return true if can expand
	private boolean toggleDesc(TextView shortView, TextView longView) {
		boolean expandable = false;
		int heightShort = shortView.getHeight();
		int heightLong = longView.getHeight();
		if (heightLong > heightShort) {
			shortView.setVisibility(View.VISIBLE);
			longView.setVisibility(View.GONE);
			expandable = true;
		} else {
			shortView.setVisibility(View.GONE);
			longView.setVisibility(View.VISIBLE);
		}
		return expandable;
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Refreshes only after the cartoon has loaded, so returning from the reader shows the newest
	 * position and any favourite change.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (cartoon != null) {
			refreshHistory();
			refreshFavState();
		}
	}

	/**
	 * Replaces any open dialog with a new one. The positive button is labelled as cancel and only
	 * closes the dialog. The negative continue button clears confirmMobileData before calling
	 * startReading, which does not check the flag again.
	 */
	private void showMobileDataDialog(String title, String message) {
		if (confirmDialog != null) {
			confirmDialog.cancel();
		}
		confirmDialog = null;
		confirmDialog = new AlertDialog.Builder(CartoonDetailActivity.this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmDialog.cancel();
					}
				})
				.setNegativeButton("继续阅读",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								confirmMobileData = false;
								confirmDialog.dismiss();
								startReading();
							}
						}).create();
		confirmDialog.show();
	}

	/**
	 * Casts the cover drawable to BitmapDrawable, so the cover image must already be displayed as
	 * a bitmap.
	 */
	private ImageObject buildShareImage() {
		ImageObject imageObject = new ImageObject();
		BitmapDrawable bitmapDrawable = (BitmapDrawable) videoPicView
				.getDrawable();
		imageObject.setImageObject(bitmapDrawable.getBitmap());
		return imageObject;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from the share activity, started with request code 0, reach here and need no
		// action.
		if (requestCode == loginRequestCode) {
			// Only result code RESULT_CONFIRM from the login confirmation opens LoginActivity. Any other
			// result does nothing.
			if (resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Starts ConfirmDialogActivity with the prompt, title and button texts under the keys it
	 * reads; the answer comes back through onActivityResult with loginRequestCode.
	 */
	public void confirmLogin() {
		Intent intent = new Intent();
		intent.setClass(this, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您还没有登录哦~请先登录…");
		intent.putExtra("title", "登录提示");
		intent.putExtra("commit", "立即登录");
		intent.putExtra("cancel", "我再看看");
		startActivityForResult(intent, loginRequestCode);
	}

	/**
	 * Holds the exact list its grid adapter was filled from, so position maps directly to an
	 * episode; episodes always open at page 0.
	 */
	private class EpisodeItemClickListener implements AdapterView.OnItemClickListener {
		private ArrayList<Episode> episodes;
		private EpisodeItemClickListener(ArrayList<Episode> episodes) {
			this.episodes = episodes;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Episode episode = episodes.get(position);
			openReader(episode.getId(), episode.getTitle(), 0);
		}
	}
}
