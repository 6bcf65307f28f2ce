/*
 * First step of creating or editing a group. The user enters a name and an introduction, then
 * picks a group icon and a background picture from two grids filled by the server. onCreate
 * restores state from saved state or the intent, fills the form once on first launch, wires the
 * grids and starts loadPageData. Grid clicks update groupIcon or groupImage, which both the
 * preview and the adapters' check marks read. next checks the input and hands every collected
 * value, plus the pass-through flags, to ChooseLabel without closing this screen.
 */
package com.torbero.kandongman.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torbero.entity.GroupInfo;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.UnScrollableGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 创建/编辑团（第一步）：团名、简介，从服务器给出的图片里选团头像和团背景，下一步到ChooseLabel选标签。
 * has_data 为编辑（extras group、our_group_id）；from_video_detail(_name)、from_chat 原样传给下一步
 */
public class NewGroupActivity extends BaseActivity {

	/**
	 * hasData marks edit mode. fromChat and fromVideoDetail, together with videoDetailName, are
	 * kept so they can be forwarded to the next step; fromVideoDetail also supplies a default
	 * name.
	 */
	private boolean hasData, fromChat, fromVideoDetail;
	private String videoDetailName;
	private GroupInfo group;
	/**
	 * The current picks. They start from the extras or saved state, or from the edited group, and
	 * change on every grid click.
	 */
	private String groupIcon, groupImage;
	private EditText nameEdit, introEdit;
	private ImageView iconView;
	/**
	 * Two instances of the same adapter class; getView tells them apart by comparing itself with
	 * iconAdapter.
	 */
	private ImageGridAdapter iconAdapter, imageAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_new_group);
		Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		hasData = extras.getBoolean("has_data", false);
		group = (GroupInfo) extras.getSerializable("group");
		fromChat = extras.getBoolean("from_chat", false);
		fromVideoDetail = extras.getBoolean("from_video_detail", false);
		videoDetailName = extras.getString("from_video_detail_name");
		groupIcon = extras.getString("group_icon");
		groupImage = extras.getString("group_image");

		nameEdit = (EditText) findViewById(R.id.edit_group_name);
		introEdit = (EditText) findViewById(R.id.edit_group_introduction);
		iconView = (ImageView) findViewById(R.id.iv_icon);
		// Only on first creation, so a rotation keeps the user's typed text and picks instead of
		// resetting them to the group's stored values.
		if (savedInstanceState == null) {
			// Edit mode needs both the flag and the group object; with only the flag, the screen
			// behaves as for a new group.
			if (hasData && group != null) {
				((TextView) findViewById(R.id.txt_title)).setText("编辑团资料");
				nameEdit.setText(group.getName());
				introEdit.setText(group.getDesc());
				groupIcon = group.getIcon();
				groupImage = group.getPic();
			} else if (fromVideoDetail && videoDetailName != null) {
				nameEdit.setText(videoDetailName);
			}
		}
		ImageLoader.getInstance().displayImage(groupIcon, iconView);

		iconAdapter = new ImageGridAdapter();
		imageAdapter = new ImageGridAdapter();
		UnScrollableGridView iconGrid = (UnScrollableGridView) findViewById(R.id.grid_choose);
		UnScrollableGridView imageGrid = (UnScrollableGridView) findViewById(R.id.gridView);
		iconGrid.setAdapter(iconAdapter);
		imageGrid.setAdapter(imageAdapter);
		iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions map directly onto urls. Notifying redraws every cell, so the check
				// mark moves from the old pick to the new one.
				groupIcon = iconAdapter.urls.get(position);
				ImageLoader.getInstance().displayImage(groupIcon, iconView);
				iconAdapter.notifyDataSetChanged();
			}
		});
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the check mark shows the background pick; unlike the icon, there is no
				// separate preview.
				groupImage = imageAdapter.urls.get(position);
				imageAdapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.bt_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
		// Runs after both adapters are attached, so fill can update them when the response
		// arrives.
		loadPageData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("has_data", hasData);
		outState.putSerializable("group", group);
		outState.putBoolean("from_chat", fromChat);
		outState.putBoolean("from_video_detail", fromVideoDetail);
		outState.putString("from_video_detail_name", videoDetailName);
		outState.putString("group_icon", groupIcon);
		outState.putString("group_image", groupImage);
	}

	/** 可选的团头像和团背景 */
	private void loadPageData() {
		// Without a connection the grids stay empty, so the icon and background can only come from
		// edit data or restored state.
		if (!NetworkUtil.dataConnected(this)) {
			ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			return;
		}
		new AsyncHttpClient().get(AppConstants2.EDIT_GROUP_PAGE_API_URL, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
					JSONObject json = new JSONObject(response);
					fill(iconAdapter, json.optJSONArray("icons"));
					fill(imageAdapter, json.optJSONArray("pics"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Replaces the adapter's list with the array's strings, in order; a null or missing array
	 * leaves the list empty. Example: an array of three urls gives three cells.
	 */
	private void fill(ImageGridAdapter adapter, JSONArray array) {
		adapter.urls.clear();
		for (int i = 0; array != null && i < array.length(); i++) {
			adapter.urls.add(array.optString(i));
		}
		adapter.notifyDataSetChanged();
	}

	private void next() {
		String name = nameEdit.getText().toString().trim();
		String intro = introEdit.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			ToastUtil.makeText(this, "请输入团名", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(intro)) {
			ToastUtil.makeText(this, "请输入团简介", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(groupIcon) || TextUtils.isEmpty(groupImage)) {
			ToastUtil.makeText(this, "请选择团头像和团背景", Toast.LENGTH_SHORT).show();
		} else {
			// This screen is not finished, so going back from ChooseLabel shows the form as it was
			// left.
			Intent intent = new Intent(this, ChooseLabel.class);
			intent.putExtra("groupName", name);
			intent.putExtra("groupIntro", intro);
			intent.putExtra("group_icon", groupIcon);
			intent.putExtra("group_image", groupImage);
			intent.putExtra("has_data", hasData);
			intent.putExtra("group", group);
			intent.putExtra("from_chat", fromChat);
			intent.putExtra("from_video_detail", fromVideoDetail);
			intent.putExtra("from_video_detail_name", videoDetailName);
			startActivity(intent);
		}
	}

	/** 图片格子，当前选中的打勾 */
	private class ImageGridAdapter extends BaseAdapter {
		/**
		 * Filled by fill and indexed by the click listeners; each item id is simply its position.
		 */
		private final List<String> urls = new ArrayList<String>();

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public Object getItem(int position) {
			return urls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, but the image and the check mark are both set every time,
			// so a reused cell never keeps an old mark.
			if (convertView == null) {
				convertView = LayoutInflater.from(NewGroupActivity.this).inflate(R.layout.item_select_group_bg, parent, false);
			}
			String url = urls.get(position);
			ImageLoader.getInstance().displayImage(url, (ImageView) convertView.findViewById(R.id.iv_bg));
			// Compares each url against whichever selection this adapter controls; a null
			// selection matches no url.
			String selected = this == iconAdapter ? groupIcon : groupImage;
			convertView.findViewById(R.id.iv_selected).setVisibility(url.equals(selected) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
