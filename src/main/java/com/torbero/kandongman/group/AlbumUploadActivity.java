/*
 * Lets a group member pick up to nine gallery images, choose a target album, and upload them with
 * a caption. The chosen list is edited through the grid: tapping a picture drops it, and tapping
 * the trailing add cell opens AlbumChooseImagesActivity. The list survives recreation through the
 * saved-state bundle. loadAlbums fills the list used by the album dialog. upload posts each file
 * as pic0, pic1 and so on. On flag "1" it sends a group-chat notice through sendFeedMessage, sets
 * result 1 and finishes.
 */
package com.torbero.kandongman.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torbero.entity.Album;
import com.torbero.entity.AlbumImage;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 上传照片到团相册（最多9张，从图库选）：extras album_id、group_id、hx_group。
 * 成功后向团聊发送相册动态消息（类型4），返回结果码1
 */
public class AlbumUploadActivity extends BaseActivity {

	/**
	 * Caps the grid, which shows no add cell once it is reached, and any returned selection, which
	 * onActivityResult trims to this size.
	 */
	private static final int MAX_IMAGES = 9;
	private static final int REQUEST_CHOOSE_IMAGES = 1;
	private static final int RESULT_UPLOADED = 1;

	private String albumId, groupId, hxGroup;
	/**
	 * Replaced rather than copied by restored state or a picker result; ImagesAdapter reads the
	 * current field on every call.
	 */
	private ArrayList<AlbumImage> chosenImages = new ArrayList<AlbumImage>();
	/**
	 * Filled by loadAlbums; chooseAlbum does nothing while it is empty.
	 */
	private ArrayList<Album> albums = new ArrayList<Album>();
	private EditText contentEdit;
	private TextView albumText;
	private ImagesAdapter adapter;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_upload);
		// Saved state takes priority over the intent, so an album picked in the dialog survives
		// recreation; onSaveInstanceState writes the same three keys.
		Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		albumId = extras.getString("album_id");
		groupId = extras.getString("group_id");
		hxGroup = extras.getString("hx_group");
		// The list saved under imgs_choosed replaces the empty default only when present.
		if (savedInstanceState != null && savedInstanceState.getSerializable("imgs_choosed") != null) {
			chosenImages = (ArrayList<AlbumImage>) savedInstanceState.getSerializable("imgs_choosed");
		}
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		contentEdit = (EditText) findViewById(R.id.edit);
		albumText = (TextView) findViewById(R.id.bt_album);
		GridView gridView = (GridView) findViewById(R.id.gridView);
		adapter = new ImagesAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions below chosenImages.size() are pictures, and a position equal to the
				// size is the add cell, which exists only below MAX_IMAGES.
				if (position == chosenImages.size()) {
					// 最后一格为“添加”
					Intent intent = new Intent(AlbumUploadActivity.this, AlbumChooseImagesActivity.class);
					intent.putExtra("group_id", groupId);
					// Passes the current selection so the picker can start from it; its result
					// replaces the whole list.
					intent.putExtra("imgs_choosed", chosenImages);
					startActivityForResult(intent, REQUEST_CHOOSE_IMAGES);
				} else {
					// A tap removes the picture at once; for example, with 3 pictures, tapping
					// index 1 leaves 2 and the add cell moves to index 2.
					chosenImages.remove(position);
					adapter.notifyDataSetChanged();
				}
			}
		});
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		albumText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseAlbum();
			}
		});
		findViewById(R.id.bt_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
		loadAlbums();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("album_id", albumId);
		outState.putString("group_id", groupId);
		outState.putString("hx_group", hxGroup);
		outState.putSerializable("imgs_choosed", chosenImages);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 with data counts; a cancelled picker leaves the previous selection as
		// it was.
		if (requestCode == REQUEST_CHOOSE_IMAGES && resultCode == 1 && data != null) {
			ArrayList<AlbumImage> list = (ArrayList<AlbumImage>) data.getSerializableExtra("imgs_choosed");
			if (list != null) {
				chosenImages = list;
				// Drops from the end until nine remain; for example, 12 returned pictures keep the
				// first 9.
				while (chosenImages.size() > MAX_IMAGES) {
					chosenImages.remove(chosenImages.size() - 1);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** 团的相册列表，用于选择上传到哪个相册 */
	private void loadAlbums() {
		// The response is read as a JSON array with one object per album.
		new AsyncHttpClient().get(AppConstants2.ALBUMS_API_URL + "&group=" + groupId, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
					JSONArray array = new JSONArray(response);
					// Cleared before parsing so a repeat call replaces the list; a parse error
					// midway keeps the albums read so far.
					albums.clear();
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						Album album = new Album();
						album.setId(item.optString("id"));
						album.setName(item.optString("name"));
						album.setCover(item.optString("cover"));
						album.setPic_num(item.optInt("pic_num"));
						album.setType(item.optInt("type"));
						albums.add(album);
						// The label shows the album whose id matches the preselected albumId; with
						// no match it keeps its layout text.
						if (album.getId().equals(albumId)) {
							albumText.setText(album.getName());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void chooseAlbum() {
		if (albums.isEmpty()) {
			return;
		}
		// Each row inflates album_choose_album with the album's name and cover; picking one
		// changes albumId, which the next upload sends.
		new AlertDialog.Builder(this).setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return albums.size();
			}

			@Override
			public Object getItem(int position) {
				return albums.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(AlbumUploadActivity.this).inflate(R.layout.album_choose_album, parent, false);
				}
				Album album = albums.get(position);
				((TextView) convertView.findViewById(R.id.album_name)).setText(album.getName());
				ImageLoader.getInstance().displayImage(album.getCover(), (ImageView) convertView.findViewById(R.id.album_icon));
				return convertView;
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				albumId = albums.get(which).getId();
				albumText.setText(albums.get(which).getName());
			}
		}).show();
	}

	private void upload() {
		// Checks run in order: pictures chosen, user logged in (a silent return otherwise), then
		// network present.
		if (chosenImages.isEmpty()) {
			ToastUtil.makeText(this, "请选择照片", Toast.LENGTH_SHORT).show();
			return;
		}
		if (DongManApplication.currentUser == null) {
			return;
		}
		if (!NetworkUtil.dataConnected(this)) {
			ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			return;
		}
		RequestParams rp = new RequestParams();
		rp.put("uid", DongManApplication.currentUser.getUid());
		rp.put("album", albumId);
		rp.put("group", groupId);
		rp.put("cont", contentEdit.getText().toString().trim());
		try {
			// Files are added as pic0 to picN-1 from each image's big path; the first missing file
			// aborts the upload before any request is sent.
			for (int i = 0; i < chosenImages.size(); i++) {
				rp.put("pic" + i, new File(chosenImages.get(i).getUrl_big()));
			}
		} catch (FileNotFoundException e) {
			ToastUtil.makeText(this, "图片不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		// Captured before the request so the notice reports the number of files actually sent.
		final int count = chosenImages.size();
		loadingDialog.show();
		new AsyncHttpClient().post(AppConstants2.UPLOAD_PIC_API_URL, rp, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
					JSONObject json = new JSONObject(response);
					// The server's msg is shown for every flag; only "1" goes on to the notice and
					// closing.
					ToastUtil.makeText(AlbumUploadActivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
					if ("1".equals(json.optString("flag"))) {
						// The pic value from the response becomes the notice's image.
						sendFeedMessage(json.optString("pic"), count);
						setResult(RESULT_UPLOADED);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				loadingDialog.dismiss();
			}
		});
	}

	/** 团聊里的相册动态消息，点击打开团相册动态 */
	private void sendFeedMessage(String pic, int count) {
		// Without a chat group id no notice is sent, but the upload still counts as done.
		if (hxGroup == null) {
			return;
		}
		try {
			EMConversation conversation = EMChatManager.getInstance().getConversation(hxGroup);
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.setChatType(EMMessage.ChatType.GroupChat);
			// The body is empty; the notice travels in the attributes: type "4", the group id, the
			// image, and text such as the user's name + 上传了3张照片.
			message.addBody(new TextMessageBody(""));
			message.setAttribute("chatGroupAttachmentSysMsgId", groupId);
			message.setAttribute("chatGroupAttachmentSysMsgType", "4");
			message.setAttribute("chatGroupAttachmentSysMsgImage", pic);
			message.setAttribute("chatGroupAttachmentSysMsgContent", DongManApplication.currentUser.getName() + "上传了" + count + "张照片");
			// Addressed to the chat group and added to the local conversation first, so the notice
			// appears in the sender's own chat.
			message.setReceipt(hxGroup);
			conversation.addMessage(message);
			// The send result is not acted on in any of the three callbacks.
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 已选照片（点击移除）+ 末尾的添加格 */
	private class ImagesAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Adds one add cell while below nine pictures; for example, 4 pictures give 5 cells
			// and 9 pictures give 9.
			return chosenImages.size() < MAX_IMAGES ? chosenImages.size() + 1 : chosenImages.size();
		}

		@Override
		public Object getItem(int position) {
			return position < chosenImages.size() ? chosenImages.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(AlbumUploadActivity.this);
				// A quarter of the grid width once it has been measured, otherwise 160 px; a
				// reused view keeps the size it got when created.
				int size = parent.getWidth() > 0 ? parent.getWidth() / 4 : 160;
				imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			if (position < chosenImages.size()) {
				AlbumImage img = chosenImages.get(position);
				String path = img.getUrl_small() != null ? img.getUrl_small() : img.getUrl_big();
				ImageLoader.getInstance().displayImage("file://" + path, imageView);
			} else {
				imageView.setImageResource(R.drawable.icon_add_img);
			}
			return imageView;
		}
	}
}
