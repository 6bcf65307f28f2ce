/*
 * Lists, page by page, the notices for one user id in one group, and can mark them all as read.
 * onCreate restores uid and group id, then initViews wires the list, its footer and listeners and
 * starts the first load. loadList fetches up to ten items after lastId, adds them to feedItems,
 * gives the whole list to the adapter and updates hasNext and lastId from the reply. Reaching the
 * last visible item calls loadList again while hasNext is true and loadingMore is false. clearAll
 * asks the server to mark everything read and empties the list on success.
 */
package com.torbero.kandongman.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.chat.adapter.AboutToMeAdapter;
import com.torbero.entity.UserNotice;
import com.torbero.entity.UserProfile;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 漫友提到自己的消息列表
 */
public class GroupAboutMe extends BaseActivity {

    private Activity activity;
    private LoadingDialog loadingDialog;
    private Intent intent;

    private ImageView backButton;//返回键
    private TextView clearAllButton;   //标示已读按钮
    private LinearLayout emptyView;//无数据时显示的图片

    private PullToRefreshListView listView;
    private AboutToMeAdapter adapter;

    /**
     * Holds every page loaded so far, and the same list object is handed to the adapter. Refresh
     * and a successful clearAll replace it with a new empty list.
     */
    private List<UserNotice> feedItems; //装载数据的集合
    private View footerView;
    /**
     * Starts false and stays false until a non-empty page reports have_next. Until then, scrolling
     * to the bottom shows the all-loaded footer instead of requesting more.
     */
    private boolean hasNext; //是否有下一页
    /**
     * Set only by the last-item listener and cleared in onFinish after each request, so repeated
     * bottom events start at most one page load at a time.
     */
    private boolean loadingMore; //是否正在加载下一页
    /**
     * Paging cursor, where "0" requests the first page. After each non-empty page it becomes the
     * reply's last_id; an empty page leaves it unchanged.
     */
    private String lastId = "0";//最后一个ID

    private String uid = ""; //个人ID
    private String groupId=""; // 群ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_about_to_me);
        activity = this;
        loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
        intent = getIntent();
        if (savedInstanceState == null) {
            uid = intent.getStringExtra("uid");
            groupId=intent.getStringExtra("group_id");
        } else {
            uid = savedInstanceState.getString("uid");
            groupId=savedInstanceState.getString("group_id");
        }
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("uid", uid);
        outState.putString("group_id", groupId);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(clickListener);
        clearAllButton = (TextView) findViewById(R.id.tv_clear_all);
        clearAllButton.setOnClickListener(clickListener);
        emptyView = (LinearLayout) findViewById(R.id.no_context);

        listView = (PullToRefreshListView) findViewById(R.id.list_refresh);
        //将尾巴添加至列表
        footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
        footerView.setVisibility(View.GONE);
        // The footer is added as a non-selectable row and stays hidden until a load is in progress
        // or paging has ended.
        listView.getRefreshableView().addFooterView(footerView, null, false);       //将FooterView放在尾巴处

        adapter = new AboutToMeAdapter(activity);
        listView.setAdapter(adapter);
        feedItems = new ArrayList<>();

        //是否可以下拉刷新
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        //刷新时执行的回调方法
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Hides the list's first child view. On a connection it resets lastId and
                // feedItems so the next loadList starts again from the first page;
                // onRefreshComplete then runs on both paths.
                listView.getChildAt(0).setVisibility(View.INVISIBLE);
                if (NetworkUtil.dataConnected(activity)) {
                    lastId = "0";
                    footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
                    feedItems = new ArrayList<UserNotice>();
                    loadList();
                } else {
                    listView.onRefreshComplete();
                    ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
                listView.onRefreshComplete();
            }
        });

        //到底部的下一页刷新
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // While more pages exist, the footer becomes visible as a loading row and one
                // request starts unless one is already running. On the last page the footer
                // instead shows the all-loaded text without a spinner. When offline, only the
                // refresh state is ended.
                if (NetworkUtil.dataConnected(activity)) {
                    if (hasNext) {
                        footerView.setVisibility(View.VISIBLE);
                        if (!loadingMore) {
                            loadingMore = true;
                            loadList();
                        }
                    } else {
                        footerView.setVisibility(View.VISIBLE);
                        listView.onRefreshComplete();
                        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                        ((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
                    }
                } else {
                    listView.onRefreshComplete();
                }
            }
        });

        //设置条目的点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<UserNotice> data = adapter.getData();
                // Subtracts one to skip the list's leading header row, so position 1 maps to data
                // item 0.
                UserNotice aboutToMeItem = data.get(position - 1);
                Intent intent = new Intent();
                intent.setClass(activity,
                        AlbumCommentDetailActivity.class);
                // The notice's feed_id is passed under the album_id key that the detail screen
                // reads.
                intent.putExtra("album_id",
                        aboutToMeItem.getFeed_id());
                startActivity(intent);
            }
        });

        loadingDialog.show();
        loadList();
    }

    /**
     * 点击事件集合处理
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back and mark-all-read share this listener and are told apart by view id.
            switch (v.getId()) {
                case R.id.tv_clear_all:
                    clearAll();
                    break;
                case R.id.iv_back:
                    finish();
                    break;
            }
        }
    };

    //标示已读
    private void clearAll() {
        // When offline, it toasts and dismisses the dialog, even though clearAll never shows it.
        if (!NetworkUtil.dataConnected(activity)) {
            ToastUtil.makeText(activity, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            loadingDialog.dismiss();
        } else {
            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            // Joins the parameters with & rather than ?, which relies on the base URL already
            // carrying a query part.
            String url = AppConstants2.ALBUM_RELATED_CLEAR_API_URL + "&uid=" + uid + "&group_id=" + groupId;
            asyncHttp.get(url, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);
                    try {
                        if (arg0 == null || arg0.length() == 0) {
                            loadingDialog.dismiss();
                            return;
                        }
                        JSONObject json_obj = new JSONObject(arg0);
                        if (json_obj == null || json_obj.length() == 0) {
                            loadingDialog.dismiss();
                            return;
                        }

                        int flag = json_obj.optInt("flag");
                        // Flag 1 empties the list and adapter and shows the empty view, but leaves
                        // lastId and hasNext as they were. Flag 0 only toasts msg; any other flag
                        // does nothing.
                        if (flag == 1) {//标示已读成功
                            feedItems = new ArrayList<UserNotice>();
                            adapter.setData(feedItems);
                            emptyView.setVisibility(View.VISIBLE);
                            ToastUtil.makeText(activity, json_obj.optString("msg"), Toast.LENGTH_SHORT).show();
                        } else if (flag == 0) {
                            ToastUtil.makeText(activity, json_obj.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    //请求网络
    private void loadList() {
        // When offline, it toasts and dismisses the dialog. No request starts, so onFinish does
        // not run.
        if (!NetworkUtil.dataConnected(activity)) {
            ToastUtil.makeText(activity, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            loadingDialog.dismiss();
        } else {
            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            String url =AppConstants2.ALBUM_RELATED_API_URL;
            RequestParams params = new RequestParams();
            // Requests ten items after the lastId cursor. For example, the first call sends
            // last_id "0". If the reply carries last_id "57" with have_next true, the next bottom
            // scroll sends "57".
            params.put("limit", "10");
            params.put("uid", uid);
            params.put("group_id",groupId);
            params.put("last_id", lastId);
            asyncHttp.get(url, params, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);

                    try {
                        // An empty body or an empty JSON object only dismisses the dialog and
                        // leaves the list and paging state unchanged.
                        if (arg0 == null || arg0.length() == 0) {
                            loadingDialog.dismiss();
                            return;
                        }

                        JSONObject json_obj = new JSONObject(arg0);
                        if (json_obj == null || json_obj.length() == 0) {
                            loadingDialog.dismiss();
                            return;
                        }

                        // getJSONArray throws when "list" is missing, which drops the whole
                        // page in the catch, which only dismisses the dialog.
                        JSONArray json_array = json_obj.getJSONArray("list");
                        // An empty page ends paging. It shows the empty view only when no items
                        // are shown, and returns before lastId is updated.
                        if (json_array == null || json_array.length() == 0) {
                            loadingDialog.dismiss();
                            hasNext = false;
                            if (feedItems == null || feedItems.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                listView.onRefreshComplete();
                                footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                                ((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
                            }
                            return;
                        }

                        // Missing string fields become empty strings through optString.
                        emptyView.setVisibility(View.GONE);
                        List<UserNotice> list = new ArrayList<UserNotice>();
                        for (int i = 0; i < json_array.length(); i++) {
                            UserNotice info = new UserNotice();
                            JSONObject info_obj = json_array.getJSONObject(i);
                            info.setId(info_obj.optString("id"));
                            info.setAlbum_id(info_obj.optString("album_id"));
                            info.setGroup_id(info_obj.optString("group_id"));
                            info.setFeed_id(info_obj.optString("feed_id"));
                            info.setType(info_obj.optString("type"));
                            info.setTo_uid(info_obj.optString("to_uid"));
                            info.setFrom_uid(info_obj.optString("from_uid"));
                            info.setContent(info_obj.optString("content"));
                            info.setUpdate_time(info_obj.optString("update_time"));

                            UserProfile user = new UserProfile();
                            // When from_user is absent, an empty UserProfile is still attached, so
                            // the sender is never null.
                            JSONObject user_obj = info_obj.optJSONObject("from_user");
                            if (user_obj != null) {
                                user.setId(user_obj.optString("id"));
                                user.setUid(user_obj.optString("uid"));
                                user.setHead_pic(user_obj.optString("head_pic"));
                                user.setNickname(user_obj.optString("nickname"));
                                user.setHx_username(user_obj.optString("hx_username"));
                                user.setSuperscript(user_obj.optString("superscript"));
                                user.setSex(user_obj.optString("sex"));
                            }
                            info.setFrom_user(user);

                            list.add(info);
                        }

                        // The first page, or the first page after a reset, replaces the list;
                        // later pages are appended to it.
                        if (feedItems == null || feedItems.size() == 0) {
                            feedItems = list;
                        } else {
                            feedItems.addAll(list);
                        }
                        // A missing have_next ends paging. A missing last_id becomes an empty
                        // string, which is then sent as the cursor.
                        hasNext = json_obj.optBoolean("have_next");
                        lastId = json_obj.optString("last_id");

                        //进行适配
                        adapter.setData(feedItems);

                        loadingDialog.dismiss();
                        listView.onRefreshComplete();

                        // The footer stays hidden while more pages remain. After the last page it
                        // stays visible with the all-loaded text and no spinner.
                        if (hasNext) {
                            footerView.setVisibility(View.GONE);
                        } else {
                            footerView.setVisibility(View.VISIBLE);
                            footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                            ((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Runs after success and failure alike, so the next bottom scroll can request
                    // another page.
                    loadingMore = false;
                    // Also ends a failed request's loading.
                    loadingDialog.dismiss();
                }
            });
        }
    }

}
