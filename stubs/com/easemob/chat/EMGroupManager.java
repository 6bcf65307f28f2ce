// Stand-in for the Easemob chat SDK's EMGroupManager: the chat service's groups ("server") and the
// signed-in user's local copies. A group the service does not know yet is made on first use, with
// the signed-in user as its owner; the API stand-in registers the groups it keeps, with their members.
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMGroupManager {
	private static final EMGroupManager instance = new EMGroupManager();
	private final Map<String, EMGroup> server = new HashMap<String, EMGroup>();
	private final Map<String, Map<String, EMGroup>> local = new HashMap<String, Map<String, EMGroup>>();
	private final List<GroupChangeListener> listeners = new ArrayList<GroupChangeListener>();

	static {
		// the app's server registers its groups' members with the chat service: so does the API stand-in
		apiserver.StubApiServer.chat((groupId, members) -> instance.register(groupId, members));
	}

	public static EMGroupManager getInstance() {
		return instance;
	}

	private static String user() {
		return EMChatManager.getInstance().getCurrentUser();
	}

	private synchronized Map<String, EMGroup> local() {
		String user = user();
		Map<String, EMGroup> groups = local.get(user);
		if (groups == null) {
			groups = new HashMap<String, EMGroup>();
			local.put(user, groups);
		}
		return groups;
	}

	synchronized EMGroup serverGroup(String groupId) {
		EMGroup group = server.get(groupId);
		if (group == null) {
			group = new EMGroup(groupId, user());
			server.put(groupId, group);
		}
		return group;
	}

	/** A group's members as the app's server registers them, owner first. */
	synchronized void register(String groupId, List<String> members) {
		EMGroup group = server.get(groupId);
		if (group == null)
			server.put(groupId, group = new EMGroup(groupId, null));
		group.setMembers(members);
	}

	synchronized boolean isGroup(String id) {
		return server.containsKey(id);
	}

	/** Loads the groups the signed-in user is a member of. */
	public synchronized void loadAllGroups() {
		Map<String, EMGroup> groups = local();
		for (EMGroup group : server.values()) {
			if (group.hasMember(user()))
				groups.put(group.getGroupId(), group);
		}
	}

	public synchronized EMGroup getGroup(String groupId) {
		return local().get(groupId);
	}

	public synchronized EMGroup getGroupFromServer(String groupId) throws EaseMobException {
		if (groupId == null)
			throw new EaseMobException("no group id");
		return serverGroup(groupId);
	}

	public synchronized void createOrUpdateLocalGroup(EMGroup group) {
		server.put(group.getGroupId(), group);
		local().put(group.getGroupId(), group);
	}

	public void blockGroupMessage(String groupId) throws EaseMobException {
		getGroupFromServer(groupId).setBlocked(user(), true);
	}

	public void unblockGroupMessage(String groupId) throws EaseMobException {
		getGroupFromServer(groupId).setBlocked(user(), false);
	}

	/** The signed-in user leaves the group; its local copy and conversation go. */
	public void exitAndDeleteGroup(String groupId) throws EaseMobException {
		getGroupFromServer(groupId).removeMember(user());
		synchronized (this) {
			local().remove(groupId);
		}
		EMChatManager.getInstance().deleteConversation(groupId, true);
	}

	public void removeUserFromGroup(final String groupId, String username) throws EaseMobException {
		getGroupFromServer(groupId).removeMember(username);
		if (username.equals(user())) {
			synchronized (this) {
				local().remove(groupId);
			}
			notifyListeners(new Runnable() {
				@Override
				public void run() {
					for (GroupChangeListener listener : listeners())
						listener.onUserRemoved(groupId, groupId);
				}
			});
		}
	}

	/** Refuses an application; the applicant hears of it when he is the signed-in user. */
	public void declineApplication(final String applicant, final String groupId, final String reason)
			throws EaseMobException {
		if (getGroupFromServer(groupId).hasMember(applicant))
			throw new EaseMobException("already a member");
		if (applicant.equals(user()))
			notifyListeners(new Runnable() {
				@Override
				public void run() {
					for (GroupChangeListener listener : listeners())
						listener.onApplicationDeclined(groupId, groupId, user(), reason);
				}
			});
	}

	public synchronized void addGroupChangeListener(GroupChangeListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void removeGroupChangeListener(GroupChangeListener listener) {
		listeners.remove(listener);
	}

	private synchronized List<GroupChangeListener> listeners() {
		return new ArrayList<GroupChangeListener>(listeners);
	}

	private void notifyListeners(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
