/*
 * Passes each call straight to FileLogger's static method of the same name.
 */
package unnamed;

/**
 * 漫画下载的日志，与 FileLogger 写法相同。
 */
public class LogUtil {

	public static void i(String tag, String msg) {
		FileLogger.i(tag, msg);
	}

	public static void close() {
		FileLogger.close();
	}
}
