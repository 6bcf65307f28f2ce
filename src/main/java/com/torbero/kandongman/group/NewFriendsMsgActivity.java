/*
 * Lists stored messages from two local stores, InviteMessageDao and DatabaseHelper, plus records
 * from MessageDeclineDao, each in its own list view, with a clear action that empties all three.
 * onCreate loads the two stores in init_apply_data and the third in init_decline_data, then
 * chooses between the lists and the empty tip. clear_msgs deletes from the stores and reloads from
 * them. Both back paths set result code 1000 for the caller.
 */
package com.torbero.kandongman.group;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbero.chat.adapter.DeclineGroupAdapter;
import com.torbero.chat.adapter.InviteMessageAdapter;
import com.torbero.chat.adapter.GroupInviteAdapter;
import com.torbero.chat.domain.ApplyMessage;
import com.torbero.entity.GroupInfo2;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.UnScrollableListView;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.Collections;
import java.util.List;

import unnamed.InviteMessageDao;
import unnamed.DatabaseHelper;
import unnamed.MessageDeclineDao;

public class NewFriendsMsgActivity extends BaseActivity {

	private UnScrollableListView applyListView,deputyListView,declineListView;
	InviteMessageDao applyMessageStore;
	DatabaseHelper deputyMessageStore;
	List<ApplyMessage> applyMessages,deputyMessages;
	InviteMessageAdapter applyAdapter;
	GroupInviteAdapter deputyAdapter;
	DeclineGroupAdapter declineAdapter;
	SharedPreferences declinePrefs;
	private TextView clearButton;
	private List<GroupInfo2> declineMessages;
	private RelativeLayout nullTipLayout;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_activity_new_friends_msg);
		clearButton = (TextView)findViewById(R.id.clear_msg);
		nullTipLayout = (RelativeLayout)findViewById(R.id.null_tip);
		declinePrefs = getSharedPreferences("kdmp_msg_decline", MODE_PRIVATE);
		// The loads run synchronously inside onCreate, so the dialog is shown and dismissed within
		// this one call.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		init_apply_data();
		init_decline_data();
		// The clear button is hidden and the empty tip shown only when all three lists are empty.
		if(applyMessages.size()==0&&declineMessages.size()==0&&deputyMessages.size()==0){
			clearButton.setVisibility(View.GONE);
			nullTipLayout.setVisibility(View.VISIBLE);
		}else{
			nullTipLayout.setVisibility(View.GONE);
		}
		loadingDialog.dismiss();
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				clear_msgs();
			}
		});
	}



	public void init_apply_data(){
		applyListView = (UnScrollableListView) findViewById(R.id.list_apply);
		deputyListView = (UnScrollableListView) findViewById(R.id.list_apply_deputy);
		applyMessageStore = new InviteMessageDao(this);
		applyMessages = applyMessageStore.getMessagesList();
		deputyMessageStore = new DatabaseHelper(this);
		deputyMessages = deputyMessageStore.getMessagesList();
		deputyAdapter = new GroupInviteAdapter(this);
		applyAdapter  = new InviteMessageAdapter(this);
		applyListView.setAdapter(applyAdapter);
		deputyListView.setAdapter(deputyAdapter);
		// Both lists are reversed in place before being handed over, so the adapters show entries
		// in the reverse of the order the stores return.
		Collections.reverse(applyMessages);
		applyAdapter.setData(applyMessages);
		Collections.reverse(deputyMessages);
		deputyAdapter.setData(deputyMessages);
	}

	/**
	 * The decline list view is hidden when the store returns null or no records; otherwise the
	 * adapter gets the records unchanged.
	 */
	public void init_decline_data(){
		declineListView = (UnScrollableListView)findViewById(R.id.list_decline);
		MessageDeclineDao msg_model = new MessageDeclineDao(this);
		declineMessages = msg_model.list();
		declineAdapter = new DeclineGroupAdapter(this);
		declineListView.setAdapter(declineAdapter);
		if(declineMessages == null||declineMessages.size() == 0){
			declineListView.setVisibility(View.GONE);
		}else{
			declineAdapter.setData(declineMessages);
		}
	}

	/**
	 * Back from the view and the hardware back key both report result code 1000.
	 */
	public void back(View view) {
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
	 * Entries are deleted by sender (getFrom), then both lists are reloaded from the stores so the
	 * adapters show what actually remains. The empty tip is shown and the decline records deleted
	 * regardless of what the reload returns.
	 */
	public void clear_msgs(){
		for(int i=0;i<applyMessages.size();i++){
			applyMessageStore.deleteMessage(applyMessages.get(i).getFrom());
		}
		for(int j=0;j<deputyMessages.size();j++){
			deputyMessageStore.deleteMessage(deputyMessages.get(j).getFrom());
		}
		applyMessages = applyMessageStore.getMessagesList();
		applyAdapter.setData(applyMessages);
		deputyMessages = deputyMessageStore.getMessagesList();
		deputyAdapter.setData(deputyMessages);
		clearButton.setVisibility(View.GONE);
		nullTipLayout.setVisibility(View.VISIBLE);
		declineListView.setVisibility(View.GONE);
		MessageDeclineDao msg_model = new MessageDeclineDao(this);
		msg_model.deleteAll();
	}
}
