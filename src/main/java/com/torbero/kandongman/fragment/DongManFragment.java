/*
 * Builds the home screen: a recommend tab (banner, video grids, sheet lists, coser tiles, games
 * and group links) and a category tab, all inside one inflated view that is kept across
 * onCreateView calls. On first creation, bindViews looks up the widgets, bindListeners wires the
 * clicks, and initData builds the adapters and loads data. When online it fetches the home JSON
 * over HTTP; when offline it reads the cached index.json. Parsed HomeData reaches the screen
 * through bindIndexInfo, which swaps every list field and then runs the fill methods that hand
 * lists to adapters and size views from the screen width. Categories load when their tab is
 * chosen, at most once per successful load, and are cached in category.json. Two refresh buttons
 * rotate through the recommended and personal sheets by keeping one offset per list.
 */
package com.torbero.kandongman.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.entity.Banner;
import com.torbero.entity.CategoryItem;
import com.torbero.entity.GameInfo;
import com.torbero.entity.HomeData;
import com.torbero.entity.RecGroup;
import com.torbero.entity.VideoItem;
import com.torbero.kandongman.BaseFragment;
import com.torbero.kandongman.ChannelActivity;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.CoserImgsActivity;
import com.torbero.kandongman.CosersActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GameDetailActivity;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.MainActivity;
import com.torbero.kandongman.MoreGamePackageActivity;
import com.torbero.kandongman.MyHistoryActivity;
import com.torbero.kandongman.PianDanDetailActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.RecContentActivity;
import com.torbero.kandongman.RecVideoActivity;
import com.torbero.kandongman.RecommondPiandanActivity;
import com.torbero.kandongman.VideoDetailActivity;
import com.torbero.kandongman.VideoTimeline;
import com.torbero.kandongman.WebPageActivity;
import com.torbero.kandongman.adapter.CommonAdapter;
import com.torbero.kandongman.adapter.CommonViewHolder;
import com.torbero.kandongman.adapter.IndexADaAdapter;
import com.torbero.kandongman.views.AutoScrollViewPager;
import com.torbero.kandongman.views.RoundCornerImageView;
import com.torbero.kandongman.views.UnScrollableGridView;
import com.torbero.kandongman.views.UnScrollableListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppUtil;
import unnamed.CommentParser;
import unnamed.DisplayUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;
import unnamed.AppConstants2;

/**
 * onCreateView inflates the root with a null parent, and that inflate call is what this
 * suppression covers.
 */
@SuppressLint("InflateParams")
public class DongManFragment extends BaseFragment implements OnClickListener {

    /**
     * 登录请求code
     */
    public static int loginRequestCode = 130;


    /**
     * Host activity, cast once in onCreateView; it also supplies the outer ViewPager that the game
     * strip's touch listener talks to.
     */
    private MainActivity mainActivity;
    /**
     * Inflated once and kept. Later onCreateView calls return this same view after detaching it
     * from its old parent, so widgets, adapters and loaded lists carry over.
     */
    private View rootView;
    private LinearLayout pendingLayout, recommendLayout;
    private RelativeLayout dayVideoMoreLayout;
    private UnScrollableGridView categoryGrid, hotVideoGrid, dayVideoGrid, recSheetGrid, hotSheetGrid, gameGrid, recGroupGrid;
    private UnScrollableListView personSheetList;
    private TextView historyText, hotMoreText, dayDownMoreText, dayTimeText, gameMoreText, hotSheetMoreText, coserMoreText, moreWorkText;
    private RadioGroup topRadioGroup;
    private RadioButton recommendRadio, categoryRadio;
    private ImageView recSheetRefresh, personRefresh;
    private HorizontalScrollView horizontalScroll;

    /**
     * The source lists come from HomeData through bindIndexInfo, which replaces these references.
     * displayedRecSheets holds the slice currently on screen, and dayVideosExpanded holds the
     * first four day videos used for the collapsed state.
     */
    private List<VideoItem> hotVideos, recSheets, hotSheets, personSheets,coserVideos,dayVideos, dayVideosExpanded, displayedRecSheets;
    /**
     * The personal sheets currently shown: the first three after a bind, then whatever slice the
     * refresh button last took.
     */
    private List<VideoItem> displayedPersonSheets;
    /**
     * horScrollGames feeds the horizontal image strip built by fillGameBanner, and gridGames feeds
     * gameGrid.
     */
    private List<GameInfo> horScrollGames, gridGames;
    private List<RecGroup> recGroups;
    /**
     * Shared by every strip image except the last. It is sized in onCreateView to a quarter of the
     * screen height, with a width one and a half times that.
     */
    private LinearLayout.LayoutParams bannerImageParams;

    /**
     * Auto-scrolling banner. Scrolling stops in onPause and while the index request runs, and
     * restarts in onResume and after a successful load.
     */
    private AutoScrollViewPager adBanner;
    private CommonAdapter<VideoItem> hotVideoAdapter, dayVideoAdapter, recSheetAdapter, hotSheetAdapter;
    private CommonAdapter<GameInfo> gameAdapter;
    private CommonAdapter<VideoItem> personSheetAdapter;
    private CommonAdapter<CategoryItem> categoryAdapter;
    private CommonAdapter<RecGroup> recGroupAdapter;
    /**
     * Created anew by each setupBanner call that has banners.
     */
    private IndexADaAdapter bannerAdapter;
    /**
     * Banner index after the modulo, written by the page listener.
     */
    private int currentBannerIndex;

    private RoundCornerImageView coserImage1, coserImage2, coserImage3, coserImage4;
    private TextView coserName1, coserName2, coserName3, coserName4;
    private LinearLayout coserContainer, gameContainer,dotsLayout;
    /**
     * Kept index-aligned with coserNames: slot i in both lists belongs to entry i of coserVideos,
     * which fillCoserViews and coserClickListener depend on.
     */
    private List<RoundCornerImageView> coserImages;
    private List<TextView> coserNames;

    /**
     * Replaced with a new client on every category or index request.
     */
    private AsyncHttpClient httpClient;
    /**
     * Last HomeData parsed, from either the network or the cache.
     */
    private HomeData indexInfo;

    private List<CategoryItem> categories;
    private List<Banner> banners;
    private boolean dayVideosExpandedFlag = false;// 今日更新是否展开

    private int spareIndex = 0, spareCount = 0;

    /**
     * Start index for the next recommended-sheet refresh. It begins at 6 because fillRecSheets
     * already shows entries 0 to 5.
     */
    int recSheetOffset = 6;
    /**
     * Same for personal sheets. It begins at 3 to match the three that fillPersonSheets shows.
     */
    int personSheetOffset = 3;

    /**
     * Set once categories have been parsed from the network or the cache. While it is true,
     * loadCategories skips the request, so switching tabs does not refetch.
     */
    private boolean categoriesLoaded = false;
    /**
     * Tracks the active top tab. The radio listener sets it, and initData reads it to pick which
     * data to load.
     */
    private boolean showingCategories = false;

    /**
     * Pixel screen height from DisplayUtil, used for the game strip images.
     */
    private int screenHeight = 0;
    private LayoutInflater layoutInflater;
    /**
     * Set by fillGameBanner when the strip has at least one game. fillHotGames reads it to keep
     * the game section visible when the grid list is empty.
     */
    private boolean hasGameBanner = false;
    private LinearLayout recGroupLayout;
    private RelativeLayout gameSectionLayout;
    private View firstDot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        screenHeight = DisplayUtil.getScreenHeight(mainActivity);

        // Sized before the view is built because fillGameBanner reads these params. Example:
        // screenHeight 1920 gives height 480 and width 720, with an 8 dp left margin (24 px at
        // density 3).
        bannerImageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bannerImageParams.height = screenHeight / 4;
        bannerImageParams.width = bannerImageParams.height * 3 / 2;
        bannerImageParams.leftMargin = DisplayUtil.dip2px(mainActivity, 8);


        layoutInflater = LayoutInflater.from(mainActivity);
        // The first call inflates and wires everything. A later call finds rootView set and
        // detaches it from its previous parent first, because Android refuses to add a view that
        // already has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dongman, null, false);
            // bindViews must run first, since bindListeners and initData use the fields it
            // assigns.
            bindViews(rootView);
            bindListeners();
            initData();
        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    /**
     * Keeps the dot row in step with the banner. The adapter loops infinitely, so page positions
     * grow past the banner count and are folded back with the modulo.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
           // Guards the modulo against a zero divisor when no banners are loaded.
           if (banners.size() == 0)
               return;
            // Example: with 3 banners, page position 7 maps to index 1.
            final int current_index = position % banners.size();
            currentBannerIndex = current_index;
            updateDotIndicator(current_index);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * 更新dot的状态
     * @param position
     */
    private void updateDotIndicator(int position){
        // Resets every dot to the normal drawable first, so at most one dot stays highlighted.
        for (int i = 0; i < dotsLayout.getChildCount(); i++){
            View dot = dotsLayout.getChildAt(i);
            if (dot != null) {
                dot.setBackgroundResource(R.drawable.dot_normal);
            }
        }
        // getChildAt returns null for a position outside the dot count, so a mismatch leaves every
        // dot normal instead of throwing.
        View dot = dotsLayout.getChildAt(position);
        if (dot != null)
            dot.setBackgroundResource(R.drawable.dot);
    }

    /**
     * Creates empty lists and the adapters that wrap them, attaches the adapters, then loads index
     * or category data. It runs once per inflated root, after bindListeners.
     */
    private void initData() {
        // bindListeners has already set the radio listener. If this changes the checked button,
        // the listener shows the recommend layout and clears showingCategories.
        topRadioGroup.check(R.id.rb_dongman_recmmond);
        // Every list is created before the adapter that wraps it, so no adapter starts with a null
        // list.
        banners = new ArrayList<Banner>();

        personSheets = new ArrayList<VideoItem>();
        recSheets = new ArrayList<VideoItem>();
        hotSheets = new ArrayList<VideoItem>();
        coserVideos = new ArrayList<VideoItem>();
        hotVideos = new ArrayList<VideoItem>();

        dayVideos = new ArrayList<VideoItem>();
        dayVideosExpanded = new ArrayList<VideoItem>();

        displayedRecSheets = new ArrayList<VideoItem>();
        displayedPersonSheets = new ArrayList<VideoItem>();

        categories = new ArrayList<CategoryItem>();
        horScrollGames = new ArrayList<GameInfo>();
        gridGames = new ArrayList<GameInfo>();
        recGroups = new ArrayList<RecGroup>();

        // Each convert call sizes the cover in place on its existing layout params, computing the
        // size from the screen width and a grid's left margin.
        hotVideoAdapter = new CommonAdapter<VideoItem>(mainActivity, hotVideos, R.layout.item_dongman_hot) {

            @Override
            public void convert(CommonViewHolder mHolder, VideoItem item,
                                int position) {
                mHolder.setText(R.id.tv_dongman_hot_name, item.getName());
                ImageView imageView = (ImageView) mHolder.getConvertView().findViewById(R.id.riv_dongman_hot_cover);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                LinearLayout.LayoutParams usgvParams = (LinearLayout.LayoutParams) hotSheetGrid.getLayoutParams();
                // Cover width fits about 4.3 items across the margins, with the height at 1.4
                // times the width. Example: screenWidth 1080 and a 20 px margin give (1080 − 40)
                // / 4.3 = 241 px wide and 337 px tall.
                int w = (int)((AppConstants.screenWidth - usgvParams.leftMargin * 2) / 4.3f);
                params.width = w;
                params.height = (int)(w * 1.4f);
                ImageLoader.getInstance().displayImage(item.getPic(), imageView);
            }
        };
        // Same tile size as the hot videos, computed from hotSheetGrid's margin, plus a time label
        // that appears only for items marked as updated.
        dayVideoAdapter = new CommonAdapter<VideoItem>(mainActivity, dayVideos, R.layout.item_dongman_hot) {
            @Override
            public void convert(CommonViewHolder mHolder, VideoItem item,
                                int position) {
                mHolder.setText(R.id.tv_dongman_hot_name, item.getName());
                ImageView imageView = (ImageView) mHolder.getConvertView()
                        .findViewById(R.id.riv_dongman_hot_cover);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                LinearLayout.LayoutParams usgvParams = (LinearLayout.LayoutParams) hotSheetGrid.getLayoutParams();
                int width = (int)((AppConstants.screenWidth - usgvParams.leftMargin * 2) / 4.3F);
                params.width = width;
                params.height = (int)(width * 1.4F);
                ImageLoader.getInstance().displayImage(item.getPic(), imageView);
                mHolder.setText(R.id.tv_dongman_hot_timemask, item.getTime());
                // The label's visibility is set for every item in both branches, so a row never
                // keeps the state from an item bound before it.
                if (item.isIs_update())
                    mHolder.setVisiblility(R.id.tv_dongman_hot_timemask, View.VISIBLE);
                else
                    mHolder.setVisiblility(R.id.tv_dongman_hot_timemask, View.GONE);
            }

        };
        // Bound to displayedRecSheets, the visible slice, rather than the full recSheets list; the
        // refresh button swaps in a new slice with setData.
        recSheetAdapter = new CommonAdapter<VideoItem>(mainActivity, displayedRecSheets, R.layout.item_dongman_sheet) {

            @Override
            public void convert(CommonViewHolder mHolder, VideoItem item,
                                int position) {
                mHolder.setText(R.id.tv_item_dongman_sheet_name, item.getName());
                ImageView itembg = (ImageView) mHolder.getConvertView().findViewById(R.id.iv_item_dongman_sheet_itembg);

                RoundCornerImageView itemSrc  = (RoundCornerImageView) mHolder.getConvertView().findViewById(R.id.riv_item_dongman_sheet_pic);
                ImageLoader.getInstance().displayImage(item.getPic(), itemSrc);

                LinearLayout.LayoutParams usgvParams = (LinearLayout.LayoutParams) recSheetGrid.getLayoutParams();
                FrameLayout.LayoutParams itemBgParams = (FrameLayout.LayoutParams) itembg.getLayoutParams();
                FrameLayout.LayoutParams itemSrcParams = (FrameLayout.LayoutParams) itemSrc.getLayoutParams();
                // Square tile sized to about 3.3 across the inner width, with the picture 8 px
                // smaller so the background shows around it. Example: screenWidth 1080 and a 20 px
                // margin give (1080 − 40) / 3.3 = 315 px, and a 307 px picture.
                int width = (int)((AppConstants.screenWidth - usgvParams.leftMargin*2)/3.3f);
                itemBgParams.width = width;
                itemBgParams.height = width;
                itemSrcParams.width = width-8;
                itemSrcParams.height = width-8;
            }

        };
        // Same sheet tile as recSheetAdapter, sized from recSheetGrid's margin, with the name set
        // after sizing.
        hotSheetAdapter = new CommonAdapter<VideoItem>(mainActivity, hotSheets, R.layout.item_dongman_sheet) {

            @Override
            public void convert(CommonViewHolder mHolder, VideoItem item,
                                int position) {
                ImageView itembg = (ImageView) mHolder.getConvertView()
                        .findViewById(R.id.iv_item_dongman_sheet_itembg);
                RoundCornerImageView itemSrc  = (RoundCornerImageView) mHolder.getConvertView().findViewById(R.id.riv_item_dongman_sheet_pic);
                ImageLoader.getInstance().displayImage(item.getPic(), itemSrc);

                LinearLayout.LayoutParams usgvParams = (LinearLayout.LayoutParams) recSheetGrid.getLayoutParams();
                FrameLayout.LayoutParams itemBgParams = (FrameLayout.LayoutParams) itembg.getLayoutParams();
                FrameLayout.LayoutParams itemSrcParams = (FrameLayout.LayoutParams) itemSrc.getLayoutParams();
                int width = (int)((AppConstants.screenWidth - usgvParams.leftMargin*2)/3.3f);
                itemBgParams.width = width;
                itemBgParams.height = width;
                itemSrcParams.width = width-8;
                itemSrcParams.height = width-8;

                mHolder.setText(R.id.tv_item_dongman_sheet_name, item.getName());
            }
        };
        // Each row gets a square picture plus name and intro. fillPersonSheets and the refresh
        // button replace its data with displayedPersonSheets.
        personSheetAdapter = new CommonAdapter<VideoItem>(mainActivity, recSheets, R.layout.item_dongman_recomond) {

            @Override
            public void convert(CommonViewHolder mHolder, VideoItem item,
                                int position) {
                RoundCornerImageView imageView = (RoundCornerImageView) mHolder.getConvertView().findViewById(R.id.iv_item_dongman_pic);
                ImageLoader.getInstance().displayImage(item.getPic(), imageView);
                LinearLayout.LayoutParams uslvParams =  (LinearLayout.LayoutParams) personSheetList.getLayoutParams();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                // Integer division gives a fifth of the inner width. Example: 1080 with a 20 px
                // margin gives 1040 / 5 = 208 px.
                int width = (AppConstants.screenWidth - uslvParams.leftMargin * 2) / 5;
                params.width = width;
                params.height = width;
                mHolder.setText(R.id.tv_item_dongman_recomond_name, item.getName());
                mHolder.setText(R.id.tv_item_dongman_recommond_intro,item.getIntro());
            }
        };

        // Category tiles are square at a third of the inner width, e.g. 1040 / 3 = 346 px after
        // truncation.
        categoryAdapter = new CommonAdapter<CategoryItem>(mainActivity, categories, R.layout.item_dongman_category) {
            @Override
            public void convert(CommonViewHolder mHolder, CategoryItem item, int position) {
                ImageView iv_category = (ImageView) mHolder.getConvertView().findViewById(R.id.iv_item_dongman_category);
                ImageLoader.getInstance().displayImage(item.getPic(), iv_category);
                LinearLayout.LayoutParams uslvParams =  (LinearLayout.LayoutParams) categoryGrid.getLayoutParams();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_category.getLayoutParams();
                int width = (AppConstants.screenWidth - uslvParams.leftMargin * 2) / 3;
                params.width = width;
                params.height = width;
                mHolder.setText(R.id.tv_item_dongman_category_name, item.getName());
                // Locked categories show the cover overlay. For unlocked ones, INVISIBLE keeps the
                // overlay's space in the layout.
                if (item.is_lock())
                    mHolder.setVisiblility(R.id.iv_item_dongman_cover, View.VISIBLE);
                else
                    mHolder.setVisiblility(R.id.iv_item_dongman_cover, View.INVISIBLE);
            }
        };

        // Game grid tiles reuse the hot video item layout and fill only its name and cover.
        gameAdapter = new CommonAdapter<GameInfo>(mainActivity, gridGames, R.layout.item_dongman_hot) {

            @Override
            public void convert(CommonViewHolder mHolder, GameInfo item, int position) {
                mHolder.setText(R.id.tv_dongman_hot_name, item.getName());
                ImageView imageView = (ImageView) mHolder.getConvertView().findViewById(R.id.riv_dongman_hot_cover);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) hotSheetGrid.getLayoutParams();
                // Two game tiles across after 40 dp is taken off, at a 3:2 width-to-height ratio.
                // Example: screenWidth 1080 at density 3 gives (1080 − 120) / 2 = 480 px wide and
                // 320 px tall.
                int w = (AppConstants.screenWidth - DisplayUtil.dip2px(mainActivity, 40)) / 2;
                params.width = w;
                params.height = w * 2 / 3;
                ImageLoader.getInstance().displayImage(item.getPic(), imageView);
            }
        };

        // Each group item shows a title and a square cover; fillRecGroups hides the whole section
        // when there are no groups.
        recGroupAdapter = new CommonAdapter<RecGroup>(mainActivity, recGroups, R.layout.item_dongman_rec_content) {
            @Override
            public void convert(CommonViewHolder mHolder, RecGroup item, int position) {
                mHolder.setText(R.id.rec_group_title, item.getName());
                ImageView imageView = (ImageView) mHolder.getConvertView().findViewById(R.id.rec_group_cover);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                // Three square group covers across after 40 dp is taken off. Example: screenWidth
                // 1080 at density 3 gives (1080 − 120) / 3 = 320 px.
                int w = (AppConstants.screenWidth - DisplayUtil.dip2px(mainActivity, 40)) / 3;
                params.width = w;
                params.height = w;
                ImageLoader.getInstance().displayImage(item.getPic(), imageView);
            }
        };
        // Adapters are attached before any data loads, so the grids already hold them when the
        // load callbacks call setData.
        categoryGrid.setAdapter(categoryAdapter);
        dayVideoGrid.setAdapter(dayVideoAdapter);
        hotVideoGrid.setAdapter(hotVideoAdapter);
        hotSheetGrid.setAdapter(hotSheetAdapter);
        recSheetGrid.setAdapter(recSheetAdapter);
        personSheetList.setAdapter(personSheetAdapter);
        gameGrid.setAdapter(gameAdapter);
        recGroupGrid.setAdapter(recGroupAdapter);

        // When online, the active tab decides which request runs. When offline, the page falls
        // back to index.json as saved by the last successful index load. A missing or empty cache
        // leaves the page empty, and parse errors are only printed.
        if (NetworkUtil.dataConnected(mainActivity)) {
            if (showingCategories)
                loadCategories();
            else
                loadIndexFromNetwork();
        } else {
            String json = AppUtil.read(mainActivity, "index.json");
            if (json != null && !"".equals(json)) {
                try {
                    JSONObject object = new JSONObject(json);
                    indexInfo = CommentParser.getIndexInfo(object);
                    bindIndexInfo(indexInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 新建dot
     */
    private void buildDots() {
        // Rebuilds one dot per banner from scratch, so repeated loads do not stack extra dots.
        dotsLayout.removeAllViews();
        for (int i = 0; i < banners.size(); i++){
            ImageView dot = new ImageView(mainActivity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The 6 is raw pixels; no dp conversion is applied here.
            layoutParams.leftMargin = 6;
            dot.setLayoutParams(layoutParams);
            dot.setBackgroundResource(R.drawable.dot_normal);
            dotsLayout.addView(dot);
        }
        // Highlights the first dot to match setCurrentItem(0). Child 0 exists because setupBanner,
        // the only caller, returns early on an empty banner list.
        dotsLayout.getChildAt(0).setBackgroundResource(R.drawable.dot);
    }



    /**
     * Looks up every widget from the root and sets sizes that depend only on the screen. It must
     * run before bindListeners and initData.
     */
    private void bindViews(View view) {
        dotsLayout = (LinearLayout) view.findViewById(R.id.layout_dots);
        firstDot = view.findViewById(R.id.v_dot0);
        gameSectionLayout = (RelativeLayout) view.findViewById(R.id.rl_game_content);
        horizontalScroll = (HorizontalScrollView) view.findViewById(R.id.horScrollView);
        horizontalScroll.setHorizontalFadingEdgeEnabled(false);
        // As soon as the strip is touched, this asks the host activity's ViewPager not to
        // intercept the gesture, so horizontal swipes scroll the game strip instead of turning the
        // outer page. Returning false lets the scroll view still handle the event itself.
        horizontalScroll.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        gameMoreText = (TextView) view.findViewById(R.id.tv_dongman_game_more);

        dayVideoMoreLayout = (RelativeLayout) view.findViewById(R.id.rl_dongman_middle);

        historyText = (TextView) view.findViewById(R.id.tv_dongman_history);
        hotMoreText = (TextView) view.findViewById(R.id.tv_dongman_hotmore);
        recSheetRefresh = (ImageView) view.findViewById(R.id.iv_dongman_rec_sheet_refresh);
        personRefresh = (ImageView) view.findViewById(R.id.iv_dongman_person_refresh);
        recGroupLayout = (LinearLayout)view.findViewById(R.id.rec_group);
        moreWorkText = (TextView)view.findViewById(R.id.more_work);

        dayDownMoreText = (TextView) view.findViewById(R.id.tv_dongman_downmore);
        dayTimeText = (TextView) view.findViewById(R.id.tv_dongman_daytime);
        hotSheetMoreText = (TextView) view.findViewById(R.id.tv_dongman_hotsheet_more);
        coserMoreText = (TextView) view.findViewById(R.id.tv_dongman_coser_more);

        recommendLayout = (LinearLayout) view.findViewById(R.id.ll_dongman_recmmond);
        topRadioGroup = (RadioGroup) view.findViewById(R.id.rg_dongman_top);
        categoryRadio = (RadioButton) view.findViewById(R.id.rb_dongman_category);
        recommendRadio = (RadioButton) view.findViewById(R.id.rb_dongman_recmmond);

        categoryGrid = (UnScrollableGridView) view.findViewById(R.id.usgv_dongman_category);

        recGroupGrid = (UnScrollableGridView) view.findViewById(R.id.group_content_grids);
        hotVideoGrid = (UnScrollableGridView) view.findViewById(R.id.usgv_dongman_hot);
        dayVideoGrid = (UnScrollableGridView) view.findViewById(R.id.usgv_dongman_daysheet);
        recSheetGrid = (UnScrollableGridView) view.findViewById(R.id.usgv_dongman_recsheet);
        hotSheetGrid = (UnScrollableGridView) view.findViewById(R.id.usgv_dongman_hotsheet);

        personSheetList = (UnScrollableListView) view.findViewById(R.id.uslv_dongman_persheet);
        adBanner = (AutoScrollViewPager) view.findViewById(R.id.asvp_dongman_ad);
        // Banner height is a quarter of AppConstants.screenHeight, in line with the strip images,
        // which use a quarter of the DisplayUtil height.
        adBanner.getLayoutParams().height = AppConstants.screenHeight / 4;

        gameContainer = (LinearLayout) view.findViewById(R.id.ll_game_content);
        gameGrid = (UnScrollableGridView) view.findViewById(R.id.us_games_gridView);

        coserImage1 = (RoundCornerImageView) view.findViewById(R.id.riv_dongman_coser1);
        coserImage2 = (RoundCornerImageView) view.findViewById(R.id.riv_dongman_coser2);
        coserImage3 = (RoundCornerImageView) view.findViewById(R.id.riv_dongman_coser3);
        coserImage4 = (RoundCornerImageView) view.findViewById(R.id.riv_dongman_coser4);
        coserName1 = (TextView) view.findViewById(R.id.tv_dongman_corser1);
        coserName2 = (TextView) view.findViewById(R.id.tv_dongman_corser2);
        coserName3 = (TextView) view.findViewById(R.id.tv_dongman_corser3);
        coserName4 = (TextView) view.findViewById(R.id.tv_dongman_corser4);
        coserContainer = (LinearLayout) view.findViewById(R.id.ll_dongman_coser_container);

        // These lists let fillCoserViews and the hiding loop address the four fixed slots by
        // index.
        coserImages = new ArrayList<RoundCornerImageView>();
        coserNames = new ArrayList<TextView>();
        coserImages.add(coserImage1);
        coserImages.add(coserImage2);
        coserImages.add(coserImage3);
        coserImages.add(coserImage4);
        coserNames.add(coserName1);
        coserNames.add(coserName2);
        coserNames.add(coserName3);
        coserNames.add(coserName4);


        personSheetList.setFocusable(false);
        hotVideoGrid.setFocusable(false);
        dayVideoGrid.setFocusable(false);
        recSheetGrid.setFocusable(false);
        adBanner.setFocusable(true);
        personSheetList.setFocusable(false);
        hotSheetGrid.setFocusable(false);

    }

    /**
     * Text and image buttons share this fragment's onClick, which switches on the view id. Grid
     * and list rows get their own listeners, each indexing a list to find the tapped item.
     */
    private void bindListeners() {
        moreWorkText.setOnClickListener(this);
        historyText.setOnClickListener(this);
        hotMoreText.setOnClickListener(this);
        recSheetRefresh.setOnClickListener(this);
        dayDownMoreText.setOnClickListener(this);
        personRefresh.setOnClickListener(this);
        dayTimeText.setOnClickListener(this);
        hotSheetMoreText.setOnClickListener(this);
        coserMoreText.setOnClickListener(this);
        gameMoreText.setOnClickListener(this);

        recSheetGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Indexes displayedRecSheets, the slice on screen, so the row position matches the
                // tapped tile after any number of refreshes.
                startActivity(new Intent(mainActivity, PianDanDetailActivity.class).
                        putExtra("sheet_id", displayedRecSheets.get(position).getId()));
                StatService.onEvent(mainActivity, "count_of_recomment_sheet","推荐片单点击", 1 );
            }
        });
        hotVideoGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                startActivity(new Intent(mainActivity, VideoDetailActivity.class).putExtra("id",
                        hotVideos.get(position).getId()));
                StatService.onEvent(mainActivity, "count_of_hot_recomment","热门推荐点击", 1 );
            }
        });
        // Indexes the full dayVideos list even when collapsed. This lines up because the collapsed
        // list holds the first four entries of dayVideos in the same order.
        dayVideoGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                startActivity(new Intent(mainActivity, VideoDetailActivity.class).putExtra("id",dayVideos.get(position).getId()));
                StatService.onEvent(mainActivity, "count_of_today_update","今日追番剧集点击", 1 );
            }
        });
        hotSheetGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                startActivity(new Intent(mainActivity, PianDanDetailActivity.class).putExtra("sheet_id",hotSheets.get(position).getId()));
                StatService.onEvent(mainActivity, "count_of_hot_sheet","热门片单点击", 1 );
            }
        });
        // Uses displayedPersonSheets, for the same reason as the recommended sheet grid.
        personSheetList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                startActivity(new Intent(mainActivity, PianDanDetailActivity.class).putExtra("sheet_id", displayedPersonSheets.get(position).getId()));
                StatService.onEvent(mainActivity, "count_of_personality_recomment","个性化推荐点击", 1 );
            }
        });

        gameGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
                // Opens the detail page only when the grid list is non-empty, passing both the
                // game id and its name.
                if (gridGames != null && gridGames.size() > 0) {
                    Intent intent = new Intent();
                    intent.setClass(mainActivity, GameDetailActivity.class);
                    intent.putExtra("game_id", gridGames.get(pos).getId());
                    intent.putExtra("game_title", gridGames.get(pos).getName());
                    startActivity(intent);
                }
            }
        });


        recGroupGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the tapped group's URL in WebPageActivity, under the same non-empty check
                // as the game grid.
                if(recGroups!=null && recGroups.size()>0){
                    Intent intent = new Intent();
                    intent.setClass(mainActivity, WebPageActivity.class);
                    intent.putExtra("url", recGroups.get(position).getUrl());
                    startActivity(intent);
                }
            }
        });

        // Switching tabs toggles between the recommend layout and the category grid. Choosing
        // categories also calls loadCategories, which does nothing once categories are loaded.
        topRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int checkID = group.getCheckedRadioButtonId();
                switch (checkID) {
                    case R.id.rb_dongman_recmmond:
                        recommendLayout.setVisibility(View.VISIBLE);
                        categoryGrid.setVisibility(View.GONE);
                        showingCategories = false;
                        break;
                    case R.id.rb_dongman_category:
                        recommendLayout.setVisibility(View.GONE);
                        categoryGrid.setVisibility(View.VISIBLE);
                        showingCategories = true;
                        loadCategories();
                        break;
                }
            }
        });

        categoryGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

                // Locked categories need a logged-in user: with no currentUser, the login prompt
                // opens instead of the channel. The row id, cast to int, serves as the list index.
                if (categories.get((int) id).is_lock() && DongManApplication.currentUser == null) {
                    confirmLogin();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("channelName",
                            categories.get((int) id).getName());
                    intent.putExtra("channelId",
                            categories.get((int) id).getId());
                    intent.setClass(mainActivity, ChannelActivity.class);
                    mainActivity.startActivity(intent);
                }

            }
        });
    }

    /**
     * 弹出登录框
     */
    public void confirmLogin() {
        // Starts the confirm dialog for a result, passing its message, title, confirm label and
        // cancel label. onActivityResult then opens LoginActivity only when the dialog confirms.
        Intent intent = new Intent();
        intent.setClass(mainActivity, ConfirmDialogActivity.class);
        intent.putExtra("confirm", "您还没有登录哦~请先登录…");
        intent.putExtra("title", "登录提示");
        intent.putExtra("commit", "立即登录");
        intent.putExtra("cancel", "我再看看");
        startActivityForResult(intent, loginRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CONFIRM is the result code this fragment treats as accepting the login prompt. Any other
        // result, including cancel, does nothing.
        if(requestCode == loginRequestCode && resultCode == ConfirmDialogActivity.RESULT_CONFIRM){
            Intent intent = new Intent();
            intent.setClass(mainActivity, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 加载分类数据
     */
    private void loadCategories() {
        // When online, the request runs only while categoriesLoaded is false. When offline, the
        // grid falls back to category.json.
        if (NetworkUtil.dataConnected(mainActivity)) {
            if (!categoriesLoaded) {
                // Clears the list the adapter currently holds before the request starts. On
                // success the field is replaced by the parser's new list.
                categories.clear();
                httpClient = new AsyncHttpClient();
                httpClient.get(mainActivity, AppConstants2.CHANNEL_GROUP_API_URL, new TextResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        // A dialog stays up for the request. onFailure and onFinish both dismiss
                        // it.
                        showDialog(mainActivity);
                    }

                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        try {
                            JSONArray array = new JSONArray(s);
                            // The response is accepted only as a two-element array, with
                            // categories taken from the "list" array of its second element. Any
                            // other shape or an empty list leaves the grid unchanged and
                            // categoriesLoaded false, so the next tab switch tries again.
                            if (array.length() == 2) {
                                JSONArray arr = array.getJSONObject(1).getJSONArray("list");
                                if (arr != null && arr.length() != 0) {
                                    categories = CommentParser.getCategoryList(arr);
                                    // The raw response is cached only after a non-empty list has
                                    // parsed, so the offline branch below reads the same shape.
                                    AppUtil.write(mainActivity, "category.json", s);
                                    categoryAdapter.setData(categories);
                                    categoriesLoaded = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        super.onFailure(throwable, s);
                        // The failure toast shows the handler's message string. categoriesLoaded
                        // stays false, so a later visit retries.
                        dissMissDialog();
                        ToastUtil.makeText(mainActivity, s, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dissMissDialog();
                    }
                });
            }
        } else {
            String json = AppUtil.read(mainActivity, "category.json");
            if (json != null && !"".equals(json)) {
                try {
                    // The cache read takes the second element's "list" with no length check; a
                    // malformed cache is caught and only printed.
                    JSONArray arr = new JSONArray(json).getJSONObject(1).getJSONArray("list");
                    categories = CommentParser.getCategoryList(arr);
                    // Setting the flag here means a later tab switch while online keeps the cached
                    // list instead of requesting a new one.
                    categoriesLoaded = true;
                    categoryAdapter.setData(categories);
                    // The toast appears even when cached data is shown, telling the user the list
                    // may be stale.
                    ToastUtil.makeText(mainActivity, "无法连接网络!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtil.makeText(mainActivity, "无法连接网络!", Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Does nothing on an empty list. That keeps the current adapter and dots, and keeps buildDots
     * from reading a missing first dot.
     */
    private void setupBanner() {
        if (banners.size() == 0)
            return;
        bannerAdapter = new IndexADaAdapter(mainActivity, banners);
        // The infinite loop lets the pager keep advancing; the page listener folds positions back
        // into the banner range.
        bannerAdapter.setInfiniteLoop(true);
        adBanner.setAdapter(bannerAdapter);

        buildDots();  //添加小圆点
        // Pages advance every 5000 ms once auto scroll is started by onResume or a successful
        // index load.
        adBanner.setInterval(5000);
        adBanner.setOnPageChangeListener(pageChangeListener);
        adBanner.setCurrentItem(0);
    }



    /**
     * Rebuilds the horizontal game strip from horScrollGames: one rounded, center-cropped image
     * per game, each opening that game's detail page.
     */
    private void fillGameBanner() {
        if (gameContainer != null) {
            // Removing the old images first keeps repeated binds from duplicating the strip.
            gameContainer.removeAllViews();
        }

        // With no games, the strip stays empty and hasGameBanner keeps its previous value.
        if ((horScrollGames == null) || (horScrollGames.size() == 0))
            return;

        hasGameBanner = true;

        for (int i = 0; i < horScrollGames.size(); i++) {
            final GameInfo gameItem = horScrollGames.get(i);
            RoundCornerImageView image = new RoundCornerImageView(mainActivity);
            // The last image gets its own params with a right margin as well, so the strip ends
            // with the same 8 dp gap it starts with. Its size repeats the shared params: a quarter
            // of the screen height, and width 1.5 times that.
            if (i == horScrollGames.size() - 1){
                LinearLayout.LayoutParams scroll_params_last = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                scroll_params_last.height = screenHeight / 4;
                scroll_params_last.width = bannerImageParams.height * 3/2;
                scroll_params_last.leftMargin = DisplayUtil.dip2px(mainActivity, 8);
                scroll_params_last.rightMargin = DisplayUtil.dip2px(mainActivity, 8);
                image.setLayoutParams(scroll_params_last);
            }else {
                // Every other image shares the single bannerImageParams object, since all of them
                // need the same values.
                image.setLayoutParams(bannerImageParams);
            }

            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(gameItem.getPic(),image);
            // gameItem is captured per iteration, so each image opens its own game.
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mainActivity, GameDetailActivity.class);
                    intent.putExtra("game_id", gameItem.getId());
                    intent.putExtra("game_title", gameItem.getName());
                    mainActivity.startActivity(intent);
                }
            });
            gameContainer.addView(image);
        }
    }

    @Override
    public void onClick(View v) {
        // Created up front for the cases that only set a class. Cases that build their own intent
        // leave it unused.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.tv_dongman_history:
                intent.setClass(mainActivity, MyHistoryActivity.class);
                startActivity(intent);
                StatService.onEvent(mainActivity, "count_of_history","查看历史点击", 1 );
                break;
            case R.id.tv_dongman_hotmore:
                startActivity(new Intent(mainActivity, RecVideoActivity.class));
                StatService.onEvent(mainActivity, "count_of_hot_recomment_more","热门推荐更多点击", 1 );
                break;
            case R.id.more_work:
                intent.setClass(mainActivity, RecContentActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_dongman_daytime:// 时间表click
                intent.setClass(mainActivity, VideoTimeline.class);
                startActivity(intent);
                StatService.onEvent(mainActivity, "count_of_day_time","时间表点击", 1 );
                break;
            // Expands or collapses the day list; toggleDayVideos returns early when there is
            // nothing to expand.
            case R.id.tv_dongman_downmore:
                toggleDayVideos();
                StatService.onEvent(mainActivity, "count_of_down_more","今日追番展开/收起按钮点击分别统计", 1 );
                break;
            // Six or fewer recommended sheets are all on screen already, so there is nothing to
            // rotate to. Otherwise the offset advances by six per click and resets to 0 once it
            // reaches the size. Example with 10 sheets and the offset starting at 6: the first
            // click shows 6, 7, 8, 9, 0, 1. The offset becomes 12, so the next click resets to 0
            // and shows 0 to 5.
            case R.id.iv_dongman_rec_sheet_refresh:
                if (recSheets != null) {
                    if (recSheets.size() <= 6) {
                        ToastUtil.makeText(mainActivity, "没有更多了！", Toast.LENGTH_SHORT).show();
                        return;
                    }else {
                        if (recSheetOffset >= recSheets.size()){
                            recSheetOffset = 0;
                        }
                        // setData receives a fresh list each time, so the previous slice is never
                        // changed in place.
                        displayedRecSheets = new ArrayList<>();
                        displayedRecSheets =  takeRotatingSheets(recSheets, recSheetOffset, 6);
                        recSheetAdapter.setData(displayedRecSheets);
                        recSheetOffset += 6;
                        StatService.onEvent(mainActivity, "count_of_recomment_sheet_chang", "推荐片单换一换点击", 1);
                    }
                }else {
                    ToastUtil.makeText(mainActivity, "没有数据！", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tv_dongman_hotsheet_more:
                startActivity(new Intent(mainActivity, RecommondPiandanActivity.class));
                StatService.onEvent(mainActivity, "count_of_hot_sheet_more","热门片单更多点击", 1 );
                break;
            // Same rotation as the recommended sheets, three at a time. Example with 5 sheets and
            // the offset starting at 3: the first click shows 3, 4, 0. The offset becomes 6, so
            // the next click starts again at 0.
            case R.id.iv_dongman_person_refresh:
                if (personSheets != null) {
                    if (personSheets.size() <= 3) {
                        ToastUtil.makeText(mainActivity, "没有更多了！", Toast.LENGTH_SHORT).show();
                        return;
                    }else {
                        if (personSheetOffset >= personSheets.size()){
                            personSheetOffset = 0;
                        }
                        displayedPersonSheets = new ArrayList<>();
                        displayedPersonSheets = takeRotatingPersonSheets(personSheets, personSheetOffset, 3);
                        personSheetAdapter.setData(displayedPersonSheets);
                        personSheetOffset += 3;
                        StatService.onEvent(mainActivity, "count_of_per_recomment_change","个性化推荐换一换点击", 1 );
                    }
                }else {
                    ToastUtil.makeText(mainActivity, "没有数据！", Toast.LENGTH_SHORT).show();
                }
                break;
            // The more-games page opens only with a data connection; offline, a long toast shows
            // instead.
            case R.id.tv_dongman_game_more:
                if (NetworkUtil.dataConnected(mainActivity)) {
                    mainActivity.startActivity(new Intent(mainActivity,
                            MoreGamePackageActivity.class));
                } else {
                    ToastUtil.makeText(mainActivity, "无法连接到网络！", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.tv_dongman_coser_more:
                intent.setClass(mainActivity, CosersActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Auto scroll runs only while the fragment is resumed; onResume below restarts it.
     */
    @Override
    public void onPause() {
        super.onPause();
        adBanner.stopAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        adBanner.startAutoScroll();
    }

    /**
     * Requests the home data, binds it, and caches the raw JSON in index.json for the offline path
     * in initData.
     */
    private void loadIndexFromNetwork() {
        if(NetworkUtil.dataConnected(mainActivity)){
            httpClient = new AsyncHttpClient();
            RequestParams requestParams = new RequestParams();
            // Location, city and user id are sent only when a user is logged in; otherwise the
            // request carries no parameters.
            if (DongManApplication.currentUser != null) {
                requestParams.put("location_x", DongManApplication.latitude);
                requestParams.put("location_y", DongManApplication.longitude);
                requestParams.put("city", DongManApplication.city);
                requestParams.put("Luid", DongManApplication.currentUser.getUid());
            }
            httpClient.get(mainActivity, AppConstants2.NEW_INDEX_HOME_API_URL, requestParams, new TextResponseHandler() {

                @Override
                public void onStart() {
                    super.onStart();
                    showDialog(mainActivity);
                    // Scrolling is stopped while the request runs and restarted only after a
                    // successful bind.
                    adBanner.stopAutoScroll();
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    super.onFailure(throwable, s);
                    // A failed request leaves the current lists and the cache untouched and shows
                    // the handler's message.
                    ToastUtil.makeText(mainActivity, s, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String s) {
                    super.onSuccess(s);
                    try {
                        JSONObject object = new JSONObject(s);
                        if (object != null && !"".equals(object)) {
                            indexInfo = CommentParser.getIndexInfo(object);
                            bindIndexInfo(indexInfo);
                            // The cache is written only after binding succeeds, so a parse or bind
                            // exception skips both the cache write and the auto-scroll restart.
                            AppUtil.write(mainActivity, "index.json", s);
                            adBanner.startAutoScroll();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Dismisses the dialog after success and failure alike.
                @Override
                public void onFinish() {
                    super.onFinish();
                    dissMissDialog();
                }
            });
        }else{
            ToastUtil.makeText(mainActivity, "无法连接网络!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Hands the newly assigned hotVideos list to its adapter; bindIndexInfo must set the field
     * first.
     */
    private void refreshHotVideos() {
        this.hotVideoAdapter.setData(this.hotVideos);
    }


    /**
     * Fills up to four coser slots from coserVideos and sizes each square image from the screen
     * width and the container's margin.
     */
    private void fillCoserViews(){
        // With four or more cosers, only the first four show, each about 1/4.3 of the inner width.
        // Example: 1080 with a 20 px margin gives 1040 / 4.3 = 241 px.
        if (coserVideos.size() >= 4){
            for (int i = 0; i < 4; i++) {
                final VideoItem video = coserVideos.get(i);
                coserNames.get(i).setText(video.getName());
                ImageLoader.getInstance().displayImage(video.getPic(), coserImages.get(i));
                coserImages.get(i).setTag(video);
                // The tag is set, but coserClickListener chooses the video by view id, so slot i
                // always opens coserVideos.get(i).
                coserImages.get(i).setOnClickListener(coserClickListener);
                LinearLayout.LayoutParams uslvParams = (LinearLayout.LayoutParams) coserContainer.getLayoutParams();
                int width = (int)((AppConstants.screenWidth - uslvParams.leftMargin * 2)/4.3f);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coserImages.get(i).getLayoutParams();
                params.width = width;
                params.height = width;
            }
        }else if(coserVideos.size()<4){
            for (int i = 0; i < coserVideos.size(); i++) {
                final VideoItem video = coserVideos.get(i);
                coserNames.get(i).setText(video.getName());
                ImageLoader.getInstance().displayImage(video.getPic(), coserImages.get(i));
                coserImages.get(i).setOnClickListener(coserClickListener);
                LinearLayout.LayoutParams uslvParams = (LinearLayout.LayoutParams) coserContainer.getLayoutParams();
                int width = (AppConstants.screenWidth - uslvParams.leftMargin * 2)/4;
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coserImages.get(i).getLayoutParams();
                params.width = width;
                params.height = width;
            }
            // Empty slots become INVISIBLE but still get the same size, so the filled ones keep
            // their positions in the row. Example: two cosers fill slots 0 and 1, while slots 2
            // and 3 stay blank and get no click listener.
            for (int i = coserVideos.size(); i < 4; i++ ){
                coserImages.get(i).setVisibility(View.INVISIBLE);
                coserNames.get(i).setVisibility(View.INVISIBLE);
                LinearLayout.LayoutParams uslvParams = (LinearLayout.LayoutParams) coserContainer.getLayoutParams();
                int width = (AppConstants.screenWidth - uslvParams.leftMargin * 2)/4;
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coserImages.get(i).getLayoutParams();
                params.width = width;
                params.height = width;
            }
        }
    }

    private void fillDayVideos() {
        // Four or fewer day videos show in full, with the more bar hidden. Five or more start
        // collapsed: the first four are copied into dayVideosExpanded and shown with the bar
        // visible. Example: 7 videos show entries 0 to 3.
        if (this.dayVideos.size() <= 4) {
            dayVideoAdapter.setData(this.dayVideos);
            dayVideoMoreLayout.setVisibility(View.GONE);
        } else {
            dayVideoMoreLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < 4; i++) {
                dayVideosExpanded.add(this.dayVideos.get(i));
            }
            dayVideoAdapter.setData(dayVideosExpanded);
        }
    }

    private void fillHotSheets() {
        this.hotSheetAdapter.setData(this.hotSheets);
    }

    private void fillHotGames() {
        // A non-empty grid list goes to the adapter. With an empty grid, the game section stays
        // visible only if fillGameBanner found strip games, which is why bindIndexInfo calls
        // fillGameBanner first.
        if (this.gridGames != null && this.gridGames.size() > 0) {
            gameAdapter.setData(this.gridGames);
        } else{
            if(!hasGameBanner){
                gameSectionLayout.setVisibility(View.GONE);
            }else{
                gameSectionLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void fillRecGroups(){
        // The group section is shown only when at least one group exists.
        if(recGroups!=null && recGroups.size()>0){
            recGroupLayout.setVisibility(View.VISIBLE);
            recGroupAdapter.setData(recGroups);
        }else{
            recGroupLayout.setVisibility(View.GONE);
        }
    }

    private void fillPersonSheets() {
        // Shows the first three personal sheets, or all of them when there are three or fewer,
        // appending to displayedPersonSheets, which initData created empty.
        if (this.personSheets.size() <= 3) {
            for (int i = 0; i < this.personSheets.size(); i++) {
                displayedPersonSheets.add(this.personSheets.get(i));
            }
            personSheetAdapter.setData(displayedPersonSheets);
        } else {
            for (int i = 0; i < 3; i++) {
                displayedPersonSheets.add(this.personSheets.get(i));
            }
            personSheetAdapter.setData(displayedPersonSheets);
        }
    }

    private void fillRecSheets() {
        // Same for the recommended sheets, six at a time. Example: 10 sheets show entries 0 to 5,
        // which leaves recSheetOffset at 6 for the first refresh.
        if (this.recSheets.size() <= 6) {
            for (int i = 0; i < this.recSheets.size(); i++) {
                displayedRecSheets.add(this.recSheets.get(i));
            }
            recSheetAdapter.setData(displayedRecSheets);
        } else {
            for (int i = 0; i < 6; i++) {
                displayedRecSheets.add(this.recSheets.get(i));
            }
            recSheetAdapter.setData(displayedRecSheets);
        }
    }

    private void toggleDayVideos() {
        // dayVideosExpanded is empty when fillDayVideos showed the full list, so there is nothing
        // to toggle.
        if (dayVideosExpanded.size() == 0 || dayVideos.size() <= 3)
            return;

        // A false flag means the four-item list is showing, so the method switches to all videos
        // and changes the label to the collapse text. Example with 7 videos: the first tap shows
        // all 7, and the second goes back to 4.
        if (dayVideosExpandedFlag == false) {
            dayVideoAdapter.setData(dayVideos);
            dayDownMoreText.setText("收起全部");
        } else {
            dayVideoAdapter.setData(dayVideosExpanded);
            dayDownMoreText.setText("下拉全部");
        }
        // The flag flips only after a switch, so the early return leaves the state unchanged.
        dayVideosExpandedFlag = !dayVideosExpandedFlag;
    }

    private List<VideoItem> takeRotatingSheets(List<VideoItem> source , int start , int count){
        List<VideoItem> result = new ArrayList<VideoItem>();
        int length = source.size();
        // Takes six consecutive entries from start, wrapping past the end by subtracting the
        // length once. One subtraction is enough because the caller ensures start < size and size
        // > 6, so index − length stays below 6. Example: size 8, start 6 gives 6, 7, 0, 1, 2, 3.
        for (int index = start ; index <  start + 6; index++){
            if (index >= length){
                result.add(source.get(index-length));
            }else {
                result.add(source.get(index));
            }
        }
        return result;

    }


    private List<VideoItem> takeRotatingPersonSheets(List<VideoItem> source , int start , int count){
        int length = source.size();
        List<VideoItem> result = new ArrayList<VideoItem>();
        // Same wrap for three entries; the caller ensures size > 3 and start < size. Example: size
        // 4, start 3 gives 3, 0, 1.
        for (int index = start ; index <  start + 3; index++){
            if (index >= length){
                result.add(source.get(index-length));
            }else {
                result.add(source.get(index));
            }
        }
        return result;
    }


    /**
     * Empties the home lists in place and notifies the adapters so the grids redraw. categories,
     * the two game lists and recGroups keep their contents.
     */
    private void clearData() {
        indexInfo = null;
        banners.clear();
        hotVideos.clear();
        dayVideos.clear();
        recSheets.clear();
        hotSheets.clear();
        personSheets.clear();
        coserVideos.clear();
        dayVideosExpanded.clear();
        displayedRecSheets.clear();
        displayedPersonSheets.clear();
        hotVideoAdapter.notifyDataSetChanged();
        dayVideoAdapter.notifyDataSetChanged();
        recSheetAdapter.notifyDataSetChanged();
        hotSheetAdapter.notifyDataSetChanged();
        personSheetAdapter.notifyDataSetChanged();
        gameAdapter.notifyDataSetChanged();
    }

    private void bindIndexInfo(HomeData indexInfo) {
        // A null HomeData leaves the current screen unchanged.
        if (indexInfo != null) {
            // Each field is replaced with the parsed list rather than filled in place, so the fill
            // methods below must push the new lists to their adapters.
            this.banners = indexInfo.getScoll();
            this.hotVideos = indexInfo.getHot_video();
            coserVideos = indexInfo.getCorser();
            this.dayVideos = indexInfo.getDayVideo();
            this.hotSheets = indexInfo.getHot_sheet();
            this.personSheets = indexInfo.getPerson_sheet();
            this.recSheets = indexInfo.getRec_sheet();
            this.horScrollGames = indexInfo.getHorScrollGrame();
            this.gridGames = indexInfo.getGridGame();
            this.recGroups = indexInfo.getRec_group();
            // Order matters: setupBanner reads the new banners, and fillGameBanner sets
            // hasGameBanner before fillHotGames reads it.
            setupBanner();
            refreshHotVideos();
            fillDayVideos();
            fillRecSheets();
            fillHotSheets();
            fillPersonSheets();
            fillCoserViews();
            fillGameBanner();
            fillHotGames();
            fillRecGroups();
        }

    }

    /**
     * Maps each of the four fixed image ids to the coser at the same index. Only filled slots get
     * the listener.
     */
    private View.OnClickListener coserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           Intent intent = new Intent();
            // Each case reads a fixed index and passes that coser's id as coserId and its name as
            // share_coser_name to CoserImgsActivity.
            switch (v.getId()) {
                case R.id.riv_dongman_coser1:
                    intent.setClass(mainActivity, CoserImgsActivity.class);
                    intent.putExtra("coserId", coserVideos.get(0).getId());
                    intent.putExtra("share_coser_name", coserVideos.get(0).getName());
                    break;
                case R.id.riv_dongman_coser2:
                    intent.setClass(mainActivity, CoserImgsActivity.class);
                    intent.putExtra("coserId",coserVideos.get(1).getId());
                    intent.putExtra("share_coser_name", coserVideos.get(1).getName());
                    break;
                case R.id.riv_dongman_coser3:
                    intent.setClass(mainActivity, CoserImgsActivity.class);
                    intent.putExtra("coserId",coserVideos.get(2).getId());
                    intent.putExtra("share_coser_name",coserVideos.get(2).getName());
                    break;
                case R.id.riv_dongman_coser4:
                    intent.setClass(mainActivity, CoserImgsActivity.class);
                    intent.putExtra("coserId",coserVideos.get(3).getId());
                    intent.putExtra("share_coser_name",coserVideos.get(3).getName());
                    break;
            }
            startActivity(intent);
        }
    };

}
