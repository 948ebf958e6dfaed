/*
 * Restores the XMPP session after a drop by re-logging in with the credentials saved in shared
 * preferences. The inner timetask makes one login attempt on a fresh connection. It then
 * re-attaches the chat, connection and subscription listeners, pulls offline messages through
 * add() into the message and colleague stores, and announces presence. Next it rejoins every room
 * kept in the Config project and debate maps. Any failure reschedules the task on the shared
 * static timer after logintime milliseconds. The close and reconnect callbacks only log or do
 * nothing.
 */
package com.welvelix.android.user.listener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.core.MyApplication;
import com.welvelix.android.user.database.ColleagueManager;
import com.welvelix.android.user.database.MsgManager;
import com.welvelix.android.user.service.ChatManager;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.util.JsonUtil;
import com.welvelix.android.user.util.StringEmojiUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;

public class TaxiConnectionListener implements ConnectionListener {

	/**
	 * Delay in milliseconds before a failed login attempt is retried.
	 */
	private int logintime = 1000;
	/**
	 * Static, so every instance shares one retry timer; each retry cancels the old timer before
	 * creating a new one.
	 */
	private static Timer tExit;
	/**
	 * Static counter that run() decrements once after each successful re-login.
	 */
	private static int first = 0;

	/**
	 * 保存登录的用户账号密码
	 */
	private String username;
	/**
	 * Both fields are refilled from shared preferences at the start of every login attempt.
	 */
	private String password;

	/**
	 * 聊天服务监听器
	 */
	private ChatPacketListener chatListener;
	/**
	 * 讨论组服务监听器
	 */
	private ChatDebatePacketListener chatDebateListener;
	
	/**
	 * 多人聊天室
	 */
	private MultiUserChat muc;
	
	/**
	 * Only logs; closing the connection does not start a login attempt here.
	 */
	@Override
	public void connectionClosed() {
		Log.i("TaxiConnectionListener", "連接關閉");
	}

	public void connectionClosedOnError(Exception e) {
		Log.i("TaxiConnectionListener", "連接關閉異常");
	}

	/**
	 * The reconnection callbacks take no action.
	 */
	public void reconnectionFailed(Exception arg0) {

	}

	public void reconnectionSuccessful() {
		
	}

	public void reconnectingIn(int arg0) {

	}
	
	/**
	 * 添加消息提醒
	 * @param msg
	 */
	public void add(Message... msg) {

		// Only msg[0] is read, so extra arguments are ignored and an empty call throws
		// ArrayIndexOutOfBoundsException.
		Date sentDate;
		// 如果此消息存在节点,那取其中的值
		DelayInformation inf = (DelayInformation) msg[0].getExtension("x", "jabber:x:delay");
		// An offline message carries a delay stamp, so its original send time is kept; otherwise
		// the receive time is used.
		if (inf != null) {
			sentDate = inf.getStamp();
		} else {
			sentDate = new Date();
		}
		ColleagueItemBean bean = new ColleagueItemBean();
		Log.e("msg", "msg=" + msg[0].getBody());
		bean.body = StringEmojiUtil.getMsg(msg[0].getBody(), MyApplication.getInstance());
		bean.sentDate = sentDate.getTime();
		bean.isComMeg = false;
		bean.fromJID = msg[0].getFrom();
		bean.toJID = msg[0].getTo();
		// The name is the part of the JID before "@", e.g. "alice@host/res" gives "alice"; a JID
		// with no "@" makes indexOf return -1 and substring throw.
		bean.username = msg[0].getFrom().substring(0, msg[0].getFrom().indexOf("@"));
		bean.tousername = msg[0].getTo().substring(0, msg[0].getTo().indexOf("@"));
		System.out.println("接收：" + JsonUtil.toJSON(bean));
		MsgManager msgmanager = new MsgManager(MyApplication.getInstance());
		ColleagueManager cmanager = new ColleagueManager(MyApplication.getInstance());
		// The message row is written before the colleague entry is updated with the latest body
		// and time.
		msgmanager.writeOne(bean);
		// 离线个人单聊
		System.out.println("离线个人监听bean.username=" + bean.username + " bean.body=" + bean.body);
		cmanager.updateAdd(bean.username, bean.body, bean.sentDate);

	}

	/**
	 * One login attempt per run; any exception schedules a new instance, so attempts repeat every
	 * logintime ms until one succeeds.
	 */
	class timetask extends TimerTask {
		public void run() {

			// The username falls back to Config.USERID and the password to an empty string when
			// nothing is stored.
			SharedPreferences mySharedPreferences = MyApplication.getInstance().getSharedPreferences(
					Config.page, Context.MODE_PRIVATE);
			username = mySharedPreferences
					.getString(Config.LOGIN_USER, Config.USERID);
			// 获得存幛的密码
			password = mySharedPreferences.getString(Config.LOGIN_PASSWORD, "");
				if (username != null && password != null) {
					try {
						Log.i("TaxiConnectionListener", "嘗試登錄"+username + XmppTool.getOldConnection());
						// The old connection is closed first so the login runs on the new
						// connection from getConnectionReLogin().
						XmppTool.closeConnection();
						XmppTool.getConnectionReLogin().login(username.toLowerCase(), password);
						System.out.println("重连成功!");
						// The intent goes out both as a package-scoped system broadcast and as a
						// local broadcast, so receivers registered either way see it.
						Intent intent = new Intent();
						intent.setAction(Config.LOAD);
						intent.setPackage(MyApplication.getInstance().getPackageName());
						MyApplication.getInstance().sendBroadcast(intent);
						LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
						// 插入chat监听事件
						XmppTool.getConnectionLogin().getChatManager().addChatListener(
								(new ChatManager(MyApplication.getInstance())).getInstall());
						// A new instance is stored in Config and registered so events on the new
						// connection reach this class.
						Config.connectionListener = new TaxiConnectionListener();
						XmppTool.getConnectionLogin().addConnectionListener(Config.connectionListener);
						SubscriptionListener.addSubscriptionListener();
						// 获得离线消息
						OfflineMessageManager offlineManager = new OfflineMessageManager(XmppTool
								.getConnectionLogin());
						// Each offline message is stored via add(), then the server copies are
						// deleted; a failure here skips the delete but the rest of the login still
						// runs.
						try {
							Iterator<org.jivesoftware.smack.packet.Message> it = offlineManager.getMessages();
							System.out.println("离线消息数量: " + offlineManager.getMessageCount());
							while (it.hasNext()) {
								org.jivesoftware.smack.packet.Message message = it.next();
								System.out.println("收到离线消息, Received from 【" + message.getFrom() + "】 message: "
										+ message.getBody());
								add(message);
							}
							offlineManager.deleteMessages();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Presence is sent only after offline messages are fetched.
						Presence myPresence = new Presence(Presence.Type.available);
						XmppTool.getConnection().sendPacket(myPresence);
						// Each project room is rejoined as Config.USERID, not the stored username.
						// The listener kept for the key is removed before the new one is added,
						// and both maps are updated with the new room and listener.
						for (String key : Config.projectMap.keySet()) {
							muc = MultiUtil.joinMultiUserChat(Config.USERID, key + Config.ServerProject, "", 0);
							if (muc != null) {
								chatListener = new ChatPacketListener(muc, MyApplication.getInstance());
								muc.removeMessageListener(Config.projectMapChat.get(key));
								muc.addMessageListener(chatListener);
								Config.projectMap.put(key, muc);
								Config.projectMapChat.put(key, chatListener);
							}
						}
						// Same rejoin steps for discussion groups, using ChatDebatePacketListener
						// and the debate maps.
						for (String key : Config.debateMap.keySet()) {
							muc = MultiUtil.joinMultiUserChat(Config.USERID, key + Config.ServerProject, "", 0);
							if (muc != null) {
								chatDebateListener = new ChatDebatePacketListener(muc, MyApplication
										.getInstance());
								muc.removeMessageListener(Config.debateMapChat.get(key));
								muc.addMessageListener(chatDebateListener);
								Config.debateMap.put(key, muc);
								Config.debateMapChat.put(key, chatDebateListener);
							}
						}
						
						first--;
						Config.LOGIN = true;
						// The same intent is reused with its action switched to CONNECT after
						// LOGIN is set.
						intent.setAction(Config.CONNECT);
						MyApplication.getInstance().sendBroadcast(intent);
						LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
					} catch (XMPPException e) {
						System.out.println("e.getMessage=" + e.getMessage());
						Log.i("TaxiConnectionListener", "XMPP重新登錄");
						if (tExit != null) tExit.cancel();
						tExit = new Timer();
						tExit.schedule(new timetask(), logintime);
					} catch (Exception e) {
						System.out.println("e.getMessage=" + e.getMessage());
						Log.i("TaxiConnectionListener", "重新登錄");
						if (tExit != null) tExit.cancel();
						tExit = new Timer();
						tExit.schedule(new timetask(), logintime);
					}

				}
			}
	}
}
