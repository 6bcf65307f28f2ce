/*
 * Collects file helpers for storage paths, text, bitmaps, streams and directory trees, plus
 * management of per-video directories under the video cache root. Video directories are found by
 * id through findVideoDir, and most video helpers start with that lookup. A directory that holds
 * the download log counts as a download, and one without it counts as a play buffer.
 * scanVideoCache reads those logs back into CachedVideo records with status and progress, for
 * restoring the download table.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.torbero.entity.CachedVideo;
import com.torbero.kandongman.DongManApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 文件工具类。路径均在存储卡根目录的 /DongMan/ 之下；
 * 视频下载目录为 sdcardRoot/DongMan/videoCache/&lt;id&gt;_&lt;名称&gt;（或 &lt;id&gt;），下载日志文件为 v_download
 */
public class FileUtil {

	/**
	 * 默认存储卡根目录
	 */
	public static String getSDcardRoot_default() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	private static boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * sub is appended to root with no separator, so it needs a leading slash; returns null when
	 * root is null or storage is unmounted.
	 */
	private static String makeDir(String root, String sub) {
		if (root == null || !isMounted()) {
			return null;
		}
		return makeDir(root + sub);
	}

	/**
	 * 默认存储卡上的目录(不存在则创建)，sdcard不可用时返回null
	 */
	public static String getDefaultLocalDir(String sub) {
		return makeDir(getSDcardRoot_default(), sub);
	}

	/**
	 * 当前选定存储卡上的目录(不存在则创建)，失败返回null
	 */
	public static String getLocalDir(String sub) {
		// Falls back to the default card when the application has no card selected.
		String root = DongManApplication.sdcardRoot != null ? DongManApplication.sdcardRoot : getSDcardRoot_default();
		return makeDir(root, sub);
	}

	/**
	 * 创建目录，返回目录路径，失败返回null
	 */
	public static String makeDir(String path) {
		if (path == null) {
			return null;
		}
		File dir = new File(path);
		// An existing path is returned as is; if mkdirs fails on a missing path, the result is
		// null.
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return path;
	}

	/**
	 * 默认存储卡上的文件或目录是否存在
	 */
	public static boolean isFileExisted(String sub) {
		return isMounted() && new File(getSDcardRoot_default() + sub).exists();
	}

	public static String getLocalString(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		BufferedReader reader = null;
		try {
			// Reads the whole file as UTF-8 in 2048-char chunks; any read error gives null, the
			// same as a missing file.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[2048];
			int n;
			while ((n = reader.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(reader);
		}
	}

	public static boolean saveStringToLocal(String content, File file) {
		if (content == null || file == null || file.getParentFile() == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			// The mkdirs result is ignored; if the parent is still missing, the stream constructor
			// throws and the method returns false.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			out.write(content.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(out);
		}
	}

	public static Bitmap getLocalBitmap(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		try {
			return BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {
			System.gc();
			return null;
		}
	}

	public static boolean saveBitmapToLocal(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
		if (bitmap == null || file == null || file.getParentFile() == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			// Returns compress's own success flag; the stream is closed in finally either way.
			return bitmap.compress(format, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * 下载网络图片(或其他文件)保存到本地，失败时不留下残缺文件
	 */
	public static boolean saveImageToLocal(String url, File file) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// A non-200 reply returns before the target file is created, so nothing is written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			file.getParentFile().mkdirs();
			copy(conn.getInputStream(), new FileOutputStream(file));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// Removes whatever part of the file was written before the error.
			file.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static void copyFile(File from, File to) throws IOException {
		to.getParentFile().mkdirs();
		FileInputStream in = new FileInputStream(from);
		OutputStream out;
		try {
			// If the output cannot be opened, the already-open input is closed before rethrowing;
			// otherwise copy closes both.
			out = new FileOutputStream(to);
		} catch (IOException e) {
			close(in);
			throw e;
		}
		copy(in, out);
	}

	/**
	 * Closes both streams in finally, so callers must not reuse them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			close(in);
			close(out);
		}
	}

	public static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 目录(或文件)的总字节数
	 */
	public static long getDirSize(File file) {
		// Sums file lengths recursively; a missing path counts as 0, and an unreadable directory
		// adds nothing.
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getDirSize(child);
			}
		}
		return size;
	}

	/**
	 * 删除目录及其下所有文件
	 */
	public static void deleteDir(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}
		// Children are deleted first because File.delete fails on a non-empty directory.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		dir.delete();
	}

	public static void deleteDownloadFiles(String path) {
		if (path != null) {
			deleteDir(new File(path));
		}
	}

	public static boolean rename(String dir, String from, String to) {
		// Both names are resolved inside dir; returns renameTo's result.
		return new File(dir, from).renameTo(new File(dir, to));
	}

	// ----------------------- 视频下载/缓冲目录 -----------------------

	private static File getVideoCacheRoot() {
		String root = DongManApplication.sdcardRoot != null ? DongManApplication.sdcardRoot : getSDcardRoot_default();
		return new File(root + AppConstants2.VIDEO_CACHE_DIR);
	}

	/**
	 * 视频id对应的已有目录(&lt;id&gt; 或 &lt;id&gt;_名称)，没有则返回null
	 */
	private static File findVideoDir(String id) {
		File[] dirs = getVideoCacheRoot().listFiles();
		// dirs is null when the root is missing or unreadable.
		if (id == null || dirs == null) {
			return null;
		}
		for (File dir : dirs) {
			String name = dir.getName();
			// Matches the bare id or id_name; the underscore keeps id 12 from matching 123_name.
			// When several match, the first in listing order wins.
			if (dir.isDirectory() && (name.equals(id) || name.startsWith(id + "_"))) {
				return dir;
			}
		}
		return null;
	}

	/**
	 * 视频的缓冲/下载目录，不存在时创建 videoCache/&lt;id&gt;
	 */
	public static String getVideoDir(String id) {
		File dir = findVideoDir(id);
		if (dir == null) {
			// The directory is created without a name suffix; a directory with a name is only
			// found, never made here.
			return makeDir(getVideoCacheRoot().getAbsolutePath() + "/" + id);
		}
		return dir.getAbsolutePath();
	}

	/**
	 * 是否有下载日志(即该视频是下载任务而非播放缓冲)
	 */
	public static boolean isLogFileExisted(String id) {
		File dir = findVideoDir(id);
		return dir != null && new File(dir, AppConstants2.VIDEO_DOWNLOAD_NAME).exists();
	}

	/**
	 * 下载日志以 #finished# 结尾表示全部分片下载完成
	 */
	public static boolean isDownloadCompleted(String id) {
		File dir = findVideoDir(id);
		if (dir == null) {
			return false;
		}
		String log = getLocalString(new File(dir, AppConstants2.VIDEO_DOWNLOAD_NAME));
		// Trimming lets a trailing line break follow the marker.
		return log != null && log.trim().endsWith("#finished#");
	}

	/**
	 * 分片文件是否已缓冲完成
	 */
	public static boolean isCacheCompleted(String id, String split_name) {
		File dir = findVideoDir(id);
		return dir != null && new File(dir, split_name).exists();
	}

	/**
	 * 本地分片文件路径，不存在返回null
	 */
	public static String getVideoFromLocal(String id, String file_name) {
		File dir = findVideoDir(id);
		if (dir == null) {
			return null;
		}
		File file = new File(dir, file_name);
		return file.exists() ? file.getAbsolutePath() : null;
	}

	/**
	 * 删除该视频的所有本地文件
	 */
	public static void clearDownloadFiles(String id) {
		File dir;
		// Repeats because several directories can match one id; stops if a deletion leaves the
		// directory in place, which would otherwise loop forever.
		while ((dir = findVideoDir(id)) != null) {
			deleteDir(dir);
			if (dir.exists()) {
				break;
			}
		}
	}

	/**
	 * 删除播放时的缓冲文件；已下载(有下载日志)的视频保留
	 */
	public static void deleteCacheFiles(String id) {
		if (!isLogFileExisted(id)) {
			clearDownloadFiles(id);
		}
	}

	/**
	 * 清除所有播放缓冲(没有下载日志的目录)
	 */
	public static void clearVideoCacheFiles() {
		File[] dirs = getVideoCacheRoot().listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir.isDirectory() && !new File(dir, AppConstants2.VIDEO_DOWNLOAD_NAME).exists()) {
					deleteDir(dir);
				}
			}
		}
	}

	/**
	 * 扫描下载目录，根据下载日志恢复视频下载记录。日志首行：
	 * id vid 总秒数 分片数 seriesId 名称 来源 清晰度(以tab分隔)，其后每个分片一行，完成时以 #finished# 结尾
	 */
	public static ArrayList<CachedVideo> scanVideoCache() {
		ArrayList<CachedVideo> list = new ArrayList<CachedVideo>();
		File[] dirs = getVideoCacheRoot().listFiles();
		if (dirs == null) {
			return list;
		}
		for (File dir : dirs) {
			File log = new File(dir, AppConstants2.VIDEO_DOWNLOAD_NAME);
			String content = getLocalString(log);
			if (content == null) {
				continue;
			}
			// Log lines are split on CRLF; an empty file leaves one empty header, which the length
			// check skips.
			String[] lines = content.split("\r\n");
			String[] head = lines[0].split("\t");
			if (head.length < 8) {
				continue;
			}
			try {
				boolean finished = content.trim().endsWith("#finished#");
				// Field 3 is the split count, used as the progress denominator.
				int split_num = Integer.parseInt(head[3]);
				int done = 0;
				for (int i = 1; i < lines.length; i++) {
					String[] split = lines[i].split("\t");
					// A split counts as done when its line has a third tab field naming a file
					// that exists in the directory; the #finished# line has fewer fields.
					if (split.length >= 3 && new File(dir, split[2]).exists()) {
						done++;
					}
				}
				CachedVideo video = new CachedVideo();
				video.setId(head[0]);
				video.setVid(head[1]);
				video.setSeriesId(head[4]);
				video.setName(head[5]);
				video.setVideo_from(Integer.parseInt(head[6]));
				video.setClear(Integer.parseInt(head[7]));
				video.setLocal_path(dir.getAbsolutePath());
				video.setStatus(finished ? 2 : 4);
				// E.g. 3 of 8 splits present gives 3*100/8 = 37 by integer division; a zero split
				// count gives 0 instead of dividing by zero.
				video.setProgress(finished ? 100 : (split_num > 0 ? done * 100 / split_num : 0));
				// downloadTime comes from the log's last-modified time.
				video.setDownloadTime(log.lastModified());
				list.add(video);
			} catch (NumberFormatException e) {
				// A non-numeric count, source or clarity skips only that directory.
				e.printStackTrace();
			}
		}
		return list;
	}
}
