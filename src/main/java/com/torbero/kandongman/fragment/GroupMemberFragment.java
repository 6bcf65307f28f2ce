/*
 * Shows a group's detail page: a header with the group's info, its owner and deputies, and a paged
 * list of members, plus a pop-up panel of management actions for the owner or deputies. initData
 * requests one page from the group info API. While lastId is empty, the response is treated as the
 * first page: groupInfo, owner, deputies and the role flags are rebuilt, two SharedPreferences
 * entries are written, and initTopView fills the header. Later pages only append members, and
 * lastId and hasNext from each response drive the load-more listener. The fragment casts its host
 * to GroupManageActivity, which supplies the chat id and receives the visibility calls.
 */
package com.torbero.kandongman.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.GroupInfo;
import com.torbero.entity.User2;
import com.torbero.kandongman.BaseFragment;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.GroupObjectActivity;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.GroupMemberAdapter;
import com.torbero.kandongman.group.ManageGroupMember;
import com.torbero.kandongman.group.NewGroupActivity;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GroupMemberFragment extends BaseFragment {

	/**
	 * Kept across onCreateView calls, so the inflated views and loaded data survive when the
	 * fragment's view is recreated.
	 */
	private View rootView;
	private LoadingDialog loadingDialog; // 加载框
	private PullToRefreshListView memberListView; // 团成员listview
	private View headerView;
	private View footerView;
	/**
	 * Adapter for the paged member list; deputyAdapter is created only when the first page reports
	 * at least one deputy.
	 */
	private GroupMemberAdapter memberAdapter;
	private GroupMemberAdapter deputyAdapter;
	private ImageView groupImage; // 团图片
	private ImageView ownerImage; // 团主头像
	private ImageView ownerSuperscript; // 团主头像上的角标
	private TextView groupTitle; // 团名称
	private TextView groupDistance; // 团距离 城市
	private TextView groupNumber; // 团号
	private TextView groupLevel; // 团等级名称 进人数
	private TextView manageButton; // 团管理按钮
	private TextView groupIntroduce; // 团签名

	private TextView ownerName; // 团主名字

	private TextView ownerLevel; // 团主团内名称

	private LinearLayout deputyLayout;
	/**
	 * Management panel: the manage button shows it, and each panel action or a tap on the top
	 * layout hides it again.
	 */
	private LinearLayout popLayout; // manage

	private ListView deputyListView; // 副团长

	private TextView editButton; // 团编辑
	private TextView manageMemberButton; // 团管理
	private TextView cleanButton; // 团清理
	private View topLayout; // top

	private String groupId;
	private RelativeLayout groupDeputyLayout;
	/**
	 * Set in onCreateView, so it stays null until the fragment first builds its view;
	 * setUserVisibleHint checks for this.
	 */
	public Activity activity = null;

	/**
	 * Filled only from the first-page response and null until then, as are owner, deputies and
	 * members below.
	 */
	GroupInfo groupInfo; // 团信息

	/**
	 * 成员
	 */
	List<User2> members;
	/**
	 * 副团长
	 */
	List<User2> deputies;
	User2 owner; // 团主

	/**
	 * Role flags read from the first-page response; isOwner and isDeputy control the manage
	 * button, and isFull is forwarded to the member management screen.
	 */
	private boolean isMember;
	private boolean isOwner;
	private boolean isDeputy;
	private boolean isFull;

	/**
	 * One listener is shared by the header, the panel and the top layout and dispatches on view
	 * id; the branches that read groupInfo need the first page to have been parsed.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			Intent i = new Intent();
			switch (view.getId()) {
			// The whole groupInfo is passed with has_data set, so the edit screen receives the
			// existing values.
			case R.id.group_edit: // 修改团信息
				i.putExtra("has_data", true);
				i.setClass(activity, NewGroupActivity.class);
				i.putExtra("group", groupInfo);
				i.putExtra("our_group_id", groupInfo.getGroup_id());
				startActivity(i);
				popLayout.setVisibility(View.GONE);
				StatService.onEvent(activity, "count_of_edit_group_message", "团成员管理中的团信息修改统计", 1);
				break;
			case R.id.group_manage: // 团管理
				i.setClass(activity, ManageGroupMember.class);
				i.putExtra("is_full", isFull);
				i.putExtra("group_name", groupInfo.getName());
				// The chat id (hx_id) goes under the key "groupId", while our_group_id carries the
				// server-side group id.
				i.putExtra("groupId", groupInfo.getHx_id());
				i.putExtra("our_group_id", groupInfo.getGroup_id());
				startActivity(i);
				popLayout.setVisibility(View.GONE);
				StatService.onEvent(activity, "count_of_edit_group_member", "团成员管理中的团成员管理点击统计", 1);
				break;
			case R.id.group_clean: // 团成员清理
				i.setClass(activity, GroupObjectActivity.class);
				i.putExtra("flag", 6);
				i.putExtra("title", "团成员清理");
				i.putExtra("id", groupInfo.getGroup_id());
				startActivity(i);
				popLayout.setVisibility(View.GONE);
				StatService.onEvent(activity, "count_of_clean_group_members", "团成员管理中的团成员清理点击统计", 1);
				break;
			// Only the owner branch makes the edit entry visible, and nothing in this listener
			// hides it again.
			case R.id.group_current_manage:
				popLayout.setVisibility(View.VISIBLE);
				if (isOwner) {
					editButton.setVisibility(View.VISIBLE);
				}
				StatService.onEvent(activity, "count_of_groupmember_manage", "团成员管理按钮统计", 1);
				break;
			case R.id.layout_top:
				popLayout.setVisibility(View.GONE);
				break;
			// Tapping the group_deputy layout opens the owner's profile, with flag 1 when the
			// viewer is someone else and flag 2 when the viewer is the owner.
			case R.id.group_deputy:
				if (DongManApplication.currentUser != null && owner != null) {
					i.setClass(activity, PersonalActivity.class);
					i.putExtra("uid", owner.getUid());
					if (!DongManApplication.currentUser.getUid().equals(owner.getUid())) {
						i.putExtra("flag", 1);
					} else {
						i.putExtra("flag", 2);
					}
					startActivity(i);
				}
				break;

			}
		}
	};
	/**
	 * 分页
	 */

	private String lastId = "";
	/**
	 * Set from have_next in each response; the last-item listener uses it to choose between
	 * loading another page and showing the end message.
	 */
	private boolean hasNext = false;

	/**
	 * Replaced only when a response has a non-empty level_tips array, so otherwise the previous
	 * tips are kept.
	 */
	private String[] levelTips;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();

		// The layout is inflated once. On later calls the cached root is detached from its old
		// parent, because a View can have only one parent and returning it while it is still
		// attached would throw.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.fragment_group_detail, container, false);
			loadingDialog = new LoadingDialog(activity, R.style.loading_dialog);
			initView();
		} else {

			((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		return rootView;
	}

	/**
	 * 初始化
	 */
	public void initView() {

		topLayout = rootView.findViewById(R.id.layout_top);
		popLayout = (LinearLayout) rootView.findViewById(R.id.layout_pop);
		editButton = (TextView) rootView.findViewById(R.id.group_edit);
		manageMemberButton = (TextView) rootView.findViewById(R.id.group_manage);
		cleanButton = (TextView) rootView.findViewById(R.id.group_clean);

		topLayout.setOnClickListener(clickListener);
		editButton.setOnClickListener(clickListener);
		manageMemberButton.setOnClickListener(clickListener);
		cleanButton.setOnClickListener(clickListener);

		memberListView = (PullToRefreshListView) rootView.findViewById(R.id.list_member);
		// The header and the footer are both added to the inner ListView before setAdapter below.
		headerView = LayoutInflater.from(activity).inflate(R.layout.group_header_no_danmu, null);
		memberListView.getRefreshableView().addHeaderView(headerView);
		groupImage = (ImageView) headerView.findViewById(R.id.group_image);
		manageButton = (TextView) headerView.findViewById(R.id.group_current_manage);
		manageButton.setOnClickListener(clickListener);
		ownerImage = (ImageView) headerView.findViewById(R.id.owner_img);
		ownerLevel = (TextView) headerView.findViewById(R.id.owner_level);
		ownerName = (TextView) headerView.findViewById(R.id.owner_name);
		ownerSuperscript = (ImageView) headerView.findViewById(R.id.initial_owner);
		groupTitle = (TextView) headerView.findViewById(R.id.group_title);
		groupDistance = (TextView) headerView.findViewById(R.id.group_distance);
		groupDeputyLayout = (RelativeLayout) headerView.findViewById(R.id.group_deputy);
		groupNumber = (TextView) headerView.findViewById(R.id.group_number);
		groupLevel = (TextView) headerView.findViewById(R.id.group_level);
		groupIntroduce = (TextView) headerView.findViewById(R.id.group_introduce);
		deputyLayout = (LinearLayout) headerView.findViewById(R.id.layout_deputy);
		groupDeputyLayout.setOnClickListener(clickListener);

		// 设置为不可下拉刷新
		memberListView.setPullToRefreshEnabled(false);
		footerView = LayoutInflater.from(activity).inflate(R.layout.refresh_footer_loading, null);
		footerView.setVisibility(View.GONE);
		// The footer is added with isSelectable false so taps on it are not handled as member
		// clicks, and it starts hidden until paging shows it.
		memberListView.getRefreshableView().addFooterView(footerView, null, false);

		memberAdapter = new GroupMemberAdapter(activity);
		memberListView.setAdapter(memberAdapter);

		memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int current_position, long id) {

				// 前两项是列表头部
				if (current_position >= 2) {
					// With two rows ahead of the members, position 2 maps to member 0; for
					// example, a tap at position 5 opens adapter item 3.
					int position = current_position - 2;
					User2 u = (User2) memberAdapter.getItem(position);
					Intent i = new Intent();
					if (DongManApplication.currentUser != null && u != null) {
						i.setClass(activity, PersonalActivity.class);
						i.putExtra("uid", u.getUid());
						// Flag 1 opens another user's profile and flag 2 opens the viewer's own
						// profile, matching the owner and deputy handlers.
						if (!DongManApplication.currentUser.getUid().equals(u.getUid())) {
							i.putExtra("flag", 1);
						} else {
							i.putExtra("flag", 2);
						}
						startActivity(i);
					}
				}
			}
		});
		memberListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {

				// When there is no data connection, the refresh state is only closed and no
				// request is made.
				if (NetworkUtil.dataConnected(activity)) {
					if (hasNext) {
						footerView.setVisibility(View.VISIBLE);
						// Requests the next page using the current lastId; the footer stays
						// visible while the request runs.
						initData();
					} else {
						// At the end of the list, the footer is left visible but both its progress
						// view and its text are hidden, and the end message appears as a toast
						// instead.
						footerView.setVisibility(View.VISIBLE);
						memberListView.onRefreshComplete();
						footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
						((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
						footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);
						ToastUtil.makeText(activity, "已加载全部~", Toast.LENGTH_SHORT).show();
					}
				} else {
					memberListView.onRefreshComplete();
				}
			}
		});
	}

	@SuppressLint("NewApi")
	public void initTopView() {
		// The manage button is only ever made visible here, for the owner or a deputy.
		if (isOwner || isDeputy) {
			manageButton.setVisibility(View.VISIBLE); // 团主 协团长
		}

		ImageLoader.getInstance().displayImage(groupInfo.getIcon(), groupImage);
		ImageLoader.getInstance().displayImage(owner.getImage(), ownerImage);
		// An empty superscript string hides the owner's corner badge; otherwise the badge image is
		// loaded from that value.
		if (owner.getSuperscript().equals("")) {
			ownerSuperscript.setVisibility(View.GONE);
		} else {
			ownerSuperscript.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(owner.getSuperscript(), ownerSuperscript);
		}
		// The owner's sex value is used directly as an index into GENDER_AVATARS.
		ownerImage.setBackgroundResource(AppConstants.GENDER_AVATARS[owner.getSex()]);
		groupTitle.setText(groupInfo.getName());
		groupDistance.setText(groupInfo.getDistance() + "  " + groupInfo.getCity()); // 距离 城市
		groupNumber.setText("团号:  " + groupInfo.getGroup_id() + "    "); // 团号
		// The level is 1-based and must be numeric, so level "3" reads LEVEL_LABELS[2], followed
		// by the member count, for example "label    12/50".
		groupLevel.setText(AppConstants.LEVEL_LABELS[Integer.parseInt(groupInfo.getLevel()) - 1] + "    " + groupInfo.getCur_num() + "/" + groupInfo.getTotal()); // 团等级
		groupIntroduce.setText(groupInfo.getDesc());
		ownerName.setText(owner.getName()); // 团主名
		ownerLevel.setText(owner.getGroup_user_level_des()); // 等级（团内）

		String owner_level_grade = owner.getGroup_user_level();

		// With no deputies the whole deputy block is hidden; otherwise a new adapter and click
		// handler are bound to the header's deputy list.
		if (deputies == null || deputies.size() == 0) {
			deputyLayout.setVisibility(View.GONE);
		} else {
			deputyListView = (ListView) headerView.findViewById(R.id.list_deputy);
			deputyAdapter = new GroupMemberAdapter(activity);
			deputyListView.setAdapter(deputyAdapter);
			deputyAdapter.setData(deputies);
			deputyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

					// The deputy list has no header rows, so its position is used directly as the
					// adapter index.
					User2 u = (User2) deputyAdapter.getItem(position);
					Intent i = new Intent();

					if (DongManApplication.currentUser != null && u != null) {
						i.setClass(activity, PersonalActivity.class);
						i.putExtra("uid", u.getUid());
						if (!DongManApplication.currentUser.getUid().equals(u.getUid())) {
							i.putExtra("flag", 1);
						} else {
							i.putExtra("flag", 2);
						}
						startActivity(i);
					}
				}
			});
		}

		// Owner level values 0 to 4 select backgrounds round1 to round5; any other value leaves
		// the background unchanged.
		switch (Integer.parseInt(owner_level_grade)) {
		case 0:
			ownerLevel.setBackgroundResource(R.drawable.group_level_round1);
			break;
		case 1:
			ownerLevel.setBackgroundResource(R.drawable.group_level_round2);
			break;
		case 2:
			ownerLevel.setBackgroundResource(R.drawable.group_level_round3);
			break;
		case 3:
			ownerLevel.setBackgroundResource(R.drawable.group_level_round4);
			break;
		case 4:
			ownerLevel.setBackgroundResource(R.drawable.group_level_round5);
			break;

		}
	}

	/**
	 * Loads one page of group data. The dialog shown here is closed in onFinish, and the result is
	 * merged into the fields as described in the success handler.
	 */
	public void initData() {
		loadingDialog.show();
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		String uid = "";
		if (DongManApplication.currentUser != null) {
			uid = DongManApplication.currentUser.getUid();
		}
		// The query is built by string concatenation with empty RequestParams; last_id is empty
		// for a first page, and latitude is sent as location_x and longitude as location_y.
		String url = AppConstants2.GROUP_INFO_API_URL + "&new=1&hx_id=" + ((GroupManageActivity) activity).getToChatUsername() + "&need_page=1&uid=" + uid
				+ "&last_id=" + lastId + "&location_x=" + DongManApplication.latitude + "&location_y=" + DongManApplication.longitude;
		asyncHttp.get(url, params, new TextResponseHandler() {

			@Override
			public void onSuccess(String response) {

				super.onSuccess(response);

				if (response != null && !response.equals("")) {
					try {
						final JSONObject json = new JSONObject(response);

						// First page: the group, member and deputy containers are recreated, so
						// earlier pages are dropped.
						if (lastId.equals("")) {
							groupInfo = new GroupInfo();
							members = new ArrayList<User2>();
							deputies = new ArrayList<User2>();
							// An error value of "1" finishes the host activity and shows a toast;
							// a missing error key throws and the whole response is discarded in
							// the catch block.
							if (json.getString("error").equals("1")) {
								activity.finish();
								ToastUtil.makeText(activity, "该团已被删除", Toast.LENGTH_LONG).show();
							}
							if (json != null) {

								groupInfo.setLevel(json.optString("level"));
								groupInfo.setGroup_id(json.optString("id"));
								groupInfo.setSuperscript(json.optString("superscript"));
								groupInfo.setIcon(json.optString("icon"));
								groupInfo.setPic(json.optString("pic"));
								groupInfo.setName(json.optString("name"));
								groupInfo.setCity(json.optString("city"));
								groupInfo.setDistance(json.optString("distance"));
								groupInfo.setGroup_id(json.optString("id"));
								groupInfo.setHx_id(json.optString("hx_id"));
								groupInfo.setAdd_need_check(json.optBoolean("add_need_check"));
								groupInfo.setUser_level_group(json.optString("user_level_group"));
								groupInfo.setUser_level_group_tip(json.optString("user_level_group_tip"));
								groupInfo.setSuperscript(json.optString("superscript"));
								groupInfo.setLevel_day(json.optInt("level_day"));
								groupInfo.setLevel_percent(json.optInt("level_percent"));

								// These three keys are read with getBoolean and throw if they are
								// absent, which aborts the parse, while is_full defaults to false.
								isMember = json.getBoolean("is_member");
								isOwner = json.getBoolean("is_owner");
								isDeputy = json.getBoolean("is_deputy");
								isFull = json.optBoolean("is_full");

								// run() is called directly, so both preference writes happen
								// synchronously in the response callback. Keyed by hx_id, one file
								// stores the isBan flag and the other stores name, icon, group id,
								// 0 and superscript joined with "######".
								new Runnable() {

									@Override
									public void run() {

										SharedPreferences share_forbidden = activity.getSharedPreferences("kdmp_forbbiden_group", Activity.MODE_PRIVATE);
										SharedPreferences.Editor editor_forbidden = share_forbidden.edit();
										editor_forbidden.putBoolean(groupInfo.getHx_id(), json.optBoolean("isBan"));
										editor_forbidden.commit();

										SharedPreferences preferences_chat_user = activity.getSharedPreferences("preferences_session_users", Activity.MODE_PRIVATE);
										SharedPreferences.Editor editor_chat_user = preferences_chat_user.edit();
										editor_chat_user.putString(groupInfo.getHx_id(),
												groupInfo.getName() + "######" + groupInfo.getIcon() + "######" + groupInfo.getGroup_id() + "######0######" + groupInfo.getSuperscript());
										editor_chat_user.commit();

									}
								}.run();

								// The owner object is required; if it is missing, getJSONObject
								// throws and no header is built.
								JSONObject json_owner = json.getJSONObject("owner");
								owner = new User2();
								owner.setHx_username(json_owner.optString("hx_username"));
								owner.setUid(json_owner.optString("id"));
								owner.setName(json_owner.optString("nickname"));
								owner.setImage(json_owner.optString("head_pic"));
								owner.setSex(json_owner.optString("sex"));
								owner.setSuperscript(json_owner.optString("superscript"));
								owner.setGroup_user_level(json_owner.optString("user_level_group"));
								owner.setGroup_user_level_des(json_owner.optString("user_level_group_tip"));

								groupInfo.setUser(owner);
								groupInfo.setCur_num(json.optString("cur_num"));
								groupInfo.setTotal(json.optString("total"));

								groupInfo.setDesc(json.optString("desc"));

								groupInfo.setUser_score(json.optString("user_score"));

								// level_tips, tips and deputy are all required arrays; if any of
								// them is missing, parsing stops before the member list is read.
								JSONArray tips_array = json.getJSONArray("level_tips");
								if (tips_array != null && tips_array.length() > 0) {
									levelTips = new String[tips_array.length()];
									for (int i = 0; i < tips_array.length(); i++) {
										levelTips[i] = tips_array.getString(i);
									}
								}

								groupInfo.setLevel_tips(levelTips);

								JSONArray array_tips = json.getJSONArray("tips");

								// The labels array is sized to the tips array, so an empty tips
								// array gives an empty label array.
								String[] labels = new String[array_tips.length()];

								for (int i = 0; i < array_tips.length(); i++) {
									labels[i] = array_tips.getString(i);
								}

								groupInfo.setStr_label(labels);

								JSONArray array_deputy = json.getJSONArray("deputy");
								for (int i = 0; i < array_deputy.length(); i++) {
									JSONObject deputy_obj = array_deputy.getJSONObject(i);
									User2 u_deputy = new User2();
									u_deputy.setUid(deputy_obj.optString("id"));
									u_deputy.setName(deputy_obj.optString("nickname"));
									u_deputy.setImage(deputy_obj.optString("head_pic"));
									u_deputy.setSex(deputy_obj.optString("sex"));
									u_deputy.setHx_username(deputy_obj.optString("nickname"));
									u_deputy.setApplyInContent(deputy_obj.optString("content"));
									u_deputy.setHx_username(deputy_obj.optString("hx_username"));
									u_deputy.setSuperscript(deputy_obj.optString("superscript"));
									u_deputy.setSign(deputy_obj.optString("sign"));
									u_deputy.setGroup_user_level(deputy_obj.optString("user_level_group"));
									u_deputy.setGroup_user_level_des(deputy_obj.optString("user_level_group_tip"));
									deputies.add(u_deputy);
								}
								// On a first page the footer's text is hidden, so no earlier end
								// message is left showing.
								footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);

								groupInfo.setList_deputys(deputies);
							}

						}

						// Members are parsed on every page and appended to the list that was
						// created on the first page, so pages accumulate in order.
						JSONArray array_member = json.getJSONArray("member");
						List<User2> current_page_users = new ArrayList<User2>();
						for (int i = 0; i < array_member.length(); i++) {
							JSONObject member_obkect = array_member.getJSONObject(i);
							User2 u_member = new User2();
							u_member.setUid(member_obkect.optString("id"));
							u_member.setName(member_obkect.optString("nickname"));
							u_member.setImage(member_obkect.optString("head_pic"));
							u_member.setSex(member_obkect.optString("sex"));
							u_member.setSign(member_obkect.optString("sign"));
							u_member.setHx_username(member_obkect.optString("nickname"));
							u_member.setApplyInContent(member_obkect.optString("content"));
							u_member.setGroup_user_level(member_obkect.optString("user_level_group"));
							u_member.setGroup_user_level_des(member_obkect.optString("user_level_group_tip"));
							u_member.setHx_username(member_obkect.optString("hx_username"));
							u_member.setSuperscript(member_obkect.optString("superscript"));
							current_page_users.add(u_member);
						}
						members.addAll(current_page_users);

						groupInfo.setList_users(members);

						// A missing have_next counts as false, which stops further paging.
						hasNext = json.optBoolean("have_next");

						// Runs before lastId is overwritten, because this check depends on lastId
						// still being empty for the first page.
						if (lastId.equals("")) {
							initTopView();
						}

						// An empty or missing last_id makes the next request count as a first page
						// again, which resets every list.
						lastId = json.optString("last_id");
					} catch (JSONException e) {

						// Parse errors are only logged; lastId keeps its old value, so the next
						// request asks for the same page again.
						e.printStackTrace();
					}

				}
			}

			@Override
			public void onFinish() {

				super.onFinish();
				loadingDialog.dismiss();
				memberAdapter.setData(members);
			}

		});

	}

	public GroupInfo getGroupInfo() {
		return groupInfo;
	}

	public boolean getIsOwner() {
		return isOwner;
	}

	public boolean getIsDeputy() {
		return isDeputy;
	}

	/**
	 * Reads from groupInfo, so it is meaningful only after a first page has loaded.
	 */
	public String getUserLevelGroup() {

		return groupInfo.getUser_level_group();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && activity != null) {

			((GroupManageActivity) activity).setSettingVisible();
			((GroupManageActivity) activity).setNoticeVisible();
		}
	}

	/**
	 * Makes the same two host calls as setUserVisibleHint, without the visibility check, for
	 * callers outside the fragment.
	 */
	public void setManageVisibility() {
		if (activity != null) {
			((GroupManageActivity) activity).setSettingVisible();
			((GroupManageActivity) activity).setNoticeVisible();
		}
	}

}
