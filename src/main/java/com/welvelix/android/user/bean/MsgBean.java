package com.welvelix.android.user.bean;

/**
 * 测试聊天中的一行
 */
public class MsgBean {
	/**
	 * Shown as-is by MsgAdapter, one line per bean.
	 */
	public String msg;
}
