/*
 * Reads the carrier and the line number from the TelephonyManager fetched once at construction.
 * Both getters return null when that service is absent.
 */
package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 读取 SIM 卡的运营商和本机号码（用于报错信息）。
 */
public class SimInfoUtil {
	private final TelephonyManager telephonyManager;

	public SimInfoUtil(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 运营商名称：中国移动、中国联通、中国电信，其他返回网络运营商名
	 */
	public String getProvidersName() {
		if (telephonyManager == null) {
			return null;
		}
		String operator = telephonyManager.getSimOperator();
		if (operator == null) {
			return null;
		}
		// Matches on prefixes of the SIM operator code: three codes map to one carrier name, and
		// one code each maps to the other two. Any other code falls back to the SIM's own operator
		// name.
		if (operator.startsWith("46000") || operator.startsWith("46002") || operator.startsWith("46007")) {
			return "中国移动";
		} else if (operator.startsWith("46001")) {
			return "中国联通";
		} else if (operator.startsWith("46003")) {
			return "中国电信";
		}
		return telephonyManager.getSimOperatorName();
	}

	/**
	 * 本机号码，没有权限或读不到时为 null
	 */
	public String getNativePhoneNumber() {
		try {
			return telephonyManager == null ? null : telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}
}
