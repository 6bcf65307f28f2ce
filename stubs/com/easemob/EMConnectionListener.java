// Stand-in for the Easemob chat SDK's EMConnectionListener: connection state of the chat session.
package com.easemob;

public interface EMConnectionListener {
	void onConnected();

	/** -1014: signed in on another device. */
	void onDisconnected(int error);
}
