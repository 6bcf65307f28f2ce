/*
 * Process-wide LRU cache of bitmaps keyed by string. The budget is measured in bytes, with each
 * entry costed by its pixel data. Null keys or bitmaps are screened out before they reach
 * LruCache.
 */
package com.torbero.chat.Utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 聊天图片缩略图的内存缓存，按文件路径取，占用不超过可用内存的八分之一
 */
public class ImageCache {
	private static ImageCache instance;
	private final LruCache<String, Bitmap> cache;

	private ImageCache() {
		// Example: a heap limit of 64 MB gives an 8 MB budget.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Uses the same unit as maxSize, bytes, so eviction begins once the summed bitmap
				// bytes exceed the budget.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static synchronized ImageCache getInstance() {
		if (instance == null)
			instance = new ImageCache();
		return instance;
	}

	public Bitmap get(String key) {
		// LruCache throws on a null key, so a null key returns null here instead.
		return key == null ? null : cache.get(key);
	}

	public Bitmap put(String key, Bitmap bitmap) {
		// Returns the bitmap previously stored under the key, or null.
		return key == null || bitmap == null ? null : cache.put(key, bitmap);
	}
}
