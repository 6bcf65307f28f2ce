/*
 * Lists groups fetched page by page from NEW_GROUP_LIST_API_URL, sending the stored coordinates
 * and, when logged in, the user's uid. initAdapter starts the first request under a dialog.
 * Reaching the last row loads the next page while the server reports one, and a refresh starts
 * again from lastId 0. loadGroups collects each reply into a local list in onSuccess and merges it
 * into groupList in onFinish, and isLoading lets only one request run at a time. Tapping a group
 * opens its management screen for members and its detail screen otherwise, and guests are first
 * asked to log in.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.GroupInfo;
import com.torbero.kandongman.adapter.GroupListAdapter;
import com.torbero.kandongman.group.GroupDetailNotIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 发现页面
 */
public class LookAroundActivity extends BaseActivity implements View.OnClickListener {

	private PullToRefreshListView pullToRefreshList;
	private ImageView backButton;

	private List<GroupInfo> groupList;
	private GroupListAdapter groupAdapter;

	private View footerView;
	/**
	 * Holds the last reply's have_next flag. It decides whether reaching the last row loads
	 * another page or shows the end-of-list message.
	 */
	private boolean hasNextPage = false;
	/**
	 * Set when a request starts and cleared in both onSuccess and onFinish, so a failed request
	 * also releases it. loadGroups returns at once while it is set.
	 */
	private boolean isLoading = false;

	/**
	 * Paging cursor sent as last_id. A value of 0 asks for the first page and makes loadGroups
	 * drop the current list, and each reply's last_id becomes the cursor for the next page. For
	 * example, a first reply with last_id 20 makes the next scroll-triggered request send
	 * last_id=20.
	 */
	private int lastId = 0;

	private boolean needTips = false;//是否需要提示

	/**
	 * Request code for the login prompt, matched again in onActivityResult.
	 */
	public static int loginRequestCode=13;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lookaround);
		initViews();
		setListeners();
		initAdapter();
		initFooter();
	}

	private void initViews() {
		pullToRefreshList = (PullToRefreshListView) findViewById(R.id.prlv_lookaround);
		// Pulling is switched off, so new pages come from the last-item listener rather than a
		// pull gesture.
		pullToRefreshList.setPullToRefreshEnabled(false);

		backButton = (ImageView) findViewById(R.id.iv_lookaround_back);
	}

	private void setListeners() {
		backButton.setOnClickListener(this);

		pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {

				if (NetworkUtil.dataConnected(LookAroundActivity.this)) {
					if (hasNextPage) {
						// Shows the footer spinner before the next page is requested, and onFinish
						// hides it again while more pages remain.
						footerView.setVisibility(View.VISIBLE);
						loadGroups();
					} else {
						// No more pages: the footer progress and text are hidden and a toast says
						// everything is loaded.
						pullToRefreshList.onRefreshComplete();
						footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
						((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
						footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);
						ToastUtil.makeText(LookAroundActivity.this, "已加载全部~", Toast.LENGTH_SHORT).show();
					}
				} else {
					pullToRefreshList.onRefreshComplete();
				}
			}
		});

		pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				pullToRefreshList.getChildAt(0).setVisibility(View.INVISIBLE);
				if (NetworkUtil.dataConnected(LookAroundActivity.this)) {
					// Resetting the cursor makes loadGroups clear groupList, so the reply replaces
					// the list instead of being appended to it.
					lastId = 0;
					footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
					((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("正在加载中...");
					loadGroups();
				} else {
					pullToRefreshList.onRefreshComplete();
					ToastUtil.makeText(LookAroundActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				}
			}
		});

		pullToRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions run one ahead of groupList, so position 1 maps to index 0. A position
				// at or beyond the list size, such as the footer row, is ignored.
				if (position - 1 >= groupList.size()) {
					return;
				}
				GroupInfo group_info = groupList.get(position - 1);
				if (group_info != null) {
					if (DongManApplication.currentUser==null) {
						confirmLogin();
					} else {
						Intent intent = new Intent();
						// A member whose hx_id is not "0" goes to GroupManageActivity with both
						// ids. Anyone else gets GroupDetailNotIn with the group id and name.
						if (group_info.isIs_in_group() && !group_info.getHx_id().equals("0")) {
							//如果是组群成员并且有环信id
							intent.setClass(LookAroundActivity.this, GroupManageActivity.class);
							intent.putExtra("from_group_fragment", true);
							intent.putExtra("our_group_id", group_info.getGroup_id());
							intent.putExtra("hx_group_id", group_info.getHx_id());
							startActivity(intent);
						} else {
							//否则跳到组群详情
							intent.setClass(LookAroundActivity.this, GroupDetailNotIn.class);
							intent.putExtra("our_group_id", group_info.getGroup_id());
							intent.putExtra("title", group_info.getName());
							startActivity(intent);
						}
					}
				}
			}
		});
	}

	private void initAdapter() {
		ListView listView = pullToRefreshList.getRefreshableView();
		groupAdapter = new GroupListAdapter(LookAroundActivity.this);
		listView.setAdapter(groupAdapter);
		// The first page loads here under the dialog that onFinish dismisses. With no connection
		// only a toast shows and the list stays empty.
		if (NetworkUtil.dataConnected(LookAroundActivity.this)) {
			showDialog(this);
			loadGroups();
		} else {
			ToastUtil.makeText(LookAroundActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}

	private void initFooter() {
		// The footer starts hidden. The last-item listener shows it while a next page loads, and
		// onFinish sets its end-of-list text.
		footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
		footerView.setVisibility(View.GONE);
		pullToRefreshList.getRefreshableView().addFooterView(footerView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_lookaround_back:
				finish();
				break;

			default:
				break;
		}
	}

	/**
	 * 获取社团列表
	 */
	private void loadGroups() {
		// Drops the call while a request is in flight, so repeated last-item events do not load
		// the same page twice.
		if (isLoading) {
			return;
		}
		isLoading = true;
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		// latitude is sent as location_x and longitude as location_y.
		String temp_url = AppConstants2.NEW_GROUP_LIST_API_URL + "&last_id=" + lastId + "&location_x="
				+ DongManApplication.latitude + "&location_y=" + DongManApplication.longitude;
		if (DongManApplication.currentUser != null) {
			temp_url += "&uid=" + DongManApplication.currentUser.getUid();
		}
		// With cursor 0 the old list is discarded, so onFinish installs the new page as the whole
		// list.
		if (lastId == 0) {
			groupList = null;
		}

		// onSuccess fills this list, and it is merged into groupList only in onFinish, which runs
		// after both success and failure.
		final List<GroupInfo> list_group = new ArrayList<GroupInfo>();

		asyncHttp.get(temp_url, new TextResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				super.onSuccess(arg0);
				isLoading = false;
				if (arg0 != null && !arg0.equals("")) {
					try {
						JSONObject json = new JSONObject(arg0);
						//是否需要弹提示
						needTips = json.getBoolean("need_tips");
						lastId = json.optInt("last_id");
						hasNextPage = json.getBoolean("have_next");
						JSONArray json_list_group = json.getJSONArray("list");
						for (int i = 0; i < json_list_group.length(); i++) {
							JSONObject json_group = json_list_group.getJSONObject(i);
							GroupInfo group_info = new GroupInfo();
							group_info.setGroup_id(json_group.getString("id"));
							group_info.setName(json_group.getString("name"));
							group_info.setDesc(json_group.getString("desc"));

							group_info.setTotal(json_group.getString("total"));
							group_info.setCur_num(json_group.getString("cur_num"));
							// distance, is_member and superscript use opt getters, so a missing
							// value becomes an empty string or false instead of aborting the
							// reply.
							group_info.setDistance(json_group.optString("distance"));
							group_info.setLevel(json_group.getString("level"));
							group_info.setPic(json_group.getString("pic"));
							group_info.setHx_id(json_group.getString("hx_id"));
							group_info.setIs_in_group(json_group.optBoolean("is_member"));
							group_info.setSuperscript(json_group.optString("superscript"));

							JSONArray json_list_danmu = json_group.getJSONArray("danmu");
							int count = 0;
							// Only the first 30 danmu strings per group are kept: a group with 45
							// gets 30, and one with 12 keeps all 12.
							if (json_list_danmu.length() >= 30) {
								count = 30;
							} else {
								count = json_list_danmu.length();
							}
							ArrayList<String> list_danmu = new ArrayList<String>();
							for (int j = 0; j < count; j++) {
								list_danmu.add(json_list_danmu.getString(j));
							}
							group_info.setDanmu(list_danmu);

							list_group.add(group_info);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				isLoading = false;
				dissMissDialog();
				// An empty reply leaves the adapter untouched. Otherwise the page is appended to a
				// non-empty list or becomes the list itself.
				if (list_group.size() > 0) {
					if (groupList != null && groupList.size() != 0) {
						groupList.addAll(list_group);
					} else {
						groupList = list_group;
					}
					groupAdapter.setData(groupList);
				}
				pullToRefreshList.onRefreshComplete();
				// With more pages the footer hides until the next load. At the end its progress
				// hides, a counter event goes to StatService and the text invites the user to
				// create a group.
				if (hasNextPage) {
					footerView.setVisibility(View.GONE);
				} else {
					footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
					StatService.onEvent(LookAroundActivity.this, "count_of_group_to_bottom", "V发现页滑到底部次数", 1);

					((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("没有更多了，去创建吧喵~");
				}
			}
		});
	}

	public void pauseDanmu() {
		// The null check covers a call made before initAdapter has created the adapter.
		if (groupAdapter != null) {
			groupAdapter.stopDanmu();
		}
	}

	public void restartDanmu() {
		if (groupAdapter != null) {
			groupAdapter.startDanmu();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Danmu run only while the screen is in the foreground, and onPause stops them.
		restartDanmu();
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseDanmu();
	}

	/**
	 * Opens ConfirmDialogActivity with the login prompt texts. Its result comes back to
	 * onActivityResult under loginRequestCode.
	 */
	public void confirmLogin() {
		Intent intent = new Intent();
		intent.setClass(this, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您还没有登录哦~请先登录…");
		intent.putExtra("title", "登录提示");
		intent.putExtra("commit", "立即登录");
		intent.putExtra("cancel", "我再看看");
		startActivityForResult(intent, loginRequestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code RESULT_CONFIRM for the login request opens the login screen; every other result
		// goes to the base class.
		if (requestCode==loginRequestCode && resultCode==ConfirmDialogActivity.RESULT_CONFIRM) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
