/*
 * Shows a chat group's photo-album feed in a pull-to-refresh list, with a header row of up to four
 * album covers and a comment bar for posting on feed entries. initData reads the group ids from
 * the hosting GroupManageActivity and shows a loading dialog. If a user is logged in, it starts
 * AlbumLoadTask, which fetches and parses the feed in the background, stores paging and album
 * state in fields, and hands the posts to showAlbums on the UI thread. Adapter callbacks route
 * into show_comments, which records the target post, its comment list view and an optional reply
 * target in fields. The send button reads those fields into a CommentTask, which posts the
 * comment, puts it at the front of the post's list and sends a group chat notice. initData needs
 * onCreateView to have run first, because onCreateView is where activity is captured.
 */
package com.torbero.kandongman.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.chat.adapter.CommentAdapter;
import com.torbero.entity.Album;
import com.torbero.entity.AlbumImage;
import com.torbero.entity.Post;
import com.torbero.entity.User2;
import com.torbero.entity.Comment2;
import com.torbero.kandongman.BaseFragment;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.AlbumAdapter;
import com.torbero.kandongman.group.AlbumAllActivity;
import com.torbero.kandongman.group.AlbumCreateActivity;
import com.torbero.kandongman.group.AlbumDetailActivity;
import com.torbero.kandongman.group.AlbumUploadActivity;
import com.torbero.kandongman.group.GroupAboutMe;
import com.torbero.kandongman.views.LoadingDialog;
import com.sina.weibo.sdk.utils.LogUtil;

import io.vov.vitamio.utils.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.PopupHelper;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.AlbumPraiseTask;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Lint's ValidFragment check is suppressed for this class. The view tree is built once and kept in
 * rootView, and all load and comment state lives in the instance fields below.
 */
@SuppressLint("ValidFragment")
public class GroupPhotoAlbumFragment extends BaseFragment implements View.OnClickListener {
    //    页面跳转的请求码
    private static final int listRequestCode = 1;//上传图片
    /**
     * Request code used when an album in the header row opens its detail screen through
     * albumClickListener.
     */
    public static final int albumDetailRequestCode = 2;//相册详情
    /**
     * Host activity, captured in onCreateView. initData, both tasks and every click handler
     * dereference it, so none of them may run before the view has been created.
     */
    private Activity activity;
    /**
     * Inflated only on the first onCreateView call and reused afterwards, so the list, header,
     * footer and adapter survive when the fragment's view is recreated.
     */
    private View rootView;
    /* --------------上拉加载，下滑刷新的图片列表------------------ */
    /**
     * 下滑刷新的图片列表
     */
    private PullToRefreshListView listRefresh;
    /**
     * 相册列表数据
     */
    private ArrayList<Post> albumItems;
    /**
     * Comment list view of the feed entry currently being commented on. The adapter callback
     * supplies it, and the send button passes it to CommentTask, whose adapter gets the new
     * comment.
     */
    private ListView listComment;
    /**
     * Overwritten from the response's have_next flag on every load. lastId is advanced only while
     * this is true.
     */
    private boolean haveNextPage = true;
    //    是否有新的图册
    private boolean hasNewAlbumFeed = false;
    /**
     * Created in initData before the login check. It is attached to the list only in showAlbums,
     * when the first non-empty page arrives.
     */
    private AlbumAdapter albumAdapter;
    //分页加载时记录的last_id
    private int lastId;

    //    本页上方的四个相册
    private LinearLayout albumContainer;
    /**
     * Header-row albums, replaced with a fresh list on every load, later pages included.
     * showAlbums renders at most the first four.
     */
    private List<Album> albums;
    /**
     * Set only when a response carries a top-level album object, and otherwise kept from the
     * previous load. While it is null, the upload item in the popup just closes the popup.
     */
    private Album albumInfo;
    /**
     * Taken from album_count when present and shown as the number in the 全部相册 label on each first
     * page.
     */
    private int albumCount;

    //    加载中的对话框
    private LoadingDialog loadingDialog;

    //数据加载的异步线程
    private AlbumLoadTask loadTask;

    //    环信群组名
    private String hxGroupName;
    /**
     * Preferred key for feed requests. When it is null or empty, loadAlbums asks by hxGroupName
     * instead.
     */
    private String ourGroupId;//群组id
    //    添加按钮
    private ImageView addButton;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.d("tah","==============onCreate");
    }

    /**
     * The first call inflates and wires everything. Later calls first detach the kept rootView
     * from its old parent, because a View may have only one parent and the container would refuse
     * to add it while it is still attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reassigned on every call so that handlers and tasks use the current host.
        activity = getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_groupphotoalbum, null);
            // initViews must run first because initFooter and initHeader add views to listRefresh.
            // setListeners must come after all three because it uses sendButton and addButton.
            initViews(rootView);
            initFooter();
            initHeader();
            setListeners();
        }else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        Log.d("tah","==============onCreateView");
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only logs; visibility changes do not start or stop loading here.
        Log.d("tah","==============setUserVisibleHint");
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Looks up the list, the comment bar, its input and send button, and the floating add button.
     * The comment-bar fields are declared near the comment methods further down.
     */
    private void initViews(View view){
        listRefresh = (PullToRefreshListView) view.findViewById(R.id.list_refresh);
        commentLayout = (LinearLayout) view.findViewById(R.id.linear_comment);
        commentInput = (EditText) view.findViewById(R.id.comment_content);
        sendButton = (TextView) view.findViewById(R.id.comment_send);
        addButton=(ImageView) view.findViewById(R.id.iv_groupphotoalbum_add);
    }

    /**
     * 初始化header
     */
    private View headerView;
    private RelativeLayout aboutMeLayout;
    private TextView allPhotoText;
    /**
     * Adds the header as a list header so it scrolls with the feed. The all-albums text and the
     * about-me row both route to this fragment's onClick.
     */
    private void initHeader(){
        headerView= LayoutInflater.from(activity).inflate(R.layout.view_groupphotoalbum_header,null);
        // Added here, well before showAlbums sets the adapter. Older Android versions accept
        // ListView header views only before an adapter is set.
        listRefresh.getRefreshableView().addHeaderView(headerView);
        allPhotoText=(TextView) headerView.findViewById(R.id.tv_groupphotoalbum_allphoto);
        aboutMeLayout= (RelativeLayout) headerView.findViewById(R.id.rl_grouptotalbum_aboutme);
        albumContainer = (LinearLayout) headerView.findViewById(R.id.ll_groupphotoalbum_container);
        allPhotoText.setOnClickListener(this);
        aboutMeLayout.setOnClickListener(this);
    }

    /**
     * 下滑刷新中的刷新等待状态
     */
    private View footerView;
    /**
     * Adds the loading footer hidden and not selectable (null data, false). showAlbums hides it
     * again after every load.
     */
    private void initFooter(){
        footerView=LayoutInflater.from(activity).inflate(R.layout.refresh_footer_loading,null);
        footerView.setVisibility(View.GONE);
        listRefresh.getRefreshableView().addFooterView(footerView,null,false);
    }

    /**
     * 发表图片，创建相册监听器注册
     */
    private View popupView;
    private PopupWindow popupWindow;
    private TextView createAlbumText,uploadPhotoText;
    /*初始化添加按钮弹出popupwindow*/
    private void showPopup(View parent) {
        if (popupWindow == null) {
            popupView = LayoutInflater.from(activity).inflate(R.layout.view_photoalbum, null);
            createAlbumText = (TextView) popupView.findViewById(R.id.tv_createalbum);
            uploadPhotoText = (TextView) popupView.findViewById(R.id.tv_uploadphoto);
            uploadPhotoText.setOnClickListener(this);
            createAlbumText.setOnClickListener(this);
            // PopupHelper creates the window anchored to the add button with fixed offsets. The
            // size is then set to a third of the screen width on both sides; for example, a width
            // of 1080 gives a 360 by 360 popup.
            popupWindow = PopupHelper.show(popupView, parent, parent.getLeft() - 56, parent.getTop() - 66);
            //     设置popupwindow的宽和高
            popupWindow.setWidth(AppConstants.screenWidth/3);
            popupWindow.setHeight(AppConstants.screenWidth/3);
        }
        // The offsets are measured from the bottom-right corner and use integer division before
        // multiplying. For a 90 by 90 button, x = 90/3*2 = 60 and y = 90/2*3 = 135.
        popupWindow.showAtLocation(parent, Gravity.BOTTOM|Gravity.RIGHT,
                parent.getWidth()/3*2,parent.getHeight()/2*3);
    }

    /**
     * 重新加载相册列表
     */
    private void reloadAlbums() {
        if (loadTask != null) {
            // A cancelled AsyncTask does not deliver onPostExecute, so an older response cannot be
            // appended after the reset below.
            loadTask.cancel(true);
        }
        lastId = 0;
        albumItems = null;
        loadTask = new AlbumLoadTask();
        loadTask.execute();
    }

    /**
     * 设置点击监听器
     */
    private void setListeners(){
        sendButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        // Pulling is disabled here, so the refresh listener below runs only if the mode is later
        // changed to allow it.
        listRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        listRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // When offline, the refresh indicator is closed at once and a no-network toast is
                // shown instead of loading.
                if (NetworkUtil.dataConnected(activity)) {
                    reloadAlbums();
                } else {
                    listRefresh.onRefreshComplete();
                    ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d("tah","==============onResume");
    }

    /**
     * Request code for the login confirmation dialog, matched in onActivityResult.
     */
    public static int loginRequestCode=130;
    //初始化群组id和群组名称，检查是否登录
    public void initData(){
        // Casts the host to GroupManageActivity, so the fragment works only inside that activity.
        ourGroupId = ((GroupManageActivity) activity).getOurGroupId();
        hxGroupName = ((GroupManageActivity) activity).getToChatUsername();
        //     相册加载的加载条
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        //        初始化相册列表的adapter和listener
        albumAdapter = new AlbumAdapter(activity, hxGroupName);
        // Without a logged-in user, no load starts, no adapter callbacks are set and
        // inputMethodManager stays unassigned. Only the login prompt opens.
        if (DongManApplication.currentUser == null) {
            loadingDialog.dismiss();
            confirmLogin();
        } else {
            loadTask = new AlbumLoadTask();
            loadTask.execute();
            inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Keeps the soft keyboard hidden when the window gains focus, so it appears only when
            // the comment input is tapped.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // The first overload opens a plain comment on a post and supplies its count view. The
            // second opens a reply to an existing comment and supplies no count view.
            albumAdapter.setOnShowCommentListener(new AlbumAdapter.OnCommentListener() {
                @Override
                public void showComment(Post albumItem, TextView txt_count, ListView list_comment) {
                    show_comments(albumItem, txt_count, list_comment);
                }

                @Override
                public void showComment(Post albumItem, ListView list_comment, Comment2 comment_album) {
                    show_comments(albumItem, list_comment, comment_album);
                }
            });
            // Each like tap goes through comment_zans, which starts a new AlbumPraiseTask with the
            // adapter's views and flag.
            albumAdapter.setOnZanListener(new AlbumAdapter.OnZanListener() {
                @Override
                public void zan(Post albumItem, ImageView bt_love, TextView txt_count, int flag) {
                    comment_zans(albumItem, bt_love, txt_count, flag);
                }
            });
        }
    }

    /**
     * 所有点击事件的监听处理
     * @param v
     */
    @Override
    public void onClick(View v) {
        // One dispatcher, keyed by view id, for the send button, the add button, the two header
        // entries and the two popup items.
        Intent intent;
        switch (v.getId()) {
            case R.id.comment_send:
                // Input is trimmed before the check, so "   " counts as empty: a toast appears and
                // no request is sent.
                if (commentInput.getText().toString().trim().equals("")) {
                    ToastUtil.makeText(activity, "请填写评论内容", Toast.LENGTH_LONG).show();
                } else {
                    // The task takes whatever show_comments last stored. In reply mode,
                    // commentCountView still holds the value from the last plain-comment call,
                    // because the reply overload does not touch it. The trimmed text is sent.
                    new CommentTask(commentTarget, commentCountView, listComment, commentInput.getText().toString().trim(), replyTo,hxGroupName).execute(new String[0]);
                }
                break;
            case R.id.iv_groupphotoalbum_add:
                showPopup(addButton);
                // Each tap is also counted as a Baidu StatService event.
                StatService.onEvent(activity, "count_of_add_group_photo", "团相册+号点击统计", 1);
                break;
            case R.id.rl_grouptotalbum_aboutme:
                intent = new Intent();
                intent.setClass(activity, GroupAboutMe.class);
                // Reads the logged-in user's uid, which is passed along with the group id to the
                // about-me screen.
                intent.putExtra("uid", DongManApplication.currentUser.getUid());
                intent.putExtra("group_id",ourGroupId);
                startActivity(intent);
                StatService.onEvent(activity, "count_groupphoto_about_me", "团相册与我相关点击", 1);
                break;
            case R.id.tv_groupphotoalbum_allphoto:
                intent = new Intent();
                intent.setClass(activity, AlbumAllActivity.class);
                intent.putExtra("group_id", ourGroupId);
                intent.putExtra("hx_group", hxGroupName);
                // Forwards the host's manage_album extra, with a default of false, so the album
                // screens receive the same management flag.
                intent.putExtra("manage_album", activity.getIntent().getBooleanExtra("manage_album", false));
                startActivity(intent);
                StatService.onEvent(activity, "count_of_all_group_photo", "团相册全部相册入口点击", 1);
                break;
            case R.id.tv_createalbum:
                // These two ids exist only inside the popup view, so popupWindow has been created
                // by the time they are clicked.
                popupWindow.dismiss();
                intent = new Intent();
                intent.setClass(activity, AlbumCreateActivity.class);
                intent.putExtra("group_id", ourGroupId);
                intent.putExtra("hx_group", hxGroupName);
                startActivity(intent);
                StatService.onEvent(activity, "count_of_photo_creat_upload", "团相册+号展开的新建相册", 1);
                break;
            case R.id.tv_uploadphoto:
                popupWindow.dismiss();
                // albumInfo comes from the last feed response. Without it there is no album id to
                // upload into, and the tap only closes the popup.
                if (albumInfo != null) {
                    intent = new Intent();
                    intent.setClass(activity, AlbumUploadActivity.class);
                    intent.putExtra("album_id", albumInfo.getId());
                    intent.putExtra("group_id", ourGroupId);
                    intent.putExtra("hx_group", hxGroupName);
                    startActivityForResult(intent, listRequestCode);
                    StatService.onEvent(activity, "count_of_photo_creat_upload", "团相册+号展开的上传图片", 1);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login screen is opened when the confirm dialog returns to this request code with
        // its confirm code RESULT_CONFIRM.
        if (requestCode == loginRequestCode && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
            Intent intent = new Intent();
            intent.setClass(activity, LoginActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Opens ConfirmDialogActivity with the message, title and both button labels as extras. Its
     * answer comes back to onActivityResult under loginRequestCode.
     */
    public void confirmLogin(){
        Intent intent=new Intent();
        intent.setClass(activity,ConfirmDialogActivity.class);
        intent.putExtra("confirm","您还没有登录哦~请先登录…");
        intent.putExtra("title","登录提示");
        intent.putExtra("commit", "立即登录");
        intent.putExtra("cancel","我再看看");
        startActivityForResult(intent,loginRequestCode);
    }

    /**
     * 相册列表的数据加载
     */
    class AlbumLoadTask extends AsyncTask{
        @Override
        protected Object doInBackground(Object[] params) {
            return loadAlbums(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showAlbums((ArrayList<Post>) o);
        }

        /**
         * Returns null when the request or parsing fails before the post list is created, and
         * otherwise a list that may be empty. It also refreshes haveNextPage, lastId,
         * hasNewAlbumFeed, albums, albumInfo and albumCount from the same response.
         */
        protected ArrayList<Post> loadAlbums(Object... params) {
            ArrayList<Post> list_albums = null;
            String url;
            // The group id is preferred. Only when ourGroupId is null or empty is the feed requested
            // by hx_group instead.
            if (ourGroupId != null && !ourGroupId.equals("")) {
                // Values are appended without encoding. For example, a uid of 7, group 12 and a
                // lastId of 0 give the base URL followed by &uid=7&group=12&last_id=0.
                url = AppConstants2.ALBUM_FEED_API_URL + "&uid=" + DongManApplication.currentUser.getUid() + "&group=" + ourGroupId + "&last_id=" + lastId;
            } else {
                url = AppConstants2.ALBUM_FEED_API_URL + "&uid=" + DongManApplication.currentUser.getUid() + "&hx_group=" + hxGroupName + "&last_id=" + lastId;
            }
            try {

                JSONObject json = NetworkUtil.getJsonObject(url, null, 5000);
                haveNextPage = json.getBoolean("have_next");
                // When have_next is false, lastId keeps its previous value instead of being read
                // from the response.
                if (haveNextPage) {
                    lastId = json.getInt("last_id");
                }
                hasNewAlbumFeed = json.getBoolean("albumFeedRelateI_new");
                // From here on, a parse error stops at the failing entry, but the posts already
                // added are still returned, because the return sits after the catch. A failure
                // before this line returns null.
                list_albums = new ArrayList<Post>();

                //加载相册封面
                albums = new ArrayList<Album>();
                JSONArray groupalbum = json.getJSONArray("albums");
                for (int i = 0; i < groupalbum.length(); i++) {
                    Album album = new Album();
                    JSONObject obj_album = groupalbum.getJSONObject(i);
                    album.setName(obj_album.optString("name"));
                    album.setId(obj_album.optString("id"));
                    album.setCover(obj_album.optString("cover"));
                    // A missing type gives optString's empty string, and parseInt then throws. The
                    // outer catch ends the whole parse at that point.
                    album.setType(Integer.parseInt(obj_album.optString("type")));
                    album.setGroup_id(obj_album.optString("group"));
                    albums.add(album);
                }

                JSONArray list = json.getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject json_album_item = list.getJSONObject(i);
                    Post albumItem = new Post();
                    // getString and getJSONArray fields are required and throw when missing, while
                    // opt fields fall back to an empty string or false.
                    albumItem.setCreate_time(json_album_item.getString("create_time"));
                    albumItem.setPraise_num(json_album_item.getString("praise_num"));
                    albumItem.setComment_num(json_album_item.getString("comment_num"));
                    albumItem.setIs_praised(json_album_item.optBoolean("is_praise"));
                    albumItem.setCont(json_album_item.optString("cont"));
                    //////////////////////////////
                    // imgs
                    //////////////////////////////
                    ArrayList<AlbumImage> imgs = new ArrayList<AlbumImage>();
                    // The list is attached before it is filled; since it is the same object, the
                    // pictures added below appear in the post.
                    albumItem.setImgs(imgs);
                    JSONArray list_pics = json_album_item.getJSONArray("pics");
                    for (int j = 0; j < list_pics.length(); j++) {
                        JSONObject json_pic = list_pics.getJSONObject(j);
                        AlbumImage img = new AlbumImage();
                        img.setId(json_pic.getString("id"));
                        img.setUrl_small(json_pic.getString("thumb"));
                        img.setUrl_big(json_pic.getString("pic"));
                        imgs.add(img);
                    }
                    //////////////////////////////
                    // 点赞用户列表
                    //////////////////////////////
                    ArrayList<User2> praise_users = new ArrayList<User2>();
                    // praise_users is required, and every entry needs a uid and head_pic, or
                    // parsing stops here.
                    JSONArray list_praise_users = json_album_item.getJSONArray("praise_users");
                    for (int index_praise_user = 0; index_praise_user < list_praise_users.length(); index_praise_user++) {
                        JSONObject json_praise_user = list_praise_users.getJSONObject(index_praise_user);
                        User2 p_user = new User2();
                        p_user.setUid(json_praise_user.getString("uid"));
                        p_user.setImage(json_praise_user.getString("head_pic"));
                        p_user.setName(json_praise_user.optString("nickname"));
                        p_user.setHx_username(json_praise_user.optString("hx_username"));
                        p_user.setSuperscript(json_praise_user.optString("superscript"));
                        p_user.setSex(json_praise_user.optString("sex"));
                        praise_users.add(p_user);
                    }
                    albumItem.setId(json_album_item.optString("id"));
                    albumItem.setPraise_users(praise_users);
                    //////////////////////////////
                    // 评论列表
                    //////////////////////////////
                    if (json_album_item.has("comment")) {
                        ArrayList<Comment2> comment_list = new ArrayList<Comment2>();
                        JSONArray json_array_comment = json_album_item.getJSONArray("comment");
                        for (int index_comment = 0; index_comment < json_array_comment.length(); index_comment++) {
                            JSONObject json_comment = json_array_comment.getJSONObject(index_comment);
                            Comment2 comment = new Comment2();
                            comment.setId(json_comment.optString("id"));
                            comment.setModule(json_comment.optString("module"));
                            comment.setMid(json_comment.optString("mid"));
                            comment.setContent(json_comment.optString("content"));
                            comment.setTo_uid(json_comment.optString("to_uid"));
                            comment.setFrom_uid(json_comment.optString("from_uid"));
                            comment.setCreate_time(json_comment.optString("create_time"));
                            if (json_comment.has("from_user")) {
                                JSONObject json_from_user = json_comment.getJSONObject("from_user");
                                User2 from_user = new User2();
                                from_user.setUid(json_from_user.optString("uid"));
                                from_user.setImage(json_from_user.optString("head_pic"));
                                from_user.setName(json_from_user.optString("nickname"));
                                from_user.setSuperscript(json_from_user.optString("superscript"));
                                from_user.setSex(json_from_user.optString("sex"));
                                comment.setFrom_user(from_user);
                            }
                            if (json_comment.has("to_user")) {
                                JSONObject json_to_user = json_comment.getJSONObject("to_user");
                                User2 to_user = new User2();
                                to_user.setUid(json_to_user.optString("uid"));
                                to_user.setImage(json_to_user.optString("head_pic"));
                                to_user.setName(json_to_user.optString("nickname"));
                                to_user.setSuperscript(json_to_user.optString("superscript"));
                                to_user.setSex(json_to_user.optString("sex"));
                                comment.setTo_user(to_user);
                            }
                            comment_list.add(comment);
                        }
                        albumItem.setComment_list(comment_list);
                    }
                    //////////////////////////////
                    // 相册
                    //////////////////////////////
                    Album album = new Album();
                    // The nested album object and all nine of its fields are required. Any missing
                    // field ends the parse.
                    JSONObject json_album = json_album_item.getJSONObject("album");
                    album.setId(json_album.getString("id"));
                    album.setName(json_album.getString("name"));
                    album.setGroup_id(json_album.getString("group"));
                    album.setCreate_time(json_album.getString("create_time"));
                    album.setUpdate_time(json_album.getString("update_time"));
                    album.setUid(json_album.getString("uid"));
                    album.setCover(json_album.getString("cover"));
                    album.setIntro(json_album.getString("intro"));
                    album.setPic_num(json_album.getInt("pic_num"));
                    albumItem.setAlbum(album);
                    //////////////////////////////
                    // 用户
                    //////////////////////////////
                    User2 user = new User2();
                    JSONObject json_user = json_album_item.getJSONObject("user");
                    // The poster's id is read from the id key, while the praise and comment users
                    // use uid.
                    user.setUid(json_user.getString("id"));
                    user.setName(json_user.getString("nickname"));
                    user.setImage(json_user.getString("head_pic"));
                    user.setSex(json_user.getString("sex"));
                    albumItem.setUser(user);
                    list_albums.add(albumItem);
                }
                // The top-level album is optional, and albumInfo is overwritten only when it is
                // present.
                if (json.has("album")) {
                    albumInfo = new Album();
                    JSONObject json_album = json.getJSONObject("album");
                    albumInfo.setId(json_album.getString("id"));
                    albumInfo.setName(json_album.getString("name"));
                    albumInfo.setGroup_id(json_album.getString("group"));
                    albumInfo.setCreate_time(json_album.getString("create_time"));
                    albumInfo.setUpdate_time(json_album.getString("update_time"));
                    albumInfo.setUid(json_album.getString("uid"));
                    albumInfo.setComment_num(json_album.getInt("comment_num"));
                    albumInfo.setCover(json_album.getString("cover"));
                    albumInfo.setPrase_num(json_album.getInt("prase_num"));
                    albumInfo.setIntro(json_album.getString("intro"));
                    albumInfo.setPic_num(json_album.getInt("pic_num"));
                }
                if (json.has("album_count")) {
                    albumCount = json.getInt("album_count");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list_albums;
        }

        /**
         * Runs on the UI thread. A null or empty result leaves the adapter's data untouched, but
         * the dialog, refresh indicator, footer and header row are still updated.
         */
        protected void showAlbums(ArrayList<Post> list_albums) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (hasNewAlbumFeed) {
            }
            if (list_albums != null) {
                if (list_albums.size() > 0) {
                    // A null albumItems marks a first page, either the initial load or one after
                    // reloadAlbums. For example, 10 posts on the first page and 10 on the next
                    // leave 20 items, and the combined list is passed to setData.
                    if (albumItems == null) {
                        // The adapter is attached only here, on the first non-empty page, which is
                        // why the list shows nothing until data arrives.
                        listRefresh.setAdapter(albumAdapter);
                        albumItems = list_albums;
                        allPhotoText.setText("全部相册(" + albumCount + ")");
                    } else {
                        albumItems.addAll(list_albums);
                    }
                    albumAdapter.setData(albumItems);
                }
            }

            listRefresh.onRefreshComplete();
            footerView.setVisibility(View.GONE);

//        加载前四个相册
            albumContainer.removeAllViews();
            if (activity != null) {
                // There are always four slots. Missing albums become invisible placeholder Views
                // so the row keeps four equal columns; with two albums, slots 0 and 1 show covers
                // and slots 2 and 3 stay blank.
                for (int i = 0; i < 4; i++) {
                    try {
                        LinearLayout linearLayout = new LinearLayout(activity);
                        // A width of 0 with weight 1 gives each column an equal quarter of the
                        // row.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setLayoutParams(params);
                        // Reads as i >= albums.size(), meaning there is no album for this slot.
                        if (albums == null || (i < albums.size() == false)) {
                            View view = new View(activity);
                            linearLayout.addView(view);
                            view.setVisibility(View.INVISIBLE);
                        } else {
                            ImageView imageView = new ImageView(activity);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            LinearLayout.LayoutParams ill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            ill.setMargins(4, 0, 4, 4);
                            imageView.setLayoutParams(ill);
                            // Universal Image Loader fetches the cover by URL and sets it on the
                            // view asynchronously.
                            ImageLoader.getInstance().displayImage(albums.get(i).getCover(), imageView);
                            TextView textView = new TextView(activity);
                            textView.setText(albums.get(i).getName());
                            LinearLayout.LayoutParams tll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tll.setMargins(0, 0, 0, 12);
                            tll.gravity = Gravity.CENTER_HORIZONTAL;
                            textView.setLayoutParams(tll);
                            // The Album is stored as the tag so albumClickListener can read it
                            // back. Only real album slots get the listener, so the tag is never
                            // null there.
                            linearLayout.setTag(albums.get(i));
                            linearLayout.addView(imageView);
                            linearLayout.addView(textView);
                            linearLayout.setOnClickListener(albumClickListener);
                        }
                        albumContainer.addView(linearLayout);
                    } catch (Exception ex) {

                    }
                }
            }

        }
    }
    //     点击某个相册的监听
    public View.OnClickListener albumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Album album = (Album) v.getTag();
            String album_id = album.getId();
            Intent intent = new Intent();
            intent.setClass(activity, AlbumDetailActivity.class);
            intent.putExtra("type", album.getType());
            intent.putExtra("hx_group", hxGroupName);
            intent.putExtra("manage_album", activity.getIntent().getBooleanExtra("manage_album", false));
            intent.putExtra("album_id", album_id);
            startActivityForResult(intent, albumDetailRequestCode);
        }
    };
    /*---------------------/*添加评论/-------------------*/
    private InputMethodManager inputMethodManager;
    private TextView commentCountView;
    private LinearLayout commentLayout;
    private EditText commentInput;
    private TextView sendButton;
    /**
     * Post that the next sent comment belongs to, set by either show_comments overload.
     */
    private Post commentTarget;
    /**
     * Comment being answered, or null for a plain comment. When set, CommentTask adds to_uid with
     * that comment's author.
     */
    private Comment2 replyTo;

    /*关闭评论*/
    public void hide_comment() {
        commentLayout.setVisibility(View.GONE);
        commentInput.setText("");
        hideKeyboard();
        addButton.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when the window's soft input mode equals the hidden state or when no view has
     * focus.
     */
    public void hideKeyboard() {
        // 隐藏软键盘
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (activity.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /*点赞*/
    public void comment_zans(Post albumItem, ImageView bt_love, TextView txt_count, int flag) {
        new AlbumPraiseTask(activity, albumItem, bt_love, txt_count, flag).execute(new String[0]);
    }

    /*显示评论*/
    public void show_comments(Post albumItem, TextView txt_count, ListView list_comment) {
        commentTarget = albumItem;
        listComment = list_comment;
        commentCountView = txt_count;
        replyTo = null;
        commentInput.setHint("");
        commentLayout.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);

    }

    /*显示评论*/
    public void show_comments(Post albumItem, ListView list_comment, Comment2 comment_album) {
        commentTarget = albumItem;
        listComment = list_comment;
        replyTo = comment_album;
        commentInput.setHint("回复:" + replyTo.getFrom_user().getName());
        commentLayout.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);
    }

    //    评论后存入Server
    public class CommentTask extends AsyncTask {

        private Post albumItem;
        private TextView countView;
        private String content;
        private Comment2 replyTo;
        private CommentAdapter commentAdapter;
        private ListView listComment;
        private String hxGroupName;


        public CommentTask(Post albumItem, TextView txt_count, ListView listview_comment, String content, Comment2 comment_album,String hx_group) {
            this.albumItem = albumItem;
            this.countView = txt_count;
            this.content = content;
            this.replyTo = comment_album;
            this.listComment = listview_comment;
            this.hxGroupName=hx_group;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The send button executes with an empty String array, so params is a String[] and the
            // cast holds.
            return postComment((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleCommentResult((JSONObject) o);
        }

        /**
         * Returns null when offline or on an IO or JSON error, and otherwise the server's JSON
         * reply.
         */
        protected JSONObject postComment(String... params) {
            JSONObject json = null;
            if (NetworkUtil.dataConnected(activity)) {
                try {
                    // Only the content is URL-encoded; for example, "a b" becomes "a+b". The post
                    // id and uid are appended as they are.
                    String url_comment_post = AppConstants2.ALBUM_COMMENT_API_URL + "&mid=" + albumItem.getId() + "&from_uid=" + DongManApplication.currentUser.getUid() + "&content=" + URLEncoder.encode(content);
                    if (replyTo != null) {
                        url_comment_post = url_comment_post + "&to_uid=" + replyTo.getFrom_uid();
                    }
                    LogUtil.e("地址：", "" + url_comment_post);
                    json = NetworkUtil.getJsonObject(url_comment_post, null, 5000);
                    if (json != null) {
                        // The StatService comment event is counted only when a reply came back.
                        StatService.onEvent(activity, "count_of_album_comment", "V相册评论次数", 1);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return json;
        }

        /**
         * Only flag 1 counts as success. Any other reply, or null, leaves the bar open with the
         * text in place and shows nothing.
         */
        protected void handleCommentResult(JSONObject json) {

            super.onPostExecute(json);
            if (json != null) {
                int flag = json.optInt("flag");
                if (flag == 1) {
                    //添加环信评论信息给群
                    if (countView != null) {
                        // The count is kept as a string, so "4" becomes "5". It must parse as an
                        // integer, and the change happens only when a count view was supplied.
                        albumItem.setComment_num("" + (Integer.parseInt(albumItem.getComment_num()) + 1));
                        countView.setText("" + albumItem.getComment_num());
                    }
                    List<Comment2> comment_list = albumItem.getComment_list();
                    try {
                        JSONObject json_comment = json.getJSONObject("data");
                        Comment2 comment = new Comment2();
                        comment.setId(json_comment.optString("id"));
                        comment.setModule(json_comment.optString("module"));
                        comment.setMid(json_comment.optString("mid"));
                        comment.setContent(json_comment.optString("content"));
                        comment.setTo_uid(json_comment.optString("to_uid"));
                        comment.setFrom_uid(json_comment.optString("from_uid"));
                        comment.setCreate_time(json_comment.optString("create_time"));
                        if (json_comment.has("from_user")) {
                            JSONObject json_from_user = json_comment.getJSONObject("from_user");
                            User2 from_user = new User2();
                            from_user.setUid(json_from_user.optString("uid"));
                            from_user.setImage(json_from_user.optString("head_pic"));
                            from_user.setName(json_from_user.optString("nickname"));
                            from_user.setSuperscript(json_from_user.optString("superscript"));
                            from_user.setSex(json_from_user.optString("sex"));
                            comment.setFrom_user(from_user);
                        }
                        if (json_comment.has("to_user")) {
                            JSONObject json_to_user = json_comment.getJSONObject("to_user");
                            User2 to_user = new User2();
                            to_user.setUid(json_to_user.optString("uid"));
                            to_user.setImage(json_to_user.optString("head_pic"));
                            to_user.setName(json_to_user.optString("nickname"));
                            to_user.setSuperscript(json_to_user.optString("superscript"));
                            to_user.setSex(json_to_user.optString("sex"));
                            comment.setTo_user(to_user);
                        }
                        // The new comment goes to the front of the post's list, so the newest
                        // comment shows first. A missing list is created and attached to the post.
                        if (comment_list == null) {
                            comment_list = new ArrayList<Comment2>();
                            comment_list.add(comment);
                            albumItem.setComment_list(comment_list);
                        } else {
                            if (comment_list.size() == 0) {
                                comment_list.add(comment);
                            } else {
                                comment_list.add(0, comment);
                            }
                        }
                        // The comment list view's adapter must be a CommentAdapter. It receives
                        // the updated list directly.
                        CommentAdapter adapter = (CommentAdapter) listComment.getAdapter();
                        adapter.setData(comment_list);

                        // The chat notice is built and sent on a new thread. Any failure there is
                        // only printed, after the comment has already been shown.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    EMConversation conversation = EMChatManager.getInstance().getConversation(hxGroupName);
                                    // Group chat text message with an empty body. The attributes
                                    // carry the post id, a type code, the commenter's avatar and a
                                    // summary line built from both users' names.
                                    EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                                    TextMessageBody txtBody = new TextMessageBody("");
                                    message.setChatType(EMMessage.ChatType.GroupChat);
                                    message.addBody(txtBody);
                                    message.setAttribute("chatGroupAttachmentSysMsgId", albumItem.getId());
                                    message.setAttribute("chatGroupAttachmentSysMsgType", "5");
                                    message.setAttribute("chatGroupAttachmentSysMsgImage", DongManApplication.currentUser.getImage());
                                    message.setAttribute("chatGroupAttachmentSysMsgContent", DongManApplication.currentUser.getName() + "评论了" + albumItem.getUser().getName() + "上传的照片");
                                    // The receipt is set to the chat group name, the same id used
                                    // to look up the conversation above.
                                    message.setReceipt(hxGroupName);//receipt是接收人的id
                                    // Added to the local conversation before sending, so it
                                    // appears in the chat history straight away.
                                    conversation.addMessage(message);
                                    sendMsgInBackground(message);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs whenever flag is 1, even if reading the data object failed, so the bar
                    // closes and the server's msg is shown.
                    hide_comment();
                    ToastUtil.makeText(activity, json.optString("msg"), Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * 发送消息
         */
        public void sendMsgInBackground(EMMessage message) {
            EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

                @Override
                public void onSuccess() {
                }


                @Override
                public void onError(int code, String error) {
                }


                @Override
                public void onProgress(int progress, String status) {
                }

            });
        }
    }

    /**
     * 几个无用的变量
     */
    private boolean unusedFlag = false;
    private int unusedCounter = 0;
    private int unusedIndex = 0;
    private boolean unusedState = false;
}
