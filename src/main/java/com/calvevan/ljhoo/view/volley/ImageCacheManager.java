/*
 * Singleton image cache for a Volley ImageLoader, kept either in an LRU memory map or as
 * compressed files in a directory under the app cache dir, as init chooses. init builds the loader
 * on RequestManager's shared queue, so it must follow RequestManager.init and precede
 * getImageLoader.
 */
package com.calvevan.ljhoo.view.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 图片缓存：在RequestManager的队列上建ImageLoader，图片存在以uniqueName命名的磁盘目录或内存里
 */
public class ImageCacheManager implements ImageLoader.ImageCache {
	public enum CacheType {
		DISK, MEMORY
	}

	private static ImageCacheManager mInstance = new ImageCacheManager();
	private ImageLoader mImageLoader;
	private LruCache<String, Bitmap> mMemoryCache;
	private File mDiskDir;
	private long mCacheSize;
	private Bitmap.CompressFormat mCompressFormat;
	private int mQuality;

	private ImageCacheManager() {
	}

	public static ImageCacheManager getInstance() {
		return mInstance;
	}

	public void init(Context context, String uniqueName, int cacheSize, Bitmap.CompressFormat compressFormat, int quality, CacheType type) {
		if (type == CacheType.MEMORY) {
			// cacheSize is a byte budget here, since each entry is weighed by its bitmap's byte
			// count.
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount();
				}
			};
		} else {
			mDiskDir = new File(context.getCacheDir().getPath() + File.separator + uniqueName);
			mDiskDir.mkdirs();
			// On disk, cacheSize is compared with summed file lengths, so it is also in bytes.
			mCacheSize = cacheSize;
			mCompressFormat = compressFormat;
			mQuality = quality;
		}
		mImageLoader = new ImageLoader(RequestManager.getRequestQueue(), this);
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	private File getFile(String url) {
		// Files are named by the URL's decimal hash code.
		return new File(mDiskDir, String.valueOf(url.hashCode()));
	}

	@Override
	public Bitmap getBitmap(String url) {
		if (mMemoryCache != null) {
			return mMemoryCache.get(url);
		}
		File file = getFile(url);
		// A missing file is a miss (null); a hit decodes the file anew.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		if (mMemoryCache != null) {
			mMemoryCache.put(url, bitmap);
			return;
		}
		try {
			OutputStream out = new FileOutputStream(getFile(url));
			bitmap.compress(mCompressFormat, mQuality, out);
			out.close();
		} catch (IOException e) {
			return;
		}
		// Over the size limit, the oldest files go first.
		File[] files = mDiskDir.listFiles();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Newest first, so the running total keeps recent files: sizes 40, 30 and 50 with
				// a limit of 100 give totals 40, 70 and 120, and the third is deleted. Every file
				// after the first overflow is deleted too.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		long size = 0;
		for (File file : files) {
			size += file.length();
			if (size > mCacheSize) {
				file.delete();
			}
		}
	}
}
