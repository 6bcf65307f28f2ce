/*
 * Lists pending friend requests, deputy requests and decline notices, each read once in onCreate
 * from its own local store. init_apply_data and init_decline_data must run before the emptiness
 * check in onCreate, because that check reads the lists they set. The clear button deletes every
 * entry from the stores and switches the screen to its empty state. Both ways of leaving set
 * result code 1000 for the caller.
 */
package com.torbero.chat.activity.group;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbero.chat.domain.ApplyMessage;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.qualelio.entity.DeclineMessage;
import com.qualelio.view.UnScrollableListView;
import com.qualelio.view.LoadingDialog;

import java.util.Collections;
import java.util.List;

import unnamed.DeclineListAdapter;
import unnamed.ApplyListAdapter;
import unnamed.DeputyListAdapter;
import unnamed.FriendRequestModel;
import unnamed.DeputyRequestModel;
import unnamed.DeclineMessageDao;

public class NewFriendsMsgActivity extends BaseActivity
{

    private UnScrollableListView applyListView, declineListView, deputyApplyListView;
    private RelativeLayout nullTipLayout;
    private LoadingDialog loadingDialog;

    FriendRequestModel friendRequestModel;
    DeputyRequestModel deputyRequestModel;
    List< ApplyMessage >applyMessages, deputyApplyMessages;
    ApplyListAdapter applyAdapter;
    DeputyListAdapter deputyAdapter;
    DeclineListAdapter declineAdapter;
    List< DeclineMessage > declineMessages;

    private SharedPreferences declinePrefs;
    private TextView clearMsgView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatgroup_activity_new_friends_msg);

        clearMsgView = (TextView) findViewById(R.id.clear_msg);
        nullTipLayout = (RelativeLayout) findViewById(R.id.null_tip);
        declinePrefs = getSharedPreferences("kdmp_msg_decline", Context.MODE_PRIVATE);

        // Shown and dismissed within onCreate, around the synchronous local loads.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        init_apply_data();
        init_decline_data();

        // The clear button is hidden and the empty tip shown only when all three lists are empty.
        if (applyMessages.size() == 0 && declineMessages.size() == 0 && deputyApplyMessages.size() ==0) {
            clearMsgView.setVisibility(View.GONE);
            nullTipLayout.setVisibility(View.VISIBLE);
        } else {
            nullTipLayout.setVisibility(View.GONE);
        }

        loadingDialog.dismiss();

        clearMsgView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                clear_msgs();
            }
        });
    }

    /**
     * Each request list is reversed in place before it reaches its adapter, so rows appear in the
     * opposite order to what the models return.
     */
    public void init_apply_data() {
        applyListView = (UnScrollableListView) findViewById(R.id.list_apply);
        deputyApplyListView = (UnScrollableListView) findViewById(R.id.list_apply_deputy);
        friendRequestModel = new FriendRequestModel(this);
        applyMessages = friendRequestModel.getMessagesList();
        deputyRequestModel = new DeputyRequestModel(this);
        deputyApplyMessages = deputyRequestModel.getMessagesList();

        deputyAdapter = new DeputyListAdapter(this);
        applyAdapter = new ApplyListAdapter(this);
        applyListView.setAdapter(applyAdapter);
        deputyApplyListView.setAdapter(deputyAdapter);
        Collections.reverse(applyMessages);
        applyAdapter.setData(applyMessages);
        Collections.reverse(deputyApplyMessages);
        deputyAdapter.setData(deputyApplyMessages);
    }

    /**
     * An empty or null decline list hides its view instead of passing data to the adapter.
     */
    public void init_decline_data() {
        declineListView = (UnScrollableListView) findViewById(R.id.list_decline);
        DeclineMessageDao msg_model = new DeclineMessageDao(this);
        declineMessages = msg_model.list();
        declineAdapter = new DeclineListAdapter(this);
        declineListView.setAdapter(declineAdapter);
        if(declineMessages == null || declineMessages.size() == 0){
            declineListView.setVisibility(View.GONE);
        }else {
            declineAdapter.setData(declineMessages);
        }
    }

    /**
     * 返回
     */
    public void back(View view) {
        // The same result code is set on both exit paths, before finishing, so the caller sees it
        // either way.
        setResult(1000);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(1000);
        super.onBackPressed();
        finish();
    }

    /**
     * Each friend and deputy request is deleted by its sender id (getFrom). The lists are then
     * read again from the models, so the adapters show whatever the stores still hold. The clear
     * button, tip and decline list are switched to the empty state whatever that second read
     * returns, and the decline store is emptied last with deleteAll.
     */
    public void clear_msgs() {

        for (int i = 0; i < applyMessages.size(); i++) {

            friendRequestModel.deleteMessage(applyMessages.get(i).getFrom());
        }
        for(int i=0;i<deputyApplyMessages.size();i++){
            deputyRequestModel.deleteMessage(deputyApplyMessages.get(i).getFrom());
        }


        applyMessages = friendRequestModel.getMessagesList();
        applyAdapter.setData(applyMessages);
        deputyApplyMessages = deputyRequestModel.getMessagesList();
        deputyAdapter.setData(deputyApplyMessages);
        clearMsgView.setVisibility(View.GONE);
        nullTipLayout.setVisibility(View.VISIBLE);
        declineListView.setVisibility(View.GONE);
        DeclineMessageDao msg_model = new DeclineMessageDao(this);
        msg_model.deleteAll();
    }

}
