/*
 * Shows a comic episode page by page in portrait, using a ViewPager that cycles three inflated
 * page views, and fetches each page image on a background task. onCreate reads the book and
 * episode from the intent or saved state, resumes a stored page position and starts
 * EpisodeLoadTask; its result builds the adapter and starts the first PageLoadTask. Page changes
 * go through ViewPagerChangeListener and PageAdapter.instantiateItem into taskStack, which
 * pageSwitchHandler drains after a delay, so fast swipes only load the latest pages. Nearing the
 * end of an episode appends the next episode's pages to the same list. onPause saves reading
 * history and cancels every load, and onResume restarts the current one.
 */
package com.torbero.kandongman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import com.torbero.kandongman.views.LoadingDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

import unnamed.CartoonDetailTask;
import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.SimInfoUtil;
import unnamed.Md5Util;
import unnamed.IndexStack;
import unnamed.HistoryDao;
import unnamed.AppConstants2;
import unnamed.FileUtil;
import unnamed.GalleryUtil;
import unnamed.FavoriteStore;
import unnamed.ItemHistoryDao;

public class ImageReaderActivity extends BaseNormalActivity {

    /**
     * Set at the end of onCreate and cleared in onDestroy; getInstance returns it, so it is null
     * whenever no reader is alive.
     */
    private static ImageReaderActivity instance;
    private int screenWidth;
    private int screenHeight;

    private String bookId;
    private String bookName;
    private String episodeId;
    private String episodeName;
    /**
     * Parallel arrays indexed alike: episodeIds[i] has title episodeTitles[i], in the order
     * buildEpisodeLists gives, or a single entry for the current episode until the series is
     * known.
     */
    private String[] episodeIds;
    private String[] episodeTitles;
    private Cartoon series;
    private boolean isFavorite = false;
    private SeekBar progressSeekBar;
    private SeekBar lightSeekBar;
    private TextView progressTip;
    private TextView lightText;
    private HistoryDao historyDao;
    private ItemHistoryDao itemHistoryDao;
    private FavoriteStore favoriteDao;


    private LoadingDialog loadingDialog;

    private LayoutInflater inflater;
    private ViewPager viewPager;
    /**
     * Always three views. Pager position p uses view p % 3, and each view's tag holds the position
     * whose image it currently shows, or -1 when it shows none.
     */
    private ArrayList<View> pageViews;
    /**
     * Keys are ids of episodes already requested or loaded, so an episode's pages are appended
     * only once; the stored value is not read.
     */
    private HashMap<String, Integer> loadedEpisodes;
    /**
     * Every PageLoadTask adds itself here in its constructor; cancelLoadTasks cancels entries and
     * prunes finished ones.
     */
    private ArrayList<PageLoadTask> loadTasks;
    /**
     * Pager positions pushed by page changes and item creation, drained in pairs by
     * pageSwitchHandler.
     */
    private IndexStack taskStack;
    private PageAdapter pagerAdapter;
    /**
     * Position in episodePages and the pager, which can span several appended episodes; it is not
     * the page number inside an episode.
     */
    private int currentIndex;
    /**
     * Null until the first episode arrives; later episodes are appended, so consecutive positions
     * may cross an episode boundary.
     */
    private ArrayList<PageInfo> episodePages;
    private PageInfo currentPage;
    /**
     * Last pages of episodes the reader has reached; entries are only ever added.
     */
    private Set<PageInfo> finishedPages;


    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
    private BroadcastReceiver batteryReceiver;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;


    private EMChatOptions chatOptions;
    /**
     * True only when this activity switched chat notifications off, so onDestroy turns them back
     * on only in that case.
     */
    private boolean notificationMuted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_reader);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Marks the portrait reader as the active one in shared application state.
        DongManApplication.readerLandscape=false;
        initViews();

        prefs = getSharedPreferences("config",MODE_PRIVATE);
        // The flag defaults to true and is cleared after the first event, so the "cartoon user"
        // event fires once per stored preferences.
        if (prefs.getBoolean("person_of_use_cartoon", true))
        {
            StatService.onEvent(this, "count_of_cartoon_user", "漫画用户数", 1);
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("person_of_use_cartoon", false);
            prefsEditor.commit();
        }
        // Compares today's date string with the one stored last time; the daily event fires only
        // on the first open of a new day.
        String last_day = prefs.getString("last_day_page_book_player","");
        String today = Md5Util.getDateFormat(new Date());
        if(!today.equals(last_day))
        {
            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.putString("last_day_page_book_player", today);
            editor2.commit();
            StatService.onEvent(this, "count_of_book_player_oneday", "漫画阅读页面每天人数", 1);
        }

        historyDao = new HistoryDao(this);
        itemHistoryDao = new ItemHistoryDao(this);
        favoriteDao = new FavoriteStore(this);
        loadingDialog = new LoadingDialog(this, R.style.loading_dialog);

        loadTasks = new ArrayList<>();
        taskStack = new IndexStack();
        // A fresh launch reads the extras; a recreated activity reads the same keys written by
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            bookId = getIntent().getStringExtra("book_id");
            bookName = getIntent().getStringExtra("book_name");
            episodeId = getIntent().getStringExtra("episode_id");
            episodeName = getIntent().getStringExtra("episode_name");
            currentIndex = getIntent().getIntExtra("page_index", 0);
            series = (Cartoon) getIntent().getSerializableExtra("series");
        } else {
            bookId = savedInstanceState.getString("book_id");
            bookName = savedInstanceState.getString("book_name");
            episodeId = savedInstanceState.getString("episode_id");
            episodeName = savedInstanceState.getString("episode_name");
            currentIndex = savedInstanceState.getInt("page_index", 0);
            series = (Cartoon) savedInstanceState.getSerializable("series");
        }
        StatService.onEvent(this, "cartoon_episode_read_time", bookName + "--" + episodeName, 1);

        // Only when no page was passed is the per-episode saved position used; a negative stored
        // position, written when the reader moved on to the next episode, starts again at page 0.
        if (currentIndex == 0) {
            SeriesPosition item_history = itemHistoryDao.getById(episodeId);
            if (item_history != null && item_history.getPosition() >= 0) {
                currentIndex = item_history.getPosition();
            } else {
                currentIndex = 0;
            }
        }
        // With the series at hand the episode arrays are built now; otherwise CartoonDetailTask
        // fetches it and seriesHandler builds them when it arrives.
        if (series != null) {
            buildEpisodeLists();
        } else {
            new CartoonDetailTask(this, seriesHandler, bookId).execute();
        }
        // Guarantees the arrays hold at least the current episode, so episode lookups work before
        // or without series details.
        if (episodeIds == null || episodeIds.length == 0) {
            episodeIds = new String[]{episodeId};
            episodeTitles = new String[]{episodeName};
        }
        loadedEpisodes = new HashMap<>();
        finishedPages = new HashSet<>();
        // The dialog stays up until onEpisodeLoaded gets a true result.
        loadingDialog.show();
        new EpisodeLoadTask().execute(new String[]{episodeId, episodeName});

        instance = this;
        refreshFavoriteIcon();
        setListeners();
        // Controls start visible and hide themselves after four seconds unless touched.
        hideMenuHandler.sendEmptyMessageDelayed(0,4000);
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
        // Prefers the page index of the page on screen; onCreate later restores this value into
        // currentIndex.
        outState.putInt("page_index", currentPage != null ? currentPage.getPage_index() : currentIndex);
        outState.putSerializable("series", series);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the chat options and, if notifications are on, turns them off for the reading session
     * and records that it did so.
     */
    private void disableChatNotification()
    {
        chatOptions = EMChatManager.getInstance().getChatOptions();
        if(chatOptions.getNotificationEnable())
        {
            chatOptions.setNotificationEnable(false);
            EMChatManager.getInstance().setChatOptions(chatOptions);
            notificationMuted = true;
        }
    }

    private View controllerLayout;
    private View topLayout;
    private View bottomLayout;
    private View helpLayout;

    private TextView infoText;
    private TextView titleText;
    private ImageView favButton;

    private View helpButton;
    private ImageView backButton;
    private View screenCutButton;

    private View screenSwitchButton;
    private View lightButton;
    private View lightLayout;




    /**
     * Reads the screen size, binds the control views and inflates the three reusable page views.
     */
    private void initViews() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        controllerLayout = findViewById(R.id.layout_controller);
        topLayout = findViewById(R.id.layout_top);
        bottomLayout = findViewById(R.id.layout_bottom);
        progressSeekBar = (SeekBar) findViewById(R.id.videoSeekBar);
        lightSeekBar = (SeekBar) findViewById(R.id.seekBar_light);
        progressTip = (TextView) findViewById(R.id.tip_progress_index);
        lightText = (TextView) findViewById(R.id.text_light);

        screenSwitchButton = findViewById(R.id.bt_screen_switch);
        screenCutButton = findViewById(R.id.bt_screen_cut);
        lightButton = findViewById(R.id.bt_light);
        lightLayout = findViewById(R.id.layout_light);


        this.viewPager = (ViewPager) findViewById(R.id.viewpager);
        infoText = (TextView) findViewById(R.id.text_info);
        titleText = (TextView) findViewById(R.id.text_title);
        favButton = (ImageView) findViewById(R.id.bt_fav);

        this.inflater = LayoutInflater.from(this);

        backButton = (ImageView) findViewById(R.id.bt_back);
        helpButton = findViewById(R.id.bt_help);
        helpLayout = findViewById(R.id.layout_help);

        pageViews = new ArrayList<>();
        // ViewPager keeps the current page and one neighbour on each side by default, so three
        // views cycled by position % 3 cover every live page.
        for (int i = 0; i < 3; i++) {
            View view = inflater.inflate(R.layout.book_page, null);
            View bt_reload = view.findViewById(R.id.bt_reload);
            bt_reload.setOnClickListener(reloadClickListener);
            // Tapping a page toggles the controls instead of turning pages.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchMenu();
                }
            });
            // -1 means the view shows no page yet, so the first PageLoadTask for it always loads.
            view.setTag(-1);
            pageViews.add(view);
        }

        clockText = (TextView)findViewById(R.id.txt_clock);
        batteryImage = (ImageView)findViewById(R.id.img_battery);
    }

    /**
     * Listens for battery broadcasts and maps the charge percentage onto one of six icons.
     */
    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    int rawlevel = intent.getIntExtra("level", -1);
                    int scale = intent.getIntExtra("scale", -1);
                    int level = -1;
                    // Percentage is rawlevel * 100 / scale; for example 60 of 200 gives 30, which
                    // falls in the over-25 band and shows battery_25. Missing extras leave -1 and
                    // show the lowest icon.
                    if (rawlevel >= 0 && scale > 0) {
                        level = rawlevel * 100 / scale;
                    }
                    if (level > 95) {
                        batteryImage.setImageResource(R.drawable.battery_100);
                    } else if (level > 65) {
                        batteryImage.setImageResource(R.drawable.battery_75);
                    } else if (level > 40) {
                        batteryImage.setImageResource(R.drawable.battery_50);
                    } else if (level > 25) {
                        batteryImage.setImageResource(R.drawable.battery_25);
                    } else if (level > 10) {
                        batteryImage.setImageResource(R.drawable.battery_4);
                    } else {
                        batteryImage.setImageResource(R.drawable.bg_battery);
                    }
                }
            }
        };
        registerReceiver(batteryReceiver, filter);
    }

    private ImageView batteryImage;

    private TextView clockText;
    /**
     * Each message redraws the clock and schedules the next one a second later, so the loop runs
     * until onDestroy removes the pending message.
     */
    Handler clockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateClock();
            clockHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    private void updateClock() {
        // Formats the current time as hours and minutes.
        clockText.setText(timeFormat.format(new Date()));
    }


    private void setListeners() {
        // Touching the bars consumes the event and restarts the four-second hide timer, so the
        // controls stay while in use.
        topLayout.setOnTouchListener(menuTouchListener);
        bottomLayout.setOnTouchListener(menuTouchListener);

        backButton.setOnClickListener(clickListener);
        favButton.setOnClickListener(clickListener);

        screenCutButton.setOnClickListener(clickListener);
        screenSwitchButton.setOnClickListener(clickListener);
        lightButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);
        helpLayout.setOnClickListener(clickListener);
        // The progress bar's max is the episode size and its progress the 1-based page number, as
        // set by showCurrentEpisode.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int pageProgress;
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the auto-hide while dragging and remembers the starting page in case the
                // bar is released without a move.
                hideMenuHandler.removeMessages(0);
                progressTip.setVisibility(View.VISIBLE);
                pageProgress = seekBar.getProgress();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pageProgress = progress;
                    // Progress 0 would mean no page, so the lowest choice is page 1.
                    if (pageProgress <= 0) {
                        pageProgress = 1;
                    }
                    if (currentPage != null) {
                        progressTip.setText(pageProgress + "/" + currentPage.getEpisode_size());
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressTip
                                .getLayoutParams();
                        // Places the tip in proportion to the chosen page: with width 1080 and
                        // page 5 of 20 the margin is 270. The clamp keeps the whole tip on screen.
                        params.leftMargin = screenWidth * pageProgress
                                / currentPage.getEpisode_size();
                        if (params.leftMargin < 0) {
                            params.leftMargin = 0;
                        } else if (params.leftMargin > screenWidth - progressTip.getWidth()) {
                            params.leftMargin = screenWidth - progressTip.getWidth();
                        }
                        progressTip.setLayoutParams(params);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i("test", "progress:" + pageProgress);
                if (currentPage != null) {
                    // Turns the chosen 1-based page into a pager position relative to the current
                    // one. At position 12 on page index 2, picking page 7 gives 12 + (7 - 2) - 1 =
                    // 16, which is page index 6; this works because one episode's pages sit at
                    // consecutive positions.
                    currentIndex = viewPager.getCurrentItem()
                            + (pageProgress - currentPage.getPage_index()) - 1;
                    viewPager.setCurrentItem(currentIndex, false);
                    // Starts the load right away instead of waiting for the delayed drain of
                    // taskStack.
                    new PageLoadTask(currentIndex).execute();
                    hideMenuHandler.sendEmptyMessageDelayed(0,4000);
                    progressTip.setVisibility(View.GONE);
                }
            }
        });
        lightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                hideMenuHandler.removeMessages(0);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the 0–100 slider onto a 0–1 window brightness, which setScreenBrightness
                // clamps.
                if (fromUser) {
                    lightText.setText("屏幕亮度：" + progress + "%");
                    setScreenBrightness(progress * 1f / 100);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // After a brightness drag the controls hide after three seconds.
                hideMenuHandler.sendEmptyMessageDelayed(0,3000);
            }
        });

    }

    private View.OnTouchListener menuTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideMenuHandler.removeMessages(0);
            hideMenuHandler.sendEmptyMessageDelayed(0,4000);
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        // Back first closes the help overlay; only a second press leaves the reader.
        if(helpLayout.isShown()){
            helpLayout.setVisibility(View.GONE);
        }else
            super.onBackPressed();
    }

    /**
     * Receives the CartoonDetailTask result; a null result is ignored and the single-episode
     * fallback stays in place.
     */
    private Handler seriesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                series = (Cartoon) msg.obj;
                buildEpisodeLists();
                // The favourite icon needs the series id, so it is refreshed only once the series
                // is known.
                refreshFavoriteIcon();
            }
        }
    };

    /**
     * Fills the arrays from the end: fan entries first, then juan, then hua, each list reversed.
     * With hua [h1, h2], juan [j1] and no fan, the result is [h2, h1, j1], so moving to a higher
     * index goes h2, h1, j1.
     */
    private void buildEpisodeLists() {
        int size = series.getHua_list().size() + series.getJuan_list().size() + series.getFan_list().size();
        episodeIds = new String[size];
        episodeTitles = new String[size];
        int index = size - 1;
        for (Episode episode : series.getFan_list()) {
            episodeIds[index] = episode.getId();
            episodeTitles[index] = episode.getTitle();
            index--;
        }
        for (Episode episode : series.getJuan_list()) {
            episodeIds[index] = episode.getId();
            episodeTitles[index] = episode.getTitle();
            index--;
        }
        for (Episode episode : series.getHua_list()) {
            episodeIds[index] = episode.getId();
            episodeTitles[index] = episode.getTitle();
            index--;
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        private Context context = ImageReaderActivity.this;

        // Dispatches every control button by view id.
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_back:
                    finish();
                    break;
                case R.id.bt_fav:
                    if (series != null) {
                        // The icon and flag change before the store is updated; the add toast
                        // shows only when updateOrInsert returns a positive value.
                        if (isFavorite) {
                            favButton.setImageResource(R.drawable.list_button_off);
                            isFavorite = false;
                            favoriteDao.delete(series.getCartoon_id());
                            ToastUtil.makeText(context, "取消收藏：" + series.getName(),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            favButton.setImageResource(R.drawable.list_button_on);
                            isFavorite = true;
                            long re = favoriteDao.updateOrInsert(series);
                            if (re > 0) {
                                ToastUtil.makeText(context, "添加收藏：" + series.getName(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                case R.id.bt_help:
                    helpLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.layout_help:
                    helpLayout.setVisibility(View.GONE);
                    break;
                case R.id.bt_screen_switch:
                    // Hands the same book, episode, page and series to the landscape reader, then
                    // finishes so only one reader stays open.
                    if (series != null && currentPage != null) {
                        Intent intent = new Intent();
                        intent.setClass(ImageReaderActivity.this, ImageReaderActivity_landscape.class);
                        intent.putExtra("book_id", series.getCartoon_id());
                        intent.putExtra("book_name", series.getName());
                        intent.putExtra("episode_id", episodeId);
                        intent.putExtra("episode_name", episodeName);
                        intent.putExtra("page_index", currentPage.getPage_index());
                        intent.putExtra("series", series);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case R.id.bt_screen_cut:
                    // Sharing needs a data connection and loaded series details; each missing
                    // condition shows its own toast and stops.
                    if(!NetworkUtil.dataConnected(ImageReaderActivity.this))
                    {
                        ToastUtil.makeText(ImageReaderActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if(series == null)
                    {
                        ToastUtil.makeText(ImageReaderActivity.this, "请刷新页面",Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (currentPage != null) {
                        Intent intent = new Intent();
                        intent.setClass(ImageReaderActivity.this, ShareActivity.class);
                        ShareInfo share = new ShareInfo();
                        share.setId(series.getCartoon_id());
                        share.setTitle(series.getName());
                        String summary = "我在“书页小屋”观看《》，最新最全漫画合集，小伙伴们快来看看吧~ #动漫同好，从此团聚# ";
                        // Puts the series name inside the empty title brackets of the share text.
                        summary = summary.replace("《》",  "《" + series.getName() + "》");
                        share.setSummary(summary);
                        share.setImg_url(series.getCover());
                        String re_url = "http://share.example/?m=Share&a=bookShare&id="+series.getCartoon_id();
                        share.setRedirect_url(re_url);
                        share.setType(2);
                        intent.putExtra("share",share);
                        // Started for result because ShareActivity may ask for the current page to
                        // be saved; see onActivityResult.
                        startActivityForResult(intent,0);
                    }
                    break;
                case R.id.bt_light:
                    // Toggles the brightness panel.
                    if(lightLayout.isShown())
                        lightLayout.setVisibility(View.GONE);
                    else
                        lightLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


    /**
     * Any message hides the controls and shows the one-line info text; senders queue what 0 and
     * remove it to restart the timer.
     */
    private Handler hideMenuHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            controllerLayout.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);
        }
    };


    /**
     * Retries the page at currentIndex, not necessarily the page whose view holds the button.
     */
    private View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new PageLoadTask(currentIndex).execute();
        }
    };

    /**
     * Linear search over episodeIds; returns -1 when the id is not listed.
     */
    private int indexOfEpisode(String episode_id) {
        for (int i = 0; i < episodeIds.length; i++) {
            String item = episodeIds[i];
            if (item.equals(episode_id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the id after the current episode in array order, or null when the current one is
     * last.
     */
    private String nextEpisodeId() {
        int i = indexOfEpisode(episodeId);
        if (i < episodeIds.length - 1) {
            return episodeIds[i + 1];
        }
        return null;
    }

    /**
     * Returns the id before the current episode, or null when it is first or not listed.
     */
    private String prevEpisodeId() {
        int i = indexOfEpisode(episodeId);
        if (i > 0) {
            return episodeIds[i - 1];
        }
        return null;
    }

    public static ImageReaderActivity getInstance() {
        return instance;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Moves back one pager position; at position 0 it only shows a toast. The volume-up key calls
     * this.
     */
    public void prePage() {
        Log.i("test", "prePage");
        int page_index = viewPager.getCurrentItem() - 1;
        if (page_index < 0) {
            ToastUtil.makeText(this, "已经是第一页了", Toast.LENGTH_SHORT).show();
        } else {
            viewPager.setCurrentItem(page_index);
        }
    }

    /**
     * The bound is the whole appended page list, so paging past an episode's last page continues
     * into the next episode once it is loaded.
     */
    public void nextPage() {
        Log.i("test", "nextPage");
        int page_index = viewPager.getCurrentItem() + 1;
        if (page_index >= episodePages.size()) {
            ToastUtil.makeText(this, "已经是最后一页了", Toast.LENGTH_SHORT).show();
        } else {
            viewPager.setCurrentItem(page_index);
        }
    }

    /**
     * Showing the controls also hides the brightness panel and schedules the four-second
     * auto-hide; hiding cancels that timer.
     */
    public void switchMenu() {
        hideMenuHandler.removeMessages(0);
        if (controllerLayout.isShown()) {
            controllerLayout.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);
        } else {
            lightLayout.setVisibility(View.GONE);
            controllerLayout.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.GONE);
            hideMenuHandler.sendEmptyMessageDelayed(0,4000);
        }
    }


    /**
     * Sets isFavorite and the icon from whether the favourite store has an entry for the series
     * id.
     */
    private void refreshFavoriteIcon() {
        if (series != null) {
            if (favoriteDao.getById(series.getCartoon_id()) == null) {
                isFavorite = false;
                favButton.setImageResource(R.drawable.list_button_off);
            } else {
                isFavorite = true;
                favButton.setImageResource(R.drawable.list_button_on);
            }
        }
    }


    /**
     * Writes the book, episode and page index on screen with the current time as a portrait
     * history entry.
     */
    private void saveReadHistory() {
        if (episodeId != null && currentPage != null) {
            ComicPage history = new ComicPage();
            history.setBook_id(bookId);
            history.setBook_name(bookName);
            history.setEpisode_id(episodeId);
            history.setEpisode_name(episodeName);
            history.setPage_index(currentPage.getPage_index());
            history.setPlaytime(System.currentTimeMillis());
            history.setScreen_landscape(false);
            history.setHistory_index(episodeName);
            historyDao.updateOrInsert(history);
        }
    }

    /**
     * Stores a position per episode id; onCreate resumes from it only when it is zero or more, so
     * -1 makes that episode reopen at its first page.
     */
    private void saveItemHistory(int position) {
        if (episodeId != null && currentPage != null) {
            SeriesPosition itemHistory = new SeriesPosition();
            itemHistory.setId(episodeId);
            itemHistory.setSeries_id(bookId);
            itemHistory.setPosition(position);
            itemHistoryDao.updateOrInsert(itemHistory);
        }
    }

    /**
     * Takes the bitmap from the view at currentIndex % 3; returns null when that view has no
     * drawable.
     */
    private Bitmap getCurrentBitmap() {
        View view = pageViews.get(currentIndex % pageViews.size());
        ImageView item_image = (ImageView) view.findViewById(R.id.item_image);
        BitmapDrawable drawable = (BitmapDrawable) item_image.getDrawable();
        Bitmap bitmap = null;
        if (drawable != null) {
            bitmap = drawable.getBitmap();
        }
        return bitmap;
    }

    /**
     * Saves the page on screen as book_episode_N.jpg, where N is the 1-based page, so page index 4
     * gives _5.jpg. It needs an sdcard root, and adds the file to the gallery on success.
     */
    private void saveCurrentPage() {
        String path_root = DongManApplication.sdcardRoot;
        if (path_root == null) {
            ToastUtil.makeText(this, "存储卡不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        Bitmap bitmap = getCurrentBitmap();
        boolean re = false;
        if (bitmap != null) {
            String fileName = bookName+"_"+episodeName + "_" + (currentPage.getPage_index() + 1) + ".jpg";
            String dir = FileUtil.getLocalDir("/DongMan/我的截图/");
            String path_img = dir + fileName;
            File file_img = new File(path_img);
            re = FileUtil.saveBitmapToLocal(bitmap, file_img, Bitmap.CompressFormat.JPEG);
            if (re) {
                ToastUtil.makeText(this, "当前页保存至：/DongMan/我的截图/",
                        Toast.LENGTH_LONG).show();
                GalleryUtil.updateGallery(this, path_img);
            }
        }
        // A missing bitmap and a failed write both end here with the failure toast.
        if (!re) {
            ToastUtil.makeText(this, "当前页保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clamps brightness to between 0.01 and 1, so slider 0 gives 0.01 instead of a dark screen.
     */
    private void setScreenBrightness(float brightValue) {
        WindowManager.LayoutParams lpa_light = getWindow().getAttributes();
        lpa_light.screenBrightness = brightValue;
        if (lpa_light.screenBrightness > 1) {
            lpa_light.screenBrightness = 1;
        } else if (lpa_light.screenBrightness <= 1 / 100f) {
            lpa_light.screenBrightness = 1 / 100f;
        }
        getWindow().setAttributes(lpa_light);
    }

    private RotateAnimation rotateAnimation;
    private void startLoadingAnimation(View view) {
        // One shared animation, built on first use: a full turn around the centre each second,
        // repeated without end.
        if (rotateAnimation == null) {
            rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
        }
        view.startAnimation(rotateAnimation);
    }


    // Loads only the most recently requested pages once page switching settles
    private Handler pageSwitchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The most recent push is popped first, then the one before it; the code treats -1 as
            // no entry. With pushes 4 then 5, index_next is 5 and index_current 4: page 4 loads
            // now, 5 is pushed back and loads 300 ms later, and anything older is dropped by
            // clear.
            int index_next = taskStack.pop();
            int index_current = taskStack.pop();
            if (index_current == -1) {
                index_current = index_next;
            }
            taskStack.clear();
            if (index_current != -1) {
                new PageLoadTask(index_current).execute();
            }
            if (index_current != index_next) {
                taskStack.push(index_next);
                pageSwitchHandler.removeMessages(0);
                pageSwitchHandler.sendEmptyMessageDelayed(0, 300);
            }
        }
    };

    /**
     * Sets currentPage from currentIndex and takes the episode id and name from that page, which
     * is how scrolling into an appended episode makes it the current one. Info text, title and
     * progress bar follow.
     */
    private void showCurrentEpisode() {
        if (episodePages == null || episodePages.size() == 0) {
            return;
        }
        currentPage = episodePages.get(currentIndex);
        episodeId = currentPage.getEpisode_id();
        episodeName = currentPage.getEpisode_name();
        String info = bookName + " " + episodeName + " " + (currentPage.getPage_index() + 1) + "/"
                + currentPage.getEpisode_size();
        infoText.setText(info);
        titleText.setText(info);
        progressSeekBar.setMax(currentPage.getEpisode_size());
        progressSeekBar.setProgress(currentPage.getPage_index() + 1);
    }

    /**
     * With true every task is cancelled. Otherwise tasks more than one position from currentIndex
     * are cancelled, unfinished neighbours are kept and finished ones dropped; at currentIndex 10,
     * tasks for 8, 9 and 11 leave 9 and 11.
     */
    private void cancelLoadTasks(boolean is_clear_current) {
        if (loadTasks != null) {
            ArrayList<PageLoadTask> kept = new ArrayList<>();
            for (PageLoadTask task : loadTasks) {
                if (is_clear_current || Math.abs(task.getId() - currentIndex) > 1) {
                    Log.i("test", "放弃加载：" + task.getId());
                    task.cancel(true);
                } else if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    kept.add(task);
                }
            }
            loadTasks.clear();
            loadTasks.addAll(kept);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Drops any delayed load so nothing starts while paused.
        if (pageSwitchHandler != null) {
            pageSwitchHandler.removeMessages(0);
        }
        // Saves both the book history and this episode's position before the loads are cancelled.
        if (currentPage != null && bookId != null) {
            saveReadHistory();
            saveItemHistory(currentPage.getPage_index());
        }
        cancelLoadTasks(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause cancels every load task, so the current page is loaded again.
        if (episodePages != null && loadTasks.isEmpty()) {
            new PageLoadTask(currentIndex).execute();
            // Also drains any positions pushed while paused.
            pageSwitchHandler.sendEmptyMessageDelayed(0, 500);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_DOWNLOADED from ShareActivity asks for the shown page to be saved.
        if (resultCode == ShareActivity.RESULT_DOWNLOADED) {
            saveCurrentPage();
        }
    }


    @Override
    protected void onDestroy() {
        // Releases what onCreate set up: dialog, battery receiver, clock loop, static instance and
        // muted chat notifications.
        if(loadingDialog!=null){
            loadingDialog.dismiss();
        }
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        if (clockHandler != null) {
            clockHandler.removeMessages(0);
        }
        instance = null;
        if(notificationMuted)
        {
            chatOptions.setNotificationEnable(true);
            EMChatManager.getInstance().setChatOptions(chatOptions);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys turn pages and are always consumed, even before pages exist, so they never
        // change the volume here.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (viewPager != null && episodePages != null) {
                    prePage();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (viewPager != null && episodePages != null) {
                    nextPage();
                }
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }


    /**
     * Reacts to page selection: updates the current page, trims load tasks, labels neighbouring
     * views and prefetches the next episode.
     */
    public class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Before the first episode arrives there is no page to select.
            if (episodePages == null || episodePages.size() == 0) {
                return;
            }
            currentIndex = position;
            // Cancels loads more than one page away from the new position. Neighbour tasks still
            // running stay in the list, so a later page change can cancel them.
            cancelLoadTasks(false);
            showCurrentEpisode();
            // The page number labels show under the spinner while a view loads: the previous view
            // gets the current 1-based page minus one, the next view plus one.
            View view = pageViews.get(position % pageViews.size());
            TextView txt_page_index = (TextView) view.findViewById(R.id.txt_page_index);
            txt_page_index.setText("" + (currentPage.getPage_index() + 1));
            View img_loading = view.findViewById(R.id.img_loading);
            startLoadingAnimation(img_loading);

            if (position > 0) {
                TextView txt_pre = (TextView) pageViews.get((position - 1) % pageViews.size()).
                        findViewById(R.id.txt_page_index);
                txt_pre.setText("" + (currentPage.getPage_index()));
            }
            TextView txt_next = (TextView) pageViews.get((position + 1) % pageViews.size()).
                    findViewById(R.id.txt_page_index);
            txt_next.setText("" + (currentPage.getPage_index() + 2));
            // Queued for the delayed drain in pageSwitchHandler rather than loaded at once.
            taskStack.push(position);
            Log.i("test", "onPageSelected:" + position);
            // Prefetches the next episode when within two positions of the end of a list longer
            // than three pages; with 20 pages, position 18 triggers it. The current episode's
            // stored position is reset to -1 first.
            if (episodePages.size() > 3 && position >= episodePages.size() - 2) {
                String next_id = nextEpisodeId();
                if (next_id != null) {
                    if (!loadedEpisodes.containsKey(next_id)) {
                        saveItemHistory(-1);
                        int e_index = indexOfEpisode(next_id);
                        String next_name = episodeTitles[e_index];
                        new EpisodeLoadTask().execute(new String[]{next_id, next_name});
                    }
                }
            }
            // Records reaching an episode's last page, marked in onEpisodeLoaded.
            if (currentPage.isLast_page()) {
                if (!finishedPages.contains(currentPage)) {
                    finishedPages.add(currentPage);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }


    /**
     * Loads one pager position into view position % 3. The constructor reads the view's tag,
     * onPreExecute shows the spinner, doInBackground fetches the image from the network or from
     * disk, and onPostExecute shows it or the retry tip.
     */
    class PageLoadTask extends AsyncTask<Integer, Void, Bitmap> {

        private int pageIndex;
        private int viewTagIndex;
        private boolean loaded = false;
        private ImageView pageImage;
        private View pageView;
        private View loadingFrame;
        private View tipFrame;

        public PageLoadTask(int page_index) {
            // Negative positions, possible from the progress bar arithmetic, are clamped to the
            // first page.
            if (page_index < 0) {
                page_index = 0;
            }
            this.pageIndex = page_index;
            int index = page_index % pageViews.size();
            this.pageView = pageViews.get(index);
            this.pageImage = (ImageView) pageView.findViewById(R.id.item_image);
            this.loadingFrame = pageView.findViewById(R.id.frame_loading);
            this.tipFrame = pageView.findViewById(R.id.frame_tip);
            // A tag that matches pageIndex later lets the task reuse the image already shown.
            if (pageView.getTag() == null) {
                this.viewTagIndex = -1;
            } else {
                this.viewTagIndex = Integer.parseInt(pageView.getTag().toString());
            }
            loadTasks.add(this);
        }

        public int getId() {
            return this.pageIndex;
        }

        @Override
        protected void onPreExecute() {
            // When the view already shows this page its state is left as is, avoiding a spinner
            // flash.
            if (pageIndex == viewTagIndex) {
                Log.i("test", "已经加载过：" + (pageIndex + 1));
            } else {
                pageImage.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.VISIBLE);
                tipFrame.setVisibility(View.GONE);
                View img_loading = loadingFrame.findViewById(R.id.img_loading);
                startLoadingAnimation(img_loading);
            }
        }

        @Override
        protected Bitmap doInBackground(Integer... arg0) {
            Bitmap bitmap = null;
            try {
                // Reuse path: the image is already in place, so loaded is set and no bitmap is
                // fetched.
                if (pageIndex == viewTagIndex && pageImage.getDrawable() != null) {
                    this.loaded = true;
                    return bitmap;
                }
                if (this.isCancelled()) {
                    return bitmap;
                }
                // The view is claimed for this page before fetching; showBitmap resets the tag to
                // -1 if loading fails.
                pageView.setTag(pageIndex);
                PageInfo page = episodePages.get(pageIndex);
                String url = page.getImg_url();
                if (pageIndex == 1) {
                    Log.i("test", "test_1");
                }
                Log.i("test", "taskStack:" + taskStack.printAll());
                Log.i("test", "开始加载：" + this.getId() + page.getEpisode_name() + "_" + page.getPage_index() + "___" + url);
                // http URLs are fetched with a 10-second timeout only when connected; other values
                // are treated as file paths of downloaded pages. An empty URL leaves the bitmap
                // null.
                if (url != null && !url.trim().equals("")) {
                    if (url.startsWith("http")) {
                        if (NetworkUtil.dataConnected(ImageReaderActivity.this)) {
                            try {
                                bitmap = NetworkUtil.getHttpBitmap(url, null, 10000);
                            } catch (OutOfMemoryError ex) {
                                Runtime.getRuntime().gc();
                            }
                            if (bitmap == null) {
                                reportError(page);
                            }
                        }
                    } else {
                        bitmap = FileUtil.getLocalBitmap(url);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs from doInBackground and posts the book, episode, 1-based page label, OS version,
         * brand and model, SIM provider and the number from SimInfoUtil to the error API.
         */
        private void reportError(PageInfo page)
        {
            if(NetworkUtil.dataConnected(ImageReaderActivity.this))
            {
                HashMap<String, String> map_params = new HashMap<>();
                map_params.put("book_id", bookId);
                map_params.put("book_name", bookName);
                map_params.put("episode_id", page.getEpisode_id());
                map_params.put("episode_name", page.getEpisode_name());
                map_params.put("page_index", "第" + (page.getPage_index() + 1) + "页");
                SimInfoUtil siminfo = new SimInfoUtil(ImageReaderActivity.this);
                map_params.put("systerm_version", android.os.Build.VERSION.RELEASE);
                map_params.put("phone_type", android.os.Build.BRAND + "--" + android.os.Build.MODEL);
                map_params.put("providerName", siminfo.getProvidersName());
                map_params.put("phone_number", siminfo.getNativePhoneNumber());
                NetworkUtil.post(AppConstants2.CARTOON_REPORT_ERROR_API_URL, map_params);

                Log.i("test", "reportError：" + page.getPage_index());
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        /**
         * A cancelled task leaves the view untouched, since another task may now own it.
         */
        protected void showBitmap(Bitmap bitmap) {
            if (this.isCancelled()) {
                Log.i("test", "放弃加载：" + this.getId());
                return;
            }
            if (bitmap != null) {
                pageImage.setImageBitmap(bitmap);
                this.loaded = true;
            }
            // loaded is true either from the new bitmap or from the reuse path in doInBackground.
            if (this.loaded && pageImage.getDrawable() != null) {
                Log.i("test", "加载成功：" + (pageIndex + 1));
                pageImage.setVisibility(View.VISIBLE);
                loadingFrame.setVisibility(View.GONE);
                tipFrame.setVisibility(View.GONE);
            } else {
                Log.i("test", "加载失败：" + (pageIndex + 1));
                // Resetting the tag makes the next task for this position load again; the tip
                // frame offers the reload button.
                pageView.setTag(-1);
                loadingFrame.setVisibility(View.GONE);
                tipFrame.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Builds one episode's PageInfo list, from a finished local download if present or from the
     * pictures API, and hands it to onEpisodeLoaded on the UI thread. Arguments are the episode id
     * and name.
     */
    class EpisodeLoadTask extends AsyncTask<String, Void, Boolean> {

        private ArrayList<PageInfo> pages;
        private String episodeId;
        private String episodeName;
        private int pageCount;

        @Override
        protected Boolean doInBackground(String... args) {
            episodeId = args[0];
            episodeName = args[1];
            // The episode opened first was already counted in onCreate; only other episodes count
            // here.
            if (!episodeId.equals(ImageReaderActivity.this.episodeId)) {
                StatService.onEvent(ImageReaderActivity.this, "cartoon_episode_read_time", bookName + "--" + episodeName, 1);
            }
            // The id is recorded before loading, so a repeat request returns false and adds no
            // pages twice.
            if (loadedEpisodes.containsKey(episodeId)) {
                return false;
            } else {
                loadedEpisodes.put(episodeId, 0);
            }
            Log.i("test", "####加载章节:" + episodeId + "_" + episodeName);
            pages = new ArrayList<>();
            BookEpisode book_local = DongManApplication.downloadStore.getById(episodeId);
            // Status 2 marks a finished download. Its book_download file has a tab-separated
            // header whose fifth field is the episode size, then one line per page: index, image
            // file name and an optional source URL; lines with other field counts are skipped. A
            // line "3\tp3.jpg" gives page index 3 at dir/p3.jpg.
            if (book_local != null && book_local.getStatus() == 2) {
                Log.i("test", "本地已下载");
                try {
                    String dir = book_local.getLocal_path();
                    File file_log = new File(dir, "book_download");
                    if (file_log.exists()) {
                        BufferedReader bfr = new BufferedReader(new FileReader(file_log));
                        try {
                        String line = bfr.readLine();
                        int episode_size = 0;
                        if (line != null) {
                            episode_size = Integer.parseInt(line.split("\t")[4]);
                        }
                        while ((line = bfr.readLine()) != null) {
                            String[] items = line.split("\t");
                            if (items.length != 2 && items.length != 3) {
                                continue;
                            }
                            int page_index = Integer.parseInt(items[0]);
                            String img_name = items[1];
                            PageInfo page = new PageInfo();
                            page.setPage_index(page_index);
                            page.setEpisode_id(episodeId);
                            page.setEpisode_name(episodeName);
                            page.setEpisode_size(episode_size);
                            page.setImg_url(dir + "/" + img_name);
                            if (items.length == 3) {
                                String img_src = items[2];
                                page.setSrc_url(img_src);
                            }
                            pages.add(page);
                        }
                        } finally {
                            bfr.close();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Local pages found means the network is not asked.
            if (pages.size() != 0) {
                return true;
            }
            try {
                // The request is the pictures API plus the episode id, with the user id added when
                // someone is logged in.
                String urlPath = AppConstants2.COMIC_PICS_API_URL + episodeId;
                if (DongManApplication.currentUser != null) {
                    urlPath = urlPath + "&uid=" + DongManApplication.currentUser.getUid();
                }
                if(NetworkUtil.dataConnected(ImageReaderActivity.this)){
                    JSONArray json_imgs = NetworkUtil.getJsonArray(urlPath, null, 10000);
                    int length = json_imgs.length();
                    for (int i = 0; i < length; i++) {
                        String url = json_imgs.getString(i);
                        if(url==null){
                            continue;
                        }
                        // Pages take the id and title stored in the episode arrays at the
                        // requested id's index.
                        int index = indexOfEpisode(episodeId);
                        String page_episode_id = episodeIds[index];
                        String page_episode_name = episodeTitles[index];
                        PageInfo page = new PageInfo();
                        page.setPage_index(i);
                        page.setEpisode_id(page_episode_id);
                        page.setEpisode_name(page_episode_name);
                        // Episode size is the full array length, including any skipped null
                        // entries.
                        page.setEpisode_size(length);
                        page.setImg_url(url);
                        page.setSrc_url(url);
                        pages.add(page);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure discards a partial list, so an episode is either added whole or not
                // at all.
                pages.clear();
            }
            // Returns true even when offline or on an error, so the dialog still closes; with no
            // pages nothing is added and the episode may be requested again.
            if (pages.size() == 0) {
                loadedEpisodes.remove(episodeId);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onEpisodeLoaded(result);
        }

        /**
         * A false result, which only the repeat-request guard returns, changes nothing.
         */
        protected void onEpisodeLoaded(Boolean result) {
            if (result) {
                loadingDialog.dismiss();
                if (pages != null && pages.size() > 0) {
                    // Marks the final page so onPageSelected can record the episode as reached.
                    pages.get(pages.size() - 1).setLast_page(true);
                    // The first episode sets up the adapter and listener and clamps the start
                    // position; a saved position 30 with 25 pages becomes 24.
                    if (episodePages == null) {
                        episodePages = pages;
                        pagerAdapter = new PageAdapter(pageViews);
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.setOnPageChangeListener(new ViewPagerChangeListener());
                        if (currentIndex < 0) {
                            currentIndex = 0;
                        } else if (currentIndex >= episodePages.size()) {
                            currentIndex = episodePages.size() - 1;
                        }
                        showCurrentEpisode();
                        viewPager.setCurrentItem(currentIndex, false);
                    } else {
                        // Later episodes are appended; because getItemPosition returns
                        // POSITION_NONE, the pager rebuilds its items.
                        episodePages.addAll(pages);
                        pagerAdapter.notifyDataSetChanged();
                    }
                    // Loads the current page; if its view already shows it, the task takes the
                    // reuse path.
                    new PageLoadTask(currentIndex).execute();
                }
            }
        }

    }


    /**
     * Serves pager positions from the three shared views; the count follows episodePages as it
     * grows.
     */
    class PageAdapter extends PagerAdapter {
        private List<View> views;

        public PageAdapter(List<View> views) {
            this.views = views;
        }

        public int getCount() {
            return (episodePages == null) ? 0 : episodePages.size();
        }

        public boolean isViewFromObject(View arg0, Object arg1) {
            // Items are the page views themselves, so identity is enough.
            return arg0 == arg1;
        }

        public void startUpdate(View container) {
        }

        public Object instantiateItem(View container, int position) {
            // Positions more than two away from currentIndex get no view and return null.
            if (Math.abs(currentIndex - position) > 2) {
                return null;
            }
            Log.i("test", "instantiateItem:" + position + ",current_position:" + currentIndex);
            if (episodePages != null) {
                // Each created position is queued and the drain is pushed back 500 ms, so a burst
                // of creations loads only the last ones.
                taskStack.push(position);
                pageSwitchHandler.removeMessages(0);
                pageSwitchHandler.sendEmptyMessageDelayed(0, 500);
            }
            View view = views.get(position % views.size());
            // A view is shared by positions three apart, so it is detached from any earlier parent
            // before being added again.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Out-of-range positions never got a view in instantiateItem, so there is nothing to
            // clear.
            if (Math.abs(currentIndex - position) > 2) {
                return;
            }
            Log.i("test", "destroyItem:" + position);
            // Skipping currentIndex and the two-position limit together mean the cleared view is
            // never the one on screen: at current 5, destroying 3 clears view 0 while 5 uses view
            // 2.
            if (position != currentIndex) {
                View view = views.get(position % views.size());
                ImageView item_image = (ImageView) view.findViewById(R.id.item_image);
                View frame_loading = view.findViewById(R.id.frame_loading);
                View frame_tip = view.findViewById(R.id.frame_tip);
                view.setTag(-1);
                BitmapDrawable drawable = (BitmapDrawable) item_image.getDrawable();
                Bitmap bitmap = null;
                if (drawable != null) {
                    bitmap = drawable.getBitmap();
                }
                // The drawable is detached before recycling so the view never draws a recycled
                // bitmap; the tag reset forces a fresh load later.
                item_image.setImageDrawable(null);
                item_image.setVisibility(View.GONE);
                frame_loading.setVisibility(View.VISIBLE);
                frame_tip.setVisibility(View.GONE);
                if (bitmap != null) {
                    if (!bitmap.isRecycled()) {
                        Log.i("test", "回收Bitmap,index=" + position);
                        bitmap.recycle();
                        System.gc();
                    }
                }
            }
        }

        public void finishUpdate(View container) {
        }

        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Pager state is not kept; the reading position survives through onSaveInstanceState
         * instead.
         */
        public Parcelable saveState() {
            return null;
        }

        public int getItemPosition(Object object) {
            // Every item counts as changed, so after notifyDataSetChanged the pager destroys and
            // re-creates its live pages.
            return POSITION_NONE;
        }

    }

}
