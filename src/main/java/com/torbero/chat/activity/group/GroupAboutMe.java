/*
 * Shows a paged list of group activity items concerning the user given by the uid and group_id
 * intent extras. loadData asks for 10 items after lastId, builds AboutMeItem objects with a nested
 * UserInfo, appends them to dataList and hands that list to the adapter. The response's have_next
 * and last_id fields drive the next page. A pull-to-refresh resets the cursor and the list;
 * reaching the last row loads the next page, guarded by loadingMore, which onFinish clears. The
 * clear-all button calls a separate endpoint and empties the list on flag 1, and tapping a row
 * opens the comment detail for its feed id.
 */
package com.torbero.chat.activity.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.qualelio.entity.AboutMeItem;
import com.qualelio.entity.UserInfo;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AboutMeAdapter;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import com.loopj.android.http.RequestParams;
import unnamed.ApiUrls;
import unnamed.NetworkUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 评论群相关
 * 与我相关的群消息列表
 *
 */
public class GroupAboutMe extends BaseActivity{
	private ImageView backButton;
	private TextView clearAllButton;
	private LinearLayout noContextLayout;
	private Activity activity;
	/**
	 * The launching intent, the source of uid and group_id for both the list request and the clear
	 * request.
	 */
	private Intent intent;
	private PullToRefreshListView listView; //刷新控件
	private View footerView; //底部控件
	private List<AboutMeItem> dataList; //显示的信息
	/**
	 * Starts false, so reaching the last row before any page has arrived shows the "all loaded"
	 * footer.
	 */
	private boolean haveNext; //是否有下一页
	private boolean loadingMore; //是否正在加载下一页
	/**
	 * Sent as last_id; "0" asks for the first page, and each response replaces it with the
	 * server's next cursor.
	 */
	private String lastId = "0"; //最后显示内容的id
	private AboutMeAdapter adapter; //适配器
	private ImageLoader imageLoader;
	private LoadingDialog loadingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_about_to_me);
		activity=this;
		imageLoader = ImageLoader.getInstance(activity);
		loadingDialog = new LoadingDialog(this,R.style.loading_dialog);
		intent = getIntent();
		initViews();
	}

	private void initViews(){
		backButton = (ImageView)findViewById(R.id.iv_back);
		backButton.setOnClickListener(clickListener);
		clearAllButton = (TextView)findViewById(R.id.tv_clear_all);
		clearAllButton.setOnClickListener(clickListener);
		noContextLayout = (LinearLayout)findViewById(R.id.no_context);
		listView = (PullToRefreshListView)findViewById(R.id.list_refresh);
		// The footer is inflated hidden and added as a non-selectable row; it becomes visible only
		// while a page loads or once everything is loaded.
		footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
		footerView.setVisibility(View.GONE);
		// The footer is added before setAdapter, which older ListView versions require.
		listView.getRefreshableView().addFooterView(footerView,null,false);
		adapter = new AboutMeAdapter(activity);
		listView.setAdapter(adapter);
		// Kept separately from the adapter; the adapter sees it only through setData.
		dataList = new ArrayList<AboutMeItem>();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				listView.getChildAt(0).setVisibility(View.INVISIBLE);
				if(NetworkUtils.dataConnected(activity)){
					// Resetting the cursor and the list makes the next response replace the rows
					// instead of appending to them; clearing loadingMore keeps an older page flag
					// from blocking later paging.
					lastId = "0";
					loadingMore = false;
					footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
					dataList = new ArrayList<AboutMeItem>();
					loadData();
				}else{
					listView.onRefreshComplete();
					ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				}
				listView.onRefreshComplete();
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if(NetworkUtils.dataConnected(activity)) {
					if (haveNext){
						footerView.setVisibility(View.VISIBLE);
						// Stops a second request for the same page while one is in flight;
						// onFinish clears the flag whether the request succeeds or fails.
						if (!loadingMore) {
							loadingMore = true;
							loadData();
						}
					}
					else{
						// With no next page, the footer switches to the "all loaded" text without
						// its progress spinner.
						footerView.setVisibility(View.VISIBLE);
						listView.onRefreshComplete();
						footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
						((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
					}
				}else{
					listView.onRefreshComplete();
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading is paused during touch scrolls and flings and resumed when the
				// list is idle, so images load only once scrolling stops.
				switch (scrollState) {
					case SCROLL_STATE_IDLE:
						imageLoader.unlock();
						break;
					case SCROLL_STATE_TOUCH_SCROLL:
						imageLoader.lock();
						break;
					case SCROLL_STATE_FLING:
						imageLoader.lock();
						break;
					default:
						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				List<AboutMeItem> data = adapter.getData();
				// The clicked position is treated as one past the data index: position 1 reads
				// data.get(0).
				AboutMeItem aboutToMeItem = data.get(position-1);
				Intent intent = new Intent();
				intent.setClass(activity, AlbumCommentDetailActivity.class);
				intent.putExtra("album_id", aboutToMeItem.getFeed_id());
				startActivity(intent);
			}
		});
		// Loads the first page on open; loadData dismisses the dialog on every outcome except a
		// non-JSON body and a failed request.
		loadingDialog.show();
		loadData();
	}

	/**
	 * 清空所有记录
	 */
	private void clearAll(){
		if(!NetworkUtils.dataConnected(activity)){
			ToastUtil.makeText(activity, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			loadingDialog.dismiss();
		}else{
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			// The parameters are joined with "&", so the URL constant must already contain a query
			// string.
			String url = ApiUrls.URL_CLEAR_ABOUT_ME + "&uid=" + intent.getStringExtra("uid") + "&group_id=" + intent.getStringExtra("group_id");
			asyncHttp.get(url, new TextResponseHandler() {
				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);
					try {
						// An empty body only dismisses the dialog and leaves the list as it is.
						if (arg0 == null || arg0.length() == 0) {
							loadingDialog.dismiss();
							return;
						}
						JSONObject json_obj = new JSONObject(arg0);
						if (json_obj == null || json_obj.length() == 0) {
							loadingDialog.dismiss();
							return;
						}
						int flag = json_obj.optInt("flag");
						// Flag 1 replaces the data with an empty list and shows the no-content
						// layout, flag 0 only toasts, and any other flag changes nothing.
						if(flag == 1){
							dataList = new ArrayList<AboutMeItem>();
							adapter.setData(dataList);
							noContextLayout.setVisibility(View.VISIBLE);
							ToastUtil.makeText(activity, json_obj.optString("msg"),Toast.LENGTH_SHORT).show();
						}else if(flag == 0){
							ToastUtil.makeText(activity, json_obj.optString("msg"),Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
		}
	}

	/**
	 * 加载数据
	 */
	private void loadData(){
		if(!NetworkUtils.dataConnected(activity)){
			ToastUtil.makeText(activity, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			loadingDialog.dismiss();
		}else{
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			String url = ApiUrls.URL_ABOUT_ME_LIST;
			RequestParams rp = new RequestParams();
			// Pages of 10, with lastId as the cursor.
			rp.put("limit","10");
			rp.put("uid", intent.getStringExtra("uid"));
			rp.put("group_id",intent.getStringExtra("group_id"));
			rp.put("last_id",lastId);
			asyncHttp.get(url, rp, new TextResponseHandler() {
				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);
					try {
						if (arg0 == null || arg0.length() == 0) {
							loadingDialog.dismiss();
							return;
						}
						JSONObject json_obj = new JSONObject(arg0);
						if (json_obj == null || json_obj.length() == 0) {
							loadingDialog.dismiss();
							return;
						}
						// getJSONArray throws when "list" is missing, which leads to the catch
						// block and its dialog dismissal.
						JSONArray json_array = json_obj.getJSONArray("list");
						// An empty page shows the no-content layout and leaves dataList and the
						// adapter unchanged.
						if (json_array == null || json_array.length() == 0) {
							loadingDialog.dismiss();
							noContextLayout.setVisibility(View.VISIBLE);
							return;
						}
						noContextLayout.setVisibility(View.GONE);
						List<AboutMeItem> list = new ArrayList<AboutMeItem>();
						for(int i = 0;i < json_array.length();i++) {
							AboutMeItem info = new AboutMeItem();
							JSONObject info_obj = json_array.getJSONObject(i);
							info.setId(info_obj.optString("id"));
							info.setAlbum_id(info_obj.optString("album_id"));
							info.setGroup_id(info_obj.optString("group_id"));
							info.setFeed_id(info_obj.optString("feed_id"));
							info.setType(info_obj.optString("type"));
							info.setTo_uid(info_obj.optString("to_uid"));
							info.setFrom_uid(info_obj.optString("from_uid"));
							info.setContent(info_obj.optString("content"));
							info.setUpdate_time(info_obj.optString("update_time"));

							UserInfo user = new UserInfo();
							// getJSONObject throws when "from_user" is missing, so one item
							// without it aborts the whole page.
							JSONObject user_obj = info_obj.getJSONObject("from_user");
							if (user_obj != null){
								user.setId(user_obj.optString("id"));
								user.setUid(user_obj.optString("uid"));
								user.setHead_pic(user_obj.optString("head_pic"));
								user.setNickname(user_obj.optString("nickname"));
								user.setHx_username(user_obj.optString("hx_username"));
								user.setSuperscript(user_obj.optString("superscript"));
								user.setSex(user_obj.optString("sex"));
							}
							info.setFrom_user(user);
							list.add(info);
						}
						// Appends to rows already loaded, otherwise takes the new page: page 1
						// gives 10 rows, and page 2 adds 10 more for 20.
						if (dataList != null && dataList.size()!= 0){
							dataList.addAll(list);
						}else{
							dataList = list;
						}
						// A missing have_next reads as false, which ends paging.
						haveNext = json_obj.optBoolean("have_next");
						lastId = json_obj.optString("last_id");
						adapter.setData(dataList);
						loadingDialog.dismiss();
						listView.onRefreshComplete();
						// When more pages exist the footer is hidden until the last row shows it
						// again; otherwise it shows the "all loaded" text.
						if(haveNext)
							footerView.setVisibility(View.GONE);
						else{
							footerView.setVisibility(View.VISIBLE);
							footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
							((TextView)footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
						}
					}catch (JSONException e){
						e.printStackTrace();
						loadingDialog.dismiss();
					}
				}
				@Override
				public void onFinish() {
					super.onFinish();
					loadingMore = false;
				}
			});
		}
	}
	/**
	 * One listener serves both the back button and the clear-all button, dispatching on the view
	 * id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.iv_back:
					finish();
					break;
				case R.id.tv_clear_all:
					clearAll();
					break;
				default:
					break;
			}
		}
	};
}
