/*
 * Shows the paged comment list for one sheet, identified by sheetId, and lets the user post,
 * praise, open and, in edit mode, bulk delete comments. onCreate restores sheetId and editMode,
 * builds the views, and initAdapter starts the first loadComments request. Scrolling to the last
 * item fetches further pages using the lastId cursor and the hasNext flag from each response. The
 * comments list is shared by the adapter, the paging callback, the delete callback, PraiseTask and
 * onActivityResult, and the selection map and selectedPosition hold indexes into it. Login, send
 * and detail screens report back through onActivityResult, keyed by the three request codes.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.Comment;
import com.torbero.kandongman.adapter.CommentAdapter;
import com.torbero.kandongman.views.OperatorPopup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;
import unnamed.CommentParser;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class PianDanCommentActivity extends BaseActivity implements  View.OnClickListener{

    private ImageView backButton;
    private TextView editView;
    private TextView titleView;
    private LinearLayout deleteLayout;
    private PullToRefreshListView listView;
    private View footerView;
    private List<Comment> comments;
    private CommentAdapter adapter;
    private AsyncHttpClient apiClient;
    /**
     * Paging cursor sent as last_id. "0" asks for the first page, and each successful response
     * replaces it with the server's last_id, so the next request continues from there.
     */
    private String lastId = "0";
    /**
     * Copied from the response's have_next. While false, reaching the last item only hides the
     * footer and shows a toast instead of requesting another page.
     */
    private boolean hasNext = false;
    /**
     * Set just before a page request is sent and cleared in onFinish, so the last-item listener
     * cannot start a second overlapping page request.
     */
    private boolean isLoading = false;
    /**
     * Overwritten in onCreate from the intent or the saved bundle before any request uses it.
     */
    private String sheetId = "9";
    /**
     * Read from the "flag" extra. When true, the top-right button drives the edit popup and
     * selection mode; when false, it opens the send screen directly.
     */
    private boolean editMode = false;
    /**
     * The three request codes are matched in onActivityResult to tell the send, login-confirm and
     * detail results apart.
     */
    public static int requestCodeSend = 14;
    public static int requestCodeLogin = 13;
    private static int requestCodeDetail = 15;
    //评论操作的PopupWindow
    private OperatorPopup popupWindow;
    private ViewGroup animationLayout;
    private Drawable supportDrawable;
    private Drawable supportDrawableSelected;
    /**
     * Index into comments of the comment whose detail screen was last opened, so a reply count
     * returned from that screen is added to the right entry.
     */
    private int selectedPosition = 0;

    /**
     * Takes sheetId and editMode from the launching intent on first creation and from the saved
     * bundle after recreation. The init calls run in this order because listeners and loading use
     * the views and footer, and initAdapter sends the first request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_piandancomment);
        if(savedInstanceState==null) {
            sheetId = getIntent().getStringExtra("sheetId");
            editMode = getIntent().getBooleanExtra("flag", false);
        }else{
            sheetId = savedInstanceState.getString("sheetId");
            editMode = savedInstanceState.getBoolean("flag", false);
        }
        initViews();
        initFooter();
        bindListeners();
        initAdapter();
    }

    /**
     * Stores the same two keys onCreate reads back, so a recreated screen reloads the same sheet
     * in the same mode.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("sheetId",sheetId);
        outState.putBoolean("flag",editMode);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_piandancomment_title);
        backButton = (ImageView) findViewById(R.id.iv_piandancomment_back);
        editView = (TextView) findViewById(R.id.tv_piandancomment_edit);
        deleteLayout = (LinearLayout) findViewById(R.id.ll_piandan_comment_delete);
        listView = (PullToRefreshListView) findViewById(R.id.lv_piandan_comments);
        animationLayout= (ViewGroup) findViewById(R.id.layout_animation);
        // The button label also serves as state: onClick compares it with the edit label to decide
        // between opening the popup and leaving selection mode.
        if(editMode){
            editView.setText("编辑");
        }else {
            editView.setText("发言");
        }
    }

    /**
     * The footer holds the loading progress and starts hidden. It is shown only while a further
     * page is being fetched, and onFinish hides it again.
     */
    private void initFooter() {
        footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
        footerView.setVisibility(View.GONE);
        listView.getRefreshableView().addFooterView(footerView);
    }

    private void bindListeners() {
        editView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        // Pull-to-refresh starts disabled. Only exitEditMode switches it to PULL_FROM_START, so
        // this listener fires only after selection mode has been left once.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Refresh is ignored while the adapter is in selection mode, so selected indexes
                // are never invalidated by a reload.
                if(!adapter.getMode()) {
                    if (NetworkUtil.dataConnected(PianDanCommentActivity.this)) {
                        // Clearing the list and resetting lastId to "0" makes loadComments fetch
                        // the first page again instead of appending after the old cursor.
                        comments.clear();
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                        lastId = "0";
                        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
                        loadComments();
                    } else {
                        listView.onRefreshComplete();
                        ToastUtil.makeText(PianDanCommentActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    }
                    // The refresh indicator is closed at once in both branches. The list fills in
                    // later, when the request's onSuccess runs.
                    listView.onRefreshComplete();
                }
            }
        });
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if(!adapter.getMode()) {
                    // For example, with hasNext true and a request already running, the footer is
                    // shown but no second request starts until onFinish clears isLoading.
                    if (hasNext) {
                        footerView.setVisibility(View.VISIBLE);
                        if (!isLoading) {
                            loadComments();
                        }
                    } else {
                        footerView.setVisibility(View.GONE);
                        listView.onRefreshComplete();
                        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                        ToastUtil.makeText(PianDanCommentActivity.this,"已加载全部", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // List positions are offset by one from comments indexes, so position 1 is
                // comments index 0. Position 0 and positions past the last comment, such as the
                // footer, are ignored.
                if(position>0&&position<=comments.size()) {
                    // In selection mode a tap flips that index's flag in the adapter's selection
                    // map. Indexes toggled back to false stay in the map, and deleteSelected skips
                    // them.
                    if (adapter.getMode()) {
                        boolean ischeck = adapter.getIsSelectedMap().get(position - 1);
                        if (!ischeck) {
                            ischeck = true;
                        } else {
                            ischeck = false;
                        }
                        adapter.getIsSelectedMap().put(position - 1, ischeck);
                        adapter.notifyDataSetChanged();
                    } else {
                        // Remembered so onActivityResult can add the detail screen's new reply
                        // count to this comment.
                        selectedPosition = position-1;
                        openDetail((Comment) adapter.getItem(position - 1));
                    }
                }
            }
        });
    }

    /**
     * Opens CommentDetail for the comment's id with requestCodeDetail, and its result is handled
     * in onActivityResult. Without a data connection, only a no-network toast is shown.
     */
    private void openDetail(Comment comment){
        Intent intent = new Intent();
        comment.getModule();
        if(NetworkUtil.dataConnected(PianDanCommentActivity.this)) {
            intent.setClass(PianDanCommentActivity.this, CommentDetail.class);
            intent.putExtra("comment_id", comment.getId());
            startActivityForResult(intent, requestCodeDetail);
        }else{
            ToastUtil.makeText(PianDanCommentActivity.this,getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The adapter receives the same comments list this activity edits. Praise taps run PraiseTask
     * only for a logged-in user and otherwise show the login prompt. Reply taps record the
     * position and open the detail screen. The first page is requested last, once the adapter
     * exists to receive it.
     */
    private void initAdapter() {
        comments = new ArrayList<Comment>();
        adapter = new CommentAdapter(this, comments);
        listView.setAdapter(adapter);
        adapter.setOnOperatorListener(new CommentAdapter.OperatorListener() {
            @Override
            public void zan(Context context, Comment comment, int position, View bt_zan, TextView itemTextView, int flag, String type) {
                if (DongManApplication.currentUser == null) {
                    confirmLogin();
                }else{

                    new PraiseTask(context,comment, position,(TextView) bt_zan, itemTextView, flag, type).execute();
                }

            }

            @Override
            public void comment(Comment comment, int position) {
                selectedPosition = position;
                openDetail(comment);

            }
        });
        loadComments();
    }

    /**
     * Sends id, last_id and a page size of 10 for the current user. With no logged-in user, it
     * only shows the login prompt, sends nothing and leaves isLoading unchanged.
     */
    private void loadComments() {
        apiClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("id", sheetId);
        params.put("last_id",lastId);
        params.put("limit","10");
        if(DongManApplication.currentUser ==null) {
            confirmLogin();
        }else {
            params.put("uid", DongManApplication.currentUser.getUid());
            isLoading = true;
            apiClient.get(this, AppConstants2.SHEET_COMMENT_LIST_API_URL, params, new TextResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    showDialog(PianDanCommentActivity.this);
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    super.onFailure(throwable, s);
                    ToastUtil.makeText(PianDanCommentActivity.this, s, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Runs after both success and failure, so the loading flag, the dialog and the
                    // footer are always reset.
                    isLoading = false;
                    dissMissDialog();
                    footerView.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json != null && !"".equals(json)) {
                            // A flag of "0" marks a refused request, and the raw response is shown
                            // as a toast. Otherwise the cursor and hasNext are updated and the
                            // parsed page is added.
                            if ("0".equals(json.optString("flag"))) {
                                ToastUtil.makeText(PianDanCommentActivity.this, response, Toast.LENGTH_SHORT).show();
                            } else {
                                hasNext = json.optBoolean("have_next");
                                lastId = json.optString("last_id");
                                List<Comment> commentList = CommentParser.getSheetCommenList(json);
                                if (commentList != null) {
                                    // A non-empty list gets the new page appended. An empty list
                                    // is replaced by the parsed list, and setData gives that same
                                    // list to the adapter, so later code must use the field rather
                                    // than an older reference.
                                    if (comments != null && comments.size() != 0) {
                                        comments.addAll(commentList);
                                    } else {
                                        comments = commentList;
                                    }
                                    adapter.setData(comments);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Handles the three popup entries. Send opens the send screen; delete switches the button to
     * the cancel label and enters selection mode; cancel leaves selection mode and restores the
     * edit label.
     */
    private View.OnClickListener popupClickListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_layout_operator_sendcomment:
                    sendComment();
                    popupWindow.dismiss();
                    break;
                case R.id.tv_layout_operator_deletecomment:
                    popupWindow.dismiss();
                    editView.setText("取消");
                    enterEditMode();
                    break;
                case R.id.tv_layout_operator_cancle:
                    popupWindow.dismiss();
                    exitEditMode();
                    editView.setText("编辑");
                    break;
            }

        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_piandancomment_back:
                finish();
                break;
            case R.id.tv_piandancomment_edit:
                // In edit mode, the edit label opens the operator popup. Any other label, namely
                // the cancel label set when selection began, leaves selection mode instead.
                if(editMode) {
                    if("编辑".equals(editView.getText().toString())){
                        //"编辑"的操作popupwindow
                        popupWindow=new OperatorPopup(PianDanCommentActivity.this,popupClickListener,0);
                        popupWindow.showAtLocation((View) findViewById(R.id.ll_piandancomment_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                    }else {
                        exitEditMode();
                        editView.setText("编辑");
                    }
                }else{
                    sendComment();
                }
                break;
            case R.id.ll_piandan_comment_delete:
                deleteSelected();
                break;

        }
    }

    /**
     * Puts the adapter into selection mode, shows the delete bar and turns pull-to-refresh off
     * while comments are being picked.
     */
    private void enterEditMode(){
        adapter.setMode(true);
        deleteLayout.setVisibility(View.VISIBLE);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /**
     * Leaves selection mode, hides the delete bar, re-enables pull-from-start refresh and clears
     * the adapter's selection flags, so a later selection starts empty.
     */
    private void exitEditMode(){
        adapter.setMode(false);
        deleteLayout.setVisibility(View.GONE);
        editView.setText("编辑");
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        adapter.clearMap();
    }

    /**
     * Collects the indexes whose flag is true and joins their comment ids. For example, selections
     * {0:true, 2:true, 3:false} with ids 11 and 15 at indexes 0 and 2 give "11,15,", which is
     * trimmed to "11,15". An empty map or a map with no true flag only shows a toast.
     */
    private void deleteSelected(){
        if(adapter.getIsSelectedMap().size()==0){
            ToastUtil.makeText(PianDanCommentActivity.this,"请选择要删除的评论",Toast.LENGTH_SHORT).show();
        }else{
            final List<Integer> list=new ArrayList<Integer>();
            StringBuilder sb=new StringBuilder();
            for(Map.Entry<Integer,Boolean> entry:adapter.getIsSelectedMap().entrySet())

            {
                if(entry.getValue()){
                    list.add(entry.getKey());
                    sb.append(comments.get(entry.getKey()).getId()+",");
                }
            }
            if("".equals(sb.toString())){
                ToastUtil.makeText(PianDanCommentActivity.this,"请选择要删除的评论",Toast.LENGTH_SHORT).show();
            }else {
                // Cuts the string at the last comma to drop the trailing separator added after
                // every id.
                String comment_ids = sb.toString().substring(0, sb.lastIndexOf(","));
                apiClient=new AsyncHttpClient();
                RequestParams params=new RequestParams();
                params.put("sheet_id",sheetId);
                if (DongManApplication.currentUser == null) {
                    ToastUtil.makeText(PianDanCommentActivity.this,"请先登录",Toast.LENGTH_SHORT).show();
                }else {
                    // The current user's uid and the joined ids are sent only when someone is
                    // logged in. Otherwise a toast is shown and no request is made.
                    params.put("Luid", DongManApplication.currentUser.getUid());
                    params.put("comment_id", comment_ids);
                    apiClient.get(this, AppConstants2.DEL_SHEET_COMMENT_API_URL, params, new TextResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            showDialog(PianDanCommentActivity.this);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            dissMissDialog();
                        }

                        @Override
                        public void onSuccess(String response) {
                            super.onSuccess(response);
                            try {
                                JSONObject json = new JSONObject(response);
                                // The server's msg is shown whatever the outcome. Only flag "1"
                                // removes the comments locally.
                                ToastUtil.makeText(PianDanCommentActivity.this,json.optString("msg"),Toast.LENGTH_SHORT).show();

                                if ("1".equals(json.optString("flag"))) {
                                    // The comments are looked up by the saved indexes before
                                    // anything is removed, then removed by object, so removing one
                                    // does not shift the index of another.
                                    List<Comment> selected = new ArrayList<Comment>();
                                    for (int i = 0; i < list.size(); i++) {
                                        selected.add(comments.get(list.get(i)));
                                    }
                                    comments.removeAll(selected);
                                    adapter.setData(comments);
                                    // Leaving selection mode clears the selection map, whose
                                    // indexes no longer match the shortened list.
                                    exitEditMode();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Opens the confirm dialog with its title, message and button texts. Its result returns under
     * requestCodeLogin, and only the confirm result leads on to LoginActivity.
     */
    public void confirmLogin() {
        Intent intent = new Intent();
        intent.setClass(this, ConfirmDialogActivity.class);
        intent.putExtra("confirm", "您还没有登录哦~请先登录…");
        intent.putExtra("title", "登录提示");
        intent.putExtra("commit", "立即登录");
        intent.putExtra("cancel", "我再看看");
        startActivityForResult(intent, requestCodeLogin);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CONFIRM is the confirm dialog's result for the commit button. Only then is the login screen
        // opened.
        if (requestCode == requestCodeLogin && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        } else if (requestCode == PianDanCommentActivity.requestCodeSend) {
            // RESULT_COMMENT_SENT carries the newly sent comment. It is put at the top of the list.
            if (resultCode == CommentSend.RESULT_COMMENT_SENT) {
                Comment comment = (Comment) data.getSerializableExtra("comment");
                if (comment != null) {
                    comments.add(0, comment);
                    adapter.setData(comments);
                    adapter.notifyDataSetChanged();
                }

            }
        } else if(requestCode==requestCodeDetail){
            // Result 3 from the detail screen carries replay_count, the number of replies added
            // there. A count of 0 leaves the list untouched.
            if(resultCode==3){
                int count=data.getIntExtra("replay_count",0);
                if(count!=0) {
                    // reply_num is stored as a string, so it is parsed, increased and written
                    // back. For example, "4" plus a count of 2 becomes "6".
                    int replyNum = Integer.parseInt(comments.get(selectedPosition).getReply_num());
                    replyNum += count;
                    comments.get(selectedPosition).setReply_num(replyNum + "");
                    adapter.setData(comments);
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * With no user, the login prompt is shown. Without a data connection, nothing happens.
     * Otherwise CommentSend opens for this sheet with comment type "sheet", and a statistics event
     * is logged; the new comment comes back under requestCodeSend.
     */
    private void sendComment(){
        if (DongManApplication.currentUser == null) {
            confirmLogin();
        } else if(NetworkUtil.dataConnected(this)){
            Intent intent = new Intent();
            intent.setClass(this,CommentSend.class);
            intent.putExtra("mid",sheetId);
            intent.putExtra("comment_type","sheet");
            startActivityForResult(intent, requestCodeSend);
            StatService.onEvent(this, "count_comment_like_replay_spea", "评论中的发言点击统计", 1);
        }
    }

    /**
     * Floats a "+1" or "-1" text up from view v. It starts at the view's horizontal center, 200px
     * above its top, and rises 200px more. For example, a view at screen x=100 and y=500 with
     * width 40 gives startX 120, startY 300 and endY 100.
     */
    public void anmi_float(View v,int type){
        animationLayout.setVisibility(View.VISIBLE);
        int[] start_location = new int[2];
        v.getLocationOnScreen(start_location);
        int startX=start_location[0]+v.getWidth()/2;
        int startY = start_location[1]-200;
        int endX=startX;
        int endY=startY-200;
        final TextView img_flying=new TextView(this);
        AnimationSet animationSet=new AnimationSet(true);
        TranslateAnimation translateAnimation=new TranslateAnimation(startX,endX,startY,endY);
        AlphaAnimation alphaAnimation=new AlphaAnimation(1.0f,0.3f);
        // Grows to three times its size around its own center while fading to 0.3 alpha, all over
        // 1500 ms.
        ScaleAnimation scalehiddenAnimation=new ScaleAnimation(1.0f,3.0f,1.0f,3.0f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scalehiddenAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(1500);
        // fillAfter keeps the text at its end position and size until it is removed in
        // onAnimationEnd.
        animationSet.setFillAfter(true);
        img_flying.setTextColor(Color.parseColor("#FFA859"));
        if(type==1){
            img_flying.setText("+1");
        }else{
            img_flying.setText("-1");
        }
        animationLayout.addView(img_flying);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 动画结束后移除浮动文字
                Handler handler=new Handler();
                // Removal is posted through a Handler, so it runs after the animation callback
                // returns rather than during it.
                handler.post(new Runnable() {
                    public void run() {
                        animationLayout.removeView(img_flying);
                    }
                });
            }
        });
        img_flying.startAnimation(animationSet);
    }

    /**
     * Sends a praise toggle for one comment off the main thread and then updates that row. Flag
     * and type are passed straight into the query, and the uid comes from the current user, so the
     * task is only started when a user is logged in.
     */
    public class PraiseTask extends AsyncTask<String,Void,Integer> {

        private Context context;
        private TextView loveView;
        private TextView countView;
        private Comment comment;
        private int flag;
        private String type;
        private int position;

        public PraiseTask(Context context,Comment comment,int position,TextView loveView,TextView countView,int flag,String type){
            this.context=context;
            this.comment=comment;
            this.loveView=loveView;
            this.countView=countView;
            this.flag=flag ;
            this.type=type;
            this.position=position;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Returns the server's flag, or 0 when there is no connection, no JSON, or an IO or
            // JSON error. The request uses a 5000 ms timeout.
            if (NetworkUtil.dataConnected(context)) {
                try {
                    String url= AppConstants2.PRAISE_COMMENT_API_URL+"&id="+comment.getId()+"&uid="+DongManApplication.currentUser.getUid()+"&flag="+flag+"&type="+type;
                    JSONObject json= NetworkUtil.getJsonObject(url,null,5000);
                    if (json == null) {
                        return 0;
                    } else {
                        return json.optInt("flag");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(result!=null){
                loveView.setClickable(true);
            }
            // On 1, the row's praised state is flipped. An unpraised comment gets the support
            // drawable, is marked "1" and its good_num rises by one, for example "7" to "8", with
            // a "+1" float. A praised comment reverses each step with "-1".
            if(result==1){
                // The drawables are loaded and bounded before each use, because
                // setCompoundDrawables draws with the bounds already set on the drawable.
                loadSupportDrawables();
                if(!adapter.getIsPraised().get(position)){
                    loveView.setCompoundDrawables(supportDrawable,null,null,null);
                    if(countView!=null)
                        countView.setText(comment.getGood_num()+"");
                    adapter.getIsPraised().put(position, true);
                    comments.get(position).setIsPraise("1");
                    comments.get(position).setGood_num(Integer.parseInt(comments.get(position).getGood_num())+1+"");
                    anmi_float(loveView, 1);
                }else{
                    loveView.setCompoundDrawables(supportDrawableSelected,null,null,null);
                    if(countView!=null)
                        countView.setText(comment.getGood_num()+"");
                    adapter.getIsPraised().put(position, false);
                    comments.get(position).setIsPraise("0");
                    comments.get(position).setGood_num(Integer.parseInt(comments.get(position).getGood_num())-1+"");
                    anmi_float(loveView,0);
                }
                adapter.notifyDataSetChanged();
            }else if(result==0){
                Toast.makeText(context,"失败",Toast.LENGTH_SHORT).show();
            }else if(result==-1){
                Toast.makeText(context,"参数有误",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each drawable's bounds are set to its minimum size. setCompoundDrawables does not size
     * drawables itself, so without bounds the icon would not be drawn at a usable size.
     */
    private void loadSupportDrawables(){
        supportDrawable=getResources().getDrawable(R.drawable.image_button_support);
        supportDrawable.setBounds(0, 0, supportDrawable.getMinimumWidth(),supportDrawable.getMinimumHeight());

        supportDrawableSelected=getResources().getDrawable(R.drawable.image_button_support_d);
        supportDrawableSelected.setBounds(0, 0, supportDrawableSelected.getMinimumWidth(),supportDrawableSelected.getMinimumHeight());
    }
}
