/*
 * Shows a chat group's owner, deputies and paged member list, fetched as JSON from the server 20
 * rows at a time. onCreate builds the views in init_view, then calls init_data. The response
 * handler in init_data fills the owner header and the deputy adapter, and appends rows to members.
 * lastId is the paging cursor: it is empty for the first page. haveNext and isLoading decide
 * whether the last-item listener may fetch another page. Pull-to-refresh and a return from the
 * manage screen both reset lastId and clear members before calling init_data again, and a tap on
 * the owner, a deputy or a member opens OtherPage with that user's uid.
 */
package com.torbero.chat.activity.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.OtherPage;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoApplication;
import com.qualelio.view.UnScrollableListView;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MemberAdapter2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import unnamed.GenderResources;
import unnamed.ApiUrls;
import unnamed.NetworkUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GroupMember extends BaseActivity {
	private UnScrollableListView deputyList;

	private ImageView backButton;
	MemberAdapter2 memberAdapter;
	MemberAdapter2 deputyAdapter;
	private LoadingDialog loadingDialog;
	private PullToRefreshListView memberList;
	private TextView membersCount;
	/**
	 * Holds every page loaded since the last reset. It is cleared only by pull-to-refresh and
	 * onActivityResult, and onFinish passes it whole to memberAdapter.
	 */
	private List<com.qualelio.entity.GroupMember> members;
	/**
	 * Replaced by a new list on every successful response, but filled only on the first page, when
	 * lastId is empty.
	 */
	private List<com.qualelio.entity.GroupMember> deputys;
	private TextView ownerName;
	private ImageView ownerImage;
	/**
	 * Set from the first-page response; the owner image click reads its uid.
	 */
	private com.qualelio.entity.GroupMember owner;
	private View headerView;
	private View footerView;
	private RelativeLayout memberLayout;
	private RelativeLayout deputyLayout;
	private TextView manageButton;

	/**
	 * These four flags are overwritten by each response. isDeputy or isOwner makes the manage
	 * button visible, and isFull is forwarded to ManageGroupMember.
	 */
	private boolean isDeputy = false;
	private boolean isMember = false;
	private boolean isFull = false;
	private boolean isOwner = false;

	public Context context;
	/**
	 * Passed to startActivityForResult for the manage screen and compared in onActivityResult to
	 * decide whether to reload.
	 */
	private int requestCode = 1;

	/**
	 * Paging cursor sent as last_id. Empty means the first page, which also parses the owner and
	 * deputies; after each successful parse it holds the server's last_id for the next request.
	 */
	private String lastId = "";
	private boolean haveNext = false;
	/**
	 * True from the start of a request until onFinish. While it is set, the last-item listener
	 * cannot start a second request with the same lastId, which would append a page twice.
	 */
	private boolean isLoading = false;
	private ImageLoader imageLoader;
	
	private ImageView superscriptImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_member);
		context = this;
		loadingDialog = new LoadingDialog(context, R.style.loading_dialog);
		// The dialog is dismissed in onSuccess or onFinish, or straight away in init_data when
		// there is no connection.
		loadingDialog.show();
		// init_view must run before init_data, because the response handler writes into the header
		// views and adapters that init_view creates.
		init_view();
		members = new ArrayList<com.qualelio.entity.GroupMember>();
		init_data();

	}

	public void init_data() {
		if (NetworkUtils.dataConnected(GroupMember.this)) {
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			// Example: for user 42 on the first page the query ends in &uid=42&last_id=&limit=20.
			String url = ApiUrls.GROUP_MEMBERS_URL + getIntent().getStringExtra("our_group_id") + "&uid="
					+ VideoApplication.currentUser.getUid() + "&last_id=" + lastId + "&limit=20";
			isLoading = true;
			asyncHttp.get(url, new TextResponseHandler() {
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						// An empty body returns before the dialog is dismissed here; onFinish
						// still dismisses it and updates the list.
						if (response == null || response.equals("")) {
							return;
						} else {

							deputys = new ArrayList<com.qualelio.entity.GroupMember>();
							JSONObject json = new JSONObject(response);
							if (json != null) {
								// getBoolean throws JSONException when a key is missing. That
								// skips the rest of the parse, including the lastId update, so the
								// next load repeats the same cursor.
								isMember = json.getBoolean("is_member");
								isDeputy = json.getBoolean("is_deputy");
								isFull = json.getBoolean("is_full");
								isOwner = json.getBoolean("is_owner");
								haveNext = json.getBoolean("have_next");
								List<com.qualelio.entity.GroupMember> group_member_current_page;
								if (lastId.equals("")) {
									JSONObject json_owner = json.getJSONObject("owner");
									owner = new com.qualelio.entity.GroupMember();
									owner.setHx_username(json_owner.optString("hx_username"));
									owner.setUid(json_owner.optString("id"));
									owner.setName(json_owner.optString("nickname"));
									owner.setImage(json_owner.optString("head_pic"));
									owner.setSex(json_owner.optString("sex"));
									owner.setLast_speak_time(json_owner.optString("last_time"));
									owner.setSuperscript(json_owner.optString("superscript"));
									owner.setGroup_user_level(json_owner.optString("user_level_group"));
									owner.setGroup_user_level_des(json_owner.optString("user_level_group_tip"));
									// The superscript view is only ever made visible here; an
									// empty superscript leaves it as it was.
									if (!json_owner.optString("superscript").equals("")) {
										superscriptImage.setVisibility(View.VISIBLE);
										ImageLoader.getInstance(GroupMember.this).addTask(json_owner.optString("superscript"), superscriptImage);
									}
									ImageLoader.getInstance(GroupMember.this).addTask(owner.getImage(), ownerImage);
									ownerName.setText(json_owner.optString("nickname"));
									// optInt returns 0 for a missing or non-numeric sex, so that
									// case uses entry 0. The value must be a valid index into
									// SEX_BACKGROUNDS, and an out-of-range index is not caught by
									// the JSONException handler.
									ownerImage.setBackgroundResource(GenderResources.SEX_BACKGROUNDS[json_owner
											.optInt("sex")]);					
									JSONArray array_deputy = json.getJSONArray("deputys");
									
									for (int i = 0; i < array_deputy.length(); i++) {
										JSONObject deputy_obkect = array_deputy.getJSONObject(i);
										com.qualelio.entity.GroupMember u_deputy = new com.qualelio.entity.GroupMember();
										u_deputy.setUid(deputy_obkect.optString("id"));
										u_deputy.setName(deputy_obkect.optString("nickname"));
										u_deputy.setImage(deputy_obkect.optString("head_pic"));
										u_deputy.setSex(deputy_obkect.optString("sex"));
										u_deputy.setHx_username(deputy_obkect.optString("nickname"));
										u_deputy.setLast_speak_time(deputy_obkect.optString("last_time"));
										// This second setHx_username call overwrites the nickname
										// set two lines above, so hx_username is the value kept;
										// the member loops below follow the same order.
										u_deputy.setHx_username(deputy_obkect.optString("hx_username"));
										u_deputy.setSuperscript(deputy_obkect.optString("superscript"));
										u_deputy.setGroup_user_level(deputy_obkect.optString("user_level_group"));
										u_deputy.setGroup_user_level_des(deputy_obkect.optString("user_level_group_tip"));
										deputys.add(u_deputy);
									}
									// With no deputies, the deputy block in the header is hidden,
									// and later loads in this activity do not make it visible
									// again.
									if (deputys == null || deputys.size() == 0) {
										deputyLayout.setVisibility(View.GONE);
									} else {
										deputyAdapter.setData(deputys);
									}
									
									JSONArray array_member = json.getJSONArray("members");
									for (int i = 0; i < array_member.length(); i++) {
										JSONObject member_obkect = array_member.getJSONObject(i);
										com.qualelio.entity.GroupMember u_member = new com.qualelio.entity.GroupMember();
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
										// First-page members go straight into members, which the
										// refresh paths have already cleared.
										members.add(u_member);
										
									}
									
								} else {
									JSONArray array_member = json.getJSONArray("members");
									// Later pages are parsed into a separate list and appended in
									// one addAll, so earlier rows keep their order.
									group_member_current_page = new ArrayList<com.qualelio.entity.GroupMember>();
									for (int i = 0; i < array_member.length(); i++) {
										JSONObject member_obkect = array_member.getJSONObject(i);
										com.qualelio.entity.GroupMember u_member = new com.qualelio.entity.GroupMember();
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
									members.addAll(group_member_current_page);
								}
								// getString throws when last_id is absent, which leaves the cursor
								// unchanged.
								lastId = json.getString("last_id");

							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					loadingDialog.dismiss();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// These resets sit in onFinish rather than onSuccess, so an empty response
					// that returns early from onSuccess does not leave isLoading set or the
					// refresh spinner running.
					isLoading = false;
					loadingDialog.dismiss();
					memberList.onRefreshComplete();
					// While more pages exist, the footer is hidden until the last-item listener
					// shows it again. On the final page its spinner is hidden and its text says
					// there is nothing more; that text is seen only if the footer was already
					// visible.
					if (haveNext) {
						footerView.setVisibility(View.GONE);
					} else {
						footerView.findViewById(R.id.pull_to_load_progress)
								.setVisibility(View.GONE);
						((TextView) footerView.findViewById(R.id.pull_to_load_text))
								.setText("没有更多了~");
					}

					if (members == null || members.size() == 0) {
						memberLayout.setVisibility(View.GONE);
					} else {
						// The count is the number of rows loaded so far. Example: after two pages
						// of 20 it shows 40人.
						membersCount.setText(members.size() + "人");
						memberAdapter.setData(members);
					}
					// Nothing here hides the button again, so once shown it stays for the life of
					// the activity.
					if (isDeputy||isOwner) {
						manageButton.setVisibility(View.VISIBLE);

					}

				}
			});
		} else {
			ToastUtil.makeText(GroupMember.this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			loadingDialog.dismiss();
		}
	}

	/**
	 * Inflates the header and footer, attaches both adapters and wires every listener. It must run
	 * once, before the first init_data.
	 */
	public void init_view() {
		imageLoader = ImageLoader.getInstance(this);
		backButton = (ImageView) findViewById(R.id.bt_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		memberList = (PullToRefreshListView) findViewById(R.id.member_members);
		headerView = LayoutInflater.from(GroupMember.this).inflate(R.layout.header_member, null);
		footerView = LayoutInflater.from(GroupMember.this).inflate(R.layout.refresh_footer_loading, null);
		footerView.setVisibility(View.GONE);
		// The footer is added as non-selectable, and both footer and header are added before
		// setAdapter, which older Android versions require for ListView header and footer views.
		memberList.getRefreshableView().addFooterView(footerView, null, false);
		memberLayout = (RelativeLayout) headerView.findViewById(R.id.layout_member);
		deputyLayout = (RelativeLayout) headerView.findViewById(R.id.layout_deputy);
		superscriptImage=(ImageView)headerView.findViewById(R.id.initial);
		membersCount = (TextView) headerView.findViewById(R.id.members_num);
		manageButton = (TextView) findViewById(R.id.member_manage);
		ownerName = (TextView) headerView.findViewById(R.id.member_owner_text);
		ownerImage = (ImageView) headerView.findViewById(R.id.member_owner_image);
		memberList.getRefreshableView().addHeaderView(headerView);
		memberList.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));

		deputyList = (UnScrollableListView) findViewById(R.id.member_deputys);

		deputyList.setSelector(new ColorDrawable(Color.TRANSPARENT));

		memberAdapter = new MemberAdapter2(context);
		deputyAdapter = new MemberAdapter2(context);
		memberList.setAdapter(memberAdapter);
		deputyList.setAdapter(deputyAdapter);

		memberList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				memberList.getChildAt(0).setVisibility(View.INVISIBLE);
				if (NetworkUtils.dataConnected(GroupMember.this)) {
					// Resetting lastId and clearing members sends init_data down the first-page
					// branch. Owner and deputies are then read again, and the list is rebuilt
					// without duplicate rows.
					lastId = "";
					members.clear();
					init_data();
				} else {
					memberList.onRefreshComplete();
					ToastUtil.makeText(GroupMember.this,
							getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				}

			}
		});

		memberList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (NetworkUtils.dataConnected(GroupMember.this)) {
					// Loads the next page only when the server reported more and no request is
					// pending. In every other case the refresh state is just completed.
					if (haveNext) {
						if (isLoading) {
							return;
						}
						footerView.setVisibility(View.VISIBLE);
						init_data();
					} else {
						memberList.onRefreshComplete();
					}

				} else
					memberList.onRefreshComplete();

			}
		});

		memberList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// The loader is locked while the list is dragged or flung and unlocked once it
					// goes idle, so each scroll gesture ends with unlock.
					imageLoader.unlock();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					imageLoader.lock();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					imageLoader.lock();
					break;
				default:
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

			}
		});

		ownerImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetworkUtils.dataConnected(GroupMember.this)) {

					Intent intent = new Intent();
					// owner is read from the first-page response in init_data.
					intent.putExtra("uid", owner.getUid());
					intent.setClass(GroupMember.this, OtherPage.class);
					GroupMember.this.startActivity(intent);
				} else {
					ToastUtil.makeText(GroupMember.this,
							getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				}
			}
		});

		memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (NetworkUtils.dataConnected(GroupMember.this)) {
					// Example: the first member row arrives as position 2 and maps to adapter
					// index 0.
					Intent intent = new Intent();
					// skip the pull-to-refresh header and the owner/deputy header
					intent.putExtra("uid", memberAdapter.getData(position - 2).getUid());
					intent.setClass(GroupMember.this, OtherPage.class);
					GroupMember.this.startActivity(intent);
				} else {
					ToastUtil.makeText(GroupMember.this,
							getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				}
			}
		});

		deputyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (NetworkUtils.dataConnected(GroupMember.this)) {
					Intent intent = new Intent();
					// The deputy list has no header views, so its position is the adapter index
					// directly.
					intent.putExtra("uid", deputyAdapter.getData(position).getUid());
					intent.setClass(GroupMember.this, OtherPage.class);
					GroupMember.this.startActivity(intent);
				} else {
					ToastUtil.makeText(GroupMember.this,
							getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				}
			}
		});

		manageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GroupMember.this, ManageGroupMember.class);
				// isFull comes from the latest response; the group name and ids are copied from
				// this activity's own launch intent.
				intent.putExtra("is_full", isFull);
				intent.putExtra("group_name", getIntent().getStringExtra("group_name"));
				intent.putExtra("groupId", getIntent().getStringExtra("groupId"));
				intent.putExtra("our_group_id", getIntent().getStringExtra("our_group_id"));
				startActivityForResult(intent, requestCode);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the activity reference held in the public context field once the activity is
		// destroyed.
		context = null;
	}

	/**
	 * Public with a single View parameter, the shape Android needs for a handler named in a
	 * layout's android:onClick. is_owner is taken from this activity's launch intent, not from the
	 * isOwner value read from the server.
	 */
	public void inviteFriends(View v) {
		Intent intent = new Intent();
		intent.setClass(this, InvitationMembersActivity.class);
		intent.putExtra("our_group_id", getIntent().getStringExtra("our_group_id"));
		intent.putExtra("is_owner", getIntent().getBooleanExtra("is_owner", false));

		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads from the first page whenever the manage screen returns, whatever its result
		// code, using the same reset as pull-to-refresh.
		if (this.requestCode == requestCode) {
			if (NetworkUtils.dataConnected(GroupMember.this)) {
				lastId = "";
				members.clear();
				init_data();
			} else {
				memberList.onRefreshComplete();
				ToastUtil.makeText(GroupMember.this,
						getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			}
		}
	}

}
