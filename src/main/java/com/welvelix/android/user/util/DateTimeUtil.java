package com.welvelix.android.user.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 类描述：日期格式化工具类
 * 
 */
public class DateTimeUtil {
	/**
	 * 方法描述：按 pattern 格式化日期
	 */
	public static String dateFormat(Date date, String pattern) {
		// A new format is made on each call because SimpleDateFormat is not thread-safe. It uses
		// the default locale and time zone.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 方法描述：当前时间，格式 yyyy-MM-dd HH:mm:ss
	 */
	public static String getStringCurrent() {
		return dateFormat(new Date(), "yyyy-MM-dd HH:mm:ss");
	}
}
