/*
 * Shows a paged list of the users tied to one collection id and opens a user's profile when a row
 * is tapped. The id comes from the launching intent, or from the saved state after recreation.
 * onCreate finds the views, attaches the listeners and builds the adapter, which starts the first
 * HTTP request. Each successful response sets hasNext and lastId. Reaching the last visible row
 * then requests the next page with that cursor, or reports that everything is loaded.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.User2;
import com.torbero.kandongman.adapter.CommonAdapter;
import com.torbero.kandongman.adapter.CommonViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.CommentParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

public class VideoCollectionActivity extends BaseActivity implements OnClickListener{
	// 返回按钮
	private ImageView		backButton;
	// 标题
	private TextView 		titleView;
	private PullToRefreshListView listView;

	private AsyncHttpClient 	httpClient;

	private List<User2> userList;
	private View footerView;

	/**
	 * Set from the response's have_next flag; decides whether reaching the last row fetches
	 * another page.
	 */
	private boolean hasNext=false;

	private CommonAdapter<User2> adapter;

	/**
	 * Paging cursor: "0" for the first request, then replaced by the server's last_id after each
	 * success and sent back on the next call.
	 */
	private String lastId="0";

	private String collectionId="2";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videocollection);
		// On recreation the id is read back from the bundle written in onSaveInstanceState, so the
		// same collection reloads.
		if(savedInstanceState==null){
			collectionId = getIntent().getStringExtra("id");
		}else{
			collectionId = savedInstanceState.getString("id");
		}
		// Order matters: the views must be found before listeners and the adapter are attached,
		// and initAdapter also issues the first request.
		initViews();
		setListeners();
		setTitleText();
		initAdapter();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.iv_navigation_back);
		titleView=(TextView) findViewById(R.id.tv_navigation_title);
		listView=(PullToRefreshListView)findViewById(R.id.lv_videocollection_list);

		// Inflated without a parent and hidden until a next page is actually loading; it is added
		// to the inner ListView, not the pull-to-refresh wrapper.
		footerView= LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
		footerView.setVisibility(View.GONE);
		listView.getRefreshableView().addFooterView(footerView);
	}

	/**
	 * 单击事件监听器
	 */
	OnItemClickListener itemClickListener=new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row id, cast to int, indexes userList to find the tapped user.
			String uid = userList.get((int)id).getUid();
			int tag;
			tag = 1;
			// Flag 2 marks the signed-in user's own profile, otherwise 1; with no signed-in user
			// the flag stays 1.
			if(DongManApplication.currentUser != null  && uid.equals(DongManApplication.currentUser.getUid())){
				tag = 2;
			}
			startActivity(new Intent(VideoCollectionActivity.this, PersonalActivity.class)
					.putExtra("flag", tag).putExtra("uid", uid));
		}
	};

	private void setListeners() {
		backButton.setOnClickListener(this);

		listView.setOnItemClickListener(itemClickListener);

		// Pull gestures are off, so paging is driven only by the last-item-visible callback below.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// With more pages the footer spinner shows while the next page loads. Otherwise
				// the footer and its progress view are hidden and an all-loaded toast is shown.
				if (hasNext) {
					footerView.setVisibility(View.VISIBLE);
					loadUsers();
				} else {
					footerView.setVisibility(View.GONE);
					listView.onRefreshComplete();
					footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
					ToastUtil.makeText(VideoCollectionActivity.this, "已加载全部", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}



	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("id",collectionId);
	}

	private void initAdapter(){
		userList = new ArrayList<User2>();
		adapter = new CommonAdapter<User2>(this, userList, R.layout.item_videocollection) {
			@Override
			public void convert(CommonViewHolder mHolder, User2 item, int position) {
				mHolder.setText(R.id.tv_item_videocollection_name, item.getName());
				mHolder.setText(R.id.tv_item_videocollection_sign, item.getSign());
				mHolder.setImageUri(R.id.civ_item_videolist_icon, item.getImage());
				// The avatar background is picked by indexing GENDER_AVATARS with getSex(), so the
				// sex value must be a valid index into that array.
				mHolder.setBackgroundResource(R.id.civ_item_videolist_icon, AppConstants.GENDER_AVATARS[item.getSex()]);
				// The superscript badge shows only for a non-empty value; INVISIBLE rather than
				// GONE keeps the row layout fixed.
				if(!"".equals(item.getSuperscript())){
					mHolder.setVisiblility(R.id.iv_item_videolist_initial,View.VISIBLE);
				}else{
					mHolder.setVisiblility(R.id.iv_item_videolist_initial,View.INVISIBLE);
				}
			}
		};
		listView.setAdapter(adapter);
		loadUsers();
	}

	private void setTitleText() {
		titleView.setText("收藏者");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.iv_navigation_back:
				finish();
				break;
		}
	}

	private void loadUsers() {
		// A fresh client is created for every page request.
		httpClient = new AsyncHttpClient();
		String url = AppConstants2.SHEET_LIKE_USERS_API_URL;

		RequestParams params = new RequestParams();
		params.put("last_id", lastId);
		params.put("id", collectionId);
		// Ten users per page.
		params.put("limit", "10");
		httpClient.get(VideoCollectionActivity.this, url, params, new TextResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				// The progress dialog opened here is dismissed in onFinish, and also in onFailure.
				showDialog(VideoCollectionActivity.this);
			}

			@Override
			public void onFailure(Throwable throwable, String s) {
				super.onFailure(throwable, s);
				ToastUtil.makeText(VideoCollectionActivity.this, s, Toast.LENGTH_SHORT).show();
				dissMissDialog();
			}

			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				try {
					JSONObject object = new JSONObject(s);
					if (object != null && !"".equals(object)) {
						hasNext = object.optBoolean("have_next");
						// optString gives "" when last_id is absent, and that value becomes the
						// next cursor.
						lastId = object.optString("last_id");

						List<User2> list = CommentParser.getUserList(object);
						// The first page replaces the empty list reference with the parsed list,
						// and later pages are appended; setData then points the adapter at the
						// result.
						if(userList!=null && userList.size()!=0){
							userList.addAll(list);
						}else{
							userList = list;
						}
						adapter.setData(userList);
						listView.onRefreshComplete();
						if (hasNext) {
							footerView.setVisibility(View.GONE);
						} else {
							footerView.setVisibility(View.GONE);
							footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dissMissDialog();
			}
		});
	}



}
