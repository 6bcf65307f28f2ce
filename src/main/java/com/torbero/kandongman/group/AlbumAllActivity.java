/*
 * Shows a group's albums in a grid, fetched in the background from a server API keyed by the group
 * id. onCreate reads the group id, hx_group and the manage flag, starts LoadAlbumsTask behind a
 * loading dialog, and wires the click handlers. Tapping an album opens its detail screen, and the
 * add button opens a popup whose items lead to album creation or photo upload. Returning from a
 * successful creation or deletion starts a fresh load, which replaces the albums list that the
 * click handlers read.
 */
package com.torbero.kandongman.group;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.torbero.chat.adapter.AlbumAllAdapter;
import com.torbero.entity.Album;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.AlbumPhotoPopup;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants2;
import unnamed.NetworkUtil;

/**
 * 相册
 */
public class AlbumAllActivity extends BaseActivity {

	private Activity activity;

	private GridView gridView;
	private AlbumAllAdapter adapter;
	private ArrayList<Album> albums;
	private LoadAlbumsTask loadTask;

	private LoadingDialog loadingDialog;

	private String groupId;
	private String hxGroup ="";

	private AlbumPhotoPopup popupWindow;

	private ImageView addPhotoButton;
	private boolean manageAlbum;

    private final static int REQUEST_CREATE_ALBUM = 1;
    private final static int REQUEST_ALBUM_DETAIL = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_all);

		activity = this;
		// On first launch these values come from the launching intent. After recreation they come
		// from the bundle written in onSaveInstanceState, so the keys in both places must match.
		if (savedInstanceState == null ) {
			groupId = activity.getIntent().getStringExtra("group_id");
			hxGroup = activity.getIntent().getStringExtra("hx_group");
			manageAlbum = activity.getIntent().getBooleanExtra("manage_album", false);
		}else {
			groupId = savedInstanceState.getString("group_id");
			hxGroup = savedInstanceState.getString("hx_group");
			manageAlbum = savedInstanceState.getBoolean("manage_album", false);
		}


		gridView = (GridView) findViewById(R.id.gridView);

		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		loadTask = new LoadAlbumsTask();
		loadTask.execute();

		addPhotoButton = (ImageView) findViewById(R.id.bt_add_photo);
		addPhotoButton.setOnClickListener(addPhotoMenuListener);

		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// albums is assigned only by a successful load, and the adapter is given the same
				// list, so grid positions index it directly.
				String album_id = albums.get(position).getId();
				Intent intent = new Intent();
				intent.setClass(activity, AlbumDetailActivity.class);
				intent.putExtra("type", albums.get(position).getType());
				intent.putExtra("hx_group", hxGroup);
				intent.putExtra("manage_album", manageAlbum);
				intent.putExtra("album_id", album_id);
				startActivityForResult(intent,REQUEST_ALBUM_DETAIL);
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("group_id", groupId);
		outState.putString("hx_group", hxGroup);
		outState.putBoolean("manage_album", manageAlbum);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the task means onPostExecute is not delivered for it, so showAlbums never
		// touches the dialog or grid of a destroyed activity.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadingDialog.dismiss();
		super.onDestroy();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is refreshed only when the create screen returns RESULT_ALBUM_CREATED or the detail
        // screen returns RESULT_ALBUM_DELETED. Any other result keeps the current list.
        if (requestCode == REQUEST_CREATE_ALBUM && resultCode == AlbumCreateActivity.RESULT_ALBUM_CREATED) {
            //创建相册 刷新列表 重新加载数据
            loadingDialog.show();
            loadTask = new LoadAlbumsTask();
            loadTask.execute();
        }else if (requestCode == REQUEST_ALBUM_DETAIL && resultCode == AlbumDetailActivity.RESULT_ALBUM_DELETED) {
            // 相册发生更改 刷新列表
            loadingDialog.show();
            loadTask = new LoadAlbumsTask();
            loadTask.execute();
        }
    }

	class LoadAlbumsTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchAlbums(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showAlbums((ArrayList<Album>) result);
		}

		/**
		 * Parses each array element into an Album with id, name, cover, pic_num and type. If the
		 * request fails before the list is created, null is returned. If one element fails to
		 * parse, the elements before it are still returned; for example, a failure at index 3
		 * gives a list of three albums.
		 */
		protected ArrayList<Album> fetchAlbums(Object ... params ) {
			ArrayList<Album> list_albums = null;
            String s = AppConstants2.ALBUMS_API_URL +"&group="+ groupId;
			try {
				JSONArray array = NetworkUtil.getJsonArray(s, null, 5000);

				list_albums = new ArrayList<Album>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject json_item = array.getJSONObject(i);
					Album album = new Album();

					album.setId(json_item.getString("id"));
					album.setName(json_item.getString("name"));
					album.setCover(json_item.getString("cover"));
					album.setPic_num(json_item.getInt("pic_num"));
                    album.setType(json_item.getInt("type"));

					list_albums.add(album);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return list_albums;
		}

		/**
		 * Runs on the UI thread with the result of fetchAlbums. Each non-null result gets a new
		 * adapter, so the grid shows exactly the latest list.
		 */
		protected void showAlbums(ArrayList<Album> list_albums) {
			loadingDialog.dismiss();
			// A null result leaves the grid, the adapter and albums exactly as they were.
			if (list_albums != null) {
				adapter = new AlbumAllAdapter(activity);
				gridView.setAdapter(adapter);
				albums = list_albums;
				adapter.setData(albums);
				if (adapter == null ) {
					adapter = new AlbumAllAdapter(activity);
					gridView.setAdapter(adapter);
				}

				albums = list_albums;
				adapter.setData(albums);
			}

		}
	}

	/**
	 * One listener serves both the title-bar add button and the popup's two menu items,
	 * dispatching by view id.
	 */
	private View.OnClickListener addPhotoMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_create_photo:
				// popupWindow is assigned in the bt_add_photo case, which has to run first to show
				// this menu.
				popupWindow.dismiss();
				Intent intent = new Intent();
				intent.setClass(activity,AlbumCreateActivity.class);
				intent.putExtra("group_id",groupId);
				intent.putExtra("hx_group", hxGroup);
				startActivityForResult(intent, REQUEST_CREATE_ALBUM);
				break;
			case R.id.ll_shangchuan_photo:
				// 上传照片
				popupWindow.dismiss();
				// Upload always targets the first album in the loaded list. With no albums loaded,
				// the tap only closes the popup.
				if (albums != null && albums.size() > 0) {
					Intent uploadIntent = new Intent();
					uploadIntent.setClass(activity, AlbumUploadActivity.class);
					uploadIntent.putExtra("group_id", groupId);
					// 传入第一个相册的id
					uploadIntent.putExtra("album_id",albums.get(0).getId());
					uploadIntent.putExtra("hx_group", hxGroup);
					startActivity(uploadIntent);
				}
				break;
			case R.id.bt_add_photo:
				// 弹出添加照片悬浮框
				popupWindow = new AlbumPhotoPopup(activity,addPhotoMenuListener,0);
				popupWindow.showAsDropDown(findViewById(R.id.layout_title),0, 0);

				break;

			default:
				break;
			}

		}
	};





}
