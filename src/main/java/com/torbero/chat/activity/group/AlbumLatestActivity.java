/*
 * Shows a group's album feed in a pull-to-refresh list, with commenting, replying, praising,
 * uploading and links to related screens. onCreate starts the first AlbumLoadTask. Reaching the
 * last row loads the next page while hasNextPage holds. Pulling down calls refreshAlbums, which
 * restarts from lastId 0 with albumItems cleared. Each task parses the feed off the UI thread,
 * writing hasNextPage, lastId, hasNewAlbumFlag, latestAlbum and albumCount as it goes. showAlbums
 * then either builds a new adapter or appends to albumItems. The comment box sends to whichever
 * item, views and reply target the last show_comment call stored.
 */
package com.torbero.chat.activity.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoApplication;
import com.torbero.view.AddPhotoPopup;
import com.qualelio.entity.AlbumEntity;
import com.qualelio.entity.AlbumItem;
import com.qualelio.entity.Comment;
import com.qualelio.entity.GroupMember;
import com.qualelio.entity.ImageItem;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.CommentListAdapter;
import unnamed.AlbumListAdapter;
import unnamed.CommentSendTask;
import unnamed.CommentZanTask;
import unnamed.NetworkUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AlbumLatestActivity extends BaseActivity  {

    private Activity activity;
    private PullToRefreshListView refreshListView;
    private InputMethodManager inputMethodManager;

    /**
     * Request code for the album item screen; when that screen returns an "albumItem" extra,
     * onActivityResult copies its counts into the row at selectedPosition.
     */
    public final static int REQUEST_ALBUM_ITEM=2;
    /**
     * Request code for AlbumUploadActivity; a result code of 1 for this request reloads the whole
     * feed.
     */
    private final static int REQUEST_UPLOAD=1;
    /**
     * Locked while the list is dragged or flung, and unlocked once scrolling goes idle.
     */
    private ImageLoader scrollLock;

    /**
     * Read from "album_count" when a response has it, but written into the "全部相册(n)" label only
     * when a first page builds the adapter, so later pages leave the label unchanged.
     */
    private int albumCount;

    // 当前网络请求的翻页标识
    private int lastId;

    // 当前请求是否还有下一页的标识
    private boolean hasNextPage       = true;
    /**
     * Copied from each response; showAlbums can only make the red dot visible, and only the "about
     * me" click hides it again.
     */
    private boolean hasNewAlbumFlag=false;

    /**
     * Last top-level "album" seen in any response; the upload menu entry does nothing while this
     * is still null.
     */
    private AlbumEntity latestAlbum;
    private LoadingDialog loadingDialog;

    /**
     * Null means no list has been shown yet or a refresh has started, and showAlbums then builds a
     * new adapter instead of appending. A page that is empty or fails to load leaves it null.
     */
    private ArrayList<AlbumItem> albumItems;
    private AlbumListAdapter albumAdapter;

    // 记录用户点击哪条数据的评论
    private int selectedPosition=0;

    /**
     * Every new load cancels this task first; a cancelled AsyncTask does not reach onPostExecute,
     * so its page is dropped.
     */
    private AlbumLoadTask loadTask;
    /**
     * Visible only while a paging load runs, which onLastItemVisible checks so that it doesn't
     * start a second one.
     */
    private View footerView;

    private TextView allAlbumsView;
    private TextView aboutMeView;

    private EditText commentEditText;
    private ListView commentListView;
    private LinearLayout commentLayout;
    /**
     * Target of the next send; set by either show_comment overload and passed as is to
     * CommentSendTask.
     */
    private AlbumItem commentAlbumItem;
    private TextView commentSendView , commentCountView;
    /**
     * Null for a plain comment on the item; otherwise the comment being answered, set by the reply
     * overload.
     */
    private Comment replyComment;
    /**
     * Red dot on the "about me" entry.
     */
    private ImageView hasNewPicView;

    private Context context;

    private CommentListAdapter listAdapter;

    /**
     * Created anew on each tap of the add button; its item clicks come back to menuClickListener,
     * which dismisses it.
     */
    private AddPhotoPopup addMenu;

    private ImageView addButton;
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_latest);
        activity=this;
        scrollLock = ImageLoader.getInstance(activity);

        // Group whose feed is requested; it is also forwarded to each screen this activity opens.
        groupId=getIntent().getStringExtra("group_id");


       commentLayout = (LinearLayout) findViewById(R.id.linear_comment);
       commentEditText= (EditText) findViewById(R.id.comment_content);
       commentSendView= (TextView) findViewById(R.id.comment_send);
        hasNewPicView= (ImageView) findViewById(R.id.has_new_pic);
       // One listener serves the send button, the title buttons and the popup items, dispatching
       // on view id.
       commentSendView.setOnClickListener(menuClickListener);

       allAlbumsView= (TextView) findViewById(R.id.bt_all);
       aboutMeView= (TextView) findViewById(R.id.about_me);
       allAlbumsView.setOnClickListener(menuClickListener);
       aboutMeView.setOnClickListener(menuClickListener);

        findViewById(R.id.bt_back).setOnClickListener(menuClickListener);



        addButton = (ImageView) findViewById(R.id.bt_add);
        addButton.setOnClickListener(menuClickListener);

        refreshListView = (PullToRefreshListView) findViewById(R.id.list_refresh);

        // The footer is added as non-selectable and starts hidden; it is shown only while a page
        // load is in progress.
        footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
        footerView.setVisibility(View.GONE);
        refreshListView.getRefreshableView().addFooterView(footerView, null, false);
        // Only the first load shows this dialog; showAlbums dismisses it whether or not the page
        // parsed.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        loadTask=new AlbumLoadTask();
        // First page: lastId is still 0, so the newest items are requested.
        loadTask.execute();

        refreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Starts a page only when online and while no page load is already showing the
                // footer.
                if (NetworkUtils.dataConnected(activity) && footerView.isShown()==false) {
                    footerView.setVisibility(View.VISIBLE);
                    // When the last response said there are no more pages, the footer is hidden at
                    // once and a toast is shown, and no request is made.
                    if(hasNextPage==false){
                        refreshListView.onRefreshComplete();
                        footerView.setVisibility(View.GONE);
                        ToastUtil.makeText(activity, activity.getResources().getString(R.string.pull_to_refresh_no_more),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Cancelling the running task means only the new page can reach showAlbums.
                    if (loadTask!=null)
                        loadTask.cancel(true);
                       loadTask=new AlbumLoadTask();
                       loadTask.execute();
                } else {
                    // Offline or already loading: only the refresh indicator is reset.
                    refreshListView.onRefreshComplete();
                }
            }
        });
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                refreshListView.getChildAt(0).setVisibility(View.INVISIBLE);
                // Pulling down reloads from the newest item; when offline it only ends the
                // indicator and shows a toast.
                if(NetworkUtils.dataConnected(activity)){
                    refreshAlbums();
                }else{
                    refreshListView.onRefreshComplete();
                    ToastUtil.makeText(activity,activity.getResources().getString(R.string.no_network),Toast.LENGTH_SHORT).show();
                }
            }
        });
        refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any drag or fling closes the comment box, discarding its text and hiding the
                // keyboard, and image loading is held until the list settles.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        scrollLock.lock();
                        hide_comment();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        scrollLock.unlock();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        scrollLock.lock();
                        hide_comment();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        });
        inputMethodManager = (InputMethodManager) this.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard starts hidden; hideKeyboard compares against SOFT_INPUT_STATE_HIDDEN, which
        // differs from this mode, so its check still passes.
        this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }
    /**
     * 从最新开始重新刷新
     *
     */
    private void refreshAlbums() {
        // The cancelled task's page never reaches showAlbums, and its lastId write is skipped
        // through the isCancelled check.
        if (loadTask!=null)
            loadTask.cancel(true);
        // lastId 0 requests the newest page, and albumItems null makes showAlbums build a new
        // adapter rather than append.
        lastId=0;
        albumItems=null;
        loadTask=new AlbumLoadTask();
        loadTask.execute();
    }


    /**
     * The two results are handled independently: an upload with result code 1 reloads the feed,
     * and a REQUEST_ALBUM_ITEM result carrying data updates one row in place.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(requestCode==REQUEST_UPLOAD&&resultCode==1){
            refreshAlbums();
        }
        if(data!=null){
            // The row updated is selectedPosition, so setLocation must have been called with that
            // row's index before the item screen was opened.
            if(requestCode==REQUEST_ALBUM_ITEM){
                AlbumItem albumItem= (AlbumItem) data.getSerializableExtra("albumItem");
                // During a refresh, or after one that failed or came back empty, there is no
                // list to write into.
                if(albumItem!=null&&albumItems!=null){
                    albumItems.get(selectedPosition).setComment_num(albumItem.getComment_num());
                    albumItems.get(selectedPosition).setPraise_num(albumItem.getPraise_num());
                    albumItems.get(selectedPosition).setIs_praised(albumItem.isIs_praised());
                    // The row keeps at most 5 comments: with 8 returned, subList(0,5) keeps
                    // indexes 0 to 4. A null list is stored as null.
                    if(albumItem.getComment_list()!=null&&albumItem.getComment_list().size()>5){
                        albumItems.get(selectedPosition).setComment_list(albumItem.getComment_list().subList(0,5));
                    }else{
                        albumItems.get(selectedPosition).setComment_list(albumItem.getComment_list());
                    }
                    albumAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 相册首页的loading、FooterView、下拉刷新状态等由这个AsyncTask控制
     */
    class AlbumLoadTask extends AsyncTask<Object, Void, ArrayList<AlbumItem>>{


        /**
         * loadAlbums runs off the UI thread; onPostExecute hands its list to showAlbums on the UI
         * thread unless the task was cancelled.
         */
        @Override
        protected ArrayList<AlbumItem> doInBackground(Object... params) {
            ArrayList<AlbumItem> albumItems=loadAlbums(params);

            return albumItems;
        }

        @Override
        protected void onPostExecute(ArrayList<AlbumItem> albumItems) {
            showAlbums(albumItems);
        }

        /**
         * Writes the activity's fields directly from the background thread, so even a cancelled
         * task can still change hasNextPage, hasNewAlbumFlag, latestAlbum and albumCount.
         */
        protected ArrayList<AlbumItem> loadAlbums(Object... params){

            // lastId is 0 for the first page and after refreshAlbums, and is otherwise the value
            // returned by the previous page. It is only advanced while have_next is true, so after
            // the last page it keeps its old value. A task cancelled by refreshAlbums leaves it
            // alone, so the refresh still starts from the newest item.
            String url = ApiUrls.ALBUM_FEED+"&uid="+ VideoApplication.currentUser.getUid()+"&group="+groupId+"&last_id="+lastId;
            // Stays null if the request or the top-level fields fail. If a later item fails to
            // parse, the items already added are returned and the rest of the page is lost.
            ArrayList<AlbumItem> list_albums=null;
            try {
                JSONObject json=NetworkUtils.getJsonObject(url, null, 5000);
                // Read before anything else; if the request throws, hasNextPage keeps its previous
                // value.
                hasNextPage    = json.getBoolean("have_next");
                if(hasNextPage&&!isCancelled()){
                    lastId=json.getInt("last_id");
                }

                //true是有,false是没有
                hasNewAlbumFlag=json.getBoolean("albumFeedRelateI_new");


                list_albums=new ArrayList<AlbumItem>();
                JSONArray list=json.getJSONArray("list");
                for(int i=0;i<list.length();i++){
                    JSONObject json_album_item = list.getJSONObject(i);
                    AlbumItem albumItem=new AlbumItem();

                    // Fields read with getString, getJSONArray or getJSONObject are required and
                    // throw when missing, which ends parsing at this item; opt fields default to
                    // an empty string or false.
                    albumItem.setCreate_time(json_album_item.getString("create_time"));
                    albumItem.setPraise_num(json_album_item.getString("praise_num"));
                    albumItem.setComment_num(json_album_item.getString("comment_num"));
                    albumItem.setIs_praised(json_album_item.optBoolean("is_praise"));
                    albumItem.setCont(json_album_item.optString("cont"));

                    ArrayList<ImageItem> imgs=new ArrayList<ImageItem>();
                    albumItem.setImgs(imgs);
                    // "pics" is required, and each picture needs "id", "thumb" and "pic".
                    JSONArray list_pics=json_album_item.getJSONArray("pics");
                    for(int j=0;j<list_pics.length();j++){
                        JSONObject json_pic=list_pics.getJSONObject(j);
                        ImageItem img=new ImageItem();
                        img.setId(json_pic.getString("id"));
                        img.setUrl_small(json_pic.getString("thumb"));
                        img.setUrl_big(json_pic.getString("pic"));
                        imgs.add(img);
                    }

                    // 赞的用户列表
                    ArrayList<GroupMember> praise_users=new ArrayList<GroupMember>();
                    // "praise_users" is required; each user needs "uid" and "head_pic", and the
                    // remaining fields are optional.
                    JSONArray list_praise_users=json_album_item.getJSONArray("praise_users");
                    for(int index_praise_user=0; index_praise_user<list_praise_users.length(); index_praise_user++){
                        JSONObject json_praise_user = list_praise_users.getJSONObject(index_praise_user);
                        GroupMember p_user=new GroupMember();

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
                    // 评论列表
                    if(json_album_item.has("comment")) {
                        // Comments are optional: without "comment" the item's comment list is left
                        // unset. from_user and to_user are attached only when present, which the
                        // reply overload of show_comment depends on.
                        ArrayList<Comment> comment_list = new ArrayList<Comment>();
                        JSONArray json_array_comment = json_album_item.getJSONArray("comment");
                        for(int index_comment=0; index_comment<json_array_comment.length(); index_comment++){
                            JSONObject json_comment = json_array_comment.getJSONObject(index_comment);
                            Comment comment = new Comment();
                            comment.setId(json_comment.optString("id"));
                            comment.setModule(json_comment.optString("module"));
                            comment.setMid(json_comment.optString("mid"));
                            comment.setContent(json_comment.optString("content"));
                            comment.setTo_uid(json_comment.optString("to_uid"));
                            comment.setFrom_uid(json_comment.optString("from_uid"));
                            comment.setCreate_time(json_comment.optString("create_time"));
                            if(json_comment.has("from_user")){
                                JSONObject json_from_user = json_comment.getJSONObject("from_user");
                                GroupMember from_user = new GroupMember();
                                from_user.setUid(json_from_user.optString("uid"));
                                from_user.setImage(json_from_user.optString("head_pic"));
                                from_user.setName(json_from_user.optString("nickname"));
                                from_user.setSuperscript(json_from_user.optString("superscript"));
                                from_user.setSex(json_from_user.optString("sex"));
                                comment.setFrom_user(from_user);
                            }
                            if(json_comment.has("to_user")){
                                JSONObject json_to_user = json_comment.getJSONObject("to_user");
                                GroupMember to_user = new GroupMember();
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

                    AlbumEntity album=new AlbumEntity();
                    // Each item needs a nested "album" with all of these fields, with "pic_num" as
                    // an integer, and a "user" object whose uid comes from "id".
                    JSONObject json_album=json_album_item.getJSONObject("album");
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

                    GroupMember user=new GroupMember();
                    JSONObject json_user=json_album_item.getJSONObject("user");
                    user.setUid(json_user.getString("id"));
                    user.setName(json_user.getString("nickname"));
                    user.setImage(json_user.getString("head_pic"));
                    user.setSex(json_user.getString("sex"));
                    albumItem.setUser(user);
                    list_albums.add(albumItem);
                }

                // Overwritten by every response that has a top-level "album", so uploads go to the
                // album from the most recent response.
                if(json.has("album")){
                    latestAlbum=new AlbumEntity();
                    JSONObject json_album=json.getJSONObject("album");
                    latestAlbum.setId(json_album.getString("id"));
                    latestAlbum.setName(json_album.getString("name"));
                    latestAlbum.setGroup_id(json_album.getString("group"));
                    latestAlbum.setCreate_time(json_album.getString("create_time"));
                    latestAlbum.setUpdate_time(json_album.getString("update_time"));
                    latestAlbum.setUid(json_album.getString("uid"));
                    latestAlbum.setComment_num(json_album.getInt("comment_num"));
                    latestAlbum.setCover(json_album.getString("cover"));
                    latestAlbum.setPrase_num(json_album.getInt("prase_num"));
                    latestAlbum.setIntro(json_album.getString("intro"));
                    latestAlbum.setPic_num(json_album.getInt("pic_num"));
                }
                if(json.has("album_count")){
                    albumCount=json.getInt("album_count");
                }

            }catch (Exception e){
                // Errors are only logged; showAlbums cannot tell a failed request from an empty
                // page, and both add no rows.
                e.printStackTrace();
            }

            return list_albums;
        }
        protected void showAlbums(ArrayList<AlbumItem> list_albums){
            // Also runs after paging and refresh loads, when the dialog is already closed.
            loadingDialog.dismiss();
            if(hasNewAlbumFlag){
                hasNewPicView.setVisibility(View.VISIBLE);
            }
            // A null or empty page changes no data, but the refresh indicator and footer are still
            // reset below.
            if(list_albums!=null&&list_albums.size()>0){
                // First page after onCreate or refreshAlbums: a new adapter replaces the old one
                // and the returned list becomes albumItems. Later pages are appended to that same
                // list.
                if(albumItems==null){
                    albumAdapter=new AlbumListAdapter(activity,AlbumLatestActivity.this,getIntent().getStringExtra("hx_group"));
                    refreshListView.setAdapter(albumAdapter);
                    albumItems=list_albums;
                    allAlbumsView.setText("全部相册("+albumCount+")");
                }else{
                    albumItems.addAll(list_albums);
                }
                // The adapter receives the same list object on every page.
                albumAdapter.setData(albumItems);
            }
            refreshListView.onRefreshComplete();
            footerView.setVisibility(View.GONE);
        }

    }


    /**
     * 相册内容列表中点击赞按钮
     * @param albumItem   点哪个的赞
     * @param bt_love
     * @param txt_count
     * @param flag    赞,取消赞
     */
    public void comment_zan(AlbumItem albumItem,ImageView bt_love,TextView txt_count,int flag){
            // Runs CommentZanTask with the row's heart button and count view; per the Javadoc,
            // flag chooses between praising and withdrawing a praise.
            new CommentZanTask(activity, albumItem, bt_love, txt_count,flag).execute();
    }

    /**
     * 相册内容列表中底部点击"添加评论"
     * @param albumItem     点哪个的评论
     * @param txt_count  对应相册的评论总数量
     * @param list_comment  对应相册的评论列表
     */
    public void show_comment(AlbumItem albumItem, TextView txt_count, ListView list_comment){
        // Plain comment: replyComment is cleared so the send targets the item itself, and the hint
        // is emptied.
        this.commentAlbumItem = albumItem;
        this.commentListView = list_comment;;
        this.commentCountView = txt_count;
        this.replyComment = null;

        commentEditText.setHint("");
        commentLayout.setVisibility(View.VISIBLE);
    };

    /**
     * 相册内容列表中点击"回复"某个用户
     * @param albumItem     点哪个的评论
     * @param list_comment  对应相册的评论列表
     * @param comment_album 回复的人
     */
    public void show_comment(AlbumItem albumItem, ListView list_comment, Comment comment_album){
        // Precondition: the comment must have a from_user, which is only set when the feed JSON
        // had "from_user".
        this.commentAlbumItem = albumItem;
        this.commentListView = list_comment;
        // The row's count view is the one tagged with its comment list.
        this.commentCountView = (TextView) refreshListView.findViewWithTag(list_comment);
        this.replyComment = comment_album;
        // The hint names the author of the comment being answered.
        commentEditText.setHint("回复:"+replyComment.getFrom_user().getName());
        commentLayout.setVisibility(View.VISIBLE);
    };
    public void hide_comment(){
        // Clearing the text discards an unsent draft; this runs whenever the list starts
        // scrolling.
        commentLayout.setVisibility(View.GONE);
        commentEditText.setText("");
        hideKeyboard();
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        // With the mode set in onCreate this check passes. The keyboard is hidden only when some
        // view has focus, because that view supplies the window token.
        if (this.getWindow().getAttributes().softInputMode !=
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (this.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus()
                        .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 判断评论列表中的点击位置是哪条数据
     * @param location
     */
    public void setLocation(int location){
        // Index that onActivityResult uses to find the row to update; it is not range-checked
        // there.
        this.selectedPosition=location;
    }

    private View.OnClickListener menuClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.bt_back:
                    activity.finish();
                    break;

                    // 右上角小的"+"按钮
                case R.id.bt_add:
                    // A fresh popup on each tap, anchored below the title bar; its item clicks
                    // come back to this listener.
                    addMenu = new AddPhotoPopup(activity, menuClickListener,0);
                    addMenu.showAsDropDown(findViewById(R.id.alubm_layout_title), 0, 0);
                    addMenu.setFocusable(false);
                    break;
                case R.id.ll_create_photo:
                       // Popup items exist only while addMenu does, so it is dismissed before the
                       // new screen opens.
                       addMenu.dismiss();
                       Intent intent=new Intent();
                       intent.setClass(activity,AlbumCreateActivity.class);
                       intent.putExtra("group_id",groupId);
                    intent.putExtra("hx_group",getIntent().getStringExtra("hx_group"));
                       startActivity(intent);
                    break;

                case R.id.ll_shangchuan_photo:
                    addMenu.dismiss();
                    // Uploads go into the latest album; before any response has included "album",
                    // the tap only closes the popup.
                    if(latestAlbum!=null){
                        Intent intent2=new Intent();
                        intent2.setClass(activity,AlbumUploadActivity.class);
                        intent2.putExtra("album_id",latestAlbum.getId());
                        intent2.putExtra("group_id",groupId);
                        intent2.putExtra("hx_group",getIntent().getStringExtra("hx_group"));
                        startActivityForResult(intent2,REQUEST_UPLOAD);
                    }
                    break;

                    //底部评论框的发送按钮
                case R.id.comment_send:
                        // The text is trimmed, so input of only whitespace is rejected with a
                        // toast and nothing is sent.
                        final String send_msg=commentEditText.getText().toString().trim();
                        if(send_msg.equals("")){
                            ToastUtil.makeText(activity,"请填写评论内容",Toast.LENGTH_LONG).show();
                            break;
                        }
                    // Uses the item, count view, comment list and reply target stored by the last
                    // show_comment; the box is not hidden or cleared here.
                    new CommentSendTask(AlbumLatestActivity.this,commentAlbumItem, commentCountView, commentListView,send_msg, replyComment,getIntent().getStringExtra("hx_group")).execute();
                    break;


                    // “所有”按钮
                    case R.id.bt_all:
                        Intent intent3=new Intent();
                        intent3.setClass(activity,AlbumAllActivity.class);
                        intent3.putExtra("group_id",groupId);
                        intent3.putExtra("hx_group",getIntent().getStringExtra("hx_group"));
                        // Forwards manage_album, defaulting to false.
                        intent3.putExtra("manage_album",getIntent().getBooleanExtra("manage_album",false));
                        startActivity(intent3);

                        break;


                        // 关于我的点击事件
                    case R.id.about_me:
                        Intent intent4=new Intent();
                        intent4.setClass(activity,GroupAboutMe.class);
                        intent4.putExtra("uid",VideoApplication.currentUser.getUid());
                        intent4.putExtra("group_id", groupId);
                        startActivity(intent4);
                        hasNewPicView.setVisibility(View.GONE);//关于我的点击了后就让红点消失
                        // Counts the tap as one statistics event.
                        StatService.onEvent(activity,"count_of_album_related_me","V相册动态与我相关点击次数",1);
                        break;
            }
        }
    };
}
