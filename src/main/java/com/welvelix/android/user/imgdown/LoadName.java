/*
 * Keeps a static username-to-nickname map behind a lazily created singleton; getName falls back to
 * the username itself.
 */
package com.welvelix.android.user.imgdown;

import java.util.HashMap;
import java.util.Map;

/**
 * 客户信息
 */
public class LoadName {
	private LoadName() {

	}
	
	/**
	 *  名称map
	 */
	public static Map<String, String> nameMap = new HashMap<String, String>();

	/** 单例模式 */
	private static LoadName tools;

	public static LoadName getInstance() {

		if (tools == null) { 
			tools = new LoadName();
		}
		return tools;
	}
	
	/**
	 * key = username
	 * @param key
	 * @param nickName
	 */
	public void setName(String key, String nickName) {
		nameMap.put(key , nickName);
	}
	
	public String getName(String key) {
		String ret = nameMap.get(key);
		// Example: getName("bob") returns "bob" when no nickname is stored or the stored one is
		// "".
		if( ret == null || ret.length()<1 ) {
			ret = key;
		}
		return ret;
	}
}
