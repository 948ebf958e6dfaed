/*
 * Caches bitmaps by URL in two levels. Up to 30 bitmaps are held by strong reference in an
 * access-ordered map. When an insert pushes that map past 30, its least recently used entry moves
 * into a static soft-reference map, which the garbage collector may clear and which is shared by
 * all instances. Lookups try the strong map first, then move a surviving soft entry back into it.
 */
package com.welvelix.android.user.imgdown;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 图片软连接内存缓存
 *
 */
public class ImageMemoryCache {
	/*** L1缓存大小:30个图片 */
	private static final int HARD_CACHE_CAPACITY = 30;
	/**
	 * Initial capacity 15 and accessOrder true, so gets and puts move an entry to the end and the
	 * eldest is the least recently used.
	 */
	private HashMap<String, Bitmap> mHardBitmapCache = new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
			private static final long serialVersionUID = 1L;
			@Override
			/*** 如果超过硬缓存上限，则将最久未使用的元素移到软缓存 */
			protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {
				// Example: the 31st distinct put makes size 31, so the eldest entry is moved to
				// the soft map and dropped here.
				if (size() > HARD_CACHE_CAPACITY) {// 如果大于硬上限，将移除最少用的
					// Entry to softCache
					mSoftBitmapCache.put(eldest.getKey(),new SoftReference<Bitmap>(eldest.getValue()));
					return true;
				} else
					return false;
			}
	};

	/*** 软缓存，由GC回收 */
	private final static ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(15);

	/**
	 * 从一级缓存空间获取图片
	 *
	 * @param url
	 * @return
	 */
	public Bitmap getBitmapFromCache(String url) {
		synchronized (mHardBitmapCache) {
			// First try the hard reference cache
			final Bitmap bitmap = mHardBitmapCache.get(url);
			if (bitmap != null) {
				// 将当前图片放置到队尾，使其最后被移除
				mHardBitmapCache.remove(url);
				mHardBitmapCache.put(url, bitmap);
				return bitmap;
			}
		}
		// Then try the soft reference cache
		SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(url);
		if (bitmapReference != null) {
			final Bitmap bitmap = bitmapReference.get();
			// A cleared reference is removed so the soft map does not keep empty entries.
			if (bitmap != null) {
				// 图片还存在，则放置到硬缓存，重新提升优先级
				synchronized (mHardBitmapCache) {
					// Putting the bitmap back can push another strong entry into the soft map.
					mHardBitmapCache.put(url, bitmap);
				}
				mSoftBitmapCache.remove(url);
				return bitmap;
			} else {
				mSoftBitmapCache.remove(url);
			}

		}
		return null;
	}

	/**
	 * 从一缓和软缓存 中移除图片
	 *
	 * @param url
	 * @return
	 */
	public Void removeBitmapFromCache(String url) {
		// Clears the URL from both levels; the return value is always null.
		synchronized (mHardBitmapCache) {
			final Bitmap bitmap = mHardBitmapCache.get(url);
			if (bitmap != null) {
				mHardBitmapCache.remove(url);
			}
		}
		SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(url);
		if (bitmapReference != null) {
			final Bitmap bitmap = bitmapReference.get();
			mSoftBitmapCache.remove(url);
		}
		return null;
	}

	/**
	 * 添加图片到缓存空间
	 *
	 * @param url
	 * @param bitmap
	 */
	public void addBitmapToCache(String url, Bitmap bitmap) {
		// Null bitmaps are ignored, and an existing key is replaced and moved to the most recent
		// position.
		if (bitmap != null) {
			synchronized (mHardBitmapCache) {
				mHardBitmapCache.put(url, bitmap);// LinkedHashMap,将图片放置于一级缓存空间
			}
		}
	}
}
