/*
 * Shows a user's profile page inside PersonalActivity: a header with avatar, name, age, city,
 * signature, group/follow/fan counts and tag chips, above a paged feed of mixed items. getHeadData
 * requests the profile, which also carries the first feed page, and loadTimeLine fetches later
 * pages. The two share the uid, lastId, haveNext and timeLineItems state. getHeadData must run
 * first because it sets uid, which every page request sends. Taps on feed rows open a detail
 * screen chosen by the item's type code, and taps on the header counters open group or follow
 * lists for profileId.
 */
package com.torbero.kandongman.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.NewsItem;
import com.torbero.entity.User2;
import com.torbero.kandongman.BaseFragment;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.CoserImgsActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.MyAttentionActivity;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.PianDanDetailActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoDetailActivity;
import com.torbero.kandongman.adapter.FeedAdapter;
import com.torbero.kandongman.group.GroupDetailNotIn;
import com.torbero.kandongman.group.MyGroup;
import com.torbero.kandongman.views.CircleImageView;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import unnamed.DisplayUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

public class TimeLineFragment extends BaseFragment {
    /**
     * Filled by casting getActivity(), so this fragment only works when hosted by
     * PersonalActivity; any other host makes onCreateView throw ClassCastException.
     */
    private PersonalActivity activity;
    private View rootView;
    /**
     * A new dialog is created on every onCreateView call; it is shown by getHeadData and dismissed
     * on each finished or failed request path.
     */
    private LoadingDialog loadingDialog;
    private PullToRefreshListView timeLineList;
    /**
     * The footer shows the paging progress bar, or the "all loaded" text once haveNext is false.
     * It starts GONE.
     */
    private View headerView,footerView;
    private CircleImageView headIcon;
    private ImageView initialImage;
    private TextView userName,userAge,userCity,userSign,cleanText;
    private LinearLayout groupChatLayout,groupAttentionLayout,groupFanLayout,tipsContainer;
    private TextView groupChatCount,groupAttentionCount,groupFanCount;
    private FeedAdapter adapter;
    private LinearLayout noNetLayout,noContentLayout;

    /**
     * Feed items shown by the adapter. A first page replaces this list; later pages are appended
     * to it.
     */
    private List<NewsItem> timeLineItems;
    private List<String> newTips;
    /**
     * Request code that onActivityResult checks before opening the login screen.
     */
    public static int LOGIN_REQUEST_CODE=130;
    /**
     * lastId is the paging cursor sent as last_id; "0" asks for the first page. uid is the profile
     * owner, set in getHeadData. profileId is the "id" the server returns, passed to the follow
     * and group screens.
     */
    private String lastId="0",uid="",profileId="";
    private boolean isFocus = false;
    /**
     * Server flag saying whether another page exists. While it is false, reaching the list end
     * only shows the "all loaded" footer.
     */
    private boolean haveNext = false;
    /**
     * Codes compared with NewsItem.getType() in itemClickListener to pick the target screen. An
     * item whose type matches none of them opens nothing.
     */
    private String TYPE_VIDEO="1",TYPE_SHEET="2",TYPE_COSER="3",TYPE_GROUP="4",TYPE_USER="5";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (PersonalActivity)getActivity();
        // Chip margins, converted from dp to pixels for the current screen density and later read
        // by showTips.
        leftMargin=DisplayUtil.dip2px(activity, 3.0F);
        rightMargin=DisplayUtil.dip2px(activity, 3.0F);
        topMargin=DisplayUtil.dip2px(activity, 4.0F);
        bottomMargin=DisplayUtil.dip2px(activity, 4.0F);
        loadingDialog = new LoadingDialog(activity, R.style.loading_dialog);
        // The view is built once and reused. On later calls it is first detached from its old
        // parent, because returning a view that still has a parent makes the container's addView
        // throw IllegalStateException.
        if(rootView==null){
            rootView = inflater.inflate(R.layout.fragment_time_line, null);
            // The header must be inflated before initView, which adds headerView to the list.
            initHeaderView(inflater);
            initView(rootView);
        }else{
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    private void initView(View view){
        noNetLayout= (LinearLayout) view.findViewById(R.id.layout_no_net);
        cleanText= (TextView) view.findViewById(R.id.txt_clean);
        noContentLayout= (LinearLayout) view.findViewById(R.id.layout_no_content);
        timeLineList= (PullToRefreshListView) view.findViewById(R.id.time_line_listview);
        // The profile header is added before setAdapter, which older ListView versions require for
        // header views to appear.
        timeLineList.getRefreshableView().addHeaderView(headerView);

        footerView = LayoutInflater.from(activity).inflate(R.layout.refresh_footer_loading, null);
        footerView.setVisibility(View.GONE);
        // The footer is added as not selectable, and its visibility alone controls whether the
        // loading or "all loaded" row shows.
        timeLineList.getRefreshableView().addFooterView(footerView, null, false);

        adapter=new FeedAdapter(activity);
        timeLineList.setAdapter(adapter);
        timeLineList.setOnItemClickListener(itemClickListener);
        // DISABLED turns off the pull gestures, so the refresh listener below is only reached if
        // the mode is changed elsewhere.
        timeLineList.setMode(PullToRefreshBase.Mode.DISABLED);
        timeLineList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Hides the list's first child row while a refresh runs.
                timeLineList.getChildAt(0).setVisibility(View.INVISIBLE);

                if (NetworkUtil.dataConnected(activity)) {
                    // The cursor and item list are reset so that loadTimeLine's merge step
                    // replaces the feed instead of appending to it.
                    lastId = "0";
                    footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
                    timeLineItems=new ArrayList<NewsItem>();
                    loadTimeLine();
                } else {
                    timeLineList.onRefreshComplete();
                    if(activity!=null){
                        ToastUtil.makeText(activity, "无法连接到网络！", Toast.LENGTH_SHORT).show();
                    }
                }
                timeLineList.onRefreshComplete();
            }
        });

        // Infinite scroll: when the last row comes into view, the next page is requested only
        // while haveNext is true; otherwise the footer is switched to the "all loaded" state and a
        // toast is shown.
        timeLineList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (NetworkUtil.dataConnected(activity)) {
                    if (haveNext) {
                        footerView.setVisibility(View.VISIBLE);
                        loadTimeLine();
                    } else {
                        footerView.setVisibility(View.VISIBLE);
                        timeLineList.onRefreshComplete();
                        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                        ((TextView)footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
                        if(activity!=null){
                            ToastUtil.makeText(activity, "已加载全部~", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    timeLineList.onRefreshComplete();
                }
            }
        });

        // Tapping this text repeats the whole profile and first-page load, with the loading dialog
        // shown.
        cleanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHeadData(true);
            }
        });
        // Initial load, run once when the view is first built.
        getHeadData(true);
    }

    /**
     * Binds the header widgets and attaches the same click listener to all three counter blocks;
     * groupClickListener tells them apart by view id.
     */
    private void initHeaderView(LayoutInflater inflater){
        headerView=inflater.inflate(R.layout.item_time_line_head, null);
        headIcon= (CircleImageView) headerView.findViewById(R.id.time_line_icon);
        initialImage= (ImageView) headerView.findViewById(R.id.time_line_initial);
        userName= (TextView) headerView.findViewById(R.id.user_name);
        userAge= (TextView) headerView.findViewById(R.id.user_age);
        userCity= (TextView) headerView.findViewById(R.id.user_city);
        userSign= (TextView) headerView.findViewById(R.id.user_content);
        groupChatLayout= (LinearLayout) headerView.findViewById(R.id.ll_group_chat);
        groupAttentionLayout= (LinearLayout) headerView.findViewById(R.id.ll_group_attention);
        groupFanLayout= (LinearLayout) headerView.findViewById(R.id.ll_group_fan);
        groupChatCount= (TextView) headerView.findViewById(R.id.group_chat);
        groupAttentionCount= (TextView) headerView.findViewById(R.id.group_attention);
        groupFanCount= (TextView) headerView.findViewById(R.id.group_fan);
        tipsContainer = (LinearLayout) headerView.findViewById(R.id.ll_tips_content);

        groupAttentionLayout.setOnClickListener(groupClickListener);
        groupFanLayout.setOnClickListener(groupClickListener);
        groupChatLayout.setOnClickListener(groupClickListener);
    }

    /**
     * 获取时间轴数据
     */
    private void loadTimeLine(){
        // Luid is the logged-in user's uid, or an empty string when nobody is logged in.
        User2 current_user= DongManApplication.currentUser;
        String Luid= current_user != null ? current_user.getUid() : "";
        // Offline: only a toast is shown and the dialog is dismissed; the current list and the
        // no-network layout are left as they are.
        if (!NetworkUtil.dataConnected(activity)) {
            if(activity!=null){
                ToastUtil.makeText(activity,"无法连接到网络！",Toast.LENGTH_LONG).show();
            }
            noContentLayout.setVisibility(View.GONE);
            loadingDialog.dismiss();
        }else{
            AsyncHttpClient asyncHttp=new AsyncHttpClient();
            String temp_url= AppConstants2.TIMELINE_API_URL;
            RequestParams rp = new RequestParams();
            // Requests 10 items after lastId for the profile owner uid. For example, with lastId
            // "0" the first 10 items come back, and the response's last_id becomes the cursor for
            // the next call.
            rp.put("Luid", Luid);
            rp.put("uid", uid);
            rp.put("last_id", lastId);
            rp.put("limit", "10");
            asyncHttp.get(temp_url, rp, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);
                    try {
                        // Each empty case (no body, an empty object, an empty list) only hides the
                        // no-network layout and dismisses the dialog, so the items already shown
                        // stay.
                        if (arg0 != null && arg0.length() != 0) {
                            JSONObject obj=new JSONObject(arg0);
                            if (obj != null && obj.length() != 0) {
                                // getJSONArray throws when "list" is missing, which lands in the
                                // catch below: the dialog is dismissed and no state changes.
                                JSONArray array =obj.getJSONArray("list");
                                if (array != null && array.length() != 0) {
                                    ArrayList<NewsItem> list=new ArrayList<NewsItem>();
                                    for (int i=0; i < array.length(); i++) {
                                        JSONObject arr_obj = array.getJSONObject(i);
                                        if(arr_obj!=null && arr_obj.length()>0){
                                            NewsItem item=new NewsItem();
                                            item.setTime(arr_obj.optString("time"));
                                            item.setIs_member(arr_obj.optBoolean("is_member"));
                                            item.setHx_id(arr_obj.optString("hx_id"));
                                            item.setTitle(arr_obj.optString("title"));
                                            item.setPic(arr_obj.optString("pic"));
                                            item.setDesc1(arr_obj.optString("desc1"));
                                            item.setDesc2(arr_obj.optString("desc2"));
                                            item.setDesc3(arr_obj.optString("desc3"));
                                            item.setDesc4(arr_obj.optString("desc4"));
                                            item.setType(arr_obj.optString("type"));
                                            item.setId(arr_obj.optString("id"));
                                            list.add(item);
                                        }
                                    }

                                    // Read only when the page is non-empty. If have_next or
                                    // last_id is missing, the JSONException discards the whole
                                    // page. After an empty page, haveNext and lastId keep their
                                    // old values.
                                    haveNext = obj.getBoolean("have_next");
                                    lastId = obj.getString("last_id");
                                    // Merge step: a null or empty list is replaced by this page,
                                    // otherwise the page is appended. For example, 10 shown items
                                    // plus a page of 10 gives 20; after a refresh reset to an
                                    // empty list, the page replaces it.
                                    if (timeLineItems == null || timeLineItems.size() == 0) {
                                        timeLineItems = list;
                                    } else {
                                        timeLineItems.addAll(list);
                                    }
                                    // The adapter always gets the whole accumulated list, not just
                                    // the new page.
                                    adapter.setData(timeLineItems);
                                    noNetLayout.setVisibility(View.GONE);
                                    noContentLayout.setVisibility(View.GONE);
                                    timeLineList.setVisibility(View.VISIBLE);
                                    // With more pages the footer stays hidden until
                                    // onLastItemVisible shows it. On the last page it shows the
                                    // "all loaded" text without the progress bar.
                                    if (haveNext) {
                                        footerView.setVisibility(View.GONE);
                                    } else {
                                        footerView.setVisibility(View.VISIBLE);
                                        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                                        ((TextView)footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
                                        footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.VISIBLE);
                                    }
                                    loadingDialog.dismiss();
                                }else{
                                    noNetLayout.setVisibility(View.GONE);
                                    loadingDialog.dismiss();
                                }
                            } else {
                                noNetLayout.setVisibility(View.GONE);
                                loadingDialog.dismiss();
                            }
                        } else {
                            loadingDialog.dismiss();
                            noNetLayout.setVisibility(View.GONE);
                        }
                    }catch (JSONException e) {
                        loadingDialog.dismiss();
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Loads the profile header and, when is_first is true, also the first feed page from the same
     * response. Only is_first shows the loading dialog; both call sites in this class pass true.
     */
    public void getHeadData(final boolean is_first){
        if(is_first){
            loadingDialog.show();
        }
        User2 current_user= DongManApplication.currentUser;
        String Luid= current_user != null ? current_user.getUid() : "";
        // Offline: the no-network layout replaces the list and the no-content layout, which gives
        // the user the retry text.
        if (!NetworkUtil.dataConnected(activity)) {
            if(activity!=null){
                ToastUtil.makeText(activity,"无法连接到网络！",Toast.LENGTH_LONG).show();
            }
            noNetLayout.setVisibility(View.VISIBLE);
            noContentLayout.setVisibility(View.GONE);
            timeLineList.setVisibility(View.GONE);
            loadingDialog.dismiss();
        }else{
            AsyncHttpClient asyncHttp=new AsyncHttpClient();
            String temp_url= AppConstants2.USER_PAGE_API_URL;
            RequestParams rp = new RequestParams();
            rp.put("Luid", Luid);
            // The profile owner's uid comes from the activity's own getIntence() result and is
            // kept in the uid field for the next pages.
            uid = activity.getIntence().getUid();
            rp.put("uid", uid);
            // The logged-in uid is sent twice, as Luid and as login_uid.
            rp.put("login_uid", Luid);
            asyncHttp.get(temp_url, rp, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);
                    try {
                        if (arg0 != null && arg0.length() != 0) {
                            JSONObject obj=new JSONObject(arg0);
                            if (obj != null && obj.length() != 0) {
                                // Saved so groupClickListener can pass the server's id for this
                                // profile to the screens it opens.
                                profileId=obj.optString("id");
                                if(activity!=null){
                                    activity.setUserId(profileId);
                                    activity.setUserNickName(obj.optString("nickname"));
                                    activity.setUetHxId(obj.optString("hx_username"));
                                }

                                // Missing is_focus counts as not followed.
                                isFocus = obj.optBoolean("is_focus",false);

                                if(activity != null) {
                                    // Any exception from these activity callbacks is caught, so
                                    // the rest of the header still gets filled.
                                    try{
                                        activity.get_current_manage_state(isFocus);
                                        userName.setText(obj.optString("nickname"));
                                        if(activity != null){
                                            activity.set_name(obj.optString("nickname"));
                                            userName.setText(obj.optString("nickname"));
                                            if((PersonalActivity)getActivity()!=null){
                                                ((PersonalActivity)getActivity()).set_name(obj.optString("nickname"));
                                            }
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    // The badge image is shown when "superscript" is non-empty.
                                    // Nothing here hides it again, so it stays visible on later
                                    // loads once shown.
                                    if(!"".equals(obj.optString("superscript"))){
                                        initialImage.setVisibility(View.VISIBLE);
                                    }
                                    userCity.setText(obj.optString("city"));
                                    userSign.setText(obj.optString("sign"));
                                    groupChatCount.setText(obj.optString("group_num"));
                                    groupAttentionCount.setText(obj.optString("focus"));
                                    groupFanCount.setText(obj.optString("fans"));
                                    userAge.setText(obj.optString("age"));
                                    // opt returns the raw JSON value, so only the string "1"
                                    // selects the first background. A numeric 1 is an Integer,
                                    // does not equal "1", and falls to the other background.
                                    if ("1".equals(obj.opt("sex"))) {
                                        userAge.setBackgroundResource(R.drawable.user_age_kuang);
                                    }else{
                                        userAge.setBackgroundResource(R.drawable.user_mile_kuang);
                                    }
                                    ImageLoader.getInstance().displayImage(obj.optString("head_pic"), headIcon);
                                    // Chips are rebuilt only when new_tips has entries; a missing
                                    // or empty array leaves any earlier chips in place.
                                    JSONArray arr_tips = obj.optJSONArray("new_tips");
                                    if (arr_tips != null && arr_tips.length() > 0) {
                                        newTips = new ArrayList<String>();
                                        for (int i = 0; i < arr_tips.length(); i++) {
                                            newTips.add(arr_tips.optString(i));
                                        }
                                        showTips(newTips);
                                    }

                                    // The first page arrives inside the profile response under
                                    // "time_line" (not "list"). Its cursor and haveNext are read
                                    // with opt, so missing keys give "" and false instead of
                                    // throwing.
                                    if(is_first){
                                        lastId=obj.optString("last_id");
                                        haveNext=obj.optBoolean("have_next");
                                        // getJSONArray throws when "time_line" is missing; the
                                        // catch then dismisses the dialog with the header already
                                        // filled.
                                        JSONArray array =obj.getJSONArray("time_line");
                                        if (array != null && array.length() != 0) {
                                            // A fresh list replaces any earlier feed, so a retry
                                            // through cleanText does not duplicate items.
                                            timeLineItems= new ArrayList<NewsItem>();
                                            for (int i=0; i < array.length(); i++) {
                                                JSONObject arr_obj = array.getJSONObject(i);
                                                if(arr_obj!=null && arr_obj.length()>0){
                                                    NewsItem item=new NewsItem();
                                                    item.setTime(arr_obj.optString("time"));
                                                    item.setIs_member(arr_obj.optBoolean("is_member"));
                                                    item.setHx_id(arr_obj.optString("hx_id"));
                                                    item.setTitle(arr_obj.optString("title"));
                                                    item.setPic(arr_obj.optString("pic"));
                                                    item.setDesc1(arr_obj.optString("desc1"));
                                                    item.setDesc2(arr_obj.optString("desc2"));
                                                    item.setDesc3(arr_obj.optString("desc3"));
                                                    item.setDesc4(arr_obj.optString("desc4"));
                                                    item.setType(arr_obj.optString("type"));
                                                    item.setId(arr_obj.optString("id"));
                                                    timeLineItems.add(item);
                                                }
                                            }
                                            noNetLayout.setVisibility(View.GONE);
                                            noContentLayout.setVisibility(View.GONE);
                                            timeLineList.setVisibility(View.VISIBLE);
                                            adapter.setData(timeLineItems);
                                            if (haveNext) {
                                                footerView.setVisibility(View.GONE);
                                            } else {
                                                footerView.setVisibility(View.VISIBLE);
                                                footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                                                ((TextView)footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
                                                footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.VISIBLE);
                                            }
                                            loadingDialog.dismiss();
                                        }else{
                                            loadingDialog.dismiss();
                                        }
                                    }
                                }
                            } else {
                                // An empty object or empty body switches to the no-content layout
                                // and hides the list.
                                noNetLayout.setVisibility(View.GONE);
                                noContentLayout.setVisibility(View.VISIBLE);
                                timeLineList.setVisibility(View.GONE);
                                loadingDialog.dismiss();
                            }
                        } else {
                            noNetLayout.setVisibility(View.GONE);
                            noContentLayout.setVisibility(View.VISIBLE);
                            timeLineList.setVisibility(View.GONE);
                            loadingDialog.dismiss();
                        }
                    }catch (JSONException e) {
                        loadingDialog.dismiss();
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Lays the tag strings out as centred chips in at most two rows: up to 3 go in one row, and
     * for more than 3 the first row takes items 0 to 2 and the second row takes the rest. For
     * example, 5 tips give rows of 3 and 2, and exactly 3 give one row.
     */
    private void showTips(List<String> list){
        // Old rows are removed first so repeated loads do not stack chips.
        tipsContainer.removeAllViews();
        // A null list becomes empty, which still adds one empty row.
        if(list==null){
            list=new ArrayList<String>();
        }
        // The same two parameter objects are shared by every row and every chip; each chip is
        // single-line and ellipsized at the end.
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams layoutParams_tips=new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams_tips.leftMargin=leftMargin;
        layoutParams_tips.rightMargin=rightMargin;
        layoutParams_tips.bottomMargin=bottomMargin;
        layoutParams_tips.topMargin=topMargin;
        if(list.size()>3){
            LinearLayout ll_content_one=new LinearLayout(activity);
            ll_content_one.setOrientation(LinearLayout.HORIZONTAL);
            ll_content_one.setClickable(true);
            ll_content_one.setLayoutParams(layoutParams);
            ll_content_one.setGravity(Gravity.CENTER);
            for(int i=0;i<3;i++){
                TextView text_tips=new TextView(activity);
                text_tips.setTextColor(activity.getResources().getColor(R.color.group_tips_text));
                text_tips.setBackgroundResource(R.drawable.tips_tiem_kuang);
                text_tips.setText(list.get(i));
                text_tips.setLayoutParams(layoutParams_tips);
                text_tips.setSingleLine(true);
                text_tips.setEllipsize(TextUtils.TruncateAt.END);
                ll_content_one.addView(text_tips);
            }
            tipsContainer.addView(ll_content_one);
            LinearLayout ll_content_two=new LinearLayout(activity);
            ll_content_two.setOrientation(LinearLayout.HORIZONTAL);
            ll_content_two.setClickable(true);
            ll_content_two.setLayoutParams(layoutParams);
            ll_content_two.setGravity(Gravity.CENTER);
            for(int i=3;i<list.size();i++){
                TextView text_tips=new TextView(activity);
                text_tips.setTextColor(activity.getResources().getColor(R.color.group_tips_text));
                text_tips.setBackgroundResource(R.drawable.tips_tiem_kuang);
                text_tips.setText(list.get(i));
                text_tips.setLayoutParams(layoutParams_tips);
                text_tips.setSingleLine(true);
                text_tips.setEllipsize(TextUtils.TruncateAt.END);
                ll_content_two.addView(text_tips);
            }
            tipsContainer.addView(ll_content_two);
        }else{
            LinearLayout ll_content_one=new LinearLayout(activity);
            ll_content_one.setOrientation(LinearLayout.HORIZONTAL);
            ll_content_one.setClickable(true);
            ll_content_one.setLayoutParams(layoutParams);
            ll_content_one.setGravity(Gravity.CENTER);
            for(int i=0;i<list.size();i++){
                TextView text_tips=new TextView(activity);
                text_tips.setTextColor(activity.getResources().getColor(R.color.group_tips_text));
                text_tips.setBackgroundResource(R.drawable.tips_tiem_kuang);
                text_tips.setText(list.get(i));
                text_tips.setLayoutParams(layoutParams_tips);
                text_tips.setSingleLine(true);
                text_tips.setEllipsize(TextUtils.TruncateAt.END);
                ll_content_one.addView(text_tips);
            }
            tipsContainer.addView(ll_content_one);
        }
    }

    /**
     * Filled in onCreateView before any header data arrives, so showTips never sees these initial
     * zeros once the view exists.
     */
    private int leftMargin=0,rightMargin=0,topMargin=0,bottomMargin=0;

    /**
     * Maps a tapped row to a screen by the item's type code and logs a click statistic for it.
     */
    AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The code treats position 1 as the profile header. Feed rows start at position 2, so
            // position i maps to adapter index i-2; for example, position 2 is the first feed
            // item.
            if(i!=1){
                NewsItem item = (NewsItem)adapter.getItem(i-2);
                String flag=item.getType();
                Intent intent=new Intent();
                if(TYPE_VIDEO.equals(flag)){
                    intent.setClass(activity,VideoDetailActivity.class);
                    intent.putExtra("id",item.getId());
                    intent.putExtra("comment_type","video");
                    startActivity(intent);
                }else if(TYPE_SHEET.equals(flag)){
                    intent.setClass(activity,PianDanDetailActivity.class);
                    intent.putExtra("sheet_id",item.getId());
                    startActivity(intent);
                }else if(TYPE_COSER.equals(flag)){
                    intent.putExtra("coserId",item.getId());
                    intent.setClass(activity,CoserImgsActivity.class);
                    startActivity(intent);
                }else if(TYPE_GROUP.equals(flag)){
                    // Opening a group requires a logged-in user; without one, only a toast is
                    // shown.
                    if(item==null || DongManApplication.currentUser==null){
                        if(activity!=null){
                            ToastUtil.makeText(activity,"您还没有登录，请先登录!",Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        // A member whose hx_id is not "0" goes to the group management screen with
                        // both ids; anyone else goes to the join-detail screen with the group id
                        // and desc1 as its title.
                        if(item.isIs_member() && !"0".equals(item.getHx_id())){//已经加入
                            intent.setClass(activity, GroupManageActivity.class);
                            intent.putExtra("from_group_fragment",true);
                            intent.putExtra("our_group_id",item.getId());
                            intent.putExtra("hx_group_id",item.getHx_id());
                        }else{//未加入
                            intent.setClass(activity, GroupDetailNotIn.class);
                            intent.putExtra("our_group_id", item.getId());
                            intent.putExtra("title", item.getDesc1());
                        }
                        startActivity(intent);
                    }
                }else if(TYPE_USER.equals(flag)){
                    // In mode 2, a tapped user is compared with the logged-in user; in mode 1,
                    // with this profile's uid. A match shows a toast instead of opening the same
                    // person's page again. Any other user opens a new PersonalActivity with flag 1
                    // and their uid.
                    if (2 == activity.mode) {
                        // In mode 2, nothing happens at all when nobody is logged in.
                        if(DongManApplication.currentUser != null&&item!=null) {
                            if (DongManApplication.currentUser.getUid().equals(item.getId())) {
                                if(activity!=null){
                                    ToastUtil.makeText(activity,"这是你自己的个人中心!!!",Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                intent.setClass(activity, PersonalActivity.class);
                                intent.putExtra("flag", 1);
                                intent.putExtra("uid",item.getId());
                                startActivity(intent);
                            }
                        }
                    } else if (1 == activity.mode) {
                        if(uid!=null && item!=null){
                            if(uid.equals(item.getId())){
                                if(activity!=null){
                                    ToastUtil.makeText(activity, "已经在此人的个人中心!!!", Toast.LENGTH_SHORT).show();
                                }
                            } else{
                                intent.setClass(activity, PersonalActivity.class);
                                intent.putExtra("flag", 1);
                                intent.putExtra("uid",item.getId());
                                startActivity(intent);
                            }
                        }
                    }
                }
                // Counted for every tapped feed row, including rows whose type opens nothing.
                if(activity!=null){
                    StatService.onEvent(activity,"count_of_timeline_check","时间线下的内容点击",1);
                }
            }
        }
    };

    /**
     * Handles the three header counters and tells them apart by view id; each passes profileId as
     * "uid".
     */
    View.OnClickListener groupClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent_ = new Intent();
            switch (view.getId()) {
                case R.id.ll_group_chat:
                    // Only the group count asks for a login. Without a logged-in user it shows the
                    // login confirmation and opens nothing; the follow and fan lists open either
                    // way.
                    if (DongManApplication.currentUser == null) {
                        confirmLogin();
                        break;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("uid",profileId);
                    intent.setClass(activity, MyGroup.class);
                    // In mode 1 the group list is flagged with is_others.
                    if (1 == activity.mode) {

                        if(((PersonalActivity)getActivity()).mode==1){
                            intent.putExtra("is_others", true);
                        }

                    }
                    activity.startActivity(intent);
                    break;
                case R.id.ll_group_attention:
                    // The follow and fan lists open the same screen and differ only by the
                    // "channel" extra.
                    intent_.putExtra("channel", "myattention");
                    intent_.putExtra("uid",profileId);
                    if (1 == activity.mode) {
                        if(activity.mode==1){
                            intent_.putExtra("is_others", true);
                        }

                    }
                    intent_.setClass(activity, MyAttentionActivity.class);
                    startActivity(intent_);
                    break;
                case R.id.ll_group_fan:
                    intent_.putExtra("channel", "fans");
                    intent_.putExtra("uid", profileId);
                    if (1 == activity.mode) {
                        intent_.putExtra("is_others", true);
                        if(((PersonalActivity)getActivity()).mode==1){
                            intent_.putExtra("is_others", true);
                        }
                    }
                    intent_.setClass(activity, MyAttentionActivity.class);
                    startActivity(intent_);
                    break;
            }
        }
    };

    /**
     * Opens a confirmation dialog with the login prompt texts. It is started from the activity
     * with PersonalActivity.loginRequestCode, so the result is delivered to the activity's
     * onActivityResult.
     */
    public void confirmLogin() {
        Intent intent = new Intent();
        intent.setClass(activity, ConfirmDialogActivity.class);
        intent.putExtra("confirm", "您还没有登录哦~请先登录…");
        intent.putExtra("title", "登录提示");
        intent.putExtra("commit", "立即登录");
        intent.putExtra("cancel", "我再看看");
        activity.startActivityForResult(intent, PersonalActivity.loginRequestCode);
    }

    /**
     * Runs only when requestCode equals LOGIN_REQUEST_CODE (130); any other request code is left
     * to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // A result code of RESULT_CONFIRM from the confirm dialog opens the login screen.
        if (requestCode == LOGIN_REQUEST_CODE) {
            if (resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
                Intent intent = new Intent();
                intent.setClass(activity, LoginActivity.class);
                startActivity(intent);
            }
        }
    }
}
