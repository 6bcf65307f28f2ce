/*
 * Shows a group's notices as a paged list loaded from the server, and lets users open, pin, unpin
 * and delete notices or post new ones. onCreate takes the group and user ids from the launching
 * intent or from saved state, then initViews builds the list and asks for the first page.
 * getGroupNoticeJson asks for 10 notices after the lastId cursor and either replaces or extends
 * noticeList before handing it to the adapter. Scrolling to the last item loads the next page
 * while the server reports more. Results from the detail and compose screens either send a pin,
 * unpin or delete request through sendNoticeAction, which then reorders the local list, or reset
 * the cursor and reload from the first page.
 */
package com.torbero.kandongman.group;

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
import com.torbero.entity.GroupNoticeUser;
import com.torbero.entity.GroupNotice;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.GroupNoticeAdapter;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class GroupNoticeListActivity extends BaseActivity {


	private String userId;

	private String groupId;
	/**
	 * Paging cursor sent as last_id. "0" asks for the first page; each successful page replaces it
	 * with the server's last_id, and every full reload sets it back to "0".
	 */
	private String lastId="0";
	private PullToRefreshListView refreshListView;
	private ListView listView;
	private GroupNoticeAdapter noticeAdapter;
	private LinearLayout tipLayout;
	private LoadingDialog loadingDialog;

	private View footerView;
	private ImageView backButton;
	private TextView commitButton;
	private GroupNoticeListActivity activity;
	private List<GroupNotice> noticeList;
	private TextView emptyText;
	private boolean isDeputy;
	/**
	 * Taken from the server's have_next after each page; it decides whether reaching the last item
	 * fetches again or shows the end-of-list footer.
	 */
	private boolean haveNext;
	/**
	 * Stops overlapping page requests from the last-item listener; it is cleared in onFinish
	 * whether or not the request succeeded.
	 */
	private boolean isLoading;
	/**
	 * Both the compose screen and the detail screen use this one request code, so onActivityResult
	 * tells their outcomes apart only by result code and data.
	 */
	private int requestCode=1;//跳转请求码
	private int setTopResult=2;//设置置顶返回操作码
	private int reloadResult=3;//返回重载数据
	private int deleteResult=4;//删除通知 返回删除code

	private int cancelTopResult=6;//取消置顶码
	private int refreshResult=5;//刷新公告列表
	/**
	 * Holds the ListView position, and list indexes are taken as position-1, so a tap at position
	 * 3 refers to noticeList index 2; -1 means no item has been opened yet.
	 */
	private int selectedPosition=-1;//点击的公告位置
	private String isTop;
	private int tagType=2;
	private String hxGroup="";
	private String groupImage="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notice);

		loadingDialog = new LoadingDialog(GroupNoticeListActivity.this, R.style.loading_dialog);
		
        // On a fresh launch the ids come from the intent; after recreation they come from the keys
        // written in onSaveInstanceState, so the same group is shown again.
        if(savedInstanceState == null){
			groupId=getIntent().getStringExtra("our_group_id");
			userId=getIntent().getStringExtra("uid");
			hxGroup=getIntent().getStringExtra("hx_group");
			groupImage=getIntent().getStringExtra("group_image");
		}else{
			groupId=savedInstanceState.getString("our_group_id");
			userId=savedInstanceState.getString("uid");
			hxGroup=savedInstanceState.getString("hx_group");
			groupImage=savedInstanceState.getString("group_image");
		}
		initViews();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putString("our_group_id",groupId);
		outState.putString("uid",userId);
		outState.putString("hx_group",hxGroup);
		outState.putString("group_image",groupImage);
	}

	private void initViews() {
		activity=this;
		tipLayout=(LinearLayout)findViewById(R.id.layout_tip);
		noticeList=new ArrayList<GroupNotice>();
		backButton=(ImageView)findViewById(R.id.bt_back);
		commitButton=(TextView)findViewById(R.id.grup_comit);
		refreshListView=(PullToRefreshListView)findViewById(R.id.group_list);
		listView=refreshListView.getRefreshableView();
		footerView=getLayoutInflater().inflate(R.layout.refresh_footer_loading,null);
		footerView.setVisibility(View.GONE);
		// The footer is added as non-selectable and stays hidden until a page load or the end of
		// the list shows it.
		refreshListView.getRefreshableView().addFooterView(footerView,null,false);
		noticeAdapter=new GroupNoticeAdapter(this);
		listView.setAdapter(noticeAdapter);
		listView.setOnItemClickListener(itemClickListener);
		backButton.setOnClickListener(clickListener);
		commitButton.setOnClickListener(clickListener);
		// The dialog stays up until the first fetch ends: it is dismissed on no network, an empty
		// reply, an empty list, a parsed page or a JSON error.
		loadingDialog.show();
		getGroupNoticeJson();
		
		// With the mode DISABLED the pull gesture is off, so paging depends on the last-item
		// listener below.
		refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshListView.getChildAt(0).setVisibility(View.INVISIBLE);
				if (NetworkUtil.dataConnected(activity)) {
					// Resetting the cursor and starting a new empty list makes the next response
					// take the initial-data branch rather than appending.
					lastId="0";
					footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
					noticeList=new ArrayList<GroupNotice>();
					getGroupNoticeJson();
				} else {
					refreshListView.onRefreshComplete();
					ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();;
				}
				refreshListView.onRefreshComplete();
			}
		});
		refreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (NetworkUtil.dataConnected(activity)) {
					// The next page is fetched only when the server said more exist and no request
					// is already running; otherwise the footer shows the all-loaded message.
					if(haveNext){
						if(isLoading){
							return;
						}
						isLoading=true;
						footerView.setVisibility(View.VISIBLE);
						getGroupNoticeJson();
					}else{
						footerView.setVisibility(View.VISIBLE);
						refreshListView.onRefreshComplete();
						footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
						((TextView)footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
					}
				} else {
					refreshListView.onRefreshComplete();
				}
			}
		});
	}
	/**
	 * 获取公告列表信息
	 */
	public void getGroupNoticeJson() {
		AsyncHttpClient asyncHttp=new AsyncHttpClient();
		String temp_url= AppConstants2.NOTICE_LIST_API_URL;
		RequestParams rp = new RequestParams();
		rp.put("group", groupId);
		rp.put("uid", userId);
		// Page size is fixed at 10 notices per request.
		rp.put("limit", "10");
		rp.put("last_id", lastId);
		if (!NetworkUtil.dataConnected(this)) {
			Toast.makeText(this,getResources().getString(R.string.no_network),Toast.LENGTH_LONG).show();
			loadingDialog.dismiss();
		}else {
			asyncHttp.get(temp_url, rp, new TextResponseHandler(){
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						if (response == null || response.length() == 0) {
							loadingDialog.dismiss();
							return;
						}

						JSONObject json = new JSONObject(response);
						if (json==null||"".equals(json)) {
							loadingDialog.dismiss();
							return;
						}
						JSONArray listArray = json.getJSONArray("list");

						// An empty page shows the tip layout, but is_deputy is still read so that
						// deputies can see the post button.
						if(listArray==null||listArray.length()==0){//无数据

							loadingDialog.dismiss();
							tipLayout.setVisibility(View.VISIBLE);
							isDeputy=json.getBoolean("is_deputy");

							if(isDeputy){
								commitButton.setVisibility(View.VISIBLE);
							}
							return;
						}

						tipLayout.setVisibility(View.GONE);
						List<GroupNotice> list = new ArrayList<GroupNotice>();
						for (int i = 0; i < listArray.length(); i++) {

							JSONObject jsonObj = listArray.getJSONObject(i);
							GroupNotice notice= new GroupNotice();

							// Every field is read with getString/getJSONObject, so a notice
							// missing any key throws JSONException and the whole page is dropped
							// in the catch below.
							notice.setId(jsonObj.getString("id") );
							notice.setTitle(jsonObj.getString("title"));
							notice.setContent(jsonObj.getString("content"));
							notice.setPic(jsonObj.getString("pic"));
							notice.setCreate_time(jsonObj.getString("create_time"));
							notice.setCreate_uid(jsonObj.getString("create_uid"));
							notice.setGroup(jsonObj.getString("group"));
							notice.setUpdate_time(jsonObj.getString("update_time"));
							notice.setIs_top(jsonObj.getString("is_top"));

							GroupNoticeUser group_creat=new GroupNoticeUser();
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
						haveNext=json.getBoolean("have_next");
						// Advance the cursor so the next request continues after this page.
						lastId=json.getString("last_id");

						// A non-empty list means this is a later page: after a first page of 10, a
						// second page of 10 gives 20 items. An empty list means a first or
						// reloaded page, which replaces the list and refreshes the deputy flag.
						if(noticeList!=null&&noticeList.size()!=0){// 加载更多数据
							noticeList.addAll(list);
						}else{// 加载初始数据
							noticeList=list;
							isDeputy=json.getBoolean("is_deputy");
							if(isDeputy){
								commitButton.setVisibility(View.VISIBLE);
							}
						}

						if(noticeList.size()==0||noticeList==null){
							emptyText.setVisibility(View.VISIBLE);
						}

						// The adapter receives the whole accumulated list along with the user id
						// and deputy flag.
						noticeAdapter.setData(noticeList,userId,isDeputy);

						loadingDialog.dismiss();
						refreshListView.onRefreshComplete();

						// When more pages exist the footer stays hidden; otherwise it changes from
						// a spinner to the all-loaded text.
						if(haveNext){
							footerView.setVisibility(View.GONE);
						}else{
							footerView.setVisibility(View.VISIBLE);
							footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
							((TextView)footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");

						}

					} catch (JSONException e) {
						e.printStackTrace();
						loadingDialog.dismiss();
					}

				}

				@Override
				public void onFinish() {
					super.onFinish();
					// onFinish clears the loading flag so the next scroll to the end can start
					// another request.
					isLoading=false;
				}
			});

		}
	}

	private View.OnClickListener clickListener=new View.OnClickListener(){
		@Override
		public void onClick(android.view.View v) {
			switch (v.getId()) {
			case R.id.bt_back:
				finish();
				break;
			// The compose screen is opened for a result so that a refresh or reload code can
			// trigger a new first-page fetch.
			case R.id.grup_comit:
				Intent intent=new Intent();
				intent.setClass(activity,GroupNoticeRelaseActivity.class);
				intent.putExtra("tag",tagType);
				intent.putExtra("group",groupId);
				intent.putExtra("hx_group",hxGroup);
				intent.putExtra("group_image",groupImage);
				intent.putExtra("uid",userId);
				startActivityForResult(intent,requestCode);
			break;
			default:
			break;
			}
		};
	};
	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position-1 turns the ListView position into an adapter index, the same offset used
			// later in sendNoticeAction.
			GroupNotice groupNotice=noticeAdapter.getData().get(position-1);
			Intent intent=new Intent();
			intent.setClass(activity,GroupNoticeContextActivity.class);
			intent.putExtra("id",groupNotice.getId());
			intent.putExtra("obj",groupNotice);
			intent.putExtra("manage_notice",isDeputy);
			// Remember the notice's pin state and position; onActivityResult needs both to choose
			// an action and to find the item again.
			isTop=groupNotice.getIs_top();
			selectedPosition=position;
			startActivityForResult(intent,requestCode);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that carry data ask for a server action on the opened notice; results without
		// data can only request a reload.
		if(this.requestCode==requestCode){
			if(data!=null) {
				if (setTopResult == resultCode) {//置顶，取消置顶 操作
					if (isTop != null) {
						// The returned is_top replaces the remembered value: "0" means the notice
						// is not pinned, so it is pinned; "1" means it is pinned, so it is
						// unpinned.
						isTop = data.getStringExtra("is_top");

						if ("0".equals(isTop)) {
							sendNoticeAction(AppConstants2.SET_TOP_API_URL, data, setTopResult);  //1置顶
						} else if ("1".equals(isTop)) {
							sendNoticeAction(AppConstants2.CANCEL_TOP_API_URL, data, cancelTopResult); //0取消置顶
						}
					}
				} else if (deleteResult == resultCode) {  //删除操作

					sendNoticeAction(AppConstants2.DEL_NOTICE_API_URL, data, deleteResult);

				}
			}else{
					if (refreshResult==resultCode){//刷新数据

						// Both reload codes clear the list, notify the adapter so the list empties
						// at once, reset the cursor and fetch the first page again.
						loadingDialog.show();
						lastId="0";
						noticeList.clear();
						noticeAdapter.notifyDataSetChanged();
						getGroupNoticeJson();

					}else if(reloadResult==resultCode) {//返回重载数据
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
	 * 发起通知操作请求
	 * @param url_result 请求地址
	 */
	private void sendNoticeAction(String url_result, Intent data, final int tag) {

		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// uid and id are read from the returned intent, not from the list item.
		params.put("uid", data.getStringExtra("uid"));
		params.put("id", data.getStringExtra("id"));

		loadingDialog.show();

		if (!NetworkUtil.dataConnected(this)) {
			Toast.makeText(this,getResources().getString(R.string.no_network),Toast.LENGTH_LONG).show();
			loadingDialog.dismiss();
		}else {
			asyncHttp.get(url_result, params, new TextResponseHandler(){
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						JSONObject json = new JSONObject(response);
						if (json==null||"".equals(json)) {
							loadingDialog.dismiss();
							return;
						}

						// Any reply dismisses the dialog and shows the server's msg; only flag 1
						// changes the local list.
						loadingDialog.dismiss();
						if(1==json.getInt("flag")){
							if(selectedPosition!=-1){
								// The item is fetched before removal so it can be reinserted. For
								// example, pinning the item at position 4 moves index 3 to index
								// 0, unpinning moves it to the end, and deleting just removes it.
								GroupNotice item=noticeList.get(selectedPosition-1);
								if(tag==setTopResult){
									activity.noticeList.remove(selectedPosition-1);//移除原位置数据
									activity.noticeList.add(0,item);//添加置顶的数据到集合顶部
									item.setIs_top("1");

								}else if(tag==cancelTopResult){
									activity.noticeList.remove(selectedPosition-1);//移除取消置顶的数据
									activity.noticeList.add(item);//添加取消置顶的数据到集合尾部
									item.setIs_top("0");

								}else if(tag==deleteResult){
									activity.noticeList.remove(selectedPosition-1);//移除被删除的数据
								}

								activity.noticeAdapter.notifyDataSetChanged();
								// The server's msg is shown only after the local list has been
								// updated.
								ToastUtil.makeText(activity,""+json.getString("msg"),Toast.LENGTH_SHORT).show();
							}
						}else{
							// optString is used here, so a failure reply without msg shows an
							// empty toast instead of throwing.
							ToastUtil.makeText(activity,""+json.optString("msg"),Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						loadingDialog.dismiss();
					}
				}

			});
		}
	}
}
