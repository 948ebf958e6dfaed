package com.welvelix.android.user.bean;

/**
 * 项目或讨论组：type 0 为群，1 为成员（user_jid），2 为我参与的讨论组
 */
public class ProjectBean extends TimeBean {
	private static final long serialVersionUID = 1L;
	public long project_id;
	/**
	 * A value of 0 hides the time in the project row.
	 */
	public long chatdate;
	public String project_key;
	public String project_name;
	public String project_dec;
	public String user_jid;
	public String signature;
	public String fromusername;
	public String createtime;
	public String createuser;
	public int type;
	/**
	 * Any value above 0 shows "new" in the project row.
	 */
	public int number;
	public int xu;
}
