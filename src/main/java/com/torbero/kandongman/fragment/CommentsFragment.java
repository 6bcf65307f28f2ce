/*
 * Shows a paged list of comments for a user in the personal screen, with edit-mode deletion and a
 * floating +1/-1 animation. get_data requests ten comments at a time from the server, keyed by
 * lastId, and either replaces or extends the comments list before handing it to CommentAdapter2
 * along with the editable and showLoadMore flags. The pull-to-refresh and last-item-visible
 * listeners reset or advance that paging state, and haveNext from each response decides whether
 * another page is fetched. Deletion builds its id list from CommentAdapter2.selectedMap, sends it,
 * and on success removes the same ids from the local list instead of refetching.
 */
package com.torbero.kandongman.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.Comment;
import com.torbero.entity.User2;
import com.torbero.kandongman.BaseFragment;
import com.torbero.kandongman.CoserImgsActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.PianDanDetailActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoDetailActivity;
import com.torbero.kandongman.adapter.CommentAdapter2;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class CommentsFragment extends BaseFragment {
    /**
     * Static, so one flag is shared by every instance and read without a fragment reference; set
     * true only after a page with at least one comment is applied, false on no network or an empty
     * response.
     */
    public static boolean isDataLoaded = false;
    /**
     * Paging cursor sent as last_id; "0" requests the first page and each successful response
     * overwrites it with the server's last_id.
     */
    private String lastId = "0";
    /**
     * Server flag copied from have_next; only the exact string "1" means another page exists.
     */
    private String haveNext = "0";
    private boolean editable = false;
    /**
     * Passed to the adapter on every setData call; cleared while a next page is being fetched and
     * set true again by refresh, edit-mode changes, deletion and clean_view.
     */
    private boolean showLoadMore = true;
    private String selectedCommentIds = "";
    private String searchText = "";
    private String sheetModule = "sheet";
    private String coserModule = "coser";
    private String videoModule = "video";
    /**
     * Set to -1 here and not changed by any code in this class.
     */
    private int selectedPosition = -1;
    private CommentAdapter2 adapter;
    private PullToRefreshListView listView;
    private LinearLayout noNetLayout;
    private TextView clearText;
    private LinearLayout noContentLayout;
    private PersonalActivity activity;
    private View rootView;
    private View footerView;
    private List<Comment> comments;
    private LoadingDialog loadingDialog;
    private List<String> selectedIds;
    private ViewGroup animationLayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast requires the host to be a PersonalActivity; the fragment calls getIndex,
        // getUid, set_name and reads its static firstCommentsLoad.
        activity = (PersonalActivity) getActivity();
        loadingDialog = new LoadingDialog(activity, R.style.loading_dialog);

        // The inflated view is cached across view recreation, so list state and paging survive; a
        // reused view is first detached from its old parent before being returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_comment, null);
            initViews(rootView);
            // The first load runs here only when the host reports index 2; with the loading dialog
            // shown, and firstCommentsLoad is cleared so the host can tell the load already
            // happened.
            if (2 == activity.getIndex()) {
                get_data(true);
                PersonalActivity.firstCommentsLoad = false;
                if (DongManApplication.currentUser != null) {
                    activity.set_name(DongManApplication.currentUser.getName());
                }
            }
        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    private void initViews(View view) {
        animationLayer = (ViewGroup) view.findViewById(R.id.layout_animation);
        noNetLayout = (LinearLayout) view.findViewById(R.id.layout_no_net);
        clearText = (TextView) view.findViewById(R.id.txt_clean);
        noContentLayout = (LinearLayout) view.findViewById(R.id.layout_no_content);
        listView = (PullToRefreshListView) view.findViewById(R.id.time_line_listview);
        // The adapter receives this fragment as well as the list, so it can call back into methods
        // such as anmi_float or clean_view.
        adapter = new CommentAdapter2(activity, listView, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        footerView = LayoutInflater.from(activity).inflate(R.layout.refresh_footer_loading, null);
        footerView.setVisibility(View.GONE);
        // The footer is added as a non-selectable footer and starts hidden; its progress and text
        // children are switched on and off by the paging code below.
        listView.getRefreshableView().addFooterView(footerView, null, false);
        // With the mode disabled the pull gestures do not trigger, so refresh runs only if the
        // mode is changed elsewhere.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Hides the first child row of the list while the refresh runs.
                listView.getChildAt(0).setVisibility(View.INVISIBLE);
                if (NetworkUtil.dataConnected(activity)) {
                    // Resetting lastId to "0" and replacing comments with an empty list makes the
                    // next successful response replace the list rather than append to it, since
                    // onSuccess assigns when the list is empty.
                    lastId = "0";
                    showLoadMore = true;
                    footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
                    comments = new ArrayList<>();
                    get_data(false);
                } else {
                    listView.onRefreshComplete();
                    ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
                listView.onRefreshComplete();
            }
        });
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (NetworkUtil.dataConnected(activity)) {
                    // When another page exists, showLoadMore is cleared and the footer shown
                    // before fetching; no loading dialog is used for paging.
                    if ("1".equals(haveNext)) {
                        showLoadMore = false;
                        footerView.setVisibility(View.VISIBLE);
                        get_data(false);
                    } else {
                        // At the end of the data the footer is shown with its progress hidden, and
                        // its end text is set and then hidden as well, so only the toast tells the
                        // user everything is loaded.
                        footerView.setVisibility(View.VISIBLE);
                        listView.onRefreshComplete();
                        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                        ((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
                        footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);

                        ToastUtil.makeText(activity, "已加载全部~", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Fetches one page of up to ten comments starting after lastId and applies it to the views;
     * with show_loading_dialog false the request runs without the blocking dialog, as for paging
     * and refresh.
     */
    public void get_data(boolean show_loading_dialog) {
        final User2 current_user = DongManApplication.currentUser;
        // With no signed-in user the empty string is sent as both Luid and login_uid.
        String Luid = "";
        if (current_user != null) {
            Luid = current_user.getUid();
        }
        if (show_loading_dialog) {
            loadingDialog.show();
        }

        // Without a connection no request is made; the no-network layout replaces both the list
        // and the empty layout.
        if (!NetworkUtil.dataConnected(activity)) {
            Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
            noNetLayout.setVisibility(View.VISIBLE);
            noContentLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            isDataLoaded = false;
            loadingDialog.dismiss();
        } else {
            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            String temp_url = AppConstants2.COMMENT_BY_UID_NEW_API_URL;
            RequestParams rp = new RequestParams();
            rp.put("Luid", Luid);
            rp.put("uid", activity.getUid());
            rp.put("last_id", lastId);
            rp.put("limit", "10");
            rp.put("login_uid", Luid);
            asyncHttp.get(temp_url, rp, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);
                    try {
                        // An empty body, an empty JSON object and an empty list array all show the
                        // empty-content layout and hide the list, including when this was a later
                        // page.
                        if (arg0 == null || arg0.length() == 0) {
                            loadingDialog.dismiss();
                            noNetLayout.setVisibility(View.GONE);
                            noContentLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            isDataLoaded = false;
                        } else {
                            JSONObject obj = new JSONObject(arg0);
                            if (obj == null || obj.length() == 0) {
                                noNetLayout.setVisibility(View.GONE);
                                noContentLayout.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                                isDataLoaded = false;
                                loadingDialog.dismiss();
                            } else {

                                JSONArray array = obj.getJSONArray("list");
                                if (array == null || array.length() == 0) {
                                    noNetLayout.setVisibility(View.GONE);
                                    noContentLayout.setVisibility(View.VISIBLE);
                                    listView.setVisibility(View.GONE);
                                    isDataLoaded = false;
                                    loadingDialog.dismiss();
                                } else {
                                    ArrayList<Comment> list = new ArrayList<Comment>();
                                    JSONObject arr_obj;
                                    for (int i = 0; i < array.length(); i++) {
                                        arr_obj = array.getJSONObject(i);
                                        if (arr_obj != null && arr_obj.length() > 0) {
                                            Comment item = new Comment();
                                            item.setId(arr_obj.optString("id"));
                                            item.setModule(arr_obj.optString("module"));
                                            item.setMid(arr_obj.optString("mid"));
                                            item.setContent(arr_obj.optString("content"));
                                            item.setTo_uid(arr_obj.optString("to_uid"));
                                            item.setFrom_uid(arr_obj.optString("from_uid"));
                                            item.setGood_num(arr_obj.optString("good_num"));
                                            item.setReply_num(arr_obj.optString("reply_num"));
                                            item.setCreate_time(arr_obj.optString("create_time"));
                                            item.setMname(arr_obj.optString("mname"));
                                            item.setMpic(arr_obj.optString("mpic"));
                                            item.setMdesc(arr_obj.optString("mdesc"));
                                            // Only the exact string "0" means not praised; any
                                            // other value, including a missing key which optString
                                            // reads as "", marks the item as praised.
                                            if ("0".equals(arr_obj.optString("is_praise"))) {
                                                item.setIs_praise(false);
                                            } else {
                                                item.setIs_praise(true);
                                            }

                                            JSONObject user = arr_obj.optJSONObject("from_user");
                                            User2 from_user = new User2();
                                            // The from_user object is attached only when present,
                                            // so items without it keep whatever from_user Comment
                                            // starts with.
                                            if (user != null) {
                                                from_user.setUid(user.optString("uid"));
                                                from_user.setId(user.optString("id"));
                                                from_user.setImage(user.optString("head_pic"));
                                                from_user.setName(user.optString("nickname"));
                                                from_user.setHx_username(user.optString("hx_username"));
                                                from_user.setSuperscript(user.optString("superscript"));
                                                from_user.setSex(user.optString("sex"));
                                                item.setFrom_user(from_user);
                                            }
                                            list.add(item);
                                        }
                                    }
                                    // haveNext is stored before last_id is read; if last_id is
                                    // missing, getString throws, the catch only dismisses the
                                    // dialog, and the parsed page is dropped while haveNext has
                                    // already changed.
                                    haveNext = obj.optString("have_next");
                                    lastId = obj.getString("last_id");
                                    // An empty or null list is replaced by this page, which is how
                                    // a refresh or the first load replaces rather than appends;
                                    // otherwise the page is appended, e.g. 10 held plus 7 received
                                    // gives 17.
                                    if (comments == null || comments.size() == 0) {
                                        comments = list;
                                    } else {
                                        comments.addAll(list);
                                    }
                                    isDataLoaded = true;
                                    adapter.setData(comments, editable, showLoadMore);
                                    noNetLayout.setVisibility(View.GONE);
                                    noContentLayout.setVisibility(View.GONE);
                                    listView.setVisibility(View.VISIBLE);
                                    // When more pages exist the footer is hidden until the last
                                    // item becomes visible again; otherwise it gets the same
                                    // end-of-data state as the last-item listener.
                                    if ("1".equals(haveNext)) {
                                        footerView.setVisibility(View.GONE);
                                    } else {
                                        footerView.setVisibility(View.VISIBLE);
                                        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                                        ((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
                                        footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);
                                    }
                                    loadingDialog.dismiss();
                                }
                            }
                        }
                    } catch (JSONException e1) {
                        loadingDialog.dismiss();
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // A failed request only dismisses the dialog, leaving the views and paging
                    // state as they were.
                    loadingDialog.dismiss();
                }
            });
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Subtracts one from the list position before reading the adapter, so the row at
            // position 1 reads adapter item 0.
            Comment item = (Comment) adapter.getItem(position - 1);
            String module = item.getModule();
            if (NetworkUtil.dataConnected(activity)) {
                Intent intent = new Intent();
                // The module string picks the target screen and the mid becomes its id extra,
                // under a different extra key for each module.
                if (sheetModule.equals(module)) {
                    intent.setClass(activity, PianDanDetailActivity.class);
                    intent.putExtra("sheet_id", item.getMid());
                } else if (coserModule.equals(module)) {
                    intent.putExtra("coserId", item.getMid());
                    intent.setClass(activity, CoserImgsActivity.class);
                } else if (videoModule.equals(module)) {
                    intent.setClass(activity, VideoDetailActivity.class);
                    intent.putExtra("id", item.getMid());
                    intent.putExtra("comment_type", "video");
                }
                // An unrecognised module leaves the intent without a component, so nothing is
                // started.
                if (intent.getComponent() != null) {
                    startActivity(intent);
                }
            } else {
                ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Enters edit mode and redraws with the current list so the adapter can show selection
     * controls; showLoadMore is left as it is.
     */
    public void set_ok() {
        editable = true;
        adapter.setData(comments, editable, showLoadMore);
    }

    /**
     * Leaves edit mode and also turns showLoadMore back on.
     */
    public void set_no() {
        showLoadMore = true;
        editable = false;
        adapter.setData(comments, editable, showLoadMore);
    }

    /**
     * Rebuilds both selectedCommentIds and selectedIds from scratch on each call. The map keys are
     * used as indices into comments, so they must stay within the current list size. Ids are
     * trimmed and each is followed by a comma, e.g. positions 0 and 2 with ids "12" and "15" give
     * "12,15," with a trailing comma.
     */
    public String get_selected_ids() {
        selectedCommentIds = "";
        // 遍历map中所有被选中的条目的positon，并将该positon下的id取出拼接成String
        Map<Integer, Boolean> map = CommentAdapter2.selectedMap;
        selectedIds = new ArrayList<>();
        for (int positon : map.keySet()) {
            // 判断该条目是否被选中，被选中则取出该条目的id
            if (map.get(positon)) {
                selectedCommentIds += comments.get(positon).getId().toString().trim() + ",";
                selectedIds.add(comments.get(positon).getId().toString().trim());
            }
        }
        return selectedCommentIds;
    }

    /**
     * get_selected_ids runs first so that selectedCommentIds and selectedIds match the current
     * selection before the request is sent.
     */
    public void delete_selected_films() {
        get_selected_ids();
        final User2 current_user = DongManApplication.currentUser;
        String Luid = "";
        if (current_user != null) {
            Luid = current_user.getUid();
        }

        // The dialog is shown before the connection check, so both branches dismiss it.
        loadingDialog.show();
        if (!NetworkUtil.dataConnected(activity)) {
            Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
            loadingDialog.dismiss();
        } else {
            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            String temp_url = AppConstants2.DEL_USER_COMMENT_API_URL;
            RequestParams rp = new RequestParams();
            rp.put("Luid", Luid);
            // Sent as the comma-joined string built by get_selected_ids, including its trailing
            // comma.
            rp.put("comment_id", selectedCommentIds);
            asyncHttp.get(temp_url, rp, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);
                    try {
                        if (arg0 == null || arg0.length() == 0) {
                            loadingDialog.dismiss();
                        } else {
                            JSONObject obj = new JSONObject(arg0);
                            int flag = obj.optInt("flag");
                            // Only flag 1 counts as success and triggers the local removal; the
                            // server's msg is shown as a toast in both cases.
                            if (1 == flag) {
                                ToastUtil.makeText(activity, "" + obj.optString("msg"), Toast.LENGTH_SHORT).show();
                                refreshAfterDelete();
                            } else {
                                ToastUtil.makeText(activity, "" + obj.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                            loadingDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        loadingDialog.dismiss();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    loadingDialog.dismiss();
                }
            });
        }
    }

    /**
     * Applies a successful delete locally: removes the selected ids, leaves edit mode and redraws,
     * without fetching from the server again.
     */
    private void refreshAfterDelete() {
        removeSelected(comments);
        editable = false;
        showLoadMore = true;
        adapter.setData(comments, editable, showLoadMore);
    }

    /**
     * Uses the iterator's remove so items can be dropped while iterating; matching is by id string
     * against selectedIds, so it depends on get_selected_ids having run first.
     */
    private void removeSelected(List<Comment> list) {
        Iterator<Comment> iterator = list.iterator();
        while (iterator.hasNext()) {
            Comment next = iterator.next();
            // 检查若有被选中的，则删除
            if (selectedIds != null && selectedIds.contains(next.getId())) {
                iterator.remove();
            }
        }
    }

    /**
     * Floats a "+1" (type 1) or "-1" (any other type) text up from near the given view while it
     * grows, fades and then is removed from the animation layer.
     */
    public void anmi_float(View v, int type) {
        int[] from_location = new int[2];
        v.getLocationOnScreen(from_location);
        // Start point is the view's right edge on screen and five view-heights above its top; the
        // end is 100 pixels higher. For a 40x30 view at screen position (200, 800) the text moves
        // from (240, 650) to (240, 550).
        int from_x = from_location[0] + v.getWidth();
        int from_y = from_location[1] - v.getHeight() * 5;
        int to_x = from_x;
        int to_y = from_y - 100;

        AnimationSet animationSet = new AnimationSet(true);
        // These absolute values offset the new TextView from its own position inside
        // animationLayer, so the layer's placement affects where the text appears on screen.
        TranslateAnimation translateAnimation = new TranslateAnimation(from_x, to_x, from_y, to_y);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
        // Scales from 1x to 3x around the view's own centre while alpha drops from 1.0 to 0.3, all
        // over 1500 ms in one set sharing one interpolator.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 3, 1, 3, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(1500);
        // Fill-after keeps the final frame shown until the view is removed in onAnimationEnd.
        animationSet.setFillAfter(true);
        // 创建要执行动画的Viewer
        final TextView img_flying = new TextView(activity);
        img_flying.setTextColor(Color.parseColor("#FFA859"));
        if (type == 1) {
            img_flying.setText("+1");
        } else {
            img_flying.setText("-1");
        }
        // 将该view添加到动画层
        animationLayer.addView(img_flying);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting the removal defers it to a later main-thread message, so the view
                // hierarchy is not changed while the animation end callback is being dispatched.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        animationLayer.removeView(img_flying);
                    }
                });
            }
        });
        img_flying.startAnimation(animationSet);
    }

    /**
     * Adds one to the reply count of the item at CommentAdapter2.lastClickedPosition and redraws,
     * e.g. "4" becomes "5"; reply_num must hold a plain integer or parseInt throws.
     */
    public void clean_view() {
        Comment item = (Comment) adapter.getItem(CommentAdapter2.lastClickedPosition);
        item.setReply_num(Integer.parseInt(item.getReply_num()) + 1 + "");
        showLoadMore = true;
        adapter.setData(comments, editable, showLoadMore);
    }
}
