package com.welvelix.android.user.bean;

import java.io.Serializable;

/**
 * 上下线通知：offonline 1 在线 / 0 离线
 */
public class OffonlineBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String username;
	/**
	 * Same values as ColleagueBean.offonline, where only 1 shows at full opacity.
	 */
	public int offonline;
}
