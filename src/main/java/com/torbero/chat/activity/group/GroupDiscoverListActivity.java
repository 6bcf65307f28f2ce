/*
 * Shows a paged, pull-to-refresh list of the groups in the category whose id arrives in the
 * intent, fetching 10 at a time from REC_GROUP_TYPE_CLICK_API_URL. onCreate reads the id and
 * title, then initView wires the views and issues the first request. getGroupNoticeJson is the one
 * fetch path for the first load, pull-to-refresh and end-of-list paging, and those callers share
 * lastId, hasNextPage, loadingNextPage and groups with its response handler. Tapping a row opens
 * its detail only for a logged-in user; otherwise a confirmation dialog is started for a result,
 * and confirming opens the login screen.
 */
package com.torbero.chat.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.DongManApplication;
import com.torbero.entity.GroupInfo;
import com.torbero.kandongman.views.LoadingDialog;
import unnamed.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torbero.kandongman.adapter.GroupAdapter;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import com.loopj.android.http.RequestParams;
import unnamed.AppConstants2;
import unnamed.NetworkUtil;

/**
 * 发现圈列表页面
 */
public class GroupDiscoverListActivity extends BaseActivity{
    private PullToRefreshListView pullToRefreshList;
    private ListView listView;
    private View footerView;
    private TextView titleText;
    private GroupDiscoverListActivity activity;
    private GroupAdapter adapter;
    private String categoryId;
    private LinearLayout tipLayout;
    private List<GroupInfo> groups;
    /**
     * Cursor sent as last_id; "0" requests the first page, and each successful page replaces it
     * with the response's last_id.
     */
    private String lastId = "0";
    /**
     * Copied from the response's have_next; it decides whether reaching the list end fetches more
     * or shows the all-loaded footer.
     */
    private boolean hasNextPage;
    /**
     * Set when an end-of-list fetch starts and cleared in onFinish, so repeated last-item
     * callbacks while a page is in flight send only one request.
     */
    private boolean loadingNextPage;
    /**
     * The footer's original loading text, kept so a refresh can restore it after it has been
     * replaced with the all-loaded message.
     */
    private CharSequence footerLoadingText;
    /**
     * Request code for the login confirmation dialog, matched in onActivityResult.
     */
    public static int loginRequestCode = 13;
    private LoadingDialog loadingDialog;
    private String title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_discover_list);
        loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
        Intent intent = getIntent();
        // The category id is sent as the id request parameter; the title only sets the header
        // text.
        categoryId = intent.getStringExtra("id");
        title = intent.getStringExtra("title");
        initView();
    }

    private void initView(){
        activity =this;
        titleText = (TextView) findViewById(R.id.group_discover_name);
        titleText.setText(title);
        tipLayout = (LinearLayout)findViewById(R.id.layout_tip);
        pullToRefreshList = (PullToRefreshListView) findViewById(R.id.group_list);
        listView = pullToRefreshList.getRefreshableView();
        // The footer starts hidden and is added as non-selectable, so it does not act as a list
        // row.
        footerView = getLayoutInflater().inflate(R.layout.refresh_footer_loading, null);
        footerView.setVisibility(View.GONE);
        footerLoadingText = ((TextView) footerView.findViewById(R.id.pull_to_load_text)).getText();
        pullToRefreshList.getRefreshableView().addFooterView(footerView, null, false);
        adapter = new GroupAdapter(activity);
        listView.setAdapter(adapter);
        // getGroupNoticeJson dismisses this dialog on each path, including the no-network branch.
        loadingDialog.show();
        getGroupNoticeJson();
        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                pullToRefreshList.getChildAt(0).setVisibility(View.INVISIBLE);
                if (NetworkUtil.dataConnected(activity)) {
                    // Resets paging to the first page and empties groups, so the response handler
                    // takes its replace branch instead of appending to the old rows.
                    lastId = "0";
                    loadingNextPage = false;
                    footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
                    ((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText(footerLoadingText);
                    groups = new ArrayList<>();
                    getGroupNoticeJson();
                } else {
                    pullToRefreshList.onRefreshComplete();
                    ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
                pullToRefreshList.onRefreshComplete();
            }
        });

        pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {

                if (NetworkUtil.dataConnected(activity)) {
                    // With a next page, the footer spinner shows and one more page is fetched;
                    // without one, the footer shows the all-loaded text with its spinner hidden.
                    if(hasNextPage){
                        if (loadingNextPage) {
                            return;
                        }
                        footerView.setVisibility(View.VISIBLE);
                        loadingNextPage = true;
                        getGroupNoticeJson();
                    }else {
                        footerView.setVisibility(View.VISIBLE);
                        pullToRefreshList.onRefreshComplete();
                        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                        TextView tipText = (TextView) footerView.findViewById(R.id.pull_to_load_text);
                        tipText.setText("已加载全部~");
                    }
                } else {
                    pullToRefreshList.onRefreshComplete();
                }
            }
        });
        listView.setOnItemClickListener(itemClickListener);
    }
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opening a group needs a logged-in user; with none, the login confirmation is shown
            // instead.
            if (DongManApplication.currentUser ==null){
                confirmLogin();
            }else {
                // The click position is reduced by one before the adapter is read, so list
                // position 1 maps to adapter item 0.
                GroupInfo groupInfo = (GroupInfo)adapter.getItem(position - 1);
                String uid = groupInfo.getGroup_id();
                Intent intent_detial =new Intent();
                intent_detial.setClass(activity,GroupDetail.class);
                intent_detial.putExtra("from_group_fragment",true);
                intent_detial.putExtra("our_group_id", uid);
                startActivity(intent_detial);
            }
        }
    };
    /**
     * Starts the confirmation dialog for a result under loginRequestCode; onActivityResult opens
     * the login screen when it is confirmed.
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
     * Requests 10 groups after lastId in the category, then appends them to the list or replaces
     * it, depending on the response. Callers must set lastId and groups before calling, because
     * both are read here and updated in the handler.
     */
    public void getGroupNoticeJson() {
        AsyncHttpClient asyncHttp = new AsyncHttpClient();
        String temp_url = AppConstants2.REC_GROUP_TYPE_CLICK_API_URL;
        RequestParams rp = new RequestParams();
        rp.put("limit", "10");
        rp.put("id", categoryId);
        rp.put("last_id", lastId);

        // Without a connection no request is sent; only the dialog is dismissed and a toast shown,
        // leaving lastId and the list unchanged.
        if (!NetworkUtil.dataConnected(this)) {
            loadingDialog.dismiss();
            Toast.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }else {
            asyncHttp.get(temp_url, rp, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);
                    try {
                        if ((arg0 != null) && (arg0.length() != 0)) {
                            JSONObject json = new JSONObject(arg0);
                            if ((json != null) && (!"".equals(json))) {
                                JSONArray apply_arr = json.getJSONArray("list");
                                // An empty list shows the tip layout and leaves lastId,
                                // hasNextPage and the adapter data unchanged; a missing list key
                                // throws JSONException, handled below.
                                if ((apply_arr != null) && (apply_arr.length() != 0)) {
                                    tipLayout.setVisibility(View.GONE);
                                    ArrayList<GroupInfo> list = new ArrayList<>();
                                    // Every field is read with getString, so a row lacking any of
                                    // these keys throws and aborts the whole page, keeping the
                                    // earlier rows.
                                    for (int i = 0; i < apply_arr.length(); i++) {
                                        GroupInfo group_info = new GroupInfo();
                                        JSONObject apply_obj = apply_arr.getJSONObject(i);
                                        group_info.setGroup_id(apply_obj.getString("id"));
                                        group_info.setName(apply_obj.getString("name"));
                                        group_info.setDesc(apply_obj.getString("desc"));
                                        group_info.setTotal(apply_obj.getString("total"));
                                        group_info.setCur_num(apply_obj.getString("cur_num"));
                                        group_info.setLevel(apply_obj.getString("level"));
                                        group_info.setIcon(apply_obj.getString("icon"));
                                        group_info.setHx_id(apply_obj.getString("hx_id"));
                                        group_info.setSuperscript(apply_obj.getString("superscript"));

                                        list.add(group_info);
                                    }
                                    hasNextPage = json.getBoolean("have_next");
                                    lastId = json.getString("last_id");
                                    // Appends when rows already exist, as for a next page;
                                    // otherwise the new page becomes the list. Example: with 10
                                    // rows shown, a page of 10 gives 20 rows, while after a
                                    // refresh the empty list is replaced by the 10.
                                    if(groups!=null&&groups.size()!=0){
                                        groups.addAll(list);
                                    }else {
                                        groups =list;
                                    }
                                    adapter.setData(groups);
                                    loadingDialog.dismiss();
                                    pullToRefreshList.onRefreshComplete();
                                    // More pages hide the footer until the next end-of-list fetch;
                                    // the last page shows the all-loaded text.
                                    if(hasNextPage){
                                        footerView.setVisibility(View.GONE);
                                    }else {
                                        footerView.setVisibility(View.VISIBLE);
                                        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                                        TextView tipText = (TextView) footerView.findViewById(R.id.pull_to_load_text);
                                        tipText.setText("已加载全部~");
                                    }

                                }else {
                                    loadingDialog.dismiss();
                                    tipLayout.setVisibility(View.VISIBLE);
                                }

                            }else {
                                loadingDialog.dismiss();
                            }
                        }else {
                            loadingDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        pullToRefreshList.onRefreshComplete();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    loadingNextPage = false;
                    // Also ends a failed request's loading.
                    loadingDialog.dismiss();
                }
            });
        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code RESULT_CONFIRM for the login prompt opens LoginActivity; every other result goes
        // to the superclass.
        if(requestCode==loginRequestCode && resultCode == ConfirmDialogActivity.RESULT_CONFIRM){
            Intent intent= new Intent();
            intent.setClass(this,LoginActivity.class);
            startActivity(intent);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
