/*
 * Shows an album's pictures in titled sections. When the "type" extra is 2, the list is built
 * locally as one section from ImageModel's URL list for the "hx_group" conversation; otherwise it
 * is loaded from the album-detail endpoint by "album_id". The header button opens a popup menu: it
 * can enter image-select mode, open AlbumModifyActivity, or ask ConfirmDialogActivity before a
 * delete request. In select mode the delete button sends the chosen image ids to a batch-delete
 * endpoint and then reloads. LoadAlbumsTask writes album, isDeputy and albumFlag on its background
 * thread, and onPostExecute and the menu handlers read them afterwards.
 */
package com.torbero.chat.activity.group;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoApplication;
import com.torbero.view.MenuPopupWindow;
import com.qualelio.entity.AlbumEntity;
import com.qualelio.entity.ImageGroup;
import com.qualelio.entity.ImageItem;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlbumImageAdapter;
import unnamed.ApiUrls;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.ImageModel;
import unnamed.NetworkUtils;

public class AlbumDetailActivity extends BaseActivity {
	public static final int REQUEST_DELETE_CONFIRM = 2;
	public static final int RESULT_ALBUM_DELETED = 3;
	private Activity activity;
	private View footerView;
	private PullToRefreshListView listView;
	private AlbumImageAdapter adapter;
	private TextView titleView;
	private TextView editButton;
	private TextView deleteButton;
	private LoadingDialog loadingDialog;
	/**
	 * Kept so that reloadAlbums can cancel a load still running before starting a new one.
	 */
	private LoadAlbumsTask loadTask;
	/**
	 * The list handed to the adapter. When null, the next load result replaces it; otherwise the
	 * result is appended.
	 */
	private ArrayList<ImageGroup> albums;
	/**
	 * Set only by LoadAlbumsTask when the server flag is not 0; the type-2 local path leaves it
	 * null.
	 */
	private AlbumEntity album;
	private boolean initialized = false;
	private ImageLoader imageLoader;
	/**
	 * A value of 2 selects the local URL list instead of the network load, and also hides the edit
	 * button after a load.
	 */
	private int albumType = 0;
	private static final int REQUEST_MODIFY_ALBUM = 1;
	private MenuPopupWindow popupMenu;
	/**
	 * True while images can be selected for batch delete; a tap on text_edit in this state leaves
	 * it.
	 */
	private boolean editMode = false;

	private String albumId;

	/**
	 * Shared by the header edit button, the delete button and the popup menu, and dispatched on
	 * the clicked view's id.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();

			switch (v.getId()) {
				case R.id.rb_btn3:
					popupMenu.dismiss();
					if (album.getType() == 0) { //不能删除默认相册
						Toast.makeText(activity, "不能删除默认相册", Toast.LENGTH_SHORT).show();
					} else {
						confirmDeleteAlbum();
					}
					break;
				case R.id.rb_btn2:
					popupMenu.dismiss();
					if(album.getType()==0){ //不能编辑默认相册
						Toast.makeText(activity, "不能编辑默认相册",Toast.LENGTH_SHORT).show();
					}else {
						intent.setClass(activity, AlbumModifyActivity.class);
						// The whole entity is passed as an extra, so AlbumModifyActivity works on
						// a copy; onActivityResult applies the returned name and intro here.
						intent.putExtra("album", album);
						startActivityForResult(intent, REQUEST_MODIFY_ALBUM);
					}
					break;
				case R.id.rb_btn1:
					// Puts the adapter into selection mode and turns the header button into a
					// cancel button, which the text_edit case below handles.
					editMode = true;
					popupMenu.dismiss();
					adapter.setEdit(true);
					editButton.setText("取消");
					deleteButton.setVisibility(View.VISIBLE);
					break;
				case R.id.bt_delete: //批量删除图片
					deleteSelectedImages();
					break;
				case R.id.text_edit:
					// A second tap while in edit mode clears the adapter's selection and restores
					// the button. Otherwise a new popup is created and stored so that each menu
					// case can dismiss it.
					if (editMode) {
						editMode = false;
						adapter.clearDelete();
						editButton.setText("管理");
						deleteButton.setVisibility(View.GONE);
					}else {
						popupMenu = new MenuPopupWindow(activity, menuClickListener, 1, null);
						popupMenu.showAsDropDown(findViewById(R.id.text_edit), 0, 10);
						deleteButton.setVisibility(View.GONE);
					}
					break;
			}
		}
	};
	/**
	 * Filled from "is_deputy" in the load response; only a deputy sees the edit button, and only
	 * for albums not of type 2.
	 */
	private boolean isDeputy = false;
	/**
	 * Set by each load; 0 means the server reports the album as gone, and onPostExecute then
	 * closes the screen.
	 */
	private int albumFlag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_detail);
		activity = this;
		// Paused while the list scrolls and resumed when it stops, as set by the scroll listener
		// below.
		imageLoader = ImageLoader.getInstance(activity);
		albumId = getIntent().getStringExtra("album_id");
		albumType = getIntent().getIntExtra("type", 0);
		titleView = (TextView) findViewById(R.id.text_title);
		editButton = (TextView) findViewById(R.id.text_edit);
		deleteButton = (TextView) findViewById(R.id.bt_delete);
		editButton.setOnClickListener(menuClickListener);
		deleteButton.setOnClickListener(menuClickListener);
		listView = (PullToRefreshListView) findViewById(R.id.list_refresh);
		// Added as a non-selectable footer and kept hidden; onPostExecute hides it again after
		// each load.
		footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
		footerView.setVisibility(View.GONE);
		listView.getRefreshableView().addFooterView(footerView, null, false);
		// Shown before either branch, and each branch is responsible for dismissing it.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		adapter = new AlbumImageAdapter(this);
		listView.setAdapter(adapter);

		// Each URL is used for both the small and big image in one section under a fixed title, so
		// 3 URLs give one ImageGroup with 3 items. No request is made, so album and isDeputy keep
		// their defaults.
		if (albumType == 2) {
			ImageModel imageModel = new ImageModel(this);
			albums = new ArrayList<ImageGroup>();
			List<String> list = imageModel.list_url(getIntent().getStringExtra("hx_group"));
			ImageGroup album = new ImageGroup();
			album.setCreate_time("最近使用");
			ArrayList<ImageItem> img_list = new ArrayList<ImageItem>();
			for (int i = 0; i < list.size(); i++) {
				ImageItem img = new ImageItem();
				img.setUrl_small(list.get(i));
				img.setUrl_big(list.get(i));
				img_list.add(img);
			}
			album.setImgs(img_list);
			albums.add(album);
			adapter.setData(albums);
			loadingDialog.dismiss();
		} else {
			// Without a connection, the message is shown, the list stays empty and nothing is
			// retried.
			if (!NetworkUtils.dataConnected(this)) {
				ToastUtil.makeText(this,
						getResources().getString(R.string.no_network),
						Toast.LENGTH_LONG).show();
				loadingDialog.dismiss();
			} else {
				loadTask = new LoadAlbumsTask();
				loadTask.execute();
			}
		}


		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		// Touch scrolling and flinging lock the image loader and idle unlocks it, so loading waits
		// until the list stops.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_IDLE:
					imageLoader.unlock();
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					imageLoader.lock();
					break;
				case SCROLL_STATE_FLING:
					imageLoader.lock();
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Cancels any running load with interruption and clears albums, so the new result replaces the
	 * list instead of being appended to it.
	 */
	private void reloadAlbums(){
		if (loadTask!=null){
			loadTask.cancel(true);
		}
		albums = null;
		loadTask = new LoadAlbumsTask();
		loadTask.execute();
	}

	/**
	 * A null selection and an empty selection each get their own message. Otherwise the ids are
	 * joined with a trailing comma, so ids 12 and 15 give "12,15," or "15,12," because HashSet
	 * order is not fixed.
	 */
	private void deleteSelectedImages() {
		final HashSet<ImageItem> imgs = adapter.getDelete_imgs();
		if (imgs == null){
			ToastUtil.makeText(activity, "还没有选择图片哦！", Toast.LENGTH_LONG).show();
		} else
		if (imgs.size() > 0){
			StringBuffer str_ids = new StringBuffer();
			for (ImageItem img:imgs){
				str_ids.append(img.getId());
				str_ids.append(",");
			}
			// The ids are appended without URL encoding.
			final String url = ApiUrls.URL_ALBUM_DELETE_IMAGES + "&ids="+str_ids.toString();
			new AsyncTask<Object, Object, JSONObject >() {
				@Override
				protected JSONObject doInBackground(Object... params) {
					JSONObject jsonObject = null;
					try {
						// 获取返回结果的json对象
						jsonObject = NetworkUtils.getJsonObject(url, null, 5000);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return jsonObject;
				}

				@Override
				protected void onPostExecute(JSONObject result) {
					loadingDialog.dismiss();
					if (result != null){
						try {
							int flag = result.getInt("flag");
							String msg = result.getString("msg");
							ToastUtil.makeText(activity, msg, Toast.LENGTH_SHORT).show();
							// On success, select mode and the counter are reset before reloading,
							// so the cleared selection matches the fresh list.
							if (flag == 1) {//success
								editMode = false;
								editButton.setText("管理");
								deleteButton.setText("删除(0)");
								deleteButton.setVisibility(View.GONE);
								adapter.clearDelete();
								reloadAlbums();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.execute();

		}else{
			ToastUtil.makeText(activity,"请选择要删除的图片", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 删除相册
	 */
	private void deleteAlbum() {
		// Requests deletion of albumId. Flag 1 returns RESULT_ALBUM_DELETED and closes the screen;
		// other flags only show the server message, and a null result shows nothing.
		loadingDialog.show();
		final String url = ApiUrls.URL_ALBUM_DELETE + "&id="+ albumId;
		new AsyncTask<Object, Object, JSONObject >() {
			@Override
			protected JSONObject doInBackground(Object... params) {
				JSONObject jsonObject = null;

				try {
					// 获取返回结果的json对象
					jsonObject = NetworkUtils.getJsonObject(url, null, 5000);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jsonObject;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				loadingDialog.dismiss();
				if (result != null){
					try {
						int flag = result.getInt("flag");
						String msg = result.getString("msg");
						ToastUtil.makeText(activity, msg, Toast.LENGTH_SHORT).show();
						if (flag == 1) {//success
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
	 * Only result code RESULT_CONFIRM from this dialog leads to deleteAlbum in onActivityResult.
	 */
	private void confirmDeleteAlbum() {
		Intent intent = new Intent();
		intent.setClass(this, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "确定删除该相册吗？");
		intent.putExtra("title", "删除提示");
		startActivityForResult(intent, REQUEST_DELETE_CONFIRM);
	}

	public void updateDeleteNum(){

		// Reads the current selection size into the button label, so 3 selected images show
		// "删除(3)".
		int num = adapter.getDelete_imgs().size();

		deleteButton.setText("删除("+num+")");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code with non-null data applies the new name and intro locally. The title
		// then shows only the name, without the count added after a load.
		if (requestCode == REQUEST_MODIFY_ALBUM && data != null) {
			//修改相册
			album.setName(data.getStringExtra("name"));
			album.setIntro(data.getStringExtra("intro"));
			titleView.setText(album.getName());
		} else if (requestCode == REQUEST_DELETE_CONFIRM){
			if (resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
				deleteAlbum();
			}
		}
	}

	/**
	 * Fetches the album header and its picture sections on a background thread and merges them
	 * into albums in onPostExecute.
	 */
	class LoadAlbumsTask extends AsyncTask<Object, Object, ArrayList<ImageGroup>> {
		@Override
		protected ArrayList<ImageGroup> doInBackground(Object... params) {
			ArrayList<ImageGroup> list_albums = null;
			try {
				// With no current user, null is returned, and onPostExecute leaves the list
				// unchanged.
				if (VideoApplication.currentUser != null) {
					list_albums = new ArrayList<ImageGroup>();

					String url = ApiUrls.URL_ALBUM_DETAIL +"&id="+albumId+"&uid="+VideoApplication.currentUser.getUid();

					//获取返回结果的json对象
                    JSONObject result_json = NetworkUtils.getJsonObject(url,null, 5000);
					// If the request or parsing fails, null is returned and onPostExecute keeps
					// the screen open. On a reload the previous value is kept.
					albumFlag = result_json.getInt("flag");
					// Returns an empty list rather than null, so onPostExecute can tell a deleted
					// album apart from a failed request.
					if (albumFlag == 0) {
						return list_albums;
					}
					isDeputy = result_json.getBoolean("is_deputy");

					// album is replaced on every successful load, so the menu handlers see the
					// latest type and name.
					JSONObject json_album = result_json.getJSONObject("album");
					album = new AlbumEntity();
					album.setId(json_album.getString("id"));
					album.setName(json_album.getString("name"));
					album.setIntro(json_album.getString("intro"));
					album.setPic_num(json_album.getInt("pic_num"));
					album.setType(json_album.getInt("type"));

					// Each "pics" entry becomes one section titled by "title", and each "list"
					// item maps thumb to the small URL and pic to the big one. Two entries with 4
					// and 2 pictures give 2 sections.
					JSONArray json_items = result_json.getJSONArray("pics");
					for (int i = 0; i < json_items.length(); i++) {
						JSONObject json_item = json_items.getJSONObject(i);
						ImageGroup album = new ImageGroup();
						album.setCreate_time(json_item.getString("title"));
						ArrayList<ImageItem> imgs = new ArrayList<ImageItem>();
						album.setImgs(imgs);
						//获取图片列表
						JSONArray json_pics = json_item.getJSONArray("list");
						for (int j = 0; j < json_pics.length(); j++) {
							JSONObject json_pic = json_pics.getJSONObject(j);
							ImageItem img = new ImageItem();
							img.setId(json_pic.getString("id"));
							img.setUrl_small(json_pic.getString("thumb"));
							img.setUrl_big(json_pic.getString("pic"));
							imgs.add(img);
						}
						list_albums.add(album);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse error, including a missing key, discards the partly built list, so no
				// half-filled sections are shown.
				list_albums = null;
			}
			return list_albums;
		}

		@Override
		protected void onPostExecute(ArrayList<ImageGroup> result) {
			loadingDialog.dismiss();
			// The deleted case needs a non-null result; a failed request, which returns null,
			// never closes the screen here.
			if (albumFlag == 0 && result != null){ //相册已被删除
				ToastUtil.makeText(AlbumDetailActivity.this, "该相册已被删除", Toast.LENGTH_LONG).show();
				finish();
			}else{
				if (isDeputy){
					if(getIntent().getIntExtra("type", 0) == 2){
						editButton.setVisibility(View.GONE);
					} else {
						editButton.setVisibility(View.VISIBLE);
					}
				}else{
					editButton.setVisibility(View.GONE);
				}

				if (album != null){
					// The title uses full-width parentheses, so an album "Trip" with 5 pictures
					// shows "Trip（5）".
					titleView.setText(album.getName()+"（"+album.getPic_num()+"）");
				}
				// A null result keeps the current list; otherwise it fills a cleared list
				// or is appended.
				if (result!=null){
					if (albums == null){
						albums = result;
					}else{
						albums.addAll(result);
					}
					adapter.setData(albums);
				}

				// The refresh indicator is ended and the footer hidden whatever the result was.
				listView.onRefreshComplete();
				footerView.setVisibility(View.GONE);
			}
		}
	}

}
