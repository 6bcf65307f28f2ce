/*
 * Small static helpers over Android storage and the package manager: reading and writing strings
 * in the app's private files, checking whether the package inside a downloaded promotional APK is
 * installed, and reporting free space on external storage. Each helper catches its own failures
 * and answers null, false or 0 instead.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import com.torbero.kandongman.DongManApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 应用内私有文件读写、推广游戏是否已安装、可用空间
 */
public class AppUtil {

	/**
	 * 读取应用私有文件，不存在返回null
	 */
	public static String read(Context context, String name) {
		// getFileStreamPath resolves the name inside the app's private files directory, the same
		// place write uses.
		return FileUtil.getLocalString(context.getFileStreamPath(name));
	}

	/**
	 * 写入应用私有文件
	 */
	public static void write(Context context, String name, String content) {
		FileOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any existing file of that name instead of appending.
			out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 推广游戏(superpower)是否已安装：取已下载安装包的包名，查询系统是否装有该包
	 */
	public static boolean is_installed_app() {
		DongManApplication app = DongManApplication.getInstance();
		// The APK is looked up under a fixed name in the app's temp directory; if it has not been
		// downloaded, the answer is false without querying the system.
		File apk = new File(app.getTempDirectory(), Md5Util.getMD5Str("superpower") + ".apk");
		if (!apk.exists()) {
			return false;
		}
		PackageManager pm = app.getPackageManager();
		// Returns null when the file is not a parsable package, which also counts as not
		// installed.
		PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
		if (info == null) {
			return false;
		}
		try {
			// Any installed version of that package name counts; the version is not compared.
			pm.getPackageInfo(info.packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 存储卡剩余空间(KB)，不可用时为0
	 */
	public static long getFreeDiskSpace() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Available bytes divided by 1024, e.g. 2,048,000 bytes gives 2000 KB; any StatFs
			// failure also answers 0.
			return stat.getAvailableBytes() / 1024;
		} catch (Exception e) {
			return 0;
		}
	}
}
