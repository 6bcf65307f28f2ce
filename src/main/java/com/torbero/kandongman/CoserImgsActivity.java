/*
 * Shows a swipeable gallery of one coser's pictures and, when a list of cosers is passed, appends
 * the next coser's pages as the reader nears the end, so paging runs on across cosers.
 * CoserImageListTask fetches a coser's picture list as JSON and builds PageInfo entries.
 * onImagesLoaded either installs them as the pager's first data or appends them to pages. The
 * ViewPager recycles three inflated page views by position modulo three. instantiateItem pushes
 * positions onto indexStack, and a 100 ms debounced pageHandler turns them into PageImageTask
 * loads, which try an MD5-named disk cache before the network. The sliding description panel and
 * the share, love, comment and save actions all act on the current page and coser, which
 * refreshPageInfo keeps in step with the selected position.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.entity.ShareInfo;
import com.torbero.entity.PageInfo;
import com.torbero.entity.CoserInfo;
import com.torbero.kandongman.views.LoadingDialog;
import com.torbero.kandongman.views.ViewPagerScroller;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.Md5Util;
import unnamed.IndexStack;
import unnamed.AppConstants2;
import unnamed.FileUtil;
import unnamed.GalleryUtil;
import unnamed.CoserLoveTask;

/**
 * Fields such as pages, currentPosition, loadTasks, indexStack and loadedCosers are shared by the
 * UI callbacks and the AsyncTasks below, and some of them are read in doInBackground.
 */
public class CoserImgsActivity extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no such activity
     * is alive.
     */
    private static CoserImgsActivity instance;//给别人提供的全局对象
    private static final int MSG_SCROLL = 0;
    private static final int MSG_REFRESH = 1;
    /**
     * Tags the login confirm request so onActivityResult can tell its result apart from the share
     * (0) and comment (1) requests.
     */
    public static int loginRequestCode = 130;
    private CoserInfo coser;

    private TextView loveCount;
    private TextView commentCount;
    private View loveLayout;
    private View commentLayout;
    private ImageView loveIcon;
    private RotateAnimation rotateAnimation;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    private int screenWidth;

    /**
     * Ordered cosers that paging runs through; coserIndex is the position of the last coser whose
     * pages have been appended to pages.
     */
    private ArrayList<CoserInfo> coserList;

    private int coserIndex;

    private String intentCoserId;
    private String intentCoserName;
    private String coserNameValue = "";
    private String coserIdValue = "";

    private ViewGroup animationLayout;

    /**
     * The coser whose description and counts were last shown; refreshPageInfo compares the current
     * page's episode id with it, so those views change only when paging crosses into another
     * coser.
     */
    private CoserInfo lastEpisode;

    /**
     * Cosers whose list fetch has already started; CoserImageListTask adds to it before fetching,
     * so a coser already in the set is skipped, even when its earlier fetch failed.
     */
    private HashSet<CoserInfo> loadedCosers;

    /**
     * Pages of every appended coser in paging order, indexed directly by pager position; null
     * until the first list arrives.
     */
    private ArrayList<PageInfo> pages;

    /**
     * Collects positions pushed by instantiateItem and onPageSelected; pageHandler pops the top
     * two and treats -1 as no entry.
     */
    private IndexStack indexStack;

    private View shareButton;

    private View backButton;

    private View downloadLayout;

    /**
     * Pager position of the shown page; image loading, saving, sharing and refreshPageInfo all
     * read it.
     */
    private int currentPosition;

    private PageInfo currentPage;

    private View descLayout;

    private View titleLayout;

    private View menuLayout;

    private ViewPager viewPager;

    private PageAdapter pagerAdapter;

    /**
     * Three page views reused by position modulo three; each view's tag holds the page index whose
     * image it shows, or -1 when it shows none.
     */
    private ArrayList<View> pageViews;

    private LayoutInflater inflater;

    /**
     * Starts true to match the panel shown on launch; while true, prePage and nextPage hide the
     * panel instead of turning the page.
     */
    private boolean descVisible = true;

    private int rightMargin;

    private int descHeight;

    private TextView descText;

    private TextView titleText;

    /**
     * Each PageImageTask adds itself here in its constructor, and cancelLoadTasks prunes the list;
     * onResume starts a load only when it is empty.
     */
    private ArrayList<PageImageTask> loadTasks;

    private LoadingDialog loadingDialog;

    private String cacheDir;

    /**
     * Pixels moved per 50 ms tick of scrollHandler; for example, a 300 px panel hides in five
     * ticks (-60 to -300), the last about 200 ms after the first.
     */
    private int scrollStep = 60;

    /**
     * Current bottom margin of the description panel while it slides: 0 when fully shown,
     * -descHeight when hidden.
     */
    private int bottomOffset;

    private String pendingText = "";

    ViewPagerScroller scroller = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coser_imgs);
        animationLayout = (ViewGroup) findViewById(R.id.layout_animation);
        titleLayout = findViewById(R.id.layout_title);
        instance = this;
        // Downloaded page images are cached here under the MD5 of their URL.
        cacheDir = FileUtil.getDefaultLocalDir("/DongMan/tempFile/coserCache/");
        loadTasks = new ArrayList<PageImageTask>();
        indexStack = new IndexStack();
        initViews();
        preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        // The flag defaults to true, so the entry-count event is sent only while it is still
        // unset; committing false then stops further events.
        if (preferences.getBoolean("person_of_in_coser_imags", true)) {
            StatService.onEvent(this, "count_of_in_coser_imgs", "进入coser详情页的人数", 1);//统计进入coser详情页的人数
            preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("person_of_in_coser_imags", false);
            preferencesEditor.commit();
        }
        // Must exist before any CoserImageListTask runs, because the task checks and fills it.
        loadedCosers = new HashSet<CoserInfo>();
        loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
        // Stays up until the first CoserImageListTask result arrives; onImagesLoaded dismisses it
        // whether the fetch worked or not.
        loadingDialog.show();
        // A fresh launch reads the intent extras, and recreation reads the bundle written by
        // onSaveInstanceState; the name key is "share_coser_name" in the intent but "coserName" in
        // the bundle.
        if (savedInstanceState == null) {
            coser = (CoserInfo) getIntent().getSerializableExtra("coser");
            intentCoserId = getIntent().getStringExtra("coserId");
            intentCoserName = getIntent().getStringExtra("share_coser_name");
            coserList = (ArrayList<CoserInfo>) getIntent().getSerializableExtra("coser_list");
            coserIndex = getIntent().getIntExtra("coser_index", 0);
            coserIdValue = getIntent().getStringExtra("coser_id");
            coserNameValue = getIntent().getStringExtra("coser_name");
        } else {
            coser = (CoserInfo) savedInstanceState.getSerializable("coser");
            intentCoserId = savedInstanceState.getString("coserId");
            intentCoserName = savedInstanceState.getString("coserName");
            coserList = (ArrayList<CoserInfo>) savedInstanceState.getSerializable("coser_list");
            coserIndex = savedInstanceState.getInt("coser_index", 0);
            coserIdValue = savedInstanceState.getString("coser_id");
            coserNameValue = savedInstanceState.getString("coser_name");
        }
        // A coserId extra takes precedence over a passed coser object: a bare CoserInfo is built
        // from the id and name, and that id becomes coserIdValue, which sharing sends.
        if (intentCoserId != null) {
            coser = new CoserInfo();
            coser.setId(intentCoserId);
            coserIdValue = intentCoserId;
            coser.setName(intentCoserName);
        }
        // Without a single coser, coser_list must be present and coser_index must be within it, or
        // this throws. A single coser replaces the list, so paging never runs on into other
        // cosers. After recreation the saved list is kept, and paging goes on from the coser shown.
        if (coser == null) {
            coser = coserList.get(coserIndex);
        } else if (savedInstanceState != null && coserList != null) {
            // Looked up by id so that coser is the restored list's own entry, whose position then
            // becomes coserIndex.
            coser = findCoserById(coser.getId());
            coserIndex = coserList.indexOf(coser);
        } else {
            coserList = new ArrayList<CoserInfo>();
            coserList.add(coser);
        }
        // The first list fetch; the pager gets no adapter until this returns with pages.
        new CoserImageListTask(coser).execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("coserId", intentCoserId);
        outState.putString("coserName", intentCoserName);
        outState.putString("coser_id", coserIdValue);
        outState.putString("coser_name", coserNameValue);
        outState.putSerializable("coser", coser);
        outState.putSerializable("coser_list", coserList);
        outState.putInt("coser_index", coserIndex);
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        shareButton = findViewById(R.id.bt_share);
        downloadLayout = findViewById(R.id.layout_download);
        loveLayout = findViewById(R.id.layout_love);
        loveIcon = (ImageView) findViewById(R.id.bt_love);
        commentLayout = findViewById(R.id.layout_comment);
        loveCount = (TextView) findViewById(R.id.count_love);
        commentCount = (TextView) findViewById(R.id.count_comment);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        titleText = (TextView) findViewById(R.id.txt_title);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Sets the page-change scroll to last 400 ms.
        initScroller(400);
        menuLayout = findViewById(R.id.layout_menu);
        descText = (TextView) findViewById(R.id.text_desc);
        descLayout = findViewById(R.id.layout_desc);
        inflater = LayoutInflater.from(this);
        backButton = findViewById(R.id.bt_back);
        pageViews = new ArrayList<View>();
        // Three views suffice because the pager keeps at most the current page and its two
        // neighbours, and consecutive positions p-1, p and p+1 map to distinct views modulo three.
        for (int i = 0; i < 3; i++) {
            View view = inflater.inflate(R.layout.book_page, null);
            View bt_reload = view.findViewById(R.id.bt_reload);
            bt_reload.setOnClickListener(reloadListener);
            // Tag -1 marks the view as holding no page, so the first PageImageTask for it always
            // fetches.
            view.setTag(-1);
            pageViews.add(view);
        }

        shareButton.setOnClickListener(clickListener);
        loveLayout.setOnClickListener(clickListener);
        downloadLayout.setOnClickListener(clickListener);
        commentLayout.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

    }

    /**
     * Swaps ViewPager's private mScroller field by reflection for a ViewPagerScroller with the
     * given duration; any failure is printed and the pager keeps its own scroller.
     */
    private void initScroller(int duration) {
        try {
            Field mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            scroller = new ViewPagerScroller(this, new AccelerateInterpolator());
            scroller.setmDuration(duration);
            mField.set(viewPager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When showing, the menu is made visible before the slide starts; when hiding, scrollHandler
     * hides it only after the slide ends.
     */
    public void switchDesc() {
        descVisible = !descVisible;
        if (descVisible) {//上升时需先显示
            menuLayout.setVisibility(View.VISIBLE);
        }
        animateDesc(descVisible);
    }

    /**
     * Takes the panel's current margins as the start of the slide and drops any queued tick so
     * only one slide runs at a time.
     */
    private void animateDesc(boolean window_visible) {
        descVisible = window_visible;
        RelativeLayout.LayoutParams layoutParams_move = (RelativeLayout.LayoutParams) descLayout.getLayoutParams();
        bottomOffset = layoutParams_move.bottomMargin;
        rightMargin = layoutParams_move.rightMargin;
        scrollHandler.removeMessages(MSG_SCROLL);
        scrollHandler.sendEmptyMessage(MSG_SCROLL);
        // Read after the message is sent, but the handler runs this tick later on the UI thread,
        // so descHeight is set before the first step uses it.
        descHeight = descLayout.getHeight();
    }

    /**
     * Each tick moves the bottom margin by scrollStep toward 0 (show) or -descHeight (hide) and
     * reposts itself every 50 ms until it clamps at the limit; the title shows only when a show
     * finishes and hides only when a hide finishes.
     */
    Handler scrollHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (descVisible) {
                menuLayout.setVisibility(View.VISIBLE);
                bottomOffset += scrollStep;
                if (bottomOffset < 0) {
                    sendEmptyMessageDelayed(MSG_SCROLL, 50);
                } else {
                    bottomOffset = 0;
                    titleLayout.setVisibility(View.VISIBLE);
                }
            } else {
                bottomOffset -= scrollStep;
                if (bottomOffset > -descHeight) {
                    sendEmptyMessageDelayed(MSG_SCROLL, 50);
                } else {
                    bottomOffset = -descHeight;
                    menuLayout.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.GONE);
                }
            }
            RelativeLayout.LayoutParams layoutParams_move = (RelativeLayout.LayoutParams) descLayout.getLayoutParams();
            layoutParams_move.bottomMargin = bottomOffset;
            layoutParams_move.rightMargin = rightMargin;
            descLayout.setLayoutParams(layoutParams_move);
        }
    };

    /**
     * Any page view's reload button retries currentPosition, not the page whose view was tapped.
     */
    private View.OnClickListener reloadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            new PageImageTask(currentPosition).execute();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.bt_back:
                finish();
                break;
            case R.id.bt_share:
                // Sharing needs a logged-in user; otherwise the login confirm dialog opens and its
                // answer arrives in onActivityResult.
                if (DongManApplication.currentUser == null) {
                    confirmLogin();
                } else {
                    // Only when a page is shown; the share carries the current page's source and
                    // thumbnail URLs and coserIdValue as its id, while the redirect URL uses the
                    // current coser's id; request code 0 makes the return count as a share.
                    if (currentPage != null) {
                        Intent intent = new Intent();
                        intent.setClass(CoserImgsActivity.this, ShareActivity.class);
                        ShareInfo share = new ShareInfo();
                        share.setTitle("猫团动漫");
                        share.setSummary("我在“猫团动漫”观看COSER秀，萌妹纸、女仆装、学生服、重口味、小清新； 各类Cose应有尽有，小伙伴们快来看看吧~   #动漫同好，从此团聚# http://www.app.example####我在#猫团动漫#观看COSER秀，萌妹纸、女仆装、学生服、重口味、小清新； 各类Cose应有尽有，小伙伴们快来看看吧~   #动漫同好，从此团聚# http://www.app.example");
                        share.setImg_url(currentPage.getSrc_url());
                        share.setImg_thumb_url(currentPage.getImg_url());
                        share.setId(coserIdValue);
                        share.setTitle("猫团动漫");
                        String re_url = "http://share.app.example/?m=Share&a=coserShare&id=" + coser.getId();
                        share.setRedirect_url(re_url);
                        share.setChat_type("7");
                        share.setType(3);
                        intent.putExtra("share", share);
                        startActivityForResult(intent, 0);
                    }
                }
                break;
            case R.id.layout_download:
                saveScreenshot();
                break;
            case R.id.layout_love:
                // The task receives the love icon and count views so it can update them for the
                // current coser.
                new CoserLoveTask(CoserImgsActivity.this, coser, loveIcon, loveCount).execute();
                break;
            case R.id.layout_comment:
                // Opens the comment list of the coser owning the current page with request code 1,
                // or shows a no-network toast when offline.
                if (currentPage != null) {
                    if (NetworkUtil.dataConnected(CoserImgsActivity.this)) {
                        Intent intent = new Intent();
                        intent.setClass(CoserImgsActivity.this, CommentList.class);
                        intent.putExtra("id", coser.getId());
                        intent.putExtra("comment_type", "coser");
                        startActivityForResult(intent, 1);
                    } else {
                        ToastUtil.makeText(CoserImgsActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    };

    public void confirmLogin() {
        Intent intent = new Intent();
        intent.setClass(this, ConfirmDialogActivity.class);
        intent.putExtra("confirm", "您还没有登录哦~请先登录…");
        intent.putExtra("title", "登录提示");
        intent.putExtra("commit", "立即登录");
        intent.putExtra("cancel", "我再看看");
        startActivityForResult(intent, loginRequestCode);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CONFIRM from the confirm dialog means the user chose to log in. RESULT_DOWNLOADED triggers a
        // save from any request. Otherwise, a return from the share screen (request 0) counts as
        // one share.
        if (requestCode == loginRequestCode && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        } else {
            if (resultCode == ShareActivity.RESULT_DOWNLOADED) {
                saveScreenshot();
            } else if (requestCode == 0) {
                StatService.onEvent(this, "share_coser", "coser单个图集内图片分享次数", 1);//统计分享coser单个图集内图片次数
            }

        }
    }

    /**
     * Takes the view for currentPosition modulo three and returns its drawable's bitmap, or null
     * when the view shows no image yet.
     */
    private Bitmap getCurrentBitmap() {
        ImageView item_image = (ImageView) pageViews.get(currentPosition % pageViews.size()).findViewById(R.id.item_image);
        BitmapDrawable bd = (BitmapDrawable) item_image.getDrawable();
        Bitmap bitmap = null;
        if (bd != null)
            bitmap = bd.getBitmap();
        return bitmap;
    }

    /**
     * Names the file "<coser id>_<currentPosition + 1>.jpg"; currentPosition counts pages across
     * all appended cosers, so with a first coser of 10 pages, position 12 of coser 42 gives
     * "42_13.jpg".
     */
    private void saveScreenshot() {
        // 资源位置为：/DongMan/我的截图/
        String path_root = DongManApplication.sdcardRoot;
        // A null storage root means no usable card, so nothing is attempted.
        if (path_root == null) {
            ToastUtil.makeText(this, "存储卡不可用", Toast.LENGTH_SHORT).show();
        } else {
            // 保存截图
            Bitmap bitmap = getCurrentBitmap();
            boolean re = false;
            if (bitmap != null && coser != null) {
                String fileName = coser.getId() + "_" + (currentPosition + 1) + ".jpg";
                String dir = FileUtil.getLocalDir("/DongMan/我的截图/");
                String path_img = dir + fileName;
                File file_img = new File(path_img);
                re = FileUtil.saveBitmapToLocal(bitmap, file_img, Bitmap.CompressFormat.JPEG);
                if (re) {
                    StatService.onEvent(this, "download_coser", "coser单个图集内图片下载次数", 1);//统计coser单个图集内图片下载次数
                    ToastUtil.makeText(this, "图片保存至：/DongMan/我的截图/", Toast.LENGTH_LONG).show();
                    // Tells the gallery about the new file so it appears there.
                    GalleryUtil.updateGallery(this, path_img);
                }
            }
            // Covers both a missing bitmap or coser and a failed write.
            if (!re)
                ToastUtil.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    public static CoserImgsActivity getInstance() {
        return instance;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a pending debounced load and cancels every load, including the current page's.
        // onResume loads the current page again.
        if (pageHandler != null) {
            pageHandler.removeMessages(0);
        }
        cancelLoadTasks(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // pages is null on the first resume, so nothing runs then; after onPause has cancelled
        // every task, the list is empty and the current page loads again.
        if (loadTasks.isEmpty() && pages != null && pages.size() > 0) {
            new PageImageTask(currentPosition).execute();
        }
    }

    @Override
    protected void onDestroy() {
        instance = null;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    public void prePage() {
        if (descVisible) {
            animateDesc(false);
        } else {
            if (viewPager.getCurrentItem() > 0)
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            else
                ToastUtil.makeText(this, "已经是第一页了~", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The bound is the total of pages across all appended cosers.
     */
    public void nextPage() {
        if (descVisible) {
            animateDesc(false);
        } else {
            if (viewPager.getCurrentItem() + 1 < pages.size())
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            else
                ToastUtil.makeText(this, "已经是最后一页了~", Toast.LENGTH_SHORT).show();
        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Uses the View-container overloads of PagerAdapter. getItemPosition returns POSITION_NONE, so
     * notifyDataSetChanged makes the pager rebuild its items after pages grows.
     */
    class PageAdapter extends PagerAdapter {

        private List<View> pageViewList;

        public PageAdapter(List<View> views) {
            this.pageViewList = views;
        }

        @Override
        public void destroyItem(View container, int position, Object arg2) {
            // Handles only positions within two of currentPosition and never the current one; it
            // clears the view's tag to -1, drops its image, recycles the bitmap and shows the
            // loading frame. The view stays attached, so instantiateItem detaches it before reuse.
            if (Math.abs(currentPosition - position) <= 2) {
                Log.i("test", "destroyItem:" + position);
                if (position != currentPosition) {
                    View view = pageViewList.get(position % pageViewList.size());
                    ImageView item_image = (ImageView) view.findViewById(R.id.item_image);
                    View frame_loading = view.findViewById(R.id.frame_loading);
                    View frame_tip = view.findViewById(R.id.frame_tip);
                    view.setTag(-1);
                    BitmapDrawable bd = (BitmapDrawable) item_image.getDrawable();
                    Bitmap bitmap = null;
                    if (bd != null)
                        bitmap = bd.getBitmap();
                    // The drawable is cleared before the bitmap is recycled, so the ImageView no
                    // longer refers to it when it draws.
                    item_image.setImageDrawable(null);
                    item_image.setVisibility(View.GONE);
                    frame_loading.setVisibility(View.VISIBLE);
                    frame_tip.setVisibility(View.GONE);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        Log.i("test", "回收Bitmap,index=" + position);
                        bitmap.recycle();
                        System.gc();
                    }
                }
            }
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view = null;
            // Positions more than two away from currentPosition get no view, and null is returned.
            if (Math.abs(currentPosition - position) > 2) {
            } else {
                Log.i("test", "instantiateItem:" + position + ",current_position:" + currentPosition);
                if (pages != null) {
                    // Each push restarts the 100 ms timer, so a burst of instantiations collapses
                    // into one pageHandler run.
                    indexStack.push(position);
                    pageHandler.removeMessages(0);
                    pageHandler.sendEmptyMessageDelayed(0, 100);
                }
                // A View can have only one parent, so the reused view is removed from its previous
                // container before it is added.
                view = pageViewList.get(position % pageViewList.size());
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                ((ViewPager) container).addView(view, 0);
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    /**
     * Pops the most recent position (index_next) and the one pushed before it (index_current),
     * loads index_current, or index_next if it was alone, and drops anything deeper. When the two
     * differ, index_next is pushed back and handled 100 ms later; for a stack 3,4,5 it loads 4,
     * drops 3, then loads 5.
     */
    private Handler pageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int index_next = indexStack.pop();
            int index_current = indexStack.pop();
            if (index_current == -1) {
                index_current = index_next;
            }
            indexStack.clear();
            if (index_current != -1)
                new PageImageTask(index_current).execute();
            if (index_current != index_next) {
                indexStack.push(index_next);
                pageHandler.removeMessages(0);
                pageHandler.sendEmptyMessageDelayed(0, 100);
            }
        }

    };

    /**
     * Builds the title as "name page/size", for example "name 3/12" for the third of twelve
     * pictures. It switches coser, description and counts only on an episode change, which is how
     * coser follows paging into the next coser for sharing, love, comments and saving.
     */
    private void refreshPageInfo() {
        if (pages == null)
            return;
        if (pages.size() == 0)
            return;
        currentPage = pages.get(currentPosition);
        String title = currentPage.getEpisode_name() + " " + (currentPage.getPage_index() + 1) + "/" + currentPage.getEpisode_size();
        titleText.setText(title);
        if (lastEpisode == null || !currentPage.getEpisode_id().equals(lastEpisode.getId())) {
            coser = findCoserById(currentPage.getEpisode_id());
            lastEpisode = coser;
            descText.setText(coser.getDesc());
            // An empty description or the placeholder "暂无" hides the description text.
            if (!"".equals(coser.getDesc()) && !"暂无".equals(coser.getDesc())) {
                descText.setVisibility(View.VISIBLE);
            } else {
                descText.setVisibility(View.GONE);
            }
            commentCount.setText(coser.getCount_comment() + "");
            loveCount.setText(coser.getCount_praise() + "");
        }
    }

    /**
     * Linear search by id; returns null when the list is null or no entry matches.
     */
    private CoserInfo findCoserById(String id) {
        if (coserList != null) {
            for (CoserInfo coser : coserList) {
                if (coser.getId().equals(id)) {
                    return coser;
                }
            }
        }
        return null;
    }

    /**
     * One infinite linear rotation of one second per turn, built once and reused on every spinner.
     */
    private void startLoadingAnimation(View view) {
        if (rotateAnimation == null) {
            rotateAnimation = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            LinearInterpolator lin = new LinearInterpolator();
            rotateAnimation.setInterpolator(lin);
        }
        view.startAnimation(rotateAnimation);
    }

    /**
     * Loads the image of one page position into the view at pageIndex modulo three. The
     * constructor registers the task in loadTasks so cancelLoadTasks can reach it, and clamps a
     * negative index to 0.
     */
    class PageImageTask extends AsyncTask<Integer, Integer, Bitmap> {

        private boolean loaded = false;

        private View pageView;

        private int loadedIndex;

        private int pageIndex;

        private View loadingView;

        private View tipView;

        private ImageView imageView;

        public PageImageTask(int page_index) {
            if (page_index < 0) {
                page_index = 0;
            }
            pageIndex = page_index;
            int index = page_index % pageViews.size();
            pageView = pageViews.get(index);
            imageView = (ImageView) pageView.findViewById(R.id.item_image);
            loadingView = pageView.findViewById(R.id.frame_loading);
            tipView = pageView.findViewById(R.id.frame_tip);

            // loadedIndex is the page the view held when the task was made; matching it means no
            // fetch is needed.
            if (pageView.getTag() == null) {
                loadedIndex = -1;
            } else {
                loadedIndex = Integer.parseInt(pageView.getTag() + "");
            }
            loadTasks.add(this);
        }

        public int getId() {
            return pageIndex;
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner only when the view holds a different page; otherwise the current
            // image stays visible.
            if (pageIndex == loadedIndex) {
                Log.i("test", "已经加载过：" + (pageIndex + 1));
            } else {
                imageView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                tipView.setVisibility(View.GONE);
                ImageView img_loading = (ImageView) loadingView.findViewById(R.id.img_loading);
                startLoadingAnimation(img_loading);
            }
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            Bitmap bitmap = null;
            try {
                // The view already shows this page, so loaded is set and showImage just reveals
                // the existing drawable.
                if (pageIndex == loadedIndex && imageView.getDrawable() != null) {
                    loaded = true;
                } else {
                    if (isCancelled()) {
                        return bitmap;
                    }
                    // The view is tagged with this page before the fetch; showImage resets it to
                    // -1 on failure, and destroyItem resets it when the view is recycled.
                    pageView.setTag(pageIndex);
                    PageInfo page = pages.get(pageIndex);
                    String url = page.getImg_url();
                    if (pageIndex == 1) {
                        Log.i("test", "test_1");
                    }
                    Log.i("test", "taskStack:" + indexStack.printAll());
                    Log.i("test", "开始加载：" + getId() + page.getEpisode_name() + "_" + page.getPage_index() + "___" + url);
                    if (url != null && !url.trim().equals("")) {
                        // 先在缓存中取
                        String file_name_md5 = Md5Util.getMD5Str(url);
                        File cache = new File(cacheDir + file_name_md5);
                        if (cache.exists()) {
                            bitmap = FileUtil.getLocalBitmap(cache.getAbsolutePath());
                        }
                        if (bitmap == null && NetworkUtil.dataConnected(CoserImgsActivity.this)) {
                            try {
                                bitmap = NetworkUtil.getHttpBitmapWelcomeBg(url, null, 10000);
                            } catch (OutOfMemoryError e) {
                                System.gc();
                            }
                            if (bitmap != null && cacheDir != null)
                                FileUtil.saveBitmapToLocal(bitmap, cache, Bitmap.CompressFormat.JPEG);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showImage(bitmap);
        }

        @SuppressWarnings("deprecation")
        protected void showImage(Bitmap bitmap) {
            // A cancelled task leaves the view as it is, since another task may now own it.
            if (isCancelled()) {
                Log.i("test", "放弃加载：" + getId());
            } else {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    loaded = true;
                }
                // On failure the tag goes back to -1, so a later task fetches again, and the tip
                // with its reload button is shown.
                if (loaded && imageView.getDrawable() != null) {
                    Log.i("test", "加载成功：" + (pageIndex + 1));
                    imageView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    tipView.setVisibility(View.GONE);
                } else {
                    Log.i("test", "加载失败：" + (pageIndex + 1));
                    pageView.setTag(-1);
                    loadingView.setVisibility(View.GONE);
                    tipView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    public class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * Cancels loads far from the new position, refreshes title and coser info, and writes
         * page-number placeholders into the three views: if currentPage has index 4, the current
         * view shows 5, the previous 4 and the next 6.
         */
        @Override
        public void onPageSelected(int position) {
            if (pages == null || pages.size() == 0)
                return;
            currentPosition = position;
            cancelLoadTasks(false);
            refreshPageInfo();
            View view = pageViews.get(position % pageViews.size());
            TextView txt_page_index = (TextView) view.findViewById(R.id.txt_page_index);
            txt_page_index.setText("" + (currentPage.getPage_index() + 1));
            ImageView img_loading = (ImageView) view.findViewById(R.id.img_loading);
            startLoadingAnimation(img_loading);
            if (position > 0) {
                View view_pre = pageViews.get((position - 1) % pageViews.size());
                TextView txt_pre = (TextView) view_pre.findViewById(R.id.txt_page_index);
                txt_pre.setText("" + (currentPage.getPage_index()));
            }
            View view_next = pageViews.get((position + 1) % pageViews.size());
            TextView txt_next = (TextView) view_next.findViewById(R.id.txt_page_index);
            txt_next.setText("" + (currentPage.getPage_index() + 2));
            // Queued so the next pageHandler run loads the selected page.
            indexStack.push(position);
            // Prefetches the next coser's list once the reader is on one of the last two pages;
            // with 10 pages, positions 8 and 9 trigger it.
            if (coserList != null && coserIndex + 1 < coserList.size() && position >= pages.size() - 2) {
                CoserInfo next_coser = coserList.get(coserIndex + 1);
                if (!loadedCosers.contains(next_coser)) {
                    new CoserImageListTask(next_coser).execute();
                }
            }
        }

    }

    /**
     * With is_clear_current false, only tasks more than one page from currentPosition are
     * cancelled. Surviving tasks still running stay in the list, so a later page change can
     * cancel them.
     */
    private void cancelLoadTasks(boolean is_clear_current) {
        if (loadTasks != null) {
            ArrayList<PageImageTask> kept = new ArrayList<PageImageTask>();
            for (PageImageTask task : loadTasks) {
                // With currentPosition 5 and tasks for pages 3 to 7, the tasks for 3 and 7 are
                // cancelled and those for 4, 5 and 6 are kept unless they have finished.
                if (is_clear_current || Math.abs(task.getId() - currentPosition) > 1) {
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

    /**
     * Fetches a coser's detail JSON, writes its name, counts and description into that coser, and
     * builds one PageInfo per picture URL with its index within the coser and the array length as
     * the episode size.
     */
    class CoserImageListTask extends AsyncTask<String, Integer, Boolean> {

        private ArrayList<PageInfo> loadedPages;

        private CoserInfo targetCoser;

        public CoserImageListTask(CoserInfo coser) {
            targetCoser = coser;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on the background thread; marking the coser here keeps later requests for it
            // from fetching again.
            if (loadedCosers.contains(targetCoser)) {
                return false;
            } else {
                loadedCosers.add(targetCoser);
            }
            loadedPages = new ArrayList<PageInfo>();
            try {
                String urlPath = AppConstants2.COSER_DETAIL_API_URL + targetCoser.getId();
                Log.i("test", "####加载图片列表:" + urlPath);
                // When offline, no pages are built but true is returned; onImagesLoaded ignores
                // the empty result.
                if (NetworkUtil.dataConnected(CoserImgsActivity.this)) {
                    JSONObject json = NetworkUtil.getJsonObject(urlPath, null, 10000);
                    targetCoser.setName(json.optString("name"));
                    targetCoser.setCount_comment(json.optInt("comment_num"));//coser被评论数量
                    targetCoser.setCount_praise(json.optInt("num"));//coser被点赞数量
                    targetCoser.setDesc(json.optString("desc"));
                    // A missing "pics" array throws, and the catch turns it into a false result.
                    JSONArray json_imgs = json.getJSONArray("pics");
                    int length = json_imgs.length();
                    for (int i = 0; i < length; i++) {
                        String url = json_imgs.getString(i);
                        if (url != null) {
                            PageInfo page = new PageInfo();
                            page.setPage_index(i);
                            page.setEpisode_id(targetCoser.getId());
                            page.setEpisode_name(targetCoser.getName() == null ? "" : targetCoser.getName());
                            page.setEpisode_size(length);
                            page.setImg_url(url);
                            page.setSrc_url(url);
                            loadedPages.add(page);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onImagesLoaded(result);
        }

        /**
         * The first non-empty result installs the adapter and page listener. Each later one moves
         * coserIndex on to the appended coser, adds its pages and makes the pager rebuild.
         */
        protected void onImagesLoaded(Boolean result) {
            loadingDialog.dismiss();
            if (result && loadedPages != null && loadedPages.size() > 0) {
                if (pages == null) {
                    pages = loadedPages;
                    pagerAdapter = new PageAdapter(pageViews);
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setOnPageChangeListener(new ViewPagerChangeListener());
                    // A single first page gives no swipe, so onPageSelected can never start the
                    // prefetch; it is started here instead.
                    if (loadedPages.size() == 1 && coserIndex + 1 < coserList.size()) {
                        CoserInfo next_coser = coserList.get(coserIndex + 1);
                        if (!loadedCosers.contains(next_coser)) {
                            new CoserImageListTask(next_coser).execute();
                        }
                    }
                } else {
                    coserIndex++;
                    pages.addAll(loadedPages);
                    pagerAdapter.notifyDataSetChanged();
                }
                refreshPageInfo();
                // Loads the page at currentPosition; after an append that page is usually already
                // shown, and the task then only reveals it.
                new PageImageTask(currentPosition).execute();
            }
        }
    }

    /**
     * Floats a "+1" text from above v's horizontal centre 300 px upward over 1.5 s, fading to 0.3
     * and scaling up to five times. For v at screen (100,800) with width 60 and height 40, it
     * moves from (130,760) to (130,460), as offsets from the text view's place in animationLayout.
     */
    public void anmi_float(View v) {
        final int[] fromLocation = new int[2];

        v.getLocationOnScreen(fromLocation);

        int cur_x = fromLocation[0] + (v.getWidth() / 2);
        int cur_y = fromLocation[1] - v.getHeight();

        int x = cur_x;
        int y = cur_y - 300;

        //动画集合
        AnimationSet set = new AnimationSet(true);

        //位移动画
        Animation translateAnim = new TranslateAnimation(cur_x, x, cur_y, y);

        //透明渐变动画
        Animation alphaAnim = new AlphaAnimation(1.0f, 0.3f);

        //缩放动画
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 5.0f, 1.0f, 5.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        set.addAnimation(alphaAnim);
        set.addAnimation(scaleAnimation);
        set.addAnimation(translateAnim);

        set.setDuration(1500);

        set.setFillAfter(true);

        final TextView img_flying = new TextView(this);
        img_flying.setTextColor(Color.parseColor("#FFA859"));
        img_flying.setText("+1");
        animationLayout.addView(img_flying);

        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // The removal is posted so it runs after the animation callback returns rather
                // than inside it.
                new Handler().post(new Runnable() {
                    public void run() {
                        animationLayout.removeView(img_flying);
                    }
                });
            }
        });

        img_flying.startAnimation(set);
    }
}
