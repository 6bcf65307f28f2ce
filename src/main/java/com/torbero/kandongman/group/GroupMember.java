/*
 * Lists a chat group's owner, deputies and members, loading members from the group-user API in
 * pages of 20. init_data builds each request from the lastId cursor. When lastId is empty, the
 * response also fills the owner header and deputy list and starts the member list; otherwise its
 * members are appended. lastId then takes the server's "last_id", and onFinish pushes the members
 * into the adapter and updates the footer and count. Pull-to-refresh and a return from
 * ManageGroupMember clear lastId and members before calling init_data. Reaching the last row
 * requests the next page only when hasNext is set and isLoading is clear.
 */
package com.torbero.kandongman.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.chat.adapter.GroupMemberAdapter;
import com.torbero.entity.User2;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.LoadingDialog;
import com.torbero.kandongman.views.UnScrollableListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

public  class GroupMember extends BaseActivity{

	private PullToRefreshListView membersList;
	private UnScrollableListView deputysList;
	GroupMemberAdapter memberAdapter,deputyAdapter;
	private LoadingDialog loadingDialog;
	private LinearLayout groupMessageLayout;
	private RelativeLayout membersLayout, deputyLayout;
	private View headerView,footerView;
	private ImageView backButton;
	private ImageView initialImage, ownerImage;
	private TextView manageText, membersNumText, ownerText;
	private List<User2> members, deputys;
	private User2  owner;
	public Context context;
	/**
	 * Role flags are copied from each response. isDeputy or isOwner reveals the manage button, and
	 * isFull is forwarded to ManageGroupMember.
	 */
	private boolean isDeputy = false,isMember = false, isFull = false, isOwner = false;
	/**
	 * Request code matched in onActivityResult so the list reloads after ManageGroupMember closes.
	 */
	private int manageRequestCode = 1;
	
	private String ourGroupId = "";
	private String groupName = "";
	private String groupIdentifier = "";
	/**
	 * Launch-time "is_owner" extra, passed on to InvitationMembersActivity. It is separate from
	 * isOwner, which the server response sets.
	 */
	private boolean hasOwnerRights = false;
	/**
	 * Paging cursor sent as last_id. An empty value means the first page, whose response also
	 * carries the owner and deputies.
	 */
	private String lastId = "";
	private boolean hasNext = false;
	/**
	 * True from sending a request until onFinish. This keeps the last-row listener from starting a
	 * second request with the same cursor and appending a page twice.
	 */
	private boolean isLoading = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_member);
		context = this;
		loadingDialog = new LoadingDialog(context, R.style.loading_dialog);
		// The dialog stays up until the request finishes, or until init_data finds no network.
		loadingDialog.show();
		if(savedInstanceState == null){
			ourGroupId = getIntent().getStringExtra("our_group_id");
			groupName = getIntent().getStringExtra("group_name");
			groupIdentifier = getIntent().getStringExtra("groupId");
			hasOwnerRights = getIntent().getBooleanExtra("is_owner", false);		
		}else{
			ourGroupId = savedInstanceState.getString("our_group_id");
			groupName = savedInstanceState.getString("group_name");
			groupIdentifier = savedInstanceState.getString("groupId");
			hasOwnerRights = savedInstanceState.getBoolean("is_owner", false);
		}
		
		// The views and adapters must exist before init_data, whose callbacks write into them.
		// members must exist before any response arrives, because every response adds to it.
		init_view();
		members = new ArrayList<User2>();
		init_data();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("our_group_id", ourGroupId);
		outState.putString("group_name", groupName);
		outState.putString("groupId", groupIdentifier);
		outState.putBoolean("is_owner", hasOwnerRights);		
	}

	public void init_data() {
		if (NetworkUtil.dataConnected(this)) {
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
		
			// For the first page the query ends with "&last_id=&limit=20". Later pages send the id
			// returned by the previous response.
			String url = AppConstants2.GROUP_USER_API_URL + this.ourGroupId +"&uid="+DongManApplication.currentUser.getUid()+"&last_id="+lastId+"&limit=20";

			isLoading = true;
			asyncHttp.get(url,new TextResponseHandler(){

				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						// an empty response leaves the dialog to onFinish
						if(response == null || response.equals("")){
							return;
						}
						// A new deputy list is made on each response, but only the first-page
						// branch fills it and shows it.
						deputys  = new ArrayList<User2>();
						JSONObject json = new JSONObject(response);
						if(json != null){
							isMember = json.getBoolean("is_member");
							isDeputy = json.getBoolean("is_deputy");
							isFull = json.getBoolean("is_full");
							isOwner = json.getBoolean("is_owner");
							hasNext = json.getBoolean("have_next");
							// Only the first page reads "owner" and "deputys". A missing key
							// throws JSONException, which the catch below handles by skipping the
							// rest of the parsing, including the lastId update.
							if(lastId.equals("")){
								JSONObject json_owner = json.getJSONObject("owner");
								owner = new User2();
								owner.setHx_username(json_owner.optString("hx_username"));
								owner.setUid(json_owner.optString("id"));
								owner.setName(json_owner.optString("nickname"));
								owner.setImage(json_owner.optString("head_pic"));
								owner.setSex(json_owner.optString("sex"));
								owner.setLast_speak_time(json_owner.optString("last_time"));
								owner.setSuperscript(json_owner.optString("superscript"));
								owner.setGroup_user_level(json_owner.optString("user_level_group"));
								owner.setGroup_user_level_des(json_owner.optString("user_level_group_tip"));
								// The badge image is shown only when "superscript" is non-empty.
								// optString returns "" for a missing key, so a missing badge
								// leaves the image hidden.
								if (!json_owner.optString("superscript").equals("")){
									initialImage.setVisibility(View.VISIBLE);
									ImageLoader.getInstance().displayImage(json_owner.optString("superscript"),initialImage);
								}
								ImageLoader.getInstance().displayImage(owner.getImage(),ownerImage);
								ownerText.setText(json_owner.optString("nickname"));
								// optInt returns 0 when "sex" is absent or not a number, so that
								// case selects the first gender avatar.
								ownerImage.setBackgroundResource(AppConstants.GENDER_AVATARS[json_owner.optInt("sex")]);
								
								JSONArray array_deputy = json.getJSONArray("deputys");
								for (int i = 0; i < array_deputy.length(); i++) {
									JSONObject deputy_obkect = array_deputy.getJSONObject(i);
									User2 u_deputy = new User2();
									u_deputy.setUid(deputy_obkect.optString("id"));
									u_deputy.setName(deputy_obkect.optString("nickname"));
									u_deputy.setImage(deputy_obkect.optString("head_pic"));
									u_deputy.setSex(deputy_obkect.optString("sex"));
									u_deputy.setHx_username(deputy_obkect.optString("nickname"));
									u_deputy.setLast_speak_time(deputy_obkect.optString("last_time"));
									// This second setHx_username replaces the nickname set two
									// lines above, so the user keeps the "hx_username" value. The
									// member loops below do the same.
									u_deputy.setHx_username(deputy_obkect.optString("hx_username"));
									u_deputy.setSuperscript(deputy_obkect.optString("superscript"));
									u_deputy.setGroup_user_level(deputy_obkect.optString("user_level_group"));
									u_deputy.setGroup_user_level_des(deputy_obkect.optString("user_level_group_tip"));
									deputys.add(u_deputy);
								}
								// With no deputies the whole deputy section is hidden. Otherwise
								// the adapter receives the newly built list.
								if (deputys == null || deputys.size() ==  0)
									deputyLayout.setVisibility(View.GONE);
								else {	deputyLayout.setVisibility(View.VISIBLE); deputyAdapter.setData(deputys); }
								
								JSONArray array_member = json.getJSONArray("members");
								for (int i = 0; i < array_member.length(); i++) {
									JSONObject member_obkect = array_member.getJSONObject(i);
									User2 u_member = new User2();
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
									// First-page members are added one by one to the existing
									// list, which refresh and onActivityResult empty beforehand. A
									// JSON error partway through leaves the earlier entries added.
									members.add(u_member);
								}
							
							}else{
								JSONArray array_member = json.getJSONArray("members");
								// Later pages are parsed into a separate list and appended in one
								// call, so a JSON error mid-page adds none of that page.
								List<User2> group_member_current_page = new ArrayList<User2>();
								for (int i = 0; i < array_member.length(); i++) {
									JSONObject member_obkect = array_member.getJSONObject(i);
									User2 u_member = new User2();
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
							
							// The cursor advances only after the page parses fully. If "last_id"
							// is missing, the exception leaves the old cursor in place.
							lastId = json.getString("last_id");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					loadingDialog.dismiss();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					isLoading = false;
					loadingDialog.dismiss();
					membersList.onRefreshComplete();
				    // While more pages exist, the footer is hidden until the last-row listener
				    // shows it again. On the final page its spinner is hidden and the end-of-list
				    // text is set, without changing the footer's own visibility.
				    if (hasNext) footerView.setVisibility(View.GONE);
				    else{
				    	footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
				    	((TextView)footerView.findViewById(R.id.pull_to_load_text)).setText("没有更多了~");					
				    }
				    
				    if(members == null || members.size() == 0) membersLayout.setVisibility(View.GONE);
				    else{
				    	membersLayout.setVisibility(View.VISIBLE);
				    	// The count shows only loaded members. After two full pages it reads
				    	// "40人", even if the group has more members.
				    	membersNumText.setText(members.size()+"人");
				    	memberAdapter.setData(members);
				    }
				    
					
					// The manage entry is revealed here, and nothing in this class hides it again.
					if(isDeputy||isOwner){
						manageText.setVisibility(View.VISIBLE);
					}
				}
				
			});
		} else {
			// Without a data connection no request is sent, so the dialog is dismissed here
			// directly.
			ToastUtil.makeText(this,getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
			loadingDialog.dismiss();
		}

	}

	public void init_view() {
		backButton = (ImageView) findViewById(R.id.bt_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		membersList = (PullToRefreshListView)findViewById(R.id.member_members);
		headerView = LayoutInflater.from(this).inflate(R.layout.header_member, null);
		footerView = LayoutInflater.from(this).inflate(R.layout.refresh_footer_loading, null);
		// Hidden until the last-row listener starts loading a further page.
		footerView.setVisibility(View.GONE);

		// Added as not selectable, so taps on the footer raise no item click.
		membersList.getRefreshableView().addFooterView(footerView,null,false);
	    groupMessageLayout = (LinearLayout)headerView.findViewById(R.id.group_message);
	    // Gives the group message row a listener whose clicks do nothing.
	    groupMessageLayout.setOnClickListener(noOpClickListener);

	    membersLayout = (RelativeLayout)headerView.findViewById(R.id.layout_member);
	    deputyLayout = (RelativeLayout)headerView.findViewById(R.id.layout_deputy);
	    initialImage = (ImageView)headerView.findViewById(R.id.initial);
	    membersNumText = (TextView)headerView.findViewById(R.id.members_num);
	    manageText = (TextView)findViewById(R.id.member_manage);
	    ownerText = (TextView)headerView.findViewById(R.id.member_owner_text);
	    ownerImage = (ImageView)headerView.findViewById(R.id.member_owner_image);
		// The header is added before setAdapter below, the order that ListView requires on older
		// Android versions.
		membersList.getRefreshableView().addHeaderView(headerView);
		 membersList.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));
	    deputysList = (UnScrollableListView)findViewById(R.id.member_deputys);
	    deputysList.setSelector(new ColorDrawable(Color.TRANSPARENT));
	    
	    memberAdapter = new GroupMemberAdapter(context);
	    deputyAdapter = new GroupMemberAdapter(context);
	    membersList.setAdapter(memberAdapter);
	    deputysList.setAdapter(deputyAdapter);
	    membersList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Hides the list's first child view while the reload runs.
				membersList.getChildAt(0).setVisibility(View.INVISIBLE);
				if(NetworkUtil.dataConnected(GroupMember.this)){
					lastId = "";
					// Clearing the cursor and the member list makes init_data start again from the
					// first page, including the owner and deputies. Both adapters are asked to
					// redraw first.
					members.clear();
					if (memberAdapter != null & deputyAdapter != null){
						memberAdapter.notifyDataSetChanged();
						deputyAdapter.notifyDataSetChanged();
					}
					
					
					init_data();
				}
				else{
					// Ends the pull gesture's spinner, because no request can be made.
					membersList.onRefreshComplete();
					ToastUtil.makeText(GroupMember.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	    
	    membersList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
			    if (NetworkUtil.dataConnected(GroupMember.this)){
			    	if (hasNext) {
			    		// Skips while a page request is in flight; onFinish clears isLoading.
			    		if (isLoading) {
			    			return;
			    		}
			    		footerView.setVisibility(View.VISIBLE);
			    		init_data();
			    	}
			    	else membersList.onRefreshComplete();
			    }
			    else membersList.onRefreshComplete();	
			}
		});
	    
	    ownerImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// owner stays null until the first page has been parsed.
				if(owner == null) return;
				if(NetworkUtil.dataConnected(GroupMember.this)){
			          Intent intent = new Intent();		
			          intent.setClass(GroupMember.this,PersonalActivity.class);
			          intent.putExtra("flag", 1);
			          intent.putExtra("user_title", owner.getName());
			          intent.putExtra("uid", owner.getUid());
			          startActivity(intent);
				}
                else ToastUtil.makeText(GroupMember.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();


			}

		});

		membersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
					// position is the raw list position, which counts the header views above the
					// member rows.
					Toast.makeText(GroupMember.this, ""+position, Toast.LENGTH_SHORT).show();
			}
		});
	    
	    deputysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				if(NetworkUtil.dataConnected(GroupMember.this)){
					Intent intent = new Intent();
				    intent.setClass(GroupMember.this, PersonalActivity.class);
				    intent.putExtra("flag", 1);
				    // The deputy list has no header views, so position indexes the adapter's data
				    // directly.
				    intent.putExtra("user_title", deputyAdapter.getData(position).getName());
				    intent.putExtra("uid", deputyAdapter.getData(position).getUid());
				    startActivity(intent);				
                }
                else ToastUtil.makeText(GroupMember.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			}
		});
	    
	    manageText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(GroupMember.this,ManageGroupMember.class);
				intent.putExtra("is_full", isFull);
		        intent.putExtra("group_name", groupName);
		        intent.putExtra("groupId", groupIdentifier);
		        intent.putExtra("our_group_id", ourGroupId);
		        // onActivityResult handles the return from this screen and reloads for any result
		        // code.
		        startActivityForResult(intent, manageRequestCode);
				
			}
		});
	}


	/**
	 * 群组成员布局单击事件
	 */
	View.OnClickListener noOpClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
           // Only the group_message row uses this listener, and both branches do nothing, so taps
           // on that row have no effect.
           switch (v.getId()) {
        
           case R.id.group_message:
            // do nothing
            break;
           default:
            break;
           }
        }
       };
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the activity's reference to itself, held in the public context field.
		context=null;
	}

	/**
	 * Opens the invitation screen for this group, passing the launch-time owner flag. Its single
	 * View parameter has the form that a layout's android:onClick attribute calls.
	 */
	public void inviteFriends(View view) {
		Intent intent = new Intent();
		intent.setClass(this,InvitationMembersActivity.class);
		intent.putExtra("our_group_id", ourGroupId);
		intent.putExtra("is_owner", hasOwnerRights);
		startActivity(intent);
	} 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads from the first page regardless of resultCode, using the same reset as
		// pull-to-refresh.
		if(manageRequestCode == requestCode){
			if(NetworkUtil.dataConnected(GroupMember.this)){
				lastId = "";
				members.clear();
				init_data();
			}
			else{
				membersList.onRefreshComplete();
				ToastUtil.makeText(GroupMember.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
