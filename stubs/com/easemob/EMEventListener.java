// Stand-in for the Easemob chat SDK's EMEventListener: receives the chat events of the signed-in user.
package com.easemob;

public interface EMEventListener {
	void onEvent(EMNotifierEvent event);
}
