package com.welvelix.android.user.bean;

import java.util.List;

/**
 * 讨论组分组（我的讨论组 / 我参与的讨论组）
 */
public class DebateListBean {
	public String name;
	/**
	 * May be null, and the adapter then reports no children.
	 */
	public List<ProjectBean> list;
	public long chatdate;
}
