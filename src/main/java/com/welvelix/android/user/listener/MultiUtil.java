/*
 * Joins a multi-user chat room on XmppTool's connection and asks the server to replay history only
 * from a given time. Any exception while creating or joining yields null, so callers must check
 * the result before attaching listeners.
 */
package com.welvelix.android.user.listener;

import android.util.Log;

import com.welvelix.android.user.service.XmppTool;

import java.util.Date;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MultiUtil {

	/**
	 * 加入房间
	 * @param user 昵称
	 * @param roomsName 房间名
	 * @param password 密码
	 * @param sendTime 拉取历史消息的起始时间，0表示当前时间
	 * @return 加入失败或未连接时返回null
	 */
	public static MultiUserChat joinMultiUserChat(final String user,final String roomsName,String password ,long sendTime) {
		if (XmppTool.getOldConnection() == null)
			return null;
		MultiUserChat multiUserChat = null;
		try {
			multiUserChat = new MultiUserChat(XmppTool.getOldConnection(), roomsName);
			DiscussionHistory history = new DiscussionHistory();
			// With since set to the current time the server has no earlier messages to replay,
			// while a stored time fetches everything after it.
			history.setSince(sendTime == 0 ? new Date() : new Date(sendTime));
			if (multiUserChat != null) {
				// join waits up to Smack's packet reply timeout and throws on refusal or timeout,
				// which the catch turns into null.
				multiUserChat.join(user, password, history,
						SmackConfiguration.getPacketReplyTimeout());
			}
			Log.i("MultiUserChat", "会议室【"+roomsName+"】加入成功........");
		} catch (Exception e) {
			multiUserChat = null;
			Log.i("MultiUserChat", "会议室【"+roomsName+"】加入失败........");
		}

		return multiUserChat;
	}

}
