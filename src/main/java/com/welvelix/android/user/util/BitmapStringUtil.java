package com.welvelix.android.user.util;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * 类描述：图片与 Base64 字符串互转（聊天图片以 "<image>" + Base64 + "</image>" 传输）
 * 
 */
public class BitmapStringUtil {
	/**
	 * 方法描述：图片转 Base64（JPEG）；null 返回 null
	 */
	public static String bitmaptoString(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG has no alpha channel, so transparency does not survive. Quality 80 trades size for
		// detail.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		// DEFAULT inserts line breaks, which Base64.decode accepts again.
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * 方法描述：Base64 转图片；null 或无效内容返回 null
	 */
	public static Bitmap stringtoBitmap(String string) {
		if (string == null || string.length() == 0) {
			return null;
		}
		try {
			byte[] bytes = Base64.decode(string, Base64.DEFAULT);
			// Invalid Base64 throws and is caught. Bytes that are not an image make
			// decodeByteArray return null.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}
}
