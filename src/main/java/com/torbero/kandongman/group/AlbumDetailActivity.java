/*
 * Shows one album's pictures grouped into titled sections and lets a deputy manage them: select
 * and delete pictures, edit the album through AlbumModifyActivity, or delete it after a confirm
 * dialog. For type 2 the single section is built from image URLs stored locally for the chat group
 * instead of from the server. Otherwise AlbumListTask fetches album info, the deputy flag and
 * picture groups, and showAlbums fills the adapter, which also holds the selection that
 * deleteSelectedImages reads. A successful picture delete leaves edit mode and reloads; a
 * successful album delete returns RESULT_ALBUM_DELETED and finishes.
 */
package com.torbero.kandongman.group;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.chat.adapter.AlbumGroupAdapter;
import com.torbero.entity.Album;
import com.torbero.entity.AlbumImage;
import com.torbero.entity.Post;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.GroupEditPopup;
import com.torbero.kandongman.views.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;
import unnamed.MessageImageDao;

public class AlbumDetailActivity extends BaseActivity {

	/**
	 * The two request codes are told apart in onActivityResult to route modify results and delete
	 * confirmations.
	 */
	private static final int REQUEST_MODIFY_ALBUM = 1;
	public static final int REQUEST_CONFIRM_DELETE = 2;

	public static final int RESULT_ALBUM_DELETED = 3;
	private String albumId;
	private TextView titleText;
	private TextView editButton;
	private TextView deleteButton;
	private Album album;
	private PullToRefreshListView refreshListView;
	private View footerView;
	private boolean isLoadingData = false;
	private LoadingDialog loadingDialog;
	private AlbumListTask loadTask;
	/**
	 * Sections given to the adapter; null means the next load replaces the list instead of
	 * appending to it.
	 */
	private ArrayList<Post> albumList;
	private AlbumGroupAdapter adapter;
	private Activity activity;
	private GroupEditPopup popupMenu;
	/**
	 * True while picture selection is active; the edit button then cancels selection instead of
	 * opening the popup.
	 */
	private boolean isEditing = false;
	/**
	 * 2 selects the local recent-images mode; any other value loads from the server.
	 */
	private int albumType = 0;
	private String hxGroup = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_detail);
		activity = this;
		if (savedInstanceState == null) {
			albumId = getIntent().getStringExtra("album_id");
			albumType = getIntent().getIntExtra("type", 0);
			hxGroup = getIntent().getStringExtra("hx_group");
		} else {
			albumId = savedInstanceState.getString("album_id");
			albumType = savedInstanceState.getInt("type", 0);
			hxGroup = savedInstanceState.getString("hx_group");
		}
		titleText = (TextView) findViewById(R.id.text_title);
		editButton = (TextView) findViewById(R.id.text_edit);
		deleteButton = (TextView) findViewById(R.id.bt_delete);
		editButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		refreshListView = (PullToRefreshListView) findViewById(R.id.list_refresh);
		// Pull gestures are off; the footer starts hidden and showAlbums hides it again after each
		// load.
		refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
		footerView.setVisibility(View.GONE);
		ListView listView = refreshListView.getRefreshableView();
		// The footer is added as not selectable, so taps on it are not treated as list items.
		listView.addFooterView(footerView, null, false);

		loadingDialog = new LoadingDialog(this);
		// Shown before either branch; each branch dismisses it, directly or later through
		// showAlbums.
		loadingDialog.show();
		adapter = new AlbumGroupAdapter(this);
		refreshListView.setAdapter(adapter);
		// One section with a fixed label is built; each stored URL serves as both small and big
		// image and gets no id, so three stored URLs give one Post holding three AlbumImages.
		// album stays null in this mode.
		if (albumType == 2) {//最近使用
			MessageImageDao imageModel = new MessageImageDao(this);
			albumList = new ArrayList<>();
			List<String> list = imageModel.list_url(hxGroup);
			Post post = new Post();
			post.setCreate_time("最近使用");
			ArrayList<AlbumImage> img_list = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				AlbumImage img = new AlbumImage();
				img.setUrl_small(list.get(i));
				img.setUrl_big(list.get(i));
				img_list.add(img);
			}
			post.setImgs(img_list);
			albumList.add(post);
			adapter.setData(albumList);
			loadingDialog.dismiss();
		} else {
			// Without a connection the dialog closes and the list stays empty; no retry is
			// scheduled.
			if (!NetworkUtil.dataConnected(this)){
				ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
				loadingDialog.dismiss();
			} else {
				loadTask = new AlbumListTask();
				loadTask.execute();
			}
		}

		findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("album_id", albumId);
		outState.putInt("type", albumType);
		outState.putString("hx_group", hxGroup);

	}

	/**
	 * Cancelling keeps the old task's onPostExecute from running, and clearing albumList makes
	 * showAlbums replace the list rather than append to it.
	 */
	private void reload() {

		if (loadTask != null) {
			loadTask.cancel(true);
		}
		this.albumList = null;
		loadTask = new AlbumListTask();
		loadTask.execute();
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

			Intent intent = new Intent();
			switch (view.getId()){

				case R.id.text_edit:
					if (isEditing) {
						isEditing = false;
						adapter.clearDelete();
						editButton.setText("管理");
						deleteButton.setVisibility(View.GONE);
					} else {
						// The popup receives this same listener, so its rb_btn1 to rb_btn3 taps
						// come back through this switch.
						popupMenu = new GroupEditPopup(activity, clickListener, 1, null);
						popupMenu.showAsDropDown(findViewById(R.id.text_edit), 0, 10);
						deleteButton.setVisibility(View.GONE);
					}
					break;
				case R.id.bt_delete:
					deleteSelectedImages();
					break;
				// Enters selection mode: the adapter shows selection, the edit button reads as
				// cancel and the delete button appears.
				case R.id.rb_btn1:
					isEditing = true;
					popupMenu.dismiss();
					adapter.setEdit(true);
					editButton.setText("取消");
					deleteButton.setVisibility(View.VISIBLE);
					break;
				case R.id.rb_btn2:
					popupMenu.dismiss();
					// album is filled by loadAlbums; an album of type 0 is refused here with a
					// toast, and rb_btn3 applies the same check.
					if (album.getType() == 0) {
						Toast.makeText(activity, "不能编辑默认相册", Toast.LENGTH_SHORT).show();
						return;
					}

					intent.setClass(activity, AlbumModifyActivity.class);
					intent.putExtra("album", album);
					startActivityForResult(intent, REQUEST_MODIFY_ALBUM);

					break;
				case R.id.rb_btn3:
					popupMenu.dismiss();
					if (album.getType() == 0) {
						Toast.makeText(activity, "不能删除默认相册", Toast.LENGTH_SHORT).show();
						return;
					}

					showDeleteConfirm();
					break;

			}

		}
	};

	/**
	 * 删除选中的图片
	 */
	private void deleteSelectedImages() {
		// A null set and an empty set get different messages; only a non-empty set reaches the
		// server.
		HashSet<AlbumImage> imgs = adapter.getDelete_imgs();
		if (imgs == null) {
			ToastUtil.makeText(this, "还没有选择图片哦！", Toast.LENGTH_LONG).show();
		}else{
			if(imgs.size()>0){
				// Ids are joined with a trailing comma, e.g. ids 12 and 15 give "&ids=12,15," in
				// HashSet iteration order.
				StringBuffer sb = new StringBuffer();
				for (AlbumImage img : imgs) {
					sb.append(img.getId()+",");
				}
				final String url = AppConstants2.DEL_PIC_API_URL + "&ids=" + sb.toString();
				new AsyncTask() {
					
					@Override
					protected Object doInBackground(Object... params) {
						JSONObject json_result = null;
						try {
							json_result = NetworkUtil.getJsonObject(url, null, 5000);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						return json_result;
					}
					@Override
					protected void onPostExecute(Object result) {
						handleDeleteImagesResult((JSONObject)result);
					}
					
					protected void handleDeleteImagesResult(JSONObject json){
						// A null response only closes the dialog; no message is shown.
						loadingDialog.dismiss();
						if (json != null) {
							try {
								int flag = json.getInt("flag");
								String msg = json.getString("msg");
								ToastUtil.makeText(activity, msg, Toast.LENGTH_SHORT).show();
								// On success edit mode is left, the counter text is reset to zero,
								// the selection is cleared and the album is fetched again.
								if (flag == 1){
									isEditing = false;
									editButton.setText("管理");
									deleteButton.setText("删除(" + 0 + ")");
									deleteButton.setVisibility(View.GONE);
									adapter.clearDelete();
									reload();
								}
							}catch (Exception e){
								e.printStackTrace();
							}
						}						
					}
				}.execute();
				
			}else{
				ToastUtil.makeText(activity, "请选择要删除的图片", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Runs only after the confirm dialog returns result code RESULT_CONFIRM.
	 */
	private void deleteAlbum() {
		loadingDialog.show();
		// The album is deleted by albumId alone; the server's msg is toasted whatever flag it
		// returns.
		final String url = AppConstants2.DEL_ALBUM_API_URL + "&id=" + albumId;
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
				JSONObject json_result = null;
				try {
					json_result = NetworkUtil.getJsonObject(url, null, 5000);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return json_result;
			}

			@Override
			protected void onPostExecute(Object result) {
				handleDeleteAlbumResult((JSONObject) result);
			}

			protected void handleDeleteAlbumResult(JSONObject json) {
				loadingDialog.dismiss();
				if (json != null) {
					try {
						int flag = json.getInt("flag");
						String msg = json.getString("msg");
						ToastUtil.makeText(activity, msg, Toast.LENGTH_SHORT).show();
						// Only flag 1 closes the screen with RESULT_ALBUM_DELETED; any other flag
						// leaves the album shown.
						if (flag == 1) {
							activity.setResult(RESULT_ALBUM_DELETED);
							activity.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}

	/**
	 * 显示删除确认对话框
	 */

	private void showDeleteConfirm() {
		// The answer comes back to onActivityResult under REQUEST_CONFIRM_DELETE, and only
		// RESULT_CONFIRM leads to deleteAlbum.
		Intent intent = new Intent();
		intent.setClass(this, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "确定删除该相册吗？");
		intent.putExtra("title", "删除提示");
		startActivityForResult(intent, REQUEST_CONFIRM_DELETE);
	}

	/**
	 * Writes the adapter's current selection size into the delete button, e.g. two selected
	 * pictures give "删除(2)".
	 */
	public void updateDeleteNum() {
		int num = adapter.getDelete_imgs().size();
		deleteButton.setText("删除(" + num + ")");
	}

	/**
	 * Written by loadAlbums on the background thread and read by showAlbums on the UI thread after
	 * the task ends.
	 */
	private boolean isDeputy = false;
	private int albumStatus = 0;

	class AlbumListTask extends AsyncTask {

		/**
		 * Set only when the request or the flag read fails; showAlbums then shows an error and
		 * changes nothing else.
		 */
		private boolean loadFailed = false;

		@Override
		protected Object doInBackground(Object... args) {

			return loadAlbums(args);

		}

		@Override
		protected void onPostExecute(Object result) {

			showAlbums((ArrayList<Post>) result);

		}

		protected ArrayList<Post> loadAlbums(Object... params) {
			ArrayList<Post> list_albums = null;
			// Marks that the flag was read, so later parse errors are not treated as a failed
			// load.
			boolean statusRead = false;
			try {
				// With no current user nothing is fetched and null is returned; albumStatus keeps
				// its initial 0, so showAlbums treats the album as deleted.
				if (DongManApplication.currentUser != null) {
					list_albums = new ArrayList<Post>();
					JSONObject json = NetworkUtil.getJsonObject(AppConstants2.ALBUM_INFO_API_URL + "&id=" + albumId + "&uid="
							+ DongManApplication.currentUser.getUid(), null, 5000);

					// Read first so that showAlbums can tell a deleted album (flag 0) apart from a
					// failed request.
					albumStatus = json.getInt("flag");
					statusRead = true;
					isDeputy = json.getBoolean("is_deputy");
					JSONObject json_album = json.getJSONObject("album");
					album = new Album();
					album.setId(json_album.getString("id"));
					album.setName(json_album.getString("name"));
					album.setIntro(json_album.getString("intro"));
					album.setPic_num(json_album.getInt("pic_num"));
					album.setType(json_album.getInt("type"));

					JSONArray json_items = json.getJSONArray("pics");

					// Each pics entry becomes one Post titled by its "title", holding AlbumImages
					// whose small URL is "thumb" and big URL is "pic".
					for (int i = 0; i < json_items.length(); i++) {
						JSONObject json_item = json_items.getJSONObject(i);
						Post post = new Post();
						post.setCreate_time(json_item.getString("title"));
						ArrayList<AlbumImage> imgs = new ArrayList<AlbumImage>();
						post.setImgs(imgs);

						JSONArray json_pics = json_item.getJSONArray("list");
						for (int j = 0; j < json_pics.length(); j++) {
							JSONObject json_pic = json_pics.getJSONObject(j);
							AlbumImage img = new AlbumImage();
							img.setId(json_pic.getString("id"));
							img.setUrl_small(json_pic.getString("thumb"));
							img.setUrl_big(json_pic.getString("pic"));
							imgs.add(img);
						}

						list_albums.add(post);

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				// E.g. a network error before the flag gives loadFailed true; a bad picture entry
				// after it gives false, and the sections parsed so far are still returned and
				// shown.
				loadFailed = !statusRead;
			}

			return list_albums;
		}

		protected void showAlbums(ArrayList<Post> list_albums) {
			loadingDialog.dismiss();
			if (loadFailed) {
				ToastUtil.makeText(AlbumDetailActivity.this, "相册加载失败", Toast.LENGTH_LONG).show();
				return;
			}
			// A flag of 0 closes the screen with a toast; any other value goes on to display.
			if (albumStatus == 0) {
				ToastUtil.makeText(AlbumDetailActivity.this, "该相册已被删除", Toast.LENGTH_LONG).show();
				finish();
			} else {

				// The edit button is shown only for a deputy and only outside type 2.
				if (isDeputy) {
					if (albumType == 2) {
						editButton.setVisibility(View.GONE);
					} else {
						editButton.setVisibility(View.VISIBLE);
					}

				} else {
					editButton.setVisibility(View.GONE);
				}
				if (album != null) {
					// The title shows the name followed by the picture count in full-width
					// parentheses.
					titleText.setText(album.getName() + "（" + album.getPic_num() + "）");
				}
				if (list_albums != null) {
					if (list_albums.size() > 0 || albumList == null) {
						// After reload the list is null, so the new result replaces it, even an
						// empty one. Otherwise results are appended.
						if (albumList == null) {
							albumList = list_albums;
						} else {
							albumList.addAll(list_albums);
						}
						adapter.setData(albumList);
					}
				}

				refreshListView.onRefreshComplete();
				footerView.setVisibility(View.GONE);
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The title is set to the new name alone, without the count that showAlbums adds; the
		// local album object is updated so a later edit starts from it.
		if (requestCode == REQUEST_MODIFY_ALBUM && data != null) {
			album.setName(data.getStringExtra("name"));
			album.setIntro(data.getStringExtra("intro"));
			titleText.setText(album.getName());
		} else if (requestCode == REQUEST_CONFIRM_DELETE && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
			deleteAlbum();
		}
	}
}
