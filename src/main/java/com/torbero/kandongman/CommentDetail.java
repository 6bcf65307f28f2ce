/*
 * Shows one comment with its paged replies, and lets the user reply to it, praise it and open
 * authors' profiles. onCreate reads the comment id and starts LoadCommentsTask. Its background
 * step builds a paged request from commentId and lastId. Its result step either shows an error tip
 * or, on the first page, renders the header through showCommentDetail, then appends reply rows
 * built by createReplyItem. Pull-down resets lastId to "0" and reloads, pull-up fetches the next
 * page while the server reports one, and a successful send prepends the new reply through
 * addCommentView and counts it. sendResult hands the comment and the reply count back to the
 * caller when the user leaves, while the praised-user strip loads avatars lazily as it scrolls.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.chat.widget.PasteEditText;
import com.torbero.entity.Comment;
import com.torbero.entity.CommentSummary;
import com.torbero.entity.User2;
import com.torbero.kandongman.views.LoadingDialog;
import com.torbero.kandongman.views.PullToRefreshTopic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.CommentPraiseTask;
import unnamed.DisplayUtil;
import de.greenrobot.event.EventBus;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import unnamed.PostCommentTask;
import unnamed.ToastUtil;

/**
 * Fields are shared by the task callbacks and the click listeners; only fetchCommentJson runs off
 * the main thread.
 */
public class CommentDetail extends BaseActivity {
    private PullToRefreshTopic refreshLayout;
    private ScrollView scrollComments;
    private ViewGroup commentsContainer;
    private View topLayout;
    private PasteEditText commentEdit;
    private View sendButton;
    private LayoutInflater inflater;
    private View bottomLayout;
    /**
     * Sent with every list request and as the parent of posted replies, and preserved across
     * recreation by onSaveInstanceState.
     */
    private String commentId;
    /**
     * moduleId and module are read from the header JSON on a first-page load and stay null until
     * then; both are passed to PostCommentTask.
     */
    private String moduleId;
    private String lastId = "0"; // 默认从第一页开始加载，并且第一页要显示评论内容
    private String module;
    private String replyToUid; // 回复时点击的跟帖作者，回复时需要传递
    /**
     * Counts replies posted in this session; only a successful send raises it, and sendResult
     * returns it as replay_count.
     */
    private int replyCount = 0;
    private int reportedReplyCount = 0; // 已经通知调用者的回复数量
    /**
     * Mirrors have_next of the latest page received and gates the pull-up load.
     */
    private boolean hasNextPage;
    /**
     * Built from the header JSON, so it stays null until a first page succeeds; sendResult reports
     * nothing while it is null.
     */
    private Comment comment;
    private LoadingDialog loadingDialog;
    private TextView tipText;
    private InputMethodManager inputMethodManager;
    private RelativeLayout editLayout;
    private HorizontalScrollView praisedUsersScroll;
    private ViewGroup praisedUsersLayout;
    /**
     * Visible width of the praise strip in pixels, read when the strip is built; with
     * praiseItemWidth it decides which avatars count as on screen.
     */
    private int praisedScrollWidth;
    private int praiseItemWidth;
    /**
     * Index the next lazy avatar load starts from; showPraisedUsers resets it to 0 whenever the
     * strip is rebuilt.
     */
    private int praiseLoadIndex;
    /**
     * Request code that onActivityResult matches to recognise the login prompt's answer.
     */
    public static int LOGIN_REQUEST_CODE = 13;
    private ViewGroup animationLayout;
    /**
     * Praising users in server order; entry i corresponds to child i of praisedUsersLayout, which
     * loadPraisedUserAvatars relies on.
     */
    private ArrayList<User2> praiseUsers;
    private TextView praiseNumText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_detail);
        // A fresh launch takes the id from the starting intent; a recreated activity takes the
        // value stored by onSaveInstanceState.
        if (savedInstanceState == null) {
            commentId = getIntent().getStringExtra("comment_id");
        } else {
            commentId = savedInstanceState.getString("comment_id");
        }
        inflater = LayoutInflater.from(this);
        loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
        initViews();
        // The dialog stays up until handleCommentJson dismisses it, which it does first for a
        // normal page, an error flag or a null response alike.
        loadingDialog.show();
        new LoadCommentsTask().execute();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("comment_id", commentId);
        super.onSaveInstanceState(outState);
    }

    protected void initViews(){
        bottomLayout =findViewById(R.id.layout_bottom);
        tipText = (TextView) findViewById(R.id.txt_tip);
        animationLayout= (ViewGroup) findViewById(R.id.layout_animation);
        refreshLayout = (PullToRefreshTopic) findViewById(R.id.refresh_comments);
        scrollComments = (ScrollView) findViewById(R.id.scroll_comments);
        commentsContainer = (ViewGroup) findViewById(R.id.container_comments);
        commentEdit = (PasteEditText)findViewById(R.id.comment_message);
        editLayout = (RelativeLayout) findViewById(R.id.edittext_layout);
        sendButton = findViewById(R.id.bt_send);
        // The input bar starts in its normal background; the focus and click listeners below
        // switch it between normal and active.
        editLayout.setBackgroundResource(R.drawable.input_bar_bg_normal);
        editLayout.requestFocus();
        commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    editLayout.setBackgroundResource(R.drawable.input_bar_bg_active);
                }else{
                    editLayout.setBackgroundResource(R.drawable.input_bar_bg_normal);
                }
            }
        });
        // A click also marks the bar active, covering a tap on a box that already has focus and so
        // fires no focus change.
        commentEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editLayout.setBackgroundResource(R.drawable.input_bar_bg_active);
            }
        });
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard starts hidden; showKeyboard and hideKeyboard change it later.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users get the login prompt instead of a post.
                if (DongManApplication.currentUser == null) {
                    confirmLogin();
                } else {
                    String content = commentEdit.getText().toString().trim();
                    // The text is trimmed first, so input made only of whitespace is refused the
                    // same way as empty input.
                    if ("".equals(content)) {
                        Toast.makeText(CommentDetail.this, "请填写内容", Toast.LENGTH_SHORT).show();
                    } else {
                        // The reply is posted under commentId to replyToUid, where a null
                        // replyToUid means the top comment's author. The Handler is created here
                        // on the main thread, so its result callback can touch views.
                        new PostCommentTask(CommentDetail.this, module, moduleId, content, replyToUid, commentId,
                                new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        Comment comment = (Comment) msg.obj;
                                        // A null obj means no comment came back, and nothing on
                                        // screen or in the counters changes.
                                        if (comment != null) {
                                            if(module.equals("video")){
                                                StatService.onEvent(CommentDetail.this, "count_of_video_reply", "动画评论二级页面下点击回复次数", 1);

                                            }else {
                                                StatService.onEvent(CommentDetail.this, "count_of_cartoon_reply", "漫画评论二级页面下点击回复次数", 1);

                                            }
                                            // Resetting the target and the hint makes the next
                                            // reply default to the top author again.
                                            replyToUid = null;
                                            commentEdit.setText("");
                                            commentEdit.setHint("");
                                            // 回复数加1
                                            CommentDetail.this.comment.setReply_num("" + (Integer.parseInt(CommentDetail.this.comment.getReply_num()) + 1));
                                            // replyCount is kept for sendResult apart from the
                                            // comment's own reply_num; the line above raised
                                            // reply_num as a string, turning "4" into "5".
                                            replyCount += 1;
                                            // The new reply is shown at the top of the list
                                            // without reloading the page.
                                            addCommentView(comment);
                                            hideKeyboard();
                                            // Subscribers on the EventBus are told that a reply
                                            // was added.
                                            EventBus.getDefault().post(new CommentSummary("game_comment_refrash", 1));
                                            StatService.onEvent(CommentDetail.this, "count_success_speak_replay", "成功回复评论数统计", 1);
                                        }
                                    }
                                }).execute();
                    }
                }
            }
        });

        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so the caller receives it.
                sendResult();
                finish();
            }
        });

        refreshLayout.setOnHeaderRefreshListener(new PullToRefreshTopic.HeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshTopic view) {
                // After a one-second delay the header spinner closes and lastId goes back to "0".
                // The reload then re-renders the header and replaces every reply row instead of
                // appending.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.onHeaderRefreshComplete();
                        lastId="0";
                        new LoadCommentsTask().execute();
                    }
                }, 1000);
            }
        });

        refreshLayout.setOnFooterRefreshListener(new PullToRefreshTopic.FooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshTopic view) {
                // A page is loaded only when the previous one reported more; otherwise the footer
                // closes and the user is told this is the last page.
                if (hasNextPage) {
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.onFooterRefreshComplete();
                            // lastId still holds the cursor of the last page received, so this
                            // request appends the page after it.
                            new LoadCommentsTask().execute();
                        }
                    }, 500);
                } else {
                    refreshLayout.onFooterRefreshComplete();

                    Toast.makeText(CommentDetail.this, "已经是最后一页了", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 用户点击返回键时的处理
     */
    @Override
    public void onBackPressed() {
        // The result is set before the default back handling finishes the activity.
        sendResult();
        super.onBackPressed();
    }

    /**
     * 发送回执给调用者
     */
    private void sendResult(){
        // Nothing is reported until the header has loaded. Result 0 carries the comment and
        // replyCount, and result 3 replaces it when replies were added since the last report.
        if(comment!=null){
            Intent intent = new Intent();
            intent.putExtra("comment",comment);
            intent.putExtra("replay_count",replyCount);
            setResult(0,intent);
            // Example: after two replies the first exit reports 3 and sets reportedReplyCount to
            // 2; leaving again without a new reply reports 0.
            if(reportedReplyCount<replyCount){
                setResult(3,intent);
                reportedReplyCount = replyCount;
            }
        }
    }

    /**
     * 显示评论内容
     * 包含点赞，显示点赞用户等操作
     * @param json_comment
     */
    private void showCommentDetail(JSONObject json_comment){
        try {
            // Every getString or getJSON call here throws on a missing key, landing in the catch
            // below, which prints the trace and leaves the remaining header fields and the praise
            // strip unset.
            JSONObject json_user = json_comment.getJSONObject("from_user");
            ImageView icon_user = (ImageView) findViewById(R.id.icon_user);
            ImageLoader.getInstance().displayImage(json_user.getString("head_pic"),icon_user);
            int sex = json_user.optInt("sex");
            // sex indexes GENDER_AVATARS directly to choose the placeholder behind the loaded
            // avatar; optInt yields 0 when the key is absent.
            icon_user.setBackgroundResource(AppConstants.GENDER_AVATARS[sex]);
            comment = new Comment();
            comment.setId(json_comment.getString("id"));
            comment.setGood_num(json_comment.getString("good_num"));
            // is_praise arrives as a string, and only "1" counts as praised.
            comment.setIs_praise("1".equals(json_comment.getString("is_praise")));
            comment.setReply_num(json_comment.getString("reply_num"));
            topLayout = findViewById(R.id.layout_top);
            TextView user_name = (TextView) topLayout.findViewById(R.id.user_name);
            TextView comment_content = (TextView) topLayout.findViewById(R.id.comment_content);
            TextView comment_time = (TextView) topLayout.findViewById(R.id.comment_time);
            praiseNumText = (TextView) topLayout.findViewById(R.id.praise_num);
            user_name.setText(json_user.getString("nickname"));
            comment_content.setText(json_comment.getString("content"));
            comment_time.setText(json_comment.getString("create_time"));
            praiseNumText.setText(comment.getGood_num());
            // module and moduleId feed PostCommentTask and the statistics events: "video" selects
            // the animation counters, and any other value selects the comic ones.
            moduleId = json_comment.getString("mid");
            module = json_comment.getString("module");
            if(module.equals("video")){
                StatService.onEvent(CommentDetail.this, "video_comment_detail", "动画点开评论详情的次数", 1);
            }else {
                StatService.onEvent(CommentDetail.this, "cartoon_comment_detail", "漫画点开评论详情的次数", 1);
            }
            // 点击后回复楼主
            topLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target changes only while the box is empty, so text already typed for
                    // another user is not redirected.
                    if("".equals(commentEdit.getText().toString())) {
                        replyToUid = null; // 楼主的uid是空
                        commentEdit.setHint("回复楼主：");
                        commentEdit.requestFocus();
                        showKeyboard();
                    }

                }
            });
            final ImageView bt_praise = (ImageView) topLayout.findViewById(R.id.praise_pic);
            // The icon reflects the praise state received from the server.
            bt_praise.setImageResource(comment.getIs_praise() ?
                    R.drawable.content_pro_hover : R.drawable.content_pro_default);
            findViewById(R.id.layout_praise).setOnClickListener(new View.OnClickListener() {
                // lastClickTime belongs to this listener instance and starts at 0, so the first
                // tap always passes the one-second gate.
                long lastClickTime;
                @Override
                public void onClick(View v) {
                    if(DongManApplication.currentUser==null){
                        confirmLogin();
                    }else {
                        long time = System.currentTimeMillis();
                        if ((time - lastClickTime) > 1000) { // 1秒内只允许点一次
                            lastClickTime = time;

                            // The current state chooses the action: praised means cancel (type 2,
                            // a "-1" label), otherwise praise (type 1, a "+1" label). The icon and
                            // count views go to CommentPraiseTask along with the comment.
                            if (comment.getIs_praise()) {
                                anmi_float(bt_praise, 2);
                                // 取消点赞
                                new CommentPraiseTask(CommentDetail.this, comment, bt_praise, praiseNumText, 2, "good")
                                        .execute();

                            } else {
                                anmi_float(bt_praise, 1);
                                // 点赞
                                new CommentPraiseTask(CommentDetail.this, comment, bt_praise, praiseNumText, 1, "good")
                                        .execute();

                            }
                        }
                    }
                }
            });

            // user icon on click
            icon_user.setTag(json_user.getString("uid"));
            // The author's uid in the tag tells userClickListener which profile to open.
            icon_user.setOnClickListener(userClickListener);

            // A missing praise_users key throws here, so showPraisedUsers is skipped through the
            // catch.
            JSONArray praise_users = json_comment.getJSONArray("praise_users");
            praiseUsers = new ArrayList<>();
            for(int i=0;i<praise_users.length();i++){
                User2 user = new User2();
                JSONObject item_user = praise_users.getJSONObject(i);
                user.setUid(item_user.getString("uid"));
                user.setName(item_user.getString("nickname"));
                user.setImage(item_user.getString("head_pic"));
                user.setSex(item_user.optString("sex"));
                // getString throws for an entry without superscript, which abandons the rest of
                // the list and skips the strip.
                user.setSuperscript(item_user.getString("superscript"));
                praiseUsers.add(user);
            }

            // Called on every first-page load, so a pull-down refresh rebuilds the strip.
            showPraisedUsers();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPraisedUsers(){
        // 显示点赞的用户头像
        praiseLoadIndex=0;
        // A null or empty list hides the whole strip.
        if (praiseUsers == null||praiseUsers.size()<=0) {
            findViewById(R.id.linear_online).setVisibility(View.GONE);
        }else{
            findViewById(R.id.linear_online).setVisibility(View.VISIBLE);
            // A tap needs a data connection, otherwise only a toast appears. flag 1 is always
            // passed here, unlike userClickListener, which passes 2 for the current user.
            View.OnClickListener itemListener=new View.OnClickListener() {
                @Override
                public void onClick(View v) {///点击调到用户主页
                    if(NetworkUtil.dataConnected(CommentDetail.this)) {
                        User2 user = (User2) v.getTag();
                        Intent intent = new Intent();
                        intent.setClass(CommentDetail.this,PersonalActivity.class);
                        intent.putExtra("flag", 1);
                        intent.putExtra("uid", user.getUid());
                        startActivity(intent);
                    }else {
                        ToastUtil.makeText(CommentDetail.this,getResources().getString(R.string.no_network),Toast.LENGTH_SHORT).show();
                    }
                }
            };
            LayoutInflater inflater = getLayoutInflater();
            View item;
            ImageView img;
            ImageView initial;
            praisedUsersScroll=(HorizontalScrollView)findViewById(R.id.scroll_praisedUser);
            praisedUsersLayout = (ViewGroup) findViewById(R.id.layout_praisedUser);
            // Each item is taken as 44dp wide; converting it to pixels makes it comparable with
            // getWidth and getScrollX.
            praiseItemWidth= DisplayUtil.dip2px(this,44);
            praisedScrollWidth=praisedUsersScroll.getWidth();
            // Clearing first keeps a refresh from stacking a second copy of every avatar.
            praisedUsersLayout.removeAllViews();
            for (User2 user : praiseUsers){
                item = inflater.inflate(R.layout.item_watch_user, null);
                img= (ImageView)item.findViewById(R.id.item_img);
                initial= (ImageView)item.findViewById(R.id.initial);
                // An empty superscript hides the badge; any other value is loaded into it as an
                // image.
                if (user.getSuperscript().equals("")){
                    initial.setVisibility(View.GONE);
                }else{
                    initial.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(user.getSuperscript(),initial);
                }
                // Only the placeholder by sex is set now; the avatar image itself is requested
                // later by loadPraisedUserAvatars.
                img.setBackgroundResource(AppConstants.GENDER_AVATARS[user.getSex()]);
                // The user in the tag gives itemListener the uid to open.
                item.setTag(user);
                item.setOnClickListener(itemListener);
                praisedUsersLayout.addView(item);
            }

            // Lazy loading follows scrolling: each finger lift starts a polling loop that loads
            // newly visible avatars once the strip stops moving.
            praisedUsersScroll.setOnTouchListener(new View.OnTouchListener() {
                private int lastScrollX  = 0;
                // Every 10ms after a lift, scrollX is compared with the last read: while it
                // changes, the new value is stored and another poll is queued, and when two reads
                // match the strip has stopped and avatars load. Reads of 300, 450, 450 trigger the
                // load on the third poll.
                Handler handler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        //当前停止状态
                        //如果和  上一个间隔时间的 值一样  说明已经停止了   不一样 说明还在滚动
                        if (lastScrollX != praisedUsersScroll.getScrollX()) {
                            handler.sendMessageDelayed(handler.obtainMessage(0), 10);
                            lastScrollX = praisedUsersScroll.getScrollX();
                        } else {
                            loadPraisedUserAvatars();
                        }
                    }
                };

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the finger lift starts polling; returning false leaves the scrolling
                    // itself to the HorizontalScrollView.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        handler.sendMessageDelayed(handler.obtainMessage(0), 10);
                    }
                    return false;
                }
            });
            // The first call covers the avatars visible before any scroll.
            loadPraisedUserAvatars();
        }
    }

    /** 加载点赞用户头像 */
    private void loadPraisedUserAvatars(){
        // The walk starts at praiseLoadIndex and stops at the first item whose left edge, i times
        // praiseItemWidth minus scrollX, lies past the strip width, storing that index for the
        // next call. If no item lies past the edge, praiseLoadIndex keeps its previous value.
        int start_x = praisedUsersScroll.getScrollX();
        ImageView img;
        int count=0;
        for(int i=praiseLoadIndex;i<praiseUsers.size();i++){
            // With 132px items, a 1080px strip and scrollX 0, items 0 to 8 load (8 x 132 = 1056)
            // and item 9 (1188) stops the walk and is stored.
            if(praiseItemWidth*i - start_x>praisedScrollWidth){
                praiseLoadIndex=i;
                break;
            }
            img = (ImageView) praisedUsersLayout.getChildAt(i).findViewById(R.id.item_img);
            // Only images whose tag is null get an image request.
            if(img.getTag()==null){
                User2 user = praiseUsers.get(i);
                ImageLoader.getInstance().displayImage(user.getImage(),img);
                count++;
            }
        }
    }

    /**
     * An exception before inflation returns null, which handleCommentJson skips; an exception
     * after inflation returns the partly filled view.
     */
    private View createReplyItem(JSONObject json_item){
        View view = null;
        try {
            JSONObject from_user = json_item.getJSONObject("from_user");
            User2 user = new User2();
            user.setUid(from_user.getString("uid"));
            user.setName(from_user.getString("nickname"));
            user.setImage(from_user.getString("head_pic"));
            user.setSex(from_user.optString("sex"));
            // optString is used for superscript here, so a reply without it still renders, unlike
            // the praise list, which uses getString.
            user.setSuperscript(from_user.optString("superscript"));

            view = inflater.inflate(R.layout.item_comment_detail,null);
            ImageView icon_user = (ImageView) view.findViewById(R.id.icon_user);
            TextView user_name = (TextView) view.findViewById(R.id.user_name);
            TextView comment_content = (TextView) view.findViewById(R.id.comment_content);
            TextView comment_time = (TextView) view.findViewById(R.id.comment_time);

            icon_user.setBackgroundResource(AppConstants.GENDER_AVATARS[user.getSex()]);
            ImageLoader.getInstance().displayImage(user.getImage(),icon_user);
            user_name.setText(user.getName());
            String content = json_item.getString("content");

            String to_user_name = null;
            // With to_user present, the text becomes an orange @nickname followed by the grey
            // content. Both parts are HTML-escaped before Html.fromHtml, so user text is shown
            // literally instead of being read as markup.
            if(json_item.has("to_user")){
                to_user_name= json_item.getJSONObject("to_user").getString("nickname");
            }
            if(to_user_name==null){
                comment_content.setText(content); // 没有回复人的时候直接显示内容即可
            }else{
                comment_content.setText(Html.fromHtml("<font color='#ffa859'>@"+TextUtils.htmlEncode(to_user_name)+"</font> <font color='#959595'>"+TextUtils.htmlEncode(content)+"</font>"));
            }

            comment_time.setText(json_item.getString("create_time"));
            view.setTag(user); // 点击回复用户的时候需要用到uid

            // The uid tag on the icon opens the author's profile through userClickListener.
            icon_user.setTag(user.getUid());
            icon_user.setOnClickListener(userClickListener);
            // Tapping the row makes its author the reply target.
            view.setOnClickListener(replyClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /** 点击跟帖时回复该跟帖的作者 */
    private View.OnClickListener replyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the header click, this sets the target and focus but does not call
            // showKeyboard.
            User2 user = (User2) v.getTag();
            if("".equals(commentEdit.getText().toString())) {
                replyToUid = user.getUid();
                commentEdit.setHint("回复" + user.getName() + "：");
                commentEdit.requestFocus();
            }
        }
    };

    private View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view without a uid tag is ignored. flag 2 opens the current user's own profile and
            // flag 1 any other profile, which means every profile when logged out.
            String uid = (String) v.getTag();
            if(uid!=null){
                Intent intent = new Intent();
                intent.setClass(CommentDetail.this,PersonalActivity.class);
                if (DongManApplication.currentUser!=null){
                    if (uid.equals(DongManApplication.currentUser.getUid())){
                        intent.putExtra("flag", 2);
                    }else{
                        intent.putExtra("flag", 1);
                    }
                }else{
                    intent.putExtra("flag", 1);
                }

                intent.putExtra("uid", uid);
                startActivity(intent);
            }
        }
    };

    /**
     * Renders a just-posted reply from the Comment returned by PostCommentTask rather than from
     * JSON, with the same layout and listeners as createReplyItem. An exception is printed and the
     * partly built view, or null, is returned.
     */
    private View addCommentView(Comment comment) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.item_comment_detail,null);
            ImageView icon_user = (ImageView) view.findViewById(R.id.icon_user);
            ImageView user_initial= (ImageView) view.findViewById(R.id.user_initial);
            TextView user_name = (TextView) view.findViewById(R.id.user_name);
            TextView comment_content = (TextView) view.findViewById(R.id.comment_content);
            TextView comment_time = (TextView) view.findViewById(R.id.comment_time);

            User2 user = new User2();
            // A User2 is rebuilt from from_user so that replyClickListener can read the uid and
            // name from the row's tag.
            user.setUid(comment.getFrom_user().getUid());
            user.setName(comment.getFrom_user().getName());
            user.setImage(comment.getFrom_user().getImage());
            user.setSuperscript(comment.getFrom_user().getSuperscript());
            ImageLoader.getInstance().displayImage(user.getImage(), icon_user);
            ImageLoader.getInstance().displayImage(user.getSuperscript(),user_initial);
            icon_user.setBackgroundResource(AppConstants.GENDER_AVATARS[comment.getFrom_user().getSex()]);
            user_name.setText(user.getName());
            comment_content.setText(comment.getContent());
            comment_time.setText(comment.getCreate_time());

            if(comment.getTo_user()==null){
                comment_content.setText(comment.getContent()); // 没有回复人的时候直接显示内容即可
            }else{
                comment_content.setText(Html.fromHtml("<font color='#ffa859'>@"+TextUtils.htmlEncode(comment.getTo_user().getName())+"</font> <font color='#959595'>"+ TextUtils.htmlEncode(comment.getContent()) +"</font>"));
            }

            icon_user.setTag(comment.getFrom_user().getUid());
            icon_user.setOnClickListener(userClickListener);
            view.setTag(user); // 点击回复用户的时候需要用到uid
            view.setOnClickListener(replyClickListener);

            // Inserting at index 0 and scrolling to the top put the new reply first and on screen;
            // pages loaded later still append below it.
            commentsContainer.addView(view,0);
            scrollComments.scrollTo(0,0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    // 点赞弹飞效果
    public void anmi_float(View v,int type){
        // The overlay layer is made visible so the floating label can be drawn over the screen.
        animationLayout.setVisibility(View.VISIBLE);
        int[] from_location = new int[2];
        v.getLocationOnScreen(from_location);
        // The start point is the horizontal centre of v, 200px above its top on screen, and the
        // end point is 200px higher still. For v at (100, 800) and 40px wide, this gives (120,
        // 600) to (120, 400). These screen values are passed to TranslateAnimation as offsets from
        // the label's place in animationLayout.
        int from_x=from_location[0]+v.getWidth()/2;
        int from_y=from_location[1]-200;
        int to_x=from_x;
        int to_y=from_y-200;

        AnimationSet animationSet=new AnimationSet(true);
        Animation translateAnimation=new TranslateAnimation(from_x, to_x, from_y, to_y);
        Animation alphaAnimation=new AlphaAnimation(1f, 0.3f);
        // The label grows to three times its size around its own centre while fading to 30% over
        // 1.5s; fillAfter holds the last frame until the label is removed.
        Animation scaleAnimation=new ScaleAnimation(1.0f, 3.0f, 1.0f, 3.0f,
                Animation.RELATIVE_TO_SELF,0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(1500);
        animationSet.setFillAfter(true);
        final TextView img_flying=new TextView(this);
        img_flying.setTextColor(Color.parseColor("#FFA859"));
        if (type==1){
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
                // The removal is posted so it runs after onAnimationEnd returns; each tap adds its
                // own label and later removes it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        animationLayout.removeView(img_flying);
                    }
                });
            }
        });
        img_flying.startAnimation(animationSet);
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        // This is skipped when the window mode equals STATE_HIDDEN or when nothing has focus,
        // because the window token comes from the focused view.
        if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 显示软键盘
     */
    private void showKeyboard() {
        // A focused view is required; the header click calls requestFocus on the edit box just
        // before this.
        if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
            if (getCurrentFocus() != null)
                inputMethodManager.showSoftInput(commentEdit, InputMethodManager.SHOW_FORCED);
        }
    }


    /** 未登录时的登录提示 */
    public void confirmLogin(){
        // The prompt is shown with the confirm, title and button texts, and its answer comes back
        // through onActivityResult under LOGIN_REQUEST_CODE.
        Intent intent=new Intent();
        intent.setClass(this,ConfirmDialogActivity.class);
        intent.putExtra("confirm","您还没有登录哦~请先登录…");
        intent.putExtra("title", "登录提示");
        intent.putExtra("commit", "立即登录");
        intent.putExtra("cancel", "我再看看");
        startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CONFIRM is the confirm dialog's result for choosing to log in. Any other result leaves the
        // user here.
        if(requestCode==LOGIN_REQUEST_CODE && resultCode==ConfirmDialogActivity.RESULT_CONFIRM){
            Intent intent =new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    class LoadCommentsTask extends AsyncTask<String, Void, JSONObject>{
        @Override
        protected JSONObject doInBackground(String... params) {
            // Runs off the main thread; the params are passed along, but fetchCommentJson does not
            // read them.
            return fetchCommentJson(params);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Runs on the main thread, so handleCommentJson can update views directly.
            handleCommentJson(json);
        }

        /**
         *  从服务器获取评论及回复列表
         *
         * @param params
         * @return JSONObject     直接返回服务器接口返回的json对象
         */
        protected JSONObject fetchCommentJson(String... params) {
        /*
        用户未登录时，uid设置为空字符串
        last_id为回复列表的起始位置，第一页从0开始，每页条数是list_num
        */
            String uid="";
            if (DongManApplication.currentUser!=null){
                uid=DongManApplication.currentUser.getUid();
            }
            // Each request asks for 10 replies after lastId, and the last_id in the response
            // becomes the next cursor.
            String url = AppConstants2.COMMENT_REPLY_LIST_API_URL
                    + "&uid=" +uid
                    + "&comment_id=" + commentId
                    + "&last_id=" + lastId
                    + "&list_num=10";
            JSONObject json = null;
            try {
                // Any exception leaves json null, which handleCommentJson treats as nothing to
                // show beyond dismissing the dialog.
                json = NetworkUtil.getJsonObject(url, null, 10000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        protected void handleCommentJson(JSONObject json) {
        /*
        计算服务器返回的数据，更新UI等工作
         */
            try {
                // The dialog is dismissed before any parsing, so it closes even when parsing then
                // throws.
                loadingDialog.dismiss();
                if(json!=null) {
                    String flag = json.getString("flag");
                    // Flag "-2" means the comment was deleted or does not exist, and "-1" means an
                    // invalid request; both hide the list and the input bar and show a tip
                    // instead.
                    if("-2".equals(flag)){
                        tipText.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                        bottomLayout.setVisibility(View.GONE);
                        tipText.setText("该评论已删除或不存在");
                    }else if("-1".equals(flag)){
                        tipText.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                        bottomLayout.setVisibility(View.GONE);
                        tipText.setText("无效请求");
                    }else {
                        // Only the first page renders the header and drops old rows, so a refresh
                        // replaces the list rather than duplicating it.
                        if (lastId.equals("0")) {
                            JSONObject json_comment = json.getJSONObject("comment");
                            CommentDetail.this.showCommentDetail(json_comment);
                            // 第一页删除所有已有的评论
                            commentsContainer.removeAllViews();
                        }
                        // The cursor and have_next are stored before the rows are added, so a
                        // later pull-up uses this page's last_id.
                        lastId = json.getString("last_id");
                        hasNextPage = json.getInt("have_next") == 1;

                        JSONArray list = json.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject json_item = list.getJSONObject(i);
                            View view = createReplyItem(json_item);
                            if (view != null) {
                                commentsContainer.addView(view);
                            }
                        }
                        // Once the server reports no next page, the footer is hidden; the pull-up
                        // listener still refuses further loads through hasNextPage.
                        if (!hasNextPage) {
                            refreshLayout.hideFooterView();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
