/*
 * Shows a paged list of the newest comments for one media item, fetching each page in the
 * background through the API client and appending it to a list the adapter displays. The fragment
 * keeps a cursor (lastId) and a next-page flag (haveNext) between requests; onCreateView, the
 * bottom-of-list listener, the refresh button and reloadData all load through loadComments, whose
 * result reaches showComments on the main thread. Tapping an item opens the comment detail screen,
 * or a login confirm dialog when no user is logged in, and onActivityResult merges whatever those
 * screens return. comment_zan starts a praise task and anmi_float floats a +1/-1 label over the
 * animation layout.
 */
package com.torbero.kandongman.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.Comment;
import com.torbero.entity.PagedList;
import com.torbero.kandongman.CommentDetail;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.CommentNewAdapter;
import com.torbero.kandongman.views.DropDownListView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.DongManApiClient;
import unnamed.AppConstants2;
import unnamed.CommentPraiseTask;

@SuppressLint("ValidFragment")
public class CommentNewFragment extends Fragment {
    /**
     * Codes for startActivityForResult and onActivityResult; RESULT_NEW_COMMENT is compared
     * against the result code whatever the request code was.
     */
    public static int RESULT_NEW_COMMENT = 101;
    public static int REQUEST_COMMENT_DETAIL = 102;
    public static int REQUEST_LOGIN = 103;

    private Activity activity;
    private View rootView;
    private DropDownListView listComment;
    private View layoutLoading, imgWaiting, layoutNoNetwork, layoutTip;
    private LinearLayout layoutNoComment;

    private RelativeLayout layoutAnimation;

    private Animation loadingAnimation;
    private CommentNewAdapter adapter = null;
    private List<Comment> comments;
    /**
     * Passed unchanged to the comment list request and saved with the other query values.
     */
    public String userId = "";

    /**
     * Paging cursor sent with each request and replaced by the last_id of every non-empty page;
     * reloadData puts back its initial value before loading again.
     */
    private String lastId = "";
    /**
     * Zero means no further page; it stays 0 until a non-empty page arrives, so a bottom event
     * before then shows the last-page toast instead of loading.
     */
    private int haveNext = 0;

    private String mediaId;
    private String commentType;

    /**
     * Index of the tapped item, kept so the detail screen's result can be written back to the same
     * comment.
     */
    private int selectedPosition = 0;
    /**
     * A page shorter than this ends paging: 10 items keep more loading possible, 4 items turn it
     * off.
     */
    private int pageSize = 10;

    public CommentNewFragment() {

    }

    /**
     * The values live in fields and in the saved state. A fragment rebuilt through the empty
     * constructor reads them back from its saved state in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public CommentNewFragment(String uid, String mid, String comment_type) {
        userId = uid;
        mediaId = mid;
        commentType = comment_type;
    }

    /**
     * Saved in the order userId, mediaId, commentType; onCreateView reads indexes 0 to 2 in that
     * same order.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("query", new String[]{userId, mediaId, commentType});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // Restores only when mediaId is unset, as after recreation through the empty constructor;
        // a fragment built with the three-argument constructor keeps its fields.
        if (mediaId == null && savedInstanceState != null) {
            String[] query = savedInstanceState.getStringArray("query");
            userId = query[0];
            mediaId = query[1];
            commentType = query[2];
        }
        // Views are built only once per fragment instance; on later calls the existing rootView is
        // detached from its old parent and returned, keeping loaded comments and scroll state.
        if (listComment == null) {
            rootView = inflater.inflate(R.layout.fragment_comment_newest, null);
            // Starts empty; showComments treats size 0 as nothing loaded yet.
            comments = new ArrayList<>();
            layoutNoComment = (LinearLayout) rootView.findViewById(R.id.layout_no_comment);
            loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate_loading);
            layoutLoading = rootView.findViewById(R.id.layout_loading);
            imgWaiting = layoutLoading.findViewById(R.id.img_waiting);
            listComment = (DropDownListView) rootView.findViewById(R.id.list_comment_newest);

            layoutAnimation = (RelativeLayout) rootView.findViewById(R.id.layout_animation);
            adapter = new CommentNewAdapter(activity, CommentNewFragment.this);
            listComment.setAdapter(adapter);
            // Opening a comment needs both a data connection and a logged-in user; without a user
            // the confirm dialog is shown and its result arrives with REQUEST_LOGIN.
            listComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    if (NetworkUtil.dataConnected(activity)) {
                        if (DongManApplication.currentUser == null) {
                            CommentNewFragment.this.confirmLogin();
                        } else {
                            // Stored before starting the detail screen so its returned counts
                            // update the right comment.
                            selectedPosition = position;
                            Comment c = adapter.getData().get(position);
                            Intent i = new Intent();
                            i.setClass(activity, CommentDetail.class);
                            i.putExtra("comment_id", c.getId());
                            startActivityForResult(i, REQUEST_COMMENT_DETAIL);
                        }
                    } else {
                        ToastUtil.makeText(activity,activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Every path that does not start a request calls onBottomComplete itself so the footer
            // leaves its loading state; the request path ends it in showComments.
            listComment.setOnBottomListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkUtil.dataConnected(activity)) {
                        //如果没有下一页，
                        if (haveNext == 0) {
                            listComment.setHasMore(false);
                            listComment.onBottomComplete();
                            adapter.notifyDataSetChanged();
                            ToastUtil.makeText(activity,activity.getResources().getString(R.string.is_the_last_page), Toast.LENGTH_LONG).show();
                        } else {
                            loadComments();
                        }
                    } else {
                        listComment.set_no_net_text();
                        listComment.onBottomComplete();
                        adapter.notifyDataSetChanged();
                    }

                }
            });
            // The spinner runs until showComments hides layoutLoading.
            imgWaiting.startAnimation(loadingAnimation);
            layoutNoNetwork = rootView.findViewById(R.id.layout_no_network);
            // The first page is requested after the listeners are set; offline, loadComments only
            // shows the footer's no-network text.
            loadComments();
            View bt_refresh = layoutNoNetwork.findViewById(R.id.bt_refresh);
            // layoutTip is looked up on each click; offline, the spinner stays up for 1000 ms
            // before the tip comes back, so the retry is visibly attempted.
            bt_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutTip = layoutNoNetwork.findViewById(R.id.layout_tip);
                    layoutTip.setVisibility(View.GONE);
                    layoutLoading.setVisibility(View.VISIBLE);
                    imgWaiting.startAnimation(loadingAnimation);
                    if (NetworkUtil.dataConnected(activity)) {
                        loadComments();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                layoutTip.setVisibility(View.VISIBLE);
                                layoutLoading.setVisibility(View.GONE);
                            }
                        }, 1000);
                    }
                }
            });
        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    /**
     * Online, fetches one page using the current userId, lastId, commentType and mediaId plus the
     * literal "new", and hands the result to showComments in onPostExecute on the main thread;
     * offline it ends bottom loading with the no-network text.
     */
    private void loadComments() {
        if (NetworkUtil.dataConnected(activity)) {
            new AsyncTask<String, Integer, PagedList>() {
                @Override
                protected PagedList doInBackground(String... params) {
                    DongManApiClient parse = new DongManApiClient(activity);
                    // Reads lastId when the background work runs, so it uses the cursor left by
                    // the last completed page.
                    PagedList list = parse.get_List_Comment(AppConstants2.COMMENT_LIST_API_URL, userId, lastId, commentType, mediaId, "new");
                    return list;
                }

                @Override
                protected void onPostExecute(PagedList result) {
                    showComments(result);
                }

            }.execute();
        } else {
            listComment.set_no_net_text();
            listComment.onBottomComplete();
            adapter.notifyDataSetChanged();
        }
    }

    private void showComments(PagedList dataSourceList) {
        layoutLoading.setVisibility(View.GONE);
        // A null result leaves the list and paging state untouched and only hides the loading
        // view and ends bottom loading.
        if (dataSourceList == null) {
            listComment.onBottomComplete();
        }
        if (dataSourceList != null) {
            // An empty page shows the no-comment layout when nothing is loaded yet and leaves
            // haveNext and lastId as they were, so the next request uses the same cursor.
            if (dataSourceList.getList().size() == 0) {
                adapter.setData(comments);
                if (comments.size() == 0) {
                    layoutNoComment.setVisibility(View.VISIBLE);
                }
                listComment.onBottomComplete();
            } else {
                layoutNoComment.setVisibility(View.GONE);
                listComment.setVisibility(View.VISIBLE);
                // Paging state moves forward only on a non-empty page.
                haveNext = dataSourceList.getHave_next();
                lastId = dataSourceList.getLast_id();
                if (dataSourceList.getList().size() < pageSize) {
                    listComment.setHasMore(false);
                }
                // The first page adopts the returned list object as comments; later pages are
                // appended to it.
                if (comments.size() == 0) {
                    comments = dataSourceList.getList();
                } else {
                    comments.addAll(dataSourceList.getList());
                }
                listComment.smoothScrollBy(10, 10);
                listComment.onBottomComplete();
                adapter.setData(comments);
            }
        }
    }

    /**
     * Resets the cursor, empties the loaded list and re-enables loading more before requesting
     * from the start; haveNext is not reset here.
     */
    public void reloadData() {
        lastId = "";
        if (comments != null) {
            comments.clear();
            listComment.setHasMore(true);
            adapter.notifyDataSetChanged();
        }
        loadComments();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new comment is inserted at the top of the adapter's data; if that leaves fewer than
        // pageSize items, more loading is turned off.
        if (resultCode == RESULT_NEW_COMMENT) {
            Comment c = (Comment) data.getSerializableExtra("comment");
            if (c != null) {
                layoutNoComment.setVisibility(View.GONE);
                listComment.setVisibility(View.VISIBLE);
                adapter.getData().add(0, c);
                if (adapter.getData().size() < pageSize) {
                    listComment.setHasMore(false);
                    listComment.onBottomComplete();
                }
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_COMMENT_DETAIL) {
            if (data != null) {
                Comment comment = (Comment) data.getSerializableExtra("comment");
                if (comment != null) {
                    comments.get(selectedPosition).setReply_num(comment.getReply_num());
                    comments.get(selectedPosition).setGood_num(comment.getGood_num());
                    comments.get(selectedPosition).setIs_praise(comment.getIs_praise());
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == REQUEST_LOGIN && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
            Intent intent = new Intent();
            intent.setClass(activity, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The dialog's message, title and button texts travel as extras; its result comes back to
     * onActivityResult under REQUEST_LOGIN.
     */
    public void confirmLogin() {
        Intent i = new Intent();
        i.setClass(activity, ConfirmDialogActivity.class);
        i.putExtra("confirm", "您还没有登录哦~请先登录…");
        i.putExtra("title", "登录提示");
        i.putExtra("commit", "立即登录");
        i.putExtra("cancel", "我再看看");
        startActivityForResult(i,REQUEST_LOGIN);
    }


    /**
     * All work is done by CommentPraiseTask; flag and animi are passed through unchanged.
     */
    public void comment_zan(Comment com, ImageView bt_love, TextView txt_count, int flag, String animi) {
        new CommentPraiseTask(activity, com, bt_love, txt_count, flag, animi).execute();
    }

    /**
     * Start x is the horizontal centre of v on screen and start y is its top minus its height
     * minus 300, ending 100 lower; for v at (200, 800) sized 40 by 40 the label moves from (220,
     * 460) to (220, 560). These values are deltas from the label's own position, which for a newly
     * added child of layoutAnimation is its top-left corner.
     */
    public void anmi_float(View v, int type) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        final int start_X = location[0] + v.getWidth() / 2;
        final int start_Y = location[1] - v.getHeight() - 300;
        final int end_Y = start_Y + 100;
        final int end_X = start_X;
        AnimationSet set = new AnimationSet(true);

        Animation translateAnimation = new TranslateAnimation(start_X, end_X, start_Y, end_Y);

        Animation alphaAnimation = new AlphaAnimation(1, 0.3f);
        // Over 1500 ms the label grows fivefold around its own centre while fading to 0.3;
        // fillAfter holds the final frame until the label is removed.
        Animation scaleAnimation = new ScaleAnimation(1, 5.0f, 1, 5.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        set.addAnimation(alphaAnimation);
        set.addAnimation(scaleAnimation);
        set.addAnimation(translateAnimation);

        set.setDuration(1500);
        set.setFillAfter(true);
        final TextView img_flying = new TextView(activity);
        img_flying.setTextColor(Color.parseColor("#FFA859"));
        // Type 1 shows "+1"; any other value shows "-1".
        if (type == 1) {
            img_flying.setText("+1");
        } else {
            img_flying.setText("-1");
        }


        layoutAnimation.addView(img_flying);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted so it runs after the end callback returns rather than inside
                // it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        layoutAnimation.removeView(img_flying);
                    }
                });
            }
        });
        img_flying.startAnimation(set);
    }
}
