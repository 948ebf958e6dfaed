package com.welvelix.android.user.util;

import android.graphics.drawable.Drawable;

import com.welvelix.android.user.service.XmppTool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;

/**
 * 个人资料(vCard)的读取与修改，以及注销
 */
public class XmppUtil {

	/**
	 * 注册vCard解析器，否则服务器返回的vCard无法解析
	 */
	private static void addProvider() {
		// This runs before every load. Adding a provider again for the same element and namespace
		// replaces the earlier one.
		ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
	}

	/**
	 * 读取自己的vCard
	 */
	private static VCard loadMy(XMPPConnection conn) throws XMPPException {
		// A missing or closed connection fails here with an XMPPException, not later inside load.
		if (conn == null || !conn.isConnected()) {
			throw new XMPPException("未连接服务器");
		}
		addProvider();
		VCard vcard = new VCard();
		vcard.load(conn);
		// 读回的头像不会随保存写出，重新设置以免修改其他资料时丢失头像
		if (vcard.getAvatar() != null) {
			vcard.setAvatar(vcard.getAvatar());
		}
		return vcard;
	}

	/**
	 * 获取用户的vCard
	 * @param user 用户名(不带@服务器)
	 */
	public static VCard getUserVCard(XMPPConnection conn, String user) throws XMPPException {
		if (conn == null || !conn.isConnected()) {
			throw new XMPPException("未连接服务器");
		}
		addProvider();
		VCard vcard = new VCard();
		// The user is given without a domain: "u1" on service "pedev" becomes "u1@pedev".
		vcard.load(conn, user + "@" + conn.getServiceName());
		return vcard;
	}

	/**
	 * 获取用户头像，没有头像或出错时返回null
	 */
	public static Drawable getUserImage(XMPPConnection conn, String user) {
		try {
			byte[] data = getUserVCard(conn, user).getAvatar();
			if (data == null || data.length == 0) {
				return null;
			}
			// Any failure, including no connection or no vCard, gives null, as does data that is
			// not an image.
			return Drawable.createFromStream(new ByteArrayInputStream(data), user);
		} catch (Exception e) {
			System.out.println("头像获取异常=" + e.getMessage());
			return null;
		}
	}

	/**
	 * 修改头像
	 */
	public static void changeImage(XMPPConnection conn, File file) throws XMPPException, IOException {
		// The whole file is read into memory before the server is contacted, so a read failure
		// changes nothing on the server. A file over 2 GB does not fit the int size.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		// Saving replaces the whole vCard. Each change loads the current one first so the other
		// fields are kept.
		VCard vcard = loadMy(conn);
		vcard.setAvatar(data);
		vcard.save(conn);
	}

	/**
	 * 修改邮箱
	 */
	public static void changeEmail(XMPPConnection conn, String email) throws XMPPException {
		VCard vcard = loadMy(conn);
		vcard.setEmailHome(email);
		vcard.save(conn);
	}

	/**
	 * 修改姓名
	 */
	public static void changeName(XMPPConnection conn, String name) throws XMPPException {
		VCard vcard = loadMy(conn);
		vcard.setFirstName(name);
		vcard.save(conn);
	}

	/**
	 * 修改手机号
	 */
	public static void changePhone(XMPPConnection conn, String phone) throws XMPPException {
		VCard vcard = loadMy(conn);
		// The value is stored under the field name MOBILE as given.
		vcard.setField("MOBILE", phone);
		vcard.save(conn);
	}

	/**
	 * 注销：发送离线状态并断开连接
	 */
	public static void disconnectAccount() {
		XMPPConnection conn = XmppTool.getOldConnection();
		if (conn != null && conn.isConnected()) {
			// Contacts are told the user is offline before the connection closes. This is skipped
			// when not connected, but closeConnection always runs.
			conn.sendPacket(new Presence(Presence.Type.unavailable));
		}
		XmppTool.closeConnection();
	}
}
