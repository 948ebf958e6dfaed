package com.welvelix.android.user.bean;

/**
 * 申请详情：task_ES 为签名图片（Base64），ES_datetime 为处理时间
 */
public class DiscussionResultBean {
	public String task_text;
	public String task_ES;
	public String ES_datetime;
}
