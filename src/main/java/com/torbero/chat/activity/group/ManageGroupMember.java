/*
 * Shows a group's deputies and its paged member list, fetched from the server, and lets the user
 * search members by name. onCreate wires up the pull-to-refresh list, a header that holds the
 * deputy and member sections, and a loading footer, then calls init_data for the first page.
 * init_data and the listeners share the lastId cursor, the hasNext flag and the members list. An
 * empty lastId means the first page, which also rebuilds the deputies; each later page is
 * appended. A search replaces the adapter's data and swaps the visible list, and the searching
 * flag makes back restore the full member list before the screen closes.
 */
package com.torbero.chat.activity.group;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.HelpTipActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoApplication;
import com.qualelio.entity.GroupMember;
import com.qualelio.view.UnScrollableListView;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DeputyAdapter;
import unnamed.MemberAdapter;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import unnamed.ApiUrls;
import unnamed.NetworkUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ManageGroupMember extends BaseActivity{
	private PullToRefreshListView membersList;
	private MemberAdapter memberAdapter;
	/**
	 * Every member page loaded so far, in server order. Refresh clears it and init_data appends to
	 * it, so it is what the adapter gets back when a search ends.
	 */
	private ArrayList<GroupMember> members;
	private ArrayList<GroupMember> deputies;
	private UnScrollableListView deputyListView;
	private DeputyAdapter deputyAdapter;
	/**
	 * Starts from the is_full intent extra and is overwritten by each successful page response.
	 * Both it and owner are passed to the adapters on each setData.
	 */
	private boolean full = false;
	private boolean owner = false;
	private boolean deputy = false;
	/**
	 * True while searchList shows search results in place of membersList.
	 */
	private boolean searching = false;
	private ImageLoader scrollStateLocker;
	/**
	 * Paging cursor sent as last_id. Empty means the first page, which makes init_data also parse
	 * deputies; it takes the server's last_id after each successfully parsed page.
	 */
	private String lastId = "";
	/**
	 * The server's have_next value from the last parsed page; load-more only requests while it is
	 * true.
	 */
	private boolean hasNext = false;
	private RelativeLayout memberLayout;
	private RelativeLayout deputyLayout;
	private LoadingDialog loadingDialog;
	private LinearLayout ownerLayout;
	/**
	 * Its visibility also marks a load-more request in flight, set in onLastItemVisible and
	 * cleared in init_data's onFinish.
	 */
	private View footerView;
	private SharedPreferences preferences;
	private View headerView;
	
	
	private TextView searchButton;
	private EditText searchEdit;
	private InputMethodManager inputMethodManager;
	private ListView searchList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_manage_member);
		// The dialog stays up until the first init_data request finishes or finds no network.
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		loadingDialog.show();
		members = new ArrayList<GroupMember>();
		deputies = new ArrayList<GroupMember>();
		membersList = (PullToRefreshListView) findViewById(R.id.members_list);
		headerView = LayoutInflater.from(this).inflate(R.layout.header_member, null);
		ownerLayout = (LinearLayout) headerView.findViewById(R.id.layout_owner);
		ownerLayout.setVisibility(View.GONE);
		deputyListView = (UnScrollableListView) headerView.findViewById(R.id.member_deputys);
		deputyListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		deputyLayout = (RelativeLayout) headerView.findViewById(R.id.layout_deputy);
		deputyLayout.setVisibility(View.GONE);
		memberLayout = (RelativeLayout) headerView.findViewById(R.id.layout_member);
		// The header is part of the scrolling list, so the deputy and member sections scroll with
		// the members.
		membersList.getRefreshableView().addHeaderView(headerView);
		footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
		footerView.setVisibility(View.GONE);
		// Added as non-selectable, so tapping the loading footer does nothing.
		membersList.getRefreshableView().addFooterView(footerView,null,false);
		// The adapters get the groupId extra, while the requests below use our_group_id; these are
		// two separate extras.
		memberAdapter = new MemberAdapter(this,getIntent().getStringExtra("groupId"));
		deputyAdapter = new DeputyAdapter(this,getIntent().getStringExtra("groupId"));
		full = getIntent().getBooleanExtra("is_full", false);
		// searchList later gets this same adapter, so each memberAdapter.setData changes both
		// lists' data; only the visibility swap decides which one is seen.
		membersList.setAdapter(memberAdapter);
		deputyListView.setAdapter(deputyAdapter);
		// Requests the first page at once, since lastId is still empty here.
		init_data();
		scrollStateLocker = ImageLoader.getInstance(ManageGroupMember.this);

		membersList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				membersList.getChildAt(0).setVisibility(View.INVISIBLE);
				if (NetworkUtils.dataConnected(ManageGroupMember.this)) {
					// Resetting the cursor and clearing members makes init_data take its
					// first-page branch and rebuild the list instead of appending to it.
					lastId = "";
					members.clear();
					init_data();
				} else {
					// Without network no request is sent, so onFinish won't close the refresh
					// indicator; it is closed here.
					membersList.onRefreshComplete();
					ToastUtil.makeText(ManageGroupMember.this,ManageGroupMember.this.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				}
			}
		});


		membersList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if(NetworkUtils.dataConnected(ManageGroupMember.this)){
					// When have_next was false only the refresh state is closed; if a load-more
					// brought the last page, the footer already shows the no-more text.
					if(hasNext){
						// A visible footer means a page request is still running.
						if(footerView.getVisibility()!=View.VISIBLE){
							footerView.setVisibility(View.VISIBLE);
							init_data();
						}
					}else{
						membersList.onRefreshComplete();
					}
				}else{
					membersList.onRefreshComplete();
				}
				
			}
		});

		// Image loading is paused while the list is scrolling
		membersList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					scrollStateLocker.unlock();
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					scrollStateLocker.lock();
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					scrollStateLocker.lock();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});


		// inputMethodManager and searchEdit are assigned later in onCreate; this listener reads
		// them only on click, after onCreate has finished.
		findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each press does one step: first it only hides the keyboard, next it leaves
				// search mode, and only then closes the screen.
				if(inputMethodManager.isActive(searchEdit)){
					inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
					searchEdit.clearFocus();
				}else{
					if(searching){
						membersList.setVisibility(View.VISIBLE);
						searchList.setVisibility(View.GONE);
						// Restores the cached pages without a new request.
						memberAdapter.setData(members, owner,full,getIntent().getStringExtra("group_name"),getIntent().getStringExtra("our_group_id"));
						searching = false;
					}else{
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			}
		});
		preferences=getSharedPreferences("config", Context.MODE_PRIVATE);
		// Defaults to true, so the tip shows on the first open; showHelpTip then stores false.
		boolean is_first_open=preferences.getBoolean("is_first_tip_manage_member", true);
		if(is_first_open){
			showHelpTip();
		}
		
		inputMethodManager=(InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
		searchList = (ListView)findViewById(R.id.search_members_list);
		searchList.setAdapter(memberAdapter);
		searchEdit = (EditText)findViewById(R.id.group_members_search_text);
		searchButton = (TextView)findViewById(R.id.tv_search_members);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is trimmed, so whitespace-only text counts as empty and shows the prompt
				// toast instead of searching.
				String name = searchEdit.getText().toString().trim();
				if(!name.equals("")&&name!=null){
					searchMembers(name);
				}else{
					ToastUtil.makeText(ManageGroupMember.this,"请输入要搜索团成员名称！", Toast.LENGTH_SHORT).show();
				}
			}
		});


	}
	
	private void searchMembers(String name){
		// Shown before the network check, so the no-network branch must dismiss it itself.
		loadingDialog.show();
		if(!NetworkUtils.dataConnected(ManageGroupMember.this)){
			ToastUtil.makeText(ManageGroupMember.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			loadingDialog.dismiss();
		}else{
			String keyword = name;
			try {
				// Encodes spaces and non-ASCII names for the query string, e.g. "a b" becomes
				// "a+b"; if UTF-8 were unsupported the raw name would be sent.
				keyword = URLEncoder.encode(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The search sends only our_group_id and the keyword, with no cursor or limit, so
			// results are not paged.
			String url = ApiUrls.GROUP_USER_SEARCH_API_URL+"&group="+getIntent().getStringExtra("our_group_id")+"&search="+keyword;
			AsyncHttpClient asyncHttp=new AsyncHttpClient();
			asyncHttp.get(url, new TextResponseHandler(){
				
				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);
					try {
						if(arg0!=null&&arg0.length()!=0){
							JSONArray array = new JSONArray(arg0);
							// Only a non-empty array switches to search mode; an empty one keeps
							// the full list and shows the not-found toast.
							if(array.length()!=0&&array!=null){
								membersList.setVisibility(View.GONE);
								searchList.setVisibility(View.VISIBLE);
								searching = true;
								List<GroupMember> group_member_current_page = new ArrayList<GroupMember>();
								ArrayList<GroupMember> group_member_search = new ArrayList<GroupMember>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject member_obkect = array.getJSONObject(i);
									GroupMember u_member = new GroupMember();
									u_member.setUid(member_obkect.optString("id"));
									u_member.setName(member_obkect.optString("nickname"));
									u_member.setImage(member_obkect.optString("head_pic"));
									u_member.setSex(member_obkect.optString("sex"));
									u_member.setHx_username(member_obkect.optString("nickname"));
									u_member.setLast_speak_time(member_obkect.optString("last_time"));
									u_member.setHx_username(member_obkect.optString("hx_username"));
									u_member.setSuperscript(member_obkect.optString("superscript"));
									u_member.setGroup_user_level(member_obkect.optString("user_level_group"));
									u_member.setGroup_user_level_des(member_obkect.optString("user_level_group_tip"));
									group_member_current_page.add(u_member);
									group_member_search.add(u_member);
								}
								// Search results replace the adapter data but leave members
								// untouched, which lets back restore the full list.
								memberAdapter.setData(group_member_search, owner, full,getIntent().getStringExtra("group_name"),getIntent().getStringExtra("our_group_id"));
								loadingDialog.dismiss();
							}else{
								loadingDialog.dismiss();
								ToastUtil.makeText(ManageGroupMember.this, "您搜索的团成员不存在！", Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						// A malformed response is only logged; onFinish still dismisses the
						// dialog.
						e.printStackTrace();
					}	
				}
				
				@Override
				public void onFinish() {
					super.onFinish();
					// Runs after success or failure, so the dialog closes even when the response
					// is empty or the request fails.
					loadingDialog.dismiss();
				}
			});
		}
	}
	
	
	public void init_data(){
		if (NetworkUtils.dataConnected(this)) {
			
			AsyncHttpClient asyncHttp=new AsyncHttpClient();
			// Asks for 20 members after the lastId cursor, keyed by our_group_id and the current
			// user's uid; the first call sends an empty last_id.
			String url = ApiUrls.GROUP_USER_API_URL+getIntent().getStringExtra("our_group_id")+"&uid="+VideoApplication.currentUser.getUid()+"&last_id="+lastId+"&limit=20";
			asyncHttp.get(url, new TextResponseHandler(){
				
				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);
					try {
						if(arg0!=null&&!arg0.equals("")){
							// Reset on each successful response. On later pages it stays empty,
							// while deputyAdapter keeps the data it got from the first page.
							deputies = new ArrayList<GroupMember>();
							JSONObject json = new JSONObject(arg0);
							if(json!=null){
								// getBoolean throws if a flag is missing, so such a response skips
								// all parsing and list updates below and leaves lastId unchanged.
								deputy = json.getBoolean("is_deputy");
								full = json.getBoolean("is_full");
								owner = json.getBoolean("is_owner");
								hasNext = json.getBoolean("have_next");
								// The first page also carries the deputies
								if(lastId.equals("")){
									JSONArray array_deputy = json.getJSONArray("deputys");
									for (int i = 0; i < array_deputy.length(); i++) {
										JSONObject deputy_obkect = array_deputy.getJSONObject(i);
										GroupMember u_deputy = new GroupMember();
										u_deputy.setUid(deputy_obkect.optString("id"));
										u_deputy.setName(deputy_obkect.optString("nickname"));
										u_deputy.setImage(deputy_obkect.optString("head_pic"));
										u_deputy.setSex(deputy_obkect.optString("sex"));
										u_deputy.setHx_username(deputy_obkect.optString("nickname"));
										u_deputy.setLast_speak_time(deputy_obkect.optString("last_time"));
										u_deputy.setHx_username(deputy_obkect.optString("hx_username"));
										u_deputy.setSuperscript(deputy_obkect.optString("superscript"));
										u_deputy.setGroup_user_level(deputy_obkect.optString("user_level_group"));
										u_deputy.setGroup_user_level_des(deputy_obkect.optString("user_level_group_tip"));
										deputies.add(u_deputy);
									}
									deputyAdapter.setData(deputies, owner,getIntent().getStringExtra("group_name"),getIntent().getStringExtra("our_group_id"));
									// The deputy section is shown only to the owner, and only when
									// at least one deputy came back.
									if(deputies!=null&&deputies.size()!=0&&owner==true){
										deputyLayout.setVisibility(View.VISIBLE);
									}
									
									JSONArray array_member = json.getJSONArray("members");
									for (int i = 0; i < array_member.length(); i++) {
										JSONObject member_obkect = array_member.getJSONObject(i);
										GroupMember u_member = new GroupMember();
										u_member.setUid(member_obkect.optString("id"));
										u_member.setName(member_obkect.optString("nickname"));
										u_member.setImage(member_obkect.optString("head_pic"));
										u_member.setSex(member_obkect.optString("sex"));
										u_member.setHx_username(member_obkect.optString("nickname"));
										u_member.setLast_speak_time(member_obkect.optString("last_time"));
										u_member.setHx_username(member_obkect.optString("hx_username"));
										u_member.setSuperscript(member_obkect.optString("superscript"));
										u_member.setGroup_user_level(member_obkect.optString("user_level_group"));
										u_member.setGroup_user_level_des(member_obkect.optString("user_level_group_tip"));
										// Appends to members, which is empty on this branch: it
										// starts empty, and onRefresh clears it before a
										// first-page request.
										members.add(u_member);
									}
									// Hides the member section when the first page has no members.
									if(members!=null&&members.size()!=0){
										memberLayout.setVisibility(View.VISIBLE);
									}else{
										memberLayout.setVisibility(View.GONE);
									}
								}else{
									JSONArray array_member = json.getJSONArray("members");
									List<GroupMember> group_member_current_page = new ArrayList<GroupMember>();
									for (int i = 0; i < array_member.length(); i++) {
										JSONObject member_obkect = array_member.getJSONObject(i);
										GroupMember u_member = new GroupMember();
										u_member.setUid(member_obkect.optString("id"));
										u_member.setName(member_obkect.optString("nickname"));
										u_member.setImage(member_obkect.optString("head_pic"));
										u_member.setSex(member_obkect.optString("sex"));
										u_member.setHx_username(member_obkect.optString("nickname"));
										u_member.setLast_speak_time(member_obkect.optString("last_time"));
										u_member.setHx_username(member_obkect.optString("hx_username"));
										u_member.setSuperscript(member_obkect.optString("superscript"));
										u_member.setGroup_user_level(member_obkect.optString("user_level_group"));
										u_member.setGroup_user_level_des(member_obkect.optString("user_level_group_tip"));
										group_member_current_page.add(u_member);
									}
									// A later page is collected on its own, then appended after
									// the earlier pages.
									members.addAll(group_member_current_page);
								}
								// The cursor advances only after parsing succeeds, so a failed
								// page is asked for again with the same last_id on the next
								// load-more.
								lastId = json.getString("last_id");
								// Passes the whole accumulated list, not just the new page.
								memberAdapter.setData(members, owner,full,getIntent().getStringExtra("group_name"),getIntent().getStringExtra("our_group_id"));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}	
				}
				
				@Override
				public void onFinish() {
					super.onFinish();
					loadingDialog.dismiss();
					// Closes the pull-to-refresh indicator, whichever listener started the
					// request.
					membersList.onRefreshComplete();
					// With more pages the footer is hidden, which re-enables load-more. On the
					// last page its visibility is kept but it shows the no-more text with its
					// progress view hidden. E.g. a first page with have_next false leaves the
					// footer hidden, since it was never shown.
					if(hasNext){
						footerView.setVisibility(View.GONE);
					}else{
						footerView.findViewById(R.id.pull_to_load_progress)
						.setVisibility(View.GONE);
						((TextView) footerView.findViewById(R.id.pull_to_load_text))
								.setText("没有更多了~");
					}
				}
			});
		}else{
			ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			// No request is made, so onFinish won't run; the dialog from onCreate is dismissed
			// here.
			loadingDialog.dismiss();
		}
	}
	
	
	/**
	 * 显示新手引导
	 */
	private void showHelpTip(){
		Intent intent = new Intent();
		intent.putExtra("from", "tip_manage_member");
		intent.setClass(this,
				HelpTipActivity.class);
		startActivity(intent);
		
		// The flag is written right after the tip is launched, so later opens skip the tip however
		// it is left; commit writes synchronously.
		Editor editor =preferences.edit();
		editor.putBoolean("is_first_tip_manage_member", false);
		editor.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Same logic as the back button, without the keyboard step: leave search mode first,
			// otherwise close with RESULT_CANCELED.
			if(searching){
				membersList.setVisibility(View.VISIBLE);
				searchList.setVisibility(View.GONE);
				memberAdapter.setData(members, owner, full,getIntent().getStringExtra("group_name"),getIntent().getStringExtra("our_group_id"));
				searching = false;
			}else{
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		default:
			break;
		}
		// Returns false for every key, including back after it was handled above.
		return false;
	}
	
}
