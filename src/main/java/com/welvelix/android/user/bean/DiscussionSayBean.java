package com.welvelix.android.user.bean;

/**
 * 审批详情中的一条气泡；timeboo 为是否显示时间
 */
public class DiscussionSayBean {
	public String from;
	public String msg;
	public String respDate;
	public boolean isComMeg;
	public boolean timeboo;
}
