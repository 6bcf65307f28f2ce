// Stand-in for the Easemob chat SDK's EMConversation: the messages of one user or group chat, in time
// order. "stored" plays the SDK's database; "messages" is the part loaded into memory.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final String userName;
	boolean group;
	final List<EMMessage> stored = new ArrayList<EMMessage>();
	private final List<EMMessage> messages = new ArrayList<EMMessage>();

	EMConversation(String userName, boolean group) {
		this.userName = userName;
		this.group = group;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isGroup() {
		return group;
	}

	public synchronized List<EMMessage> getAllMessages() {
		return messages;
	}

	/** The message at a position in memory; reading it marks it read. */
	public synchronized EMMessage getMessage(int position) {
		EMMessage message = messages.get(position);
		message.unread = false;
		return message;
	}

	public synchronized EMMessage getMessage(String msgId) {
		for (EMMessage message : stored) {
			if (message.getMsgId().equals(msgId))
				return message;
		}
		return null;
	}

	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public synchronized int getAllMsgCount() {
		return stored.size();
	}

	public synchronized int getMsgCount() {
		return messages.size();
	}

	public synchronized int getUnreadMsgCount() {
		int count = 0;
		for (EMMessage message : stored) {
			if (message.unread)
				count++;
		}
		return count;
	}

	public synchronized void resetUnsetMsgCount() {
		for (EMMessage message : stored)
			message.unread = false;
	}

	public synchronized void addMessage(EMMessage message) {
		if (stored.contains(message))
			return;
		stored.add(message);
		messages.add(message);
	}

	public synchronized void removeMessage(String msgId) {
		EMMessage message = getMessage(msgId);
		stored.remove(message);
		messages.remove(message);
	}

	synchronized void clear() {
		stored.clear();
		messages.clear();
	}

	/** Loads up to n stored messages older than startId (or the newest n when null) in front of memory. */
	public synchronized List<EMMessage> loadMoreMsgFromDB(String startId, int n) {
		int end = stored.size();
		if (startId != null) {
			EMMessage start = getMessage(startId);
			end = start == null ? 0 : stored.indexOf(start);
		}
		List<EMMessage> older = new ArrayList<EMMessage>();
		for (EMMessage message : stored.subList(Math.max(0, end - n), end)) {
			if (!messages.contains(message))
				older.add(message);
		}
		messages.addAll(0, older);
		return older;
	}

	public List<EMMessage> loadMoreGroupMsgFromDB(String startId, int n) {
		return loadMoreMsgFromDB(startId, n);
	}

	/** A new session: memory is emptied, then holds just the newest message; the rest is paged in. */
	synchronized void unload() {
		messages.clear();
	}

	synchronized void load() {
		if (messages.isEmpty() && !stored.isEmpty())
			messages.add(stored.get(stored.size() - 1));
	}
}
