/*
 * Shows a comic's pages in a fullscreen, landscape, vertically scrolling list, and appends the
 * following episode as the reader nears the end. onCreate reads the book and episode from the
 * intent or saved state, falls back to stored per-episode progress, and builds an ordered episode
 * id/title list from the series, fetching the series with CartoonDetailTask when absent.
 * EpisodeLoadTask gathers page infos from a local download or the network; its first result
 * creates the adapter, and later results append to the same episodePages list. Scrolling updates
 * pageIndex and currentPage, tells AsyncImageLoader which URLs are visible and recycles far ones,
 * while PageLoadTask decodes one page into one of the adapter's reused views. onPause saves
 * history and cancels loads, and onResume starts the current page's load again.
 */
package com.torbero.kandongman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.torbero.entity.BookEpisode;
import com.torbero.entity.Cartoon;
import com.torbero.entity.ComicPage;
import com.torbero.entity.Episode;
import com.torbero.entity.PageInfo;
import com.torbero.entity.SeriesPosition;
import com.torbero.entity.ShareInfo;
import com.torbero.kandongman.adapter.ReaderPageAdapter;
import com.torbero.kandongman.views.LoadingDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

import unnamed.AppConstants2;
import unnamed.AsyncImageLoader;
import unnamed.CartoonDetailTask;
import unnamed.FavoriteStore;
import unnamed.FileUtil;
import unnamed.GalleryUtil;
import unnamed.HistoryDao;
import unnamed.IndexStack;
import unnamed.ItemHistoryDao;
import unnamed.Md5Util;
import unnamed.NetworkUtil;
import unnamed.SimInfoUtil;
import unnamed.ToastUtil;

public class ImageReaderActivity_landscape extends BaseActivity {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this activity, so
	 * getInstance returns null after destruction.
	 */
	private static ImageReaderActivity_landscape instance;
	private String bookId;
	private String bookName;
	private String episodeId;
	private String episodeName;
	/**
	 * episodeIds and episodeTitles are parallel arrays in reading order: the same index gives an
	 * episode's id and its title.
	 */
	private String[] episodeIds;
	private String[] episodeTitles;
	/**
	 * Keys are episodes already loaded or being loaded; the value is always 0 and only the key
	 * matters for stopping duplicate loads.
	 */
	private HashMap<String, Integer> loadedEpisodes;
	private int screenWidth;
	private int screenHeight;
	private Cartoon series;
	private boolean isFavorite = false;
	private FavoriteStore favoriteStore;
	private SeekBar progressSeekBar;
	private SeekBar lightSeekBar;
	private TextView progressTip;
	private TextView lightText;
	// 历史记录操作对象
	private HistoryDao historyDao;
	private ItemHistoryDao itemHistoryStore; // 书籍阅读进度
	private LoadingDialog loadingDialog;
	private BroadcastReceiver batteryReceiver;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Filled by updateCurrentPage with each episode's last page once it has been shown.
	 */
	private Set<PageInfo> lastPagesViewed; // 存放已看过的章节页
	private EMChatOptions chatOptions;
	// 加载时图片样式
	private RotateAnimation rotateAnimation;
	/**
	 * Remembered so onDestroy turns notifications back on only when this activity was the one that
	 * turned them off.
	 */
	private boolean notificationWasEnabled = false;// 阅读时关闭了消息通知则为true

	/**
	 * Set by the list's onScroll; true when neither the first nor the last visible index went
	 * down.
	 */
	public boolean scrollingDown;

	private ListView pageList;
	private ReaderPageAdapter pageAdapter;
	private View controllerLayout;
	private View topLayout;
	private View bottomLayout;
	private View gestureFrame; // 屏幕手势监听区域
	private TextView titleText;
	private TextView clockText;
	private ImageView favButton;
	private ImageView backButton;
	private ImageView batteryIcon;
	private View switchButton;
	private View cutButton;
	private View lightButton;
	private View lightLayout;
	private View saveButton;

	/**
	 * Pages of every loaded episode, one after another; the first EpisodeLoadTask result becomes
	 * this list and later results are appended to it.
	 */
	private ArrayList<PageInfo> episodePages; // 已加载的漫画页
	/**
	 * Index into the whole episodePages list across episodes, unlike PageInfo.getPage_index, which
	 * counts within one episode.
	 */
	private int pageIndex; // 界面所显示的页,从0开始
	private PageInfo currentPage;
	/**
	 * Tasks made by the PageLoadTask constructor, kept so cancelLoadTasks can cancel them.
	 */
	private ArrayList<PageLoadTask> loadTasks; // 用于图片加载队列记录，满足条件的加载任务将被取消
	/**
	 * Read and refilled only by pageFlipHandler, apart from a log line in PageLoadTask.
	 */
	private IndexStack taskStack; // 任务调度列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar so the page list gets the full display height measured in
		// bindViews.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists from API 9; older devices get the fixed
		// landscape orientation.
		if (Build.VERSION.SDK_INT >= 9) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.activity_image_reader_landscape);

		// Application-wide flag telling other code that the landscape reader is the active reader
		// mode.
		DongManApplication.readerLandscape = true;

		bindViews();

		prefs = getSharedPreferences("config", MODE_PRIVATE);

		// The default true makes this event fire only on the first run; writing false keeps it
		// from firing again.
		if (prefs.getBoolean(
				"person_of_use_cartoon", true)) {
			StatService.onEvent(this, "count_of_cartoon_user", "漫画用户数",1);
			prefsEditor = prefs.edit();
			prefsEditor
					.putBoolean(
							"person_of_use_cartoon", false);
			prefsEditor.commit();
		}

		// Fires the daily event at most once per day: the formatted date is compared with the
		// stored one, and a new date is stored before reporting.
		String last_day = prefs.getString(
				"last_day_page_book_player", "");
		String today = Md5Util.getDateFormat(new Date());
		if (!today.equals(last_day)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(
					"last_day_page_book_player", today);
			editor.commit();
			StatService.onEvent(this, "count_of_page_book_player_oneday",
					"漫画阅读页面每天人数", 1);
		}

		// 获取操作数据库对象
		historyDao = new HistoryDao(this);
		itemHistoryStore = new ItemHistoryDao(this);
		favoriteStore = new FavoriteStore(this);
		loadTasks = new ArrayList<PageLoadTask>();
		taskStack = new IndexStack();

		// A null bundle means a fresh start, so the intent supplies the book, episode and start
		// page; otherwise the values written by onSaveInstanceState are used.
		if (savedInstanceState == null) {
			bookId = getIntent().getStringExtra("book_id");
			bookName = getIntent().getStringExtra("book_name");
			episodeId = getIntent().getStringExtra("episode_id");
			episodeName = getIntent().getStringExtra("episode_name");
			pageIndex = getIntent().getIntExtra("page_index", 0); // 开始阅读的页

			series = (Cartoon) getIntent().getSerializableExtra("series");
		} else {
			bookId = savedInstanceState.getString("book_id");
			bookName = savedInstanceState.getString("book_name");
			series = (Cartoon) savedInstanceState.getSerializable("series");
			episodeId = savedInstanceState.getString("episode_id");
			episodeName = savedInstanceState.getString("episode_name");
			pageIndex = savedInstanceState.getInt("page_index", 0);
		}

		StatService.onEvent(this,"cartoon_episode_read_time",bookName+"--"+episodeName,1);

		// Page 0 is read as "no start page given", so stored progress for the episode is used; for
		// example a stored position of 7 opens page 7, while a stored -1 (set when the reader
		// moved to the next episode) leaves page 0.
		if (pageIndex == 0) {
			SeriesPosition item_history = itemHistoryStore.getById(episodeId);
			if (item_history != null && item_history.getPosition() >= 0) {
				pageIndex = item_history.getPosition();
			} else {
				pageIndex = 0;
			}
		}
		/**************** 载入相关数据 ****************/

		if (series != null) {
			buildEpisodeList();
		} else {
			new CartoonDetailTask(this, seriesHandler, bookId).execute(new String[0]);
		}

		// Until a series is available, a one-entry list holding the starting episode lets
		// indexOfEpisode, nextEpisodeId and EpisodeLoadTask work.
		if (episodeIds == null || episodeIds.length == 0) {
			episodeIds = new String[] { episodeId };
			episodeTitles = new String[] { episodeName };
		}

		// Must exist before EpisodeLoadTask runs, because loadEpisode checks and fills it.
		loadedEpisodes = new HashMap<String, Integer>();

		instance = this;
		loadingDialog = new LoadingDialog(this,
				R.style.loading_dialog);
		// Stays up until onEpisodeLoaded dismisses it, whether or not the load found pages.
		loadingDialog.show();
		bindListeners();
		updateFavoriteState();
		new EpisodeLoadTask().execute(episodeId, episodeName);

		// The toolbar hides after 4 seconds unless a touch or a switchMenu call resets the timer.
		hideControllerHandler.sendEmptyMessageDelayed(0, 4000); // 工具栏延迟隐藏

		registerBatteryReceiver();
		// Starts the once-per-second clock loop that onDestroy stops.
		clockHandler.sendEmptyMessage(0);

		disableChatNotification();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("book_id", bookId);
		outState.putString("book_name", bookName);
		outState.putString("episode_id", episodeId);
		outState.putString("episode_name", episodeName);
		outState.putSerializable("series", series);
		// Saves the page number within the episode, not the index into the whole list; after
		// recreation, loading restarts from the saved episode, so the restored index lands in that
		// episode.
		outState.putInt("page_index", currentPage != null ? currentPage.getPage_index() : pageIndex);

		super.onSaveInstanceState(outState);
	}

	/**
	 * 关闭相关通知的接收
	 */
	private void disableChatNotification() { // 关闭消息通知
		// Only turns notifications off when they are on, and records that it did so for onDestroy.
		chatOptions = EMChatManager.getInstance().getChatOptions();
		if (chatOptions.getNotificationEnable()) {
			chatOptions.setNotificationEnable(false);
			EMChatManager.getInstance().setChatOptions(chatOptions);
			notificationWasEnabled = true;
		}
	}
		

	private void bindViews() {
		// The screen size is taken once here and used for the adapter's page sizing and for the
		// tap zones in the gesture listener.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		controllerLayout = findViewById(R.id.layout_controller);
		topLayout = findViewById(R.id.layout_top);
		bottomLayout = findViewById(R.id.layout_bottom);
		gestureFrame = findViewById(R.id.frame_gestureDetector);
		progressSeekBar = (SeekBar) findViewById(R.id.videoSeekBar);
		lightSeekBar = (SeekBar) findViewById(R.id.seekBar_light);
		progressTip = (TextView) findViewById(R.id.tip_progress_index);
		lightText = (TextView) findViewById(R.id.text_light);
		cutButton = findViewById(R.id.bt_screen_cut);
		switchButton = findViewById(R.id.bt_screen_switch);
		lightButton = findViewById(R.id.bt_light);
		lightLayout = findViewById(R.id.layout_light);
		saveButton = findViewById(R.id.save_to_sd);
		// toolbarClickListener is a field initialiser, so it already exists when onCreate calls
		// bindViews.
		saveButton.setOnClickListener(toolbarClickListener);

		titleText = (TextView) findViewById(R.id.text_title);
		favButton = (ImageView) findViewById(R.id.bt_fav);
		backButton = (ImageView) findViewById(R.id.bt_back);
		clockText = (TextView) findViewById(R.id.txt_clock);
		batteryIcon = (ImageView) findViewById(R.id.img_battery);
	}

	/**
	 * 注册电池变化通知
	 */
	private void registerBatteryReceiver() {
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
		// at once and the icon is set without waiting for a change.
		IntentFilter filter = new IntentFilter();  
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);  
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) { // 监听电量广播
					int rawlevel = intent.getIntExtra("level", -1);
					int scale = intent.getIntExtra("scale", -1);
					// Level is a percentage, for example raw 45 with scale 100 gives 45, which
					// picks the 50% icon; missing extras leave -1 and the lowest icon.
					int level = -1;
					if (rawlevel >= 0 && scale > 0) {
						level = rawlevel * 100 / scale;
					}
					if(level>95){
						batteryIcon.setImageResource(R.drawable.battery_100);
					}else if(level>65){
						batteryIcon.setImageResource(R.drawable.battery_75);
					}else if(level>40){
						batteryIcon.setImageResource(R.drawable.battery_50);
					}else if(level>25){
						batteryIcon.setImageResource(R.drawable.battery_25);
					}else if(level>10){
						batteryIcon.setImageResource(R.drawable.battery_4);
					}else{
						batteryIcon.setImageResource(R.drawable.bg_battery);
					}
				}
			}
		};
		registerReceiver(batteryReceiver, filter);
	}

	/**
	 * Each message updates the clock and posts the next one a second later, so a single message
	 * keeps it running until onDestroy removes it.
	 */
	Handler clockHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			updateClock();
			clockHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};

	/**
	 * 更新时钟显示
	 */
	private void updateClock() {
		clockText.setText(timeFormat.format(new Date()));
	}
	/**
	 * Initialised with the other fields at construction, so it exists before onCreate sends the
	 * first clock message.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);

/**
 * 触摸事件监听器，包括手势监听，tool工具条监听等;
 * 手势监听器，上下滑动翻页，中部单击中断显示工具条
 */
	private void bindListeners() {
		topLayout.setOnTouchListener(controllerTouchListener);
		bottomLayout.setOnTouchListener(controllerTouchListener);
		backButton.setOnClickListener(toolbarClickListener);
		favButton.setOnClickListener(toolbarClickListener);
		cutButton.setOnClickListener(toolbarClickListener);
		switchButton.setOnClickListener(toolbarClickListener);
		lightButton.setOnClickListener(toolbarClickListener);
		progressSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					// startProgress is the bar position when the drag began; the move is applied
					// as a difference from it in onStopTrackingTouch.
					int currentProgress;
					int startProgress;

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						Log.i("test", "progress:" + currentProgress);
						if (currentPage != null) {
							// The bar shows page-within-episode plus one, so the drag difference
							// moves the global pageIndex within the current episode; for example
							// going from 3 to 10 adds 7.
							pageIndex += currentProgress - startProgress;
							pageList.setSelection(pageIndex);
							new PageLoadTask(pageIndex).execute(); // 加载当前页面
							hideControllerHandler.sendEmptyMessageDelayed(0,
									4000);
							progressTip.setVisibility(View.GONE);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Cancels the pending toolbar hide while dragging; onStopTrackingTouch
						// schedules it again.
						hideControllerHandler.removeMessages(0);
						progressTip.setVisibility(View.VISIBLE);
						startProgress = seekBar.getProgress();
						currentProgress = startProgress;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							// The bar is 1-based, so 0 is raised to 1 to keep the tip text from
							// showing page 0.
							currentProgress = progress; // 注意控制进度最小为1，而不是0
							if (currentProgress <= 0)
								currentProgress = 1;
							if (currentPage != null) {
								progressTip.setText(currentProgress + "/"
										+ currentPage.getEpisode_size());
								int seekBarWidth = progressSeekBar.getWidth(); // 进度条总长度
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressTip
										.getLayoutParams();
								// The tip moves along the bar in proportion, for example progress
								// 5 of 20 pages on a 600-pixel bar gives a left margin of 150.
								params.leftMargin = currentProgress
										* seekBarWidth
										/ currentPage.getEpisode_size(); // 进度指示标签的位置计算
								progressTip.setLayoutParams(params);
							}
						}
					}
				});
		lightSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The brightness panel stays up for 3 seconds after a drag, a shorter
						// delay than the 4 seconds used elsewhere.
						hideControllerHandler.sendEmptyMessageDelayed(0, 3000);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						hideControllerHandler.removeMessages(0);

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							lightText.setText("屏幕亮度：" + progress + "%");
							// Converts the percentage to the window's 0–1 brightness, for example
							// 50 gives 0.5.
							setScreenBrightness(progress * 1.0f / 100);
						}
					}
				});

		pageList = (ListView) findViewById(R.id.list_pages);
		pageList.setOnScrollListener(new OnScrollListener() {
			// visibleFirst and visibleLast are the visible range widened by one page in the scroll
			// direction; lastFirst and lastLast are the raw range from the previous onScroll call.
			private int visibleFirst;
			private int visibleLast;
			private int lastFirst = -1;
			private int lastLast = -1;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& pageAdapter != null) {
					// Waits 600 ms after the list stops, then marks the widened range as visible
					// and asks the image loader to fill those pages' views.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							ArrayList<PageInfo> imgInfos = pageAdapter
									.getData();
							ArrayList<String> visibleImgs = new ArrayList<String>();
							// 设置内存回收状态
							int i = visibleFirst < 0 ? 0 : visibleFirst;

							int imgInfos_size = imgInfos.size();

							// Nothing is marked when visibleLast reaches past the end of the data,
							// since the loop needs visibleLast below the size.
							while (visibleLast < imgInfos_size && i <= visibleLast) {
								String resUrl = imgInfos.get(i).getImg_url();
								visibleImgs.add(resUrl);
								i++;
							}
							AsyncImageLoader.getInstance().setVisibleImgs(
									visibleImgs);

							/*********** 根据滑动状态，加载相关图片 *********/
							i = visibleFirst < 0 ? 0 : visibleFirst;

							while (i <= visibleLast && i < imgInfos_size) {
								String url = imgInfos.get(i).getImg_url();
								// Page i lives in reused view slot i % 3; a slot not yet created
								// stops the loop for the rest of the range.
								View item = pageAdapter.getViews().get(
										i % 3);
								if (item == null) // 视图尚未创建时停止加载
									break;
								ImageView img = (ImageView) item
										.findViewById(R.id.item_image);
								AsyncImageLoader.getInstance().loadImgAsync(
										ImageReaderActivity_landscape.this, img,
										url, 100L);
								i++;
							}
						}
					}, 600);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 判断是否执行加载
				int temp_last_index = firstVisibleItem + visibleItemCount - 1;

				// Acts only when the visible range changed; moving down means neither end
				// decreased, for example from (2,3) to (3,4).
				if (firstVisibleItem != lastFirst || temp_last_index != lastLast) { // 判断滑动方向
					scrollingDown = (temp_last_index - lastLast) >= 0
							&& (firstVisibleItem - lastFirst) >= 0;
					lastFirst = firstVisibleItem;
					lastLast = temp_last_index;

					if (pageAdapter != null) {
						// The first visible item becomes the current page, which also updates
						// episodeId for the next-episode check below.
						pageIndex = firstVisibleItem;
						updateCurrentPage();

						// Widens the range by one page ahead of the scroll: downwards [first,
						// last+1], upwards [first-1, last].
						visibleFirst = scrollingDown ? firstVisibleItem
								: firstVisibleItem - 1;
						visibleLast = scrollingDown ? lastLast + 1 : lastLast;
						Log.i("test", "visible_index:" + visibleFirst + ","
								+ visibleLast);

						// 设置内存回收状态
						ArrayList<String> visibleImgs = new ArrayList<String>();
						int i = visibleFirst;
						while (i >= 0 && visibleLast < episodePages.size()
								&& i <= visibleLast) {
							String resUrl = episodePages.get(i).getImg_url();
							visibleImgs.add(resUrl);
							i++;
						}
						AsyncImageLoader.getInstance().setVisibleImgs(
								visibleImgs);

						// 回收可见范围之外的图片
						for (i = 0; i < episodePages.size(); i++) {
							// Keeps bitmaps for the visible pages plus one on each side and
							// recycles the rest, for example with pages 5–6 visible only 4 to 7
							// are kept.
							if (i < lastFirst - 1 || i > lastLast + 1) {
								String imageUrl = episodePages.get(i)
										.getImg_url();
								AsyncImageLoader.getInstance().recycle(imageUrl);

							}
						}

						// Once the first visible page is within the last two loaded pages, the
						// episode after the current one is loaded, unless it was already
						// requested.
						if (episodePages.size() > 3
								&& firstVisibleItem >= episodePages.size() - 2) { // 可以加载更多
							String next_id = nextEpisodeId();
							if (next_id != null
									&& !loadedEpisodes.containsKey(next_id)) {
								// Stores -1 as the current episode's position, which onCreate
								// reads as no progress, so reopening that episode starts at its
								// first page.
								saveItemHistory(-1);
								int e_index = indexOfEpisode(next_id);
								String next_name = episodeTitles[e_index];
								new EpisodeLoadTask().execute(next_id,
										next_name);
							}
						}
					}
				}
			}
		});

		gestureFrame.setOnTouchListener(new OnTouchListener() {
			float downY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					float y = event.getY();
					// A tap is a release within 10 pixels of the press; for example with a
					// 720-pixel height, taps above 240 scroll up, below 480 scroll down, and the
					// middle toggles the toolbar.
					if (Math.abs(downY - y) < 10 && pageAdapter != null) { // 单击判断
						if (y < screenHeight / 3) {
							scrollUp();
						} else if (y > screenHeight * 2 / 3) {
							scrollDown();
						} else {
							switchMenu();
						}
					}
					break;
				}
				// Every event is also passed to the list so drags on this frame still scroll it;
				// returning true consumes the event here.
				pageList.onTouchEvent(event);
				return true;
			}
		});
	}

	public void scrollUp() {
		ArrayList<View> views = pageAdapter.getViews();
		// Uses the measured height of the view slot showing pageIndex and scrolls a third of it in
		// 500 ms, upwards here and downwards in scrollDown.
		View view = views.get(pageIndex % views.size());
		int v_height = view.getMeasuredHeight();
		pageList.smoothScrollBy(-v_height / 3, 500);
	}

	public void scrollDown() {
		ArrayList<View> views = pageAdapter.getViews();
		View view = views.get(pageIndex % views.size());
		int v_height = view.getMeasuredHeight();
		pageList.smoothScrollBy(v_height / 3, 500);
	}

	/**
	 * Any touch on the toolbar restarts the 4-second hide timer and is consumed so it does not
	 * reach the page list.
	 */
	private View.OnTouchListener controllerTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideControllerHandler.removeMessages(0);
			hideControllerHandler.sendEmptyMessageDelayed(0, 4000);
			return true;
		}
	};



	private Handler seriesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null result leaves the fallback one-entry episode list in place.
			if (msg.obj != null) {
				series = (Cartoon) msg.obj;
				buildEpisodeList();
				updateFavoriteState();
			}
		}
	};

	/**
	 * 创建章节列表
	 */
	private void buildEpisodeList() {
		// Fills the arrays from the end: Fan_list takes the last slots, then Juan_list, then
		// Hua_list at the front, each list reversed; for Hua [h1,h2], Juan [j1] and Fan [f1] the
		// order becomes [h2, h1, j1, f1].
		int size = series.getHua_list().size() + series.getJuan_list().size()
				+ series.getFan_list().size();
		episodeIds = new String[size];
		episodeTitles = new String[size];
		int i = size - 1;
		for (Episode episode : series.getFan_list()) {
			episodeIds[i] = episode.getId();
			episodeTitles[i] = episode.getTitle();
			i--;
		}

		for (Episode episode : series.getJuan_list()) {
			episodeIds[i] = episode.getId();
			episodeTitles[i] = episode.getTitle();
			i--;
		}

		for (Episode episode : series.getHua_list()) {
			episodeIds[i] = episode.getId();
			episodeTitles[i] = episode.getTitle();
			i--;
		}
	}

	/**
	 * Linear scan returning the first matching position, or -1 when the id is not listed.
	 */
	private int indexOfEpisode(String episode_id) {
		int i = 0;
		for (String item : episodeIds) {
			if (item.equals(episode_id)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * When the current id is not listed, i is -1 and the first id is returned; at the last entry
	 * the result is null.
	 */
	private String nextEpisodeId() {
		int i = indexOfEpisode(episodeId);
		if (i < episodeIds.length - 1) {
			return episodeIds[i + 1];
		} else {
			return null;
		}
	}

	/**
	 * Null for the first entry or for an id that is not listed.
	 */
	private String previousEpisodeId() {
		int i = indexOfEpisode(episodeId);
		if (i > 0) {
			return episodeIds[i - 1];
		} else {
			return null;
		}
	}

	public static ImageReaderActivity_landscape getInstance() {
		return instance;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Any message hides the whole toolbar; callers send and remove what=0 to restart the delay.
	 */
	Handler hideControllerHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			controllerLayout.setVisibility(View.GONE);
		}
	};

	private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
		private Context context = ImageReaderActivity_landscape.this;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_back:
				finish();
				break;
			case R.id.bt_fav:
				// The button image and flag change before the store is updated; the "added" toast
				// appears only when updateOrInsert returns a positive value.
				if (series != null) {
					if (isFavorite) {
						favButton
								.setImageResource(R.drawable.list_button_off);
						isFavorite = false;
						favoriteStore.delete(series.getCartoon_id());
						ToastUtil.makeText(context,
								"取消收藏：" + series.getName(), Toast.LENGTH_SHORT).show();
					} else {
						favButton.setImageResource(R.drawable.list_button_on);
						isFavorite = true;
						long flag = favoriteStore.updateOrInsert(series);
						if (flag > 0) {
							ToastUtil.makeText(
									context,
									"添加收藏："
											+ series.getName(),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			case R.id.bt_screen_switch:
				// Hands the same book, episode and page-within-episode to the portrait reader,
				// then closes this one.
				if (series != null) {
					Intent intent = new Intent();
					intent.setClass(ImageReaderActivity_landscape.this,
							ImageReaderActivity.class);
					intent.putExtra("book_id", series.getCartoon_id());
					intent.putExtra("book_name", series.getName());
					intent.putExtra("episode_id", episodeId);
					intent.putExtra("episode_name", episodeName);
					intent.putExtra("page_index", currentPage != null ? currentPage.getPage_index() : 0);
					intent.putExtra("series", series);
					startActivity(intent);
					finish();
				}
				break;
			case R.id.bt_screen_cut:
				// Sharing needs both a data connection and the series, which may still be loading.
				if (!NetworkUtil.dataConnected(ImageReaderActivity_landscape.this)) {
					ToastUtil
							.makeText(
									ImageReaderActivity_landscape.this,
									getResources().getString(
											R.string.no_network),
									Toast.LENGTH_SHORT).show();
					break;
				}
				if (series == null) {
					ToastUtil.makeText(
									ImageReaderActivity_landscape.this,
									"请刷新页面",
									Toast.LENGTH_SHORT).show();
					break;
				}
				Intent intent = new Intent();
				intent.setClass(ImageReaderActivity_landscape.this,
						ShareActivity.class);
				intent.putExtra("landscape",true);
				ShareInfo share = new ShareInfo();
				share.setId(series.getCartoon_id());
				share.setTitle(series.getName());
				// The series name is put inside the 《》 marks of the share text template.
				String summary = "我在“猫团动漫”观看《》，最新最全漫画合集，小伙伴们快来看看吧~ #动漫同好，从此团聚# "
						.replace("《》", "《" + series.getName() + "》");
				share.setSummary(summary);
				share.setImg_url(series.getCover());
				String re_url = "http://comics.example/?m=Share&a=bookShare&id="
						+ series.getCartoon_id();
				share.setRedirect_url(re_url);
				share.setType(2);
				intent.putExtra("share", share);
				// The share screen's result comes back in onActivityResult, where a download
				// result saves the current page.
				startActivityForResult(intent, 0);
				break;
			case R.id.bt_light:
				if (lightLayout.isShown()) {
					lightLayout.setVisibility(View.GONE);
				} else {
					lightLayout.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	private View.OnClickListener retryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Reloads the page at the current global pageIndex.
			new PageLoadTask(pageIndex).execute();
		}
	};

	public void switchMenu() {
		// Removes the pending hide first so an earlier timer cannot hide a toolbar that was just
		// shown.
		hideControllerHandler.removeMessages(0);
		if (controllerLayout.isShown()) {
			controllerLayout.setVisibility(View.GONE);
		} else {
			// Opening the toolbar always closes the brightness panel.
			lightLayout.setVisibility(View.GONE);
			controllerLayout.setVisibility(View.VISIBLE);
			hideControllerHandler.sendEmptyMessageDelayed(0, 4000);
		}
	}

	private void updateFavoriteState() {
		if (series != null) {
			// A series counts as a favourite when the store holds a record for its id.
			if (favoriteStore.getById(series.getCartoon_id()) == null) {
				isFavorite = false;
				favButton.setImageResource(R.drawable.list_button_off);
			} else {
				isFavorite = true;
				favButton.setImageResource(R.drawable.list_button_on);
			}
		}
	}

	private void saveHistory() {
		// Needs both the episode and a displayed page, so nothing is stored before the first
		// episode loads.
		if (episodeId != null && currentPage != null) {
			ComicPage history = new ComicPage();
			history.setBook_id(bookId);
			history.setBook_name(bookName);
			history.setEpisode_id(episodeId);
			history.setEpisode_name(episodeName);
			history.setPage_index(currentPage.getPage_index());
			history.setPlaytime(System.currentTimeMillis());
			history.setScreen_landscape(true);

			// 横屏保存记录方式
			history.setHistory_index(episodeName);
			historyDao.updateOrInsert(history);
		}
	}

	/**
	 * 保存播放历史记录
	 */
	private void saveItemHistory(int position) {
		// Stores one position per episode; onCreate reads it back by episode id, and -1 means
		// start from the beginning.
		if (episodeId != null && currentPage != null) {
			SeriesPosition itemHistory = new SeriesPosition();
			itemHistory.setId(episodeId);
			itemHistory.setSeries_id(bookId);
			itemHistory.setPosition(position);
			itemHistoryStore.updateOrInsert(itemHistory);
		}
	}

	/**
	 * 获取当前界面对应的bitmap
	 */
	private Bitmap currentPageBitmap() {
		Bitmap bitmap = null;
		ArrayList<View> views = pageAdapter.getViews();
		// Reads the bitmap shown in the view slot for pageIndex; returns null when that image view
		// has no drawable.
		View v = views.get(pageIndex % views.size());
		ImageView item_image = (ImageView) v.findViewById(R.id.item_image);

		BitmapDrawable bd = (BitmapDrawable) item_image.getDrawable();
		if (bd != null)
			bitmap = bd.getBitmap();
		return bitmap;
	}

	/**
	 * 将当前漫画页保存至本地
	 */
	private void saveCurrentPage() {
		String path_root = DongManApplication.sdcardRoot;
		if (path_root == null) {
			ToastUtil
					.makeText(ImageReaderActivity_landscape.this, "存储卡不可用",
							Toast.LENGTH_SHORT).show();
			return;
		}

		Bitmap bitmap = currentPageBitmap();
		boolean re = false;
		if (bitmap != null) {
			// The file name uses the 1-based page number, for example page index 4 of an episode
			// gives "_5.jpg".
			String fileName = bookName + "_" + episodeName + "_"
					+ (currentPage.getPage_index() + 1) + ".jpg";

			String dir = FileUtil.getLocalDir("/DongMan/我的截图/");
			String path_img = dir + fileName;
			File file_img = new File(path_img);

			re = FileUtil.saveBitmapToLocal(bitmap, file_img, Bitmap.CompressFormat.JPEG);
			if (re) {
				ToastUtil.makeText(
								ImageReaderActivity_landscape.this,
								"当前页保存至：/DongMan/我的截图/", Toast.LENGTH_LONG).show();
				// Tells the gallery about the new file so it shows up without a rescan.
				GalleryUtil.updateGallery(this, path_img);
			}
		}
		// One failure toast covers both a missing bitmap and a failed write.
		if (!re) {
			ToastUtil.makeText(ImageReaderActivity_landscape.this, "当前页保存失败",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 设置屏幕亮度
	 */
	private void setScreenBrightness(float brightValue) {
		WindowManager.LayoutParams lpa_light = getWindow().getAttributes();
		lpa_light.screenBrightness = brightValue;

		// Clamps to 0.01–1, so a slider value of 0 gives 0.01 rather than 0.
		if (lpa_light.screenBrightness > 1)
			lpa_light.screenBrightness = 1.0f;
		else if (lpa_light.screenBrightness <= 0.01f)
			lpa_light.screenBrightness = 0.01f;

		getWindow().setAttributes(lpa_light);
	}

	/**
	 * 章节加载新图片时，替换当前屏幕对应的图片
	 * 
	 */
	class PageLoadTask extends AsyncTask<Integer, Void, Bitmap> {
		/**
		 * Shadows the activity's pageIndex, so inside this task it is the page this task loads.
		 */
		private int pageIndex;
		private boolean loaded = false;
		private View pageView;
		private ImageView imageView;
		private View loadingView;
		/**
		 * Index stored on the reused view, or -1 for none; matching pageIndex means the slot
		 * already holds or is loading this page.
		 */
		private int viewTag;

		public PageLoadTask(int page_index) {
			if (page_index >= 0) {
				ArrayList<View> views = pageAdapter.getViews();
				pageIndex = page_index;
				// Pages share view slots by modulo, for example with three slots page 7 uses slot
				// 1.
				int index = pageIndex % views.size();
				pageView = views.get(index);
				imageView = (ImageView) pageView.findViewById(R.id.item_image);
				loadingView = pageView.findViewById(R.id.frame_loading);
				if (pageView.getTag() == null) {
					viewTag = -1;
				} else {
					viewTag = Integer.parseInt(pageView.getTag().toString());
				}
				// Registered so cancelLoadTasks can cancel it; a negative index leaves the task
				// unregistered and its fields unset.
				loadTasks.add(this); // 添加到加载队列中
			}
		}

		public int getId() {
			return pageIndex;
		}

		@Override
		protected void onPreExecute() {
			// The spinner frame replaces the image only when the slot held another page.
			if (pageIndex == viewTag) {
				Log.i("test", "已经加载过：" + (pageIndex + 1));
			} else {
				imageView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Bitmap doInBackground(Integer... args) {
			Bitmap bitmap = null;
			try {
				// A slot already tagged with this page and holding a drawable skips the download
				// and counts as loaded.
				if (pageIndex != viewTag || imageView.getDrawable() == null) {
					if (isCancelled()) {
						return bitmap;
					}
					// Tags the slot first so tasks for the same page see it as claimed.
					pageView.setTag(pageIndex); // 设置成正在加载状态

					PageInfo page = episodePages.get(pageIndex);
					String url = page.getImg_url();
					Log.i("test", "taskStack:" + taskStack.printAll());
					Log.i("test", "开始加载：" + getId() + page.getEpisode_name()
							 + "_" + page.getPage_index() + "___" + url);

					if (url != null && !url.trim().equals("")) {
						// http URLs are fetched with a 10-second timeout only while connected; any
						// other non-empty URL is a local file path from a downloaded episode.
						if (url.startsWith("http")) {
							if (NetworkUtil
									.dataConnected(ImageReaderActivity_landscape.this)) {
								bitmap = NetworkUtil.getHttpBitmap(url, null,
										10000);
								if (bitmap == null) {
									reportLoadError(page);
								}
							}
						} else {
							bitmap = FileUtil.getLocalBitmap(url);
						}
					}
				} else {
					loaded = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		// 按比例缩放图片
		private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale); // 长和宽放大缩小的比例

			Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			return resizeBmp;
		}

		/**
		 * Posts the book, episode, 1-based page label and device details to the error API, only
		 * while a data connection is up.
		 */
		private void reportLoadError(PageInfo page) {
			if (NetworkUtil.dataConnected(ImageReaderActivity_landscape.this)) {
				HashMap<String, String> map_params = new HashMap<String, String>();
				map_params.put("book_id", bookId);
				map_params.put("book_name", bookName);
				map_params.put("episode_id", page.getEpisode_id());
				map_params.put("episode_name", page.getEpisode_name());
				map_params.put("page_index",
						"第" + (page.getPage_index() + 1) + "页");

				// 添加手机信息
				SimInfoUtil siminfo = new SimInfoUtil(
						ImageReaderActivity_landscape.this);
				map_params.put("systerm_version", android.os.Build.VERSION.RELEASE); // android系统版本号
				map_params.put("phone_type", android.os.Build.BRAND + "--" + android.os.Build.MODEL); // 手机厂商及类型
				map_params.put("providerName", siminfo.getProvidersName());
				map_params.put("phone_number", siminfo.getNativePhoneNumber());

				NetworkUtil.post(
						AppConstants2.CARTOON_REPORT_ERROR_API_URL,
						map_params);
				Log.i("test", "reportError：" + page.getPage_index());
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task changes no views.
			if (isCancelled()) {
				Log.i("test", "放弃加载：" + getId());
			} else {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					loaded = true;
				}
				// Success shows the image and hides the spinner; failure resets the tag to -1 so a
				// later task loads this page again.
				if (loaded && imageView.getDrawable() != null) {
					Log.i("test", "加载成功：" + (pageIndex + 1));
					if (bitmap == null) {
						BitmapDrawable bd = (BitmapDrawable) imageView
								.getDrawable();
						if (bd != null) {
							bitmap = bd.getBitmap();
						}
					}
					imageView.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.GONE);
				} else {
					Log.i("test", "加载失败：" + (pageIndex + 1));
					pageView.setTag(-1); // 释放加载标志，支持再次加载
					loadingView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 按章节加载漫画页
	 * 
	 */
	class EpisodeLoadTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * These fields shadow the activity's episodeId, episodeName and episodePages; the
		 * activity's copies are reached through ImageReaderActivity_landscape.this.
		 */
		private String episodeId;
		private String episodeName;
		private ArrayList<PageInfo> episodePages;
		private int pageCount;

		@Override
		protected Boolean doInBackground(String... args) {
			return loadEpisode(args);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onEpisodeLoaded(result);
		}

		/**
		 * Runs on the background thread and returns false only for a duplicate request or a
		 * network error; true with an empty list means nothing was found.
		 */
		protected Boolean loadEpisode(String... args) {
			episodeId = args[0];
			episodeName = args[1];
			boolean result = false;
			if (loadedEpisodes.containsKey(episodeId)) {
				result = false;
			} else {
				// The reading-count event fires here only for episodes other than the one in view,
				// since onCreate already counted that one.
				if (!episodeId.equals(ImageReaderActivity_landscape.this.episodeId)) {
					StatService.onEvent(ImageReaderActivity_landscape.this,"cartoon_episode_read_time",bookName+"--"+episodeName,1);
				}

				// The key is set before any loading so that scroll events during the load cannot
				// start a second load of this episode.
				loadedEpisodes.put(episodeId, 0); // 防止重复加载
				
				Log.i("test", "####加载章节:" + episodeId + "_" + episodeName);
				episodePages = new ArrayList<PageInfo>();

				BookEpisode book_local = DongManApplication.downloadStore
						.getById(episodeId);
				// Status 2 is treated as a finished download, whose folder holds the book_download
				// index file.
				if (book_local != null
						&& book_local.getStatus() == 2) { // 本地存在
					Log.i("test", "本地已下载");
					try {
						String dir = book_local.getLocal_path();

						File file_log = new File(dir,
								"book_download");
						if (file_log.exists()) {
							BufferedReader bfr = new BufferedReader(
									new FileReader(file_log));
							try {
							String line = bfr.readLine();
							int episode_size = 0;
							// The first line is tab-separated and its fifth field is the episode's
							// page count.
							if (line != null) {
								episode_size = Integer
										.parseInt(line.split("\t")[4]);
							}

							while ((line = bfr.readLine()) != null) {
								String[] items = line.split("\t");
								// Each following line is "page index, image file name" plus an
								// optional source URL; for example "0\t001.jpg" becomes page 0 at
								// dir/001.jpg. Lines with any other field count are skipped.
								if (!(items.length == 2 || items.length == 3)) {
									continue;
								}
								int page_index = Integer.parseInt(items[0]);
								String img_name = items[1];

								PageInfo page = new PageInfo();
								page.setPage_index(page_index);
								page.setEpisode_id(episodeId);
								page.setEpisode_name(episodeName);
								page.setEpisode_size(episode_size); // 设置总页面数
								page.setImg_url(dir + "/" + img_name);
								if (items.length == 3) {
									String img_src = items[2];
									page.setSrc_url(img_src);
								}

								episodePages.add(page); // 数据添加到链表中
							}
							} finally {
								bfr.close();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The network is used only when the local copy gave no pages; a logged-in user's
				// uid is added to the request.
				if (episodePages.size() == 0) {
					try {
						String urlPath = AppConstants2.COMIC_PICS_API_URL
								+ episodeId;
						if (DongManApplication.currentUser != null) {
							urlPath += "&uid="
									+ DongManApplication.currentUser.getUid();
						}

						if (NetworkUtil
								.dataConnected(ImageReaderActivity_landscape.this)) {
							JSONArray json_imgs = NetworkUtil.getJsonArray(
									urlPath, null, 10000);
							int length = json_imgs.length();

							for (int pos = 0; pos < length; pos++) {
								String url = json_imgs.getString(pos);
								if (url != null) {
									// An id missing from episodeIds gives -1, the array access
									// throws, and the catch below treats it like a network error.
									int index = indexOfEpisode(episodeId);

									String episode_id = episodeIds[index];
									String episode_name = episodeTitles[index];
									PageInfo page = new PageInfo();
									page.setPage_index(pos);
									page.setEpisode_id(episode_id);
									page.setEpisode_name(episode_name);
									// Every page records the total, so the title and progress bar
									// show positions such as 3/20.
									page.setEpisode_size(length); // 设置总页面数
									page.setImg_url(url);
									page.setSrc_url(url);
									episodePages.add(page);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						loadedEpisodes.remove(episodeId);
						return false;
					}
				}
				// With no pages, offline or empty, the episode may be requested again.
				if (episodePages.size() == 0) {
					loadedEpisodes.remove(episodeId);
				}
				result = true;
			}
			return result;
		}

		/**
		 * Runs on the UI thread after loadEpisode; the dialog is dismissed even when nothing was
		 * loaded.
		 */
		protected void onEpisodeLoaded(Boolean result) {
			loadingDialog.dismiss();
			if (result && episodePages != null && episodePages.size() > 0) {
				// 标记章节最后一页
				episodePages.get(episodePages.size() - 1).setLast_page(true);

				// The first result becomes the activity's list and creates the adapter; later
				// results are appended and the adapter is notified.
				if (ImageReaderActivity_landscape.this.episodePages == null) {
					ImageReaderActivity_landscape.this.episodePages = episodePages;

					pageAdapter = new ReaderPageAdapter(
							ImageReaderActivity_landscape.this, screenWidth,
							screenHeight);
					pageAdapter.setData(episodePages);
					pageList.setAdapter(pageAdapter);

					// Clamps the start page into the loaded list, for example a stored page 30
					// with 25 pages becomes 24.
					if (pageIndex < 0) {
						pageIndex = 0;
					} else if (pageIndex >= ImageReaderActivity_landscape.this.episodePages
							.size()) {
						pageIndex = ImageReaderActivity_landscape.this.episodePages
								.size() - 1;
					}
					updateCurrentPage();
					pageList.setSelection(pageIndex);
				} else {
					ImageReaderActivity_landscape.this.episodePages
							.addAll(episodePages);
					pageAdapter.notifyDataSetChanged();
				}
				// In both cases the page at pageIndex is loaded next.
				new PageLoadTask(pageIndex).execute(); // 加载当前页面
			}
		}
	}

	private void updateCurrentPage() {
		// pageIndex must lie within episodePages; the current episode id and name follow the
		// visible page, which drives nextEpisodeId, saved state and history.
		currentPage = episodePages.get(pageIndex);
		episodeId = currentPage.getEpisode_id();
		episodeName = currentPage.getEpisode_name();
		String info = bookName + " " + episodeName + " "
				+ (currentPage.getPage_index() + 1) + "/"
				+ currentPage.getEpisode_size();
		titleText.setText(info);
		// The bar's maximum is the episode's page count and its position is the 1-based page,
		// matching what the seek listener expects.
		progressSeekBar.setMax(currentPage.getEpisode_size()); // 设置进度
		progressSeekBar.setProgress(currentPage.getPage_index() + 1);

		if (lastPagesViewed == null) {
			lastPagesViewed = new HashSet<PageInfo>();
		}
		if (currentPage.isLast_page() && !lastPagesViewed.contains(currentPage)) {
			lastPagesViewed.add(currentPage);
		}
	}

	private void startSpinner(View view) {
		// One rotation is built on first use and shared: one turn per second around the view's
		// centre, repeating forever at constant speed.
		if (rotateAnimation == null) { // 定义动画样式
			rotateAnimation = new RotateAnimation(0f, 360f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(1000); // 设置动画持续时间
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			rotateAnimation.setInterpolator(new LinearInterpolator());
		}
		view.startAnimation(rotateAnimation);
	}

	/**
	 * 取消不在当前屏显示的加载任务
	 * 
	 * @param is_clear_current
	 *            清屏时取消加载任务
	 */
	private void cancelLoadTasks(boolean is_clear_current) {
		if (loadTasks != null) {
			Iterator<PageLoadTask> iterator = loadTasks.iterator();
			while (iterator.hasNext()) {
				PageLoadTask task = iterator.next();
				// With false, tasks within one page of pageIndex keep running, for example at page
				// 10 tasks for 9–11 continue and 12 is cancelled; the list is cleared either way,
				// so kept tasks are no longer tracked.
				if (is_clear_current || Math.abs(task.getId() - pageIndex) > 1) { // 让之前的页继续加载
					Log.i("test", "放弃加载：" + task.getId());
					task.cancel(true);
				}
			}
			loadTasks.clear(); // 加载列表同样进行清除
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys page through the comic once pages exist; returning true stops the volume
		// change, and other keys go to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (pageAdapter != null && episodePages != null) {
				scrollUp();
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (pageAdapter != null && episodePages != null) {
				scrollDown();
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops scheduled loads before the current position is saved and every load task is
		// cancelled.
		if (pageFlipHandler != null) {
			pageFlipHandler.removeMessages(0);
		}
		if (currentPage != null && bookId != null) {
			saveHistory();
			saveItemHistory(currentPage.getPage_index());
		}
		cancelLoadTasks(true);
	}

	@Override
	protected void onResume() {
		// Before the first episode arrives episodePages is null, and onEpisodeLoaded starts the
		// first load instead.
		super.onResume();
		// onPause cancels every load task, so the current page is loaded again.
		if (episodePages != null && loadTasks.isEmpty()) {
			new PageLoadTask(pageIndex).execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_DOWNLOADED from the share screen started at the cut button asks for the current page
		// to be saved.
		if (resultCode == ShareActivity.RESULT_DOWNLOADED) {
			saveCurrentPage();
		}
	}

	// 图片加载调度
	private Handler pageFlipHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Takes the newest requested index and the one before it, with -1 meaning no index;
			// with a single request the newest is loaded at once.
			int index_next = taskStack.pop();
			int index_current = taskStack.pop();

			if (index_current == -1) {
				index_current = index_next;
			}
			taskStack.clear();
			if (index_current != -1)
				new PageLoadTask(index_current).execute();
			// When two indexes differed, the older one is loaded now and the newer is pushed back
			// and retried after 600 ms; for example requests 4 then 5 load 4 now and 5 on the next
			// round.
			if (index_current != index_next) {
				taskStack.push(index_next);
				pageFlipHandler.removeMessages(0);
				pageFlipHandler.sendEmptyMessageDelayed(0, 600);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Releases the loader's bitmaps before the views go away.
		AsyncImageLoader.getInstance().recycleOnExit();
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		// 取消电源变化广播
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
		}
		if (clockHandler != null) {
			clockHandler.removeMessages(0);
		}
		// 退出阅读时，恢复聊天消息通知
		if (notificationWasEnabled) {
			chatOptions.setNotificationEnable(true);
			EMChatManager.getInstance().setChatOptions(chatOptions);
		}
		// Clears the static reference only while it still points here, so a newer reader instance
		// that already set it keeps it.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

}
