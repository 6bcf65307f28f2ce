/*
 * Lists a group's notices ten at a time, with pull-to-refresh and loading of more pages when the
 * last row becomes visible. getGroupNoticeJson pages by last_id: lastId "0" asks for the first
 * page, and each response returns the next last_id and whether more follow. Tapping a row opens
 * the detail screen, whose result code decides whether updateNotice pins, unpins or deletes the
 * notice on the server and reorders the list in place, or whether the list reloads from the first
 * page. The add button opens the release screen and is made visible when a response marks the user
 * as deputy.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualelio.entity.CreateUser;
import com.qualelio.entity.GroupNoticeInfo;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiUrls;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtils;
import unnamed.NoticeAdapter;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;

public class GroupNoticeListActivity extends BaseActivity {

	private ImageView backButton;
	private View footerView;
	private ListView listView;
	/**
	 * Rows in adapter order; updateNotice indexes it with selectedPosition - 1, so it must hold
	 * the same items the adapter shows.
	 */
	private List<GroupNoticeInfo> noticeList;
	private boolean isDeputy;
	private NoticeAdapter noticeAdapter;
	private LoadingDialog loadingDialog;
	private PullToRefreshListView pullList;
	private TextView commitButton, emptyView;
	private String groupId, userId;
	private GroupNoticeListActivity activity;
	/**
	 * Set from have_next on each non-empty page; gates paging in onLastItemVisible.
	 */
	private boolean haveNext;
	/**
	 * "0" requests the first page; every reload sets it back before fetching.
	 */
	private String lastId = "0";
	private LinearLayout tipLayout;
	/**
	 * These codes share numbers with the detail screen: 2 comes from its resultUpdate, and 3, 4
	 * and 6 mean the same there. 5 and 3 are handled identically.
	 */
	private int requestRefresh = 1;
	private int resultTop = 2;
	private int resultRefresh = 3;
	private int resultCancel = 4;
	private int resultTopRemoved = 6;
	private int resultRefreshAll = 5;
	/**
	 * List view position of the tapped row, one more than its index in noticeList; -1 until a row
	 * is tapped, which blocks the in-place update.
	 */
	private int selectedPosition = -1;
	/**
	 * Sent as tag 2 to the release screen, where the detail screen sends 1 with an existing
	 * notice.
	 */
	private int releaseTag = 2;
	private String currentIsTop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_notice);
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		initView();
	}

	private void initView() {
		activity = this;
		groupId = getIntent().getStringExtra("our_group_id");
		userId = getIntent().getStringExtra("uid");
		tipLayout = (LinearLayout) findViewById(R.id.layout_tip);
		noticeList = new ArrayList<GroupNoticeInfo>();
		backButton = (ImageView) findViewById(R.id.bt_back);
		commitButton = (TextView) findViewById(R.id.grup_comit);
		pullList = (PullToRefreshListView) findViewById(R.id.group_list);
		listView = pullList.getRefreshableView();

		// 添加脚
		footerView = getLayoutInflater().inflate(R.layout.refresh_footer_loading, null);
		// Hidden until paging needs it, and added as a non-selectable row.
		footerView.setVisibility(View.GONE);
		pullList.getRefreshableView().addFooterView(footerView, null, false);
		noticeAdapter = new NoticeAdapter(this);
		listView.setAdapter(noticeAdapter);
		listView.setOnItemClickListener(itemClickListener);
		backButton.setOnClickListener(clickListener);
		commitButton.setOnClickListener(clickListener);
		// The first page loads with lastId still "0".
		loadingDialog.show();
		getGroupNoticeJson();

		pullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 去掉ListView的头
				pullList.getChildAt(0).setVisibility(View.INVISIBLE);
				// Refreshing resets lastId and swaps in a new empty list, so the response takes
				// the first-page branch and replaces the rows instead of appending.
				if (NetworkUtils.dataConnected(activity)) {
					lastId = "0";
					footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
					noticeList = new ArrayList<GroupNoticeInfo>();
					getGroupNoticeJson();
				} else {
					pullList.onRefreshComplete();
					ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				}
				// The refresh indicator closes right after the request starts, not when the
				// response arrives.
				pullList.onRefreshComplete();
			}
		});
		pullList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (NetworkUtils.dataConnected(activity)) {
					// With more pages the footer spinner shows while the next page loads;
					// otherwise the footer shows its end text with the spinner hidden.
					if (haveNext) {
						footerView.setVisibility(View.VISIBLE);
						getGroupNoticeJson();
					} else {
						footerView.setVisibility(View.VISIBLE);
						pullList.onRefreshComplete();
						footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
						((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
					}
				} else {

					pullList.onRefreshComplete();
				}

			}
		});

	}

	/**
	 * Asks for up to 10 notices of this group after lastId, for this user.
	 */
	public void getGroupNoticeJson() {
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		String temp_url = ApiUrls.NOTICE_LIST_API_URL;
		RequestParams rp = new RequestParams();
		rp.put("group", groupId);
		rp.put("uid", userId);
		rp.put("limit", "10");
		rp.put("last_id", lastId);
		if (!NetworkUtils.dataConnected(this)) {
			// 提示网络连接
			Toast.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			loadingDialog.dismiss();
		} else {
			asyncHttp.get(temp_url, rp, new TextResponseHandler() {
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						if (response == null || response.length() == 0) {
							loadingDialog.dismiss();
							return;
						}
						JSONObject json = new JSONObject(response);
						if (json == null || "".equals(json)) {
							loadingDialog.dismiss();
							return;
						}
						JSONArray listArray = json.getJSONArray("list");
						// An empty page shows the tip layout and may reveal the add button, then
						// returns without touching the rows, footer or refresh state.
						if (listArray == null || listArray.length() == 0) {
							loadingDialog.dismiss();
							tipLayout.setVisibility(View.VISIBLE);
							isDeputy = json.getBoolean("is_deputy");
							if (isDeputy)
								commitButton.setVisibility(View.VISIBLE);
							return;

						}
						tipLayout.setVisibility(View.GONE);
						List<GroupNoticeInfo> list = new ArrayList<GroupNoticeInfo>();
						// Every key is read with getString or getJSONObject, so a missing key
						// throws and the whole page is dropped in the catch.
						for (int i = 0; i < listArray.length(); i++) {
							JSONObject jsonObj = listArray.getJSONObject(i);
							GroupNoticeInfo notice = new GroupNoticeInfo();
							notice.setId(jsonObj.getString("id"));
							notice.setTitle(jsonObj.getString("title"));
							notice.setContent(jsonObj.getString("content"));
							notice.setPic(jsonObj.getString("pic"));
							notice.setCreate_time(jsonObj.getString("create_time"));
							notice.setCreate_uid(jsonObj.getString("create_uid"));
							notice.setGroup(jsonObj.getString("group"));
							notice.setUpdate_time(jsonObj.getString("update_time"));
							notice.setIs_top(jsonObj.getString("is_top"));
							CreateUser group_creat = new CreateUser();
							JSONObject jsonCreate = jsonObj.getJSONObject("create_user");
							group_creat.setId(jsonCreate.getString("id"));
							group_creat.setUsername(jsonCreate.getString("username"));
							group_creat.setNickname(jsonCreate.getString("nickname"));
							group_creat.setMobile(jsonCreate.getString("mobile"));
							group_creat.setHead_pic(jsonCreate.getString("head_pic"));
							group_creat.setSex(jsonCreate.getString("sex"));
							group_creat.setSign(jsonCreate.getString("sign"));
							group_creat.setBirthday(jsonCreate.getString("birthday"));
							group_creat.setSuperscript(jsonCreate.getString("superscript"));
							notice.setCreate_user(group_creat);
							list.add(notice);
						}
						// Both values drive the next request: for example a page with last_id "37"
						// and have_next true makes the next scroll to the end send last_id 37.
						haveNext = json.getBoolean("have_next");
						lastId = json.getString("last_id");
						// A non-empty list means a later page, which is appended; an empty one
						// means a first page from the initial load, a refresh or a reload, which
						// replaces the list, reads is_deputy and attaches a fresh adapter.
						if (noticeList != null && noticeList.size() != 0) {
							noticeList.addAll(list);
						} else {
							noticeList = list;
							isDeputy = json.getBoolean("is_deputy");
							if (isDeputy)
								commitButton.setVisibility(View.VISIBLE);
							noticeAdapter = new NoticeAdapter(activity);
							listView.setAdapter(noticeAdapter);
						}
						if (null==noticeList|| noticeList.size() == 0)
							emptyView.setVisibility(View.VISIBLE);
						// The adapter receives the list, the user id and the deputy flag after
						// every page.
						noticeAdapter.setData(noticeList, userId, isDeputy);
						loadingDialog.dismiss();
						pullList.onRefreshComplete();
						// More pages keep the footer hidden; on the last page it shows its end
						// text without the spinner.
						if (haveNext) {
							footerView.setVisibility(View.GONE);
						} else {
							footerView.setVisibility(View.VISIBLE);
							footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
							((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_back:
				finish();
				break;
			// The release screen gets tag 2 with group, uid and the hx_group and group_image
			// extras passed through from this screen's intent; its result returns under
			// requestRefresh.
			case R.id.grup_comit:
				Intent intent2 = new Intent();
				intent2.setClass(activity, GroupNoticeRelaseActivity.class);
				intent2.putExtra("tag", releaseTag);
				intent2.putExtra("group", groupId);
				intent2.putExtra("hx_group", getIntent().getStringExtra("hx_group"));
				intent2.putExtra("group_image", getIntent().getStringExtra("group_image"));
				intent2.putExtra("uid", userId);
				startActivityForResult(intent2, requestRefresh);
				break;
			}

		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position is one ahead of the data index: tapping the row at position 3 opens item 2.
			GroupNoticeInfo groupNotice = noticeAdapter.getData().get(position - 1);
			Intent intent1 = new Intent();
			intent1.setClass(activity, GroupNoticeContextActivity.class);
			intent1.putExtra("id", groupNotice.getId());
			intent1.putExtra("obj", groupNotice);
			// manage_notice carries the deputy flag from the last response; selectedPosition and
			// currentIsTop remember the row for the detail screen's result.
			intent1.putExtra("manage_notice", isDeputy);
			currentIsTop = groupNotice.getIs_top();
			selectedPosition = position;
			startActivityForResult(intent1, requestRefresh);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results carrying data come from the detail screen's action choices; results without data
		// ask for a full reload.
		if (requestRefresh == requestCode) {
			if (null != data) {
				if (resultTop == resultCode) {
					// Pinning or unpinning needs a tapped row, so nothing happens while
					// currentIsTop is null.
					if (null != currentIsTop) {
						// is_top is the state before the change. "0" pins via SET_TOP_API_URL and
						// moves the row to the front. "1" unpins via CANCEL_TOP_API_URL and moves it
						// to the end.
						currentIsTop = data.getStringExtra("is_top");
						if ("0".equals(currentIsTop))
							updateNotice(ApiUrls.SET_TOP_API_URL, data, resultTop);
						else if ("1".equals(currentIsTop))
							updateNotice(ApiUrls.CANCEL_TOP_API_URL, data, resultTopRemoved);
					}
				} else if (resultCancel == resultCode) {
					updateNotice(ApiUrls.DEL_NOTICE_API_URL, data, resultCancel);
				}
			} else {
				// Both reload codes reset paging and empty the list, so the response takes the
				// first-page branch.
				if (resultRefreshAll == resultCode) {
					loadingDialog.show();
					lastId = "0";
					noticeList.clear();
					noticeAdapter.notifyDataSetChanged();
					getGroupNoticeJson();
				} else if (resultRefresh == resultCode) {

					loadingDialog.show();
					lastId = "0";
					noticeList.clear();
					noticeAdapter.notifyDataSetChanged();
					getGroupNoticeJson();

				}

			}

		}
	}

	/**
	 * Calls the server with the uid and id from the detail screen's result, then on flag 1 applies
	 * tag to the local list without refetching. For example rows [A, B, C] with C tapped
	 * (selectedPosition 3): resultTop gives [C, A, B] with C pinned, resultTopRemoved moves C to
	 * the end as unpinned, and resultCancel gives [A, B].
	 */
	private void updateNotice(String url_result, Intent data, final int tag) {
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("uid", data.getStringExtra("uid"));
		params.put("id", data.getStringExtra("id"));
		loadingDialog.show();
		if (!NetworkUtils.dataConnected(this)) {
			Toast.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			loadingDialog.dismiss();
		} else {
			asyncHttp.get(url_result, params, new TextResponseHandler() {
				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);
					try {
						JSONObject json = new JSONObject(arg0);
						if (json == null || "".equals(json)) {
							loadingDialog.dismiss();
							return;
						}

						if (1 == (json.getInt("flag"))) {
							if (selectedPosition != -1) {
								GroupNoticeInfo item = noticeList.get(selectedPosition - 1);
								if (tag == resultTop) {
									activity.noticeList.remove(selectedPosition - 1);
									activity.noticeList.add(0, item);
									item.setIs_top("1");
								} else if (tag == resultTopRemoved) {
									activity.noticeList.remove(selectedPosition - 1);
									activity.noticeList.add(item);
									item.setIs_top("0");
								} else if (tag == resultCancel) {
									activity.noticeList.remove(selectedPosition - 1);
								}
								activity.noticeAdapter.notifyDataSetChanged();
								loadingDialog.dismiss();
								Toast.makeText(activity, "" + json.getString("msg"), Toast.LENGTH_LONG).show();
							}
						} else {
							loadingDialog.dismiss();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
