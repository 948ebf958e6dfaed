package com.welvelix.android.user.bean;

import java.util.List;

/**
 * 部门分组及其成员
 */
public class ColleagueGroupBean {
	public String dept_name;
	/**
	 * Holds only type 1 members when built by DebateAddExpandableListAdapter.
	 */
	public List<ColleagueBean> list;
}
