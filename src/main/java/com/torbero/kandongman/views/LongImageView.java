/*
 * Shows a tall image file as a vertical stack of ImageViews, one per strip of at most STRIP_HEIGHT
 * source rows, each stretched to the requested width. loadImage clears the old strips, reads only
 * the bounds, picks a sample size and decodes strip by strip. clearImages recycles the bitmaps and
 * forgets the file.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;

/**
 * 长图：把图片按给定宽度缩放，切成若干段竖向排列（单张位图过高无法显示）。
 */
public class LongImageView extends LinearLayout {
	/** 每段在原图中的最大高度 */
	private static final int STRIP_HEIGHT = 1024;
	/**
	 * Set only after the bounds decode succeeds, and reset to null by clearImages.
	 */
	private File savedImage;

	public LongImageView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public LongImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * 显示图片文件，宽度为 width，高度按比例
	 */
	public void loadImage(File file, int width) {
		clearImages();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		// Non-positive sizes mean the file is not a readable image, so nothing is shown.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		int imgWidth = bounds.outWidth;
		int imgHeight = bounds.outHeight;
		if (imgWidth <= 0 || imgHeight <= 0) {
			return;
		}
		savedImage = file;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Halves the resolution while the halved width still covers the target. A 1080-wide image
		// at width 360 gives 540 ≥ 360, then 270 < 360, so inSampleSize is 2. A width of 0 or less
		// keeps 1.
		while (imgWidth / (options.inSampleSize * 2) >= width && width > 0) {
			options.inSampleSize *= 2;
		}
		BitmapRegionDecoder decoder = null;
		try {
			decoder = BitmapRegionDecoder.newInstance(file.getAbsolutePath(), false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (int top = 0; top < imgHeight; top += STRIP_HEIGHT) {
			int bottom = Math.min(top + STRIP_HEIGHT, imgHeight);
			// Without a region decoder only the first pass decodes the whole file, and the loop
			// breaks after it.
			Bitmap strip = decoder != null ? decoder.decodeRegion(new Rect(0, top, imgWidth, bottom), options)
					: (top == 0 ? BitmapFactory.decodeFile(file.getAbsolutePath(), options) : null);
			if (strip == null) {
				break;
			}
			ImageView iv = new ImageView(getContext());
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageBitmap(strip);
			int h = decoder != null ? bottom - top : imgHeight;
			addView(iv, new LayoutParams(width, (int) ((long) h * width / imgWidth)));
			if (decoder == null) {
				break;
			}
		}
		if (decoder != null) {
			decoder.recycle();
		}
	}

	/** 当前显示的图片文件，没有时为 null */
	public File getSavedImage() {
		return savedImage;
	}

	/** 移除各段并释放位图 */
	public void clearImages() {
		for (int i = 0; i < getChildCount(); i++) {
			ImageView iv = (ImageView) getChildAt(i);
			Drawable d = iv.getDrawable();
			iv.setImageDrawable(null);
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
				((BitmapDrawable) d).getBitmap().recycle();
			}
		}
		removeAllViews();
		savedImage = null;
	}
}
