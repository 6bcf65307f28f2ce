/*
 * Thin wrappers: the drawable lookup defers to GalleryUtil, and zoomBitmap scales with filtering
 * to exactly the given size, ignoring aspect ratio.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 图片工具
 */
public class ImageUtils {

	/**
	 * 按名称查找drawable资源id，没有时返回-1
	 */
	public static int getResIdByName(Context context, String name) {
		return GalleryUtil.getResIdByName(context, name);
	}

	/**
	 * 把图片缩放到指定宽高
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
