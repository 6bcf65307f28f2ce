/*
 * Shows one album feed entry: a header with the poster, time, image grid, praise count and
 * praising users, and below it a paged list of comments with a bar for posting or replying.
 * onCreate takes the group and album ids from the intent or saved state, wires the views and
 * starts a LoadAlbumTask. The task fetches and parses JSON off the UI thread, then on the UI
 * thread applies the paging cursor and binds the result: a first page fills the header and stores
 * albumItem, and later pages append comments. Scrolling to the last row starts the next page
 * through the shared lastId and hasNext fields. Posting, replying and praising go to separate
 * tasks that need albumItem, and leaving the page returns it as a result extra.
 */
package com.torbero.kandongman.group;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.torbero.chat.adapter.AlbumCommentAdapter;
import com.torbero.chat.adapter.AlbumImageAdapter;
import com.torbero.entity.Album;
import com.torbero.entity.AlbumImage;
import com.torbero.entity.Post;
import com.torbero.entity.User2;
import com.torbero.entity.Comment2;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.AlbumCommentTask;
import unnamed.AlbumPraiseTask;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 社团》相册》相册评论详情页
 * 页面参数：album_id 相册id
 *
 */
public class AlbumCommentDetailActivity extends BaseActivity {
    /**
     * Kept so the anonymous listeners and the inner task can reach the activity without qualifying
     * this.
     */
    private Activity activity;
    private AlbumCommentAdapter commentAdapter;
    private PullToRefreshListView commentListView;
    private View headerView, footerView;
    private List<Comment2> commentList;
    private LoadingDialog loadingDialog;
    private LoadAlbumTask loadTask;
    /**
     * Paging cursor sent as last_id; the empty string asks for the first page, and reload resets
     * it to that.
     */
    private String lastId = "";
    /**
     * Starts true so the first scroll to the end can load; each completed load overwrites it with
     * the response's have_next.
     */
    private boolean hasNext = true;
    private LinearLayout praiseLayout, userPraiseLayout;
    private GridView imageGrid;// 图片列表
    private AlbumImageAdapter imageAdapter;
    private ImageView userIcon;//用户头像
    private TextView userNameView;//用户昵称
    private TextView updateView;//相册描述,例如：新增4张到《XXX》
    private TextView createTimeView;//创建时间
    private TextView praiseNumView;//赞数
    private TextView commentNumView;//评论数
    private String groupId = "";//必选参数，huanxin_group hx_group
    private String albumId = "";//必选参数，相册id  album_id
    private TextView sendButton, showSendView;
    private EditText commentEdit;
    private TextView albumNameView;//相册名
    private LinearLayout commentLayout;//评论栏
    private ImageView praiseButton, commentButton;//赞按钮，评论按钮
    private Album album;//相册对象
    private InputMethodManager inputMethodManager;
    private Comment2 replyComment;//回复的评论对象
    /**
     * Set only when a first page is bound, and stays null until then, so the send, praise and
     * result paths do nothing before that.
     */
    Post albumItem;//此相册信息对象
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_comment_detail);
        activity = this;
        // On recreation the ids come from the bundle written in onSaveInstanceState, so the same
        // album is loaded again.
        if (savedInstanceState == null) {
            groupId = getIntent().getStringExtra("hx_group");
            albumId = getIntent().getStringExtra("album_id");
        } else {
            groupId = savedInstanceState.getString("hx_group");
            albumId = savedInstanceState.getString("album_id");
        }
        commentList = new ArrayList<>();
        commentLayout = (LinearLayout) findViewById(R.id.linear_comment);
        commentEdit = (EditText) findViewById(R.id.comment_content);
        sendButton = (TextView) findViewById(R.id.comment_send);
        showSendView = (TextView) findViewById(R.id.show_send);
        albumNameView = (TextView) findViewById(R.id.album_name);
        showSendView.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);
        findViewById(R.id.bt_back).setOnClickListener(clickListener);
        commentListView = (PullToRefreshListView) findViewById(R.id.list_comment);
        // The footer is added as a non-selectable row and stays GONE except while a page load is
        // showing.
        footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
        footerView.setVisibility(View.GONE);
        commentListView.getRefreshableView().addFooterView(footerView, null, false);
        headerView = LayoutInflater.from(this).inflate(R.layout.album_comment_detail_header, null);
        userIcon = (ImageView) headerView.findViewById(R.id.user_icon);
        userNameView = (TextView) headerView.findViewById(R.id.user_name);
        updateView = (TextView) headerView.findViewById(R.id.user_update);
        createTimeView = (TextView) headerView.findViewById(R.id.create_time);
        imageGrid = (GridView) headerView.findViewById(R.id.gridView);
        praiseNumView = (TextView) headerView.findViewById(R.id.praise_num);
        commentNumView = (TextView) headerView.findViewById(R.id.comment_num);
        praiseButton = (ImageView) headerView.findViewById(R.id.photo_praise);
        commentButton = (ImageView) headerView.findViewById(R.id.photo_comment);
        praiseButton.setOnClickListener(clickListener);
        commentButton.setOnClickListener(clickListener);

        praiseLayout = (LinearLayout) headerView.findViewById(R.id.linear_praise);
        userPraiseLayout = (LinearLayout) headerView.findViewById(R.id.linear_user_praise);
        // The header is added before the adapter is set below, the order older ListView versions
        // require for header rows.
        commentListView.getRefreshableView().addHeaderView(headerView);

        imageAdapter = new AlbumImageAdapter(activity);
        commentAdapter = new AlbumCommentAdapter(activity);

        imageGrid.setAdapter(imageAdapter);
        commentListView.setAdapter(commentAdapter);

        loadingDialog = new LoadingDialog(this);
        // Shown until the first bindAlbum call, which dismisses it whether or not the load
        // produced data.
        loadingDialog.show();
        loadTask = new LoadAlbumTask();
        loadTask.execute();

        commentListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // A visible footer means a page load is already under way, so a repeated last-item
                // event starts nothing new.
                if (NetworkUtil.dataConnected(activity) && !footerView.isShown()) {
                    footerView.setVisibility(View.VISIBLE);
                    // With no more pages the footer is hidden again at once and a toast says there
                    // is nothing more to load.
                    if (!hasNext) {
                        commentListView.onRefreshComplete();
                        footerView.setVisibility(View.GONE);
                        ToastUtil.makeText(activity, activity.getResources().getString(R.string.pull_to_refresh_no_more), Toast.LENGTH_SHORT).show();
                    } else {
                        // Cancelling the previous task means its onPostExecute does not run, so a
                        // stale page cannot move the cursor.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }
                        loadTask = new LoadAlbumTask();
                        loadTask.execute();
                    }
                } else {
                    commentListView.onRefreshComplete();
                }
            }

        });
        // Pull gestures are turned off; pages load only through the last-item listener.
        commentListView.setMode(PullToRefreshBase.Mode.DISABLED);
        commentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Hides the first child view before reloading from the first page when there is a
                // data connection.
                commentListView.getChildAt(0).setVisibility(View.INVISIBLE);
                if (NetworkUtil.dataConnected(activity)) {
                    reload();
                } else {
                    commentListView.onRefreshComplete();
                    ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
            }
        });
        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions 0 and 1 are taken as header rows, so position 5, for example, maps to
                // comment index 3 in the adapter.
                if (position < 2) {
                    return;
                }
                Comment2 comment_album = (Comment2) commentAdapter.getItem(position - 2);
                show_comment(comment_album);
            }
        });

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard closed when the page opens, even though the page holds an
        // EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written so that a recreated activity reads the same ids in onCreate.
        outState.putString("hx_group", groupId);
        outState.putString("album_id", albumId);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_back:
                    // The back button returns the same result as the system back key in
                    // onBackPressed.
                    saveResult();
                    activity.finish();
                    break;
                case R.id.comment_send:
                    // Only an empty string is rejected; text made only of spaces is still sent.
                    if (commentEdit.getText().toString().equals("")) {
                        ToastUtil.makeText(activity, "请填写评论内容", Toast.LENGTH_LONG).show();
                    } else if (albumItem != null) {
                        // replyComment is the comment last picked with show_comment(Comment2), or
                        // null if none was picked since the plain comment bar was last opened.
                        new AlbumCommentTask(AlbumCommentDetailActivity.this, albumItem, commentNumView, commentAdapter, commentEdit.getText().toString(), replyComment,groupId).execute();
                    }
                    break;
                case R.id.show_send:
                    show_comment();
                    break;
                case R.id.photo_comment:
                    show_comment();
                    break;
                case R.id.photo_praise:
                    if (albumItem == null) {
                        break;
                    }
                    // Flag 2 removes the current user's praise and flag 1 adds it, chosen from the
                    // praised state parsed at load time.
                    if (albumItem.isIs_praised()) {
                        comment_zan(albumItem, praiseButton, praiseNumView, 2);
                    } else {
                        comment_zan(albumItem, praiseButton, praiseNumView, 1);
                    }
                    break;
            }

        }
    };

    /**
     * Opens the comment bar as a reply to the given comment, with its author's nickname in the
     * hint.
     */
    public void show_comment(Comment2 commentAlbum) {
        // The chosen comment is kept as the reply target until another comment is picked or the
        // plain comment bar is opened.
        replyComment = commentAlbum;
        // For an author named Mia the hint reads "回复:Mia".
        commentEdit.setHint("回复:" + commentAlbum.getFrom_user().getName());
        commentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Restarts paging from the first page: the empty cursor fetches page one, and the null list
     * makes bindAlbum take its first-page branch and rebuild the header.
     */
    private void reload() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        lastId = "";
        commentList = null;
        loadTask = new LoadAlbumTask();
        loadTask.execute();
    }

    /**
     * Opens the comment bar with no reply hint and no reply target.
     */
    public void show_comment() {
        replyComment = null;
        commentEdit.setHint("");
        commentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the comment bar, discards any typed text and hides the keyboard.
     */
    public void hide_comment() {
        commentLayout.setVisibility(View.GONE);
        commentEdit.setText("");
        hideKeyboard();
    }

    /**
     * Hands the praise change to AlbumPraiseTask, which receives the button and count views to
     * update.
     */
    public void comment_zan(Post albumItem, ImageView bt_love, TextView txt_count, int flag) {
        //flag 1 add,2 del.
        new AlbumPraiseTask(activity, albumItem, bt_love, txt_count, flag).execute();
    }

    public void hideKeyboard() {
        // The keyboard is hidden through the focused view's window token, so nothing happens when
        // no view has focus.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            // 如果软键盘已经显示，则隐藏
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Loads one page of the album entry; the raw AsyncTask type passes the parsed Post through as
     * an Object.
     */
    class LoadAlbumTask extends AsyncTask {

        /**
         * Boxed so that null means the background step stopped before reading have_next;
         * onPostExecute then leaves the field unchanged.
         */
        private Boolean loadedHasNext;
        private String loadedLastId;

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchAlbum(objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            // The cursor and hasNext are applied on the UI thread, and only by a load that was
            // not cancelled.
            if (loadedHasNext != null) {
                hasNext = loadedHasNext;
            }
            if (loadedLastId != null) {
                lastId = loadedLastId;
            }
            bindAlbum((Post) object);
        }

        /**
         * Builds the page URL, downloads it with a 5000 ms timeout and parses header, images,
         * praising users, album and comments into a new Post; any exception is printed and makes
         * the method return null.
         */
        protected Post fetchAlbum(Object... params) {
            // Each load fills a new Post of its own. Any field missing from that response stays
            // unset on it, and bindAlbum keeps the first page's Post in the albumItem field.
            Post albumItem = new Post();
            // With lastId "" and album id 42, for example, the query ends
            // "&id=42&last_id=&limit=10", asking for up to ten comments from the start.
            String url = AppConstants2.ALBUM_FEED_DETAIL_API_URL + "&uid=" +DongManApplication.currentUser.getUid() + "&id=" + albumId + "&last_id=" + lastId + "&limit=10";
            JSONObject json;
            try {
                json = NetworkUtil.getJsonObject(url, null, 5000);
                if(json.getString("flag").equals("0")){
                    finish();
                    ToastUtil.makeText(AlbumCommentDetailActivity.this,"该相册已被删除",Toast.LENGTH_LONG).show();
                }
                // last_id is read only when have_next is true, so on the last page loadedLastId
                // stays null and lastId keeps its previous value.
                loadedHasNext = json.getBoolean("have_next");
                if (loadedHasNext) {
                    loadedLastId = json.getString("last_id");

                }
                // Header data is parsed only when create_time is present; a later page without it
                // yields a Post carrying only comments.
                if (json.has("create_time")) {
                    albumItem.setCreate_time(json.getString("create_time"));
                    albumItem.setPraise_num(json.getString("praise_num"));
                    albumItem.setComment_num(json.getString("comment_num"));
                    // optBoolean yields false when is_praise is missing, so the entry then shows
                    // as not praised.
                    albumItem.setIs_praised(json.optBoolean("is_praise"));
                    ArrayList<AlbumImage> imgs = new ArrayList<>();
                    albumItem.setImgs(imgs);
                    // pics, praise_users and user are read with getJSONArray and getJSONObject,
                    // which throw when the key is missing, making the whole load return null.
                    JSONArray list_pics = json.getJSONArray("pics");
                    for (int j = 0; j < list_pics.length(); j++) {
                        JSONObject json_pic = list_pics.getJSONObject(j);
                        AlbumImage img = new AlbumImage();
                        img.setId(json_pic.getString("id"));
                        img.setUrl_small(json_pic.getString("thumb"));
                        img.setUrl_big(json_pic.getString("pic"));
                        imgs.add(img);
                    }
                    // praise_users
                    ArrayList<User2> praise_users = new ArrayList<>();
                    JSONArray list_praise_users = json.getJSONArray("praise_users");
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
                    albumItem.setId(json.optString("id"));
                    albumItem.setPraise_users(praise_users);

                    User2 user = new User2();
                    JSONObject json_user = json.getJSONObject("user");
                    user.setUid(json_user.getString("id"));
                    user.setName(json_user.getString("nickname"));
                    user.setImage(json_user.getString("head_pic"));
                    user.setSex(json_user.getString("sex"));

                    albumItem.setUser(user);

                    if(json.has("album")){
                        // The album field is written on the background thread and read by
                        // bindAlbum; a response without album keeps the previously parsed one.
                        album=new Album();
                         JSONObject json_album=json.getJSONObject("album");
                         album.setId(json_album.getString("id"));
                          album.setName(json_album.getString("name"));
                         album.setGroup_id(json_album.getString("group"));
                         album.setCreate_time(json_album.getString("create_time"));
                         album.setUpdate_time(json_album.getString("update_time"));
                         album.setUid(json_album.getString("uid"));
                         // Counts here are read as integers, while the entry's praise and comment
                         // counts above are kept as strings for direct display.
                         album.setComment_num(json_album.getInt("comment_num"));
                         album.setCover(json_album.getString("cover"));
                         album.setPrase_num(json_album.getInt("prase_num"));
                         album.setIntro(json_album.getString("intro"));
                         album.setPic_num(json_album.getInt("pic_num"));
                    }
                }
                // Comments are optional; without the key the Post's comment list is never set.
                if(json.has("comment")){
                    JSONArray json_array_comment=json.getJSONArray("comment");
                    ArrayList<Comment2> current_comment_list=new ArrayList<Comment2>();
                    for (int index_comment=0;index_comment<json_array_comment.length();index_comment++){
                        JSONObject json_comment=json_array_comment.getJSONObject(index_comment);
                        Comment2 comment=new Comment2();
                        comment.setId(json_comment.optString("id"));
                        comment.setModule(json_comment.optString("module"));
                        comment.setMid(json_comment.optString("mid"));
                        comment.setContent(json_comment.optString("content"));
                        comment.setTo_uid(json_comment.optString("to_uid"));
                        comment.setFrom_uid(json_comment.optString("from_uid"));
                        comment.setCreate_time(json_comment.optString("create_time"));
                        // from_user and to_user are filled only when present, and their fields use
                        // optString, so a missing field becomes an empty string.
                        if(json_comment.has("from_user")){
                            JSONObject json_from_user=json_comment.getJSONObject("from_user");
                            User2 from_user=new User2();
                            from_user.setUid(json_from_user.optString("uid"));
                            from_user.setImage(json_from_user.optString("head_pic"));
                            from_user.setName(json_from_user.optString("nickname"));
                            from_user.setSuperscript(json_from_user.optString("superscript"));
                            from_user.setSex(json_from_user.optString("sex"));
                            comment.setFrom_user(from_user);
                        }
                        if(json_comment.has("to_user")){
                            JSONObject json_to_user=json_comment.getJSONObject("to_user");
                            User2 to_user=new User2();
                            to_user.setUid(json_to_user.optString("uid"));
                            to_user.setImage(json_to_user.optString("head_pic"));
                            to_user.setName(json_to_user.optString("nickname"));
                            to_user.setSuperscript(json_to_user.optString("superscript"));
                            to_user.setSex(json_to_user.optString("sex"));
                            comment.setTo_user(to_user);
                        }
                        current_comment_list.add(comment);
                    }
                    albumItem.setComment_list(current_comment_list);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return albumItem;
        }

        /**
         * Runs on the UI thread for every finished, uncancelled load; a null Post only closes the
         * dialog and ends the refresh state.
         */
        protected void bindAlbum(Post albumItem) {
            loadingDialog.dismiss();
            if (albumItem != null) {
                // A page counts as the first when the list is null or still empty, so a page
                // arriving while no comments are held is bound as a first page.
                if (commentList == null || commentList.size() == 0) {
                    if (album != null) {
                        albumNameView.setText(album.getName());
                        // With three images in album X the text reads "新增3张到《X》".
                        updateView.setText("新增" + albumItem.getImgs().size() + "张到《" + album.getName() + "》");
                    }
                    commentList = albumItem.getComment_list();
                    AlbumCommentDetailActivity.this.albumItem = albumItem;
                    //用户头像，用户昵称,照片数，赞数，评论数
                    User2 user = albumItem.getUser();
                    // The default icon is set first so it shows until ImageLoader delivers the
                    // avatar.
                    userIcon.setImageResource(R.drawable.item_default);
                    if (albumItem != null && albumItem.getUser() != null && albumItem.getUser().getImage() != null) {
                        ImageLoader.getInstance().displayImage(albumItem.getUser().getImage(), userIcon);
                        // The avatar background is picked from GENDER_AVATARS using the user's sex
                        // as the index.
                        userIcon.setBackgroundResource(AppConstants.GENDER_AVATARS[albumItem.getUser().getSex()]);
                        userNameView.setText(user.getName());
                    }
                    createTimeView.setText(albumItem.getCreate_time());
                    praiseNumView.setText(albumItem.getPraise_num());
                    commentNumView.setText(albumItem.getComment_num());
                    // The praise button icon follows the praised state parsed from the response.
                    praiseButton.setImageResource(albumItem.isIs_praised()?R.drawable.photo_praised:R.drawable.photo_praise);
                    if (albumItem.getPraise_users() != null && albumItem.getPraise_users().size() > 0) {
                        praiseLayout.setVisibility(View.VISIBLE);
                        // One listener serves every praising user's view and reads the user from
                        // the view tag, opening that user's personal page only when there is a
                        // data connection.
                        View.OnClickListener item_praise_user_clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (NetworkUtil.dataConnected(activity)) {
                                    User2 user = (User2) v.getTag();
                                    Intent intent = new Intent();
                                    intent.putExtra("flag", 1);
                                    intent.putExtra("user_title", user.getName());
                                    intent.putExtra("uid", user.getUid());
                                    intent.setClass(activity, PersonalActivity.class);
                                    activity.startActivity(intent);
                                } else {
                                    ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        // Cleared first so that a reload does not leave duplicate avatars.
                        userPraiseLayout.removeAllViews();
                        for (int i = 0; i < albumItem.getPraise_users().size(); i++) {
                            View item = LayoutInflater.from(AlbumCommentDetailActivity.this).inflate(R.layout.item_watch_user, null);
                            ImageView img = (ImageView) item.findViewById(R.id.item_img);
                            ImageView initial = (ImageView) item.findViewById(R.id.initial);
                            User2 Praise_user = albumItem.getPraise_users().get(i);
                            ImageLoader.getInstance().displayImage(Praise_user.getImage(), img);
                            // An empty superscript hides the badge; optString gives "" when the
                            // key is missing, so such users show no badge.
                            if (Praise_user.getSuperscript().equals("")) {
                                initial.setVisibility(View.GONE);
                            } else {
                                initial.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(Praise_user.getSuperscript(), initial);
                            }
                            img.setBackgroundResource(AppConstants.GENDER_AVATARS[Praise_user.getSex()]);
                            item.setTag(Praise_user);
                            item.setOnClickListener(item_praise_user_clickListener);
                            userPraiseLayout.addView(item);
                        }
                    } else {
                        praiseLayout.setVisibility(View.GONE);
                    }
                    if (albumItem.getImgs() != null) {
                        // More than four images use three columns: five images give three columns,
                        // four give two.
                        if(albumItem.getImgs().size()>4){
                            imageGrid.setNumColumns(3);
                        }else{
                            imageGrid.setNumColumns(2);
                        }
                        imageAdapter.setData(albumItem.getImgs());
                    }
                } else {
                    // Later pages append their comments to the list the first page stored.
                    if (albumItem.getComment_list() != null) {
                        commentList.addAll(albumItem.getComment_list());
                    }
                }
                // The adapter is given the same list object each time, including after appends.
                commentAdapter.setData(commentList);
            }
            // Always run, so the footer is hidden again and the next last-item event can start
            // another load.
            commentListView.onRefreshComplete();
            footerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        saveResult();
        super.onBackPressed();
    }
    /**
     * A result is only set once a first page has set albumItem; the Post is returned under the key
     * albumItem with RESULT_CANCELED.
     */
    private void saveResult(){
        if (albumItem!=null) {
            Intent intent = new Intent();
            intent.putExtra("albumItem", albumItem);
            // A result is only set once a first page has set albumItem.
            setResult(RESULT_CANCELED, intent);
        }
    }

}
