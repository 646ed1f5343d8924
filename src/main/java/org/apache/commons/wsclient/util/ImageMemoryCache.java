/*
 * Byte-weighted LRU map of bitmaps keyed by URL, sized from the app's memory class.
 */
package org.apache.commons.wsclient.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存, 按url保存; LruCache自身同步, 工作线程与UI线程都可调用
 */
public class ImageMemoryCache {

	private LruCache<String, Bitmap> cache;

	public ImageMemoryCache(Context context) {
		// 使用应用可用内存的1/8
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// A 64 MB memory class gives 64 * 1024 * 1024 / 8 = 8388608 bytes.
		cache = new LruCache<String, Bitmap>(1024 * 1024 * memClass / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * 添加到缓存
	 */
	public void addBitmapToCache(String url, Bitmap bitmap) {
		// Nulls are skipped because LruCache.put rejects null values.
		if (bitmap != null) {
			cache.put(url, bitmap);
		}
	}

	/**
	 * 从缓存中获取, 没有时为null
	 */
	public Bitmap getBitmapFromCache(String url) {
		return cache.get(url);
	}
}
