/*
 * Shows one search tab (animation, users, group chats or film lists), chosen by set_flag before
 * the view is built. It sends the typed word to the search module API and lists the results in a
 * pull-to-refresh list. onCreateView builds the views once, and initViews picks the adapter and
 * SharedPreferences file for that tab, then loads the tab's saved history. Each Set*Data method
 * shows the loading dialog, checks connectivity and sends an async GET with the tab number. On
 * success it fills the adapter, switches between the history, empty and no-network layouts, and
 * saves the word into history. User, group and film-list searches share lastId and haveNext for
 * paging, and more pages load when the last row becomes visible.
 */
package com.torbero.kandongman.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.GroupInfo;
import com.torbero.entity.User2;
import com.torbero.entity.VideoItem2;
import com.torbero.entity.VideoSheet;
import com.torbero.kandongman.BaseFragment;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.PianDanDetailActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoDetailActivity;
import com.torbero.kandongman.adapter.SearchAnimationAdapter;
import com.torbero.kandongman.adapter.SearchGroupAdapter;
import com.torbero.kandongman.adapter.SearchHistoryAdapter;
import com.torbero.kandongman.adapter.SearchUserAdapter;
import com.torbero.kandongman.group.GroupDetailNotIn;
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

public class GroupSearchFragment extends BaseFragment {
	/**
	 * Inflated once and kept across onCreateView calls, so view references and list state survive
	 * when the fragment's view is recreated.
	 */
	private View rootView;
	private Activity activity;
	private LoadingDialog loadingDialog;
	private LinearLayout noNetLayout,noContentLayout;
	private TextView cleanButton;
	private FilmListAdapter sheetAdapter;
	
	private SearchGroupAdapter groupAdapter;
	private SearchUserAdapter userAdapter;
	private SearchAnimationAdapter videoAdapter;
	private PullToRefreshListView resultListView;
	/**
	 * Must equal one of TAB_ANIMATION to TAB_FILM_LIST before onCreateView. The default 0 matches
	 * no tab, which leaves the list without an adapter and every prefs field null.
	 */
	private int searchType = 0;//标示搜索类型
	private String searchContent;
	private List<VideoItem2> videoList;
	private List<User2> userList;
	private List<GroupInfo> groupList;
	private List<VideoSheet> sheetList;
	/**
	 * Tab numbers 1 to 4 are also the values the matching Set*Data method sends as the request's
	 * tab parameter.
	 */
	private int TAB_ANIMATION = 1;
	private int TAB_PERSONAL = 2;
	private int TAB_GROUP = 3;
	private int TAB_FILM_LIST = 4;
	private View footerView;
	/**
	 * Paging cursor sent as last_id. "0" asks for the first page and is reset to it on each fresh
	 * search, then replaced by the server's last_id after each page.
	 */
	private String lastId = "0";
	/**
	 * "1" means the server reported another page; both the last-row listener and the footer logic
	 * read it. All tabs share this field, but only the user and film-list responses write it.
	 */
	private String haveNext = "0";
	/**
	 * Passed to the animation adapter's setData with every result list.
	 */
	private int videoMode = 1;
	private int pageMode = 2;
	
	private LinearLayout historySearchLayout,noHistoryLayout;
	private TextView clearAllHistoryText,clearNoHistoryText;
	private ListView historyListView;
	private SearchHistoryAdapter historyAdapter;
	/**
	 * In-memory copy of the current tab's history, newest first. It is mirrored into that tab's
	 * prefs file as Status_0 to Status_n-1, with the count stored under the tab's *_list key.
	 */
	private List<String> historyList;
	private SharedPreferences animationPrefs,personalPrefs,groupPrefs,filmListPrefs;
	/**
	 * Request code for the login confirmation dialog, started by confirmLogin and checked in
	 * onActivityResult.
	 */
	private static int REQUEST_LOGIN = 133;

	/**
	 * Must be called before the view is created. initViews reads searchType once to choose the
	 * adapter and prefs file, so a later change does not swap them.
	 */
	public void set_flag(int flag){
		this.searchType=flag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		// A new dialog is built on every view creation, even when rootView is reused.
		loadingDialog = new LoadingDialog(activity, R.style.loading_dialog);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_search, null);
			initViews(rootView);
		}else {
            // A reused root is still attached to the previous container. A View can have only one
            // parent, so it is detached before being returned again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }

		return rootView;
	}
	
	private void initViews(View view) {
		noNetLayout = (LinearLayout)view.findViewById(R.id.layout_no_net);
		noContentLayout = (LinearLayout)view.findViewById(R.id.layout_no_content);
		cleanButton = (TextView)view.findViewById(R.id.txt_clean);
		cleanButton.setOnClickListener(cleanClickListener);
		resultListView = (PullToRefreshListView)view.findViewById(R.id.group_search_listview);
		// The result list stays hidden until a search succeeds; the history or empty-history
		// layout is shown in its place.
		resultListView.setVisibility(View.GONE);
		// Exactly one adapter and one prefs file are created, selected by searchType; the other
		// adapter and prefs fields stay null.
		if (TAB_ANIMATION == searchType) {
			videoAdapter = new SearchAnimationAdapter(activity);
			resultListView.setAdapter(videoAdapter);
			animationPrefs = activity.getSharedPreferences("prefer_animation",
					activity.MODE_PRIVATE);
		}else if(TAB_PERSONAL == searchType){
			userAdapter = new SearchUserAdapter(activity);
			resultListView.setAdapter(userAdapter);
			personalPrefs = activity.getSharedPreferences("prefer_personal",
					activity.MODE_PRIVATE);		
        }else if(TAB_GROUP == searchType){
			groupAdapter = new SearchGroupAdapter(activity);
			resultListView.setAdapter(groupAdapter);
			groupPrefs = activity.getSharedPreferences("prefer_group",
					activity.MODE_PRIVATE);	
        }else if(TAB_FILM_LIST == searchType){
        	sheetAdapter = new FilmListAdapter(activity);
        	resultListView.setAdapter(sheetAdapter);
        	filmListPrefs = activity.getSharedPreferences("prefer_filmlist",
					activity.MODE_PRIVATE);	        	
        }
		// The footer is added as a non-selectable list footer and starts hidden. The paging code
		// toggles its progress view and text.
		footerView = LayoutInflater.from(activity).inflate(R.layout.refresh_footer_loading, null);
		footerView.setVisibility(View.GONE);
		resultListView.getRefreshableView().addFooterView(footerView,null,false);
		// Pull gestures are off, so further pages load only through the last-item-visible listener
		// below.
		resultListView.setMode(PullToRefreshBase.Mode.DISABLED);
		resultListView.setOnItemClickListener(itemClickListener);
		resultListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				// Offline, it only ends any refresh state and fetches nothing.
				if (NetworkUtil.dataConnected(activity)) {
					// Animation (TAB_ANIMATION) is never paged and always takes the "loaded all" branch,
					// because its search never sets haveNext to "1".
					if ("1".equals(haveNext)) {
						footerView.setVisibility(View.VISIBLE);
						if(TAB_PERSONAL == searchType){
							// tag false keeps lastId and the accumulated list, so the next page is
							// appended.
							SetPersonalData(searchContent,false);
						}else if(TAB_GROUP == searchType){
							SetGroupChatData(searchContent,false);
						}else if(TAB_FILM_LIST == searchType){
							SetFilmListData(searchContent,false);
						}
					}else {
						
						// No more pages: the footer is shown with its progress and text hidden,
						// and the end is reported by a toast each time the listener fires.
						footerView.setVisibility(View.VISIBLE);
						resultListView.onRefreshComplete();
						footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
						((TextView)footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
						footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);
						if (activity != null) {
							ToastUtil.makeText(activity, "已加载全部~", Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					resultListView.onRefreshComplete();
				}
			}
		});
		
		
		//load the saved search history of this tab
		have_history_search(searchType);
		
		// History was loaded just above from the prefs field set earlier in this method. The
		// layouts below then show it or the empty-history layout.
		historySearchLayout = (LinearLayout) view.findViewById(R.id.ll_history_search);
		historySearchLayout.setVisibility(View.VISIBLE);
		clearAllHistoryText = (TextView) view
				.findViewById(R.id.search_clear_all_history);
		clearNoHistoryText = (TextView) view.findViewById(R.id.search_clear_no_history);
		noHistoryLayout = (LinearLayout) view.findViewById(R.id.ll_history_no);
		
		historyListView = (ListView) view.findViewById(R.id.search_listview);
		historyAdapter = new SearchHistoryAdapter(activity,this);
		historyListView.setAdapter(historyAdapter);
		
		// The adapter gets the list only when it is non-empty; an empty list shows noHistoryLayout
		// and leaves the adapter without data.
		if (historyList==null||historyList.size()==0) {
			//no saved history yet
			historySearchLayout.setVisibility(View.GONE);
			noHistoryLayout.setVisibility(View.VISIBLE);
		}else {
			historyAdapter.setData(historyList,searchType);
		}
				
		historyListView.setOnItemClickListener(historyItemClickListener);
		clearAllHistoryText.setOnClickListener(clearHistoryClickListener);
		clearNoHistoryText.setOnClickListener(clearHistoryClickListener);
	}
	
	/**search for the data of animation**/
	public void SetAnimationData(String search_content){
		// Stored so the retry button and paging can resend the same word.
		this.searchContent = search_content;
		if (loadingDialog != null) {
			loadingDialog.show();
		}
		
		// Luid stays empty when nobody is logged in, so the search is still sent.
		User2 current_user = DongManApplication.currentUser;
		String Luid ="";
		if (current_user !=null) {
			Luid = current_user.getUid();			
		}
		// Offline, the no-network layout replaces everything else and the dialog is closed without
		// sending a request.
		if (!NetworkUtil.dataConnected(activity)) {
			if (activity != null) {
				ToastUtil.makeText(activity, "无法连接网络！", Toast.LENGTH_LONG).show();
			}
			if (historySearchLayout != null) {
				historySearchLayout.setVisibility(View.GONE);
			}
			noHistoryLayout.setVisibility(View.GONE);
			noContentLayout.setVisibility(View.GONE);
			noNetLayout.setVisibility(View.VISIBLE);
			resultListView.setVisibility(View.GONE);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}else {
			// Animation search sends no limit or last_id, so it returns a single unpaged list.
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			String temp_url = AppConstants2.SEARCH_MODULE_API_URL;
			RequestParams rp = new RequestParams();
			rp.put("Luid", Luid);
			rp.put("word", search_content);
			rp.put("tab", "1");
			asyncHttp.get(temp_url, rp, new TextResponseHandler(){

				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						// Success needs non-empty text, a non-empty object and a non-empty list.
						// Each failed check shows the no-content layout instead.
						if(response != null && response.length() != 0){
							JSONObject obj = new JSONObject(response);
							if (obj !=null && obj.length() >0) {
								JSONArray array = obj.getJSONArray("list");
								if (array !=null && array.length() >0) {
									// A new list is built on each response, so results replace
									// earlier ones rather than being appended.
									videoList = new ArrayList<VideoItem2>();
									for(int i = 0; i < array.length(); i++){
										JSONObject array_obj = array.getJSONObject(i);
										// Empty objects inside the array are skipped. Missing
										// fields become "" or 0 through the opt getters.
										if(array_obj != null && array_obj.length() >0){
											VideoItem2 item = new VideoItem2();
											item.setId(array_obj.optString("id"));
											item.setType(array_obj.optInt("type"));
											item.setUpdate_time(array_obj.optString("update_time"));
											item.setName(array_obj.optString("name"));
											item.setCover(array_obj.optString("cover"));
											item.setScore(array_obj.optString("score"));
											item.setIsOver(array_obj.optString("isOver"));
											item.setUpdate(array_obj.optString("update"));
											item.setIos_dalete(array_obj.optInt("ios_delete"));
											item.setArea(array_obj.optString("area"));
											item.setCategory(array_obj.optString("category"));
											item.setIntro(array_obj.optString("intro"));
											videoList.add(item);
										}
									}
																		
									// On success every other layout is hidden and the result list
									// is shown, so a new search replaces the history view.
									historySearchLayout.setVisibility(View.GONE);
									noHistoryLayout.setVisibility(View.GONE);
									noNetLayout.setVisibility(View.GONE);
									noContentLayout.setVisibility(View.GONE);
									resultListView.setVisibility(View.VISIBLE);
									videoAdapter.setData(videoList,videoMode);
									
									// Only the footer text is hidden; the footer's own visibility
									// is left as it was.
									footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);
									
									if (loadingDialog != null) {
										loadingDialog.dismiss();
									}
									
									// The 50-entry cap is checked without testing whether the word
									// is already stored. With 50 entries and a repeated word, the
									// last entry is dropped and saveHistory adds nothing, leaving
									// 49.
									if (historyList.size() >=50) {
										//keep the history at most 50 entries
										delete_history_search(historyList.size()-1);
									}
									// History is saved only after a non-empty result; empty
									// results and errors leave it unchanged.
									saveHistory(TAB_ANIMATION, search_content);
									
								}else {
									if (loadingDialog != null) {
										loadingDialog.dismiss();
									}
									historySearchLayout.setVisibility(View.GONE);
									noHistoryLayout.setVisibility(View.GONE);
									noNetLayout.setVisibility(View.GONE);
									noContentLayout.setVisibility(View.VISIBLE);
									resultListView.setVisibility(View.GONE);
								}
							}else {
								if (loadingDialog != null) {
									loadingDialog.dismiss();
								}
								historySearchLayout.setVisibility(View.GONE);
								noHistoryLayout.setVisibility(View.GONE);
								noNetLayout.setVisibility(View.GONE);
								noContentLayout.setVisibility(View.VISIBLE);
								resultListView.setVisibility(View.GONE);
							}
						}else {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
							historySearchLayout.setVisibility(View.GONE);
							noHistoryLayout.setVisibility(View.GONE);
							noNetLayout.setVisibility(View.GONE);
							noContentLayout.setVisibility(View.VISIBLE);
							resultListView.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						e.printStackTrace();
					}
				}
			});
		}
	}
	/**search for the data of user**/
	public void SetPersonalData(String search_content,boolean tag){
		this.searchContent = search_content;
		// tag true starts a new search: it shows the dialog, resets the cursor to the first page
		// and empties the accumulated user list. tag false is a page request from the last-row
		// listener.
		if (tag) {
			if (loadingDialog != null) {
				loadingDialog.show();
			}
			
			lastId = "0";
			footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
			userList = new ArrayList<User2>();
		}
		
		User2 current_user = DongManApplication.currentUser;
		String Luid ="";
		if (current_user !=null) {
			Luid = current_user.getUid();			
		}
		
		if (!NetworkUtil.dataConnected(activity)) {
			if (activity != null) {
				ToastUtil.makeText(activity, "无法连接网络！", Toast.LENGTH_LONG).show();
			}
			historySearchLayout.setVisibility(View.GONE);
			noHistoryLayout.setVisibility(View.GONE);
			noContentLayout.setVisibility(View.GONE);
			noNetLayout.setVisibility(View.VISIBLE);
			resultListView.setVisibility(View.GONE);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}else {
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			String temp_url = AppConstants2.SEARCH_MODULE_API_URL;
			RequestParams rp = new RequestParams();
			rp.put("Luid", Luid);
			rp.put("word", search_content);
			rp.put("tab", "2");
			// Pages hold 10 items, and last_id tells the server where the previous page ended.
			rp.put("limit", "10");
			rp.put("last_id", lastId);
			asyncHttp.get(temp_url, rp, new TextResponseHandler(){

				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						if(response != null && response.length() != 0){
							JSONObject obj = new JSONObject(response);
							if (obj != null && obj.length() > 0) {
								JSONArray array = obj.getJSONArray("list");
								if (array != null && array.length() > 0) {
									ArrayList<User2> list = new ArrayList<User2>();
									for (int i = 0; i < array.length(); i++) {
										JSONObject array_obj = array.getJSONObject(i);
										if (array_obj != null && array_obj.length() > 0) {
											User2 user = new User2();
											user.setUid(array_obj.optString("id"));
											user.setName(array_obj.optString("nickname"));
											user.setImage(array_obj.optString("head_pic"));
											user.setSex(array_obj.optString("sex"));
											user.setSign(array_obj.optString("sign"));
											user.setSuperscript(array_obj.optString("superscript"));
											list.add(user);
										}
									}
									// optString yields "" when have_next is missing, which counts
									// as no further page.
									haveNext = obj.optString("have_next");
									lastId = obj.optString("last_id");
									// An empty userList from a fresh search is replaced by this
									// page; otherwise the page is appended. Example: the first
									// page of 10 becomes userList, and the next page brings it to
									// 20.
									if (userList !=null && userList.size()!=0) {
										userList.addAll(list);
									}else {
										userList = list;
									}
									
									historySearchLayout.setVisibility(View.GONE);
									noHistoryLayout.setVisibility(View.GONE);
									noNetLayout.setVisibility(View.GONE);
									noContentLayout.setVisibility(View.GONE);
									resultListView.setVisibility(View.VISIBLE);
									userAdapter.setData(userList);
									// Ends any refresh state left over from the previous page
									// load.
									resultListView.onRefreshComplete();
									// While more pages are pending, the footer stays hidden until
									// the last-row listener shows it for the next load.
									if("1".equals(haveNext)){
										footerView.setVisibility(View.GONE);
									}else{
										footerView.setVisibility(View.VISIBLE);
										footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
										footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);
									}
									if (loadingDialog != null) {
										loadingDialog.dismiss();
									}
									
									// Same 50-entry cap as the animation tab: the oldest entry is
									// dropped before a new search word is saved at the front.
									if (historyList.size() >=50 && !historyList.contains(search_content)) {
										//keep the history at most 50 entries
										delete_history_search(historyList.size()-1);
									}
									saveHistory(TAB_PERSONAL, search_content);		
									
								}else {
									// A page with an empty list hides the results, even when
									// earlier pages are already on screen.
									historySearchLayout.setVisibility(View.GONE);
									noHistoryLayout.setVisibility(View.GONE);
									noNetLayout.setVisibility(View.GONE);
									noContentLayout.setVisibility(View.VISIBLE);
									resultListView.setVisibility(View.GONE);
									if (loadingDialog != null) {
										loadingDialog.dismiss();
									}
								}
							}else {
								if (loadingDialog != null) {
									loadingDialog.dismiss();
								}
								historySearchLayout.setVisibility(View.GONE);
								noHistoryLayout.setVisibility(View.GONE);
								noNetLayout.setVisibility(View.GONE);
								noContentLayout.setVisibility(View.VISIBLE);
								resultListView.setVisibility(View.GONE);
							}
						}else {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
							historySearchLayout.setVisibility(View.GONE);
							noHistoryLayout.setVisibility(View.GONE);
							noNetLayout.setVisibility(View.GONE);
							noContentLayout.setVisibility(View.VISIBLE);
							resultListView.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						e.printStackTrace();
					}
				}
			});
		}
	}
	/**search for the data of group chat**/
	public void SetGroupChatData(String search_content,boolean tag){
		this.searchContent = search_content;
		// When tag is true, this resets the same things as a fresh search in SetPersonalData.
		if (tag) {
			if (loadingDialog != null) {
				loadingDialog.show();
			}
			lastId = "0";
			footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
			groupList = new ArrayList<GroupInfo>();
		}
				
		User2 current_user = DongManApplication.currentUser;
		String Luid ="";
		if (current_user !=null) {
			Luid = current_user.getUid();			
		}
		if (!NetworkUtil.dataConnected(activity)) {
			if (activity != null) {
				ToastUtil.makeText(activity, "无法连接网络！", Toast.LENGTH_LONG).show();
			}
			historySearchLayout.setVisibility(View.GONE);
			noHistoryLayout.setVisibility(View.GONE);
			noContentLayout.setVisibility(View.GONE);
			noNetLayout.setVisibility(View.VISIBLE);
			resultListView.setVisibility(View.GONE);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}else {
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			String temp_url = AppConstants2.SEARCH_MODULE_API_URL;
			RequestParams rp = new RequestParams();
			rp.put("Luid", Luid);
			rp.put("word", search_content);
			rp.put("tab", "3");
			// Latitude is sent as location_x and longitude as location_y, both taken from the
			// application's stored position.
			rp.put("location_x", DongManApplication.latitude);
			rp.put("location_y", DongManApplication.longitude);
			rp.put("limit", "10");
			rp.put("last_id", lastId);
			asyncHttp.get(temp_url, rp, new TextResponseHandler(){

				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						if (response !=null && response.length()!=0) {
							// The group response is read as a top-level JSON array, not an object
							// with list, have_next and last_id. haveNext and lastId are not
							// updated here and keep their earlier values.
							JSONArray array = new JSONArray(response);
							if (array != null && array.length() != 0) {
								ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
								for(int i=0; i<array.length(); i++){
									// Unlike the other tabs, empty objects are not skipped: each
									// element becomes a GroupInfo, and is_member is read as a
									// boolean.
									GroupInfo group_info = new GroupInfo();
									JSONObject apply_obj = array.getJSONObject(i);
									group_info.setGroup_id(apply_obj.optString("id"));
									group_info.setName(apply_obj.optString("name"));
									group_info.setDesc(apply_obj.optString("desc"));
									group_info.setTotal(apply_obj.optString("total"));
									group_info.setCur_num(apply_obj.optString("cur_num"));
									group_info.setLevel(apply_obj.optString("level"));
									group_info.setIcon(apply_obj.optString("icon"));
									group_info.setHx_id(apply_obj.optString("hx_id"));
									group_info.setIs_black(apply_obj.optString("is_black"));
									group_info.setPic(apply_obj.optString("pic"));
									group_info.setDeputy(apply_obj.optString("deputy"));
									group_info.setCity(apply_obj.optString("city"));
									group_info.setHot_value(apply_obj.optString("hot_value"));
									group_info.setIs_in_group(apply_obj.optBoolean("is_member"));
									group_info.setDistance(apply_obj.optString("distance"));
									list.add(group_info);
								}
								// The append rule is the same as for users: a fresh search empties
								// groupList, so the first page replaces it.
								if (groupList != null && groupList.size() != 0) {
									groupList.addAll(list);
								}else {
									groupList = list;
								}
								
								historySearchLayout.setVisibility(View.GONE);
								noHistoryLayout.setVisibility(View.GONE);
								noNetLayout.setVisibility(View.GONE);
								noContentLayout.setVisibility(View.GONE);
								resultListView.setVisibility(View.VISIBLE);
								groupAdapter.setData(groupList);
								resultListView.onRefreshComplete();
								// This method does not write haveNext, so the footer branch
								// depends on its earlier value, which is "0" initially.
								if("1".equals(haveNext)){
									footerView.setVisibility(View.GONE);
								}else{
									footerView.setVisibility(View.VISIBLE);
									footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
									((TextView)footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
									footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);
								}
								if (loadingDialog != null) {
									loadingDialog.dismiss();
								}
								
								if (historyList.size() >=50) {
									//keep the history at most 50 entries
									delete_history_search(historyList.size()-1);
								}
								saveHistory(TAB_GROUP, search_content);
								
							}else {
								if (loadingDialog != null) {
									loadingDialog.dismiss();
								}
								historySearchLayout.setVisibility(View.GONE);
								noHistoryLayout.setVisibility(View.GONE);
								noNetLayout.setVisibility(View.GONE);
								noContentLayout.setVisibility(View.VISIBLE);
								resultListView.setVisibility(View.GONE);
							}
						}else {
							historySearchLayout.setVisibility(View.GONE);
							noHistoryLayout.setVisibility(View.GONE);
							noNetLayout.setVisibility(View.GONE);
							noContentLayout.setVisibility(View.VISIBLE);
							resultListView.setVisibility(View.GONE);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
						}
					} catch (JSONException e) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						e.printStackTrace();
					}					
				}
			});
		}
	}
	/**search for the data of film list**/
	public void SetFilmListData(String search_content,boolean tag){
		this.searchContent = search_content;
		if (tag) {
			if (loadingDialog != null) {
				loadingDialog.show();
			}
			lastId = "0";
			if (footerView != null) {
				footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
			}
			// The sheet list is emptied only on a fresh search; page loads append to it.
			sheetList = new ArrayList<VideoSheet>();
		}
		
		User2 current_user = DongManApplication.currentUser;
		String Luid ="";
		if (current_user !=null) {
			Luid = current_user.getUid();			
		}
		if (!NetworkUtil.dataConnected(activity)) {
			if (activity != null) {
				ToastUtil.makeText(activity, "无法连接网络！", Toast.LENGTH_LONG).show();
			}
			if (historySearchLayout != null) {
				historySearchLayout.setVisibility(View.GONE);
			}
			noHistoryLayout.setVisibility(View.GONE);
			noContentLayout.setVisibility(View.GONE);
			noNetLayout.setVisibility(View.VISIBLE);
			resultListView.setVisibility(View.GONE);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}else {
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			String temp_url = AppConstants2.SEARCH_MODULE_API_URL;
			RequestParams rp = new RequestParams();
			rp.put("Luid", Luid);
			rp.put("word", search_content);
			rp.put("tab", "4");
			rp.put("limit", "10");
			rp.put("last_id", lastId);
			asyncHttp.get(temp_url, rp, new TextResponseHandler(){

				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						if (response !=null && response.length()!=0) {
							JSONObject obj = new JSONObject(response);
							if (obj != null && obj.length() >0) {
								JSONArray array = obj.getJSONArray("list");
								if (array != null && array.length() >0) {
									ArrayList<VideoSheet> list = new ArrayList<VideoSheet>();
									for (int i = 0; i < array.length(); i++) {
										JSONObject array_obj = array.getJSONObject(i);
										if (array_obj != null && array_obj.length() >0) {
											VideoSheet item = new VideoSheet();
											item.setId(array_obj.optString("id"));
											item.setName(array_obj.optString("name"));
											item.setCover(array_obj.optString("cover"));
											item.setIntro(array_obj.optString("intro"));
											list.add(item);
										}
									}
									// have_next is read with getBoolean and last_id with
									// getString, so a missing key throws JSONException. The catch
									// then only dismisses the dialog. The boolean is mapped onto
									// the shared "1"/"0" string.
									boolean hasNext = obj.getBoolean("have_next");
									if (hasNext) {
										haveNext = "1";
									}else {
										haveNext = "0";
									}
									lastId = obj.getString("last_id");
									if (sheetList !=null && sheetList.size() !=0) {
										sheetList.addAll(list);
									}else {
										sheetList = list;
									}
									
									historySearchLayout.setVisibility(View.GONE);
									noHistoryLayout.setVisibility(View.GONE);
									noNetLayout.setVisibility(View.GONE);
									noContentLayout.setVisibility(View.GONE);
									resultListView.setVisibility(View.VISIBLE);
									sheetAdapter.setData(sheetList);
									resultListView.onRefreshComplete();
									if("1".equals(haveNext)){
										footerView.setVisibility(View.GONE);
									}else{
										footerView.setVisibility(View.VISIBLE);
										footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
										((TextView)footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
										footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);
									}
									if (loadingDialog != null) {
										loadingDialog.dismiss();
									}
									
									if (historyList.size() >= 50 && !historyList.contains(search_content)) {
										//keep the history at most 50 entries
										delete_history_search(historyList.size()-1);
									}
									saveHistory(TAB_FILM_LIST, search_content);									
									
								}else {
									historySearchLayout.setVisibility(View.GONE);
									noHistoryLayout.setVisibility(View.GONE);
									noNetLayout.setVisibility(View.GONE);
									noContentLayout.setVisibility(View.VISIBLE);
									resultListView.setVisibility(View.GONE);
									if (loadingDialog != null) {
										loadingDialog.dismiss();
									}
								}
							}else {
								historySearchLayout.setVisibility(View.GONE);
								noHistoryLayout.setVisibility(View.GONE);
								noNetLayout.setVisibility(View.GONE);
								noContentLayout.setVisibility(View.VISIBLE);
								resultListView.setVisibility(View.GONE);
								if (loadingDialog != null) {
									loadingDialog.dismiss();
								}
							}
						}else {
							historySearchLayout.setVisibility(View.GONE);
							noHistoryLayout.setVisibility(View.GONE);
							noNetLayout.setVisibility(View.GONE);
							noContentLayout.setVisibility(View.VISIBLE);
							resultListView.setVisibility(View.GONE);
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
						}
					} catch (JSONException e) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						e.printStackTrace();
					}					
				}
			});
		}
	}
	
	
	/**
	 * Reruns the last word for this tab. The paged tabs get tag true, so paging starts over from
	 * the first page.
	 */
	View.OnClickListener cleanClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txt_clean:
				if (TAB_ANIMATION == searchType) {
					SetAnimationData(searchContent);
					
				}else if(TAB_PERSONAL == searchType){
					SetPersonalData(searchContent,true);
					
				}else if(TAB_GROUP == searchType){
					SetGroupChatData(searchContent,true);
				
				}else if(TAB_FILM_LIST == searchType){
					SetFilmListData(searchContent,true);
					
				}
				break;
			default:
				break;
			}

		}
	};
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		// One Intent is reused for every click. setClass replaces the target, but extras from
		// earlier clicks remain unless the same key is written again.
		Intent intent = new Intent();
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			if (TAB_ANIMATION == searchType) {
				// The click position is shifted by one before indexing the adapter, so the row at
				// position 1 maps to adapter item 0.
				VideoItem2 video_item = (VideoItem2) videoAdapter.getItem(position-1);
				intent.setClass(activity, VideoDetailActivity.class);
				intent.putExtra("id",video_item.getId());
				startActivity(intent);
			}else if(TAB_PERSONAL == searchType){
				User2 user =  (User2) userAdapter.getItem(position-1);
				// Opening a profile needs a login; without one the confirmation dialog is started.
				// flag 2 marks the viewer's own profile and 1 another user's.
				if(DongManApplication.currentUser!=null){
					if(user!=null){
						intent.setClass(activity, PersonalActivity.class);
						if(user.getUid().equals(DongManApplication.currentUser.getUid())){
							intent.putExtra("flag", 2);
						}else {
							intent.putExtra("flag", 1);
						}
						intent.putExtra("uid", user.getUid());
						startActivity(intent);
					}
				}else{
					confirmLogin();
				}
			}else if(TAB_GROUP == searchType){
				GroupInfo group_info = (GroupInfo) groupAdapter.getItem(position-1);
				// Membership alone is not enough: an hx_id of "0" also sends the user to the
				// not-joined detail screen.
				if(group_info.isIs_in_group()&&!group_info.getHx_id().equals("0")){
					//已经在群内
					intent.setClass(activity, GroupManageActivity.class);
					intent.putExtra("from_group_fragment", true);
					intent.putExtra("our_group_id", group_info.getGroup_id());
					intent.putExtra("hx_group_id", group_info.getHx_id());
					startActivity(intent);
				}else{
					intent.setClass(activity, GroupDetailNotIn.class);
					intent.putExtra("our_group_id", group_info.getGroup_id());
					intent.putExtra("title", group_info.getName());
					startActivity(intent);
				}
			}else if(TAB_FILM_LIST == searchType){
				VideoSheet item = (VideoSheet) sheetAdapter.getItem(position-1);
				intent.setClass(activity, PianDanDetailActivity.class);
				intent.putExtra("sheet_id",item.getId());
				startActivity(intent);				
			}
					
		}
	};
	
	/**
	 * The dialog's answer comes back through onActivityResult under REQUEST_LOGIN.
	 */
	public void confirmLogin(){
		Intent intent = new Intent();
		intent.setClass(activity, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您还没有登录哦~请先登录…");
		intent.putExtra("title", "登录提示");
		intent.putExtra("commit", "立即登录");
		intent.putExtra("cancel", "我再看看");
		startActivityForResult(intent, REQUEST_LOGIN);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code RESULT_CONFIRM for REQUEST_LOGIN opens the login screen. Any other answer leaves
		// the user on this page.
		if (requestCode == REQUEST_LOGIN && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
			Intent intent = new Intent();
			intent.setClass(activity, LoginActivity.class);
			startActivity(intent);
		}
	}
	
	
	/**history search layout**/
	AdapterView.OnItemClickListener historyItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tapped word reruns this tab's search as a fresh search (tag true for the paged
			// tabs). A successful search saves it again, and a word already stored keeps its
			// place.
			String content = (String) historyAdapter.getItem(position);
			if (TAB_ANIMATION == searchType) {
				SetAnimationData(content);
				
			}else if(TAB_PERSONAL == searchType){
				SetPersonalData(content,true);
				
			}else if(TAB_GROUP == searchType){
				SetGroupChatData(content,true);
				
			}else if(TAB_FILM_LIST == searchType){
				SetFilmListData(content,true);
				
			}
		}
		
	};
	View.OnClickListener clearHistoryClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The history layout's clear button and the one shown when there is no history share
			// this listener; the view id tells them apart.
			switch (v.getId()) {
			case R.id.search_clear_all_history:
				// clearHistory empties historyList, so the adapter is handed the now-empty list.
				clearHistory();
				historyAdapter.setData(historyList,searchType);
				historySearchLayout.setVisibility(View.GONE);
				noHistoryLayout.setVisibility(View.VISIBLE);
				
				ToastUtil.makeText(activity, "清除成功!!!", Toast.LENGTH_SHORT).show();
				break;
			case R.id.search_clear_no_history:
				ToastUtil.makeText(activity, "暂无搜索记录可清理!!!", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Removes one entry by index and rewrites the remaining entries and the count into the current
	 * tab's prefs. The index must be within the list, or remove throws.
	 */
	public void delete_history_search(int positon){
		if (historyList == null) {
			historyList = new ArrayList<String>();
		}
		historyList.remove(positon);
		SharedPreferences.Editor editor = null;
		if (TAB_ANIMATION == searchType) {
			editor = animationPrefs.edit();
			editor.putInt("animation_list", historyList.size());
			
		}else if(TAB_PERSONAL == searchType){
			editor = personalPrefs.edit();
			editor.putInt("personal_list", historyList.size());
			
		}else if(TAB_GROUP == searchType){
			editor = groupPrefs.edit();
			editor.putInt("group_list", historyList.size());
			
		}else if(TAB_FILM_LIST == searchType){
			editor = filmListPrefs.edit();
			editor.putInt("filmlist_list", historyList.size());
			
		}
		if (editor !=null) {
			// Entries are rewritten from index 0 so the keys stay dense after the removal.
			// Example: removing index 49 of 50 writes Status_0 to Status_48 and count 49. The old
			// Status_49 key stays, but reads stop at the count, so it is never read.
			for (int i = 0; i < historyList.size(); i++) {
				editor.remove("Status_" + i);
				editor.putString("Status_" + i, historyList.get(i));
			}
			editor.commit();
		}
		
		// When the list becomes empty, the empty-history layout replaces the history layout.
		historyAdapter.setData(historyList,searchType);
		if (historyList==null||historyList.size()==0) {
			historySearchLayout.setVisibility(View.GONE);
			noHistoryLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets the current tab's count to 0 and writes null over each Status_i key the list held, then
	 * empties the in-memory list. The list is cleared last because its size bounds the loop.
	 */
	private void clearHistory(){
		if (historyList == null) {
			historyList = new ArrayList<String>();
		}
		SharedPreferences.Editor editor = null;
		if (TAB_ANIMATION == searchType) {
			editor = animationPrefs.edit();
			editor.putInt("animation_list", 0);
			
		}else if(TAB_PERSONAL == searchType){
			editor = personalPrefs.edit();
			editor.putInt("personal_list", 0);
			
		}else if(TAB_GROUP == searchType){
			editor = groupPrefs.edit();
			editor.putInt("group_list", 0);
			
		}else if(TAB_FILM_LIST == searchType){
			editor = filmListPrefs.edit();
			editor.putInt("filmlist_list", 0);
			
		}
		if (editor !=null) {		
			for(int i=0;i<historyList.size();i++){
				editor.remove("Status_" + i);
				editor.putString("Status_" + i, null);
			}
			editor.commit();
		}
		
		historyList.clear();
	}
	
	/**
	 * The prefs file is picked by flag, not by searchType; each caller passes its own tab
	 * constant.
	 */
	private void saveHistory(int flag,String content){
		if (historyList == null) {
			historyList = new ArrayList<String>();
		}
		// A word already present is neither duplicated nor moved. Example: history [b, a] plus
		// search c gives [c, b, a], written as Status_0=c, Status_1=b, Status_2=a with count 3;
		// searching b again leaves the order unchanged.
		if(!historyList.contains(content)){
			historyList.add(0,content);
		}
		SharedPreferences.Editor editor = null;
		if (TAB_ANIMATION == flag) {
			editor = animationPrefs.edit();
			editor.putInt("animation_list", historyList.size());
			
		}else if(TAB_PERSONAL == flag){
			editor = personalPrefs.edit();
			editor.putInt("personal_list", historyList.size());
			
		}else if(TAB_GROUP == flag){
			editor = groupPrefs.edit();
			editor.putInt("group_list", historyList.size());
			
		}else if(TAB_FILM_LIST == flag){
			editor = filmListPrefs.edit();
			editor.putInt("filmlist_list", historyList.size());
			
		}
		if (editor !=null) {
			// Every entry is rewritten because inserting at the front shifts every index by one.
			for(int i=0;i<historyList.size();i++){
				editor.remove("Status_" + i);
				editor.putString("Status_" + i, historyList.get(i));
			}
			editor.commit();
		}
		
	}
	
	/**
	 * Rebuilds historyList from the tab's prefs file: it reads the count, then Status_0 up to
	 * count-1. A key missing from the file yields a null entry, since null is the default. The
	 * prefs field for flag must already be set.
	 */
	public void have_history_search(int flag){
		if (historyList == null) {
			historyList = new ArrayList<String>();
		}
		// Cleared first so a repeated call does not append a second copy.
		historyList.clear();
		
		if (TAB_ANIMATION == flag) {
			int size = animationPrefs.getInt("animation_list", 0);
			for (int i = 0; i < size; i++) {
				historyList.add(animationPrefs.getString("Status_" + i, null));
			}
		}else if(TAB_PERSONAL == flag){
			int size = personalPrefs.getInt("personal_list", 0);
			for (int i = 0; i < size; i++) {
				historyList.add(personalPrefs.getString("Status_" + i, null));
			}
			
		}else if(TAB_GROUP == flag){
			int size = groupPrefs.getInt("group_list", 0);
			for (int i = 0; i < size; i++) {
				historyList.add(groupPrefs.getString("Status_" + i, null));
			}
			
		}else if(TAB_FILM_LIST == flag){
			int size = filmListPrefs.getInt("filmlist_list", 0);
			for (int i = 0; i < size; i++) {
				historyList.add(filmListPrefs.getString("Status_" + i, null));
			}
			
		}
	}
	
}
