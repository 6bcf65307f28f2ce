/*
 * Lets the user pick episodes of one series page by page and hands each picked episode to
 * DownloadService. onStart loads the series' download records from downloadDb, then either posts
 * to seriesInfoHandler at once or runs SeriesInfoTask to fetch the series first. The handler sizes
 * the selection array, chooses the opening page from maxId, and builds the page tabs, the episode
 * grid and the source-site icons. The click listeners share episodeSelected, which is indexed by
 * absolute episode position, plus pageSelected, rangeStart, rangeEnd and episodeButtons for the
 * page on screen. Switching source reloads episodes through SeriesEpisodesTask into
 * seriesResultHandler.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.entity.Cartoon;
import com.torbero.entity.DownloadItem;
import com.torbero.entity.CachedVideo;
import com.torbero.entity.Episode2;
import com.torbero.kandongman.views.MyGridView;
import com.torbero.kandongman.views.LoadingDialog;
import com.torbero.service.DownloadService;

import java.util.ArrayList;
import java.util.List;

import unnamed.SeriesInfoTask;
import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.Md5Util;
import unnamed.DisplayUtil;
import unnamed.GalleryUtil;
import unnamed.SeriesEpisodesTask;

/**
 * <p>
 * Description:选集下载页面<br>
 * <p>
 */
public class SelectDownloadActivity extends BaseActivity {
    /**
     * Always this activity itself; used where a plain Activity reference is wanted.
     */
    private Activity activity;//当前选择集数的activity
    private SharedPreferences firstSelectPrefs;
    private SharedPreferences settingPrefs;
    private Intent intent;//当前activity的intent
    private View backButton;//返回的按钮
    private View toDownloadButton;//到下载列表的按钮
    private ViewGroup fromsLayout;//屏幕上方来源网站切换
    private ArrayList<View> episodeButtons;//当前集数的按钮
    private AlertDialog dialog;
    /**
     * One flag per episode of the whole series, not per page, so selections survive page switches.
     * It is reallocated whenever the series or the source changes, which drops every selection.
     */
    private boolean[] episodeSelected;//存放已经选中下载的集数
    /**
     * One flag per page tab, recreated by showPages. A true flag means the select-all button
     * offers 全不选 on that page.
     */
    private boolean[] pageSelected;//存放选集下载页码状态
    private Button selectAllButton, downloadButton;//全选,开始下载按钮
    private ViewGroup tabLayout;//tab(几页)集合
    private ViewGroup episodeGrid;//放每个集数按钮的ViewGroup
    private ViewGroup animationLayout;//放飞起图标的layout
    private TextView clearTab1, clearTab2, clearTab3;//清晰度tab
    private HorizontalScrollView tabScroll;//tab页的HorizontalScrollView
    /**
     * Sets both the episode range of each page and the button position i % pageSize. These match
     * only because rangeStart is always a multiple of pageSize.
     */
    private int pageSize = 50;//每页集数
    /**
     * Runs on the main thread. It takes a Cartoon from msg.obj only when none is held yet; the
     * empty message from onStart keeps the series already present.
     */
    private Handler seriesInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (series == null) {
                series = (Cartoon) msg.obj;
            }
            if (series != null) {
                // Runs on every onStart, so returning to this screen clears all selections made
                // before.
                episodeSelected = new boolean[series.getEpisode().size()];
                selectPageForMaxId();
                showPages(series);//第一次打开页面显示选集
                showFromSites();//初始化来源网站
                //如果current_tab_index>2，则尝试滑动tabScrollView，使当前页显示出来

                if (currentTab > 2) {
                    // Tab positions are zero until the row has been measured, so the scroll waits
                    // for a global layout pass.
                    ViewTreeObserver vto = tabLayout.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        int offset = 0;
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself after the first layout pass and scrolls
                            // to an absolute position. Example: a tab at left 300 that is 100 wide
                            // scrolls to 200, leaving one tab visible to its left.
                            if (offset == 0) {
                                View v = tabLayout.getChildAt(currentTab);
                                offset = v.getLeft() - v.getWidth();
                                tabScroll.scrollTo(offset, 0);
                            }
                            tabLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                }
            }
            // Called on both paths, although the dialog is only shown when SeriesInfoTask is run.
            loadingDialog.dismiss();
        }
    };

    /**
     * Comes from the intent, saved state or SeriesInfoTask. A source switch later replaces only
     * its episode list.
     */
    private Cartoon series;//当前下载的漫画
    private int currentTab;//当前显示的是第几页
    private View selectedFromView;//当前选择的来源，选择网站后会高亮显示
    private int fromIndex;//选择的来源号
    /**
     * Caps selected episodes plus episodes downloadDb reports as downloading.
     */
    protected int maxDownloads = 50;//最多能同时下载的数量
    private String seriesId;//当前漫画或动画的id
    private LoadingDialog loadingDialog;
    /**
     * Download records for this series, loaded in onStart. startDownloadSelected appends to it, so
     * newly started episodes draw as cached when a page is rebuilt.
     */
    private ArrayList<DownloadItem> cachedVideos;
    /**
     * Disabled (unplayable) buttons on the current page, reset by each showEpisodes call.
     */
    private int unclickableCount;
    /**
     * When it equals "download", the button leading to the download list is hidden.
     */
    private String fromSource = "";
    private int videoClear;//下载清晰度
    private TextView selectedClearTab;//选中的清晰度tab
    /**
     * Compared as text with episode ids to choose the opening page; 0 leaves the page from the
     * intent unchanged.
     */
    private int maxId;//当前播放到的集数
    /**
     * Lets onActivityResult recognise the return from SetDownloadPathActivity and go on with the
     * download.
     */
    private static final int REQUEST_CODE_SET_PATH = 111;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_back://返回
                    finish();
                    break;
                case R.id.bt_download://下载
                    // Records in downloadStore and downloadDb together; the path prompt appears
                    // only when both are empty.
                    int count_download = DongManApplication.downloadStore.countAll() + DongManApplication.downloadDb.countAll();
                    // The path screen is shown once, when several storage cards exist and no
                    // download has ever been made. The flag is cleared and committed before the
                    // screen opens, so it is never shown again.
                    if (DongManApplication.sdcardList.size() > 1 && firstSelectPrefs.getBoolean("first_select_sdcard", true)
                            && count_download == 0) {
                        SharedPreferences.Editor editor= firstSelectPrefs.edit();
                        editor.putBoolean("first_select_sdcard", false);
                        editor.commit();

                        Intent intent = new Intent(SelectDownloadActivity.this, SetDownloadPathActivity.class);
                        intent.putExtra("first_select_sdcard", true);
                        startActivityForResult(intent, REQUEST_CODE_SET_PATH);
                    } else {
                        // On the normal path the checks in onDownloadClick run at once.
                        onDownloadClick();
                    }
                    break;
                case R.id.bt_select_all://全选
                    // Stays null until showPages has built the tabs, so taps before the series
                    // loads do nothing.
                    if (pageSelected != null) {
                        // Toggles the page flag. Select-all then marks only playable episodes that
                        // are not cached, while deselect-all clears every uncached one.
                        pageSelected[currentTab] = !pageSelected[currentTab];
                        if (pageSelected[currentTab]) {
                            selectAllInPage();
                            selectAllButton.setText("全不选");
                        } else {
                            deselectAllInPage();
                            selectAllButton.setText("全选");
                        }
                        updateDownloadButton();
                    }
                    break;
                case R.id.bt_to_download://到下载列表
                    Intent intent = new Intent();
                    intent.setClass(SelectDownloadActivity.this, DownloadActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case R.id.tab_clear_1://清晰度TAB
                case R.id.tab_clear_2:
                case R.id.tab_clear_3:
                    TextView tab = (TextView) v;
                    // onCreate always assigns selectedClearTab, so this branch runs and restores
                    // the previous tab to black on white before the new one is highlighted.
                    if (selectedClearTab != null) {
                        selectedClearTab.setTextColor(Color.parseColor("#000000"));
                        selectedClearTab.setBackgroundColor(Color.parseColor("#ffffff"));
                        selectedClearTab = tab;
                    }
                    tab.setTextColor(Color.parseColor("#ffffff"));
                    tab.setBackgroundColor(Color.parseColor("#848484"));
                    // The clarity level is read from the tapped tab's tag as an integer and later
                    // sent with each download intent. A non-numeric tag throws here.
                    videoClear = Integer.parseInt(tab.getTag().toString());
                    break;
                default:
                    break;
            }
        }
    };

    //集数TAB
    private OnClickListener tabPageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the page number set in showPages.
            int tab_index = (Integer) v.getTag();
            showEpisodes(tab_index);
        }
    };

    private OnClickListener episodeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = SelectDownloadActivity.this;
            Object tag = v.getTag();
            // A CachedVideo tag marks an episode already handed to the download service. A tap
            // only reports status 2 as 已下载 and any other status as 正在下载, and the selection is not
            // changed.
            if (tag instanceof CachedVideo) {
                ToastUtil.makeText(context,
                        ((CachedVideo) tag).getStatus() == 2 ? "已下载" : "正在下载", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // Without a data connection the tap only shows a toast, and the selection is not
                // changed.
                if (!NetworkUtil.dataConnected(context)) {
                    ToastUtil.makeText(context, context.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                } else {
                    // Defaults to true, so mobile-network downloads are allowed unless the user
                    // turned them off in settings.
                    boolean is_download_no_wifi = settingPrefs.getBoolean("is_download_no_wifi", true);

                    if (!is_download_no_wifi && !NetworkUtil.isWifi(context)) {
                        showSettingDialog("", "您关闭了2G/3G网络的下载\n如需下载请到设置中更改");//弹窗提示去设置
                    } else {
                        if (!NetworkUtil.isWifi(context)) {
                            ToastUtil.makeText(context, context.getResources().getString(R.string.notice_no_wifi), Toast.LENGTH_SHORT).show();
                        }

                        // For buttons without a cache record, the tag is the absolute episode
                        // index assigned in showEpisodes.
                        int index = (Integer) v.getTag();
                        episodeSelected[index] = !episodeSelected[index];
                        if (!episodeSelected[index]) {
                            v.setBackgroundResource(R.drawable.border_button_unselected);
                        } else {
                            v.setBackgroundResource(R.drawable.border_button_selected);
                            // The flying icon plays only when an episode becomes selected, not
                            // when it is deselected.
                            flyToDownloadButton(v);
                        }

                        int count_selected = countSelectedInPage();
                        int count_unClickable = countUnclickableInPage();
                        // A page counts as fully selected when every enabled, uncached button is
                        // chosen. For example, a 50-episode page with 3 unplayable and 2 cached
                        // needs 45 selections. Between 0 and full, the page flag keeps its
                        // previous value.
                        if (count_selected == rangeEnd - rangeStart + 1 - count_unClickable) {
                            //当本页全部选择之后，页码变为全不选
                            pageSelected[currentTab] = true;
                            selectAllButton.setText("全不选");
                        } else if (count_selected == 0) {
                            pageSelected[currentTab] = false;
                            selectAllButton.setText("全选");
                        }

                        updateDownloadButton();
                    }

                }
            }
        }
    };
    /**
     * Inclusive absolute indices into series.getEpisode(), set by showEpisodes.
     */
    private int rangeStart;//当前页显示集数的起始索引
    private int rangeEnd;//当前页显示集数的结束索引
    private int selectedColor;
    private int unselectedColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_download);
        activity = SelectDownloadActivity.this;
        intent = activity.getIntent();
        selectAllButton = (Button) findViewById(R.id.bt_select_all);
        downloadButton = (Button) findViewById(R.id.bt_download);
        toDownloadButton = findViewById(R.id.bt_to_download);
        backButton = findViewById(R.id.bt_back);
        selectedColor = getResources().getColor(R.color.tab_color_selected);
        unselectedColor = getResources().getColor(R.color.tab_color_unselected_2);
        fromsLayout = (ViewGroup) findViewById(R.id.layout_froms);

        loadingDialog = new LoadingDialog(this, R.style.loading_dialog);

        // Saved state uses the same six keys as the launching intent; onSaveInstanceState writes
        // them back.
        if (savedInstanceState == null) {
            fromSource = intent.getStringExtra("from");
            series = (Cartoon) intent.getSerializableExtra("series");
            currentTab = intent.getIntExtra("current_tab_index", 0);
            fromIndex = intent.getIntExtra("from_index", 0);
            seriesId = intent.getStringExtra("id");
            maxId = intent.getIntExtra("max_id", 0);
        } else {
            fromSource = savedInstanceState.getString("from");
            series = (Cartoon) savedInstanceState.getSerializable("series");
            currentTab = savedInstanceState.getInt("current_tab_index", 0);
            fromIndex = savedInstanceState.getInt("from_index", 0);
            seriesId = savedInstanceState.getString("id");
            maxId = savedInstanceState.getInt("max_id", 0);
        }

        if ("download".equals(fromSource)) {
            toDownloadButton.setVisibility(View.GONE);
        }


        tabLayout = (ViewGroup) findViewById(R.id.layout_tab_ji);
        episodeGrid = (ViewGroup) findViewById(R.id.episode_grid);
        animationLayout = (ViewGroup) findViewById(R.id.layout_animation);
        tabScroll = (HorizontalScrollView) findViewById(R.id.scroll_tab_ji);
        clearTab1 = (TextView) findViewById(R.id.tab_clear_1);
        clearTab2 = (TextView) findViewById(R.id.tab_clear_2);
        clearTab3 = (TextView) findViewById(R.id.tab_clear_3);
        backButton.setOnClickListener(clickListener);
        selectAllButton.setOnClickListener(clickListener);
        downloadButton.setOnClickListener(clickListener);
        toDownloadButton.setOnClickListener(clickListener);
        clearTab1.setOnClickListener(clickListener);
        clearTab2.setOnClickListener(clickListener);
        clearTab3.setOnClickListener(clickListener);
        firstSelectPrefs=getSharedPreferences("preferences_is_first",MODE_PRIVATE);
        settingPrefs = getSharedPreferences("preferences_setting", MODE_PRIVATE);

        // The stored level picks the highlighted tab, and any value other than 1–3 highlights tab
        // 2.
        videoClear = settingPrefs.getInt("video_clear", 0);
        switch (videoClear) {
            case 1:
                selectedClearTab = clearTab1;
                break;
            case 2:
                selectedClearTab = clearTab2;
                break;
            case 3:
                selectedClearTab = clearTab3;
                break;
            default://默认中等清晰度
                selectedClearTab = clearTab2;
                break;
        }
        selectedClearTab.setTextColor(Color.parseColor("#ffffff"));
        selectedClearTab.setBackgroundColor(Color.parseColor("#848484"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("from", fromSource);
        outState.putSerializable("series", series);
        outState.putInt("current_tab_index", currentTab);
        outState.putInt("from_index", fromIndex);
        outState.putString("id", seriesId);
        outState.putInt("max_id", maxId);
    }

    /**
     * 打开页面的时候，根据最近播放的集数，来选择页码
     */
    private void selectPageForMaxId() {
        // With no id match, or with maxId 0, currentTab keeps the value read in onCreate.
        if (series != null && maxId > 0) {
            int ji_count = series.getEpisode().size();
            // Ceiling division: 120 episodes give (119)/50+1 = 3 pages.
            int page_count = (ji_count - 1) / pageSize + 1;
            String str_max_id = maxId + "";
            for (int i = 0; i < ji_count; i++) {
                Episode2 episode = series.getEpisode().get(i);
                if (episode.getId() != null && episode.getId().equals(str_max_id)) {
                    // Tabs hold pageSize episodes each, so i = 49 is on tab 0 and i = 50 on tab 1.
                    currentTab = i / pageSize;
                    if (currentTab >= page_count) {
                        currentTab = page_count - 1;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Linear search by id through cachedVideos; returns null when the episode has no download
     * record.
     */
    private DownloadItem findCachedVideo(String id) {
        for (DownloadItem cacheVideo : cachedVideos) {
            if (cacheVideo.getId().equals(id)) {
                return cacheVideo;
            }
        }
        return null;
    }

    /**
     * 显示每页多少集
     *
     * @param serie
     */
    private void showPages(Cartoon serie) {
        // An empty episode list leaves the tab row empty, and both pageSelected and the grid stay
        // as they were.
        tabLayout.removeAllViews();
        List<Episode2> episodes = serie.getEpisode();
        if (episodes.size() == 0) {
            return;
        }
        int ji_count = episodes.size();
        // With 101 episodes this gives 3 tabs labelled 1-50, 51-100 and 101-101.
        int page_count = (ji_count - 1) / pageSize + 1;
        // currentTab may come from the intent, maxId or a previous source with more pages, so it
        // is clamped to the last page.
        if (currentTab >= page_count) {
            currentTab = page_count - 1;
        }
        pageSelected = new boolean[page_count];
        for (int i = 0; i < page_count; i++) {
            TextView text = new TextView(this);
            text.setTextSize(20);
            int begin = i * pageSize + 1;
            int end = (i + 1) * pageSize;
            if (end > ji_count) {
                end = ji_count;
            }
            text.setText(begin + "-" + end);
            text.setTag(i);
            text.setOnClickListener(tabPageListener);
            text.setGravity(Gravity.CENTER);
            text.setBackgroundResource(R.drawable.border_bottom_yellow_unselected);
            tabLayout.addView(text);
        }

        // Called with currentTab itself, so showEpisodes only highlights this tab and has no other
        // tab to clear.
        showEpisodes(currentTab);
    }

    /**
     * 显示   episode_grid 里面
     *
     * @param tab_index
     */
    private void showEpisodes(int tab_index) {
        // Page 2 covers indices 100–149, and the end is clamped to the last episode when the list
        // is shorter.
        rangeStart = pageSize * tab_index;
        rangeEnd = rangeStart + pageSize - 1;
        if (rangeEnd >= series.getEpisode().size()) {
            rangeEnd = series.getEpisode().size() - 1;
        }

        List<Episode2> episodes = series.getEpisode();

        episodeButtons = new ArrayList<View>();
        unclickableCount = 0;
        for (int i = rangeStart; i <= rangeEnd; i++) {
            //不能播放的集数，按钮置灰且不可点击
            final Episode2 episode = episodes.get(i);
            final Button bt = new Button(this);

            bt.setText("" + (i + 1));
            // The tag holds the absolute index, and the episode keeps a 1-based number that
            // downloadEpisode later uses to name the file.
            bt.setTag(i);
            episode.setIndex(i + 1);
            DownloadItem cacheVideo = findCachedVideo(episode.getId());
            // A cached episode is drawn as selected with white text. Its tag is replaced by the
            // record, so taps report its status, and select-all and deselect-all skip it.
            if (cacheVideo != null) {
                bt.setBackgroundResource(R.drawable.border_button_selected);
                bt.setOnClickListener(episodeClickListener);
                bt.setTextColor(Color.WHITE);
                bt.setTag(cacheVideo);
            } else {
                // Uncached buttons take their look from episodeSelected, so choices made earlier
                // reappear when a page is revisited.
                bt.setBackgroundResource(episodeSelected[i] ? R.drawable.border_button_selected : R.drawable.border_button_unselected);
                if (episode.isCanPlay()) {
                    bt.setOnClickListener(episodeClickListener);
                } else {
                    unclickableCount++;
                    // A disabled button gets no listener and is counted so the full-page check can
                    // leave it out.
                    bt.setEnabled(false);
                    bt.setTextColor(Color.WHITE);
                }
            }
            episodeButtons.add(bt);
        }

        MyGridView myGridView = new MyGridView(this, 5);
        myGridView.fillViews(episodeButtons, 6, 0);
        // The grid is rebuilt from scratch for each page.
        episodeGrid.removeAllViews();
        episodeGrid.addView(myGridView);

        // If there is no tab at tab_index, the exception is printed and swallowed, leaving
        // currentTab and the select-all label unchanged.
        try {
            ((TextView) tabLayout.getChildAt(tab_index)).setTextColor(selectedColor);
            tabLayout.getChildAt(tab_index).setBackgroundResource(R.drawable.border_bottom_yellow);
            // Un-highlights the tab shown before, then records the new page as current.
            if (currentTab != tab_index) {
                ((TextView) tabLayout.getChildAt(currentTab)).setTextColor(unselectedColor);
                tabLayout.getChildAt(currentTab).setBackgroundResource(R.drawable.border_bottom_yellow_unselected);
            }
            currentTab = tab_index;
            selectAllButton.setText(pageSelected[currentTab] ? "全不选" : "全选");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 更新下载按钮
     */
    private void updateDownloadButton() {
        // Only warns and never undoes the selection. With 45 downloading and 8 selected, 53 > 50
        // gives the tip 还能添加5集哦, and with 50 downloading it gives 已经不能再添加了.
        int count_downloading = countDownloading();
        int count_selected = countSelected();
        if (count_selected + count_downloading > maxDownloads) {
            String tip = "还能添加" + (maxDownloads - count_downloading) + "集哦";
            if (maxDownloads == count_downloading) {
                tip = "已经不能再添加了";
            }
            ToastUtil.makeText(this, "主淫，伦家还很弱小，最多只能同时下载" + maxDownloads + "集，" + tip, Toast.LENGTH_SHORT).show();
        }
        downloadButton.setText("开始下载(" + count_selected + ")");
    }


    //点击下载按钮后的逻辑
    private void onDownloadClick() {
        // Repeats the limit check from updateDownloadButton, but here exceeding it blocks the
        // download instead of only warning.
        int count_selected = countSelected();
        if (count_selected == 0) {
            ToastUtil.makeText(SelectDownloadActivity.this, "请先选择要下载的集。", Toast.LENGTH_SHORT).show();
        } else {
            if (!NetworkUtil.isWifi(SelectDownloadActivity.this)) {
                ToastUtil.makeText(SelectDownloadActivity.this, "主淫，您现在正在使用移动网络，注意流量哦(∩_∩)", Toast.LENGTH_SHORT).show();
            }
            //同时下载超过最大限制，提示
            int count_downloading = countDownloading();
            if (count_selected + count_downloading > maxDownloads) {
                String tip = "还能添加" + (maxDownloads - count_downloading) + "集哦";
                if (maxDownloads == count_downloading) {
                    tip = "已经不能再添加了";
                }
                ToastUtil.makeText(SelectDownloadActivity.this, "主淫，伦家还很弱小，最多只能同时下载" + maxDownloads + "集，" + tip, Toast.LENGTH_SHORT).show();
            } else {
                // Reached only when the selection plus the running downloads fit within
                // maxDownloads.
                startDownloadSelected();
            }
        }
    }

    /**
     * 统计所有页面，已经选择的集数
     *
     * @return
     */
    private int countSelected() {
        // Counts across all pages; returns 0 before the series has loaded.
        int count = 0;
        if (episodeSelected != null) {
            for (int i = 0; i < episodeSelected.length; i++) {
                if (episodeSelected[i]) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 统计目前正在下载的集数
     *
     * @return
     */
    private int countDownloading() {
        // Counts only downloadDb entries, not downloadStore.
        int count_downloading = DongManApplication.downloadDb.countDownloading();
        return count_downloading;
    }

    /**
     * 统计当前页面选择的集数
     *
     * @return
     */
    private int countSelectedInPage() {
        // Restricted to rangeStart..rangeEnd of the page on screen.
        int count = 0;
        for (int i = rangeStart; i <= rangeEnd; i++) {
            if (episodeSelected[i]) {
                count++;
            }
        }
        return count;
    }

    /***
     * 计算页面里面不能点击的数量
     *
     * @return
     */
    private int countUnclickableInPage() {
        int count_started = 0;
        // Also counts buttons re-tagged by startDownloadSelected after their download started.
        for (View bt : episodeButtons) {
            if (bt.getTag() instanceof CachedVideo) {
                count_started++;
            }
        }
        return unclickableCount + count_started;
    }

    /**
     * 将当前页面所有集数设置为已选中
     */
    private void selectAllInPage() {
        // Skips unplayable, already selected and cached episodes. i % pageSize gives the button
        // position, so i = 103 on page 2 is button 3.
        for (int i = rangeStart; i <= rangeEnd; i++) {
            Episode2 video = series.getEpisode().get(i);
            if (video.isCanPlay() && !episodeSelected[i]) {
                if (findCachedVideo(video.getId()) == null) {//可以播放且未缓存的添加至已选中
                    episodeSelected[i] = true;
                    int index_view = i % pageSize;
                    episodeButtons.get(index_view).setBackgroundResource(R.drawable.border_button_selected);
                }
            }
        }
    }

    /**
     * 将当前页面所有集数设置为未选中
     */
    private void deselectAllInPage() {
        for (int i = rangeStart; i <= rangeEnd; i++) {
            Episode2 video = series.getEpisode().get(i);
            // Every uncached episode in range is cleared; unplayable ones are already false.
            if (findCachedVideo(video.getId()) == null) {//已经缓存的就不设置未选中了
                episodeSelected[i] = false;
                int index_view = i % pageSize;
                episodeButtons.get(index_view).setBackgroundResource(R.drawable.border_button_unselected);
            }
        }
    }

    /**
     * 开始下载选择的集数
     */
    private void startDownloadSelected() {
        loadingDialog.show();
        int count = countSelected();
        ToastUtil.makeText(SelectDownloadActivity.this, "开始下载：" + series.getName() + "，共选择" + count + "集。\n文件保存目录：/DongMan/videoCache", Toast.LENGTH_SHORT).show();
        // Walks every page, not just the visible one, so selections on other pages are downloaded
        // as well.
        for (int i = 0; i < episodeSelected.length; i++) {
            if (episodeSelected[i]) {
                Episode2 video = series.getEpisode().get(i);
                // Unplayable episodes are skipped even if flagged.
                if (!video.isCanPlay()) {
                    continue;
                }
                downloadEpisode(video);
                CachedVideo cacheVideo = new CachedVideo();
                cacheVideo.setId(video.getId());
                // The new record makes later page redraws draw this episode as cached.
                cachedVideos.add(cacheVideo);
                //已经开始下载的集数按钮，设置tag为CachedVideo，避免重复下载
                int index_view = i % pageSize;
                // Buttons exist only for the page on screen; episodes on other pages are found
                // through cachedVideos when their page is drawn.
                if (i >= rangeStart && i <= rangeEnd) {
                    View bt = episodeButtons.get(index_view);
                    bt.setTag(cacheVideo);
                }
            }
        }
        loadingDialog.dismiss();
        downloadButton.setText("开始下载");
        // Clears every selection flag after the downloads start, while pageSelected keeps its
        // values.
        for (int i = 0; i < episodeSelected.length; i++) {
            if (episodeSelected[i]) {
                episodeSelected[i] = false;
            }
        }
    }

    private void downloadEpisode(Episode2 video) {

        StatService.onEvent(this, "videodetail_to_down", "从详情页到下载成功次数", 1);
        // For a series with more than one episode, or a numeric episode name, the name becomes the
        // series name plus 第N集, using the index set in showEpisodes.
        String name = video.getVname().trim();
        if (series != null && (series.getEpisode().size() > 1 || Md5Util.isNumeric(name))) {
            name = series.getName() + " 第" + video.getIndex() + "集";
        }
        StatService.onEvent(this, "down_video", name + "-----" + video.getId(), 1);
        // Each episode becomes its own DownloadService start request, carrying its ids, source,
        // name and the chosen clarity level.
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("id", video.getId());
        intent.putExtra("vid", video.getVid());
        intent.putExtra("seriesId", series.getVideo_id());
        intent.putExtra("taskType", 2);
        intent.putExtra("vname", name);
        intent.putExtra("resource_type", 3);
        intent.putExtra("video_from", video.getVfrom());
        intent.putExtra("video_clear", videoClear);
        startService(intent);
    }


    /**
     * 选集下载的时候，飞动画效果
     *
     * @param v 选中的当前集数的按钮
     */
    private void flyToDownloadButton(View v) {
        // Starts one button-height above the tapped button and ends at the horizontal centre of
        // the download button's top edge.
        int[] from_location = new int[2];
        v.getLocationOnScreen(from_location);
        int from_x = from_location[0];
        int from_y = from_location[1] - v.getHeight();

        int[] to_location = new int[2];
        downloadButton.getLocationOnScreen(to_location);
        int to_x = to_location[0] + downloadButton.getWidth() / 2;
        int to_y = to_location[1];

        AnimationSet animationSet = new AnimationSet(true);

        // The screen coordinates are passed as deltas from the flying button's own position inside
        // animationLayout.
        Animation translateAnimation = new TranslateAnimation(from_x, to_x, from_y, to_y);//位移
        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);//透明度
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(1000);
        // fillAfter keeps the copy at its end point and faded until it is removed.
        animationSet.setFillAfter(true);

        // A non-clickable copy is animated, so the real grid button stays in place.
        final Button bt_flying = new Button(this);
        bt_flying.setWidth(v.getWidth());
        bt_flying.setHeight(v.getHeight());
        bt_flying.setClickable(false);
        bt_flying.setBackgroundResource(R.drawable.border_button_unselected);
        bt_flying.setText(((Button) v).getText());
        animationLayout.addView(bt_flying);


        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted to run after the animation-end callback rather than inside it,
                // while the view is still being drawn.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        animationLayout.removeView(bt_flying);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        bt_flying.startAnimation(animationSet);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The id comes from the held series or, failing that, from the id extra.
        String id = null;
        if (series != null) {
            id = series.getVideo_id();
            // A series from the intent or saved state needs no fetch; the empty message makes the
            // handler build the pages from it.
            seriesInfoHandler.sendEmptyMessage(0);
        } else if (seriesId != null) {
            id = seriesId;
            loadingDialog.show();
            // The loading dialog stays up until seriesInfoHandler dismisses it.
            new SeriesInfoTask(this, seriesInfoHandler, seriesId).execute();
        }

        // Assigned after the message is sent or the task is started. The handler runs only after
        // onStart returns on the main thread, so cachedVideos is set before showEpisodes searches
        // it.
        cachedVideos = DongManApplication.downloadDb.listBySeries(id);
        // The count is dropped from the label because the handler rebuilds episodeSelected empty.
        downloadButton.setText("开始下载");

    }

    private void showFromSites() {
        OnClickListener fromListener = new OnClickListener() {
            SeriesEpisodesTask task;

            @Override
            public void onClick(View v) {
                //取消上一步的选中状态，记录当前选中的位置
                selectedFromView.setBackgroundResource(0);
                selectedFromView = v;
                selectedFromView.setBackgroundResource(R.drawable.from_border_selected);
                fromIndex = (Integer) v.getTag();
                // from_ids and from_sites are parallel lists indexed by the icon tag.
                String from_id = series.getFrom_ids().get(fromIndex);
                // Asks the earlier request to cancel before starting a new one, so a quick second
                // tap does not leave two loads running.
                if (task != null) {
                    task.cancel(true);
                }
                task = new SeriesEpisodesTask(SelectDownloadActivity.this, seriesResultHandler, from_id);
                task.execute();
                loadingDialog.show();

            }
        };

        fromsLayout.removeAllViews();
        int margin_h = DisplayUtil.dip2px(this, 6);
        int margin_v = DisplayUtil.dip2px(this, 6);
        for (int i = 0; i < series.getFrom_ids().size(); i++) {
            String from = series.getFrom_sites().get(i);
            // The icon resource is looked up by the name from_ plus the site; -1 means none was
            // found, and the generic icon is used instead.
            int resId = GalleryUtil.getResIdByName(this, "from_" + from);
            if (resId == -1) {
                resId = R.drawable.from_other;
            }
            ImageView site_icon = new ImageView(this);
            site_icon.setScaleType(ScaleType.CENTER_INSIDE);
            site_icon.setImageResource(resId);
            site_icon.setTag(i);//记录每个剧集来源的标示
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = margin_h;
            params.rightMargin = margin_h;
            params.topMargin = margin_v;
            params.bottomMargin = margin_v;
            site_icon.setLayoutParams(params);
            site_icon.setOnClickListener(fromListener);

            fromsLayout.addView(site_icon);
        }

        //默认选中现在选中的图标
        selectedFromView = fromsLayout.getChildAt(fromIndex);
        selectedFromView.setBackgroundResource(R.drawable.from_border_selected);
    }

    private Handler seriesResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Cartoon seriesFrom = (Cartoon) msg.obj;
            if (seriesFrom != null) {
                // The episode list is swapped into the existing series, and the selection array is
                // resized to match. currentTab is kept, so showPages reopens the same page number,
                // or the last page when the new source has fewer pages.
                series.setEpisode(seriesFrom.getEpisode());
                series.setCanDownload(seriesFrom.isCanDownload());

                // The episode count may differ between sources, so selections are dropped and the
                // array is resized.
                episodeSelected = new boolean[seriesFrom.getEpisode().size()];
                showPages(series);//切换来源后重新显示选集
            }
            // A null result leaves the old episode list and pages in place.
            loadingDialog.dismiss();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The download continues whatever result the path screen returns, and it still passes the
        // checks in onDownloadClick.
        if (requestCode == REQUEST_CODE_SET_PATH) {
            // 从选择sd卡页面返回后，继续开始下载
            onDownloadClick();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * 弹窗
     */
    private void showSettingDialog(String title, String message) {
        // Any earlier dialog is cancelled first, so at most one is shown.
        if (dialog != null) {
            dialog.cancel();
        }
        dialog = null;
        // The positive button is labelled 取消 and only closes the dialog; the negative one opens
        // SettingActivity in a new task.
        dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SelectDownloadActivity.this.dialog.cancel();
            }
        }).setNegativeButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(SelectDownloadActivity.this, SettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                SelectDownloadActivity.this.dialog.dismiss();
            }
        }).create();
        dialog.show();
    }
}
