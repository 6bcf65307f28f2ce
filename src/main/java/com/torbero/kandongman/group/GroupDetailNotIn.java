/*
 * Shows one group's detail screen: a header with the group's images, owner, deputies and a
 * scrolling danmu strip, above a member list that loads page by page. onCreate takes the group's
 * identity from the launching Intent or from saved state, builds the views in initView, and then
 * initData requests the group info. The first response, when lastId is still empty, builds the
 * group, owner, deputies and danmu, and fills the header through initTopView. Later responses only
 * append members. lastId, hasNextPage and isLoading are shared by the scroll listener and the
 * request callback to keep paging in order. Button clicks branch on login state and on whether the
 * group's hx id is "0" to open support, invite, apply, or give-up screens; give-up calls
 * delete_group.
 */
package com.torbero.kandongman.group;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.GroupInfo;
import com.torbero.entity.User2;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.GroupMemberAdapter;
import com.torbero.kandongman.views.DanmuView;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.DisplayUtil;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 未加入的团详情
 */
public class GroupDetailNotIn extends BaseActivity {
    /**
     * Holds this activity so listeners and the HTTP callbacks can use it as a Context.
     */
    public GroupDetailNotIn activity = null;
	private TextView supportJoinButton;
    private TextView giveUpButton;
	private String title = "";
	private TextView titleText;
	/**
	 * Starts as "0" and is replaced with the server's hx id in initTopView; the support_join click
	 * reads it to choose between the apply screen and the support or invite screens.
	 */
	private String hxId = "0";
    private PullToRefreshListView memberList;
	private View headerView;
    private View footerView;
	private DanmuView danmuView;
    private GroupMemberAdapter memberAdapter;
    private GroupMemberAdapter deputyAdapter;
    private ImageView groupBgImage,groupImage,ownerImage,initialOwnerImage;
    private TextView groupTitleText,groupDistanceText,groupStateText,groupNumberText,groupLevelText,groupIntroText,ownerNameText,ownerLevelText;
    private LinearLayout groupDeputyLayout,deputyLayout;
    private ListView deputyListView;

    private String ourGroupId;
	private boolean isHxGroup;
	private String hxGroupId = "";
	/**
	 * Paging cursor sent as last_id; while it is empty, the next response is treated as the first
	 * page and rebuilds the group, owner and deputy data.
	 */
	private String lastId = "";
	/**
	 * Copied from the response's "have_next"; the scroll listener only requests another page when
	 * it is true.
	 */
	private boolean hasNextPage = false;
	/**
	 * Set when a load-more request starts and cleared in onFinish, so repeated last-item events
	 * cannot start overlapping page requests.
	 */
	private boolean isLoading = false;

	GroupInfo group;
	/**
	 * members grows with every page; deputies is rebuilt only on the first page.
	 */
	List<User2> members,deputies;

    /**
     * The three role flags come from the first response and choose both the support button's text
     * and the screen its click opens.
     */
    private boolean isOwner = false;
    private boolean isMember = false;
    private boolean isDeputy = false;
    private FrameLayout danmuLayout;
	private ArrayList<String> danmuStrings;
    private LoadingDialog loadingDialog;
    User2 owner;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.group_detail_not_in);
		 activity = this;
		 // The dialog is shown before any request and is dismissed either in initData's onFinish
		 // or right away when there is no connection.
		 loadingDialog = new LoadingDialog(
                    activity, R.style.loading_dialog);
         loadingDialog.show();
		 // A fresh launch reads Intent extras; a recreated activity reads the same four keys that
		 // onSaveInstanceState writes, so the key names must stay the same in both places.
		 if(savedInstanceState==null){
			 title = getIntent().getStringExtra("title");
			 isHxGroup = getIntent().getBooleanExtra("is_hx_group_id",false);
			 hxGroupId = getIntent().getStringExtra("hx_group_id");
			 ourGroupId=getIntent().getStringExtra("our_group_id");
		 }else{
			 title = savedInstanceState.getString("title");
			 isHxGroup = savedInstanceState.getBoolean("is_hx_group_id",false);
			 hxGroupId = savedInstanceState.getString("hx_group_id");
			 ourGroupId=savedInstanceState.getString("our_group_id");
		 }
		 initView();
		 // With no connection no request is made and nothing here retries, so the header stays
		 // unfilled until the screen is opened again.
		 if(NetworkUtil.dataConnected(this)){
			 initData();
		 }else{
			 loadingDialog.dismiss();
			 ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
		 }
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putBoolean("is_hx_group_id", isHxGroup);
		outState.putString("hx_group_id", hxGroupId);
		outState.putString("our_group_id", ourGroupId);
	}

	public void initView(){
        giveUpButton = (TextView)findViewById(R.id.tv_giveup);
        giveUpButton.setOnClickListener(clickListener);

		supportJoinButton= (TextView)findViewById(R.id.support_join);

		titleText = (TextView)findViewById(R.id.tv_title);
		titleText.setText(title);

		findViewById(R.id.iv_back).setOnClickListener(clickListener);
		supportJoinButton.setOnClickListener(clickListener);
		memberList = (PullToRefreshListView)findViewById(R.id.list_member);

		// The item click handler below skips position 1 and reads adapter item position-2, which
		// assumes this header sits at position 1 with members starting at position 2.
		headerView = LayoutInflater.from(activity).inflate(R.layout.layout_group_top, null);
		memberList.getRefreshableView().addHeaderView(headerView);

		danmuView = (DanmuView) headerView.findViewById(R.id.danmu);
		danmuLayout = (FrameLayout)headerView.findViewById(R.id.danmu_layout);
		int screen_width = DisplayUtil.getScreenWidth(this);
		LinearLayout.LayoutParams params_danmu = (LinearLayout.LayoutParams)danmuLayout.getLayoutParams();
		// The danmu area is made 5/9 of the screen width tall, e.g. a 1080 px wide screen gives
		// 1080*5/9 = 600 px; the params object is changed in place before the first layout pass.
		params_danmu.height = screen_width*5/9;


        groupBgImage = (ImageView)headerView.findViewById(R.id.group_bg);
        groupImage = (ImageView)headerView.findViewById(R.id.group_image);
        ownerImage = (ImageView)headerView.findViewById(R.id.owner_img);
        ownerLevelText=(TextView)headerView.findViewById(R.id.owner_level);
        ownerNameText =(TextView)headerView.findViewById(R.id.owner_name);
        initialOwnerImage = (ImageView)headerView.findViewById(R.id.initial_owner);

        groupTitleText = (TextView)headerView.findViewById(R.id.group_title);
        groupDistanceText = (TextView)headerView.findViewById(R.id.group_distance);
        groupStateText = (TextView)headerView.findViewById(R.id.group_current_state);
        groupNumberText= (TextView)headerView.findViewById(R.id.group_number);
        groupLevelText= (TextView)headerView.findViewById(R.id.group_level);
        groupIntroText= (TextView)headerView.findViewById(R.id.group_introduce);

        groupDeputyLayout =  (LinearLayout)headerView.findViewById(R.id.group_deputy);
        groupDeputyLayout.setOnClickListener(clickListener);

        deputyLayout = (LinearLayout)headerView.findViewById(R.id.layout_deputy);

		//去掉下拉刷新
		memberList.setPullToRefreshEnabled(false);
		//滚动到最底部，加载更多
        footerView= LayoutInflater.from(activity).inflate(R.layout.refresh_footer_loading, null);
        footerView.setVisibility(View.GONE);
        memberList.getRefreshableView().addFooterView(footerView, null, false);
        memberAdapter = new GroupMemberAdapter(this);
		memberList.setAdapter(memberAdapter);
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the header; any other position p maps to member p-2, so position 2
                // opens the first member.
                if(position!=1){
                    // Guests get the login prompt instead of a profile.
                    if(DongManApplication.currentUser==null){
                        confirmLogin();
                    }else{
                        User2 member = (User2) memberAdapter.getItem(position-2);
                        Intent intent = new Intent();
                        if(member!=null){
                            intent.setClass(GroupDetailNotIn.this,PersonalActivity.class);
                            intent.putExtra("uid",member.getUid() );
                            // flag 1 opens another user's profile and flag 2 opens the viewer's
                            // own.
                            if(!DongManApplication.currentUser.getUid().equals(member.getUid())){
                                intent.putExtra("flag", 1);
                            }else{
                                intent.putExtra("flag", 2);
                            }
                            startActivity(intent);
                        }else{
                            ToastUtil.makeText(GroupDetailNotIn.this, "请刷新页面",Toast.LENGTH_LONG).show();
                        }

                    }
                }
            }
        });
        //加载更多
		memberList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Offline, the refresh state is just ended and no request is made.
                if(NetworkUtil.dataConnected(activity)){
                    //上拉加载更多
                    if (hasNextPage) {
                        // A request is already running; its onFinish clears isLoading, after which
                        // the next last-item event can load again.
                        if (isLoading) {
                            return;
                        }
                        isLoading = true;
                        footerView.setVisibility(View.VISIBLE);
                        // initData sends the current lastId, so this fetches the page after the
                        // last one received.
                        initData();
                    } else {
                        // No more pages: the footer is shown with its progress hidden and its text
                        // set but also hidden, and a toast says everything is loaded each time the
                        // end is reached.
                        footerView.setVisibility(View.VISIBLE);
                        memberList.onRefreshComplete();
                        footerView.findViewById(R.id.pull_to_load_progress).setVisibility(View.GONE);
                        ((TextView) footerView.findViewById(R.id.pull_to_load_text)).setText("已加载全部~");
                        footerView.findViewById(R.id.pull_to_load_text).setVisibility(View.GONE);
                        ToastUtil.makeText(GroupDetailNotIn.this, "已加载全部~", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    memberList.onRefreshComplete();
                }
            }
        });
	}

	/**
	 * Requires group and owner to be set; it is only called from initData's onSuccess for the
	 * first page, after both are parsed.
	 */
	@SuppressLint("NewApi")
	public void initTopView(){

        ImageLoader.getInstance().displayImage(group.getPic(),groupBgImage);
        ImageLoader.getInstance().displayImage(group.getIcon(),groupImage);
        ImageLoader.getInstance().displayImage(owner.getImage(),ownerImage);

        // The superscript comes from optString, which gives "" when the field is absent, so a
        // missing badge hides the badge image.
        if(owner.getSuperscript().equals("")){
            initialOwnerImage.setVisibility(View.GONE);
        }else{
            initialOwnerImage.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(owner.getSuperscript(),initialOwnerImage);
        }
        // The avatar background is picked by indexing GENDER_AVATARS with the owner's sex value; a
        // value outside the array's range throws ArrayIndexOutOfBoundsException.
        ownerImage.setBackgroundResource(AppConstants.GENDER_AVATARS[owner.getSex()]);
        groupTitleText.setText(group.getName());
        groupDistanceText.setText(group.getDistance()+"  "+group.getCity());
        // Copied here so the support_join click sees the server's value instead of the "0"
        // default.
        hxId = group.getHx_id();

        supportJoinButton.setVisibility(View.VISIBLE);

		// An hx id of "0" marks a group still being created: the state text is shown, only the
		// owner gets the give-up button, and members, owner and deputies see the invite text while
		// others see the support text. For any other hx id the button keeps its layout text.
		if(group.getHx_id().equals("0")){
			if(isOwner){
				giveUpButton.setVisibility(View.VISIBLE);
			}
            groupStateText.setText("正在创建");
            groupStateText.setVisibility(View.VISIBLE);
            if(isOwner||isMember||isDeputy){
                supportJoinButton.setText("邀请支持");
            }else{
                supportJoinButton.setText("我要支持");
            }
		}

        groupNumberText.setText("团号:  "+group.getGroup_id()+"    ");

        // Level "2" reads LEVEL_LABELS[1], followed by current and total counts, e.g. "… 3/50";
        // the level must parse as an integer of at least 1.
        groupLevelText.setText(  AppConstants.LEVEL_LABELS[Integer.parseInt(group.getLevel())-1]+"  "+group.getCur_num()+"/"+group.getTotal());
		groupIntroText.setText(  group.getDesc());
        ownerNameText.setText( owner.getName());
        ownerLevelText.setText( owner.getGroup_user_level_des());

        String owner_level_grade = owner.getGroup_user_level();

        // The deputy section is hidden when there are no deputies; otherwise a new adapter is
        // created and filled on each call.
        if(deputies==null||deputies.size()==0){
            deputyLayout.setVisibility(View.GONE);
        }else{
            deputyListView = (ListView) headerView.findViewById(R.id.list_deputy);
            deputyAdapter = new GroupMemberAdapter(this);
            deputyListView.setAdapter(deputyAdapter);
            deputyAdapter.setData(deputies);
            deputyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The deputy list has no header, so the position is used directly as the
                    // adapter index.
                    User2 member = (User2) deputyAdapter.getItem(position);
                    Intent intent = new Intent();
                    if(DongManApplication.currentUser==null){
                        confirmLogin();
                    }else{
                        if(member!=null){
                            intent.setClass(GroupDetailNotIn.this,PersonalActivity.class);
                            intent.putExtra("uid",member.getUid() );
                            if(!DongManApplication.currentUser.getUid().equals(member.getUid())){
                                intent.putExtra("flag", 1);
                            }else{
                                intent.putExtra("flag", 2);
                            }
                            startActivity(intent);
                        }
                    }
                }
            });
        }
        // Owner group levels 0 to 4 pick one of five round backgrounds; any other integer leaves
        // the background unchanged, and a non-numeric value throws NumberFormatException.
        switch (Integer.parseInt(owner_level_grade)) {
            case 0:
                ownerLevelText.setBackgroundResource(R.drawable.group_level_round1);
                break;
            case 1:
                ownerLevelText.setBackgroundResource(R.drawable.group_level_round2);
                break;
            case 2:
                ownerLevelText.setBackgroundResource(R.drawable.group_level_round3);
                break;
            case 3:
                ownerLevelText.setBackgroundResource(R.drawable.group_level_round4);
                break;
            case 4:
                ownerLevelText.setBackgroundResource(R.drawable.group_level_round5);
                break;
            default:
                break;
        }
	}
	
	/**
	 * Builds a GET URL with the viewer's uid, which is empty for guests, the paging cursor, and
	 * the stored location. latitude is sent as location_x and longitude as location_y.
	 */
	public void initData(){
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		RequestParams requestParams = new RequestParams();
		String url;
        String uid = "";
        if(DongManApplication.currentUser!=null){
            uid = DongManApplication.currentUser.getUid();
        }

        //is_hx_group_id = false时，传递的是本系统的团id
		if(isHxGroup){
			url = AppConstants2.GROUP_INFO_API_URL+"&hx_id="+hxGroupId+"&uid="+uid+"&need_page=1&last_id="+lastId+"&location_x="+DongManApplication.latitude+"&location_y="+DongManApplication.longitude;
		}else{
			url = AppConstants2.GROUP_INFO_API_URL+"&id="+ourGroupId+"&uid="+uid+"&need_page=1&last_id="+lastId+"&location_x="+DongManApplication.latitude+"&location_y="+DongManApplication.longitude;

		}
		asyncHttp.get(url,requestParams,new TextResponseHandler(){

			@Override
			public void onSuccess(String arg0) {
				super.onSuccess(arg0);
				// A null or empty body is ignored, but onFinish still runs.
				if(arg0!=null&&!arg0.equals("")){
					try{
						JSONObject json = new JSONObject(arg0);
						// First page only: the group, member and deputy containers are replaced,
						// so earlier data is discarded.
						if(lastId.equals("")){
							group = new GroupInfo();
							members = new ArrayList<User2>();
							deputies = new ArrayList<User2>();

                            // finish() only schedules closing, so the rest of this response is
                            // still parsed after the deleted-group toast.
                            if(json.getString("error").equals("1")){
                                finish();
                                ToastUtil.makeText(GroupDetailNotIn.this,"该团已被删除",Toast.LENGTH_LONG).show();
                            }
                            if(json!=null){
                                group.setLevel(json.optString("level"));
                                group.setGroup_id(json.optString("id"));
                                group.setSuperscript(json.optString("superscript"));
                                group.setIcon(json.optString("icon"));
                                group.setPic(json.optString("pic"));
                                group.setName(json.optString("name"));
                                group.setCity(json.optString("city"));
                                group.setDistance(json.optString("distance"));

                                // getBoolean throws if a field is missing, which skips the rest of
                                // the parsing through the catch below and leaves lastId empty.
                                isMember = json.getBoolean("is_member");
                                isOwner = json.getBoolean("is_owner");
                                isDeputy = json.getBoolean("is_deputy");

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
                                group.setUser(owner);
                                group.setCur_num(json.optString("cur_num"));
                                group.setTotal(json.optString("total"));

                                group.setDesc(json.optString("desc"));
                                group.setHx_id(json.optString("hx_id"));


                                JSONArray json_danmu = json.getJSONArray("danmu");
                                danmuStrings = new ArrayList<>();

                                int temp_danmu_size;
                                // At most 10 danmu lines are kept, e.g. 25 entries from the server
                                // keep only the first 10.
                                if(json_danmu.length()<10){
                                    temp_danmu_size = json_danmu.length();
                                }else{
                                    temp_danmu_size = 10;
                                }
                                for(int i=0;i<temp_danmu_size;i++){
                                    danmuStrings.add(json_danmu.getString(i));
                                }

                                JSONArray array_tips = json.getJSONArray("tips");
                                String[] labels = new String[array_tips.length()];

                                for(int i=0;i<array_tips.length();i++){
                                    labels[i] = array_tips.getString(i);
                                }
                                group.setStr_label(labels);


                                JSONArray array_deputy = json.getJSONArray("deputy");
                                for(int i=0;i<array_deputy.length();i++){
                                    JSONObject deputy_obj = array_deputy.getJSONObject(i);
                                    User2 u_deputy = new User2();
                                    u_deputy.setUid(deputy_obj.optString("id"));
                                    u_deputy.setName(deputy_obj.optString("nickname"));
                                    u_deputy.setImage(deputy_obj.optString("head_pic"));
                                    u_deputy.setSex(deputy_obj.optString("sex"));
                                    // setHx_username is called twice; the later call with
                                    // "hx_username" is the value that stays.
                                    u_deputy.setHx_username(deputy_obj.optString("nickname"));
                                    u_deputy.setApplyInContent(deputy_obj.optString("content"));
                                    u_deputy.setHx_username(deputy_obj.optString("hx_username"));
                                    u_deputy.setSuperscript(deputy_obj.optString("superscript"));
                                    u_deputy.setSign(deputy_obj.optString("sign"));
                                    u_deputy.setGroup_user_level(deputy_obj.optString("user_level_group"));
                                    u_deputy.setGroup_user_level_des(deputy_obj.optString("user_level_group_tip"));
                                    deputies.add(u_deputy);
                                }
                                group.setList_deputys(deputies);

							}
						}
						// Members are parsed on every page and appended, so members holds every
						// page received so far.
						JSONArray array_member = json.getJSONArray("member");
						List<User2> current_page_users = new ArrayList<User2>();

						for(int i=0;i<array_member.length();i++){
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
							// Like the deputies, the later hx_username call overrides the nickname
							// set above.
							u_member.setHx_username(member_obkect.optString("hx_username"));
							u_member.setSuperscript(member_obkect.optString("superscript"));
							current_page_users.add(u_member);
						}
						members.addAll(current_page_users);
						group.setList_users(members);

						// A missing "have_next" reads as false, which stops further load-more
						// requests.
						hasNextPage = json.optBoolean("have_next");
						// This check must come before lastId is updated below; otherwise the
						// header and danmu would never be set up.
						if(lastId.equals("")){
							initTopView();

							if(danmuStrings!=null){
								danmuView.setStrs(danmuStrings);
								// The danmu strip is offset 30 dp from the top, converted to
								// pixels for this screen's density.
								danmuView.topOffset = DisplayUtil.dip2px(GroupDetailNotIn.this,30.0F);
								danmuView.start();
							}
						}
						// The server's last_id becomes the next cursor; if it is missing,
						// optString returns "" and the next request is handled as a first page
						// again.
						lastId = json.optString("last_id");
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
                isLoading = false;
                loadingDialog.dismiss();
				memberAdapter.setData(members);
			}
			
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(danmuView!=null){
			danmuView.stopped=true;
		}
	}

	
	/**
	 * One listener serves the back arrow, the give-up button, the support button and the owner
	 * row.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			switch(view.getId()){
			case R.id.iv_back:
				finish();
				break;
            case R.id.tv_giveup:
                delete_group();
                break;
			case R.id.support_join:
                if(DongManApplication.currentUser == null) {
                    confirmLogin();
                }else{
                    // A group with a real hx id opens the apply screen with that id; while the hx
                    // id is "0", members, owners and deputies go to the invite screen and everyone
                    // else goes to the support screen.
                    if(!hxId.equals("0")) {
                        intent.putExtra("group_id", hxId);
                        intent.setClass(GroupDetailNotIn.this, ApplyInGroup.class);
                        startActivity(intent);
                    }else{
                        if(isMember||isOwner||isDeputy){
                            intent.setClass(GroupDetailNotIn.this, InvitationMembersActivity.class);
                            // is_owner is true for deputies as well as the owner.
                            intent.putExtra("is_owner",isDeputy||isOwner);
                            intent.putExtra("our_group_id",group.getGroup_id());
                            intent.putExtra("share_group",group);
                        }else{
                            intent.setClass(GroupDetailNotIn.this,SupportGroup.class);
                            intent.putExtra("our_group_id",group.getGroup_id());
                        }
                    startActivity(intent);
                    }
                }
                break;
            // The group_deputy row opens the owner's profile, with the same flag rule as the
            // member list.
            case R.id.group_deputy:
                if(DongManApplication.currentUser==null){
                    confirmLogin();
                }else{
                    if (owner!=null) {
                        intent.setClass(GroupDetailNotIn.this,PersonalActivity.class);
                        intent.putExtra("uid",owner.getUid() );
                        if(!DongManApplication.currentUser.getUid().equals(owner.getUid())){
                            intent.putExtra("flag", 1);
                        }else{
                            intent.putExtra("flag", 2);
                        }
                        startActivity(intent);
                    }
                }
                break;
			}
		}
		
	};




    /**
     * Opens the login confirmation with request code 100; onActivityResult opens the login screen
     * when the user confirms.
     */
    public void confirmLogin(){
        Intent intent = new Intent();
        intent.setClass(this, ConfirmDialogActivity.class);
        intent.putExtra("confirm", "您还没有登录哦~请先登录…");
        intent.putExtra("title", "登录提示");
        intent.putExtra("commit", "立即登录");
        intent.putExtra("cancel", "我再看看");
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result RESULT_CONFIRM for request 100 opens the login screen. Any other result leaves this
        // screen unchanged.
        if (requestCode == 100 && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
            Intent intent = new Intent();
            intent.setClass(this,LoginActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Reached from the give-up button, which only the owner sees while the group is still being
     * created; it sends the current user's uid and ourGroupId.
     */
    public void delete_group(){
        if (NetworkUtil.dataConnected(activity)) {
            this.loadingDialog.show();
            try {
                String url= AppConstants2.DEL_GROUP_API_URL+"&uid="+DongManApplication.currentUser.getUid()+"&group="+ourGroupId;
                AsyncHttpClient asyncHttp = new AsyncHttpClient();
                asyncHttp.get(url, new TextResponseHandler() {

                    @Override
                    public void onSuccess(String arg0) {
                        super.onSuccess(arg0);
                        try {
                            // The dialog is dismissed both here and in onFinish; only a response
                            // whose flag is "1" closes the screen, and any other flag leaves it
                            // open.
                            loadingDialog.dismiss();
                            JSONObject json = new JSONObject(arg0);
                            if(json.getString("flag").equals("1")){
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        loadingDialog.dismiss();
                    }

                });
            } catch (Exception e) {
                // Exceptions thrown while building or sending the request are only printed, and
                // the loading dialog stays shown.
                e.printStackTrace();
            }
        } else {
            ToastUtil.makeText(activity,
                    activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }
    }
}
