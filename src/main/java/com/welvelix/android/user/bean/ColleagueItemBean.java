package com.welvelix.android.user.bean;

import java.io.Serializable;

/**
 * 一条聊天消息（单聊或群聊）；isComMeg 为 true 表示当前用户发出；progressBar 1 发送中 / 0 已送达
 */
public class ColleagueItemBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public long conversationID;
	/**
	 * Milliseconds. It is compared against the five-minute TIME_GAP to decide where time headers
	 * go.
	 */
	public long sentDate;
	public String fromJID;
	public String username;
	public String fromJIDResource;
	public String toJID;
	public String tousername;
	public String toJIDResource;
	public String sentDateTime;
	public String body;
	public String img;
	public boolean isComMeg;
	public int progressBar;
}
