/*
 * Builds local paths for chat images inside PathUtil's image folder. Both methods use the last
 * path segment of their argument; the thumbnail path adds a "th" prefix.
 */
package com.torbero.chat.Utils;

import com.easemob.util.PathUtil;

import java.io.File;

/**
 * 聊天图片在本地的存放路径：原图与缩略图都在 PathUtil 的图片目录下，按文件名存
 */
public class ThumbnailUtils {
	public static String getImagePath(String remoteUrl) {
		return new File(PathUtil.getInstance().getImagePath(), fileName(remoteUrl)).getAbsolutePath();
	}

	public static String getThumbnailImagePath(String pathOrUrl) {
		// Example: "dir/b.jpg" maps to "thb.jpg" in the image folder.
		return new File(PathUtil.getInstance().getImagePath(), "th" + fileName(pathOrUrl)).getAbsolutePath();
	}

	private static String fileName(String pathOrUrl) {
		// With no '/', lastIndexOf returns -1, so the whole string is used.
		return pathOrUrl.substring(pathOrUrl.lastIndexOf('/') + 1);
	}
}
