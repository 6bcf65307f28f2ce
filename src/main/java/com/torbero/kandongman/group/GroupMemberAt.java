/*
 * Lets the user pick one group member and hands it back to the caller as the "at_member" extra
 * through setResult before finishing. Members arrive page by page from a POST endpoint, 20 at a
 * time keyed by a last_id cursor, and collect in allMembers, which is shown in a pull-to-refresh
 * list. A search button sends a GET request and shows its hits in a second list that shares the
 * same adapter. The inSearchMode flag records which list is visible, and it decides both the
 * click-position offset and what back does. init_view must run before init_data because the
 * network callbacks use the views and adapter it creates.
 */
package com.torbero.kandongman.group;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.chat.adapter.GroupMemberAdapter;
import com.torbero.entity.User2;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

public class GroupMemberAt extends BaseActivity {

	/**
	 * Read from the "group_id" extra or the restored bundle, and sent as hx_group to both
	 * endpoints.
	 */
	private String groupId = "";
	public Context context;
	/**
	 * Paging cursor: empty for the first page, then replaced by the server's last_id after each
	 * page arrives.
	 */
	private String lastId = "";
	private View footerView;
	private InputMethodManager inputMethodManager;
	private List<User2> allMembers;// 组成员
	/**
	 * Holds the last page's have_next flag, and only while it is true does reaching the list end
	 * request another page.
	 */
	private boolean hasNext = false;
	private LoadingDialog loadingDialog;
	private ImageView backButton;// 返回
	/**
	 * memberAdapter backs both lists, so every switch between member and search mode must call
	 * setData to swap its contents.
	 */
	GroupMemberAdapter memberAdapter, spareAdapter;// 组成员适配器
	private PullToRefreshListView memberListView;// 组成员列表
	private EditText searchText;
	private TextView searchButton;
	private ListView searchListView;
	/**
	 * True while search results are on screen, so clicks use unshifted positions and back returns
	 * to the full list instead of closing.
	 */
	private boolean inSearchMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_member_at);
		this.context = this;
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		loadingDialog.show();
		if (savedInstanceState == null) {
			groupId = getIntent().getStringExtra("group_id");
		} else {
			groupId = savedInstanceState.getString("group_id");
		}
		// init_view must come first because init_data's callbacks touch memberListView, footerView
		// and memberAdapter.
		init_view();
		allMembers = new ArrayList<User2>();
		init_data();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		searchListView = (ListView) findViewById(R.id.search_members_list);// 组成员搜索列表
		searchListView.setOnItemClickListener(itemClickListener);
		// Search results replace the shared adapter's data, and leaving search mode restores
		// allMembers into it.
		searchListView.setAdapter(memberAdapter);
		searchText = (EditText) findViewById(R.id.group_members_search_text);// 组成员搜索栏
		searchButton = (TextView) findViewById(R.id.tv_search_members);// 搜索按钮
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = searchText.getText().toString();
				// Only a completely empty field is rejected, so input made of spaces is still
				// sent.
				if (name.equals("")) {
					ToastUtil.makeText(GroupMemberAt.this, "请输入要搜索团成员名称！", Toast.LENGTH_SHORT).show();
				} else {
					searchMembers(name);
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("group_id", groupId);
	}

	// 搜索团成员
	private void searchMembers(String name) {
		loadingDialog.show();
		if (!NetworkUtil.dataConnected(this)) {
			ToastUtil.makeText(GroupMemberAt.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT)
					.show();
			loadingDialog.dismiss();
		} else {
			// 搜索团成员接口
			String url = AppConstants2.GROUP_USER_SEARCH_API_URL + "&hx_group=" + groupId + "&search=" + Uri.encode(name);
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			asyncHttp.get(url, new TextResponseHandler() {

				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);
					// An empty body changes nothing, and onFinish still closes the dialog.
					if (arg0 != null && arg0.length() != 0) {
						try {
							// 取得服务器返回的列表
							JSONArray array = new JSONArray(arg0);
							// An empty result leaves the current list and mode as they are and
							// only shows the not-found toast.
							if (array.length() != 0 && array != null) {
								memberListView.setVisibility(View.GONE);
								searchListView.setVisibility(View.VISIBLE);
								inSearchMode = true;// 开启搜索模式
								// Results go into a fresh list so allMembers stays intact for
								// returning from search.
								List<User2> search_list_user = new ArrayList<User2>();
								for (int i = 0; i < array.length(); i++) {
									// 将搜索到的用户添加到一个列表中显示
									User2 user = new User2();
									JSONObject json = array.getJSONObject(i);
									// nickname is required: if it is missing, getString throws,
									// the catch drops the whole result, and the other fields just
									// fall back to empty strings.
									user.setName(json.getString("nickname"));
									user.setSex(json.optString("sex"));
									user.setImage(json.optString("head_pic"));
									user.setHx_username(json.optString("hx_username"));// 用于环信聊天
									user.setGroup_user_level(json.optString("user_level_group"));// 团等级
									user.setGroup_user_level_des(json.optString("user_level_group_tip"));// 团等级称号
									user.setSuperscript(json.optString("superscript"));
									search_list_user.add(user);
								}
								memberAdapter.setData(search_list_user);
								loadingDialog.dismiss();
							} else {
								loadingDialog.dismiss();
								ToastUtil.makeText(GroupMemberAt.this, "您搜索的团成员不存在！", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					loadingDialog.dismiss();
				}
			});

		}
	}

	public void init_data() {
		if (NetworkUtil.dataConnected(context)) {
			final AsyncHttpClient client = new AsyncHttpClient();
			final RequestParams re = new RequestParams();
			re.put("hx_group", groupId);// 环信组id
			re.put("last_id", lastId);// 末尾id
			// Snapshot of the cursor this request was made with, compared when the response
			// arrives.
			final String requestLastId = lastId;
			re.put("limit", "20");// 20个一页
			client.post(AppConstants2.GROUP_USER_SIMPLE_API_URL, re, new TextResponseHandler() {

				@Override
				public void onSuccess(String arg0) {
					// A response is dropped if the cursor moved since it was sent; for example, if
					// two requests both go out with "", the first reply advances lastId and the
					// second is ignored instead of appending the same page again.
					if (!requestLastId.equals(lastId)) {
						return;
					}
					if (arg0 != null && !arg0.equals("")) {
						try {
							JSONObject json_obj = new JSONObject(arg0);
							// 是否还有更多
							hasNext = json_obj.getBoolean("have_next");
							lastId = json_obj.getString("last_id");
							JSONArray json_arr = json_obj.getJSONArray("members");
							for (int i = 0; i < json_arr.length(); i++) {
								User2 user = new User2();
								JSONObject json = json_arr.getJSONObject(i);
								user.setName(json.getString("nickname"));
								user.setSex(json.optString("sex"));
								user.setImage(json.optString("head_pic"));
								user.setHx_username(json.optString("hx_username"));// 环信聊天用
								user.setSuperscript(json.optString("superscript"));
								user.setGroup_user_level(json.optString("user_level_group"));// 团等级
								user.setGroup_user_level_des(json.optString("user_level_group_tip"));// 团等级称号
								allMembers.add(user);
							}
							// The whole accumulated list is passed each time, so every page
							// appends to what is already shown.
							memberAdapter.setData(allMembers);
							memberListView.onRefreshComplete();
							// With more pages the footer hides until the next scroll shows it;
							// otherwise it keeps its current visibility but loses the spinner and
							// shows the end message.
							if (hasNext) {
								footerView.setVisibility(View.GONE);
							} else {
								footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
								((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("没有更多了~");
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						loadingDialog.dismiss();
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// Runs on failure too, so the refresh indicator and dialog never stay up after
					// a request ends.
					memberListView.onRefreshComplete();
					loadingDialog.dismiss();
				}
			});
		} else {
			ToastUtil.makeText(context, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			loadingDialog.dismiss();
		}
	}

	public void init_view() {
		memberListView = (PullToRefreshListView) findViewById(R.id.listview_members);
		footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
		footerView.setVisibility(View.GONE);
		// Added as non-selectable with no data object, so tapping the footer does not fire the
		// item listener.
		memberListView.getRefreshableView().addFooterView(footerView, null, false);
		memberListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Loads only when connected and hasNext is set, and shows the footer as the
				// loading indicator while the page is fetched.
				if (NetworkUtil.dataConnected(GroupMemberAt.this)) {
					if (hasNext) {
						footerView.setVisibility(View.VISIBLE);
						init_data();
					} else {
						memberListView.onRefreshComplete();
					}
				} else {
					memberListView.onRefreshComplete();
				}
			}

		});
		memberAdapter = new GroupMemberAdapter(this);
		memberListView.setAdapter(memberAdapter);
		memberListView.setOnItemClickListener(itemClickListener);
		backButton = (ImageView) findViewById(R.id.bt_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Back button steps down one level per tap: it first hides an active keyboard,
				// then leaves search mode, and finally finishes with result 0 and no data.
				if (inputMethodManager.isActive(searchText)) {
					inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
					searchText.clearFocus();
				} else {
					if (inSearchMode) {
						memberListView.setVisibility(View.VISIBLE);
						searchListView.setVisibility(View.GONE);
						memberAdapter.setData(allMembers);
						inSearchMode = false;
					} else {
						setResult(0, null);
						finish();
					}
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.context = null;
	}

	/**
	 * 成员列表点击监听器
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			Intent intent = new Intent();
			// Positions from the pull-to-refresh list are treated as shifted by one, so position 1
			// maps to adapter item 0; the plain search list uses positions directly.
			if (inSearchMode) {// 如果是搜索模式
				intent.putExtra("at_member", memberAdapter.getData(position));// 得到被at用户
			} else {
				intent.putExtra("at_member", memberAdapter.getData(position - 1));// 得到被at用户
			}
			setResult(0, intent);
			finish();// 返回
		}
	};

	/**
	 * 退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In search mode the back key restores the full member list instead of closing; otherwise
		// it finishes without setting a result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (inSearchMode) {
				memberListView.setVisibility(View.VISIBLE);
				searchListView.setVisibility(View.GONE);
				memberAdapter.setData(allMembers);
				inSearchMode = false;
			} else {
				finish();
			}
		}
		return false;
	}

}
