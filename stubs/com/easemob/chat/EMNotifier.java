// Stand-in for the Easemob chat SDK's EMNotifier: the SDK's own new-message alert (sound and vibration
// on a phone). Here nothing sounds: it only lets the callers run.
package com.easemob.chat;

import android.content.Context;

public class EMNotifier {
	private static EMNotifier instance;

	public static synchronized EMNotifier getInstance(Context context) {
		if (instance == null)
			instance = new EMNotifier();
		return instance;
	}

	public void notifyOnNewMsg() {
	}
}
