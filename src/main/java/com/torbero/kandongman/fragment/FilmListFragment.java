/*
 * Shows a user's video sheets as one list: original sheets come first and liked sheets after them.
 * The sheets are fetched from the server ten at a time by last_id, and the next page is appended
 * when the last row becomes visible. getData parses each page into originalItems and likeItems,
 * rebuilds allItems from them and hands it to FilmListAdapter together with the number of
 * originals, which marks where the list splits. In edit mode the checked rows, read from the
 * adapter's static checkedMap, are deleted in a chain: delete_selected_films removes originals on
 * the server, cancelLikedSheets then drops likes, and the local lists and the user's sheet count
 * are updated from what succeeded. All requests are asynchronous and share the selection fields
 * that get_selected_ids fills.
 */
package com.torbero.kandongman.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.User2;
import com.torbero.entity.VideoSheet;
import com.torbero.kandongman.BaseFragment;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.PianDanDetailActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.FilmListAdapter;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.Iterator;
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

public class FilmListFragment extends BaseFragment {
	private View rootView;
	private PullToRefreshListView listView;

    private FilmListAdapter adapter;
    private View footerView;
   /**
    * Static, so every instance shares it; it becomes true only after a page with rows is shown,
    * and false after the no-network or no-content outcomes.
    */
   public static boolean dataLoaded = false;
	private PersonalActivity activity;

	private LoadingDialog loadingDialog;

	private LinearLayout noNetLayout;
	private LinearLayout noContentLayout;

	/**
	 * Paging cursor: "0" asks for the first page, and each non-empty page replaces it with the
	 * server's last_id, which the next request sends back.
	 */
	private String lastId="0";

	/**
	 * Copied from have_next of the latest page; when false, reaching the end of the list only
	 * shows the end-of-list state and requests nothing.
	 */
	private boolean hasNext=false;

	// 防止加载更多时重复请求
	private boolean canLoadMore=true;

    /**
     * Rows in display order: all of originalItems followed by all of likeItems. It is rebuilt as a
     * new list after every page or deletion, and adapter positions index into it.
     */
    private List<VideoSheet> allItems;
    /**
     * Number of leading originals in allItems, passed to the adapter alongside it; set from
     * originalItems.size() each time allItems is rebuilt.
     */
    private int originalCount = 0;
    private boolean editMode = false;
    /**
     * Passed to the adapter with each setData; true for a reset load and false while appending a
     * further page.
     */
    private boolean isRefresh = true;
	private int selectedCount = 0;
	/**
	 * Comma-terminated id strings built by get_selected_ids, such as "5,9,"; selectedOriginalIds
	 * and selectedLikeIds become the id parameters of the two server calls.
	 */
	private String selectedIds = "",selectedOriginalIds = "",selectedLikeIds = "";
    private TextView cleanText;
    /**
     * Accumulated across pages; a refresh or clean_view swaps in empty lists so the next page
     * replaces the rows rather than adding to them.
     */
    private List<VideoSheet> originalItems;
    private List<VideoSheet> likeItems;


	/**
	 * Builds the view once and reuses it. On later calls the cached view is first detached from
	 * its old parent, because a View that already has a parent cannot be added to another.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity=(PersonalActivity) getActivity();

		loadingDialog=new LoadingDialog(activity,R.style.loading_dialog);
	
		if(rootView==null){
			rootView = inflater.inflate(R.layout.fragment_time_line, null);
			initViews(rootView);

			// The first load starts here only when the activity reports index 1, and it also
			// clears PersonalActivity.firstTimeLineLoad.
			if(activity!=null && 1==activity.getIndex()){
                getData(true);
				PersonalActivity.firstTimeLineLoad=false;
			}

		}else{
			ViewGroup parent = (ViewGroup) rootView.getParent();
			parent.removeView(rootView);
		}
        return rootView;
	}

	/**
	 * Wires up the list and its loading footer, plus the handlers for refresh, end of list, row
	 * clicks and the txt_clean view.
	 */
	private void initViews(View v){
		noNetLayout=(LinearLayout) v.findViewById(R.id.layout_no_net);
		cleanText = (TextView) v.findViewById(R.id.txt_clean);
		noContentLayout=(LinearLayout) v.findViewById(R.id.layout_no_content);

		listView = (PullToRefreshListView)v.findViewById(R.id.time_line_listview);
		footerView= LayoutInflater.from(activity).inflate(R.layout.refresh_footer_loading,null);
		footerView.setVisibility(View.GONE);
		// The footer is added as non-selectable and stays GONE until a load-more starts or the end
		// is reached.
		listView.getRefreshableView().addFooterView(footerView,null,false);

		adapter=new FilmListAdapter(activity,listView);
		listView.setAdapter(adapter);
		// Mode.DISABLED turns off the pull gestures at both ends of the list.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				listView.getChildAt(0).setVisibility(View.INVISIBLE);
				if(NetworkUtil.dataConnected(activity)){
					lastId="0";
					isRefresh = true;
					footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.VISIBLE);
                    originalItems = new ArrayList<>();
                   likeItems = new ArrayList<>();
                    getData(false);
				}else{
					listView.onRefreshComplete();
					if(activity!=null){
						ToastUtil.makeText(activity, "无法连接到网络！", Toast.LENGTH_SHORT).show();
					}
				}
				listView.onRefreshComplete();

			}
		});
	

		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if(NetworkUtil.dataConnected(activity)){
					if(hasNext){
						isRefresh=false;
						footerView.setVisibility(View.VISIBLE);
						if(canLoadMore){
							// Blocks further load-more requests until the request ends.
							canLoadMore=false;
                            getData(false);
						}
					}else{
						// No further pages: the footer is shown with its progress spinner hidden,
						// and a toast says everything is loaded.
						footerView.setVisibility(View.VISIBLE);
						listView.onRefreshComplete();
						footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
						((TextView)footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
						footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);
						if(activity!=null){
							ToastUtil.makeText(activity, "已加载全部~", Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					listView.onRefreshComplete();
				}
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					// The row's id, cast to int, indexes allItems; that sheet's id is sent to the
					// detail screen with request code 13.
					startActivityForResult(new Intent(activity, PianDanDetailActivity.class).putExtra("sheet_id", allItems.get((int) id).getId()), 13);
					String type = allItems.get((int) id).getSheet_type();
					if(activity!=null){
						// sheet_type "0" is a liked sheet and is counted under the like label;
						// every other type is counted under the original label.
						if("0".equals(type)){
							StatService.onEvent(activity, "count_of_sheet_like_original", "喜欢片单页面点击统计", 1);
						}else{
							StatService.onEvent(activity, "count_of_sheet_like_original", "原创片单页面点击统计", 1);
						}
					}
			}
		});

        cleanText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Reloads with the loading dialog, reusing the current lastId and lists.
                getData(true);
			}
		});
	}
	
	
	
	/**
	 * 向服务器请求数据
	 */
	public void getData(boolean showLoading){
		// showLoading only controls whether the dialog appears; the paths below dismiss it when
		// they finish.
		if (showLoading) {
			loadingDialog.show();
		}
		User2 current_user = DongManApplication.currentUser;
		// Without a logged-in user, currentUid keeps its previous value, which starts as an empty
		// string.
		if (current_user != null) {
			currentUid = current_user.getUid();
		}

		if(!NetworkUtil.dataConnected(activity)){
			if(activity!=null){
				ToastUtil.makeText(activity, "无法连接到网络！", Toast.LENGTH_SHORT).show();
			}
			noNetLayout.setVisibility(View.VISIBLE);
			noContentLayout.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			
			dataLoaded=false;
			
			loadingDialog.dismiss();
		}else{
			
			AsyncHttpClient asyncHttp=new AsyncHttpClient();
			
			String temp_url= AppConstants2.SHEET_LIST_BY_UID_API_URL;
			RequestParams rp = new RequestParams();
			// Luid is the logged-in user and uid is the profile whose sheets are listed; last_id
			// and limit page the results ten at a time.
			rp.put("Luid", currentUid);
			rp.put("uid", activity.getUid());
			rp.put("last_id", lastId);
			rp.put("limit", "10");
			asyncHttp.get(temp_url,rp, new TextResponseHandler(){

				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						if(response!=null && response.length()!=0){
							JSONObject obj=new JSONObject(response);
							if(obj!=null && obj.length()!=0){
								JSONArray array=obj.getJSONArray("list");
								if(array!=null && array.length()!=0){
                                    // The page is split by sheet_type: "0" rows go to like and "1"
                                    // rows to original, while rows of any other type and empty
                                    // objects are dropped.
                                    ArrayList<VideoSheet> original = new ArrayList<>();
                                    ArrayList<VideoSheet> like = new ArrayList<>();
									for(int i=0;i<array.length();i++){
										JSONObject arr_obj=array.getJSONObject(i);
										if(arr_obj!=null && arr_obj.length()>0){
											VideoSheet item=new VideoSheet();
											item.setId(arr_obj.optString("id"));
											item.setName(arr_obj.optString("name"));
											item.setCover(arr_obj.optString("cover"));
											item.setIntro(arr_obj.optString("intro"));
											item.setVideo_num(arr_obj.optString("video_num"));
											item.setOwner(arr_obj.optString("owner"));
											String sheet_type = arr_obj.optString("sheet_type");
											item.setSheet_type(sheet_type);
											if("0".equals(sheet_type)){
                                                like.add(item);
                                            }else if("1".equals(sheet_type)){
                                                original.add(item);
                                            }
										}
									}
									// have_next and last_id are read with getBoolean and
									// getString, so a page missing either one throws JSONException
									// and ends in the catch, which only dismisses the dialog.
									hasNext=obj.getBoolean("have_next");
									lastId=obj.getString("last_id");

                                    // A null or empty accumulated list is replaced by the page's
                                    // list; otherwise the page is appended. Example: likeItems
                                    // holds 4 and the page brings 3 likes, giving 7.
                                    if(likeItems==null || likeItems.size()==0){
                                        likeItems=like;
                                    }else{
                                        likeItems.addAll(like);
                                    }

                                    if(originalItems==null || originalItems.size()==0){
                                        originalItems=original;
                                    }else{
                                        originalItems.addAll(original);
                                    }

                                    // Originals go before likes, and originalCount must match
                                    // originalItems.size() for the adapter and get_selected_ids
                                    // to split the list correctly.
                                    allItems = new ArrayList<>();
									allItems.addAll(originalItems);
									allItems.addAll(likeItems);
									if(originalItems.size()==0){
										adapter.setData(allItems,0,editMode,isRefresh);
                                        originalCount = 0;
                                    }else{
                                        adapter.setData(allItems, originalItems.size(), editMode, isRefresh);
                                        originalCount = originalItems.size();
                                    }
									noNetLayout.setVisibility(View.GONE);
									noContentLayout.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
									dataLoaded=true;

									// With more pages the footer hides until the next load-more;
									// without them it stays visible with the spinner hidden to
									// mark the end.
									if(hasNext){
										footerView.setVisibility(View.GONE);
									}else{
										footerView.setVisibility(View.VISIBLE);
										footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
										((TextView)footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
										footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);
									}

									loadingDialog.dismiss();
									// Load-more is re-enabled here too.
									canLoadMore=true;
								}else if(!isRefresh && allItems!=null && allItems.size()>0){
									// An empty page during load-more keeps the rows already shown
									// and only hides the footer, whereas an empty page on refresh
									// or first load falls through to the no-content state.
									footerView.setVisibility(View.GONE);
									loadingDialog.dismiss();
								}else{
									noNetLayout.setVisibility(View.GONE);
									noContentLayout.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
									
									dataLoaded=false;
									
									loadingDialog.dismiss();
								}
							}else{
								noNetLayout.setVisibility(View.GONE);
								noContentLayout.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
								
								dataLoaded=false;
								
								loadingDialog.dismiss();
							}
						}else{
							noNetLayout.setVisibility(View.GONE);
							noContentLayout.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
							
							dataLoaded=false;
							
							loadingDialog.dismiss();
						}
					} catch (JSONException e) {
						loadingDialog.dismiss();
						e.printStackTrace();
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					canLoadMore=true;
				}
			});
		}
	}

    /**
     * Enters edit mode and redraws the same rows with editMode true.
     */
    public void set_ok(){
        editMode = true;
        adapter.setData(allItems,originalCount,editMode,isRefresh);
    }

    /**
     * Leaves edit mode and sets isRefresh so the adapter treats the redraw as a reset, then
     * redraws the same rows.
     */
    public void set_no(){
        isRefresh = true;
        editMode = false;
        adapter.setData(allItems, originalCount, editMode, isRefresh);
    }

    private String likeIdBuffer = "",cachedUid = "",currentUid = "";
	/**
	 * Rebuilds every selection field from scratch and returns the combined id string. A checked
	 * position below originalItems.size() is an original, because allItems lists originals first.
	 * Example: with originals of ids 5 and 7, one like of id 9, and positions 0 and 2 checked, the
	 * result is selectedOriginalIds "5,", selectedLikeIds "9,", selectedIds "5,9," and
	 * selectedCount 2.
	 */
	public String get_selected_ids(){
		likeIdBuffer = "";
		selectedIds = "";
		selectedCount = 0;
        selectedOriginalIds = "";
        selectedLikeIds = "";
		for (int positon : FilmListAdapter.checkedMap.keySet()) {
			// Positions in the map refer to allItems; only entries marked true are collected.
			if(FilmListAdapter.checkedMap.get(positon)) {
				String delete_id = allItems.get(positon).getId().toString().trim();
                //原创片单不为空
                if(originalItems != null && originalItems.size()>0){
                    if(positon<originalItems.size()) {
                        if(!containsId(selectedOriginalIds, delete_id)) {
                            selectedOriginalIds += delete_id + ",";
                        }
                    }else{//仅喜欢，或者喜欢和原创混合
                        if(!containsId(selectedLikeIds, delete_id)) {
                            selectedLikeIds += delete_id + ",";
                        }
                    }

                }else{//原创为空
                    if(!containsId(selectedLikeIds, delete_id)) {
                        selectedLikeIds += delete_id + ",";
                    }
                }
                // Matching whole ids in the joined string keeps each id from being counted twice.
                if(!containsId(selectedIds, delete_id)) {
                    selectedIds += delete_id + ",";
                    selectedCount++;
                }
			}
		}

		//喜欢片单不为空
		if(likeItems != null && likeItems.size()>0){
			// A liked sheet whose id is already among the selected originals has its id appended
			// to selectedLikeIds with a separator and is counted again in selectedCount.
			for(int i=0;i<likeItems.size();i++){
				String like_id = likeItems.get(i).getId();
				if(selectedOriginalIds != null && containsId(selectedOriginalIds, like_id)){
					likeIdBuffer += like_id + ",";
					selectedCount++;
				}
			}

			selectedLikeIds += likeIdBuffer;
		}

		return selectedIds;
	}

	/**
	 * Starts the deletion chain. It refreshes the selection fields and sends selectedOriginalIds
	 * to the delete endpoint; on the reply it either finishes locally or hands on to
	 * cancelLikedSheets when likes are also selected.
	 */
	public void delete_selected_films() {

		get_selected_ids();
		User2 current_user = DongManApplication.currentUser;
		if (current_user != null) {
			currentUid = current_user.getUid();
		}
		loadingDialog.show();
		if (!NetworkUtil.dataConnected(activity)) {
			if(activity!=null){
				ToastUtil.makeText(activity, "无法连接到网络！", Toast.LENGTH_SHORT).show();
			}
			loadingDialog.dismiss();
		} else {
			AsyncHttpClient asyncHttp=new AsyncHttpClient();

			String temp_url= AppConstants2.DEL_VIDEO_SHEET_API_URL;
			RequestParams rp = new RequestParams();
			rp.put("Luid", currentUid);
			// Sent even when no original is selected, in which case the id is an empty string.
			rp.put("id", selectedOriginalIds);
			asyncHttp.get(temp_url,rp, new TextResponseHandler(){

				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						if(response!=null && response.length()!=0){
							JSONObject obj=new JSONObject(response);

							// A flag of 1 means the originals were deleted.
							if(1 == obj.optInt("flag")){

								if(selectedLikeIds != null && !"".equals(selectedLikeIds) && selectedLikeIds.length() >0){
									cancelLikedSheets();

								}else{
                                    //更新列表
									removeSelectedItems(selectedOriginalIds,originalItems);

                                    editMode = false;
                                    isRefresh = true;
                                    allItems = new ArrayList<>();
                                    if(originalItems!=null && originalItems.size()>0){
										originalCount = originalItems.size();
										allItems.addAll(originalItems);
									}else{
										originalCount = 0;
									}
                                    allItems.addAll(likeItems);
                                    adapter.setData(allItems, originalCount, editMode, isRefresh);

									if(activity!=null){
										ToastUtil.makeText(activity,""+obj.optString("msg"),Toast.LENGTH_SHORT).show();
									}

                                    loadingDialog.dismiss();

									// Lowers the cached sheet count by selectedCount, reading a
									// null or empty count as 0. Example: "12" with 3 selected
									// becomes "9". parseInt throws NumberFormatException for a
									// non-numeric count.
									if (DongManApplication.currentUser != null){
										String sheet_str_num = DongManApplication.currentUser.getSheet_num();
										if(sheet_str_num==null || "".equals(sheet_str_num)){
											sheet_str_num = "0";
										}
										int sheet_num = Integer.parseInt(sheet_str_num);

										DongManApplication.getInstance().updataSheetNum("" + (sheet_num - selectedCount));
									}
								}
							}else{
								if(selectedLikeIds != null && !"".equals(selectedLikeIds) && selectedLikeIds.length() >0){
									// The originals stay on the server, so their count is taken
									// out of selectedCount and selectedOriginalIds is cleared;
									// cancelLikedSheets then treats the call as a likes-only
									// removal. Example: selectedCount 3 with "5,7," becomes 1.
									selectedCount -= countIds(selectedOriginalIds);
									selectedOriginalIds = "";
									cancelLikedSheets();

								}else{
									ToastUtil.makeText(activity,""+obj.optString("msg"),Toast.LENGTH_SHORT).show();

									loadingDialog.dismiss();
								}
							}
						}else{
							loadingDialog.dismiss();
						}
					} catch (JSONException e) {
						loadingDialog.dismiss();
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * 取消喜欢的片单的点赞
	 */
	private void cancelLikedSheets(){
		// Sends selectedLikeIds to the cancel-like endpoint. Which branch runs afterwards depends
		// on whether selectedOriginalIds is still non-empty, that is, whether the originals were
		// deleted.
		User2 current_user = DongManApplication.currentUser;
		if (current_user != null) {
			currentUid = current_user.getUid();
		}
		if(!NetworkUtil.dataConnected(activity)){
			if(activity!=null){
				ToastUtil.makeText(activity, "无法连接到网络！", Toast.LENGTH_SHORT).show();
			}
			loadingDialog.dismiss();
		}else{

			AsyncHttpClient asyncHttp=new AsyncHttpClient();

			String temp_url= AppConstants2.CANCEL_LIKE_SHEETS_API_URL;
			RequestParams rp = new RequestParams();
			rp.put("Luid", currentUid);
			rp.put("id", selectedLikeIds);
			asyncHttp.get(temp_url,rp, new TextResponseHandler(){

				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						if(response!=null && response.length()!=0){
							JSONObject obj=new JSONObject(response);

							if(1 == obj.optInt("flag")){
								//删除成功
								if(activity!=null){
									ToastUtil.makeText(activity,""+obj.optString("msg"),Toast.LENGTH_SHORT).show();
								}
								// The originals were deleted as well, so both lists are trimmed
								// together.
								if(selectedOriginalIds != null && selectedOriginalIds.length()>0){
									applyDeletionLocally();
								}else{
									removeSelectedItems(selectedLikeIds,likeItems);

									editMode = false;
									isRefresh = true;
									allItems = new ArrayList<>();
									if(originalItems!=null && originalItems.size()>0){
										originalCount = originalItems.size();
										allItems.addAll(originalItems);
									}else{
										originalCount = 0;
									}
									allItems.addAll(likeItems);
									adapter.setData(allItems, originalCount, editMode, isRefresh);

									if (DongManApplication.currentUser != null){
										String sheet_str_num = DongManApplication.currentUser.getSheet_num();
										if(sheet_str_num==null || "".equals(sheet_str_num)){
											sheet_str_num = "0";
										}
										int sheet_num = Integer.parseInt(sheet_str_num);

										DongManApplication.getInstance().updataSheetNum("" + (sheet_num - selectedCount));
									}
								}

							}else{
								//删除失败
								if(activity!=null){
									ToastUtil.makeText(activity,""+obj.optString("msg"),Toast.LENGTH_SHORT).show();
								}
								// The likes could not be cancelled but the originals were deleted.
								// The likes are cleared from the selection and the count is reset
								// to the originals alone, so only those rows leave the list and
								// the sheet count drops by that many.
								if(selectedOriginalIds != null && selectedOriginalIds.length()>0){
									selectedLikeIds = "";
									selectedCount = countIds(selectedOriginalIds);
									applyDeletionLocally();
								}
							}
							// Dismisses the dialog for every parsed reply, including paths that
							// have already dismissed it.
							loadingDialog.dismiss();

						}else{
							loadingDialog.dismiss();
						}
					} catch (JSONException e) {
						loadingDialog.dismiss();
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Runs after the originals were deleted on the server, so it removes deleted originals and unliked sheets
	 * from the local lists, then rebuilds allItems in the same originals-then-likes order.
	 */
	private void applyDeletionLocally() {
		// Relies on selectedOriginalIds and selectedLikeIds from the same get_selected_ids run; an
		// empty string removes nothing.
		removeSelectedItems(selectedOriginalIds, originalItems);
		removeSelectedItems(selectedLikeIds,likeItems);

		editMode = false;
		allItems = new ArrayList<>();
		if(originalItems!=null && originalItems.size()>0){
			originalCount = originalItems.size();
			allItems.addAll(originalItems);
		}else{
			originalCount = 0;
		}
		allItems.addAll(likeItems);
		// isRefresh is passed on unchanged here, whereas the other post-deletion paths set it to
		// true first.
		adapter.setData(allItems, originalCount, editMode, isRefresh);

		if (DongManApplication.currentUser != null){
			String sheet_str_num = DongManApplication.currentUser.getSheet_num();
			if(sheet_str_num==null || "".equals(sheet_str_num)){
				sheet_str_num = "0";
			}
			int sheet_num = Integer.parseInt(sheet_str_num);

			DongManApplication.getInstance().updataSheetNum("" + (sheet_num - selectedCount));
		}
	}

	/**
	 * Rows are matched against the given comma-terminated id string, one whole id at a time. The
	 * iterator's remove is used so the list can shrink while it is being walked.
	 */
	private void removeSelectedItems(String ids,List<VideoSheet> list) {
		if(list!=null && list.size()>0){
			Iterator<VideoSheet> it = list.iterator();
			while(it.hasNext()) {
				VideoSheet x = it.next();
				if(ids!=null && containsId(ids, x.getId())) {
					it.remove();
				}
			}
		}
	}

	private boolean containsId(String ids, String id) {
		// Prefixing a comma and matching ",id," finds only whole ids in a comma-terminated list.
		// Example: "12,34," becomes ",12,34,", which contains ",34," but not ",3,", so id 3 does
		// not match 34.
		return ("," + ids).contains("," + id + ",");
	}

	private int countIds(String ids) {
		// split drops the trailing empty piece, so "5,7," counts 2; null or empty counts 0.
		return (ids == null || ids.length() == 0) ? 0 : ids.split(",").length;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// checkedMap is static, so clearing and nulling it here keeps this fragment's selections
		// from outliving it.
		if(FilmListAdapter.checkedMap != null){
			FilmListAdapter.checkedMap.clear();
			FilmListAdapter.checkedMap = null;
		}

	}

    /**
     * Resets paging and both lists, then reloads page one without the dialog so the new result
     * replaces the current rows.
     */
    public void clean_view(){
        lastId="0";
        isRefresh = true;
        originalItems = new ArrayList<>();
        likeItems = new ArrayList<>();
        getData(false);
    }

}
