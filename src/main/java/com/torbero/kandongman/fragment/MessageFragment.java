package com.torbero.kandongman.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.torbero.chat.adapter.ChatHistoryAdapter;
import com.torbero.chat.domain.User;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.group.NewFriendsMsgActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 消息页（首页第三个tab）：顶部"申请与通知"，下面是按最后消息时间排列的会话列表
 */
public class MessageFragment extends Fragment {
	private static final int REQUEST_CHAT = 2;
	private static final int REQUEST_APPLY = 3;

	public View errorItemLayout;
	public static TextView errorMsgText;
	private ListView listView;
	private TextView unreadApplyLabel;
	private ChatHistoryAdapter adapter;
	private final List<EMConversation> conversations = new ArrayList<EMConversation>();
	private boolean scrolling;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message, container, false);
		errorItemLayout = view.findViewById(R.id.rl_error_item);
		errorMsgText = (TextView) errorItemLayout.findViewById(R.id.tv_connect_errormsg);
		listView = (ListView) view.findViewById(R.id.list);

		View header = inflater.inflate(R.layout.message_fragment_header, listView, false);
		unreadApplyLabel = (TextView) header.findViewById(R.id.unreadAddressLable);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 进入申请列表即视为已读
				User newFriends = newFriendsItem();
				if (newFriends != null)
					newFriends.setUnreadMsgCount(0);
				startActivityForResult(new Intent(getActivity(), NewFriendsMsgActivity.class), REQUEST_APPLY);
			}
		});
		listView.addHeaderView(header);

		adapter = new ChatHistoryAdapter(getActivity(), conversations, this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				scrolling = scrollState != SCROLL_STATE_IDLE;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshMessage();
		refreshApply();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CHAT)
			refreshMessage();
		else if (requestCode == REQUEST_APPLY)
			refreshApply();
	}

	/** 会话页打开聊天时用的请求码，返回时刷新会话 */
	public int getRequestCode() {
		return REQUEST_CHAT;
	}

	/** 列表是否正在滚动（滚动时不刷新） */
	public boolean get_scrolling() {
		return scrolling;
	}

	/** 重新读取有消息的会话，最新的在前 */
	public void refreshMessage() {
		if (getActivity() == null || adapter == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<EMConversation> list = new ArrayList<EMConversation>();
				for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
					if (conversation.getAllMessages().size() != 0)
						list.add(conversation);
				}
				Collections.sort(list, new Comparator<EMConversation>() {
					@Override
					public int compare(EMConversation c1, EMConversation c2) {
						long t1 = c1.getLastMessage().getMsgTime();
						long t2 = c2.getLastMessage().getMsgTime();
						return t1 == t2 ? 0 : (t2 > t1 ? 1 : -1);
					}
				});
				conversations.clear();
				conversations.addAll(list);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** 刷新"申请与通知"的未读数 */
	public void refreshApply() {
		if (getActivity() == null || unreadApplyLabel == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				User newFriends = newFriendsItem();
				int count = newFriends == null ? 0 : newFriends.getUnreadMsgCount();
				unreadApplyLabel.setText(String.valueOf(count));
				unreadApplyLabel.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	private User newFriendsItem() {
		Map<String, User> contacts = DongManApplication.getInstance().getContactList();
		return contacts == null ? null : contacts.get("item_new_friends");
	}
}
