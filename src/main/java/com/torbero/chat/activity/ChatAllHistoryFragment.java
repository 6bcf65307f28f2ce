/*
 * Shows the chat conversations that hold at least one message, newest last message first, and
 * keeps the list current. onCreate builds the views, registers a new-message broadcast receiver
 * and fills a ConversationAdapter from loadConversations. refresh rebuilds the adapter from the
 * same source and switches between the list and the empty-state tip. The receiver and onResume
 * both call refresh unless isConflict is set, and onDestroy unregisters the receiver. A tap opens
 * ChatActivity for the row's user, and a long press opens a dialog that adds the user to the
 * blacklist or removes them from it.
 */
package com.torbero.chat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.torbero.chat.domain.User;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.BlacklistAddDialog;
import com.torbero.kandongman.BlacklistRemoveDialog;
import com.torbero.kandongman.R;
import com.torbero.kandongman.DongManApplication;
import unnamed.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import unnamed.ConversationAdapter;

/**
 * 会话列表界面
 */
public class ChatAllHistoryFragment extends BaseActivity {
	private InputMethodManager inputMethodManager;
	private ListView listView;
	public RelativeLayout errorItemLayout;
	public TextView errorMessageView;
	private Context context;
	private ConversationAdapter adapter;
	/**
	 * When true, both refresh triggers, the broadcast and onResume, skip rebuilding the list.
	 */
	private boolean isConflict;
	private ImageView backButton;
	
	/**
	 * Kept in a field so that onDestroy can unregister the same instance that init_receiver
	 * registered.
	 */
	private NewMessageReceiver receiver;
	
	private Map<String, User> contactList;
	private LinearLayout sessionTipLayout;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_fragment_conversation_history);
		// context must be set before init_receiver runs, because the receiver is registered
		// through it; calling init_receiver earlier would use a null context.
		context = this;

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		errorItemLayout = (RelativeLayout) findViewById(R.id.rl_error_item);
		errorMessageView = (TextView) errorItemLayout.findViewById(R.id.tv_connect_errormsg);
		sessionTipLayout = (LinearLayout)findViewById(R.id.session_tip);
		
		
		init_receiver();
		
		contactList = DongManApplication.getInstance().getContactList();

		listView = (ListView) findViewById(R.id.list);
		
		backButton = (ImageView)findViewById(R.id.bt_back);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatAllHistoryFragment.this.finish();
			}
		});
		
		//判断是否有会话,如果没有显示默认的
		if(loadConversations().size()  == 0)
		{
			listView.setVisibility( View.GONE);
			sessionTipLayout.setVisibility(View.VISIBLE);
		}else
		{
			listView.setVisibility( View.VISIBLE);
			sessionTipLayout.setVisibility(View.GONE);
		}

		adapter = new ConversationAdapter(context, R.layout.chat_row_chat_history,
				loadConversations());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
					// Row position indexes straight into the adapter's list, which is sorted by
					// last message time.
					EMConversation conversation = adapter.getItem(arg2);
					String userId = conversation.getUserName();
					// The logged-in chat account's own conversation is refused, and an empty chat
					// account name is treated as a failed login to the chat server.
					if(userId.equals(DongManApplication.currentUser.getHx_username())){
						Toast.makeText(context, "不能和自己聊天", Toast.LENGTH_SHORT).show();
					}else{
						if("".equals(DongManApplication.currentUser.getHx_username())){
							ToastUtil.makeText(context, "登陆聊天服务器失败，请尝试重新登陆", Toast.LENGTH_SHORT).show();
						}else{
								// The row's name view carries the user ID in its tag and the
								// display name in its text; both are passed to ChatActivity.
								TextView uId = (TextView) view.findViewById(R.id.name);
								Intent intent = new Intent(context, ChatActivity.class);
													     	// 进入普通会话
								intent.putExtra("userId", userId);
								intent.putExtra("uId", uId.getTag().toString());
 								intent.putExtra("nickname",uId.getText());
								startActivity(intent);
						}
					}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			 @Override
	            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
				 	// Each long press is counted as a blacklist event in the statistics service
				 	// before any dialog appears.
				 	StatService.onEvent(context, "count_of_blacklist", "会话页面移入黑名单次数", 1);
	                EMConversation temp = adapter.getItem(position);
	                final String username = temp.getUserName();
	                try {
	                	// The current blacklist decides which dialog opens: a remove dialog if the
	                	// user is already listed, an add dialog otherwise. Both dialogs receive
	                	// the conversation and the adapter.
	                	List<String> blackList = EMContactManager.getInstance().getBlackListUsernames();      			       			
	        			int[] location = new int[2];
	                	if(blackList != null && blackList.contains(username)){ 
	                		final BlacklistRemoveDialog menu_dialog = new BlacklistRemoveDialog(ChatAllHistoryFragment.this,R.style.more_menu_dialog,temp,adapter);
	        				Window window = menu_dialog.getWindow();	        			
	        				view.getLocationOnScreen(location);	        			
	    	    			WindowManager.LayoutParams wl = window.getAttributes();		
	    					
	    					wl.gravity = Gravity.CENTER;		
	    					// Dialog width is two thirds of the row width, divided first in
	    					// integers: a 1080-pixel row gives 1080/3*2 = 720.
	    					wl.width = view.getMeasuredWidth()/3 * 2;
	    					wl.alpha = 0.9f;					
	    			        window.setAttributes(wl); 
	    	    			menu_dialog.show();
	                	}else{
	                		final BlacklistAddDialog menu_dialog = new BlacklistAddDialog(ChatAllHistoryFragment.this,R.style.more_menu_dialog,temp,adapter);
	    	    			Window window = menu_dialog.getWindow();			
		        			
	    					view.getLocationOnScreen(location);
	    	    			
	    	    			WindowManager.LayoutParams wl = window.getAttributes();
	    	    			
	    	    			wl.gravity = Gravity.CENTER;		
	    					wl.width = view.getMeasuredWidth()/3 * 2;
	    					wl.alpha = 0.9f;
	    	    			window.setAttributes(wl); 
	    	    			menu_dialog.show();
	                	}
	                	
					} catch (EaseMobException e) {
						// If the blacklist can't be read, no dialog opens, yet the press is still
						// reported as handled.
						e.printStackTrace();
					}

			
	            	// Returning true consumes the long press, so the ordinary item click does not
	            	// also fire.
	            	return true;
	            }
		});

		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list hides the soft keyboard when a view has focus and the soft
				// input mode isn't already hidden. Returning false lets the list still scroll and
				// take clicks.
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(
							ChatAllHistoryFragment.this.getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});

	}

	public void init_receiver(){
		receiver = new NewMessageReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// Priority decides this receiver's place among receivers for the same action. A higher
		// value runs earlier, before anything it aborts: this list sits below ChatActivity's 5.
		intentFilter.setPriority(4);
		// Must stay paired with the unregister call in onDestroy.
		context.registerReceiver(receiver, intentFilter);
	}

	/**
	 * 消息广播接收者
	 * 
	 */
	private class NewMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getStringExtra("msgid");
			// While isConflict is set, the list is left as it is, but the broadcast is still
			// consumed.
			if (!isConflict) {
					refresh();
			}
			// abortBroadcast ends the ordered broadcast here, so lower-priority receivers for the
			// same action don't get it.
			abortBroadcast();
		}
	}
	
	/**
	 * Builds a new adapter on each call instead of updating the old one. The tap and long-press
	 * listeners read the adapter field, so they use the new instance.
	 */
	public void refresh() {
		List<EMConversation> conversations = loadConversations();
		listView.setVisibility(conversations.size() == 0 ? View.GONE : View.VISIBLE);
		sessionTipLayout.setVisibility(conversations.size() == 0 ? View.VISIBLE : View.GONE);
		adapter = new ConversationAdapter(context, R.layout.chat_row_chat_history, conversations);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 获取所有会话
	 */
	private List<EMConversation> loadConversations() {
		// 获取所有会话
		Hashtable<String, EMConversation> conversations = EMChatManager
				.getInstance().getAllConversations();
		List<EMConversation> list = new ArrayList<EMConversation>();
		for (EMConversation conversation : conversations.values()) {
			// Conversations with no messages are dropped, which keeps them out of both the list
			// and the sort.
			if (conversation.getAllMessages().size() != 0)
				list.add(conversation);
		}
		// 排序
		sortConversations(list);
		return list;
	}

	/**
	 * 根据最后一条消息的时间排序
	 * 
	 * @param conversationList
	 */
	private void sortConversations(List<EMConversation> conversationList) {
		// Sorts in descending order of last message time: a conversation last active at 2000 ms
		// sorts before one at 1000 ms, because compare returns 1 when the second argument is
		// newer.
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1, final EMConversation con2) {

				EMMessage con2LastMessage = con2.getLastMessage();
				EMMessage con1LastMessage = con1.getLastMessage();
				if (con2LastMessage.getMsgTime() == con1LastMessage.getMsgTime()) {
					return 0;
				} else if (con2LastMessage.getMsgTime() > con1LastMessage.getMsgTime()) {
					return 1;
				} else {
					return -1;
				}
			}

		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made while another screen was in front appear.
		if (!isConflict ) {
			refresh();
		}
	}

	


	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws if the receiver isn't registered; the exception is
			// swallowed so that destruction still completes.
			context.unregisterReceiver(receiver);
			receiver = null;
		} catch (Exception e) {
		}

	}


}
