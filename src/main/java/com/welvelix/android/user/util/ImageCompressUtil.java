package com.welvelix.android.user.util;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 类描述：图片压缩工具类
 * 
 */
public class ImageCompressUtil {
	/**
	 * 方法描述：按尺寸压缩，读取文件时缩小到约 width x height
	 */
	public static Bitmap compressBySize(String path, int width, int height) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// Example: 4000x3000 read for 800x600 gives 5 and 5, so the sample is 5. The decoder
		// rounds that down to a power of two, 4, giving 1000x750. For an unreadable file, outWidth
		// is -1, the sample becomes 1, and the second decode returns null.
		int w = (int) Math.ceil(opts.outWidth / (float) width);
		int h = (int) Math.ceil(opts.outHeight / (float) height);
		opts.inSampleSize = Math.max(1, Math.max(w, h));
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 方法描述：按质量压缩，直到 JPEG 不超过 maxSize KB
	 */
	public static Bitmap compressByQuality(Bitmap image, int maxSize) {
		if (image == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 100;
		image.compress(Bitmap.CompressFormat.JPEG, options, baos);
		// The size in KB uses integer division, so 1535 bytes counts as 1 KB. Quality steps 100,
		// 90, …, 10 and stops at 10 even if the JPEG is still larger.
		while (baos.size() / 1024 > maxSize && options > 10) {
			baos.reset();
			options -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);
		}
		byte[] bytes = baos.toByteArray();
		// The pixel size is unchanged; only the detail lost to JPEG shows.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
