/*
 * Three independent static helpers: a broadcast asking the media scanner to index one saved file,
 * a drawable lookup by resource name, and a cheap blur. The blur shrinks the bitmap eightfold,
 * averages each small pixel with its neighbours, and scales the result back up, so the two
 * scalings do much of the smoothing.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * 图库刷新、按名称取图片资源、图片模糊
 */
public class GalleryUtil {

	/**
	 * 通知系统图库扫描新保存的图片
	 */
	public static void updateGallery(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(intent);
	}

	/**
	 * 按名称查找drawable资源id，没有时返回-1
	 */
	public static int getResIdByName(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		// getIdentifier returns 0 when no drawable has that name, and 0 is mapped to -1 here.
		return id == 0 ? -1 : id;
	}

	/**
	 * 模糊图片：缩小后做盒式模糊，再放大回原尺寸
	 */
	public static Bitmap fastblur(Bitmap source) {
		// The floor of 1 keeps the small size valid for thin images, e.g. 100x5 becomes 12x1
		// instead of 12x0.
		int w = Math.max(1, source.getWidth() / 8);
		int h = Math.max(1, source.getHeight() / 8);
		// The copy is mutable ARGB_8888, so setPixels is allowed and the channel shifts below
		// match the layout.
		Bitmap small = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
		int[] pix = new int[w * h];
		small.getPixels(pix, 0, w, 0, 0, w, h);
		int[] out = new int[w * h];
		// Radius 2 is a 5x5 window; out-of-range neighbours are skipped and n counts only the ones
		// used, so a corner pixel averages 3x3 = 9 pixels.
		int r = 2;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, red = 0, g = 0, b = 0, n = 0;
				for (int dy = -r; dy <= r; dy++) {
					int yy = y + dy;
					if (yy < 0 || yy >= h) continue;
					for (int dx = -r; dx <= r; dx++) {
						int xx = x + dx;
						if (xx < 0 || xx >= w) continue;
						int p = pix[yy * w + xx];
						a += p >>> 24;
						red += (p >> 16) & 0xff;
						g += (p >> 8) & 0xff;
						b += p & 0xff;
						n++;
					}
				}
				// n is at least 1 because the centre pixel is always inside the image.
				out[y * w + x] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		small.setPixels(out, 0, w, 0, 0, w, h);
		return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
	}
}
