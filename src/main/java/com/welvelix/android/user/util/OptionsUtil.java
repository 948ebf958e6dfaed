/*
 * Lazily builds three Universal Image Loader display option sets and keeps them in public static
 * fields; each is created on the first call to its getter and reused afterwards. All three cache
 * in memory and on disk, follow EXIF orientation and fade images in over 100 ms. They differ only
 * in the drawable shown while loading, for an empty URI and on failure.
 */
package com.welvelix.android.user.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import prironor.ht.pehub.R;

public class OptionsUtil {
	/**
	 * options and optionsAdvice are built with identical settings, so images look the same with
	 * either.
	 */
	public static DisplayImageOptions options = null;
	public static DisplayImageOptions getOptions() {
		if (options == null) {
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.icon_advice_tou).
					showImageForEmptyUri(R.drawable.icon_advice_tou)
					.showImageOnFail(R.drawable.icon_advice_tou).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(100)).build();
		}

		return options;
	}
	public static DisplayImageOptions optionsPage = null;
	public static DisplayImageOptions getOptionsPage() {
		// This set uses a plain shape drawable as its loading, empty and failure placeholder
		// instead of the icon the other two use.
		if (optionsPage == null) {
			optionsPage = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.shape_ffffff).
					showImageForEmptyUri(R.drawable.shape_ffffff)
					.showImageOnFail(R.drawable.shape_ffffff).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(100)).build();
		}

		return optionsPage;
	}
	
	public static DisplayImageOptions optionsAdvice = null;
	public static DisplayImageOptions getOptionsAdvice() {
		if (optionsAdvice == null) {
			optionsAdvice = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.icon_advice_tou).
					showImageForEmptyUri(R.drawable.icon_advice_tou)
					.showImageOnFail(R.drawable.icon_advice_tou).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(100)).build();
		}

		return optionsAdvice;
	}
}
