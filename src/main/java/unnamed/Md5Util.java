/*
 * Static string helpers: an MD5 hex digest of UTF-8 text, a date formatter, URL encoding, media
 * time formatting and a digits-only test.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * MD5及字符串格式化工具
 */
public class Md5Util {

	/**
	 * 字符串的MD5值(32位小写十六进制)
	 */
	public static String getMD5Str(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255 so %02x prints exactly two digits,
				// e.g. -1 becomes "ff"; 16 digest bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must supply MD5 and UTF-8, so these catches only convert the checked
			// exceptions into unchecked ones.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 日期字符串，如 2015-06-01
	 */
	public static String getDateFormat(Date date) {
		// A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	public static String urlEncode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the raw string is returned unencoded.
			return str;
		}
	}

	/**
	 * 毫秒转为时间 HH:mm:ss；short_format为true且不足一小时时为 mm:ss
	 */
	public static String getTimeFormat(long millis, boolean short_format) {
		// E.g. 3725000 ms is 3725 s: hour 1, minute 2, second 5, giving "01:02:05"; 125000 ms with
		// short_format gives "02:05". Hours above 99 print more digits.
		long total = millis / 1000;
		long hour = total / 3600;
		long minute = total % 3600 / 60;
		long second = total % 60;
		if (short_format && hour == 0) {
			return String.format(Locale.US, "%02d:%02d", minute, second);
		}
		return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * 拖动进度的偏移量，如 +01:30 或 -00:15
	 */
	public static String getTimeFormat_scrolled(long offsetMillis) {
		// The sign is chosen first and the magnitude formatted in short form, e.g. -15000 gives
		// "-00:15".
		return (offsetMillis < 0 ? "-" : "+") + getTimeFormat(Math.abs(offsetMillis), true);
	}

	/**
	 * 地址最后一个 / 之后的文件名
	 */
	public static String getFileNameFromUrl(String url) {
		if (url == null) {
			return null;
		}
		// With no slash lastIndexOf is -1, so the whole string comes back; a trailing slash gives
		// "".
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static boolean isNumeric(String str) {
		// The + needs at least one digit, so "" is false; signs, spaces and decimal points also
		// fail.
		return str != null && str.matches("[0-9]+");
	}
}
