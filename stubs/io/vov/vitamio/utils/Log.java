// Stand-in for the Vitamio player SDK's Log helper: writes to the Android log.
package io.vov.vitamio.utils;

public class Log {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
