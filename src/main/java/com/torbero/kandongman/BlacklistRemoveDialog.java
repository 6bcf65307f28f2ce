/*
 * Reuses BlacklistAddDialog's layout and click flow, replacing only the label and the change, so
 * the user is removed from the chat blacklist instead of added.
 */
package com.torbero.kandongman;

import android.app.Activity;

import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.exceptions.EaseMobException;

import unnamed.ConversationAdapter;

/**
 * 会话长按菜单：把对方移出黑名单
 */
public class BlacklistRemoveDialog extends BlacklistAddDialog {

	public BlacklistRemoveDialog(Activity context, int theme, EMConversation conversation, ConversationAdapter adapter) {
		super(context, theme, conversation, adapter);
	}

	@Override
	protected String label() {
		return "移出黑名单";
	}

	@Override
	protected void change(String username) throws EaseMobException {
		EMContactManager.getInstance().deleteUserFromBlackList(username);
	}
}
