// Stand-in for the Easemob chat SDK's EMContactManager: each user's blacklist; the chat service
// delivers nothing from a user on the receiver's blacklist.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMContactManager {
	private static final EMContactManager instance = new EMContactManager();
	private final Map<String, List<String>> blackLists = new HashMap<String, List<String>>();

	public static EMContactManager getInstance() {
		return instance;
	}

	private List<String> blackList() throws EaseMobException {
		String user = EMChatManager.getInstance().getCurrentUser();
		if (user == null)
			throw new EaseMobException("not logged in");
		List<String> list = blackLists.get(user);
		if (list == null) {
			list = new ArrayList<String>();
			blackLists.put(user, list);
		}
		return list;
	}

	public synchronized List<String> getBlackListUsernames() throws EaseMobException {
		return new ArrayList<String>(blackList());
	}

	/** Messages from the user are no longer delivered to the signed-in user ("both" is not told apart). */
	public synchronized void addUserToBlackList(String username, boolean both) throws EaseMobException {
		List<String> list = blackList();
		if (!list.contains(username))
			list.add(username);
	}

	public synchronized void deleteUserFromBlackList(String username) throws EaseMobException {
		blackList().remove(username);
	}

	synchronized boolean blocks(String receiver, String sender) {
		List<String> list = blackLists.get(receiver);
		return list != null && list.contains(sender);
	}
}
