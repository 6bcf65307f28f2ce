/*
 * Static getters and setters over one private SharedPreferences file; missing keys read as false
 * or 0.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单键值存储(游戏下载状态等)
 */
public class PreferenceUtil {
	private static final String NAME = "preferences_util";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void saveBoolean(Context context, String key, boolean value) {
		// commit writes to disk before returning, unlike apply.
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static void savaLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static long getLong(Context context, String key) {
		return prefs(context).getLong(key, 0);
	}
}
