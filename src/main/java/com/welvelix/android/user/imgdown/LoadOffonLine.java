/*
 * Keeps a synchronized static map from username to an integer online-status flag, reached through
 * a lazily created singleton.
 */
package com.welvelix.android.user.imgdown;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 客户在线状态
 */
public class LoadOffonLine {
	private LoadOffonLine() {

	}
	/**
	 *  状态map
	 */
	private static Map<String, Integer> statusMap = Collections.synchronizedMap(new HashMap<String, Integer>());
	/** 单例模式 */
	private static LoadOffonLine tools;

	public static LoadOffonLine getInstance() {

		if (tools == null) { 
			tools = new LoadOffonLine();
		}
		return tools;
	}
	/**
	 * 设置在线状态
	 * @param key userName
	 * @param intType 标志位
	 */
	public void setOffonline(String key, Integer intType) {
		statusMap.put(key , intType);
	}
	
	public Integer getOffonline(String key) {
		Integer ret = statusMap.get(key);
		// An unknown key and a stored null both read as 0.
		if( ret == null ) {
			ret = 0;
		}
		return ret;
	}
}
