package com.welvelix.android.user.bean;

import java.io.Serializable;

/**
 * 动态列表条目的公共父类；page 为条目类型：0 同事，1 项目，2 待审批，3 我的申请，4 讨论组
 */
public class TimeBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Lets one list mix subclasses. Read page to tell which kind an item is.
	 */
	public int page;
}
