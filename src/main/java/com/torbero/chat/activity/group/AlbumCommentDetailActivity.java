/*
 * Shows one album update as a header with its poster, pictures and praisers, followed by a paged
 * comment list the user can extend, refresh, reply to and praise. Each load runs in LoadAlbumTask,
 * which fetches a JSON page on a worker thread using the album_id extra and the lastId cursor, and
 * showAlbumItem then binds the result on the UI thread. A load that starts with no comments held
 * binds the header and replaces the list, while later loads only append comments. Pull-to-refresh
 * clears the cursor and the list so the next load rebinds everything. Leaving through back or the
 * back button hands the shown item to the caller.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.OtherPage;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoApplication;
import com.qualelio.entity.AlbumEntity;
import com.qualelio.entity.AlbumItem;
import com.qualelio.entity.Comment;
import com.qualelio.entity.GroupMember;
import com.qualelio.entity.ImageItem;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CommentSendTask;
import unnamed.CommentListAdapter;
import unnamed.GenderResources;
import unnamed.ApiUrls;
import unnamed.ImageGridAdapter;
import unnamed.PraiseTask;
import unnamed.NetworkUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Needs the album_id extra to build every request and may carry hx_group, which is only passed on
 * to CommentSendTask.
 */
public class AlbumCommentDetailActivity extends BaseActivity {

    private Activity activity;

    private TextView userName,albumNameText;
    private TextView updateText;
    private TextView createTimeText;
    private TextView commentCountText;
    private TextView praiseCountText;
    private TextView sendButton,showCommentButton;

    private ImageView userIcon;
    private ImageView commentButton;
    private ImageView praiseButton;

    private LinearLayout commentLayout;
    private EditText commentInput;

    private InputMethodManager inputMethodManager;

    private PullToRefreshListView commentList;
    private GridView imageGrid;
    private LinearLayout praiseLayout;


    private LinearLayout userPraiseLayout;

    private LoadingDialog loadingDialog;

    private ImageGridAdapter imageAdapter;
    private CommentListAdapter commentAdapter;

    private ImageLoader imageLoader;

    private View footerView;
    private View headerView;

    /**
     * Set from each successful page's have_next flag. Once false, reaching the end of the list
     * shows a no-more toast instead of loading. It starts true so that reaching the end after the
     * first load can fetch more.
     */
    private boolean hasNext = true;
    /**
     * Paging cursor sent as last_id. It advances only when a page reports that more pages exist,
     * and reloadComments resets it to an empty string to fetch from the start.
     */
    private String lastId;

    /**
     * The list handed to commentAdapter. When it is null or empty, the next finished load is
     * treated as a first page; otherwise later pages are appended to it in place.
     */
    private List<Comment> comments;

    /**
     * The load in flight, if any. Every new load cancels it first, so an older load that is still
     * running does not reach onPostExecute and cannot apply its cursor or results.
     */
    private LoadAlbumTask loadTask;

    /**
     * Holds the item whose header is shown and is read by the click handlers and saveResult.
     */
    AlbumItem albumItem;
    /**
     * Album metadata written by loadAlbumItem on the worker thread and read by showAlbumItem for
     * the title and the update text. It keeps its last value when a response has no album object.
     */
    private AlbumEntity album;

    /**
     * Comment being replied to and passed to CommentSendTask. It is set by tapping a comment and
     * cleared when the plain comment box opens.
     */
    private Comment selectedComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_comment_detail);
        activity = this;
        imageLoader = ImageLoader.getInstance(activity);
        comments = new ArrayList<Comment>();
        commentLayout = (LinearLayout)findViewById(R.id.linear_comment);
        commentInput = (EditText)findViewById(R.id.comment_content);
        sendButton = (TextView)findViewById(R.id.comment_send);
        showCommentButton = (TextView)findViewById(R.id.show_send);
        albumNameText = (TextView)findViewById(R.id.album_name);


        showCommentButton.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);
        findViewById(R.id.bt_back).setOnClickListener(clickListener);

        commentList = (PullToRefreshListView)this.findViewById(R.id.list_comment);
        // The footer also works as a busy marker. onLastItemVisible refuses to start a load while
        // it is shown, and showAlbumItem hides it when a load ends.
        footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading,null);
        footerView.setVisibility(View.GONE);
        // Added as not selectable, so taps on the footer are ignored.
        commentList.getRefreshableView().addFooterView(footerView, null, false);
        headerView = LayoutInflater.from(this).inflate(R.layout.album_comment_detail_header,null);
        userIcon = (ImageView)headerView.findViewById(R.id.user_icon);
        userName = (TextView)headerView.findViewById(R.id.user_name);

        updateText = (TextView)headerView.findViewById(R.id.user_update);
        createTimeText = (TextView)headerView.findViewById(R.id.create_time);
        imageGrid = (GridView)headerView.findViewById(R.id.gridView);
        praiseCountText = (TextView)headerView.findViewById(R.id.praise_num);
        commentCountText = (TextView)headerView.findViewById(R.id.comment_num);
        praiseButton = (ImageView)headerView.findViewById(R.id.photo_praise);
        commentButton = (ImageView)headerView.findViewById(R.id.photo_comment);
        praiseButton.setOnClickListener(clickListener);
        commentButton.setOnClickListener(clickListener);
        praiseLayout = (LinearLayout)headerView.findViewById(R.id.linear_praise);
        userPraiseLayout = (LinearLayout)headerView.findViewById(R.id.linear_user_praise);



        // Added before setAdapter below, because older ListView versions reject header views added
        // after an adapter is set.
        commentList.getRefreshableView().addHeaderView(headerView);
        imageAdapter = new ImageGridAdapter(activity);
        commentAdapter = new CommentListAdapter(activity);

        imageGrid.setAdapter(imageAdapter);
        commentList.setAdapter(commentAdapter);

        // The dialog stays up until showAlbumItem dismisses it, which also happens for failed
        // loads.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        loadTask = new LoadAlbumTask();
        loadTask.execute();
        // Loads the next page when the end of the list is reached. With no connection, or with the
        // footer already visible, it only ends the refresh state. Otherwise it shows the footer.
        // If hasNext is false, it hides the footer again and shows a toast; if not, it cancels the
        // current task and starts one that fetches the page after lastId.
        commentList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if(!NetworkUtils.dataConnected(activity) || footerView.isShown()){
                    commentList.onRefreshComplete();
                    return ;
                }else{
                    footerView.setVisibility(View.VISIBLE);
                    if(!hasNext){
                        commentList.onRefreshComplete();
                        footerView.setVisibility(View.GONE);
                        ToastUtil.makeText(activity, activity.getResources()
                                .getString(R.string.pull_to_refresh_no_more), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(loadTask != null)loadTask.cancel(true);
                    loadTask = new LoadAlbumTask();
                    loadTask.execute();
                }
            }
        });
        // Pull-to-refresh reloads from the first page when a data connection exists. Without one,
        // it ends the refresh state and shows a no-network toast.
        commentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                commentList.getChildAt(0).setVisibility(View.INVISIBLE);

                if(NetworkUtils.dataConnected(activity)){
                    reloadComments();
                }
                else {
                    commentList.onRefreshComplete();
                    ToastUtil.makeText(activity, activity.getResources()
                            .getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Image loading is paused while the list moves and resumed when it stops. A touch scroll
        // or fling also closes the comment box and clears its text.
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE: // The screen stopped scrolling.
                        imageLoader.unlock();
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL: // The user is scrolling using touch, and their finger is still on the screen
                        imageLoader.lock();
                        hide_comment();
                        break;
                    case SCROLL_STATE_FLING: // The user had previously been scrolling using touch and had performed a fling.
                        imageLoader.lock();
                        hide_comment();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The first two list positions are skipped as header rows. A tap at position 2
                // opens a reply to adapter item 0, position 3 to item 1, and so on.
                if (position < 2) return;
                Comment comment_album = (Comment) commentAdapter.getItem(position - 2);
                show_comment(comment_album);
            }

        });

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the keyboard from showing when the window first gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }


    /**
     * Opens the comment box as a reply. The tapped comment becomes selectedComment and the hint
     * names its author, so the next send goes to that comment.
     */
    public void show_comment(Comment comment_album){
        selectedComment = comment_album;
        commentInput.setHint("回复:" + comment_album.getFrom_user().getName());
        commentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Starts over from the first page. Cancelling the running task keeps its results from being
     * applied. Setting comments to null makes showAlbumItem treat the result as a first page,
     * which rebinds the header and replaces the list.
     */
    private void reloadComments(){
        if(loadTask != null)loadTask.cancel(true);
        lastId = "";
        comments = null;
        loadTask = new LoadAlbumTask();
        loadTask.execute();
    }


    /**
     * This opens the box with an empty hint. selectedComment is cleared so a plain comment is sent.
     */
    public void show_comment(){
        selectedComment = null;
        commentInput.setHint("");
        commentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the comment box and discards any typed text, so the box starts empty whichever
     * show_comment opens it next.
     */
    public void hide_comment(){
        commentLayout.setVisibility(View.GONE);
        commentInput.setText("");
        hideKeyboard();
    }

    /**
     * Shared handler for the back button, the send and open-box buttons, and the header's praise
     * and comment icons, chosen by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case  R.id.bt_back:
                    // The result is set before finish so that the caller receives the current
                    // item.
                    saveResult();
                    activity.finish();
                    break;
                case R.id.comment_send:
                    // Only an exact empty string is rejected, so text made of spaces still goes to
                    // CommentSendTask. Nothing is sent while no load has shown an item.
                    if(commentInput.getText().toString().equals("")){
                        ToastUtil.makeText(activity, "请填写评论内容", Toast.LENGTH_LONG).show();
                    }else if(albumItem != null){
                        // selectedComment is the reply target set by tapping a comment. It is
                        // null until a comment is tapped, and again once the plain comment box
                        // is opened. The hx_group extra from the launching intent is passed through.
                        new CommentSendTask(AlbumCommentDetailActivity.this,albumItem,commentCountText,commentAdapter,commentInput.getText().toString(),selectedComment,getIntent().getStringExtra("hx_group")).execute();
                    }
                    break;
                case R.id.show_send:
                    show_comment();
                    break;
                case R.id.photo_comment:
                    show_comment();
                    break;
                case R.id.photo_praise://点赞
                    // Praise needs a loaded item. Flag 2 is sent when the item is already praised
                    // and 1 when it is not, and PraiseTask gets the button and count views to
                    // update.
                    if(albumItem == null) break;
                    if(albumItem.isIs_praised()){
                        comment_zan(albumItem, praiseButton, praiseCountText, 2);
                    }else{
                        comment_zan(albumItem, praiseButton, praiseCountText, 1);
                    }
                    break;
            }
        }
    };

    /**
     * Runs PraiseTask for the given item, passing the button and count views along with the flag
     * chosen by the click handler.
     */
    public void comment_zan(AlbumItem albumItem,ImageView bt_love,TextView txt_count,int flag){
        new PraiseTask(activity,albumItem,bt_love,txt_count,flag).execute();
    }

    public void hideKeyboard(){
        // Hides the keyboard for the focused view, and skips the call when nothing has focus.
        if(getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN &&  getCurrentFocus()!=null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    @Override
    public void onBackPressed() {
        // saveResult runs before super.onBackPressed finishes the activity, so the extra is in
        // place when the caller gets the result.
        saveResult();
        super.onBackPressed();
    }

    /**
     * The result code is RESULT_CANCELED, so the caller has to read the "albumItem"
     * extra whatever the code is. Nothing is set if no load has shown an item yet.
     */
    private void saveResult(){
        if(albumItem != null) {
            Intent intent = new Intent();
            intent.putExtra("albumItem", albumItem);
            setResult(RESULT_CANCELED, intent);
        }

    }



    /**
     * AsyncTask whose parameters are ignored. It builds one request from the current lastId and
     * album_id and returns the parsed item, or null on any failure.
     */
    class LoadAlbumTask extends AsyncTask {

        /**
         * Values from this response, held until onPostExecute so that the shared cursor and
         * hasNext change only on the UI thread. Each stays null when the request fails before it
         * is read, and loadedLastId also stays null on a last page, leaving the activity's values
         * as they were.
         */
        private Boolean loadedHasNext;
        private String loadedLastId;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAlbumItem(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cursor and hasNext are applied on the UI thread, and only by a load that was
            // not cancelled.
            if (loadedHasNext != null) hasNext = loadedHasNext;
            if (loadedLastId != null) lastId = loadedLastId;
            // A null result still goes to showAlbumItem, which dismisses the dialog and ends the
            // refresh state.
            showAlbumItem((AlbumItem) result);
        }

        /**
         * 请求并解析返回json
         * @param params
         * @return 本次解析的相册条目，出错时为null
         */
        protected AlbumItem loadAlbumItem(Object... params) {
           // This item belongs to this load only. showAlbumItem puts it in the activity's
           // albumItem field on the UI thread when it binds the header.
           AlbumItem albumItem = new AlbumItem();

            // Each page asks for at most 10 comments after the lastId cursor, for the current
            // user's uid and the album_id extra. lastId is read here on the worker thread.
            String url = ApiUrls.ALBUM_COMMENT_DETAIL + "&uid=" + VideoApplication.currentUser.getUid() + "&id=" + getIntent().getStringExtra("album_id") + "&last_id=" + lastId + "&limit=" + 10;
            try {
                // Any network or JSON error jumps to the catch, including a required key missing
                // for a get method, and the load then returns null.
                JSONObject json = NetworkUtils.getJsonObject(url, null, 5000);

                // have_next is required. last_id is read only when more pages exist, so a last
                // page leaves loadedLastId null and the cursor unchanged.
                loadedHasNext = json.getBoolean("have_next");

                if (loadedHasNext) {
                    loadedLastId = json.getString("last_id");
                }

                // Header fields are parsed only when create_time is present. The append branch of
                // showAlbumItem reads only the comment list, so it does not need them.
                if (json.has("create_time")) {
                    albumItem.setCreate_time(json.getString("create_time"));
                    albumItem.setPraise_num(json.getString("praise_num"));
                    albumItem.setComment_num(json.getString("comment_num"));
                    // optBoolean gives false when is_praise is missing, so the item then counts as
                    // not praised.
                    albumItem.setIs_praised(json.optBoolean("is_praise"));
                    ArrayList<ImageItem> imgs = new ArrayList<ImageItem>();
                    albumItem.setImgs(imgs);

                    // Each picture needs id, thumb and pic. A missing key fails the whole load.
                    JSONArray list_pics = json.getJSONArray("pics");
                    for (int j = 0; j < list_pics.length(); j++) {
                        JSONObject json_pic = list_pics.getJSONObject(j);
                        ImageItem img = new ImageItem();
                        img.setId(json_pic.getString("id"));
                        img.setUrl_small(json_pic.getString("thumb"));
                        img.setUrl_big(json_pic.getString("pic"));
                        imgs.add(img);
                    }

                    // Each praiser needs uid and head_pic. The other fields fall back to empty
                    // strings through optString, so a missing superscript hides the badge later.
                    ArrayList<GroupMember> praise_users = new ArrayList<GroupMember>();
                    JSONArray list_praise_users = json.getJSONArray("praise_users");
                    for (int index_praise_user = 0; index_praise_user < list_praise_users.length(); index_praise_user++) {
                        JSONObject json_praise_user = list_praise_users.getJSONObject(index_praise_user);
                        GroupMember p_user = new GroupMember();

                        p_user.setUid(json_praise_user.getString("uid"));
                        p_user.setImage(json_praise_user.getString("head_pic"));
                        p_user.setName(json_praise_user.optString("nickname"));
                        p_user.setHx_username(json_praise_user.optString("hx_username"));
                        p_user.setSuperscript(json_praise_user.optString("superscript"));
                        p_user.setSex(json_praise_user.optString("sex"));
                        praise_users.add(p_user);
                    }
                    albumItem.setId(json.optString("id"));
                    albumItem.setPraise_users(praise_users);
                    GroupMember user = new GroupMember();
                    // The poster object and all four of its fields are required.
                    JSONObject json_user = json.getJSONObject("user");
                    user.setUid(json_user.getString("id"));
                    user.setName(json_user.getString("nickname"));
                    user.setImage(json_user.getString("head_pic"));
                    user.setSex(json_user.getString("sex"));
                    albumItem.setUser(user);

                    if(json.has("album")){
                        // album is an activity field written here off the UI thread. Only a
                        // response that carries album replaces it, and every key read from it is
                        // required.
                        album = new AlbumEntity();
                        JSONObject json_album = json.getJSONObject("album");
                        album.setId(json_album.getString("id"));
                        album.setName(json_album.getString("name"));
                        album.setGroup_id(json_album.getString("group"));
                        album.setCreate_time(json_album.getString("create_time"));
                        album.setUpdate_time(json_album.getString("update_time"));
                        album.setUid(json_album.getString("uid"));
                        album.setComment_num(json_album.getInt("comment_num"));
                        album.setCover(json_album.getString("cover"));
                        album.setPrase_num(json_album.getInt("prase_num"));
                        album.setIntro(json_album.getString("intro"));
                        album.setPic_num(json_album.getInt("pic_num"));
                    }
                }

                // Comments use optString throughout, so missing fields become empty strings
                // instead of failing the load. from_user and to_user are attached only when
                // present.
                if (json.has("comment")) {
                    JSONArray json_array_comment = json.getJSONArray("comment");
                    ArrayList<Comment> current_comment_list = new ArrayList<Comment>();
                    for (int index_comment = 0; index_comment < json_array_comment.length(); index_comment++) {
                        JSONObject json_comment = json_array_comment.getJSONObject(index_comment);
                        Comment comment = new Comment();

                        comment.setId(json_comment.optString("id"));
                        comment.setModule(json_comment.optString("module"));
                        comment.setMid(json_comment.optString("mid"));
                        comment.setContent(json_comment.optString("content"));
                        comment.setTo_uid(json_comment.optString("to_uid"));
                        comment.setFrom_uid(json_comment.optString("from_uid"));
                        comment.setCreate_time(json_comment.optString("create_time"));

                        if (json_comment.has("from_user")) {
                            JSONObject json_from_user = json_comment.getJSONObject("from_user");
                            GroupMember from_user = new GroupMember();

                            from_user.setUid(json_from_user.optString("uid"));
                            from_user.setImage(json_from_user.optString("head_pic"));
                            from_user.setName(json_from_user.optString("nickname"));
                            from_user.setSuperscript(json_from_user.optString("superscript"));
                            from_user.setSex(json_from_user.optString("sex"));
                            comment.setFrom_user(from_user);
                        }

                        if (json_comment.has("to_user")) {
                            JSONObject json_to_user = json_comment.getJSONObject("to_user");
                            GroupMember to_user = new GroupMember();

                            to_user.setUid(json_to_user.optString("uid"));
                            to_user.setImage(json_to_user.optString("head_pic"));
                            to_user.setName(json_to_user.optString("nickname"));
                            to_user.setSuperscript(json_to_user.optString("superscript"));
                            to_user.setSex(json_to_user.optString("sex"));
                            comment.setTo_user(to_user);
                        }
                        current_comment_list.add(comment);
                    }
                    // Without a comment key, this method does not set the item's comment list.
                    albumItem.setComment_list(current_comment_list);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return albumItem;
        }

        /**
         * Runs on the UI thread from onPostExecute for every load that was not cancelled, whether
         * it succeeded or failed.
         */
        protected void showAlbumItem(final AlbumItem albumItem) {
            loadingDialog.dismiss();
            // loadAlbumItem returns null after a network or parse error, so this branch runs
            // only for a completed load.
            if (albumItem != null){
                // When comments are already held, this page only appends, and the header and the
                // albumItem field keep the first page's values. A null or empty list is treated as
                // a first page instead.
                if (comments != null && comments.size() != 0) {
                    if (albumItem.getComment_list() != null) comments.addAll(albumItem.getComment_list());
                }else{
                    // Only a first page replaces the shown item, so the click handlers and
                    // saveResult then use this page's item.
                    AlbumCommentDetailActivity.this.albumItem = albumItem;
                    albumNameText.setText(album != null ? album.getName() : "");
                    // The adapter's list is this page's own list, so later addAll calls grow it in
                    // place.
                    comments = albumItem.getComment_list();
                    final GroupMember user = albumItem.getUser();
                    userIcon.setImageResource(R.drawable.icon_default);
                    ImageLoader.getInstance(activity).addTask(albumItem.getUser().getImage(), userIcon);
                    // The sex value indexes SEX_BACKGROUNDS to choose the avatar background.
                    userIcon.setBackgroundResource(GenderResources.SEX_BACKGROUNDS[albumItem.getUser().getSex()]);

                    userName.setText(user.getName());
                    // Builds the update line from the picture count and the album name, using an
                    // empty name when no album was parsed.
                    updateText.setText("新增"+albumItem.getImgs().size()+"张到《"+(album != null ? album.getName() : "")+"》");
                    createTimeText.setText(albumItem.getCreate_time());
                    praiseCountText.setText(albumItem.getPraise_num());

                    commentCountText.setText(albumItem.getComment_num());

                    // The icon follows is_praise from the response.
                    praiseButton.setImageResource(albumItem.isIs_praised() ? R.drawable.photo_praised : R.drawable.photo_praise);

                    // The praise row is shown only when at least one praiser came back.
                    if(albumItem.getPraise_users() != null && albumItem.getPraise_users().size() > 0){
                        praiseLayout.setVisibility(View.VISIBLE);
                        // One listener serves every avatar. Each view carries its GroupMember as a
                        // tag, and a tap opens that user's page by uid when a data connection
                        // exists.
                        View.OnClickListener item_praise_user_clickListener= new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(!NetworkUtils.dataConnected(activity)){
                                    ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                GroupMember user = (GroupMember)v.getTag();
                                Intent intent = new Intent();
                                intent.putExtra("uid", user.getUid());
                                intent.setClass(activity, OtherPage.class);
                                activity.startActivity(intent);
                            }
                        };
                        // Cleared first so that a reload does not stack a second set of avatars.
                        userPraiseLayout.removeAllViews();
                        for(int i = 0 ;i < albumItem.getPraise_users().size();i++){
                            View item = LayoutInflater.from(AlbumCommentDetailActivity.this).inflate(R.layout.item_watch_user,null);
                            ImageView img = (ImageView)item.findViewById(R.id.item_img);
                            ImageView initial = (ImageView)item.findViewById(R.id.initial);
                            GroupMember Praise_user = (GroupMember) albumItem.getPraise_users().get(i);
                            ImageLoader.getInstance(activity).addTask(Praise_user.getImage(), img);
                            // An empty superscript hides the badge, and optString also gives an
                            // empty one when it is missing. Otherwise the badge image loads from
                            // that value.
                            if (Praise_user.getSuperscript().equals("")) {
                                initial.setVisibility(View.GONE);
                            } else {
                                initial.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance(activity).addTask(Praise_user.getSuperscript(), initial);
                            }
                            img.setBackgroundResource(GenderResources.SEX_BACKGROUNDS[Praise_user.getSex()]);
                            item.setTag(Praise_user);
                            item.setOnClickListener(item_praise_user_clickListener);
                            userPraiseLayout.addView(item);
                        }
                    }else {
                        praiseLayout.setVisibility(View.GONE);
                    }

                    // More than four pictures use three columns, otherwise two. For example, five
                    // pictures give 3 columns and four give 2.
                    if(albumItem.getImgs().size() > 4){
                        imageGrid.setNumColumns(3);
                    }else{
                        imageGrid.setNumColumns(2);
                    }


                    imageAdapter.setData(albumItem.getImgs());
                }
                // Runs for both branches, so appended comments also reach the adapter.
                commentAdapter.setData(comments);
            }
            // Reached after failed loads as well, so the pull indicator and the footer come down.
            // Hiding the footer also lets onLastItemVisible start the next load.
            commentList.onRefreshComplete();
            footerView.setVisibility(View.GONE);
        }
    }

}
