package com.welvelix.android.user.bean;

/**
 * 同事：type 0 为部门行，1 为成员行；offonline 1 在线 / 0 离线
 */
public class ColleagueBean extends TimeBean {
	private static final long serialVersionUID = 1L;
	public String dept_name;
	public String dept_dec;
	public String username;
	public String name;
	public String signature;
	public int type;
	public int xu;
	public int number;
	public int offonline;
	public long chatdate;
	/**
	 * Local selection state, toggled by the add-member list.
	 */
	public boolean check;
}
