/*
 * Shows the groups of the user named by the "uid" extra in three sections (owned, joined, applied
 * for), all filled from one HTTP request that onCreate starts only when a data connection exists.
 * onSuccess parses the response into three lists, and onFinish hides empty sections, shows the
 * empty tip, updates the logged-in user's group count and hands the lists to the adapters. Row
 * taps check login and connectivity, then open GroupDetail or ChatActivity depending on hx_id and
 * membership. In share mode ("from_share" extra) a tap only picks a target group, and the commit
 * button of the share bar sends a group message and then opens that chat.
 */
package com.torbero.chat.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.torbero.chat.activity.ChatActivity;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoApplication;
import com.qualelio.entity.GroupEntity;
import com.qualelio.view.UnScrollableListView;
import com.qualelio.view.LoadingDialog;
import com.qualelio.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.AsyncHttpClient;
import unnamed.ApiUrls;
import unnamed.GroupListAdapter;
import unnamed.NetworkUtils;
import unnamed.TextResponseHandler;

/**
 * 我的群列表
 */
public class MyGroup extends BaseActivity {

    /**
     * Request code for the login confirm dialog; onActivityResult matches it to decide whether to
     * open LoginActivity.
     */
    public static int LOGIN_REQUEST_CODE = 13;
    private ImageView addButton;
    private ImageView backButton;
    /**
     * Row position i in each list view maps to entry i of the matching list below, because each
     * adapter receives that same list in onFinish.
     */
    private UnScrollableListView ownList, memberList, applyList;
    private GroupListAdapter ownAdapter, memberAdapter, applyAdapter;
    /**
     * These lists stay null until onSuccess gets past the "own" array; every reader treats null
     * the same as empty.
     */
    private List<GroupEntity> ownGroups, memberGroups, applyGroups;
    /**
     * Shown just before loadData and dismissed in the request's onFinish.
     */
    private LoadingDialog loadingDialog;
    /**
     * Owned plus joined groups only, with applications excluded. It is written back to the
     * logged-in user after each successful load of their own groups.
     */
    private int groupCount = 0;
    private TextView groupNameView;
    private RelativeLayout nullTipLayout;
    /**
     * shareLayout is the confirm bar for share mode. Own and member row taps make it visible, and
     * both of its buttons hide it again.
     */
    private LinearLayout ownLayout, memberLayout, applyLayout,shareLayout;

    /**
     * Set by own or member row taps in share mode. The commit button uses targetGroupId as the
     * message recipient, and sendMsgInBackground uses both values to open the chat.
     */
    private String targetGroupId ="";
    private String targetGroupName ="";

    /**
     * Identifies whose groups are listed and goes straight into the request URL; if the extra is
     * absent, Java string concatenation writes "null" there and the group count is not updated.
     */
    private String uid;
    private Button cancelButton,commitButton;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatgroup_my_group);

        titleView = (TextView) findViewById(R.id.linear_title);
        cancelButton = (Button) findViewById(R.id.bt_cancel);
        commitButton = (Button) findViewById(R.id.bt_commit);
        cancelButton.setOnClickListener(shareClickListener);
        commitButton.setOnClickListener(shareClickListener);
        shareLayout = (LinearLayout) findViewById(R.id.linear_share);

        nullTipLayout = (RelativeLayout) findViewById(R.id.null_tip);
        ownList = (UnScrollableListView) findViewById(R.id.listview_groupown);
        memberList = (UnScrollableListView) findViewById(R.id.listview_groupmember);
        applyList = (UnScrollableListView) findViewById(R.id.listview_groupapply);

        ownLayout = (LinearLayout) findViewById(R.id.layout_1);
        memberLayout = (LinearLayout) findViewById(R.id.layout_2);
        applyLayout = (LinearLayout) findViewById(R.id.layout_3);

        groupNameView = (TextView) findViewById(R.id.group_name);

        // The "from_share" check further down runs later and overwrites this title, so share mode
        // wins when both extras are true.
        if (getIntent().getBooleanExtra("is_others", false)) {
            groupNameView.setText("ta的团");
        }


        uid = getIntent().getStringExtra("uid");

        loadingDialog = new LoadingDialog(this, R.style.loading_dialog);

        addButton = (ImageView) findViewById(R.id.my_add);
        backButton = (ImageView) findViewById(R.id.bt_back);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyGroup.this, SearchGroup.class);
                startActivity(intent);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        ownAdapter = new GroupListAdapter(MyGroup.this);
        memberAdapter = new GroupListAdapter(MyGroup.this);
        applyAdapter = new GroupListAdapter(MyGroup.this);

        ownList.setAdapter(ownAdapter);
        applyList.setAdapter(applyAdapter);
        memberList.setAdapter(memberAdapter);


        // Tapping an owned group while logged out asks the user to log in. While offline it
        // returns without opening anything. Rows whose hx_id is the string "0" always open
        // GroupDetail with the server group id. Other rows open the chat (or, in share mode,
        // become the share target) only for members or owners; everyone else gets GroupDetail.
        ownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (VideoApplication.loginUser == null) {
                    confirmLogin();
                } else {
                    if(!NetworkUtils.dataConnected(MyGroup.this)){
                        return;
                    }
                    Intent intent = new Intent();

                    if (ownGroups.get(i).getHx_id().equals("0")) {
                        intent.setClass(MyGroup.this, GroupDetail.class);
                        intent.putExtra("from_group_fragment", true);
                        intent.putExtra("our_group_id", ownGroups.get(i).getGroup_id());
                        startActivity(intent);
                    } else {

                        if (ownGroups.get(i).isIs_memeber() || ownGroups.get(i).isIs_owner()) {//成员、群主才能进群聊天
                            // Share mode only records the target and shows the bar; nothing is
                            // sent until the commit button is pressed.
                            if(getIntent().getBooleanExtra("from_share", false)){
                                targetGroupId = ownGroups.get(i).getHx_id();
                                targetGroupName = ownGroups.get(i).getName();
                                shareLayout.setVisibility(View.VISIBLE);
                            }else {
                                // chatType 2 plus the hx_id and name are the same extras
                                // sendMsgInBackground passes when it opens a group chat.
                                intent.setClass(MyGroup.this, ChatActivity.class);;
                                intent.putExtra("chatType", 2);
                                intent.putExtra("groupId", ownGroups.get(i).getHx_id());
                                intent.putExtra("groupName", ownGroups.get(i).getName());
                                startActivity(intent);
                            }
                        } else {
                            intent.setClass(MyGroup.this, GroupDetail.class);
                            intent.putExtra("from_group_fragment", true);
                            intent.putExtra("our_group_id", ownGroups.get(i).getGroup_id());
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        // Same routing rules as the owned list, applied to joined groups.
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if (VideoApplication.loginUser == null) {
                    confirmLogin();
                } else {
                    if(!NetworkUtils.dataConnected(MyGroup.this)){
                        return;
                    }

                    Intent intent = new Intent();
                    if (memberGroups.get(i).getHx_id().equals("0")) {
                        intent.setClass(MyGroup.this, GroupDetail.class);
                        intent.putExtra("from_group_fragment", true);
                        intent.putExtra("our_group_id", memberGroups.get(i).getGroup_id());
                        startActivity(intent);
                    } else {
                        if (memberGroups.get(i).isIs_memeber() || memberGroups.get(i).isIs_owner()) {
                            if(getIntent().getBooleanExtra("from_share", false)){
                                targetGroupId = memberGroups.get(i).getHx_id();
                                targetGroupName = memberGroups.get(i).getName();
                                shareLayout.setVisibility(View.VISIBLE);
                            }else {
                                intent.setClass(MyGroup.this, ChatActivity.class);
                                intent.putExtra("chatType", 2);
                                intent.putExtra("groupId", memberGroups.get(i).getHx_id());
                                intent.putExtra("groupName", memberGroups.get(i).getName());
                                startActivity(intent);

                            }
                        } else {
                            intent.setClass(MyGroup.this, GroupDetail.class);
                            intent.putExtra("from_group_fragment", true);
                            intent.putExtra("our_group_id", memberGroups.get(i).getGroup_id());
                            startActivity(intent);

                        }
                    }
                }
            }
        });

        // Unlike the other two lists, this handler has no share-mode branch: a member or owner
        // tapping an applied group always opens the chat directly. Each branch only fills the
        // intent, and one startActivity call below launches it.
        applyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (VideoApplication.loginUser == null) {
                    confirmLogin();
                } else {
                    if(!NetworkUtils.dataConnected(MyGroup.this)){
                        return;
                    }
                    Intent intent = new Intent();
                    if (applyGroups.get(i).getHx_id().equals("0")) {
                        intent.setClass(MyGroup.this, GroupDetail.class);
                        intent.putExtra("from_group_fragment", true);
                        intent.putExtra("our_group_id", applyGroups.get(i).getGroup_id());

                    } else {
                        if (applyGroups.get(i).isIs_memeber() || applyGroups.get(i).isIs_owner()) {
                            intent.setClass(MyGroup.this, ChatActivity.class);
                            intent.putExtra("chatType", 2);
                            intent.putExtra("groupId", applyGroups.get(i).getHx_id());
                            intent.putExtra("groupName", applyGroups.get(i).getName());
                        } else {
                            intent.setClass(MyGroup.this, GroupDetail.class);
                            intent.putExtra("from_group_fragment", true);
                            intent.putExtra("our_group_id", applyGroups.get(i).getGroup_id());
                        }
                    }
                    startActivity(intent);
                }
            }
        });

        // Share mode hides the add button so the only action left is picking a target group.
        if (getIntent().getBooleanExtra("from_share", false)) {
            addButton.setVisibility(View.INVISIBLE);
            groupNameView.setText("分享到团聊");
        }

        // When offline, loadData never runs, so the lists stay null and the section visibility
        // stays as the layout defines it.
        if(NetworkUtils.dataConnected(MyGroup.this)) {
            loadingDialog.show();
            loadData();
        }else{
            ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the confirm dialog for a result. LoginActivity starts only if the dialog returns RESULT_CONFIRM.
     */
    public void confirmLogin() {
        Intent intent = new Intent();
        intent.setClass(MyGroup.this, ConfirmDialogActivity.class);
        intent.putExtra("confirm", "您还没有登录哦~请先登录…");
        intent.putExtra("title", "登录提示");
        intent.putExtra("commit", "立即登录");
        intent.putExtra("cancel", "我再看看");
        // The four extras supply the dialog's texts; the answer comes back through
        // onActivityResult under LOGIN_REQUEST_CODE.
        MyGroup.this.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /**
     * Sends an empty login_uid when no user is logged in. The logged-in user's group count is
     * updated in onFinish only for their own list. Fills the three lists from one response with "own", "member" and
     * "apply" arrays.
     */
    public void loadData() {
        // A new client is created for every call; nothing keeps it after the request.
        AsyncHttpClient asyncHttp = new AsyncHttpClient();

        // Appends uid and then the viewer's id, for example uid "42" with logged-in uid 7 gives
        // MY_GROUP_LIST + "42&login_uid=7", or MY_GROUP_LIST + "42&login_uid=" when logged out.
        // MY_GROUP_LIST must therefore end where the uid value belongs.
        asyncHttp.get(ApiUrls.MY_GROUP_LIST + uid + "&login_uid=" + (VideoApplication.loginUser == null ? "" : VideoApplication.loginUser.getUid()), new TextResponseHandler() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                try {
                    // A null or empty body leaves the lists as they were, which is null on the
                    // first load, so onFinish shows everything as empty.
                    if (result != null && !result.equals("")) {

                        // The lists are created only after "own" is read, so a response without
                        // "own" leaves all three null. If "member" or "apply" is missing, the
                        // later lists stay empty. Any JSONException stops parsing but keeps the
                        // entries already added, and it is only printed.
                        JSONObject json = new JSONObject(result);
                        JSONArray own_arr = json.getJSONArray("own");
                        ownGroups = new ArrayList<GroupEntity>();
                        memberGroups = new ArrayList<GroupEntity>();
                        applyGroups = new ArrayList<GroupEntity>();

                        // Each entry copies the same eleven fields. getString and getBoolean throw
                        // when a key is missing, which ends the whole parse at that entry.
                        for (int i = 0; i < own_arr.length(); i++) {
                            GroupEntity group_info = new GroupEntity();
                            group_info.setGroup_id(own_arr.getJSONObject(i).getString("id"));
                            group_info.setName(own_arr.getJSONObject(i).getString("name"));
                            group_info.setDesc(own_arr.getJSONObject(i).getString("desc"));
                            group_info.setTotal(own_arr.getJSONObject(i).getString("total"));
                            group_info.setCur_num(own_arr.getJSONObject(i).getString("cur_num"));
                            group_info.setLevel(own_arr.getJSONObject(i).getString("level"));
                            group_info.setIcon(own_arr.getJSONObject(i).getString("icon"));
                            group_info.setHx_id(own_arr.getJSONObject(i).getString("hx_id"));
                            // The JSON key is "is_member", while the setter keeps its own
                            // spelling; the click handlers read it back through isIs_memeber.
                            group_info.setIs_memeber(own_arr.getJSONObject(i).getBoolean("is_member"));
                            group_info.setIs_owner(own_arr.getJSONObject(i).getBoolean("is_owner"));
                            group_info.setSuperscript(own_arr.getJSONObject(i).getString("superscript"));
                            ownGroups.add(group_info);
                        }

                        // Joined groups use the same field mapping as owned ones.
                        JSONArray member_arr = json.getJSONArray("member");
                        for (int i = 0; i < member_arr.length(); i++) {
                            GroupEntity group_info = new GroupEntity();
                            group_info.setGroup_id(member_arr.getJSONObject(i).getString("id"));
                            group_info.setName(member_arr.getJSONObject(i).getString("name"));
                            group_info.setDesc(member_arr.getJSONObject(i).getString("desc"));
                            group_info.setTotal(member_arr.getJSONObject(i).getString("total"));
                            group_info.setCur_num(member_arr.getJSONObject(i).getString("cur_num"));
                            group_info.setLevel(member_arr.getJSONObject(i).getString("level"));
                            group_info.setIcon(member_arr.getJSONObject(i).getString("icon"));
                            group_info.setHx_id(member_arr.getJSONObject(i).getString("hx_id"));
                            group_info.setIs_memeber(member_arr.getJSONObject(i).getBoolean("is_member"));
                            group_info.setIs_owner(member_arr.getJSONObject(i).getBoolean("is_owner"));
                            group_info.setSuperscript(member_arr.getJSONObject(i).getString("superscript"));
                            memberGroups.add(group_info);
                        }

                        // Applied groups use the same mapping; they are shown but do not count
                        // toward groupCount.
                        JSONArray apply_arr = json.getJSONArray("apply");
                        for (int i = 0; i < apply_arr.length(); i++) {
                            GroupEntity group_info = new GroupEntity();
                            group_info.setGroup_id(apply_arr.getJSONObject(i).getString("id"));
                            group_info.setName(apply_arr.getJSONObject(i).getString("name"));
                            group_info.setDesc(apply_arr.getJSONObject(i).getString("desc"));
                            group_info.setTotal(apply_arr.getJSONObject(i).getString("total"));
                            group_info.setCur_num(apply_arr.getJSONObject(i).getString("cur_num"));
                            group_info.setLevel(apply_arr.getJSONObject(i).getString("level"));
                            group_info.setIcon(apply_arr.getJSONObject(i).getString("icon"));
                            group_info.setHx_id(apply_arr.getJSONObject(i).getString("hx_id"));
                            group_info.setIs_memeber(apply_arr.getJSONObject(i).getBoolean("is_member"));
                            group_info.setIs_owner(apply_arr.getJSONObject(i).getBoolean("is_owner"));
                            group_info.setSuperscript(apply_arr.getJSONObject(i).getString("superscript"));
                            applyGroups.add(group_info);
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                loadingDialog.dismiss();
                int temp_own_size = 0;
                int temp_member_size = 0;
                // Sections are only ever hidden here, never shown again; loadData is called once
                // per activity, so that is enough.
                if (ownGroups == null || ownGroups.size() == 0) {
                    ownLayout.setVisibility(View.GONE);
                } else {
                    temp_own_size = ownGroups.size();
                }
                if (memberGroups == null || memberGroups.size() == 0) {
                    memberLayout.setVisibility(View.GONE);
                } else {
                    temp_member_size = memberGroups.size();
                }
                if (applyGroups == null || applyGroups.size() == 0) {
                    applyLayout.setVisibility(View.GONE);
                }

                // The empty tip appears only when all three lists are null or empty; a user with
                // only pending applications sees the apply section instead.
                if ((ownGroups == null || ownGroups.size() == 0) && (memberGroups == null || memberGroups.size() == 0) && (applyGroups == null || applyGroups.size() == 0)) {
                    nullTipLayout.setVisibility(View.VISIBLE);
                }
                // Example: 2 owned, 3 joined and 4 applied give groupCount 5; applications are
                // left out.
                groupCount = temp_own_size + temp_member_size;
                // The count is written only when viewing one's own groups (uid equals the
                // logged-in uid as a string) and the "own" array was parsed. For example, uid "7"
                // while logged in as 7 with 5 groups sets group_num to "5".
                if (VideoApplication.loginUser != null && ownGroups != null && uid != null
                        && uid.equals(String.valueOf(VideoApplication.loginUser.getUid()))) {
                    VideoApplication.loginUser.setGroup_num(groupCount + "");
                }
                // The adapters get the very lists the click handlers index, keeping positions in
                // step.
                ownAdapter.setData(ownGroups);
                memberAdapter.setData(memberGroups);
                applyAdapter.setData(applyGroups);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // RESULT_CONFIRM is the only result that leads on to the login screen. Any other result leaves the
        // user here.
        if (requestCode == LOGIN_REQUEST_CODE) {
            if (resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
            }
        }

    }


    /**
     * 分享按钮点击监听
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.bt_cancel:
                    shareLayout.setVisibility(View.GONE);
                    break;
                case R.id.bt_commit:
                    shareLayout.setVisibility(View.GONE);
                    try {
                        // The conversation is looked up by the group's hx_id, the same id used as
                        // the recipient below.
                        EMConversation conversation = EMChatManager.getInstance().getConversation(targetGroupId);
                        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                        // The text body is empty; the shared item travels in the four attributes,
                        // taken from the "id", "share_detail_type", "pic" and "summary" extras of
                        // this activity's intent.
                        TextMessageBody txtBody = new TextMessageBody("");
                        message.setChatType(EMMessage.ChatType.GroupChat);
                        message.addBody(txtBody);
                        message.setAttribute("chatGroupAttachmentSysMsgId",getIntent().getStringExtra("id"));
                        message.setAttribute("chatGroupAttachmentSysMsgType",getIntent().getStringExtra("share_detail_type"));
                        message.setAttribute("chatGroupAttachmentSysMsgImage",getIntent().getStringExtra("pic"));
                        message.setAttribute("chatGroupAttachmentSysMsgContent",getIntent().getStringExtra("summary"));
                        message.setReceipt(targetGroupId);
                        // The message is stored in the local conversation before the send is
                        // started.
                        conversation.addMessage(message);
                        sendMsgInBackground(message);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * On success it opens the target group's chat with the same extras a normal row tap uses and
     * closes this screen. onError and onProgress do nothing, so a failed send leaves the user here
     * with the share bar hidden and no notice.
     */
    public void sendMsgInBackground(EMMessage message) {
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

            @Override
            public void onSuccess() {
                Intent intent = new Intent();
                intent.setClass(MyGroup.this, ChatActivity.class);
                intent.putExtra("chatType", 2);
                intent.putExtra("groupId", targetGroupId);
                intent.putExtra("groupName", targetGroupName);
                startActivity(intent);
                finish();
            }

            @Override
            public void onProgress(int arg0, String arg1) {
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }
}
