/*
 * Shows a user's groups from a server response split into the "own" and "member" arrays, and in
 * share mode lets the signed-in user pick one of those groups and post a share card into its chat.
 * onCreate reads the launch flags and share fields from the Intent or the saved bundle, wires two
 * list views to two adapters, then calls loadData when a data connection exists. loadData's
 * onSuccess fills ownGroups and memberGroups and the adapters, and its onFinish hides empty
 * sections, shows the empty tip and updates the current user's group count. A row tap either opens
 * a detail or manage screen, or in share mode stores the chosen group in hxGroupId, ourGroupId and
 * groupName and shows the confirm bar. The commit button must therefore come after a row tap: it
 * builds a group text message from those fields and sendMsgInBackground sends it, opening the
 * group's manage screen on success.
 */
package com.torbero.kandongman.group;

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
import com.torbero.entity.GroupInfo;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.GroupAdapter;
import com.torbero.kandongman.views.UnScrollableListView;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class MyGroup extends BaseActivity {
    /**
     * Request code passed to startActivityForResult in confirmLogin and matched again in
     * onActivityResult to recognise the login dialog's answer.
     */
    public static int loginRequestCode=13;
    /**
     * When true the header shows the other-user title, and onFinish does not write the group count
     * onto the current user.
     */
    private boolean isOthers;//是否是别人的群

    /**
     * ownGroups and memberGroups stay null until onSuccess parses a non-empty body; the click
     * handlers index them by list position, so they must be the same lists given to the adapters.
     */
    private List<GroupInfo> ownGroups,memberGroups,otherGroups;
    private GroupAdapter ownAdapter,memberAdapter;
    private UnScrollableListView ownListView,memberListView;
    private ImageView backButton;
    private String userId;
    private LoadingDialog loadingDialog;
    private LinearLayout shareLayout,ownLayout,memberLayout,otherLayout;
    private RelativeLayout nullTipLayout;
    private TextView groupNameView,titleView;
    private ImageView addButton;
    private Button cancelButton,commitButton;
    /**
     * In share mode a row tap selects a target group instead of opening a screen, and the add
     * button is hidden.
     */
    private boolean fromShare;
    /**
     * Sum of the own and member list sizes from the last onFinish, written to the current user as
     * a string.
     */
    private int groupCount=0;
    /**
     * The share target chosen by the last row tap; they stay "" until a tap and are read by the
     * commit button and by the send success callback.
     */
    private String hxGroupId="",ourGroupId="",groupName="";
    /**
     * The share payload fields come from the launching Intent and are kept across recreation
     * through onSaveInstanceState.
     */
    private String shareId="";
    private String shareDetailType="";
    private String sharePic="";
    private String shareSummary="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatgroup_my_group);

        titleView = (TextView)findViewById(R.id.linear_title);
        cancelButton = (Button)findViewById(R.id.bt_cancel) ;
        commitButton = (Button)findViewById(R.id.bt_commit) ;
        cancelButton.setOnClickListener(shareClickListener);
        commitButton.setOnClickListener(shareClickListener);

        shareLayout = (LinearLayout)findViewById(R.id.linear_share) ;
        nullTipLayout = (RelativeLayout)findViewById(R.id.null_tip);
	 	ownListView = (UnScrollableListView)findViewById(R.id.listview_groupown);
        memberListView = (UnScrollableListView)findViewById(R.id.listview_groupmember);

        ownLayout = (LinearLayout)findViewById(R.id.layout_1);
        memberLayout = (LinearLayout)findViewById(R.id.layout_2);
        otherLayout = (LinearLayout)findViewById(R.id.layout_3);
        groupNameView = (TextView)findViewById(R.id.group_name);
        // A null bundle means a fresh launch, so values come from the Intent; otherwise they come
        // from the keys written by onSaveInstanceState. Absent string extras read as null.
        if(savedInstanceState == null){
            isOthers = getIntent().getBooleanExtra("is_others",false);
            userId = getIntent().getStringExtra("uid");
            fromShare = getIntent().getBooleanExtra("from_share",false);
            shareId = getIntent().getStringExtra("id");
            shareDetailType = getIntent().getStringExtra("share_detail_type");
            sharePic = getIntent().getStringExtra("pic");
            shareSummary = getIntent().getStringExtra("summary");
        }else {
            isOthers = savedInstanceState.getBoolean("is_others", false);
            userId = savedInstanceState.getString("uid");
            fromShare = savedInstanceState.getBoolean("from_share",false);
            shareId = savedInstanceState.getString("id");
            shareDetailType = savedInstanceState.getString("share_detail_type");
            sharePic = savedInstanceState.getString("pic");
            shareSummary = savedInstanceState.getString("summary");
        }

        // The share-mode title set further down runs later, so when both flags are true the share
        // title wins.
        if(isOthers){
            groupNameView.setText("ta的团");
        }
        loadingDialog  = new LoadingDialog(this,R.style.loading_dialog);
        addButton = (ImageView)findViewById(R.id.my_add);
        backButton = (ImageView)findViewById(R.id.bt_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
	 	ownAdapter = new GroupAdapter(this);
        memberAdapter = new GroupAdapter(this);
	 	ownListView.setAdapter(ownAdapter);
        memberListView.setAdapter(memberAdapter);

        // Tap flow: with no signed-in user, the login dialog opens; when offline, nothing happens;
        // when hx_id is "0", GroupDetailNotIn opens; when the user is a member or owner, the row
        // is either selected as the share target or opens GroupManageActivity; otherwise
        // GroupDetailNotIn opens with the group name as title.
        ownListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(DongManApplication.currentUser==null){
                    confirmLogin();
                }else{
                    // The tap is silently ignored while there is no data connection; no message is
                    // shown.
                    if(!NetworkUtil.dataConnected(MyGroup.this)) {

                    }else{
                        Intent intent = new Intent();
                        // An hx_id of "0" opens GroupDetailNotIn without a title extra, before
                        // membership is even checked.
                        if(ownGroups.get(position).getHx_id().equals("0")){
                            intent.setClass(MyGroup.this, GroupDetailNotIn.class);
                            intent.putExtra("from_group_fragment", true);
                            intent.putExtra("our_group_id", ownGroups.get(position).getGroup_id());
                            startActivity(intent);
                        }else{
                            if(ownGroups.get(position).isIs_memeber()||ownGroups.get(position).isIs_owner()){
                                // In share mode nothing is sent yet: the target is only remembered
                                // and the confirm bar shown, and the commit button does the
                                // sending.
                                if(fromShare){
                                    hxGroupId = ownGroups.get(position).getHx_id();
                                    ourGroupId = ownGroups.get(position).getGroup_id();
                                    groupName  = ownGroups.get(position).getName();
                                    shareLayout.setVisibility(View.VISIBLE);
                                }else {
                                    intent.setClass(MyGroup.this, GroupManageActivity.class);
                                    intent.putExtra("from_group_fragment", true);
                                    intent.putExtra("our_group_id", ownGroups.get(position).getGroup_id());
                                    intent.putExtra("hx_group_id", ownGroups.get(position).getHx_id());
                                    intent.putExtra("groupName", ownGroups.get(position).getName());
                                    startActivity(intent);
                                }
                            }else{
                                intent.setClass(MyGroup.this, GroupDetailNotIn.class);
                                intent.putExtra("from_group_fragment", true);
                                intent.putExtra("title", ownGroups.get(position).getName());
                                intent.putExtra("our_group_id", ownGroups.get(position).getGroup_id());
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        });
        // Same decision flow as the own list but reading memberGroups; changes to one handler
        // usually need the same change in the other.
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(DongManApplication.currentUser==null){
                    confirmLogin();
                }else{
                    if(!NetworkUtil.dataConnected(MyGroup.this)) {

                    }else{
                        Intent intent = new Intent();
                        if(memberGroups.get(position).getHx_id().equals("0")){
                            intent.setClass(MyGroup.this, GroupDetailNotIn.class);
                            intent.putExtra("from_group_fragment", true);
                            intent.putExtra("our_group_id", memberGroups.get(position).getGroup_id());
                            startActivity(intent);
                        }else{
                            if(memberGroups.get(position).isIs_memeber()||memberGroups.get(position).isIs_owner()){
                                if(fromShare){
                                    hxGroupId = memberGroups.get(position).getHx_id();
                                    ourGroupId = memberGroups.get(position).getGroup_id();
                                    groupName  = memberGroups.get(position).getName();
                                    shareLayout.setVisibility(View.VISIBLE);
                                }else {
                                    intent.setClass(MyGroup.this, GroupManageActivity.class);
                                    intent.putExtra("from_group_fragment", true);
                                    intent.putExtra("our_group_id", memberGroups.get(position).getGroup_id());
                                    intent.putExtra("hx_group_id", memberGroups.get(position).getHx_id());
                                    intent.putExtra("groupName", memberGroups.get(position).getName());
                                    startActivity(intent);
                                }
                            }else{
                                intent.setClass(MyGroup.this, GroupDetailNotIn.class);
                                intent.putExtra("from_group_fragment", true);
                                intent.putExtra("title", memberGroups.get(position).getName());
                                intent.putExtra("our_group_id", memberGroups.get(position).getGroup_id());
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        });
        // Placed after the isOthers check so the share title overrides the other-user title.
        if(fromShare){
            addButton.setVisibility(View.INVISIBLE);
            groupNameView.setText("分享到团聊");
        }
        // When offline only a toast appears: loadData is not called, so onFinish never runs, the
        // sections keep their layout visibility and the empty tip stays as laid out.
        if(NetworkUtil.dataConnected(this)){
            loadingDialog.show();
            loadData();
        }else{
            ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Saves only the launch parameters under the keys onCreate reads back; the selected target
     * fields are not in this bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_others",isOthers);
        outState.putString("uid",userId);
        outState.putBoolean("from_share",fromShare);
        outState.putString("id",shareId);
        outState.putString("share_detail_type",shareDetailType);
        outState.putString("pic",sharePic);
        outState.putString("summary",shareSummary);
    }

    /**
     * Opens the confirm dialog for a result; the user's choice comes back in onActivityResult
     * under loginRequestCode.
     */
    public void confirmLogin() {
        Intent intent = new Intent();
        intent.setClass(this, ConfirmDialogActivity.class);
        intent.putExtra("confirm", "您还没有登录哦~请先登录…");
        intent.putExtra("title", "登录提示");
        intent.putExtra("commit", "立即登录");
        intent.putExtra("cancel", "我再看看");
        startActivityForResult(intent, loginRequestCode);
    }

    /**
     * The URL is MY_GROUP_API_URL with userId appended directly, then login_uid (empty when signed
     * out), then location_x set from latitude and location_y from longitude. The response is
     * handled asynchronously, and onFinish reads whatever onSuccess left in the lists.
     */
    public void loadData(){
        AsyncHttpClient asyncHttp=new AsyncHttpClient();
        asyncHttp.get(AppConstants2.MY_GROUP_API_URL + userId+"&login_uid="+(DongManApplication.currentUser==null?"":DongManApplication.currentUser.getUid())+"&location_x="+DongManApplication.latitude+"&location_y="+DongManApplication.longitude ,new TextResponseHandler(){
            @Override
            public void onSuccess(String arg0) {
                super.onSuccess(arg0);
                // A null or empty body leaves the lists untouched, so on a first load they stay
                // null and onFinish hides every section and shows the empty tip.
                if(arg0!=null) {
                    try {
                        if(!arg0.equals("")){
                            // A JSONException anywhere in this block skips both setData calls.
                            // Lists created before the failure keep what was parsed, and onFinish
                            // judges visibility from them, for example a missing "member" key
                            // leaves ownGroups filled but its adapter empty.
                            JSONObject json = new JSONObject(arg0);
                            JSONArray own_arr = json.getJSONArray("own");
                            // Fresh lists replace the previous ones on each load, so repeated
                            // loads do not accumulate entries.
                            ownGroups = new ArrayList<GroupInfo>();
                            memberGroups = new ArrayList<GroupInfo>();
                            otherGroups = new ArrayList<GroupInfo>();

                            GroupInfo group_info = null;

                            // Each field is read with getString or getBoolean, which throw when a
                            // key is missing, so one incomplete entry aborts the whole parse.
                            for(int i=0;i<own_arr.length();i++){
                                group_info = new GroupInfo();
                                group_info.setGroup_id(own_arr.getJSONObject(i).getString("id")) ;
                                group_info.setName(own_arr.getJSONObject(i).getString("name")) ;
                                group_info.setDesc(own_arr.getJSONObject(i).getString("desc"));
                                group_info.setTotal(own_arr.getJSONObject(i).getString("total"));
                                group_info.setCur_num(own_arr.getJSONObject(i).getString("cur_num"));
                                group_info.setLevel(own_arr.getJSONObject(i).getString("level"));
                                group_info.setIcon(own_arr.getJSONObject(i).getString("icon"));
                                group_info.setHx_id(own_arr.getJSONObject(i).getString("hx_id"));
                                // The JSON key "is_member" is stored through setIs_memeber, which
                                // the click handlers read back through isIs_memeber.
                                group_info.setIs_memeber(own_arr.getJSONObject(i).getBoolean("is_member"));
                                group_info.setIs_owner(own_arr.getJSONObject(i).getBoolean("is_owner"));
                                group_info.setSuperscript(own_arr.getJSONObject(i).getString("superscript"));
                                group_info.setCity(own_arr.getJSONObject(i).getString("city"));
                                group_info.setDistance(own_arr.getJSONObject(i).getString("distance"));
                                ownGroups.add(group_info);
                            }
                            JSONArray member_arr = json.getJSONArray("member");
                            for(int i=0;i<member_arr.length();i++){
                                group_info = new GroupInfo();
                                group_info.setGroup_id(member_arr.getJSONObject(i).getString("id")) ;
                                group_info.setName(member_arr.getJSONObject(i).getString("name")) ;
                                group_info.setDesc(member_arr.getJSONObject(i).getString("desc"));
                                group_info.setTotal(member_arr.getJSONObject(i).getString("total"));
                                group_info.setCur_num(member_arr.getJSONObject(i).getString("cur_num"));
                                group_info.setLevel(member_arr.getJSONObject(i).getString("level"));
                                group_info.setIcon(member_arr.getJSONObject(i).getString("icon"));
                                group_info.setHx_id(member_arr.getJSONObject(i).getString("hx_id"));
                                group_info.setIs_memeber(member_arr.getJSONObject(i).getBoolean("is_member"));
                                group_info.setIs_owner(member_arr.getJSONObject(i).getBoolean("is_owner"));
                                group_info.setSuperscript(member_arr.getJSONObject(i).getString("superscript"));
                                group_info.setCity(member_arr.getJSONObject(i).getString("city"));
                                group_info.setDistance(member_arr.getJSONObject(i).getString("distance"));
                                memberGroups.add(group_info);
                            }
                            // The adapters receive the very lists the click handlers index, which
                            // keeps row positions and list positions aligned.
                            ownAdapter.setData(ownGroups);
                            memberAdapter.setData(memberGroups);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Example: with 0 own and 2 member groups, ownLayout and otherLayout are hidden,
            // memberLayout stays visible, and the empty tip stays hidden because not all three
            // lists are empty.
            @Override
            public void onFinish() {
                super.onFinish();
                int temp_own_size = 0;
                int temp_member_size = 0;
                if(ownGroups == null||ownGroups.size() == 0){
                    ownLayout.setVisibility(View.GONE);
                }else{
                    temp_own_size = ownGroups.size();
                }
                if(memberGroups == null||memberGroups.size() == 0){
                    memberLayout.setVisibility(View.GONE);
                }else{
                    temp_member_size = memberGroups.size();
                }
                // otherGroups is never filled in this class, so once loaded it is empty and its
                // section is hidden.
                if(otherGroups == null||otherGroups.size() == 0){
                    otherLayout.setVisibility(View.GONE);
                }
                if((ownGroups == null||ownGroups.size() == 0)&&(memberGroups == null||memberGroups.size() == 0)&&(otherGroups == null||otherGroups.size() == 0)){
                    nullTipLayout.setVisibility(View.VISIBLE);
                }
                // Only own and member groups are counted. For example, 2 own plus 3 member stores
                // "5" on the current user, and only when viewing one's own page once its lists parsed.
                groupCount = temp_own_size + temp_member_size;
                // ownGroups being non-null shows the parse got at least as far as creating the
                // lists; with a null or empty body no count is written.
                if(!isOthers && DongManApplication.currentUser!=null && ownGroups!=null){
                    DongManApplication.currentUser.setGroup_num(groupCount+"");
                }
                // Closes the dialog that onCreate showed just before calling loadData.
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code RESULT_CONFIRM from the confirm dialog opens LoginActivity. Any other result
        // leaves the user here.
        if(requestCode==loginRequestCode){
            if(resultCode==ConfirmDialogActivity.RESULT_CONFIRM){
                Intent intent = new Intent();
                intent.setClass(MyGroup.this, LoginActivity.class);
                startActivity(intent);
            }
        }

    }

    /**
     * Cancel only hides the bar and keeps the chosen target, so a later commit still sends to it.
     * Commit hides the bar first, so it is gone even if building the message fails.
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
                        // Uses the chat id stored by the last row tap. The message is added to the
                        // local conversation before it is sent.
                        EMConversation conversation = EMChatManager.getInstance().getConversation(hxGroupId);

                        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                        // The body text is empty; the shared item travels only in the four message
                        // attributes below.
                        TextMessageBody txtBody = new TextMessageBody("");
                        message.setChatType(EMMessage.ChatType.GroupChat);
                        message.addBody(txtBody);
                        message.setAttribute("chatGroupAttachmentSysMsgId", shareId);
                        message.setAttribute("chatGroupAttachmentSysMsgType", shareDetailType);
                        message.setAttribute("chatGroupAttachmentSysMsgImage", sharePic);
                        message.setAttribute("chatGroupAttachmentSysMsgContent",shareSummary);
                        // Addresses the message to the group's chat id; together with the
                        // GroupChat type this sends it to the group and not to a single user.
                        message.setReceipt(hxGroupId);
                        conversation.addMessage(message);
                        sendMsgInBackground(message);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The send callback is wrapped in runOnUiThread so that the toast and the navigation run on
     * the main thread.
     */
    public void sendMsgInBackground(final EMMessage message) {

        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.makeText(MyGroup.this, "分享成功", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(MyGroup.this, GroupManageActivity.class);
                        // Opens the chosen group's manage screen with chatType 2 and the stored
                        // ids, then finishes so that Back does not return to this picker.
                        intent.putExtra("chatType", 2);
                        intent.putExtra("hx_group_id", hxGroupId);
                        intent.putExtra("our_group_id", ourGroupId);
                        intent.putExtra("groupName",groupName);
                        startActivity(intent);
                        finish();
                    }
                });

            }

            // Errors and progress are ignored, so a failed send leaves the user on this screen
            // with no message.
            @Override
            public void onError(int code, String error) {


            }

            @Override
            public void onProgress(int progress, String status) {

            }

        });

    }

}
