/*
 * Shows the user's system messages in a paged list. init_data requests ten at a time using the
 * last_id cursor from the previous response, appends them to one shared list and hands the whole
 * list to the adapter. Reaching the last row loads the next page while have_next is true and no
 * request is running. Tapping a message opens a screen chosen by its msg_type. Clearing goes
 * through a confirmation activity, then sends the del_id from the latest response to the clear
 * endpoint and switches to the empty view. Every network request is made only when a data
 * connection exists.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.SystemMessage;
import com.torbero.entity.CoserInfo;
import com.torbero.kandongman.adapter.MessageAdapter;
import com.torbero.kandongman.group.DriftBottleActivity;
import com.torbero.kandongman.group.GroupAboutMe;
import com.torbero.kandongman.group.GroupDetailNotIn;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class MyMessageActivity extends BaseActivity{

    private PullToRefreshListView listView;
    private MessageAdapter messageAdapter;
    private List<SystemMessage> messages;
    private TextView clearButton;
    /**
     * Set from del_id in each page response and sent unchanged with the clear request; it stays
     * empty until a page has loaded.
     */
    private String delId = "";
    private LinearLayout emptyLayout;
    private Context context;
    private LoadingDialog loadingDialog;
    /**
     * Paging cursor: empty for the first request, then the last_id of the latest response.
     */
    private String lastId ="";
    private boolean hasNext =false;
    /**
     * True from the start of a request until onFinish, so scroll callbacks cannot start
     * overlapping page requests.
     */
    private boolean loading =false;
    private View footerView; // 底部“正在加载中”那一项

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        context = this;
        loadingDialog = new LoadingDialog(this,R.style.loading_dialog);
        // Dismissed at the end of onSuccess, or right away in init_data when there is no
        // connection.
        loadingDialog.show();
        initViews();
        // Created before init_data because both the response handler and the item click listener
        // read this list.
        messages = new ArrayList<SystemMessage>();
        init_data();
    }
    public void init_data(){
        if(NetworkUtil.dataConnected(MyMessageActivity.this)){
            AsyncHttpClient client =new AsyncHttpClient();

            // Needs a logged-in user, since currentUser is dereferenced to build the uid parameter
            // alongside the limit of 10 and the cursor.
            String url_get = AppConstants2.GET_SYSMSG_API_URL+"&uid="+ DongManApplication.currentUser.getUid()+"&limit=10&last_id="+lastId;
            // Set before the request goes out so onLastItemVisible skips while a page is pending;
            // onFinish clears it.
            loading = true;


            client.get(url_get, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    try {

                        JSONObject json=new JSONObject(arg0);
                        // getString throws if del_id is missing, which skips the list update into
                        // the catch, though the dialog is still dismissed afterwards; last_id and
                        // have_next use opt methods, so they default to empty and false.
                        delId = json.getString("del_id");
                        lastId = json.optString("last_id");
                        hasNext = json.optBoolean("have_next");
                        JSONArray json_arr=json.getJSONArray("list");

                        // An empty page hides the list and shows the empty view only when no
                        // earlier pages were loaded.
                        if((json_arr ==null || json_arr.length() ==0) && messages.isEmpty()){
                            clearButton.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }else{
                            // Each entry must have id, msg_type, icon, pic, cont, title,
                            // update_time and url, or getString throws into the catch; the v
                            // fields, is_member and hx_id are optional. Entries are appended, so
                            // earlier pages stay above later ones.
                            for(int i=0;i<json_arr.length();i++){
                                SystemMessage msg =new SystemMessage();
                                JSONObject json_msg =json_arr.getJSONObject(i);
                                msg.setId(json_msg.getString("id"));
                                msg.setType(json_msg.getString("msg_type"));
                                msg.setIcon(json_msg.getString("icon"));
                                msg.setImage(json_msg.getString("pic"));
                                msg.setMessage(json_msg.getString("cont"));
                                msg.setTitle(json_msg.getString("title"));
                                msg.setTime(json_msg.getString("update_time"));
                                msg.setUrl(json_msg.getString("url"));
                                msg.setVid(json_msg.optString("vid"));
                                msg.setVtitle(json_msg.optString("vtitle"));
                                msg.setVdesc(json_msg.optString("vdesc"));
                                msg.setVtitle(json_msg.optString("vtitle"));
                                msg.setIs_member(json_msg.optBoolean("is_member"));
                                msg.setHx_id(json_msg.optString("hx_id"));
                                messages.add(msg);
                            }
                            listView.setVisibility(View.VISIBLE);
                            // The whole accumulated list is passed each time, not just the new
                            // page.
                            messageAdapter.setData(messages);
                        }
                        listView.onRefreshComplete();
                        // Hides the loading footer that onLastItemVisible showed once the page has
                        // been handled.
                        footerView.setVisibility(View.GONE);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    loadingDialog.dismiss();
                }

                @Override
                public void onFinish() {
                    loading = false;
                }
            });
        }else{
            ToastUtil.makeText(this,getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
            loadingDialog.dismiss();
        }
    }
    private void initViews() {
        findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (PullToRefreshListView) findViewById(R.id.list_message);

        // Added below as a non-selectable footer and kept hidden until a next page is requested.
        footerView = LayoutInflater.from(MyMessageActivity.this).inflate(R.layout.refresh_footer_loading, null);
        footerView.setVisibility(View.GONE);
        messageAdapter = new MessageAdapter(this);
        listView.setAdapter(messageAdapter);
        listView.getRefreshableView().addFooterView(footerView, null, false);
        // Pull gestures are turned off; paging happens only through the last-item-visible callback
        // below.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Loads the next page only when online, have_next was true and no request is in
                // flight; otherwise it just ends the refresh state.
                if (NetworkUtil.dataConnected(context)) {
                    if (!hasNext)
                        listView.onRefreshComplete();
                    else if (!loading) {
                        footerView.setVisibility(View.VISIBLE);
                        init_data();
                    }
                } else {
                    listView.onRefreshComplete();
                }
            }
        });

        clearButton = (TextView) findViewById(R.id.tv_clear);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if(!NetworkUtil.dataConnected(context)){
                    ToastUtil.makeText(context, context.getResources().getString(R.string.no_network),Toast.LENGTH_SHORT).show();
                }else{
                    // Click positions are one ahead of the data index, so position 1 maps to
                    // messages.get(0).
                    SystemMessage message =messages.get(position-1);
                    Intent intent=new Intent();
                    // The type is compared as a string against msg_type; any value without a
                    // branch here opens nothing.
                    if("2".equals(message.getType())){//跳转H5页面
                        intent.putExtra("title", message.getTitle());
                        intent.putExtra("url", message.getUrl());
                        intent.setClass(context, WebPageActivity.class);
                        context.startActivity(intent);
                    }else  if("3".equals(message.getType())){//  跳转统一评论详情页  3
                        // Types 3, 5, 7, 8, 13 and 15 all reuse the message's vid field as the
                        // target id for their screen.
                        intent.setClass(context,CommentDetail.class);
                        intent.putExtra("comment_id",message.getVid());
                        startActivity(intent);
                    }else  if("4".equals(message.getType())){// 跳转我的粉丝列表
                        intent.putExtra("channel","fans");
                        if(DongManApplication.currentUser !=null){
                            intent.putExtra("uid", DongManApplication.currentUser.getUid());
                            intent.setClass(context, MyAttentionActivity.class);
                            startActivity(intent);
                        }

                    }else  if("5".equals(message.getType())){// 跳转视频详情
                        intent.setClass(context, VideoDetailActivity.class);
                        intent.putExtra("id", message.getVid());
                        context.startActivity(intent);
                    }else  if("7".equals(message.getType())){// 跳转频道首页
                        intent.putExtra("channelId", message.getVid());
                        intent.putExtra("channelName", message.getVtitle());
                        intent.setClass(context, ChannelActivity.class);
                        context.startActivity(intent);
                    }else  if("8".equals(message.getType())){// 跳转Coser图片页 8
                        // The coser is rebuilt from the message's vid, vtitle and vdesc and passed
                        // whole as an extra, which Android allows only for Serializable or
                        // Parcelable values.
                        CoserInfo coser =new CoserInfo();
                        coser.setId(message.getVid());
                        coser.setName(message.getVtitle());
                        coser.setDesc(message.getVdesc());
                        intent.putExtra("coser",coser);
                        intent.setClass(context, CoserImgsActivity.class);
                        context.startActivity(intent);
                    }else  if("10".equals(message.getType())||"11".equals(message.getType())||"12".equals(message.getType())||"14".equals(message.getType())  ){// 跳转群组详情或群组管理页  10  11  12 14
                        try {
                            if(DongManApplication.currentUser !=null){
                                // A member whose hx_id is not "0" goes to group management with
                                // both ids; anyone else gets the detail page for a group they have
                                // not joined. Nothing opens without a logged-in user, and
                                // exceptions are printed and skipped.
                                if(message.isIs_member() && !message.getHx_id().equals("0")){
                                    intent.setClass(context, GroupManageActivity.class);
                                    intent.putExtra("from_group_fragment",true);
                                    intent.putExtra("our_group_id",message.getVid());
                                    intent.putExtra("hx_group_id",message.getHx_id());
                                }else{
                                    intent.setClass(context, GroupDetailNotIn.class);
                                    intent.putExtra("our_group_id",message.getVid());
                                    intent.putExtra("title","");
                                }
                                context.startActivity(intent);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }else  if("13".equals(message.getType())){// 跳转漂流瓶13
                        intent.putExtra("our_group_id",message.getVid());
                        intent.putExtra("from",1);
                        intent.putExtra("url",message.getUrl());
                        intent.putExtra("vtitle",message.getVtitle());
                        intent.setClass(context,DriftBottleActivity.class);
                        context.startActivity(intent);
                    }else if("15".equals(message.getType())){
                        intent.setClass(context,GroupAboutMe.class);
                        // Passes the current user's uid together with the message's vid as
                        // group_id.
                        intent.putExtra("uid",DongManApplication.currentUser.getUid());
                        intent.putExtra("group_id",message.getVid());
                        startActivity(intent);
                    }
                }

            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClear();
            }
        });

    }
    /**
     * The confirm activity returns result code RESULT_CONFIRM when the user agrees to clear.
     */
    private void confirmClear() {
        // Opens the confirmation activity with a prompt and title; onActivityResult does not check
        // request code 0.
        Intent intent= new Intent();
        intent.setClass(this,ConfirmDialogActivity.class);
        intent.putExtra("confirm","确定清除消息吗？");
        intent.putExtra("title","消息清除提示");
        startActivityForResult(intent,0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clears only when confirmed, at least one message is loaded and a connection exists; the
        // request carries the uid and the latest delId. On success only the views switch to the
        // empty state, while messages and the paging cursor keep their values.
        if(resultCode==ConfirmDialogActivity.RESULT_CONFIRM &&  messages !=null && messages.size()>0 && NetworkUtil.dataConnected(this)){
            AsyncHttpClient client =new AsyncHttpClient();

            String url_get = AppConstants2.CLEAR_SYSMSG_API_URL+"&uid="+ DongManApplication.currentUser.getUid()+"&del_id="+delId;
            client.get(url_get, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {

                    try {
                        JSONObject json=new JSONObject(arg0);
                        // A flag other than "1" leaves the screen unchanged and shows no message.
                        if(json.getString("flag").equals("1")){
                            ToastUtil.makeText(MyMessageActivity.this.context, "清除成功",Toast.LENGTH_LONG).show();
                            clearButton.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);

                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }
}
