/*
 * Shows a group's photo feed as a pull-to-refresh list that pages through the server by cursor,
 * and hosts the comment bar and album actions for its rows. LoadAlbumsTask fetches and parses one
 * page on a background thread, and its onPostExecute either builds a new adapter (on the first
 * page or after a reload) or appends to albumItems. The public methods show_comment, comment_zan
 * and setLocation store the target post, views and row index, which the send button and
 * onActivityResult later read. A reload or next-page load cancels any running task before starting
 * a new one.
 */
package com.torbero.kandongman.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.chat.adapter.AlbumLatestAdapter;
import com.torbero.chat.adapter.CommentAdapter;
import com.torbero.entity.Album;
import com.torbero.entity.AlbumImage;
import com.torbero.entity.Post;
import com.torbero.entity.User2;
import com.torbero.entity.Comment2;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.LoadingDialog;
import com.torbero.kandongman.views.AlbumPhotoPopup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;
import unnamed.AlbumCommentTask2;
import unnamed.AlbumPraiseTask;

public class AlbumLatestActivity extends BaseActivity {

	/**
	 * Result code 1 from the upload screen under this request triggers a full reload in
	 * onActivityResult.
	 */
	private static final int REQUEST_UPLOAD_PHOTO = 1;
	/**
	 * onActivityResult treats a result under this code as an updated copy of the post at
	 * selectedPosition.
	 */
	public static final int REQUEST_ALBUM_ITEM = 2;

	/**
	 * Read from the intent or saved state and here only passed on to the all-albums screen.
	 */
	private boolean manageAlbum;

	private PullToRefreshListView refreshListView;
	private String groupId;
	/**
	 * Loading footer whose visibility doubles as the in-progress flag for scroll paging: shown
	 * while a next-page task runs, hidden again in onPostExecute.
	 */
	private View footerView;

	/**
	 * Null until the first non-empty page arrives, and again after reloadAlbums; onPostExecute
	 * uses null to decide to build a fresh adapter instead of appending.
	 */
	private ArrayList<Post> albumItems;// 最新的相片动态
	private AlbumLatestAdapter albumAdapter;

	/**
	 * Set from the feed's top-level album object; the upload item in the popup does nothing while
	 * this is null.
	 */
	private Album latestAlbum;// 最新的更新的相册
	/**
	 * Paging cursor together with lastId: lastId 0 requests the first page, and both change only
	 * after a page parses.
	 */
	private boolean hasNext = true;// 默认有下一页动态
	private int lastId;
	/**
	 * Written on the background thread; once true, onPostExecute shows newPicIndicator, which only
	 * the about-me click hides again.
	 */
	private boolean hasNewAlbumFeed = false;

	private int albumCount;//所有相册的统计数

	private Context context;
	private TextView commentCountView;
	/**
	 * selectedItem, commentListView, commentCountView and replyComment are set by show_comment and
	 * read when the send button is tapped, so show_comment has to run first.
	 */
	private Post selectedItem;
	private ListView commentListView;
	private LinearLayout commentLayout;
	private CommentAdapter commentAdapter;
	private EditText commentInput;// 评论输入框
	private TextView commentSendButton;// 发送评论按钮
	private Comment2 replyComment;// 回复别人的评论
	private InputMethodManager inputMethodManager;
	/**
	 * Index into albumItems set by setLocation; onActivityResult writes the returned post's counts
	 * into this entry.
	 */
	private int selectedPosition = 0;
	private Activity activity;
	private String hxGroup = "";
	private LoadingDialog loadingDialog;
	private LoadAlbumsTask loadTask;

	private AlbumPhotoPopup addPopup;
	private ImageView addButton;

	private TextView allAlbumsButton;// 所有相册
	private TextView aboutMeButton;// 与我相关的相册
	private ImageView newPicIndicator;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// The popup items arrive here too, because bt_add builds the popup with this same
			// listener.
			switch (arg0.getId()) {
			case R.id.bt_back:
				activity.finish();
				break;
			case R.id.ll_create_photo:
				addPopup.dismiss();
				Intent intent = new Intent();
				intent.setClass(activity, AlbumCreateActivity.class);
				intent.putExtra("group_id", groupId);
				intent.putExtra("hx_group", hxGroup);
				startActivity(intent);
				break;
			case R.id.ll_shangchuan_photo:
				addPopup.dismiss();
				// Upload goes into latestAlbum; if no feed page has supplied it yet the popup just
				// closes.
				if (latestAlbum != null) {
					intent = new Intent();
					intent.setClass(activity, AlbumUploadActivity.class);
					intent.putExtra("album_id", latestAlbum.getId());
					intent.putExtra("group_id", groupId);
					intent.putExtra("hx_group", hxGroup);
					// Started for result so that a successful upload (result code 1) reloads the
					// feed.
					startActivityForResult(intent, REQUEST_UPLOAD_PHOTO);
				}
				break;
			case R.id.comment_send:
				// Whitespace-only input counts as empty and is not sent.
				if (commentInput.getText().toString().trim().equals("")) {
					ToastUtil.makeText(activity, "请填写评论内容", Toast.LENGTH_LONG).show();
					return;
				}
				// The task receives the post and views stored by show_comment plus replyComment,
				// which is null for a plain comment and the target comment for a reply.
				new AlbumCommentTask2(AlbumLatestActivity.this, selectedItem,
						commentCountView, commentListView, commentInput
								.getText().toString().trim(), replyComment,
						hxGroup).execute();
				break;
			case R.id.bt_add:
				// A new popup is built on each tap; its create and upload items close it through
				// addPopup.
				addPopup = new AlbumPhotoPopup(activity, clickListener, 0);
				addPopup.showAsDropDown(
						findViewById(R.id.alubm_layout_title), 0, 0);
				addPopup.setFocusable(false);
				break;
			case R.id.bt_all:// 所有相册
				intent = new Intent();
				intent.setClass(activity, AlbumAllActivity.class);
				intent.putExtra("group_id", groupId);
				intent.putExtra("hx_group", hxGroup);
				intent.putExtra("manage_album", manageAlbum);
				startActivity(intent);
				break;
			case R.id.about_me:// 与我相关的相册
				intent = new Intent();
				intent.setClass(activity, GroupAboutMe.class);
				intent.putExtra("uid", DongManApplication.currentUser.getUid());
				intent.putExtra("group_id", groupId);
				startActivity(intent);
				// Opening the related view clears the indicator that a feed page turned on.
				newPicIndicator.setVisibility(View.GONE);
				StatService.onEvent(activity, "count_of_album_related_me",
						"V相册动态与我相关点击次数", 1);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_latest);
		activity = this;
		// Intent extras on first launch, the values written by onSaveInstanceState after
		// recreation.
		if(savedInstanceState==null){
			groupId = getIntent().getStringExtra("group_id");
			hxGroup = getIntent().getStringExtra("hx_group");
			manageAlbum = getIntent().getBooleanExtra("manage_album", false);
		}else{
			groupId = savedInstanceState.getString("group_id");
			hxGroup = savedInstanceState.getString("hx_group");
			manageAlbum = savedInstanceState.getBoolean("manage_album", false);
		}

		commentLayout = (LinearLayout) findViewById(R.id.linear_comment);
		commentInput = (EditText) findViewById(R.id.comment_content);
		commentSendButton = (TextView) findViewById(R.id.comment_send);
		newPicIndicator = (ImageView) findViewById(R.id.has_new_pic);

		commentSendButton.setOnClickListener(clickListener);

		allAlbumsButton = (TextView) findViewById(R.id.bt_all);
		aboutMeButton = (TextView) findViewById(R.id.about_me);

		allAlbumsButton.setOnClickListener(clickListener);
		aboutMeButton.setOnClickListener(clickListener);

		findViewById(R.id.bt_back).setOnClickListener(clickListener);

		addButton = (ImageView) findViewById(R.id.bt_add);
		addButton.setOnClickListener(clickListener);

		refreshListView = (PullToRefreshListView) findViewById(R.id.list_refresh);

		footerView = LayoutInflater.from(this).inflate(
				R.layout.refresh_footer_loading, null);
		// Hidden until a next-page load starts; adding it with isSelectable false keeps it from
		// being selected.
		footerView.setVisibility(View.GONE);
		refreshListView.getRefreshableView().addFooterView(
				footerView, null, false);

		loadingDialog = new LoadingDialog(this);
		// Shown only for the first load, though every task's onPostExecute dismisses it.
		loadingDialog.show();

		loadTask = new LoadAlbumsTask();
		loadTask.execute();

		refreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// A visible footer means a page load is already running, so this call only
						// ends the refresh state. Otherwise the footer is shown; if the last page
						// reported no next page it is hidden again with a toast, else the next
						// page after lastId is loaded.
						if (NetworkUtil.dataConnected(activity)) {
							if (footerView.isShown()) {
								refreshListView.onRefreshComplete();
								return;
							} else {
								footerView.setVisibility(View.VISIBLE);
								if (!hasNext) {
									refreshListView.onRefreshComplete();
									footerView.setVisibility(View.GONE);
									ToastUtil
											.makeText(
													activity,
													activity.getResources()
															.getString(
																	R.string.pull_to_refresh_no_more),
													Toast.LENGTH_SHORT).show();
									return;
								}
								// After cancel(true), AsyncTask skips the old task's
								// onPostExecute, so its page is never appended.
								if (loadTask != null)
									loadTask.cancel(true);
								loadTask = new LoadAlbumsTask();
								loadTask.execute();
							}
						} else {
							refreshListView.onRefreshComplete();
						}
					}
				});

		refreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {

						refreshListView.getChildAt(0).setVisibility(View.INVISIBLE);

						// Pull-down refresh restarts from the first page when online; offline it
						// only ends the refresh and shows a toast.
						if (NetworkUtil.dataConnected(activity)) {
							reloadAlbums();
						} else {
							refreshListView.onRefreshComplete();
							ToastUtil.makeText(
									activity,
									activity.getResources().getString(
											R.string.no_network),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		inputMethodManager = (InputMethodManager) getSystemService(AlbumLatestActivity.this.INPUT_METHOD_SERVICE);
		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("group_id", groupId);
		outState.putString("hx_group", hxGroup);
		outState.putBoolean("manage_album", manageAlbum);
	}
	
	/**
	 * Resets the cursor and albumItems so the next non-empty page replaces the list through a new
	 * adapter instead of appending; an empty page leaves the adapter's old rows in place.
	 */
	private void reloadAlbums() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		lastId = 0;
		albumItems = null;
		loadTask = new LoadAlbumsTask();
		loadTask.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_UPLOAD_PHOTO && resultCode == 1) {

			reloadAlbums();
		}
		// 接收返回的相册item，然后替换掉之前的

		if (data != null && requestCode == REQUEST_ALBUM_ITEM) {
			Post albumItem = (Post) data.getSerializableExtra("albumItem");
			if (albumItem != null && albumItems != null) {
				albumItems.get(selectedPosition).setComment_num(
						albumItem.getComment_num());
				albumItems.get(selectedPosition).setPraise_num(
						albumItem.getPraise_num());
				albumItems.get(selectedPosition).setIs_praised(
						albumItem.isIs_praised());
				if (albumItem.getComment_list() != null
						&& albumItem.getComment_list().size() > 5) {
					albumItems.get(selectedPosition).setComment_list(
							albumItem.getComment_list().subList(0, 5));
				} else {
					albumItems.get(selectedPosition).setComment_list(
							albumItem.getComment_list());
				}

				albumAdapter.notifyDataSetChanged();
			}
		}
	}

	// 赞和取消赞。
	public void comment_zan(Post albumItem, ImageView bt_love,
			TextView txt_count, int flag) {

		// Hands the row's post, button, count view and flag unchanged to AlbumPraiseTask.
		new AlbumPraiseTask(activity, albumItem, bt_love, txt_count, flag)
				.execute();
	}

	// 显示评论框
	public void show_comment(Post albumItem, TextView txt_count,
			ListView list_comment) {

		selectedItem = albumItem;
		commentListView = list_comment;
		commentCountView = txt_count;

		// Clearing replyComment and the hint makes the next send a plain comment, not a reply left
		// over from an earlier call.
		replyComment = null;
		commentInput.setHint("");
		commentLayout.setVisibility(View.VISIBLE);
	}

	// 显示评论框
	public void show_comment(Post albumItem, ListView list_comment,
			Comment2 comment_album) {

		// This opens a reply. comment_album must be non-null and have a from_user, because the
		// hint reads its name. The row's count view is the one tagged with its comment list.
		selectedItem = albumItem;
		commentListView = list_comment;
		commentCountView = (TextView) refreshListView.findViewWithTag(list_comment);
		// Kept until the next show_comment call; the send button passes it to the comment task.
		replyComment = comment_album;

		commentInput.setHint("回复:" + replyComment.getFrom_user().getName());
		commentLayout.setVisibility(View.VISIBLE);
	}

	// 隐藏评论框
	public void hide_comment() {
		// Only the input text is cleared; selectedItem and replyComment stay until the next
		// show_comment.
		commentLayout.setVisibility(View.GONE);
		commentInput.setText("");
		hideKeyboard();
	}

	public void hideKeyboard() {
		// Compares the whole softInputMode value with STATE_HIDDEN; while the ALWAYS_HIDDEN mode
		// set in onCreate is in place they differ, so the keyboard is hidden whenever a view has
		// focus.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// 记录当前选中的动态位置
	public void setLocation(int location) {
		// Needs to be called before a REQUEST_ALBUM_ITEM screen returns, so the returned post is
		// merged into the right row.
		selectedPosition = location;
	}

	/**
	 * Fetches one feed page after lastId. Any failure, including a missing required key, returns
	 * null and discards the whole page. hasNext and lastId are written in onPostExecute; the other
	 * fields are written on the background thread.
	 */
	class LoadAlbumsTask extends AsyncTask<Object, Void, ArrayList<Post>> {

		/**
		 * Staged per task so that a failed parse leaves hasNext and lastId unchanged and a retry
		 * asks for the same page. Example: have_next true with last_id 57 moves lastId to 57, so
		 * the next request sends last_id=57; with have_next false, lastId keeps its value and
		 * hasNext becomes false.
		 */
		private boolean pageHasNext;
		private int pageLastId;

		@Override
		protected ArrayList<Post> doInBackground(Object... params) {
			ArrayList<Post> list_albums = null;
			// groupId and lastId are read when the task runs; lastId 0 asks for the newest page.
			String url = AppConstants2.ALBUM_FEED_API_URL + "&uid="
					+ DongManApplication.currentUser.getUid() + "&group="
					+ groupId + "&last_id=" + lastId;

			try {
				JSONObject json = NetworkUtil
						.getJsonObject(url, null, 5000);

				// A missing have_next or albumFeedRelateI_new key aborts the page; hasNewAlbumFeed
				// is written before the list is parsed, so the indicator can still show when a
				// later item fails.
				pageHasNext = json.getBoolean("have_next");
				if (pageHasNext)
					pageLastId = json.getInt("last_id");

				// 标记动态下有没有被别人评论的动态
				hasNewAlbumFeed = json.getBoolean("albumFeedRelateI_new");

				list_albums = new ArrayList<Post>();
				JSONArray list = json.getJSONArray("list");

				for (int i = 0; i < list.length(); i++) {

					// Keys read with get* are required and a missing one throws, dropping the
					// whole page; opt* keys fall back to false or an empty string.
					JSONObject json_album_item = list.getJSONObject(i);

					Post albumItem = new Post();
					albumItem
							.setCreate_time(json_album_item
									.getString("create_time"));

					// 点赞数
					albumItem.setPraise_num(json_album_item
							.getString("praise_num"));
					albumItem.setComment_num(json_album_item
							.getString("comment_num"));

					albumItem.setIs_praised(json_album_item
							.optBoolean("is_praise"));

					albumItem.setCont(json_album_item.optString("cont"));

					ArrayList<AlbumImage> imgs = new ArrayList<AlbumImage>();
					albumItem.setImgs(imgs);

					// Each pics entry needs id, thumb and pic; thumb fills the small URL and pic
					// the large one.
					JSONArray list_pics = json_album_item.getJSONArray("pics");
					for (int j = 0; j < list_pics.length(); j++) {
						JSONObject json_pic = list_pics.getJSONObject(j);

						AlbumImage img = new AlbumImage();
						img.setId(json_pic.getString("id"));
						img.setUrl_small(json_pic.getString("thumb"));
						img.setUrl_big(json_pic.getString("pic"));

						imgs.add(img);
					}

					// 赞过的人
					ArrayList<User2> praise_users = new ArrayList<User2>();
					JSONArray list_praise_users = json_album_item
							.getJSONArray("praise_users");

					for (int index_praise_user = 0; index_praise_user < list_praise_users
							.length(); index_praise_user++) {
						JSONObject json_praise_user = list_praise_users
								.getJSONObject(index_praise_user);

						User2 p_user = new User2();
						p_user.setUid(json_praise_user.getString("uid"));
						p_user.setImage(json_praise_user.getString("head_pic"));
						p_user.setName(json_praise_user.optString("nickname"));

						p_user.setHx_username(json_praise_user
								.optString("hx_username"));
						p_user.setSuperscript(json_praise_user
								.optString("superscript"));
						p_user.setSex(json_praise_user.optString("sex"));
						praise_users.add(p_user);

					}
					albumItem.setId(json_album_item.optString("id"));
					albumItem.setPraise_users(praise_users);

					// 评论列表
					if (json_album_item.has("comment")) {
						ArrayList<Comment2> comment_list = new ArrayList<Comment2>();
						JSONArray json_array_comment = json_album_item
								.getJSONArray("comment");

						for (int index_comment = 0; index_comment < json_array_comment
								.length(); index_comment++) {

							JSONObject json_comment = json_array_comment
									.getJSONObject(index_comment);

							Comment2 comment = new Comment2();
							comment.setId(json_comment.optString("id"));
							comment.setModule(json_comment.optString("module"));
							comment.setMid(json_comment.optString("mid"));
							comment.setContent(json_comment.optString("content"));
							comment.setTo_uid(json_comment.optString("to_uid"));
							comment.setFrom_uid(json_comment
									.optString("from_uid"));
							comment.setCreate_time(json_comment
									.optString("create_time"));

							// 评论用户
							if (json_comment.has("from_user")) {
								JSONObject json_from_user = json_comment
										.getJSONObject("from_user");
								User2 from_user = new User2();
								from_user
										.setUid(json_from_user.optString("uid"));
								from_user.setImage(json_from_user
										.optString("head_pic"));
								from_user.setName(json_from_user
										.optString("nickname"));
								from_user.setSuperscript(json_from_user
										.optString("superscript"));
								from_user
										.setSex(json_from_user.optString("sex"));

								comment.setFrom_user(from_user);
							}
							// 回复用户
							if (json_comment.has("to_user")) {
								JSONObject json_to_user = json_comment
										.getJSONObject("to_user");
								User2 to_user = new User2();
								to_user.setUid(json_to_user.optString("uid"));
								to_user.setImage(json_to_user
										.optString("head_pic"));
								to_user.setName(json_to_user
										.optString("nickname"));
								to_user.setSuperscript(json_to_user
										.optString("superscript"));
								to_user.setSex(json_to_user.optString("sex"));

								comment.setTo_user(to_user);
							}
							comment_list.add(comment);
						}
						albumItem.setComment_list(comment_list);
					}

					// Each item's own album needs every key listed; only the feed-level album
					// below also carries comment and prase counts.
					Album album = new Album();
					JSONObject json_album = json_album_item
							.getJSONObject("album");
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

					User2 user = new User2();
					// The poster's uid comes from the id key here, unlike the uid key used for
					// praise users.
					JSONObject json_user = json_album_item.getJSONObject("user");
					user.setUid(json_user.getString("id"));
					user.setName(json_user.getString("nickname"));
					user.setImage(json_user.getString("head_pic"));
					user.setSex(json_user.getString("sex"));
					albumItem.setUser(user);

					list_albums.add(albumItem);
				}

				// Optional; when absent, latestAlbum keeps its value from an earlier page.
				if (json.has("album")) {
					latestAlbum = new Album();
					JSONObject json_album = json.getJSONObject("album");
					latestAlbum.setId(json_album.getString("id"));
					latestAlbum.setName(json_album.getString("name"));
					latestAlbum.setGroup_id(json_album.getString("group"));
					latestAlbum.setCreate_time(json_album
							.getString("create_time"));
					latestAlbum.setUpdate_time(json_album
							.getString("update_time"));
					latestAlbum.setUid(json_album.getString("uid"));
					latestAlbum.setComment_num(json_album.getInt("comment_num"));
					latestAlbum.setCover(json_album.getString("cover"));
					latestAlbum.setPrase_num(json_album.getInt("prase_num"));
					latestAlbum.setIntro(json_album.getString("intro"));
					latestAlbum.setPic_num(json_album.getInt("pic_num"));
				}

				// albumCount reaches the screen only when a page builds a new adapter.
				if (json.has("album_count")) {
					albumCount = json.getInt("album_count");
				}

			} catch (Exception e) {
				e.printStackTrace();
				list_albums = null;
			}
			return list_albums;
		}

		@Override
		protected void onPostExecute(ArrayList<Post> list_albums) {
			loadingDialog.dismiss();

			if (hasNewAlbumFeed) {
				newPicIndicator.setVisibility(View.VISIBLE);
			}

			if (list_albums == null) {
				ToastUtil.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
			} else {
				hasNext = pageHasNext;
				if (pageHasNext)
					lastId = pageLastId;
			}

			// An empty page that parsed adds no rows but has still updated hasNext and lastId
			// above.
			if (list_albums != null && list_albums.size() > 0) {
				if (albumItems == null) {
					albumAdapter = new AlbumLatestAdapter(activity,
							AlbumLatestActivity.this, hxGroup);
					refreshListView.setAdapter(albumAdapter);
					albumItems = list_albums;

					allAlbumsButton.setText("全部相册(" + albumCount + ")");
				} else {
					albumItems.addAll(list_albums);
				}
				albumAdapter.setData(albumItems);
			}
			// Runs on every outcome so the pull indicator and footer always reset, which lets
			// scroll paging start again.
			refreshListView.onRefreshComplete();
			footerView.setVisibility(View.GONE);
		}
	}

}
