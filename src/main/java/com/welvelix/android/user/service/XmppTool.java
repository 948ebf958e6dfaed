/*
 * Holds one process-wide XMPP connection in a static field and creates and connects it lazily. The
 * three getters differ only in how a missing connection is built: getConnection sends presence
 * automatically, getConnectionLogin doesn't, and getConnectionReLogin doesn't and also allows
 * reconnection; once con is set, all three return it unchanged. closeConnection disconnects and
 * clears the field so the next getter builds anew, while getOldConnection and getIs only inspect
 * it.
 */
package com.welvelix.android.user.service;

import android.os.Message;

import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.ui.LoginActivity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class XmppTool {

	/**
	 * Null before first use and after closeConnection; because it is assigned before connect(), a
	 * failed connect leaves an unconnected object here.
	 */
	private static XMPPConnection con = null;

	private static void openConnection() {
		openConnection(false);
	}
	
	private static void openConnection(boolean boo) {
		try {
			// 创建连接配置
			ConnectionConfiguration connConfig =
					new ConnectionConfiguration(Config.ApiService, Config.Port);
			/* SSL相关 */
			connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled); //启用安全模式
		    connConfig.setSASLAuthenticationEnabled(false); //不使用SASL验证
		    connConfig.setTruststorePath("/system/etc/security/cacerts.bks"); //信任证书的路径
		    connConfig.setTruststorePassword("changeit"); //信任证书的密码
		    connConfig.setTruststoreType("bks"); //信任证书的类型
			// true turns off the automatic available presence at login, leaving the caller to send
			// presence itself, as MainReceiver does after reading offline messages.
			if(boo){
				connConfig.setSendPresence(false);
			}
			// 创建连接
			con = new XMPPConnection(connConfig);
			// 连接
			con.connect();
		} catch (XMPPException xe) {
			System.out.println(xe.getMessage());
			// The error text goes to the login screen in message.obj, only when that screen's
			// handler exists.
			if(LoginActivity.handler!=null) {
				Message message = new Message();
				message.obj = xe.getMessage();
				LoginActivity.handler.sendMessage(message);
			}
		}
	}

	private static void openConnectionRe(boolean boo) {
		try {
			// 创建连接配置
			ConnectionConfiguration connConfig =
					new ConnectionConfiguration(Config.ApiService, Config.Port);
			// 配置
			connConfig.setReconnectionAllowed(true);
			/* SSL相关 */
			connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled); //启用安全模式
		     connConfig.setSASLAuthenticationEnabled(false); //不使用SASL验证
		    connConfig.setTruststorePath("/system/etc/security/cacerts.bks"); //信任证书的路径
		    connConfig.setTruststorePassword("changeit"); //信任证书的密码
		    connConfig.setTruststoreType("bks"); //信任证书的类型
			if(boo){
				connConfig.setSendPresence(false);
			}
			// 创建连接
			con = new XMPPConnection(connConfig);
			// 连接
			con.connect();
		} catch (XMPPException xe) {
			System.out.println(xe.getMessage());
		}
	}

	public static XMPPConnection getConnectionLogin() {
		if (con == null) {
			openConnection(true);
		}
		return con;
	}
	
	public static XMPPConnection getConnectionReLogin() {
		if (con == null) {
			openConnectionRe(true);
		}
		return con;
	}

	public static XMPPConnection getConnection() {
		if (con == null) {
			openConnection();
		}
		return con;
	}
	
	public static XMPPConnection getOldConnection() {
		
		return con;
	}
	
	/**
	 * The field is cleared in every case, so the next getter always builds a new connection.
	 */
	public static void closeConnection() {
		if(con!=null) {
			con.disconnect();
		}
		con = null;
	}
	
	public static boolean getIs() {
		return con != null;
	}
}
