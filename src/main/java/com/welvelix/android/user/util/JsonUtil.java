package com.welvelix.android.user.util;

import java.lang.reflect.Type;

import com.google.gson.Gson;

/**
 * 类描述：JSON 转换工具（gson）
 * 
 */
public class JsonUtil {
	private static Gson gson = new Gson();

	/**
	 * 方法描述：对象转 JSON；仅用于日志，转换失败时返回 String.valueOf(obj)，从不抛异常
	 */
	public static String toJSON(Object obj) {
		try {
			return gson.toJson(obj);
		} catch (Throwable e) {
			return String.valueOf(obj);
		}
	}

	/**
	 * 方法描述：JSON 转对象；空串返回 null
	 */
	public static Object paraseObject(String json, Type type) {
		if (json == null || json.length() == 0) {
			return null;
		}
		// Malformed JSON throws Gson's JsonSyntaxException to the caller.
		return gson.fromJson(json, type);
	}

	public static <T> T paraseList(String json, Type type) {
		// There is no empty check here. T is unchecked, so a wrong target type fails at the
		// caller's assignment.
		return gson.fromJson(json, type);
	}
}
