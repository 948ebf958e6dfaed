package com.welvelix.android.user.bean;

/**
 * 审批任务：type 0 待办，1 历史，2 我的申请；show 本地已打开标记；read_flag "0" 为未读
 */
public class DiscussionOneBean extends TimeBean {
	private static final long serialVersionUID = 1L;
	public int type;
	public int show;
	public String user_task_id;
	public String process_instance_id;
	public String task_list_id;
	public String create_user;
	public String task_result;
	/**
	 * Compared as a string, and only "0" counts as unread. Opening the item sets it to "1".
	 */
	public String read_flag;
	public String create_datetime;
	public String task_name;
	public String task_text;
	public String responsor_user;
	public String task_completed_datetime;
	public String task_status;
}
