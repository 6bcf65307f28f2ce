/*
 * Lets the user pick one group member and hands it back to the caller under the "at_member" extra.
 * On create it shows a loading dialog and fetches the first page of members through init_data,
 * which appends each page to members and sends lastId so the server can continue from there;
 * scrolling to the last row fetches the next page while hasNextPage is true. The search button
 * queries the server by nickname, hides the paged list, shows a second list and sets isSearching.
 * Both lists share memberAdapter, so it shows whichever list was set last, and back steps out of
 * search mode before the screen finishes.
 */
package com.torbero.chat.activity.group;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.qualelio.entity.GroupMember;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiUrls;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.MemberAdapter2;
import unnamed.NetworkUtils;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;

/**
 *群内@某人
 */
public class GroupMemberAt extends BaseActivity {

	private PullToRefreshListView pullListView;
	private ImageView backButton;
	private ListView searchListView;
	private LoadingDialog loadingDialog;
	private EditText searchText;
	private TextView searchButton;
	private InputMethodManager inputMethodManager;
	/**
	 * Locked while the list is touch-scrolled or flung, and unlocked once it is idle again.
	 */
	private ImageLoader scrollLocker;
	private List<GroupMember> members;
	private	View footerView;
	public Context context;
	/**
	 * True while search results are shown; it decides the position offset on item click and what
	 * back does.
	 */
	private boolean isSearching=false;
	/**
	 * Paging cursor sent as last_id: empty for the first page, then replaced by the server's
	 * last_id after each page.
	 */
	private String lastId = "";
	private boolean hasNextPage = false;
	/**
	 * Shared by both lists, so setData here changes what both of them show.
	 */
	MemberAdapter2 memberAdapter;
	MemberAdapter2 spareAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_member_at);
		context = this;
		// The dialog is shown before any request and is dismissed by the request callbacks, or
		// right away when offline.
		loadingDialog = new LoadingDialog(this,R.style.loading_dialog);
		loadingDialog.show();
		// init_view must run first because it creates memberAdapter, pullListView and footerView,
		// which init_data's callbacks use; members is created before any response can append to
		// it.
		init_view();
		members = new ArrayList<GroupMember>();
		init_data();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		searchListView = (ListView)findViewById(R.id.search_members_list);
		searchListView.setOnItemClickListener(itemClickListener);
		searchListView.setAdapter(memberAdapter);
		searchText = (EditText)findViewById(R.id.group_members_search_text);
		searchButton = (TextView)findViewById(R.id.tv_search_members);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String searchUser = searchText.getText().toString();
				// Empty input only shows a toast and sends no request; any other text, even
				// blanks, is sent.
				if(searchUser.equals("")){
					ToastUtil.makeText(GroupMemberAt.this, "\u8bf7\u8f93\u5165\u8981\u641c\u7d22\u56e2\u6210\u5458\u540d\u79f0\uff01", Toast.LENGTH_SHORT).show();
				}else{
					searchMembers(searchUser);
				}
			}
		});
	}

	/**
	 * 根据用户输入搜索团成员
	 * @param user_nickname
	 */
	private void searchMembers(String user_nickname){
		loadingDialog.show();
		if(! NetworkUtils.dataConnected(this)){
			ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			loadingDialog.dismiss();
		}else{
			// The nickname is URL-encoded, and the group comes from the "group_id" extra of the
			// launching Intent.
			String url = ApiUrls.GROUP_USER_SEARCH_API_URL+"&hx_group="+getIntent().getStringExtra("group_id")+"&search="+Uri.encode(user_nickname);
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			asyncHttp.get(url, new TextResponseHandler() {
				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);
					try {
						if(arg0!=null && arg0.length()!=0){
						   JSONArray jsonArray = new JSONArray(arg0);
						   // A non-empty array switches to the search list; an empty array shows a
						   // toast and leaves the paged list as it was.
						   if(jsonArray.length()!=0&&jsonArray!=null){
							   pullListView.setVisibility(View.GONE);
							   searchListView.setVisibility(View.VISIBLE);
							   isSearching=true;
							   List<GroupMember> search_list_user = new ArrayList<GroupMember>();
							   for(int i=0;i<jsonArray.length();i++){
								   GroupMember user = new GroupMember();
								   JSONObject json = jsonArray.getJSONObject(i);
								   // nickname is required through getString, so one entry without
								   // it throws and the whole result is dropped; the other fields
								   // default to empty strings.
								   user.setName(json.getString("nickname"));
								   user.setSex(json.optString("sex"));
								   user.setImage(json.optString("head_pic"));
								   user.setHx_username(json.optString("hx_username"));
								   user.setSuperscript(json.optString("superscript"));
								   search_list_user.add(user);
							   }
							   // Only the adapter's data is replaced, and members keeps the paged
							   // list so back can restore it.
							   memberAdapter.setData(search_list_user);
							   loadingDialog.dismiss();
						   }else{
							   loadingDialog.dismiss();
							   ToastUtil.makeText(GroupMemberAt.this, "\u60a8\u641c\u7d22\u7684\u56e2\u6210\u5458\u4e0d\u5b58\u5728\uff01",Toast.LENGTH_SHORT).show();
						   } 
						}
					} catch (JSONException e) {
						e.printStackTrace();
						loadingDialog.dismiss();
					}
				}
				@Override
				public void onFinish() {
					// Runs after every outcome, including an empty body, so the dialog never stays
					// open.
					super.onFinish();
					loadingDialog.dismiss();
				}
			});
		}
	}
  //初始化用户数据
  public void init_data(){
	  // Loads one page of up to 20 members and adds it to the members already loaded.
	  if(NetworkUtils.dataConnected(context)){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams re = new RequestParams();
		re.put("hx_group", getIntent().getStringExtra("group_id"));
		// An empty lastId asks for the first page.
		re.put("last_id", lastId);
		re.put("limit", "20");
		client.post(ApiUrls.GROUP_USER_SIMPLE_API_URL, re, new TextResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				if(arg0!=null&&!arg0.equals("")){
				try {
					JSONObject json_obj=new JSONObject(arg0);
					// Missing have_next or last_id throws, and the catch below leaves the page
					// unadded and the cursor unchanged.
					hasNextPage = json_obj.getBoolean("have_next");
					lastId = json_obj.getString("last_id");
					JSONArray json_arr=json_obj.getJSONArray("members");
					for(int i=0;i<json_arr.length();i++){
						GroupMember user = new GroupMember();
						JSONObject json = json_arr.getJSONObject(i);
						user.setName(json.getString("nickname"));
						user.setSex(json.optString("sex"));
						user.setImage(json.optString("head_pic"));
						user.setHx_username(json.optString("hx_username"));
						user.setSuperscript(json.optString("superscript"));
						members.add(user);
					}
					// Passing the whole members list makes the paged list show every page loaded
					// so far.
					memberAdapter.setData(members);
					pullListView.onRefreshComplete();
					// The footer only becomes visible in onLastItemVisible, so with more pages it
					// is hidden again; on the last page it stays as it is, with its spinner hidden
					// and its text replaced. Example: a group with one page never shows the
					// footer.
					if (hasNextPage) {
						footerView.setVisibility(View.GONE);
					} else {
						footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
						((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("\u6ca1\u6709\u66f4\u591a\u4e86~");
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
				// Ends the pull indicator and the dialog whatever the response was.
				pullListView.onRefreshComplete();
				loadingDialog.dismiss();
			}
		});
	  }else{
		  ToastUtil.makeText(context, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		  loadingDialog.dismiss();
	  }
  }
	public void init_view() {
		scrollLocker = ImageLoader.getInstance(this);
		pullListView = (PullToRefreshListView) findViewById(R.id.listview_members);
		// Inflated without a parent and added below as a non-selectable footer row.
		footerView = LayoutInflater.from(this).inflate(
				R.layout.refresh_footer_loading, null);
		footerView.setVisibility(View.GONE);
		pullListView.getRefreshableView().addFooterView(
				footerView, null, false);
		pullListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					scrollLocker.unlock();
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				case OnScrollListener.SCROLL_STATE_FLING:
					scrollLocker.lock();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
		// Offline, or with no next page, it only ends the refresh state; otherwise it shows the
		// footer and requests the next page.
		pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						if (!NetworkUtils.dataConnected(GroupMemberAt.this)) {
							pullListView.onRefreshComplete();
						} else {
							if (hasNextPage) {
								footerView.setVisibility(View.VISIBLE);
								init_data();
							} else {
								pullListView.onRefreshComplete();
							}
						}
					}
		});

		memberAdapter = new MemberAdapter2(this);
		pullListView.setAdapter(memberAdapter);
		// The same listener serves the search list, and it tells the two apart through
		// isSearching.
		pullListView.setOnItemClickListener(itemClickListener);
		
		backButton = (ImageView)findViewById(R.id.bt_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each press undoes one step: the first hides the keyboard if it is active for
				// searchText, the next leaves search mode, and only then does the screen finish
				// with RESULT_CANCELED.
				if(inputMethodManager.isActive(searchText)){
					  inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(),0);
					  searchText.clearFocus();
				}else{
					if(isSearching){
						pullListView.setVisibility(View.VISIBLE);
						searchListView.setVisibility(View.GONE);
						memberAdapter.setData(members);
						isSearching=false;
					}else{
						setResult(RESULT_CANCELED, null);
	                    finish();
					}
				}
			}
		});
	}

	/**
	 * In the paged list, positions are shifted by one, so position 1 maps to data index 0;
	 * positions in the search list map directly to data indexes.
	 */
	private OnItemClickListener itemClickListener=new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			Intent intent = new Intent();
			if(isSearching){
				intent.putExtra("at_member",  memberAdapter.getData(position));
			}else{
				intent.putExtra("at_member",  memberAdapter.getData(position-1));
			}
			// The caller reads the chosen member from the "at_member" extra.
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the Activity reference held in context.
		context = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns from search mode to the paged list first, and only outside search
		// does it finish, with no keyboard step.
		if(keyCode == KeyEvent.KEYCODE_BACK) { 
			if(isSearching){
				pullListView.setVisibility(View.VISIBLE);
				searchListView.setVisibility(View.GONE);
				memberAdapter.setData(members);
				isSearching=false;
			}else{
			     finish();
			}
		}
		return false;
	}
}
