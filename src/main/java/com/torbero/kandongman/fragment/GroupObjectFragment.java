/*
 * Shows a paged list of groups fetched from a server endpoint chosen by the host activity's mode:
 * hot, hot with level, keyword search or nearby. The view is built once and kept. The first page
 * loads at once, and later pages load when the list's last row becomes visible, using the last_id
 * cursor and have_next flag from the previous response. Each page is parsed into GroupInfo entries
 * and appended to one accumulated list that the adapter shows, with an empty view or an all-loaded
 * footer for the edge cases. Tapping a row opens either a manage screen or a detail screen, asking
 * for login first when needed.
 */
package com.torbero.kandongman.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.GroupInfo;
import com.torbero.entity.User2;
import com.torbero.kandongman.BaseFragment;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.GroupObjectActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.GroupAdapter;
import com.torbero.kandongman.group.GroupDetailNotIn;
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

public class GroupObjectFragment extends BaseFragment {

    private GroupObjectActivity activity;
    private PullToRefreshListView listView;
    private GroupAdapter adapter;
    /**
     * Accumulated groups across pages; null until the first non-empty page arrives, which becomes
     * this list itself, and later pages are appended to it.
     */
    private List<GroupInfo> groups;
    private LoadingDialog loadingDialog;

    private View rootView = null;
    private View footerView;
    private LinearLayout emptyView;

    private String hotId = "";

    /**
     * Paging state: lastId starts at "0" for the first page and is replaced by the server's
     * last_id after each parsed page; hasNext mirrors have_next and decides whether reaching the
     * list end fetches again or shows the all-loaded state.
     */
    private boolean hasNext = false;
    private String lastId = "0";

    private int flag = 0;

    /**
     * Sent as the level parameter, and only when the activity is in hot-level mode.
     */
    private int level = 0;

    /**
     * Mode codes compared against the host activity's getFlag() in loadGroups to pick the endpoint
     * and its parameters.
     */
    private int MODE_HOT = 1;
    private int MODE_HOT_LEVEL = 2;
    private int MODE_SEARCH = 3;
    private int MODE_NEARBY = 4;

    /**
     * Stores the mode, level and hot id; to affect the first page this must be called before the
     * view is created, because initView requests right away.
     */
    public void set_hot(int flag, int level, String hotId) {
        this.flag = flag;
        this.level = level;
        this.hotId = hotId;
    }

    private String keyWords = "";

    private String order = "";

    /**
     * Stores the search keyword and sort order, sent as word and trimmed order when the activity
     * is in search mode.
     */
    public void set_tips(int flag, String keyWords, String order) {
        this.flag = flag;
        this.keyWords = keyWords;
        this.order = order;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (GroupObjectActivity) getActivity();
        loadingDialog = new LoadingDialog(activity, R.style.loading_dialog);
        // The root view is inflated once and kept across view recreation; on reuse it is detached
        // from its previous parent first, since Android refuses to add a view that already has a
        // parent to another container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_object, null);
            initView(rootView);
        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    private void initView(View view) {
        listView = (PullToRefreshListView) view
                .findViewById(R.id.group_object_listview);
        footerView = LayoutInflater.from(activity).inflate(
                R.layout.refresh_footer_loading, null);
        // The footer starts hidden and is added as a non-selectable row; it later serves both as
        // the loading indicator and as the all-loaded marker.
        footerView.setVisibility(View.GONE);
        listView.getRefreshableView().addFooterView(footerView,
                null, false);
        emptyView = (LinearLayout) view.findViewById(R.id.layout_no_content);
        adapter = new GroupAdapter(activity);
        listView.setAdapter(adapter);
        // Pull gestures are off, so paging is driven only by the last-item-visible listener below.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnItemClickListener(itemClickListener);

        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Offline, only the refresh state is reset: no request and no message.
                if (NetworkUtil.dataConnected(activity)) {
                    // With more pages, the footer is shown while the next page loads with the
                    // current lastId.
                    if (GroupObjectFragment.this.hasNext) {
                        footerView.setVisibility(View.VISIBLE);
                        loadGroups();
                    } else {
                        // No more pages: the footer is shown with its spinner and text hidden, and
                        // a short all-loaded toast appears; this repeats each time the end is
                        // reached.
                        footerView.setVisibility(View.VISIBLE);
                        GroupObjectFragment.this.listView.onRefreshComplete();
                        GroupObjectFragment.this.footerView.findViewById(
                                R.id.pull_to_load_progress).setVisibility(
                                View.GONE);
                        ((TextView) GroupObjectFragment.this.footerView
                                .findViewById(R.id.pull_to_load_text))
                                .setText("已加载全部~");
                        ((TextView) GroupObjectFragment.this.footerView
                                .findViewById(R.id.pull_to_load_text))
                                .setVisibility(View.GONE);
                        if (activity != null) {
                            ToastUtil.makeText(activity, "已加载全部~",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                } else {
                    GroupObjectFragment.this.listView.onRefreshComplete();
                }
            }
        });

        // First page load. The dialog is dismissed on the offline branch, the empty branches, the
        // success branch, JSON errors and failed requests.
        loadingDialog.show();
        loadGroups();
    }

    private void loadGroups() {
        // Luid stays an empty string when no user is logged in and is sent that way.
        User2 current_user = DongManApplication.currentUser;
        String Luid = "";
        if (current_user != null) {
            Luid = current_user.getUid();
        }
        // Offline: a toast is shown and the dialog is dismissed, with no request sent.
        if (!NetworkUtil.dataConnected(activity)) {
            if (activity != null) {
                ToastUtil.makeText(activity, "无法连接到网络！", Toast.LENGTH_LONG)
                        .show();
            }
            loadingDialog.dismiss();
        } else {
            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            String temp_url = "";
            RequestParams rp = new RequestParams();
            // Hot and hot-level share one URL, and hot-level adds level. Search sends word,
            // trimmed order and type 1. Nearby sends only the common parameters. If getFlag()
            // matches no mode, temp_url stays empty.
            if (MODE_HOT == activity.getFlag()) {
                temp_url = AppConstants2.REC_GROUP_TYPE_CLICK_API_URL;
                rp.put("id", activity.getId());
            } else if (MODE_HOT_LEVEL == activity.getFlag()) {
                temp_url = AppConstants2.REC_GROUP_TYPE_CLICK_API_URL;
                rp.put("id", activity.getId());
                rp.put("level", "" + level);
            } else if (MODE_SEARCH == activity.getFlag()) {
                temp_url = AppConstants2.GROUP_SEARCH_PAGED_API_URL;
                rp.put("word", keyWords);
                rp.put("order", order.toString().trim());
                rp.put("type", "1");
            } else if (MODE_NEARBY == activity.getFlag()) {
                temp_url = AppConstants2.NEARBY_GROUP_API_URL;
            }
            // Common parameters for every mode: location, user id, a page size of 10 and the
            // cursor. For example, the first request sends last_id=0, and the next one sends
            // whatever last_id the first response held.
            rp.put("location_x", DongManApplication.latitude);
            rp.put("location_y", DongManApplication.longitude);
            rp.put("Luid", Luid);
            rp.put("limit", "10");
            rp.put("last_id", lastId);

            asyncHttp.get(temp_url, rp, new TextResponseHandler() {

                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    try {
                        // An empty body shows the empty view and hides the list, even when earlier
                        // pages are already displayed.
                        if (response == null || response.length() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            loadingDialog.dismiss();
                            return;
                        }
                        JSONObject json = new JSONObject(response);
                        if (json == null || "".equals(json)) {
                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            loadingDialog.dismiss();
                            return;
                        } else {
                            // getJSONArray throws if list is missing; the catch then only
                            // dismisses the dialog.
                            JSONArray apply_arr = json.getJSONArray("list");
                            // An empty page hides the whole list only when nothing has loaded yet;
                            // otherwise it just hides the footer and keeps the earlier pages.
                            if (apply_arr == null || apply_arr.length() == 0) {
                                if (groups == null || groups.size() == 0) {
                                    emptyView.setVisibility(View.VISIBLE);
                                    listView.setVisibility(View.GONE);
                                } else {
                                    footerView.setVisibility(View.GONE);
                                }
                                loadingDialog.dismiss();
                                return;
                            }
                            ArrayList<GroupInfo> list = new ArrayList<>();
                            // optString yields an empty string for a missing field and optBoolean
                            // yields false, so a sparse entry still produces a GroupInfo.
                            for (int i = 0; i < apply_arr.length(); i++) {
                                GroupInfo group_info = new GroupInfo();
                                JSONObject apply_obj = apply_arr
                                        .getJSONObject(i);
                                group_info.setGroup_id(apply_obj
                                        .optString("id"));
                                group_info.setName(apply_obj.optString("name"));
                                group_info.setDesc(apply_obj.optString("desc"));
                                group_info.setTotal(apply_obj
                                        .optString("total"));
                                group_info.setCur_num(apply_obj
                                        .optString("cur_num"));
                                group_info.setLevel(apply_obj
                                        .optString("level"));
                                group_info.setIcon(apply_obj.optString("icon"));
                                group_info.setHx_id(apply_obj.optString("hx_id"));
                                group_info.setIs_black(apply_obj.optString("is_black"));
                                group_info.setPic(apply_obj.optString("pic"));
                                group_info.setDeputy(apply_obj.optString("deputy"));
                                group_info.setCity(apply_obj.optString("city"));
                                group_info.setHot_value(apply_obj.optString("hot_value"));
                                group_info.setIs_in_group(apply_obj.optBoolean("is_member"));
                                group_info.setDistance(apply_obj.optString("distance"));
                                list.add(group_info);
                            }
                            // These two reads throw if the fields are missing; the catch then
                            // drops this page without merging it or moving the cursor.
                            hasNext = json.getBoolean("have_next");
                            lastId = json.getString("last_id");
                            // The first page becomes the accumulated list itself, and later pages
                            // are appended; for example, two pages of 10 give 20 rows.
                            if (groups == null || groups.size() == 0) {
                                groups = list;
                            } else {
                                groups.addAll(list);
                            }
                            emptyView.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            loadingDialog.dismiss();
                            listView.onRefreshComplete();
                            // The full accumulated list is passed to the adapter after every page,
                            // not only the new entries.
                            adapter.setData(groups);
                            // With more pages the footer hides until the next end-of-list trigger;
                            // otherwise it stays visible with its spinner and text hidden.
                            if (hasNext) {
                                footerView.setVisibility(View.GONE);
                            } else {
                                footerView.setVisibility(View.VISIBLE);
                                footerView.findViewById(
                                        R.id.pull_to_load_progress)
                                        .setVisibility(View.GONE);
                                ((TextView) footerView
                                        .findViewById(R.id.pull_to_load_text))
                                        .setText("已加载全部~");
                                ((TextView) footerView
                                        .findViewById(R.id.pull_to_load_text))
                                        .setVisibility(View.GONE);

                            }
                        }

                    } catch (JSONException e) {
                        loadingDialog.dismiss();
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Throwable error, String content) {
                    loadingDialog.dismiss();
                    listView.onRefreshComplete();
                    ToastUtil.makeText(activity, "无法连接到网络！", Toast.LENGTH_LONG).show();
                }
            });

        }

    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Click positions are treated as one ahead of adapter indexes, so position 1 maps to
            // item 0.
            GroupInfo group_info = (GroupInfo) adapter.getItem(position - 1);
            Intent intent = new Intent();
            //判断网络是否连接
            if (NetworkUtil.dataConnected(activity)) {
                // A member of a group whose hx_id is not "0" goes to the manage screen, which
                // requires login. Everyone else, including members whose hx_id is "0", goes to the
                // detail screen.
                if (group_info.isIs_in_group() && !group_info.getHx_id().equals("0")) {
                    if (DongManApplication.currentUser == null) {
                        confirmLogin();
                    } else {
                        intent.setClass(activity, GroupManageActivity.class);
                        intent.putExtra("from_group_fragment", true);
                        intent.putExtra("our_group_id", group_info.getGroup_id());
                        intent.putExtra("hx_group_id", group_info.getHx_id());
                        startActivity(intent);
                    }
                } else {
                    intent.setClass(activity, GroupDetailNotIn.class);
                    intent.putExtra("our_group_id", group_info.getGroup_id());
                    intent.putExtra("title", group_info.getName());
                    startActivity(intent);
                }

            }
        }

    };


    /**
     * Opens a confirm dialog activity with the login prompt texts. It is started from the host
     * activity with request code 1, so the result reaches the activity's onActivityResult rather
     * than this fragment's.
     */
    public void confirmLogin() {
        Intent intent = new Intent();
        intent.setClass(activity, ConfirmDialogActivity.class);
        intent.putExtra("confirm", "您还没有登录哦~请先登录…");
        intent.putExtra("title", "登录提示");
        intent.putExtra("commit", "立即登录");
        intent.putExtra("cancel", "我再看看");
        activity.startActivityForResult(intent, 1);
    }

}
