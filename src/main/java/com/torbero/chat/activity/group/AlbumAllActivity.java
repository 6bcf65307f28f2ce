/*
 * Shows a group's albums in a grid and routes the user to creating an album, uploading into one,
 * or opening one. The albums are fetched by a background task. onCreate starts the first load.
 * Each load shows the loading dialog, and showAlbums dismisses it when the task posts its result.
 * Returning from AlbumCreateActivity or AlbumDetailActivity with their created or deleted result
 * codes starts a fresh load. Item clicks and the upload action both index into the albums list
 * that the task fills.
 */
package com.torbero.chat.activity.group;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;

import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.view.AddPhotoPopup;
import com.qualelio.entity.AlbumEntity;
import com.qualelio.view.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AlbumGridAdapter;
import unnamed.ApiUrls;
import unnamed.NetworkUtils;

public class AlbumAllActivity extends BaseActivity {
    private GridView gridView;
	/**
	 * Request codes let onActivityResult tell which screen has returned.
	 */
	private static final int REQUEST_CREATE_PHOTO = 1, REQUEST_ALBUM_DETAIL = 2;
	private AddPhotoPopup addPhotoPopup;
	private ImageView addPhotoButton;
	private String groupId;
	private LoadingDialog loadingDialog;
	/**
	 * Holds the most recent load task; it is replaced on each reload and cancelled in onDestroy.
	 */
	private AlbumLoadTask loadTask;
	private Activity activity;
	private AlbumGridAdapter adapter;
	/**
	 * Stays null until the first non-null load result arrives, which is why the upload action
	 * checks it before use.
	 */
	private ArrayList<AlbumEntity> albums;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_all);
        
        activity = this;
        groupId = getIntent().getStringExtra("group_id");
        gridView = (GridView)findViewById(R.id.gridView);
    	loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
       
        loadTask = new AlbumLoadTask();
        loadTask.execute();
        
		addPhotoButton = (ImageView) findViewById(R.id.bt_add_photo);
		addPhotoButton.setOnClickListener(menuClickListener);
		
		findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
        
        gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				// Position indexes the same list that showAlbums handed to the adapter, so the
				// tapped cell and the album match.
				String album_id = albums.get(position).getId();
				Intent intent = new Intent();
				intent.setClass(activity, AlbumDetailActivity.class);
				intent.putExtra("type",  albums.get(position).getType());
				// hx_group and manage_album are passed through unchanged from the Intent that
				// opened this screen; manage_album defaults to false when absent.
				intent.putExtra("hx_group", getIntent().getStringExtra("hx_group"));
				intent.putExtra("manage_album", getIntent().getBooleanExtra("manage_album", false));
				intent.putExtra("album_id",  album_id);
				startActivityForResult(intent, REQUEST_ALBUM_DETAIL);
			}
			 });
    }
    
    /**
     * Handles both the title-bar add button and the rows of the popup it opens, because the popup
     * is built with this same listener.
     */
    private OnClickListener menuClickListener = new OnClickListener() {
        public void onClick(View v) {
           
            switch (v.getId()) {
            case R.id.ll_create_photo:// 创建相册
            	addPhotoPopup.dismiss();
            	Intent intent = new Intent();
				intent.setClass(activity, AlbumCreateActivity.class);
				intent.putExtra("group_id", groupId);
				startActivityForResult(intent, REQUEST_CREATE_PHOTO);
                break;
            case R.id.ll_shangchuan_photo:// 从相册传图
            	addPhotoPopup.dismiss();
            	// Uploads go into the first album in the loaded list; with no albums loaded
            	// nothing starts, though the popup is still dismissed.
            	if(albums != null && albums.size() > 0){
            		Intent intent_shangchuan_photo = new Intent();
            		intent_shangchuan_photo.setClass(activity, AlbumUploadActivity.class);
            		intent_shangchuan_photo.putExtra("group_id", groupId);
            		intent_shangchuan_photo.putExtra("album_id", albums.get(0).getId());
            		startActivity(intent_shangchuan_photo);
            	}
                break;
            case R.id.bt_add_photo:
            	// A new popup is built on each press, replacing the reference that the popup-row
            	// cases dismiss.
            	addPhotoPopup = new AddPhotoPopup(activity, menuClickListener,0);
            	addPhotoPopup.showAsDropDown(findViewById(R.id.layout_title), 0, 0);
            	break;
            default:
                break;
            }

        }
    };
    
	@Override
	protected void onDestroy() {
		// A cancelled AsyncTask does not call onPostExecute, so showAlbums is not run after the
		// screen is gone.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadingDialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 创建相册
		if (requestCode == REQUEST_CREATE_PHOTO && resultCode == AlbumCreateActivity.RESULT_ALBUM_CREATED) {
			// Any other result, such as backing out, leaves the current list as it is.
			loadingDialog.show();
	        loadTask = new AlbumLoadTask();
	        loadTask.execute();
			
		} else if (requestCode == REQUEST_ALBUM_DETAIL && resultCode == AlbumDetailActivity.RESULT_ALBUM_DELETED) {//相册详情返回-刷新相册列表
			loadingDialog.show();
	        loadTask = new AlbumLoadTask();
	        loadTask.execute();
		}
	}

    /**
     * This is a raw AsyncTask: params are unused, and onPostExecute casts the result back to a
     * list.
     */
    class AlbumLoadTask extends AsyncTask{
    	
		@Override
		protected Object doInBackground(Object... params) {
			
			return loadAlbums(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showAlbums((ArrayList<AlbumEntity>)result);
		}
		
		protected ArrayList<AlbumEntity> loadAlbums(Object... params){
			
			ArrayList<AlbumEntity> list_albums = null;
			String url = ApiUrls.GROUP_ALBUMS +"&group="+ groupId;
			try {
				JSONArray array = NetworkUtils.getJsonArray(url, null, 5000);
				// The list is created only after the request returns, so a failed request yields
				// null, while a parse error part way through returns the albums read so far.
				list_albums = new ArrayList<AlbumEntity>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject json_item = array.getJSONObject(i);
					AlbumEntity album = new AlbumEntity();
					// Each item must carry id, name, cover, pic_num and type; a missing key throws
					// and ends the loop.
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
		 * A null result leaves albums and the grid as they were. The dialog is dismissed
		 * in every case.
		 */
		protected void showAlbums(ArrayList<AlbumEntity> list_albums) {
			loadingDialog.dismiss();
			if (list_albums != null) {
				// A fresh adapter is set on every successful load, replacing the previous grid
				// contents.
				adapter = new AlbumGridAdapter(activity);
				gridView.setAdapter(adapter);
				albums = list_albums;
				adapter.setData(albums);
				 if (adapter == null) {
             		adapter = new AlbumGridAdapter(activity);
             		gridView.setAdapter(adapter);
             	}
				albums = list_albums;
				adapter.setData(albums);
			}
		}
		
    }
    
    
}
