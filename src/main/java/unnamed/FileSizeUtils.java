/*
 * Reports external storage state, free and total bytes for a path, and human-readable sizes, and
 * builds CacheEntry records for each storage volume. listAllSDcard collects the volumes, and
 * newEntry fills each one with StatFs figures, which fall back to 0 when the path cannot be
 * queried.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.torbero.entity.CacheEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 存储卡容量工具类
 */
public class FileSizeUtils {

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 路径所在存储的可用字节数，无法获取时为0
	 */
	public static long getFileAvailable(String path) {
		try {
			return new StatFs(path).getAvailableBytes();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 路径所在存储的总字节数，无法获取时为0
	 */
	public static long getFileSize(String path) {
		try {
			return new StatFs(path).getTotalBytes();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 字节数转为可读的大小，如 1.50G、200.00M
	 */
	public static String getSizeString(long size) {
		// Thresholds step by 1024: 1610612736 bytes gives 1.50G, while 1023 falls through to
		// 1023B.
		if (size >= 1024L * 1024 * 1024) {
			return String.format(Locale.US, "%.2fG", size / (1024f * 1024 * 1024));
		} else if (size >= 1024L * 1024) {
			return String.format(Locale.US, "%.2fM", size / (1024f * 1024));
		} else if (size >= 1024L) {
			return String.format(Locale.US, "%.2fK", size / 1024f);
		}
		return size + "B";
	}

	/**
	 * 列出所有可用存储卡：第0个为手机内置存储；外置卡在Android 4.4以上只能写应用专属目录(appDir为true)。
	 * availableBytes为可用空间，totalBytes为总空间，path为下载根目录
	 */
	public static ArrayList<CacheEntry> listAllSDcard(Context context) {
		ArrayList<CacheEntry> list = new ArrayList<CacheEntry>();
		if (isExternalStorageAvailable()) {
			list.add(newEntry(FileUtil.getSDcardRoot_default(), false));
		}
		// Index 0 of getExternalFilesDirs is the primary volume already added above, so the loop
		// starts at 1 and skips null entries for volumes that are unavailable.
		if (Build.VERSION.SDK_INT >= 19) {
			File[] dirs = context.getExternalFilesDirs(null);
			for (int i = 1; dirs != null && i < dirs.length; i++) {
				if (dirs[i] != null) {
					// Uses the parent of the app's files directory on that volume as the entry
					// path.
					list.add(newEntry(dirs[i].getParentFile().getAbsolutePath(), true));
				}
			}
		}
		return list;
	}

	private static CacheEntry newEntry(String path, boolean appDir) {
		CacheEntry entry = new CacheEntry();
		entry.path = path;
		entry.availableBytes = getFileAvailable(path);
		entry.totalBytes = getFileSize(path);
		entry.appDir = appDir;
		return entry;
	}
}
