/*
 * Loads a group's members from a server, sorts them into three inactivity buckets, shows one
 * bucket in a checkable list and posts the checked ids to a delete endpoint. onCreateView inflates
 * the layout once and then runs initViews, bindListeners and loadMembers in that order, because
 * the listeners and the load use the views found first. One click listener drives two overlays,
 * the bucket picker and the clear confirmation. selectedType ties together the label, the list
 * given to the adapter, and the bucket that collectSelectedIds and refreshAfterClear index into.
 * onBackPressed closes an open overlay before it finishes the activity.
 */
package com.torbero.kandongman.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.entity.GroupMember;
import com.torbero.entity.User2;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupObjectActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.GroupMemberClearAdapter;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class GroupMemberClearFragment extends BackHandledFragment{
	/**
	 * Cached across view re-creation, so the layout is inflated and the members are loaded only
	 * the first time.
	 */
	private View rootView=null;
	/** 点击后关闭类型选择浮层 */
	private View dismissView;
	/** 要清理的成员类型选择浮层,类型分10,15,30天 */
	private LinearLayout confirmTypeLayout;
	/** 10天不活跃类型选项 */
	private TextView typeOneText;
	/** 显示当前类型及人数,点击弹出类型选择浮层 */
	private TextView lastStateText;
	private TextView typeTwoText;
	private TextView typeThreeText;
	private TextView cancelTypeText;
	/** 将选中的成员们从列表中移除 */
	private LinearLayout clearLayout;
	/** 清理成员请点确认的那个对话栏 */
	private RelativeLayout confirmClearLayout;
	/** 成员列表 */
	private ListView memberListView;
	private Button cancelClearButton;
	private Button commitClearButton;
	/** 接口返回的10,15,30天未活跃成员的数据列表 */
	private List<GroupMember> inactiveTenDays = new ArrayList<GroupMember>();
	/**
	 * Like inactiveTenDays, replaced by a new list on each successful load, so the adapter and
	 * inactiveLists must be pointed at the new instances.
	 */
	private List<GroupMember> inactiveFifteenDays = new ArrayList<GroupMember>();
	private List<GroupMember> inactiveThirtyDays = new ArrayList<GroupMember>();
	/** 接口返回的所有成员 */
	private List<GroupMember> allMembers;
	/** 3个列表的数组,下标与类型对应 */
	private List[] inactiveLists = new List[3];
	/** 群成员清理的列表adapter */
	private GroupMemberClearAdapter memberAdapter;
	private GroupObjectActivity activity;
	private LoadingDialog loadingDialog;
	private String groupKey;
	/**当前选中的为0,1,2,默认是0. */
	private int selectedType=0;
	/** 要删除的成员的id字符串,以逗号分隔 */
	private String selectedIdsText="";
	/** 要删除的成员id的集合 */
	private List<String> selectedIds;
	/** 标识类型选择浮层是否显示 */
	private boolean lastStateVisible=false;
	/** 用于标识清理群成员确认弹窗是否正在显示 */
	private boolean clearConfirmShown = false;
	/** 用于标识成员是否为空 */
	private boolean hasMembers = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be a GroupObjectActivity; its getId() value is put into both request URLs.
		activity = (GroupObjectActivity) getActivity();
		loadingDialog = new LoadingDialog(activity,R.style.loading_dialog);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_group_clear,null);
		    initViews(rootView);
			bindListeners();
			loadMembers();
		}else {
			// A view can have only one parent, so the cached view is detached from its old
			// container before it is returned; adding it again while it is still attached would
			// throw IllegalStateException.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	private void initViews(View view){
		dismissView = view.findViewById(R.id.view_state_dimiss);
		confirmTypeLayout = (LinearLayout) view.findViewById(R.id.layout_confirm_type);
		typeOneText = (TextView) view.findViewById(R.id.type_one);
		typeTwoText = (TextView) view.findViewById(R.id.type_two);
		typeThreeText = (TextView) view.findViewById(R.id.type_three);
		cancelTypeText = (TextView) view.findViewById(R.id.type_cancle);
		memberListView = (ListView) view.findViewById(R.id.group_listView);
		clearLayout = (LinearLayout) view.findViewById(R.id.ll_group_clear);
		confirmClearLayout = (RelativeLayout) view.findViewById(R.id.layout_confirm_clear);
		cancelClearButton = (Button) view.findViewById(R.id.bt_clear_cancel);
		commitClearButton = (Button) view.findViewById(R.id.bt_clear_commit);
		lastStateText = (TextView) view.findViewById(R.id.group_member_last_state);
		// Besides the list view, the adapter also receives this fragment.
		memberAdapter = new GroupMemberClearAdapter(activity, memberListView, this);
		memberListView.setAdapter(memberAdapter);
	}
	
	private void bindListeners(){
		typeOneText.setOnClickListener(clickListener);
		typeTwoText.setOnClickListener(clickListener);
		typeThreeText.setOnClickListener(clickListener);
		cancelTypeText.setOnClickListener(clickListener);
		clearLayout.setOnClickListener(clickListener);
		lastStateText.setOnClickListener(clickListener);
		cancelClearButton.setOnClickListener(clickListener);
		commitClearButton.setOnClickListener(clickListener);
		dismissView.setOnClickListener(clickListener);
	}
	
	private void loadMembers(){
		User2 current_user = DongManApplication.currentUser;
		String Luid = "";
		if (current_user != null) {
			Luid = current_user.getUid();
		}
		// The dialog is shown before the connectivity check, so each branch below must dismiss it.
		loadingDialog.show();
		if (!NetworkUtil.dataConnected(activity)) {
			if (activity != null) {
				ToastUtil.makeText(activity, "无法连接到网络！", Toast.LENGTH_LONG).show();
			}
			loadingDialog.dismiss();
		}else {
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			// With no current user, uid and Luid are both sent as empty values.
			String url = AppConstants2.GROUP_USER_SIMPLE_LIST_API_URL+activity.getId()+"&uid="+Luid+"&Luid="+Luid;
			asyncHttp.get(url, new TextResponseHandler() {
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						if (response!= null && response.length() != 0) {
							JSONObject json = new JSONObject(response);
							if (json!= null && !"".equals(json)) {
								// getJSONArray throws when "members" is absent. That case goes to
								// the catch below, which closes the dialog and sets hasMembers
								// false.
								JSONArray member_arr = json.getJSONArray("members");
								if (member_arr != null && member_arr.length() != 0) {
									inactiveTenDays = new ArrayList<GroupMember>();
									inactiveFifteenDays = new ArrayList<GroupMember>();
									inactiveThirtyDays = new ArrayList<GroupMember>();
									allMembers = new ArrayList<GroupMember>();
									/** 将选择的角标和列表对应的数组 **/
									inactiveLists[0] = inactiveTenDays;
									inactiveLists[1] = inactiveFifteenDays;
									inactiveLists[2] = inactiveThirtyDays;
									for (int i = 0; i < member_arr.length(); i++) {
										JSONObject member_obj = member_arr.getJSONObject(i);
										// Null or empty entries are skipped and appear in no list.
										if(member_obj!=null&&member_obj.length()>0) {
											GroupMember member = new GroupMember();
											member.setId(member_obj.optString("id"));
											member.setNickname(member_obj.optString("nickname"));
											member.setHead_pic(member_obj.optString("head_pic"));
											member.setSex(member_obj.optString("sex"));
											member.setSuperscript(member_obj.optString("superscript"));
											member.setLast_time(member_obj.optString("last_time"));
											member.setUser_level_group(member_obj.optString("user_level_group"));
											member.setUser_levle_group_tip(member_obj.optString("user_level_group_tip"));
											member.setBan(member_obj.optBoolean("isBan"));
	
											String type = member_obj.optString("user_last_time_type");
											member.setUser_last_time_type(type);
											// The server type decides the bucket: "1" goes to ten
											// days, "2" to fifteen and "3" to thirty. For example,
											// a member with "2" goes into inactiveFifteenDays and
											// allMembers. Any other value leaves the member only
											// in allMembers.
											if ("1".equals(type)) {
												inactiveTenDays.add(member);
											}else if ("2".equals(type)) {
												inactiveFifteenDays.add(member);
											}else if ("3".equals(type)) {
												inactiveThirtyDays.add(member);
											}
											allMembers.add(member);
										}
									}
									// The first display is the ten-day bucket, which matches the
									// default selectedType of 0.
									lastStateText.setText("10天不活跃成员("+inactiveTenDays.size()+")");
									memberAdapter.setData(inactiveTenDays);
									loadingDialog.dismiss();
								} else {//无成员
								// hasMembers turns false on an empty response, an empty members
								// array, a parse error or a failed request. The clear button checks it before collecting ids.
								hasMembers = false;
								loadingDialog.dismiss();
							}
							} else {//无成员
								hasMembers = false;
								loadingDialog.dismiss();
							}
						} else {//无成员
						hasMembers = false;
						loadingDialog.dismiss();
					}
					} catch (JSONException e) {
						hasMembers = false;
						loadingDialog.dismiss();
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					hasMembers = false;
					loadingDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Rebuilds selectedIds and selectedIdsText from scratch using the adapter's static checkedMap.
	 * Its keys are row positions in the list currently shown, so they are used as indexes into the
	 * bucket for selectedType. For example, a map {0:true, 2:false, 3:true} over ten-day ids a, b,
	 * c, d yields [a, d] and "a,d,", in the map's key order.
	 */
	private void collectSelectedIds(){
		selectedIdsText = "";
		Map<Integer, Boolean> map = GroupMemberClearAdapter.checkedMap;
		selectedIds = new ArrayList<String>();
		//每次操作都默认选择的是当前的分组,这里只需要判断当前的是哪一组的.
		if (selectedType == 0) {
			for (int positon : map.keySet()) {
				if (map.get(positon)) {
					String id = inactiveTenDays.get(positon).getId().toString().trim();
					selectedIds.add(id);
					selectedIdsText += id + ",";
				}
			}
		}else if (1 == selectedType) {
			for (int positon : map.keySet()) {
				if (map.get(positon)) {
					String id = inactiveFifteenDays.get(positon).getId().toString().trim();
					selectedIds.add(id);
					selectedIdsText += id + ",";
				}
			}
		}else if (2 == selectedType) {
			for (int positon : map.keySet()) {
				if (map.get(positon)) {
					String id = inactiveThirtyDays.get(positon).getId().toString().trim();
					selectedIds.add(id);
					selectedIdsText += id + ",";
				}
			}
		}
	}

	/** 移除当前列表中的那些已经选中的人,当前操作成功之后再执行 */
	private void removeSelectedMembers(List<GroupMember> list){

		if (list == null || list.size() == 0) {
			return;
		}
		//移除当前列表中的那些已经选中的人
		Iterator<GroupMember> iterator = list.iterator();
		while (iterator.hasNext()) {
			GroupMember member = iterator.next();
			if (selectedIds != null) {
				if (selectedIds.contains(member.getId())) {
					iterator.remove();
				}
			}
		}
	}

	/** 清理成功后刷新列表 */
	private void refreshAfterClear(){
		//移除当前列表中的那些已经选中的人
		switch (selectedType) {
			case 0:
				removeSelectedMembers(inactiveTenDays);
				memberAdapter.setData(inactiveTenDays);
				break;

			case 1:
				removeSelectedMembers(inactiveFifteenDays);
				memberAdapter.setData(inactiveFifteenDays);
				break;
			case 2:
				removeSelectedMembers(inactiveThirtyDays);
				memberAdapter.setData(inactiveThirtyDays);
				break;
			default:
				break;
		}
	}

	/**
	 * Sends the comma-joined ids from collectSelectedIds together with the group id, so it depends
	 * on a collect made for the same selectedType.
	 */
	private void commitClear(){
		String temp_url = "";
		User2 current_user = DongManApplication.currentUser;
		String user_id = "";
		if (current_user != null) {
			user_id = current_user.getUid();
		}
		loadingDialog.show();
		if (!NetworkUtil.dataConnected(activity)) {
			if (activity != null) {
				ToastUtil.makeText(activity, "无法连接到网络！", Toast.LENGTH_LONG).show();
			}
			loadingDialog.dismiss();
		}else {
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			temp_url = AppConstants2.DEL_MEMBERS_API_URL + selectedIdsText +"&group="+activity.getId();
			RequestParams params = new RequestParams();

			asyncHttp.post(temp_url, new TextResponseHandler(){
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						if (response != null && response.length() != 0) {
							JSONObject obj = new JSONObject(response);
							// A flag of 1 means the server accepted the delete. The server's msg
							// is shown in both cases, but the list is pruned only on success.
							if (1 == obj.optInt("flag")) {//执行成功
								if (activity != null) {
									ToastUtil.makeText(activity, ""+obj.optString("msg"), Toast.LENGTH_SHORT).show();
								}
								refreshAfterClear();
							}else {//执行失败
								if (activity != null) {
									ToastUtil.makeText(activity, ""+obj.optString("msg"), Toast.LENGTH_SHORT).show();
								}
							}
							// Each path of onSuccess dismisses the dialog, including the JSON
							// parse error in the catch.
							loadingDialog.dismiss();
						}else {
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
	 * 点击事件处理
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The ids are collected before the emptiness check. The inner break leaves the switch
			// with the confirmation still hidden when nothing is checked.
			case R.id.ll_group_clear:
				if(hasMembers){
					collectSelectedIds();
					if (selectedIdsText == null || "".equals(selectedIdsText)) {
						if (activity != null) {
							ToastUtil.makeText(activity, "请选择要清理的成员!!!", Toast.LENGTH_SHORT).show();
						}
						break;
					}
					confirmClearLayout.setVisibility(View.VISIBLE);
					clearConfirmShown = true;
				} else {
					if (activity != null) {
						ToastUtil.makeText(activity, "您没有成员可清理!!!", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.type_cancle:
				confirmTypeLayout.setVisibility(View.GONE);
				lastStateVisible =false;
				break;
			case R.id.bt_clear_cancel:
				confirmClearLayout.setVisibility(View.GONE);
				clearConfirmShown = false;
				break;
			case R.id.bt_clear_commit:
				// The confirmation is hidden before the request starts, so a second tap on the
				// commit button cannot reach it.
				confirmClearLayout.setVisibility(View.GONE);
				clearConfirmShown = false;
				commitClear();
				break;
			case R.id.group_member_last_state:
				confirmTypeLayout.setVisibility(View.VISIBLE);
				lastStateVisible =true;
				break;
			case R.id.view_state_dimiss:
				confirmTypeLayout.setVisibility(View.GONE);
				lastStateVisible =false;
				break;
			case R.id.type_one:
				// selectedType is set before setData, so a later collectSelectedIds indexes into
				// the same list the adapter now shows. The dialog is shown and dismissed in the
				// same call because no loading happens here.
				selectedType = 0;
				loadingDialog.show();
				confirmTypeLayout.setVisibility(View.GONE);
				lastStateText.setText("10天不活跃成员("+inactiveTenDays.size()+")");
				memberAdapter.setData(inactiveTenDays);
				loadingDialog.dismiss();
				lastStateVisible =false;
				// Logs the chosen day count as the event label, with a count of one.
				StatService.onEvent(activity, "count_of_clear_member_type", "10", 1);
				break;
			case R.id.type_two:
				selectedType = 1;
				loadingDialog.show();
				confirmTypeLayout.setVisibility(View.GONE);
				lastStateText.setText("15天不活跃成员("+inactiveFifteenDays.size()+")");
				memberAdapter.setData(inactiveFifteenDays);
				loadingDialog.dismiss();
				lastStateVisible =false;
				StatService.onEvent(activity, "count_of_clear_member_type", "15", 1);
				break;
			case R.id.type_three:
				selectedType = 2;
				loadingDialog.show();
				confirmTypeLayout.setVisibility(View.GONE);
				lastStateText.setText("30天不活跃成员("+inactiveThirtyDays.size()+")");
				memberAdapter.setData(inactiveThirtyDays);
				loadingDialog.dismiss();
				lastStateVisible =false;
				StatService.onEvent(activity, "count_of_clear_member_type", "30", 1);
				break;
			default:
				break;
			}
		}
	};

	/**处理fragment内部的返回监听*/
	@Override
	public boolean onBackPressed() {
		// The first back press closes whichever overlay is open, and a later press finishes the
		// activity. It returns true on both paths, so the press is always consumed here.
		if(lastStateVisible || clearConfirmShown){
			confirmTypeLayout.setVisibility(View.GONE);
			confirmClearLayout.setVisibility(View.GONE);
			lastStateVisible = false;
			clearConfirmShown = false;
		}else{
			activity.finish();
		}
		return true;
	}

	/**
	 * Updates the label with a caller-given count, taking the day count from selectedType. For
	 * example, selectedType 1 and num 4 give "15天不活跃成员(4)".
	 */
	public void select_num(int num) {
		lastStateText.setText(new String[]{"10", "15", "30"}[selectedType] + "天不活跃成员(" + num + ")");
	}
}
