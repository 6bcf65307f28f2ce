// Stand-in for the Easemob chat SDK's DateUtils: message times as shown in the chat.
package com.easemob.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	/** Messages closer than this share one time stamp. */
	private static final long CLOSE_ENOUGH = 30 * 1000;

	/** "HH:mm" today, "昨天 HH:mm" yesterday, else the date as well. */
	public static String getTimestampString(Date date) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long today = day.getTimeInMillis();
		String pattern;
		if (date.getTime() >= today)
			pattern = "HH:mm";
		else if (date.getTime() >= today - 24 * 3600 * 1000L)
			pattern = "昨天 HH:mm";
		else
			pattern = "yyyy-MM-dd HH:mm";
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	public static boolean isCloseEnough(long time1, long time2) {
		return Math.abs(time1 - time2) < CLOSE_ENOUGH;
	}
}
