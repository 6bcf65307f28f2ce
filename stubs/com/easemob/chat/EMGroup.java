// Stand-in for the Easemob chat SDK's EMGroup: a chat group with its owner, members and the members
// that blocked its messages.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {
	private final String groupId;
	private String owner;
	private final List<String> members = new ArrayList<String>();
	private final List<String> blockedBy = new ArrayList<String>();

	EMGroup(String groupId, String owner) {
		this.groupId = groupId;
		this.owner = owner;
		if (owner != null)
			members.add(owner);
	}

	String getGroupId() {
		return groupId;
	}

	public String getOwner() {
		return owner;
	}

	/** Whether the signed-in user blocked this group's messages. */
	public synchronized boolean getMsgBlocked() {
		return blockedBy.contains(EMChatManager.getInstance().getCurrentUser());
	}

	synchronized void setBlocked(String user, boolean blocked) {
		blockedBy.remove(user);
		if (blocked)
			blockedBy.add(user);
	}

	synchronized boolean hasMember(String user) {
		return members.contains(user);
	}

	synchronized void addMember(String user) {
		if (user != null && !members.contains(user))
			members.add(user);
	}

	/** The members, owner first. */
	synchronized void setMembers(List<String> users) {
		members.clear();
		members.addAll(users);
		if (!users.isEmpty())
			owner = users.get(0);
	}

	synchronized void removeMember(String user) {
		members.remove(user);
	}

	/** Members that receive its messages. */
	synchronized List<String> receivers() {
		List<String> list = new ArrayList<String>(members);
		list.removeAll(blockedBy);
		return list;
	}
}
