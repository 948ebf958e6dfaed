package com.welvelix.android.user.core;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

import com.welvelix.android.user.listener.ChatDebatePacketListener;
import com.welvelix.android.user.listener.ChatPacketListener;

/**
 * 类描述：全局配置（服务器地址、登录状态、广播 action、偏好设置键）
 * 
 */
public class Config {
	/** 当前登录用户名（小写），未登录时为空串 */
	public static String USERID = "";
	/** 当前用户头像（Base64） */
	public static String USERIMG = "";
	/** 已登录且已连接 */
	public static boolean LOGIN = false;
	/** 下次 onStart 时重新加载名片/头像 */
	public static boolean TaskBoo = false;

	/** XMPP 服务器地址，可被偏好设置 XMPP 覆盖 */
	public static String ApiService = "pedev";
	/** XMPP 端口，可被偏好设置 PROT 覆盖 */
	public static int Port = 5222;
	/** WebService 根地址，可被偏好设置 SOAP 覆盖 */
	public static String ApiSoap = "http://pedev:8000";
	/**
	 * Null until a listener is assigned. Being static, it is shared by the whole process.
	 */
	public static ConnectionListener connectionListener = null;

	/** WebService 命名空间 */
	public static final String NameSoap = "http://tempuri.org/";
	/** XMPP 域名 */
	public static final String Server = "pedev";
	/** 群聊房间后缀 */
	public static final String ServerProject = "@conference." + Server;

	/** 已加入的项目群，key 为 project_key */
	public static final Map<String, MultiUserChat> projectMap = new HashMap<String, MultiUserChat>();
	/**
	 * Listener kept beside each joined project group.
	 */
	public static final Map<String, ChatPacketListener> projectMapChat = new HashMap<String, ChatPacketListener>();
	/** 已加入的讨论组，key 为 project_key */
	public static final Map<String, MultiUserChat> debateMap = new HashMap<String, MultiUserChat>();
	/**
	 * Listener kept beside each joined discussion group.
	 */
	public static final Map<String, ChatDebatePacketListener> debateMapChat = new HashMap<String, ChatDebatePacketListener>();

	/** SharedPreferences 文件名及键 */
	public static final String page = "pehub";
	/**
	 * Keys within the pehub preferences file. LOGIN_USER and LOGIN_PASSWORD hold the saved login.
	 */
	public static final String LOGIN_USER = "login_user";
	public static final String LOGIN_PASSWORD = "login_password";
	public static final String LOGIN_CHECK = "login_check";
	public static final String XMPP = "xmpp";
	public static final String SOAP = "soap";
	public static final String PROT = "prot";
	/**
	 * Key for the stored name-loading state.
	 */
	public static final String LOAD_NAME = "load_name";

	/** 广播 action（同时用作 extra 键） */
	private static final String ACTION = "prironor.ht.pehub.";
	/**
	 * Each action is ACTION plus its own name, e.g. MSG is "prironor.ht.pehub.MSG". Values must
	 * stay distinct because each one is also an extra key.
	 */
	public static final String MSG = ACTION + "MSG";
	public static final String MSG_MI = ACTION + "MSG_MI";
	public static final String MSG_SEND = ACTION + "MSG_SEND";
	public static final String MSG_PROJECT = ACTION + "MSG_PROJECT";
	public static final String MSG_PROJECT_MI = ACTION + "MSG_PROJECT_MI";
	public static final String MSG_PROJECT_SEND = ACTION + "MSG_PROJECT_SEND";
	public static final String MSG_DEBATE = ACTION + "MSG_DEBATE";
	public static final String MSG_DEBATE_MI = ACTION + "MSG_DEBATE_MI";
	public static final String MSG_DEBATE_SEND = ACTION + "MSG_DEBATE_SEND";
	public static final String MSG_OFFONLINE = ACTION + "MSG_OFFONLINE";
	public static final String LOAD = ACTION + "LOAD";
	public static final String CONNECT = ACTION + "CONNECT";
	public static final String DEBATE_REMOVE = ACTION + "DEBATE_REMOVE";
	public static final String DISCUSSION_ALL = ACTION + "DISCUSSION_ALL";
	public static final String DISCUSSION_NEW = ACTION + "DISCUSSION_NEW";
	public static final String DISCUSSION_TAB = ACTION + "DISCUSSION_TAB";
	/**
	 * ZERO to THREE are four separate actions, each with its own suffix.
	 */
	public static final String DISCUSSION_TOU_NEW_ZERO = ACTION + "DISCUSSION_TOU_NEW_ZERO";
	public static final String DISCUSSION_TOU_NEW_ONE = ACTION + "DISCUSSION_TOU_NEW_ONE";
	public static final String DISCUSSION_TOU_NEW_TWO = ACTION + "DISCUSSION_TOU_NEW_TWO";
	public static final String DISCUSSION_TOU_NEW_THREE = ACTION + "DISCUSSION_TOU_NEW_THREE";
}
