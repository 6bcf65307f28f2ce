/*
 * Dialog with one action row that applies a blacklist change to the conversation's user, then
 * refreshes the conversation list and closes. label() and change() are the two hooks
 * BlacklistRemoveDialog overrides, and onCreate wires both, so a subclass constructor only passes
 * its arguments through. On an EaseMobException it shows a failure toast and stays open.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.exceptions.EaseMobException;

import unnamed.ConversationAdapter;

/**
 * 会话长按菜单：把对方移入黑名单
 */
public class BlacklistAddDialog extends Dialog {
	private EMConversation conversation;
	private ConversationAdapter adapter;

	public BlacklistAddDialog(Activity context, int theme, EMConversation conversation, ConversationAdapter adapter) {
		super(context, theme);
		this.conversation = conversation;
		this.adapter = adapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_blacklist);
		TextView action = (TextView) findViewById(R.id.blacklist_action);
		action.setText(label());
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					change(conversation.getUserName());
				} catch (EaseMobException e) {
					e.printStackTrace();
					Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
					// Returning here keeps the dialog open and skips the list refresh, so the user
					// can try again.
					return;
				}
				adapter.notifyDataSetChanged();
				dismiss();
			}
		});
	}

	protected String label() {
		return "移入黑名单";
	}

	protected void change(String username) throws EaseMobException {
		EMContactManager.getInstance().addUserToBlackList(username, false);
	}
}
