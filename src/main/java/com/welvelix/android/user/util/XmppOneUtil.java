/*
 * Sends XMPP presence updates and changes the account password through Smack. setPresence maps
 * codes 0 to 5 onto presence stanzas sent over the logged-in connection taken from XmppTool.
 */
package com.welvelix.android.user.util;

import android.util.Log;

import com.welvelix.android.user.service.XmppTool;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class XmppOneUtil {
	/**
	 *状态设置
	 */
	public static void setPresence(int code) {
		XMPPConnection con = XmppTool.getConnectionLogin();
		Presence presence;
		// Codes 0 to 3 send an available presence: plain, chat, dnd and away. Codes 4 and 5 both
		// send unavailable and differ only in the log text. Any other code sends nothing.
		switch (code) {
		case 0:
			presence = new Presence(Presence.Type.available);
			con.sendPacket(presence);
			Log.v("state", "设置在线");
			break;
		case 1:
			presence = new Presence(Presence.Type.available);
			presence.setMode(Presence.Mode.chat);
			con.sendPacket(presence);
			Log.v("state", "设置Q我吧");
			System.out.println(presence.toXML());
			break;
		case 2:
			presence = new Presence(Presence.Type.available);
			presence.setMode(Presence.Mode.dnd);
			con.sendPacket(presence);
			Log.v("state", "设置忙碌");
			System.out.println(presence.toXML());
			break;
		case 3:
			presence = new Presence(Presence.Type.available);
			presence.setMode(Presence.Mode.away);
			con.sendPacket(presence);
			Log.v("state", "设置离开");
			System.out.println(presence.toXML());
			break;
		case 4:
			presence = new Presence(Presence.Type.unavailable);
			con.sendPacket(presence);
			Log.v("state", "设置隐身");
			break;
		case 5:
			presence = new Presence(Presence.Type.unavailable);
			con.sendPacket(presence);
			Log.v("state", "设置离线");
			break;
		default:
			break;
		}
	}
	
	/**
	 * 方法描述：修改密码
	 * 
	 * @return
	 */
	public static boolean changePassword(XMPPConnection conn, String newPassword) {
		// Any exception from the account manager is swallowed and reported as false.
		try {
			conn.getAccountManager().changePassword(newPassword);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
