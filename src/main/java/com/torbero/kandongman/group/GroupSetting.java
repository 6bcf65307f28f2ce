/*
 * Runs the settings screen of one chat group. It reads the group and the viewer's role from the
 * launching Intent, or from the Bundle that onSaveInstanceState fills under the same keys. It then
 * loads the SDK group on a worker thread to set the owner, block and notification controls. One
 * shared click listener routes each control it is attached to by view id: to another screen, to a
 * local preference, to an SDK block call on a new thread, or to a GET request whose JSON reply
 * carries "flag" and "msg". Exit, dismiss and clear-history first open a confirming dialog
 * activity, and they act only when onActivityResult gets RESULT_OK for the matching request code.
 */
package com.torbero.kandongman.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.torbero.chat.activity.AlertDialog;
import com.torbero.entity.GroupInfo;
import com.torbero.kandongman.AppManager;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.ReportActivity;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class GroupSetting extends BaseActivity {
    /**
     * Read from the extra or the restored Bundle and written back in onSaveInstanceState under
     * "from_group_fragment".
     */
    private boolean fromGroupFragment = false;
    /**
     * Shown in the header as "LV" plus this value. If the extra is absent, string concatenation
     * renders it as "LVnull".
     */
    private String groupLevel = "";
    /**
     * Forwarded unchanged under "our_group_id" to the member title and invitation screens.
     */
    private String ourGroupId = "";
    /**
     * Must be non-null by the end of state loading, because onCreate reads its city and check flag
     * right away. Its getGroup_id() is the "id" sent in the check-state and location requests, and
     * the whole object is forwarded to the grade and invitation screens.
     */
    private GroupInfo shareGroup;
    private RelativeLayout groupNameLayout;
    /**
     * Together with isOwner, this only decides whether the relocate and join-verification rows are
     * shown. Whether the dismiss button replaces exit is decided separately, from the SDK group's
     * owner.
     */
    private boolean isDeputy;
    private boolean isOwner;
    private String userGroupLevel;
    /**
     * Forwarded as-is to the member title screen together with userScore and userGroupLevel.
     */
    private String[] levelTips;
    private String userScore;
    private RelativeLayout clearHistoryLayout;//清空历史
    private RelativeLayout groupInVerifyLayout;//入团验证
    private RelativeLayout blockLayout;//屏蔽整个群
    private RelativeLayout reportLayout;//举报瑞团
    private RelativeLayout inviteLayout;//邀请好友
    private TextView locationText;//瑞团所在城市位置
    private RelativeLayout msgTipsLayout;//信息提示
    private RelativeLayout noticeLayout;//团公告
    private RelativeLayout gradeLayout;//团等级
    private RelativeLayout relocateLayout;//瑞团重新定位

    private TextView exitGroupText;//退出群
    private TextView dismissGroupText;//解散群

    private ImageView openTipsIcon;//打开提示信息
    private ImageView closeTipsIcon;//关闭提示信息
    private ImageView openVerifyIcon;//打开群组验证信息
    private ImageView closeVerifyIcon;//关闭群组验证

    private ImageView blockGroupMsgIcon, unblockGroupMsgIcon;

    /**
     * SDK group id. It is used for every EMGroupManager call, for clearing the conversation,
     * inside the notification preference key, and as the hx_group request parameter.
     */
    private String groupId;
    /**
     * Written by the worker threads started in onCreate and in the block handlers, and read on the
     * UI thread inside the runOnUiThread callback.
     */
    private EMGroup emGroup;
    /**
     * One dialog instance is shared by every request and the clear action. A touch outside it does
     * not dismiss it, so it stays up until a callback dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Private preferences file "preferences_setting", which holds one "message_sound_" boolean per
     * group id.
     */
    private SharedPreferences preferences;
    private Context context;

    private TextView levelText;
    /**
     * These request codes tell onActivityResult which confirm dialog returned. Only
     * REQUEST_DISMISS_GROUP is visible outside this class.
     */
    private static final int REQUEST_EXIT_GROUP = 1;
    public static final int REQUEST_DISMISS_GROUP = 2;
    private static final int REQUEST_CLEAR_HISTORY=3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatgroup_settings);
        preferences = this.getSharedPreferences("preferences_setting", Context.MODE_PRIVATE);
        context = this;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        // A null Bundle means a fresh launch, so values come from the Intent. Otherwise they come
        // from the Bundle, and each key here must match the one written in onSaveInstanceState or
        // the value is lost on recreation.
        if(savedInstanceState==null){
            shareGroup = (GroupInfo)getIntent().getSerializableExtra("share_group");
            levelTips = getIntent().getStringArrayExtra("level_tips");
            userScore = getIntent().getStringExtra("user_score");
            isDeputy = getIntent().getBooleanExtra("is_deputy", false);
            isOwner = getIntent().getBooleanExtra("is_owner", false);
            userGroupLevel = getIntent().getStringExtra("user_group_level");
            fromGroupFragment = getIntent().getBooleanExtra("from_group_fragment",false);
            groupLevel = getIntent().getStringExtra("group_level");
            groupId = getIntent().getStringExtra("groupId");
            ourGroupId = getIntent().getStringExtra("our_group_id");
        }else{
            shareGroup = (GroupInfo)savedInstanceState.getSerializable("share_group");
            levelTips = savedInstanceState.getStringArray("level_tips");
            userScore = savedInstanceState.getString("user_score");
            isDeputy = savedInstanceState.getBoolean("is_deputy", false);
            isOwner = savedInstanceState.getBoolean("is_owner", false);
            userGroupLevel = savedInstanceState.getString("user_group_level");
            fromGroupFragment = savedInstanceState.getBoolean("from_group_fragment",false);
            groupLevel = savedInstanceState.getString("group_level");
            groupId = savedInstanceState.getString("groupId");
            ourGroupId = savedInstanceState.getString("our_group_id");
        }
        blockGroupMsgIcon = (ImageView) findViewById(R.id.block_groupmsg);
        levelText = (TextView) findViewById(R.id.group_level);
        levelText.setText("LV"+groupLevel);
        msgTipsLayout = (RelativeLayout) findViewById(R.id.layout_msg_tips);
        closeTipsIcon = (ImageView) findViewById(R.id.close_tips);
        openTipsIcon = (ImageView) findViewById(R.id.open_tips);
        unblockGroupMsgIcon = (ImageView) findViewById(R.id.unblock_groupmsg);
        blockLayout = (RelativeLayout) findViewById(R.id.layout_block);
        reportLayout = (RelativeLayout) findViewById(R.id.report_group);
        inviteLayout = (RelativeLayout) findViewById(R.id.invite_friends);
        clearHistoryLayout = (RelativeLayout) findViewById(R.id.clear_all_history);
        groupInVerifyLayout = (RelativeLayout) findViewById(R.id.group_in_verify);
        gradeLayout = (RelativeLayout) findViewById(R.id.group_grade);
        relocateLayout = (RelativeLayout) findViewById(R.id.re_locate);
        noticeLayout = (RelativeLayout) findViewById(R.id.group_notice);
        locationText = (TextView) findViewById(R.id.location);
        // Throws if shareGroup is null, which is why the group must have been passed under
        // "share_group".
        locationText.setText(shareGroup.getCity());
        exitGroupText = (TextView) findViewById(R.id.exit_group);
        dismissGroupText = (TextView) findViewById(R.id.dismiss_group);
        openVerifyIcon = (ImageView) findViewById(R.id.open_verify);
        closeVerifyIcon = (ImageView) findViewById(R.id.close_verify);
        // The open icon marks that joining needs approval. needVeifify later flips the pair only
        // after the server confirms.
        if(shareGroup.isAdd_need_check()==true){
            openVerifyIcon.setVisibility(View.VISIBLE);
            closeVerifyIcon.setVisibility(View.GONE);
        }else{
            openVerifyIcon.setVisibility(View.GONE);
            closeVerifyIcon.setVisibility(View.VISIBLE);
        }
        groupNameLayout = (RelativeLayout) findViewById(R.id.rl_group_setting_groupname);
        groupNameLayout.setOnClickListener(onClickListener);
        gradeLayout.setOnClickListener(onClickListener);
        openTipsIcon.setOnClickListener(onClickListener);
        closeTipsIcon.setOnClickListener(onClickListener);
        blockGroupMsgIcon.setOnClickListener(onClickListener);
        unblockGroupMsgIcon.setOnClickListener(onClickListener);
        clearHistoryLayout.setOnClickListener(onClickListener);
        exitGroupText.setOnClickListener(onClickListener);
        dismissGroupText.setOnClickListener(onClickListener);
        reportLayout.setOnClickListener(onClickListener);
        inviteLayout.setOnClickListener(onClickListener);
        openVerifyIcon.setOnClickListener(onClickListener);
        closeVerifyIcon.setOnClickListener(onClickListener);
        relocateLayout.setOnClickListener(onClickListener);
        noticeLayout.setOnClickListener(onClickListener);

        // The relocate and verification rows are made visible only for the owner or a deputy. For
        // anyone else they keep whatever visibility the layout gives them.
        if(isOwner==true||isDeputy==true){
            relocateLayout.setVisibility(View.VISIBLE);
            groupInVerifyLayout.setVisibility(View.VISIBLE);
        }
        // Without a data connection the screen shows a toast and closes. finish() only schedules
        // the close, so the rest of onCreate, including the back listener, still runs.
        if(NetworkUtil.dataConnected(this)){
            // The group may have to come from the server, so it is loaded off the UI thread and
            // shown back on it.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Prefers the locally cached group. On a miss it fetches the group from
                        // the server and stores it locally, so later lookups here find it in the
                        // cache.
                        emGroup = EMGroupManager.getInstance().getGroup(groupId);
                        if(emGroup==null){
                            emGroup = EMGroupManager.getInstance().getGroupFromServer(groupId);

                            EMGroupManager.getInstance().createOrUpdateLocalGroup(emGroup);
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Ownership here compares the current user's hx username with the
                                // SDK group's owner. A match hides exit and shows dismiss;
                                // otherwise both keep their layout visibility.
                                if(DongManApplication.currentUser.getHx_username().equals(emGroup.getOwner())
                                        ){
                                    //如果是群主，显示解散按钮
                                    exitGroupText.setVisibility(View.GONE);
                                    dismissGroupText.setVisibility(View.VISIBLE);
                                }

                                // A visible block icon means messages are currently blocked, and a
                                // visible unblock icon means they are received. The click cases
                                // below rely on this mapping.
                                if(emGroup.getMsgBlocked()){
                                    // 群组消息屏蔽
                                    blockGroupMsgIcon.setVisibility(View.VISIBLE);
                                    unblockGroupMsgIcon.setVisibility(View.INVISIBLE);
                                } else{
                                    // 群组消息接收
                                    blockGroupMsgIcon.setVisibility(View.INVISIBLE);
                                    unblockGroupMsgIcon.setVisibility(View.VISIBLE);
                                }
                                // The key is per group; for group id "123" it is
                                // "message_sound_123". An unset key defaults to true, and true
                                // shows the close_tips icon.
                                if (preferences.getBoolean("message_sound_"+groupId, true)) {
                                    openTipsIcon.setVisibility(View.GONE);
                                    closeTipsIcon.setVisibility(View.VISIBLE);
                                } else {
                                    openTipsIcon.setVisibility(View.VISIBLE);
                                    closeTipsIcon.setVisibility(View.GONE);
                                }
                            }
                        });
                    } catch (EaseMobException e) {
                        // If the lookup or server fetch throws, the UI callback is never posted,
                        // so the owner, block and tips controls keep their layout state.
                        e.printStackTrace();
                    }
                }
            }).start();
        }else{
            ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
            finish();
        }


        // Back simply closes this screen and saves no pending change.
        findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GroupSetting.this.finish();
            }
        });
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("share_group", shareGroup);
        outState.putStringArray("level_tips", levelTips);
        outState.putString("user_score", userScore);
        outState.putBoolean("is_deputy",isDeputy);
        outState.putBoolean("is_owner", isOwner);
        outState.putString("user_group_level",userGroupLevel);
        outState.putBoolean("from_group_fragment", fromGroupFragment);
        outState.putString("group_level", groupLevel);
        outState.putString("groupId", groupId);
        outState.putString("our_group_id", ourGroupId);
    }

    /**
     * Called on the UI thread right after onActivityResult shows the progress dialog. It clears
     * the local conversation for groupId, dismisses the dialog, then finishes this screen and the
     * group manage screen. The manage screen is looked up by class name, and
     * ClassNotFoundException is thrown only if that class cannot be loaded.
     */
    public void clearGroupHistory() {
        // 清空会话
        EMChatManager.getInstance().clearConversation(groupId);
        progressDialog.dismiss();
        try {
            finish();
            AppManager.getAppManager().finishActivity(Class.forName("com.torbero.kandongman.GroupManageActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    };
    public View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A fresh Intent is built on every click. Only the cases that launch a screen through
            // it give it a target class.
            Intent intent = new Intent();
            switch (v.getId()) {
                // The notice list gets the server group id, the SDK id and the icon from
                // shareGroup, plus the current user's uid.
                case R.id.group_notice: {
                    intent.setClass(context,GroupNoticeListActivity.class);
                    intent.putExtra("our_group_id",shareGroup.getGroup_id());
                    intent.putExtra("hx_group",shareGroup.getHx_id());
                    intent.putExtra("group_image",shareGroup.getIcon());
                    intent.putExtra("uid",DongManApplication.currentUser.getUid());
                    startActivity(intent);
                }
                break;
                case R.id.layout_block:
                    // Chooses the action from whichever icon is visible and updates the icons
                    // before the SDK call finishes. If unblocking fails here, a toast is shown but
                    // the icons are not restored.
                    if (blockGroupMsgIcon.getVisibility() == View.VISIBLE) {
                        blockGroupMsgIcon.setVisibility(View.INVISIBLE);
                        unblockGroupMsgIcon.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The same cache-then-server lookup as in onCreate, repeated
                                    // so that blocking works even when the initial load did not
                                    // store the group.
                                    emGroup = EMGroupManager.getInstance().getGroup(groupId);
                                    if(emGroup==null){
                                        emGroup = EMGroupManager.getInstance().getGroupFromServer(groupId);
                                        EMGroupManager.getInstance().createOrUpdateLocalGroup(emGroup);
                                    }
                                    // 接收群组消息
                                    EMGroupManager.getInstance().unblockGroupMessage(groupId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            ToastUtil.makeText(context, "屏蔽信息失败", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else {
                        blockGroupMsgIcon.setVisibility(View.VISIBLE);
                        unblockGroupMsgIcon.setVisibility(View.INVISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    emGroup = EMGroupManager.getInstance().getGroup(groupId);
                                    if(emGroup==null){
                                        emGroup = EMGroupManager.getInstance().getGroupFromServer(groupId);
                                        EMGroupManager.getInstance().createOrUpdateLocalGroup(emGroup);
                                    }
                                    // 屏蔽群组消息
                                    EMGroupManager.getInstance().blockGroupMessage(groupId);
                                } catch (Exception e) {
                                    // A failed block is reported to the user only when the group
                                    // is known and the SDK's current user is its owner. Any other
                                    // failure is only logged.
                                    Log.e("block", "" + e.getMessage());
                                    e.printStackTrace();
                                    if(emGroup != null
                                            && EMChatManager.getInstance().getCurrentUser().equals(emGroup.getOwner())){
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                ToastUtil.makeText(context, "团长大人无法屏蔽团消息哦", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        }).start();
                    }
                    break;
                // The block icon is visible, so messages are blocked and this click unblocks them.
                // The icons flip at once, and the failure callback flips them back before showing
                // a toast.
                case R.id.block_groupmsg:
                    blockGroupMsgIcon.setVisibility(View.INVISIBLE);
                    unblockGroupMsgIcon.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                emGroup = EMGroupManager.getInstance().getGroup(groupId);
                                if(emGroup==null){
                                    emGroup = EMGroupManager.getInstance().getGroupFromServer(groupId);
                                    EMGroupManager.getInstance().createOrUpdateLocalGroup(emGroup);
                                }
                                // 接收群组消息
                                EMGroupManager.getInstance().unblockGroupMessage(groupId);
                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        blockGroupMsgIcon.setVisibility(View.VISIBLE);
                                        unblockGroupMsgIcon.setVisibility(View.INVISIBLE);
                                        ToastUtil.makeText(context, "屏蔽信息失败", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }).start();
                    break;
                // Mirror of the case above: messages are being received, so this click blocks
                // them, and the icons are restored if the SDK call throws.
                case R.id.unblock_groupmsg:
                    blockGroupMsgIcon.setVisibility(View.VISIBLE);
                    unblockGroupMsgIcon.setVisibility(View.INVISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                emGroup = EMGroupManager.getInstance().getGroup(groupId);
                                if(emGroup==null){
                                    emGroup = EMGroupManager.getInstance().getGroupFromServer(groupId);
                                    EMGroupManager.getInstance().createOrUpdateLocalGroup(emGroup);
                                }
                                // 屏蔽群组消息
                                EMGroupManager.getInstance().blockGroupMessage(groupId);
                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        blockGroupMsgIcon.setVisibility(View.INVISIBLE);
                                        unblockGroupMsgIcon.setVisibility(View.VISIBLE);
                                        ToastUtil.makeText(context, "屏蔽信息失败", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }).start();
                    break;
                // Stores false under the group's key and shows the open_tips icon, matching the
                // mapping onCreate reads back. commit() writes synchronously, before the
                // statistics event.
                case R.id.close_tips:
                    //点击开启消息提示
                    openTipsIcon.setVisibility(View.VISIBLE);
                    closeTipsIcon.setVisibility(View.GONE);
                    try {
                        // 写入设置 
                        Editor editor_message = preferences.edit();
                        editor_message.putBoolean("message_sound_"+groupId, false);
                        editor_message.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    StatService.onEvent(GroupSetting.this, "group_setting_open_tips", "V群设置开启消息提示次数", 1);
                    break;
                // Stores true under the group's key and shows close_tips. This is the same state
                // onCreate shows when the key has never been written.
                case R.id.open_tips:
                    try {//点击关闭消息提示
                        openTipsIcon.setVisibility(View.GONE);
                        closeTipsIcon.setVisibility(View.VISIBLE);
                        // 写入设置
                        Editor editor_message = preferences.edit();
                        editor_message.putBoolean("message_sound_"+groupId, true);
                        editor_message.commit();
                        StatService.onEvent(GroupSetting.this, "group_setting_close_tips", "V群设置关闭消息提示次数", 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // A click on close_verify asks the server to require approval (flag 1), and a
                // click on open_verify asks to drop it (flag 0). The icons do not change here.
                case R.id.close_verify:
                    needVeifify(1);
                    StatService.onEvent(context, "count_of_apply_group", "申请入团验证开", 1);
                    break;
                case R.id.open_verify:
                    needVeifify(0);
                    StatService.onEvent(context, "count_of_apply_group", "申请入团验证关", 1);
                    break;
                case R.id.re_locate:
                    // The label is set to the app-wide city before the request is sent, and it
                    // keeps that text whatever the server replies.
                    locationText.setText(DongManApplication.city);
                    sendLocation();
                    StatService.onEvent(context, "count_of_re_groupchat_location", "团聊重新定位点击", 1);
                    break;
                // The group name row opens the member title screen and passes the viewer's level
                // data and deputy flag.
                case R.id.rl_group_setting_groupname:
                    Intent intent_tips = new Intent();
                    intent_tips.setClass(GroupSetting.this, GroupMemberTitleActivity.class);
                    intent_tips.putExtra("is_deputy", isDeputy);
                    intent_tips.putExtra("level_tips",levelTips);
                    intent_tips.putExtra("user_score", userScore);
                    intent_tips.putExtra("user_group_level", userGroupLevel);
                    intent_tips.putExtra("our_group_id", ourGroupId);
                    GroupSetting.this.startActivity(intent_tips);
                    break;
                case R.id.group_grade:
                    intent.putExtra("group", shareGroup);
                    intent.setClass(GroupSetting.this,GroupGradeActivity.class);
                    startActivity(intent);
                    StatService.onEvent(GroupSetting.this, "group_setting_level", "V群设置群等级打开次数", 1);
                    break;
                case R.id.invite_friends:
                    intent.setClass(GroupSetting.this,InvitationMembersActivity.class);
                    intent.putExtra("is_owner", isOwner);
                    intent.putExtra("our_group_id", ourGroupId);
                    intent.putExtra("share_group", shareGroup);
                    startActivity(intent);
                    StatService.onEvent(GroupSetting.this, "count_of_invite_friends", "V邀请好友次数", 1);
                    break;
                case R.id.clear_all_history:
                    // Confirmation goes through a separate dialog activity. The history is cleared
                    // only when it returns RESULT_OK under REQUEST_CLEAR_HISTORY.
                    intent.setClass(context,AlertDialog.class);
                    intent.putExtra("cancel",true);
                    intent.putExtra("titleIsCancel",true);
                    intent.putExtra("msg","确定清空此团的聊天记录吗？");
                    startActivityForResult(intent,REQUEST_CLEAR_HISTORY);
                    break;
                case R.id.report_group:
                    intent.putExtra("group_id",groupId);
                    intent.setClass(GroupSetting.this,ReportActivity.class);
                    startActivity(intent);
                    break;
                case R.id.dismiss_group://解散群组
                    // Dismiss and exit share one dialog activity. Only dismiss passes a
                    // "deleteToast" text, and the request code tells the two results apart.
                    startActivityForResult(new Intent(context,ExitGroupDialog.class).putExtra("deleteToast",getString(R.string.dissolution_group_hint)), REQUEST_DISMISS_GROUP);
                    break;
                case R.id.exit_group://退出群
                    startActivityForResult(new Intent(context,ExitGroupDialog.class), REQUEST_EXIT_GROUP);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancelled dialog, leaves everything unchanged.
        if(resultCode==Activity.RESULT_OK){
            // onCreate already creates the dialog, so this only guards against a null field before
            // the setMessage calls below.
            if(progressDialog==null){
                progressDialog=new ProgressDialog(context);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            switch (requestCode) {
                case REQUEST_EXIT_GROUP:
                    // Exit checks the network and shows the dialog here because logout_group does
                    // neither itself.
                    if(NetworkUtil.dataConnected(this)){
                        progressDialog.setMessage("正在退出团聊...");
                        progressDialog.show();
                        logout_group();
                    }else{
                        ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                    }
                    break;
                case REQUEST_DISMISS_GROUP:
                    // Only the message is set here. delete_group checks the network and shows the
                    // dialog itself.
                    progressDialog.setMessage("正在解散团聊...");
                    delete_group();
                    break;
                case REQUEST_CLEAR_HISTORY://清空群历史聊天记录
                    progressDialog.setMessage("正在清空团消息...");
                    // The dialog is shown and then dismissed inside clearGroupHistory on the same
                    // thread, since the clear runs synchronously.
                    progressDialog.show();
                    clearGroupHistory();
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Sends the new join-verification state, 1 for on and 0 for off; for group id "12" and flag 1
     * the URL ends "&id=12&add_need_check=1". The server's "msg" is toasted whatever the reply,
     * and the icons flip only when "flag" is "1".
     */
    public void needVeifify(int flag){
        if (NetworkUtil.dataConnected(context)){
            progressDialog.show();
        try {
            String url = AppConstants2.UPDATE_GROUP_CHECK_STATE_API_URL + "&id=" + shareGroup.getGroup_id()+"&add_need_check="+flag;
            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            asyncHttp.get(url, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);
                    try {
                        // The dialog is dismissed before parsing, so it also closes when the reply
                        // is not valid JSON. A JSONException, including one for a missing "flag"
                        // or "msg" key, is only printed.
                        progressDialog.dismiss();
                        JSONObject json = new JSONObject(arg0);
                        if(json.getString("flag").equals("1"))
                        {
                            ToastUtil.makeText(GroupSetting.this, json.getString("msg"), Toast.LENGTH_LONG).show();
                            // Flag 0 shows the close icon. This matches onCreate, where a group
                            // that needs no check also shows the close icon.
                            if(flag==0){//关
                                openVerifyIcon.setVisibility(View.GONE);
                                closeVerifyIcon.setVisibility(View.VISIBLE);

                            }else {
                                openVerifyIcon.setVisibility(View.VISIBLE);
                                closeVerifyIcon.setVisibility(View.GONE);
                            }
                        }else{
                            ToastUtil.makeText(GroupSetting.this, json.getString("msg"), Toast.LENGTH_LONG).show();
                        }
                    }catch (JSONException e){
                        e.printStackTrace();}
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        }else{
            ToastUtil.makeText(context, context.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }
    }

    public void sendLocation(){
        if (NetworkUtil.dataConnected(context)){
            progressDialog.show();
            try {
                // Sends the app-wide latitude as location_x, the longitude as location_y, and the
                // city, appended to the URL as they are.
                String url = AppConstants2.UPDATE_GROUP_LOCATION_API_URL + "&id=" +shareGroup.getGroup_id()+"&location_x="+DongManApplication.latitude+"&location_y="+DongManApplication.longitude+"&city="+DongManApplication.city;
                AsyncHttpClient asyncHttp = new AsyncHttpClient();
                asyncHttp.get(url, new TextResponseHandler() {
                    @Override
                    public void onSuccess(String arg0) {
                        super.onSuccess(arg0);
                        try {
                            progressDialog.dismiss();
                            JSONObject json = new JSONObject(arg0);
                            // Both branches show the server's "msg", so success and refusal look
                            // the same to the user.
                            if(json.getString("flag").equals("1"))
                            {
                                ToastUtil.makeText(GroupSetting.this,json.getString("msg"), Toast.LENGTH_LONG).show();
                            }else{
                                ToastUtil.makeText(GroupSetting.this,json.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();}
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            ToastUtil.makeText(context, context.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }

    }
    /**
     * 解散群
     */
    public void delete_group(){
        // Asks the server to delete the group for the current uid, with realDel=1. Only a "flag"
        // of "1" closes this screen and the group manage screen. Any other reply closes the dialog
        // and shows nothing.
        if (NetworkUtil.dataConnected(context)){
            progressDialog.show();
            try {
                String url = AppConstants2.DEL_GROUP_API_URL + "&uid=" + DongManApplication.currentUser.getUid()+"&hx_group="+groupId+"&realDel=1";
                AsyncHttpClient asyncHttp = new AsyncHttpClient();
                asyncHttp.get(url, new TextResponseHandler() {
                    @Override
                    public void onSuccess(String arg0) {
                        super.onSuccess(arg0);
                        try {
                            // Dismissed before parsing, so the dialog also closes when the reply
                            // cannot be parsed.
                            progressDialog.dismiss();
                            JSONObject json = new JSONObject(arg0);
                            if(json.getString("flag").equals("1")){
                                try {
                                    finish();
                                    AppManager.getAppManager().finishActivity(Class.forName("com.torbero.kandongman.GroupManageActivity"));
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }catch (JSONException e){
                            e.printStackTrace();}
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            ToastUtil.makeText(context, context.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Leaves the group. The caller checks the network and shows the dialog, and the dialog is
     * closed once the request ends, however it ends.
     */
    public void logout_group(){
        try {
            // Removes the current uid from the group given by hx_group. The isNeed, realDel and
            // type values are sent exactly as written.
            String url = AppConstants2.DEL_MEMBER_API_URL + "&uid=" + DongManApplication.currentUser.getUid()+"&hx_group="+groupId+"&isNeed=1&realDel=1&type=1";
            AsyncHttpClient asyncHttp = new AsyncHttpClient();
            asyncHttp.get(url, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    super.onSuccess(arg0);
                    try {
                        // Unlike the other handlers, parsing comes before the dismiss. If parsing
                        // throws, onFinish still closes the dialog.
                        JSONObject json = new JSONObject(arg0);
                        progressDialog.dismiss();
                        if(json.getString("flag").equals("1")){
                            try {
                                finish();
                                AppManager.getAppManager().finishActivity(Class.forName("com.torbero.kandongman.GroupManageActivity"));
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        // Counted for any reply whose "flag" could be read, whether or not the
                        // exit succeeded.
                        StatService.onEvent(GroupSetting.this.context, "count_of_exit_tuan", "V退出团的次数", 1);
                    }catch (JSONException e){
                        e.printStackTrace();}
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // Every request failure shows the no-network text, whatever the cause.
                    ToastUtil.makeText(context, context.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Runs after the request ends, however it ends, so the dialog closes even
                    // after onFailure.
                    progressDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
