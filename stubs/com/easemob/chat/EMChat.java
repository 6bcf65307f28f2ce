// Stand-in for the Easemob chat SDK's EMChat: the SDK's entry point.
package com.easemob.chat;

public class EMChat {
	private static final EMChat instance = new EMChat();
	private boolean appInited;

	public static EMChat getInstance() {
		return instance;
	}

	/** Keeps the app's Context, through which the chat manager sends its broadcasts. */
	public void init(android.content.Context context) {
		EMChatManager.getInstance().setAppContext(context.getApplicationContext());
	}

	public boolean isLoggedIn() {
		return EMChatManager.getInstance().getCurrentUser() != null;
	}

	/** The app has set up its listeners: events may flow. */
	public void setAppInited() {
		appInited = true;
	}
}
