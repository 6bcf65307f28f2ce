// Stand-in for the Easemob chat SDK's EMChatOptions: notification settings of the chat service.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMChatOptions {
	private boolean notificationEnable = true;
	private List<String> receiveNoNotifyGroup = new ArrayList<String>();

	public boolean getNotificationEnable() {
		return notificationEnable;
	}

	public void setNotificationEnable(boolean enable) {
		notificationEnable = enable;
	}

	public List<String> getReceiveNoNotifyGroup() {
		return receiveNoNotifyGroup;
	}

	public void setReceiveNotNoifyGroup(List<String> groups) {
		receiveNoNotifyGroup = groups;
	}
}
