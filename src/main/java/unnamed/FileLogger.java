/*
 * Logs a message to logcat and appends it, with a timestamp, to a per-tag text file, keeping one
 * static writer open for the most recent tag.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下载日志：写到 logcat，同时追加到 sdcardRoot/DongMan/log/<tag>.txt；close 关闭当前文件。
 */
public class FileLogger {
	private static FileWriter writer;
	private static String currentTag;

	public static synchronized void i(String tag, String msg) {
		Log.i(tag, msg);
		try {
			// Switching to a different tag closes the open file and opens the other, so
			// alternating tags reopen a file on each call.
			if (writer == null || !tag.equals(currentTag)) {
				close();
				File dir = new File(com.torbero.kandongman.DongManApplication.sdcardRoot, "DongMan/log");
				if (!dir.exists() && !dir.mkdirs()) {
					// Returning here leaves writer null, so the next call tries again.
					return;
				}
				writer = new FileWriter(new File(dir, tag + ".txt"), true);
				currentTag = tag;
			}
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
			writer.write(time + "\t" + msg + "\r\n");
			writer.flush();
		} catch (IOException e) {
			close();
		}
	}

	public static synchronized void close() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
			}
			writer = null;
			currentTag = null;
		}
	}
}
