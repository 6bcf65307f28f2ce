/*
 * Shows one user's followed accounts or fans in two lists that share one screen, chosen by the
 * "channel" extra, with a tab bar to switch between them. LoadMyAttention fetches followed users a
 * page at a time into the bottom-loading list through showAttentionPage. When the response flag is
 * not 1, it instead fills a panel of suggested users through initData and changeData, five at a
 * time. LoadAttentionMy fetches all fans in one request. Parsed users go into attentionUsers and
 * fansUsers, which the click listeners index by position, and onActivityResult edits
 * attentionUsers when an opened profile reports back.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.User2;
import com.torbero.kandongman.adapter.FollowAdapter;
import com.torbero.kandongman.views.DropDownListView;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 我的关注列表
 */
public class MyAttentionActivity extends BaseActivity {

    /**
     * Tab indexes read by tabSele. FIRST_PAGE also marks the request that replaces, rather than
     * extends, the followed list.
     */
    private static final int TAB_ATTENTION = 0;
    private static final int TAB_FANS = 1;
    private static final int FIRST_PAGE = 1;

    private View fansLine;
    /**
     * Size of the last non-empty page, or 0 after an empty one. The bottom listener compares it to
     * perPage to decide whether another page may exist.
     */
    private int lastLoadCount;
    private SharedPreferences settingPrefs;
    private SharedPreferences firstRunPrefs;
    private TextView titleView;

    private DropDownListView attentionList;
    private ListView fansList;
    private ArrayList<User2> attentionUsers;
    private ArrayList<User2> fansUsers;
    private FollowAdapter attentionAdapter;
    private FollowAdapter fansAdapter;
    private RelativeLayout noAttentionLayout;
    private RelativeLayout noFansLayout;
    private ImageView toastImage;
    private int screenHeight;
    private ImageView findUserButton;

    private ArrayList<User2> pageUsers;
    private ArrayList<User2> pendingUsers;
    private LoadingDialog loadingDialog;
    private int selectedColor;
    private int unselectedColor;
    private TextView attentTab;
    private TextView fansTab;
    private View attentLine;
    /**
     * Start and end of the first window of suggested users that initData draws, items 0 to 4.
     */
    private int startNumber = 0;
    private int pageSize = 5;
    /**
     * End of the suggested-user window now on screen, which the change button uses as the start of
     * the next window.
     */
    private int displayedCount = 0;
    private TextView changeButton;
    /**
     * Cap that displayedCount cannot reach, so the suggestion windows stop advancing near the 40th
     * item.
     */
    private int itemLimit = 40;
    /**
     * Page number sent with the latest followed-users request. showAttentionPage uses it to choose
     * between appending and replacing.
     */
    private int currentPage = FIRST_PAGE;
    /**
     * Page size sent as "perpage". Any response shorter than this is taken as the last page.
     */
    private int perPage = 10;
    /**
     * Followed-user count from the last successful response, decremented locally when a profile
     * reports an unfollow.
     */
    private int totalCount = 0;

    private String userId = "";
    /**
     * Picks "Ta" (their) or "我的" (my) titles. It also stops the global current user's counts from
     * being overwritten when another user's lists are shown.
     */
    private boolean isOthers = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_attention);
        // A missing "is_others" extra defaults to false, so the screen treats the lists as the
        // current user's own.
        isOthers = getIntent().getBooleanExtra("is_others", false);
        userId = getIntent().getStringExtra("uid");

        selectedColor = getResources().getColor(R.color.tab_color_selected);
        unselectedColor = getResources().getColor(R.color.tab_color_unselected);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        loadingDialog = new LoadingDialog(MyAttentionActivity.this, R.style.loading_dialog);
        attentionList = (DropDownListView) findViewById(R.id.list_attention);
        fansList = (ListView) findViewById(R.id.list_attention_my);
        titleView = (TextView) findViewById(R.id.my_title);
        toastImage = (ImageView) findViewById(R.id.iv_toast);
        noAttentionLayout = (RelativeLayout) findViewById(R.id.rl_1);
        noFansLayout = (RelativeLayout) findViewById(R.id.rl_2);
        changeButton = (TextView) findViewById(R.id.change);
        attentTab = (TextView) findViewById(R.id.tab_attent);
        fansTab = (TextView) findViewById(R.id.tab_fans);
        attentLine = findViewById(R.id.line_attent);
        fansLine = findViewById(R.id.line_fans);
        findUserButton = (ImageView) findViewById(R.id.find_user);

        attentTab.setOnClickListener(tabClickListener);
        fansTab.setOnClickListener(tabClickListener);
        findUserButton.setOnClickListener(tabClickListener);

        settingPrefs = getSharedPreferences("preferences_setting", MODE_PRIVATE);
        firstRunPrefs = MyAttentionActivity.this.getSharedPreferences("preferences_is_first", MODE_PRIVATE);
        attentionUsers = new ArrayList<User2>();
        attentionAdapter = new FollowAdapter(MyAttentionActivity.this);
        attentionList.setAdapter(attentionAdapter);
        attentionList.setOnItemClickListener(attentionItemListener);

        fansAdapter = new FollowAdapter(MyAttentionActivity.this);
        fansList.setAdapter(fansAdapter);
        fansList.setOnItemClickListener(fansItemListener);

        // Without a data connection neither list is requested, and only a toast is shown.
        if (NetworkUtil.dataConnected(MyAttentionActivity.this)) {
            loadingDialog.show();

            String channel = getIntent().getStringExtra("channel");
            if ("fans".equals(channel)) {
                fansList.setVisibility(View.VISIBLE);
                attentionList.setVisibility(View.GONE);
                // The loader calls tabSele, which sets the title first. The setText just below
                // then replaces that title, so the text chosen here stays until the next tab
                // change.
                LoadAttentionMy();
                if (isOthers){
                    titleView.setText("Ta的粉丝");
                }else{
                    titleView.setText("我的粉丝");
                }
            } else {
                fansList.setVisibility(View.GONE);
                attentionList.setVisibility(View.VISIBLE);
                // The followed-users title set below contains a space, unlike the one tabSele
                // writes. It stays on screen until a tab click calls tabSele again.
                LoadMyAttention(FIRST_PAGE);
                if (isOthers){
                    titleView.setText("Ta的 关注");
                }else{
                    titleView.setText("我的 关注");
                }
            }
        } else {
            ToastUtil.makeText(MyAttentionActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        }

        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs when the followed list is scrolled to its bottom, to fetch the next page or end
        // paging.
        attentionList.setOnBottomListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.dataConnected(MyAttentionActivity.this)) {
                    // Example: with perPage 10, a page of 10 users requests page 2 on the next
                    // bottom event. If page 2 returns 7, lastLoadCount becomes 7, so the following
                    // bottom event only shows the last-page toast.
                    if (lastLoadCount < perPage) {
                        attentionList.setHasMore(false);
                        attentionList.onBottomComplete();
                        attentionAdapter.notifyDataSetChanged();
                        ToastUtil.makeText(MyAttentionActivity.this, "已经是最后一页了", Toast.LENGTH_SHORT).show();
                    } else {
                        // currentPage is incremented here and assigned the same value again inside
                        // LoadMyAttention.
                        LoadMyAttention(++currentPage);
                    }
                } else {
                    // The list's own footer shows the no-network state, and the bottom load is
                    // closed so it can fire again later.
                    attentionList.set_no_net_text();
                    attentionList.onBottomComplete();
                    attentionAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * 加载我的关注列表
     *
     * @param page_loaded 页码
     */
    public void LoadMyAttention(int page_loaded) {
        // Stored before the request, so showAttentionPage sees the page that this response
        // answers.
        currentPage = page_loaded;
        // Switches the underline and title to the followed tab, and hides the empty-fans panel
        // that may still be showing.
        tabSele(TAB_ATTENTION);
        if (noFansLayout.getVisibility() == View.VISIBLE) {
            noFansLayout.setVisibility(View.GONE);
        }
        try {
            String url = AppConstants2.MY_FOCUS_API_URL + "&uid=" + userId + "&page=" + page_loaded + "&perpage=" + perPage;
            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            asyncHttp.get(url, new TextResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    try {
                        JSONObject json = new JSONObject(response);
                        // "data" is parsed before "flag" is checked, so the non-1 branch also
                        // reads its users from this array.
                        JSONArray json_array = new JSONArray(json.getString("data"));
                        pageUsers = new ArrayList<User2>();
                        if (json_array != null) {
                            for (int i = 0; i < json_array.length(); i++) {
                                JSONObject json_ = json_array.getJSONObject(i);
                                User2 user = new User2();
                                user.setUid(json_.getString("id"));
                                user.setName(json_.getString("nickname"));
                                user.setImage(json_.getString("head_pic"));
                                user.setSex(json_.getString("sex"));
                                user.setSuperscript(json_.optString("superscript"));// 角标
                                pageUsers.add(user);
                            }
                        }
                        // A flag of 1 means the user's followed list was returned. Any other flag
                        // treats the array as suggested users for the empty state.
                        int flag = json.getInt("flag");
                        if (1 == flag) {
                            totalCount = json.optInt("count");
                            // Only the signed-in user's own focus count is synced with the server
                            // total.
                            if (DongManApplication.currentUser != null && !getIntent().getBooleanExtra("is_others", false)) {
                                DongManApplication.currentUser.setFocus_num(totalCount);
                            }
                            // A short page turns off further bottom loading at once.
                            // showAttentionPage still stores its size and appends its users.
                            if (pageUsers.size() < perPage) {
                                attentionList.setHasMore(false);
                                attentionList.onBottomComplete();
                                attentionAdapter.notifyDataSetChanged();
                            }
                            showAttentionPage(pageUsers);
                        } else {
                            // Draws the first window, items 0 to 4, of the returned users in the
                            // empty-state panel that initData shows.
                            initData(pageUsers, startNumber, pageSize);
                        }
                        // The dialog shown in onCreate is dismissed only after a successful parse.
                        // A JSONException is printed and leaves it up.
                        loadingDialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载我的粉丝列表
     */
    public void LoadAttentionMy() {
        // The fans tab becomes active before the request, and the empty-followed panel is hidden.
        tabSele(TAB_FANS);
        if (noAttentionLayout.getVisibility() == View.VISIBLE) {
            noAttentionLayout.setVisibility(View.GONE);
        }
        try {
            // No paging parameters are sent, so the whole fan list arrives in one response.
            String url = AppConstants2.MY_FANS_API_URL + "&uid=" + userId;
            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            asyncHttp.get(url, new TextResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                        // A missing or zero "count" shows the empty-fans panel and parses nothing.
                        // fansUsers stays as it was, null on first use, so a later fans-tab click
                        // requests again.
                        int count = json.optInt("count");
                        if (count == 0) {
                            noFansLayout.setVisibility(View.VISIBLE);
                        } else {
                            noFansLayout.setVisibility(View.GONE);
                            if (DongManApplication.currentUser != null && !getIntent().getBooleanExtra("is_others", false)) {
                                DongManApplication.currentUser.setFans(count);
                            }
                            JSONArray json_array = new JSONArray(json.getString("list"));
                            fansUsers = new ArrayList<User2>();
                            if (json_array != null) {
                                for (int i = 0; i < json_array.length(); i++) {
                                    JSONObject json_ = json_array.getJSONObject(i);
                                    User2 user = new User2();
                                    user.setUid(json_.getString("id"));
                                    user.setName(json_.getString("nickname"));
                                    user.setImage(json_.getString("head_pic"));
                                    user.setSex(json_.getString("sex"));
                                    user.setSuperscript(json_.optString("superscript"));// 角标
                                    fansUsers.add(user);
                                }
                            }

                            // Only when viewing another user, with someone signed in, is the fan
                            // count stored under "watched_num". It is 0 when "list" was empty even
                            // though "count" was not.
                            if (DongManApplication.currentUser != null && getIntent().getBooleanExtra("is_others", false)) {
                                if (fansUsers.size() == 0) {
                                    settingPrefs.edit().putInt("watched_num", 0).commit();
                                } else {
                                    settingPrefs.edit().putInt("watched_num", count).commit();
                                }
                            }
                            // Hands the parsed list to the fans adapter and, for the user's own
                            // screen, pushes the list size to the application.
                            refreshFansView();
                        }
                        loadingDialog.dismiss();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新粉丝列表界面
     */
    private void refreshFansView() {
        // Clears the empty-followed panel, which belongs to the other tab.
        noAttentionLayout.setVisibility(View.GONE);
        fansAdapter.setData(fansUsers);
        if (DongManApplication.currentUser != null && !getIntent().getBooleanExtra("is_others", false)) {
            // The application receives the number of parsed fans, while LoadAttentionMy already
            // set the user's fans field from the response "count".
            DongManApplication.getInstance().updateFansNum(fansUsers.size());
        }
    }

    /**
     * 显示更多我的关注
     *
     * @param list_u
     */
    private void showAttentionPage(ArrayList<User2> list_u) {
        // Runs only for a flag of 1, so the suggested-users panel is hidden whenever real followed
        // users arrive.
        noAttentionLayout.setVisibility(View.GONE);
        if (list_u.size() > 0) {
            lastLoadCount = list_u.size();
            // Later pages are appended to attentionUsers and the whole list is handed back. The
            // first page goes straight to the adapter and also replaces the contents of
            // attentionUsers, which the click and result handlers index into.
            if (currentPage != FIRST_PAGE && attentionAdapter.getData() != null) {
                attentionUsers.addAll(list_u);
                attentionAdapter.setData(attentionUsers);
            } else {
                attentionAdapter.setData(list_u);
                attentionUsers.clear();
                attentionUsers.addAll(list_u);
            }
            attentionList.smoothScrollBy(10, 10);
        } else {
            // An empty page leaves the adapter data untouched, and its 0 makes the next bottom
            // event end paging.
            lastLoadCount = 0;
        }
        // Closes the bottom-loading state in every case, so the footer can trigger again.
        attentionList.onBottomComplete();
        attentionAdapter.notifyDataSetChanged();
    }

    /**
     * 初始化推荐用户列表
     *
     * @param list_     数据
     * @param startNum  开始位置
     * @param pageCount 结束位置
     */
    public void initData(final ArrayList<User2> list_,
                         int startNum, int pageCount) {
        // Shows the empty-state panel that holds the suggestions.
        noAttentionLayout.setVisibility(View.VISIBLE);
        final LayoutInflater inflater = getLayoutInflater();
        final ViewGroup layout_user_fouse = (ViewGroup) findViewById(R.id.layout_user_fouse);
        // Clears any earlier suggestions before drawing, because reloads reach here again.
        layout_user_fouse.removeAllViews();

        // Draws items startNum up to pageCount, stopping early at the end of list_.
        for (int i = startNum; i < pageCount && i < list_.size(); i++) {
            View item = inflater.inflate(R.layout.item_watch_user, null);
            ImageView img = (ImageView) item.findViewById(R.id.item_img);
            ImageLoader.getInstance().displayImage(list_.get(i).getImage(), img);
            item.setTag(list_.get(i));
            item.setOnClickListener(itemClickListener);
            layout_user_fouse.addView(item);
        }

        // Records the window end as requested, 5 on the first call, even when the list holds fewer
        // users.
        displayedCount = pageCount;
        // Each click asks for the next five items after displayedCount. changeData advances
        // displayedCount only under the conditions it checks.
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeData(list_, inflater, layout_user_fouse, displayedCount,
                        displayedCount + 5);
            }
        });
    }

    /**
     * 页面替换
     *
     * @param user_photos       数据
     * @param inflater          加载
     * @param layout_user_photo 图片容器
     * @param startNumber       开始位置
     * @param pageSize          结束位置
     */
    public void changeData(final ArrayList<User2> user_photos,
                           LayoutInflater inflater, ViewGroup layout_user_photo,
                           int startNumber, int pageSize) {

        // Past the end of the list, the click leaves the current views as they are.
        if (startNumber >= user_photos.size()) {
            return;
        }
        // Example with 12 users: 0–5 then 5–10, after which displayedCount is 10. The next click
        // draws only items 10 and 11, and because 15 is not below 12 displayedCount stays 10, so
        // later clicks redraw those two.
        layout_user_photo.removeAllViews();
        for (int i = startNumber; i < pageSize && i < user_photos.size(); i++) {
            View item = inflater.inflate(R.layout.item_watch_user, null);
            ImageView img = (ImageView) item.findViewById(R.id.item_img);
            ImageLoader.getInstance().displayImage(user_photos.get(i).getImage(), img);
            item.setTag(user_photos.get(i));
            item.setOnClickListener(itemClickListener);
            layout_user_photo.addView(item);
        }

        // displayedCount only advances while the window end is below itemLimit (40) and below the
        // list size. From 0–5 it
        // steps 5–10, …, 30–35; the call for 35–40 leaves it at 35, so every later click redraws
        // items 35 to 39.
        if (pageSize < itemLimit && pageSize < user_photos.size()) {
            displayedCount = pageSize;
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handled only while pendingUsers is null.
        if (pendingUsers == null) {
            // A result code of 2 carries the uid of a user the profile screen no longer follows,
            // so data must be non-null here.
            if (resultCode == 2) {
                String uid = data.getStringExtra("uid");
                // Only the first matching entry is removed, and the loop stops at the break so
                // removing does not skew the index.
                for (int i = 0; i < attentionUsers.size(); i++) {
                    if (attentionUsers.get(i).getUid().equals(uid)) {
                        attentionUsers.remove(i);
                        if (attentionAdapter == null) {
                            attentionAdapter = new FollowAdapter(MyAttentionActivity.this);
                        }
                        attentionAdapter.setData(attentionUsers);
                        attentionAdapter.notifyDataSetChanged();
                        if (DongManApplication.currentUser != null && !getIntent().getBooleanExtra("is_others", false)) {
                            DongManApplication.currentUser.setFocus_num(--totalCount);
                        }
                        break;
                    }
                }
                // An emptied list triggers a fresh first-page request. That request can show the
                // suggestions panel if the server's flag is not 1.
                if (attentionUsers.size() == 0) {
                    LoadMyAttention(FIRST_PAGE);
                }
            } else if (resultCode == 3) {
                // Result code 3 reloads the first page, replacing the followed list.
                LoadMyAttention(FIRST_PAGE);
            }
        }
    }

    /**
     * Opens the tapped followed user's profile for a result, so an unfollow there can come back
     * through onActivityResult.
     */
    AdapterView.OnItemClickListener attentionItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            if (!NetworkUtil.dataConnected(MyAttentionActivity.this)) {
                ToastUtil.makeText(MyAttentionActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                return;
            }
            // The click position is used as an index into attentionUsers, which showAttentionPage
            // keeps in the adapter's order.
            User2 user = attentionUsers.get(position);
            Intent intent = new Intent();
            intent.putExtra("flag", 1);
            intent.putExtra("user_title", user.getName());
            intent.putExtra("uid", user.getUid());
            intent.setClass(MyAttentionActivity.this, PersonalActivity.class);
            startActivityForResult(intent, 0);
        }
    };

    /**
     * Opens a fan's profile. No result is requested, so changes made there do not update this
     * list.
     */
    AdapterView.OnItemClickListener fansItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            if (!NetworkUtil.dataConnected(MyAttentionActivity.this)) {
                ToastUtil.makeText(MyAttentionActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                return;
            }
            // Position indexes fansUsers, the list last given to fansAdapter.
            User2 user = fansUsers.get(position);
            Intent intent = new Intent();
            intent.putExtra("flag", 1);
            intent.putExtra("user_title", user.getName());
            intent.putExtra("uid", user.getUid());
            intent.setClass(MyAttentionActivity.this, PersonalActivity.class);
            startActivity(intent);
        }
    };


    /**
     * item click
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Suggestion views carry their User2 as the view tag, set in initData and changeData.
            // Returning from the profile goes through onActivityResult with code 0.
            User2 user = (User2) v.getTag();
            Intent intent = new Intent();
            intent.putExtra("flag", 1);
            intent.putExtra("user_title", user.getName());
            intent.putExtra("uid", user.getUid());
            intent.setClass(MyAttentionActivity.this, PersonalActivity.class);
            startActivityForResult(intent, 0);
        }
    };


    /**
     * Updates only the title and the two underline views. The callers switch the lists' visibility
     * themselves.
     */
    public void tabSele(int tab_index) {
        // Any index other than TAB_ATTENTION and TAB_FANS changes nothing.
        if (tab_index == TAB_ATTENTION) {
            if (isOthers){
                titleView.setText("Ta的关注");
            }else{
                titleView.setText("我的关注");
            }
            attentLine.setVisibility(View.VISIBLE);
            fansLine.setVisibility(View.INVISIBLE);
        } else if (tab_index == TAB_FANS) {
            if (isOthers){
                titleView.setText("Ta的粉丝");
            }else{
                titleView.setText("我的粉丝");
            }
            fansLine.setVisibility(View.VISIBLE);
            attentLine.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shared by both tabs and the find-user button. The button's id matches no case, so its clicks
     * change nothing.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.tab_attent:
                    tabSele(TAB_ATTENTION);
                    fansList.setVisibility(View.GONE);
                    if (noFansLayout.getVisibility() == View.VISIBLE){
                        noFansLayout.setVisibility(View.GONE);
                    }
                    attentionList.setVisibility(View.VISIBLE);
                    // Rebinds a new adapter only if none exists. In the code shown, onCreate
                    // always creates one.
                    if (attentionAdapter == null) {
                        attentionAdapter = new FollowAdapter(MyAttentionActivity.this);
                        attentionList.setAdapter(attentionAdapter);
                    }

                    // Switching back does not refetch once followed users have been loaded.
                    if (attentionUsers.size() == 0) {
                        LoadMyAttention(FIRST_PAGE);
                    }
                    break;
                case R.id.tab_fans:
                    if (noAttentionLayout.getVisibility() == View.VISIBLE) {
                        noAttentionLayout.setVisibility(View.GONE);
                    }
                    tabSele(TAB_FANS);
                    fansList.setVisibility(View.VISIBLE);
                    attentionList.setVisibility(View.GONE);
                    // Fans are requested only while fansUsers is null, so a loaded list, even an
                    // empty one, is reused.
                    if (fansUsers == null) {
                        LoadAttentionMy();
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
