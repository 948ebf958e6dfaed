package com.welvelix.android.user.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 类描述：字节数组与图片转换
 * 
 */
public class FormatTools {
	private static FormatTools tools = new FormatTools();

	public static FormatTools getInstance() {
		return tools;
	}

	/**
	 * 方法描述：byte[] 转 Bitmap；null 或空数组返回 null
	 */
	public Bitmap Bytes2Bitmap(byte[] b) {
		if (b == null || b.length == 0) {
			return null;
		}
		// decodeByteArray returns null when the bytes are not an image.
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}
}
