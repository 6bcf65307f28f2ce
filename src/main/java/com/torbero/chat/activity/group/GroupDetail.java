/*
 * Shows one group's detail screen. onCreate shows a loading dialog and builds the views in
 * initView; when a data connection exists, initData fetches the group JSON. Its success callback
 * fills the views and sets the fields that the shared click listener reads: groupHxId, groupId,
 * groupEntity, isOwner, isMember and isDeputy. Its onFinish then reveals the bottom bar and starts
 * the danmu view. A groupHxId of "0" marks a group that has not passed yet; that value changes
 * both the layout and what the edit button does. Giving up a group goes through delete_group, and
 * exitAndDeleteGroup first leaves the chat group on a background thread.
 */
package com.torbero.chat.activity.group;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.chat.EMGroupManager;
import com.torbero.chat.activity.ChatActivity;
import com.torbero.kandongman.AppManager;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.OtherPage;
import com.torbero.kandongman.R;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.group.AlbumLatestActivity;
import com.torbero.kandongman.group.ApplyInGroup;
import com.torbero.kandongman.group.GroupMember;
import com.torbero.kandongman.group.GroupNoticeListActivity;
import com.torbero.kandongman.group.GroupSetting;
import com.torbero.kandongman.group.InvitationMembersActivity;
import com.torbero.kandongman.group.NewGroupActivity;
import com.torbero.kandongman.group.SupportGroup;
import com.torbero.kandongman.views.DanmuView;
import com.torbero.entity.GroupInfo;
import com.torbero.entity.User2;
import com.torbero.kandongman.views.LoadingDialog;
import unnamed.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.GenderResources;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.DisplayUtil;
import unnamed.TextResponseHandler;

/**
 *  群详情
 *
 */
public class GroupDetail extends BaseActivity {


    //标题、公告、相册、租馆、用户、群成员、设置、发消息
    private ImageView bgImage, backButton, inviteFriendsImage;
    private LinearLayout memberLayout, labelLayout, usersLayout,passLayout;
    private TextView titleText, groupIdText, groupRateText, agreeInView;
    private ImageView groupIconImage, groupLevelImage, ownerImage,havePicImage;
    private ImageView memberGroupsImage,editImage,initialImage,ownerSuperscriptImage;
    private Button notMemberButton;
    private TextView inviteMemberView,notPassText,toSupportView,introText, ownerNameText,supportOrMemberText;
    private LinearLayout ownerLayout, noticeLayout, photoLayout, sendMessageLayout, settingLayout,noticeAlbumLayout;
    /**
     * Public bottom bar, made visible in the info request's onFinish whether or not the response
     * could be parsed.
     */
    public FrameLayout bottomLayout;

    /**
     * Spacer at the top of the scroll content; initView gives it the danmu view's height so the
     * scrollable content starts below the danmu area.
     */
    private View topBlankView;
    /**
     * Danmu view behind the scroll content; its paused flag is driven by the scroll touch logic
     * and its stopped flag is set in onDestroy.
     */
    private DanmuView danmuView;
    private ScrollView scrollView;

    /**
     * A new popup is built on every showPopUp call and replaces this reference.
     */
    private PopupWindow editPopup;

    /** owner user **/
    User2 owner = null;




    /**
     * Holds at most the first ten members of the response, because initData caps parsing at ten
     * entries.
     */
    private List<User2> memberList;
    /**
     * groupHxId starts empty and is set from the response's "hx_id"; the value "0" means the group
     * has not passed. groupName becomes the chat title when a message is sent.
     */
    private String groupLevel, groupHxId = "", groupName = "";
    /**
     * Stays null until a response with a "danmu" array has been parsed; onFinish only starts the
     * danmu view when this is non-null.
     */
    private ArrayList<String> danmuStrings;
    /**
     * One dialog is shared by loading, joining and deleting; every network path is expected to
     * dismiss it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Read from the intent in initView; it chooses between lookup by our_group_id and by hx id in
     * initData, and it also decides whether delete_group closes ChatActivity as well.
     */
    public boolean fromGroupFragment = false;
    // 是否是群主
    private boolean isOwner, isMember,  isDeputy=false, hasNewPic;

    /**
     * Per-user session cache keyed by the group's hx id; initData only rewrites an entry that
     * already exists.
     */
    private SharedPreferences sessionPrefs;
    /**
     * Empty until the response's "id" is read; delete_group does nothing while it is still empty.
     */
    private String groupId = "", userGroupLevel,userScore;// user所在的级别

    private SharedPreferences.Editor prefsEditor;
    /**
     * Stays null when the "level_tips" array is empty, and is passed on to GroupSetting as it is.
     */
    private String[] levelTips;

    /**
     * Set to this in onCreate; the listeners and callbacks use it as their context.
     */
    public GroupDetail activity = null;
    /**
     * A new GroupInfo is built for each non-empty response. Clicks that read it only work after
     * initData's callback has run.
     */
    private GroupInfo groupEntity;

    /**
     * A single listener serves every clickable view wired in initView and branches on the view id.
     * Most branches build an intent from fields filled by the info response.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each click starts from a fresh intent; every case sets its own target class and
            // extras.
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.bt_back:
                    finish();
                    break;
                case R.id.send_message:// 发消息

                    // The chat screen gets the hx group id rather than our_group_id, together with
                    // the group name that was read from the response.
                    intent.setClass(GroupDetail.this, ChatActivity.class);
                    intent.putExtra("chatType", 2);
                    intent.putExtra("groupId", groupHxId);
                    intent.putExtra("groupName", groupName);
                    startActivity(intent);
                    break;
                case R.id.setting:// 群设置
                    intent.setClass(GroupDetail.this, GroupSetting.class);
                    intent.putExtra("groupId", groupHxId);
                    intent.putExtra("share_group",groupEntity);
                    intent.putExtra("is_owner", isOwner);
                    intent.putExtra("group_level", groupLevel);
                    intent.putExtra("our_group_id", groupEntity.getGroup_id());
                    // The from_chat_activity flag is forwarded unchanged from the intent that
                    // opened this screen.
                    intent.putExtra("from_chat_activity", getIntent().getBooleanExtra("from_chat_activity", false));

                    intent.putExtra("from_group_fragment",fromGroupFragment);
                    intent.putExtra("level_tips",levelTips);
                    intent.putExtra("user_score",userScore);
                    intent.putExtra("is_deputy",isDeputy);
                    intent.putExtra("user_group_level",userGroupLevel);
                    startActivity(intent);
                    break;
                case R.id.group_edit: // 编辑群
                    // For a passed group, editing opens NewGroupActivity directly. For a group
                    // still at "0", a popup offers edit and give-up instead.
                    if(!groupHxId.equals("0")) {
                        intent.putExtra("has_data", true);
                        intent.setClass(GroupDetail.this, NewGroupActivity.class);
                        intent.putExtra("group", groupEntity);
                        startActivity(intent);
                    }else{
                        showPopUp(v);
                    }
                    break;
                default:
                    break;
                // This view is only made visible for an unpassed group whose viewer is the owner
                // or a member. It passes isOwner as is_owner.
                case R.id.invite_member:
                    intent.setClass(GroupDetail.this.activity, InvitationMembersActivity.class);
                    intent.putExtra("our_group_id", groupEntity.getGroup_id());
                    intent.putExtra("is_owner",isOwner);
                    intent.putExtra("share_group",groupEntity);
                    startActivity(intent);
                    break;
                // This button is only shown for a passed group to a viewer who is neither member
                // nor owner. The hx id travels under the group_id key.
                case R.id.not_member:
                    intent.putExtra("group_id", groupHxId);
                    intent.setClass(GroupDetail.this, ApplyInGroup.class);
                    startActivity(intent);
                    break;
                /**
                 * 邀请群成员
                 */
                case R.id.invite_friends://支持群 邀请好友 支持群邀请群成员时不需要传递hx_group
                    // Unlike the invite_member case, the is_owner extra here takes isDeputy's
                    // value, and no hx group id is sent.
                    intent.setClass(GroupDetail.this,InvitationMembersActivity.class);
                    intent.putExtra("is_owner",isDeputy);
                    intent.putExtra("our_group_id", groupEntity.getGroup_id());
                    intent.putExtra("share_group",groupEntity);
                    startActivity(intent);
                    break;
                case R.id.group_notice: // 群公告
                    // The notice list is open to members, owners and deputies; anyone else only
                    // gets a toast asking them to apply.
                    if(isMember||isOwner ||isDeputy) {
                        intent.setClass(GroupDetail.this.activity, GroupNoticeListActivity.class);
                        intent.putExtra("our_group_id", groupEntity.getGroup_id());
                        intent.putExtra("hx_group", groupHxId);
                        intent.putExtra("group_image", groupEntity.getIcon());
                        intent.putExtra("uid", DongManApplication.currentUser.getUid());
                        startActivity(intent);
                        StatService.onEvent(activity, "group_detail_notice", "V群详情公告点击次数", 1);
                    }else{
                        ToastUtil.makeText(GroupDetail.this, "你还不是该团团员哦！快申请加入吧！", Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.group_photo:
                    // The album is open to members and owners only, and album management is
                    // granted to deputies and owners. Opening the album hides the new-picture
                    // marker on this screen.
                    if(isMember||isOwner ) {
                        intent.setClass(GroupDetail.this.activity, AlbumLatestActivity.class);
                        intent.putExtra("group_id",groupEntity.getGroup_id());
                        intent.putExtra("hx_group",groupHxId);
                        intent.putExtra("manage_album",isDeputy||isOwner?true:false);
                        startActivity(intent);
                        StatService.onEvent(activity, "group_detail_album", "V群详情相册点击次数", 1);
                        havePicImage.setVisibility(View.GONE);
                    }else{
                        ToastUtil.makeText(GroupDetail.this, "你还不是该团团员哦！快申请加入吧！", Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.linear_owner:
                    // Opening the owner's page needs a data connection and a non-empty owner uid.
                    // Without a uid the click does nothing; without a connection a toast is shown.
                    if (NetworkUtil.dataConnected(GroupDetail.this))
                    {
                        if (owner != null && owner.getUid() != null && !owner.getUid().equals(""))
                        {
                            intent.putExtra("uid", owner.getUid());
                            intent.setClass(GroupDetail.this, OtherPage.class);
                            startActivity(intent);
                        }
                    }
                    else
                    {
                        ToastUtil.makeText(GroupDetail.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.member_groups:
                    // A group counts as unpassed when either id is "0". The toast then depends on
                    // the viewer's role, and the return skips opening the member list.
                    if(groupEntity.getGroup_id().equals("0") || groupHxId.equals("0"))
                    {// 此团尚未成功
                        if(isOwner)
                        {
                            ToastUtil.makeText(GroupDetail.this, "此团尚未成功，快去邀请其他人来支持吧！", Toast.LENGTH_LONG).show();
                        }
                        else if (isMember) {
                            ToastUtil.makeText(GroupDetail.this, "此团尚未成功，快去邀请其他人来支持吧！", Toast.LENGTH_LONG).show();
                        }else{
                            ToastUtil.makeText(GroupDetail.this, "快去支持下吧！", Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                    // Only passed groups reach the member list, which gets both the hx id and
                    // our_group_id.
                    intent.setClass(GroupDetail.this, GroupMember.class);
                    intent.putExtra("groupId", groupHxId);
                    intent.putExtra("our_group_id", groupEntity.getGroup_id());
                    intent.putExtra("group_name", groupEntity.getName());
                    intent.putExtra("is_owner",isOwner);
                    startActivity(intent);

                    break;
                case  R.id.to_support:
                    intent.setClass(GroupDetail.this.activity, SupportGroup.class);
                    intent.putExtra("our_group_id", groupEntity.getGroup_id());
                    startActivity(intent);
                    break;
                // The agree-in view is only made visible by initData's onFinish, for viewers who
                // have no role in the group.
                case R.id.agree_in:
                    agree_part_in();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_detail);
        // This must be assigned before the dialog is built, because the dialog and later callbacks
        // take activity as their context.
        activity = this;
        // The dialog is shown before loading starts and is dismissed in the request's onFinish,
        // or at once when there is no data connection.
        loadingDialog = new LoadingDialog(activity,R.style.loading_dialog);
        loadingDialog.show();
        // Views have to exist before initData runs, because its callback writes straight into
        // them.
        initView();
        if (NetworkUtil.dataConnected(GroupDetail.this))
        {
            initData();
        }
        else
        {
            loadingDialog.dismiss();
            ToastUtil.makeText(GroupDetail.this,getResources().getString(R.string.no_network),Toast.LENGTH_LONG).show();
        }
            
    }

    /**
     * Looks up every view and wires the shared listener. It also sizes the danmu area and installs
     * touch handling that pauses the danmu while the user scrolls.
     */
    public void initView() {

        havePicImage = (ImageView) findViewById(R.id.have_new_pic);
        inviteFriendsImage = (ImageView) findViewById(R.id.invite_friends);
        inviteFriendsImage.setOnClickListener(clickListener);
        initialImage = (ImageView) findViewById(R.id.initial);
        notPassText = (TextView) findViewById(R.id.not_pass);
        passLayout = (LinearLayout) findViewById(R.id.pass);
        noticeAlbumLayout = (LinearLayout) findViewById(R.id.layout_notice_album);
        supportOrMemberText = (TextView) findViewById(R.id.support_or_member);
        // Read here so that initData, which runs right after initView, can choose which URL to
        // build.
        fromGroupFragment = getIntent().getBooleanExtra("from_group_fragment",false);

        groupIdText = (TextView) findViewById(R.id.text_group_id);

        agreeInView = (TextView) findViewById(R.id.agree_in);
        agreeInView.setOnClickListener(clickListener);

        editImage = (ImageView) findViewById(R.id.group_edit);
        editImage.setOnClickListener(clickListener);
        noticeLayout = (LinearLayout) findViewById(R.id.group_notice);
        photoLayout = (LinearLayout) findViewById(R.id.group_photo);
        noticeLayout.setOnClickListener(clickListener);
        photoLayout.setOnClickListener(clickListener);
        titleText = (TextView) findViewById(R.id.group_title);
        groupIconImage = (ImageView) findViewById(R.id.group_image);
        ownerNameText = (TextView) findViewById(R.id.owner_name);
        ownerImage = (ImageView) findViewById(R.id.owner_image);
        ownerLayout = (LinearLayout) findViewById(R.id.linear_owner);
        ownerLayout.setOnClickListener(clickListener);
        backButton = (ImageView) findViewById(R.id.bt_back);
        backButton.setOnClickListener(clickListener);
        notMemberButton = (Button) findViewById(R.id.not_member);
        inviteMemberView = (TextView) findViewById(R.id.invite_member);
        toSupportView = (TextView) findViewById(R.id.to_support);
        notMemberButton.setOnClickListener(clickListener);
        inviteMemberView.setOnClickListener(clickListener);
        toSupportView.setOnClickListener(clickListener);

        bottomLayout = (FrameLayout) findViewById(R.id.show_bottom);


        //群成员
        memberGroupsImage = (ImageView) findViewById(R.id.member_groups);
        ownerSuperscriptImage = (ImageView) findViewById(R.id.initial_owner);
        memberLayout = (LinearLayout) findViewById(R.id.layout_member);
        //群等级
        groupLevelImage = (ImageView) findViewById(R.id.group_level_image);
        groupRateText = (TextView) findViewById(R.id.text_group_rate);
        //介绍
        introText = (TextView) findViewById(R.id.text_intro);

        sendMessageLayout = (LinearLayout) findViewById(R.id.send_message);
        settingLayout = (LinearLayout) findViewById(R.id.setting);
        usersLayout = (LinearLayout) findViewById(R.id.layout_users);
        // 标签
        labelLayout = (LinearLayout) findViewById(R.id.layout_label);


        sendMessageLayout.setOnClickListener(clickListener);
        settingLayout.setOnClickListener(clickListener);
        usersLayout.setOnClickListener(clickListener);
        memberGroupsImage.setOnClickListener(clickListener);

        danmuView = (DanmuView) findViewById(R.id.danmu);
        topBlankView = findViewById(R.id.top_blank);
        bgImage = (ImageView) findViewById(R.id.group_bg);

        int screen_height = DisplayUtil.getScreenHeight(this);
        FrameLayout.LayoutParams params_danmu = (FrameLayout.LayoutParams) danmuView.getLayoutParams();
        // The danmu area takes three fifths of the screen height; for a 1920-pixel screen that is
        // 1920*3/5 = 1152 pixels.
        params_danmu.height=screen_height*3/5;
        danmuView.setLayoutParams(params_danmu);

        LinearLayout.LayoutParams params_top_blank = (LinearLayout.LayoutParams) topBlankView.getLayoutParams();
        // The spacer matches the danmu height, so the content first shows just below the danmu
        // area.
        params_top_blank.height= params_danmu.height;
        topBlankView.setLayoutParams(params_top_blank);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // A touch-down pauses the danmu. On touch-up, the screen polls the scroll position every
        // 20 ms until it stops changing, so a fling is followed until it settles.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    danmuView.paused=true;
                }
                else if(event.getAction()==MotionEvent.ACTION_UP){
                    scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(0), 20);
                }
                // Returning false leaves the event to the ScrollView, so normal scrolling still
                // works.
                return false;
            }

            // Scroll position seen on the previous poll; two equal readings in a row mean
            // scrolling has stopped.
            private int lastScrollY = 0;

            Handler scrollHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    int y=scrollView.getScrollY();
                    // Once scrolling has settled, the danmu only resumes if the view is within 100
                    // pixels of the top. For example, settling at y=40 resumes it, while y=300
                    // leaves it paused.
                    if (lastScrollY == y) {
                        Log.i("test", "滑动位置：" + y);
                        if(y<100){
                            danmuView.paused=false;
                        }
                    } else {
                        // While the position is still moving, another poll is scheduled and the
                        // current position becomes the value to compare against.
                        scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(0), 20);
                        lastScrollY = scrollView.getScrollY();
                    }
                }

            };

        });


    }

    // 编辑 删除弹窗
    public void showPopUp(View v) {
        // Builds the edit popup used for unpassed groups. Edit opens NewGroupActivity; give-up
        // deletes the group.
        LayoutInflater lay = LayoutInflater.from(activity);
        View v_lay = lay.inflate(R.layout.pop_group_edit, null);
        TextView group_edit = (TextView) v_lay.findViewById(R.id.group_edit);
        TextView give_up = (TextView) v_lay.findViewById(R.id.give_up);
        // 超时未成功可以删除
        if(groupHxId.equals("0")){
            give_up.setVisibility(View.VISIBLE);
        }
        // The last argument makes the popup focusable.
        editPopup = new PopupWindow(v_lay,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);


        // On older Android versions a PopupWindow dismisses on outside touches only when it has a
        // background, so an empty BitmapDrawable is set alongside outside-touchable.
        editPopup.setFocusable(true);
        editPopup.setOutsideTouchable(true);
        editPopup.setBackgroundDrawable(new BitmapDrawable());

        int[] location = new int[2];
        v.getLocationOnScreen(location);

        // The popup is anchored just below the edit icon that was clicked.
        editPopup.showAsDropDown(v);

        // The edit entry sends the same extras as the passed-group edit path in the click
        // listener.
        group_edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("has_data", true);
                intent.setClass(GroupDetail.this, NewGroupActivity.class);
                intent.putExtra("group", groupEntity);
                startActivity(intent);
            }
        });

        // Both branches show the dialog first. An unpassed group has no chat group to leave, so it
        // goes straight to delete_group; otherwise the chat group is left first and
        // exitAndDeleteGroup then calls delete_group.
        give_up.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(groupHxId.equals("0")) {
                    loadingDialog.show();
                    delete_group();
                }else{
                    loadingDialog.show();
                    exitAndDeleteGroup();
                }
            }
        });

    }

    /**
    * 同意入团
    **/
    public void agree_part_in(){
        // Asks the server to add the current user to the group named by the intent's our_group_id,
        // not by the groupId that was read from the response.
        loadingDialog.show();
        AsyncHttpClient asyncHttp = new AsyncHttpClient();
        RequestParams re = new RequestParams();
        re.put("realAdd", "1");
        re.put("uid", DongManApplication.currentUser.getUid());
        re.put("group", getIntent().getStringExtra("our_group_id"));
        asyncHttp.get(AppConstants2.ADD_MEMBER_API_URL,re,new TextResponseHandler(){
            @Override
            public void onSuccess(String arg0) {
                super.onSuccess(arg0);
                try{
                    // The dialog is dismissed before parsing, so it closes even when the body is
                    // not valid JSON.
                    loadingDialog.dismiss();
                    JSONObject json = new JSONObject(arg0);
                    // A flag of 1 shows the server's message and closes this screen. Any other
                    // flag shows the message and keeps the screen open.
                    if(json.optInt("flag") ==1){
                        ToastUtil.makeText(GroupDetail.this, json.optString("msg"), Toast.LENGTH_LONG).show();
                        finish();
                    }else{
                        ToastUtil.makeText(GroupDetail.this, json.optString("msg"), Toast.LENGTH_LONG).show();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        });

    }
    public void initData() {
        // Requests this group's info and builds the whole screen from the response. onFinish then
        // applies the special-type rule, reveals the bottom bar, closes the dialog and starts the
        // danmu.
        sessionPrefs = getSharedPreferences("preferences_session_users", Activity.MODE_PRIVATE);


        AsyncHttpClient asyncHttp = new AsyncHttpClient();
        RequestParams re = new RequestParams();
        String url;
        // Coming from the group fragment, the group is looked up by our_group_id; otherwise it is
        // looked up by the hx id passed as group_id. Every parameter is put in the URL, so the
        // RequestParams stays empty.
        if(fromGroupFragment){
            url = AppConstants2.GROUP_INFO_API_URL+"&id="+getIntent().getStringExtra("our_group_id")+"&uid="+DongManApplication.currentUser.getUid();
        }else{
            url = AppConstants2.GROUP_INFO_API_URL+"&hx_id="+getIntent().getStringExtra("group_id")+"&uid="+DongManApplication.currentUser.getUid();
        }
        asyncHttp.get(url,re,new TextResponseHandler(){
            @Override
            public void onSuccess(String arg0) {
                super.onSuccess(arg0);
                try{
                    // A null or empty body is ignored; onFinish still runs and reveals the screen.
                    if (arg0 != null && !arg0.equals(""))
                    {
                        groupEntity = new GroupInfo();
                        memberList = new ArrayList<User2>();
                        JSONObject json = new JSONObject(arg0);

                        // An error of "1" closes the screen with a toast. The return skips
                        // parsing, but onFinish still runs afterwards.
                        if(json.getString("error").equals("1")){
                            finish();
                            ToastUtil.makeText(GroupDetail.this, "该团已被删除", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Only error "0" fills the screen. Any other value closes the screen with
                        // a deletion toast in the else branch.
                        if (json != null && json.getString("error").equals(("0")))
                        {

                            isMember = json.getBoolean("is_member");
                            groupId = json.getString("id");
                            groupEntity.setGroup_id(groupId);
                            userGroupLevel =  json.optString("user_level_group");
                            isOwner = json.getBoolean("is_owner");
                            isDeputy = json.getBoolean("is_deputy");
                            userScore = json.optString("user_score");
                            // getJSONArray throws when "level_tips" is missing. A JSONException
                            // anywhere in this block jumps to the catch and leaves the remaining
                            // views unfilled.
                            JSONArray tips_array = json.getJSONArray("level_tips");
                            if(tips_array != null && tips_array.length()>0) {
                                levelTips = new String[tips_array.length()];
                                for (int i = 0; i < tips_array.length(); i++) {
                                    levelTips[i] = tips_array.getString(i);
                                }
                            }
                            //管理员有邀请好友权限
                            if(isMember||isOwner||isDeputy){
                                inviteFriendsImage.setVisibility(View.VISIBLE);
                            }

                            groupEntity.setIs_memeber(isMember);
                            groupEntity.setIs_owner(isOwner);


                            groupIdText.setText("团号：" + groupId);
                            // From here on the click handlers see the real hx id, including "0"
                            // for an unpassed group.
                            groupHxId = json.getString("hx_id");
                            groupLevel = json.optString("level");
                            hasNewPic = json.optBoolean("have_new_pic");

                            if(hasNewPic){
                                havePicImage.setVisibility(View.VISIBLE);
                            }
                            // The superscript load has its own try, so a failure here does not
                            // stop the rest of the screen from being filled.
                            try{
                                if(json.optString("superscript")!=null&&!json.optString("superscript").equals("")) {
                                    initialImage.setVisibility(View.VISIBLE);
                                    ImageLoader.getInstance().displayImage(
                                            json.optString("superscript"),
                                            initialImage);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // Only owners and deputies see the edit icon.
                            if(isOwner || isDeputy){
                                editImage.setVisibility(View.VISIBLE);
                            }

                            ImageLoader.getInstance().displayImage(
                               json.optString("pic"),bgImage);
                            ImageLoader.getInstance().displayImage(json.optString("icon"), groupIconImage);

                            groupName = json.getString("name");
                            titleText.setText(json.getString("name"));

                            groupEntity.setName(json.getString("name"));
                            groupEntity.setIcon(json.optString("icon"));
                            groupEntity.setPic(json.optString("pic"));
                            // The cache entry is only rewritten when one already exists for this
                            // hx id. Its fields are joined by "######": for a group named A with
                            // icon i.png, id 42 and no superscript, the entry becomes
                            // "A######i.png######42######0######".
                            if (!sessionPrefs.getString(groupHxId, "").equals("")) {

                                prefsEditor = sessionPrefs.edit();

                                prefsEditor.putString(groupHxId, json.getString("name") + "######"
                                        + json.getString("icon") + "######"
                                        + json.getString("id") + "######"
                                        + "0######"+json.optString("superscript"));
                                prefsEditor.commit();
                            }

                            // getJSONObject throws when "owner" is missing, which ends parsing
                            // through the JSONException catch.
                            JSONObject json_owner = json.getJSONObject("owner");

                            owner = new User2();
                            owner.setHx_username(json_owner.optString("hx_username"));
                            owner.setUid(json_owner.optString("id"));
                            owner.setName(json_owner.optString("nickname"));
                            owner.setImage(json_owner.optString("head_pic"));
                            owner.setSex(json_owner.optString("sex"));
                            owner.setSuperscript(json_owner.optString("superscript"));
                            groupEntity.setUser(owner);
                            if(!json_owner.optString("superscript").equals("")) {
                                ownerSuperscriptImage.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(
                                        json_owner.optString("superscript"),
                                        ownerSuperscriptImage);
                            }
                            ImageLoader.getInstance().displayImage(owner.getImage(), ownerImage);
                            ownerNameText.setText(json_owner.optString("nickname"));
                            // The avatar background is picked from GENDER_AVATARS by the owner's
                            // sex; optInt gives 0 when "sex" is missing.
                            ownerImage.setBackgroundResource(AppConstants.GENDER_AVATARS[json_owner.optInt("sex")]);

                            // The level string has to parse as an integer, and that integer is
                            // used as an index into LEVEL_IMAGES.
                            groupLevelImage.setImageResource(GenderResources.LEVEL_IMAGES[Integer.parseInt(json.optString("level"))]);

                            // 团进度
                            groupRateText.setText(json.optString("cur_num") +"/"+json.optString("total"));
                            groupEntity.setLevel(json.optString("level"));
                            groupEntity.setLevel_day(json.optInt("level_day"));
                            groupEntity.setLevel_percent(json.optInt("level_percent"));
                            introText.setText(json.optString("desc"));


                            groupEntity.setDesc(json.optString("desc"));



                            // Danmu lines are copied in response order into danmuStrings, which
                            // onFinish hands to the danmu view.
                            JSONArray json_danmu = json.getJSONArray("danmu");
                            danmuStrings = new ArrayList<String>();
                            for (int i = 0; i < json_danmu.length(); i++) {
                                danmuStrings.add(json_danmu.getString(i));
                            }

                            // The "tips" array becomes the group's labels; an empty array gives no
                            // label rows.
                            JSONArray array_tips = json.getJSONArray("tips");
                            String[] labels = new String[array_tips.length()];
                            for (int i = 0; i < array_tips.length(); i++) {
                                labels[i] = array_tips.getString(i);
                            }
                            groupEntity.setStr_label(labels);

                            JSONArray array_member = json.getJSONArray("member");

                            int temp_member_size = 0;

                            // Parsing is capped at ten members: 25 entries give 10 users, while 4
                            // entries give 4.
                            if (array_member.length() < 10) {
                                temp_member_size = array_member.length();
                            } else {
                                temp_member_size = 10;
                            }
                            for (int i = 0; i < temp_member_size; i++) {

                                JSONObject member_obkect = array_member.getJSONObject(i);
                                User2 u = new User2();
                                u.setUid(member_obkect.optString("id"));
                                u.setName(member_obkect.optString("nickname"));
                                u.setImage(member_obkect.optString("head_pic"));
                                u.setSex(member_obkect.optString("sex"));
                                u.setHx_username(member_obkect.optString("nickname"));
                                u.setApplyInContent(member_obkect.optString("content"));
                                // This second setHx_username replaces the nickname set a few lines
                                // above with the response's "hx_username".
                                u.setHx_username(member_obkect.optString("hx_username"));
                                u.setSuperscript(member_obkect.optString("superscript"));
                                memberList.add(u);
                            }
                            groupEntity.setList_users(memberList);
                            LayoutInflater inflater = getLayoutInflater();
                            List<User2> temp_member = null;
                            // The rows shown are limited to the first ten members.
                            if (memberList.size() > 10) {

                                temp_member = memberList.subList(0, 10);
                            } else {
                                temp_member = memberList;
                            }
                            // One row is inflated per member. It shows the superscript badge only
                            // when the member has one, and clicking its icon opens that member's
                            // page.
                            for (final  User2 user : temp_member) {
                                View item = inflater.inflate(R.layout.item_watch_user, null);
                                ImageView initial = (ImageView) item.findViewById(R.id.initial);
                                if(!user.getSuperscript().equals("")){
                                    initial.setVisibility(View.VISIBLE);
                                    ImageLoader.getInstance().displayImage(
                                            user.getSuperscript(), initial);
                                }else{
                                    initial.setVisibility(View.GONE);
                                }
                                ImageView item_icon = (ImageView) item.findViewById(R.id.item_img);
                                // The default icon is set first, so it shows until the image
                                // loader replaces it with the avatar.
                                item_icon.setImageResource(R.drawable.icon_default);
                                item_icon.setBackgroundResource(AppConstants.GENDER_AVATARS[user.getSex()]);
                                ImageLoader.getInstance().displayImage(user.getImage(), item_icon);//下载用户列表中显示的头像
                                // The User2 is stored on the row so that code holding only the view
                                // can get back to the member.
                                item.setTag(user);
                                usersLayout.addView(item);// 把布局装在用户列表布局内
                                item_icon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        Intent intent = new Intent(GroupDetail.this, OtherPage.class);
                                        intent.putExtra("uid", user.getUid());
                                        startActivity(intent);

                                    }
                                });
                            }

                            // One label row is added for each label stored on groupEntity.
                            LayoutInflater inflater_label = getLayoutInflater();
                            for (String label : groupEntity.getStr_label()) {
                                View item = inflater_label.inflate(R.layout.item_label, null);
                                TextView item_icon = (TextView) item.findViewById(R.id.item_label_grid);
                                item_icon.setText("" + label);
                                labelLayout.addView(item);
                            }
                            // An unpassed group hides the notice, album and passed sections.
                            // Owners and members get the invite button, and everyone else gets the
                            // support button.
                            if(groupHxId.equals("0")){
                                // 表示团还没有通过
                                noticeAlbumLayout.setVisibility(View.GONE);
                                passLayout.setVisibility(View.GONE);
                                notPassText.setVisibility(View.VISIBLE);
                                if(isOwner ||isMember){
                                    inviteMemberView.setVisibility(View.VISIBLE);
                                }else{
                                    toSupportView.setVisibility(View.VISIBLE);
                                }
                                supportOrMemberText.setText("支持的人");
                            }else{
                                // A passed group shows the member section to members and owners,
                                // and the apply button to everyone else.
                                passLayout.setVisibility(View.VISIBLE);
                                notPassText.setVisibility(View.GONE);
                                if(isMember|| isOwner){
                                    memberLayout.setVisibility(View.VISIBLE);
                                }else{
                                    notMemberButton.setVisibility(View.VISIBLE);
                                }
                                supportOrMemberText.setText("团成员");
                            }
                        }
                        else
                        {
                            // Reached when the error value is neither "0" nor "1".
                            ToastUtil.makeText(activity, "该团已经被团长大人删除", Toast.LENGTH_LONG).show();
                            activity.finish();
                        }
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            // onFinish runs after onSuccess, and also when the request fails, so the dialog always
            // closes and the bar always appears.
            @Override
            public void onFinish() {
                super.onFinish();
                // When the intent's type is "11" and the viewer has no role in the group, every
                // role button is hidden and only agree-in remains.
                if( getIntent().getStringExtra("type")!=null&&getIntent().getStringExtra("type").equals("11")){
                    if(!isMember && !isDeputy && !isOwner){
                        memberLayout.setVisibility(View.GONE);
                        notMemberButton.setVisibility(View.GONE);
                        inviteMemberView.setVisibility(View.GONE);
                        toSupportView.setVisibility(View.GONE);
                        agreeInView.setVisibility(View.VISIBLE);
                    }
                }
                bottomLayout.setVisibility(View.VISIBLE);
                loadingDialog.dismiss();

                // The danmu view is only started when a danmu array was parsed, and its lines
                // begin 80 dp from the top.
                if(danmuStrings!=null) {
                    danmuView.setStrs(danmuStrings);
                    danmuView.topOffset = DisplayUtil.dip2px(GroupDetail.this, 80);
                    danmuView.start();
                }
            }

        });


    }

    /**
     * Leaves and deletes the hx chat group on a worker thread, because the call blocks. UI work
     * returns to the main thread through runOnUiThread.
     */
    private void exitAndDeleteGroup() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    EMGroupManager.getInstance().exitAndDeleteGroup(groupHxId);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            loadingDialog.dismiss();
                            // The result is set to RESULT_OK before the server-side deletion
                            // starts; delete_group then runs on the main thread.
                            setResult(RESULT_OK);
                            delete_group();
                        }
                    });
                } catch (final Exception e) {
                    // When leaving the chat group fails, the server group is not deleted; the
                    // dialog closes and the error message is shown.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            loadingDialog.dismiss();
                            ToastUtil.makeText(getApplicationContext(), "解散团聊失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Deletes the group on the server by groupId and uid. On a flag of "1" it closes this screen
     * and any tracked GroupDetail, and also ChatActivity when the screen was not opened from the
     * group fragment.
     */
    public void delete_group() {
        if(!groupId.equals("")) {

            if (NetworkUtil.dataConnected(activity)) {
                try {
                    // The delete request is built from the current user's uid and the groupId read
                    // from the info response.
                    String url = AppConstants2.DEL_GROUP_API_URL + "&uid=" + DongManApplication.currentUser.getUid() + "&group=" + groupId;
                    AsyncHttpClient asyncHttp = new AsyncHttpClient();

                    asyncHttp.get(url, new TextResponseHandler() {

                        @Override
                        public void onSuccess(String arg0) {
                            super.onSuccess(arg0);
                            try {
                                loadingDialog.dismiss();
                                JSONObject json = new JSONObject(arg0);
                                // Only a flag of "1" closes anything; any other flag leaves the
                                // screen open without a message.
                                if (json.getString("flag").equals("1")) {
                                    try {
                                        finish();
                                        AppManager.getAppManager().finishActivity(
                                                Class.forName("com.torbero.chat.activity.group.GroupDetail"));
                                        // When the screen was opened from the chat screen rather
                                        // than the fragment, the chat activity is closed too,
                                        // because its group no longer exists.
                                        if (!fromGroupFragment) {
                                            AppManager.getAppManager().finishActivity(Class.forName("com.torbero.chat.activity.ChatActivity"));
                                        }
                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without a connection the dialog is dismissed and a no-network toast is shown.
                loadingDialog.dismiss();
                ToastUtil.makeText(activity, activity.getResources().getString(R.string.no_network),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (danmuView != null) {
            // Setting stopped signals the danmu view to stop once the activity is destroyed; the
            // null check covers a destroy before initView has run.
            danmuView.stopped = true;
        }
    }
}
