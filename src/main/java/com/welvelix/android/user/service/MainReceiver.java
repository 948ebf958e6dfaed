/*
 * Runs a repeating alarm broadcast that, every 3 seconds of elapsed time, checks the shared XMPP
 * connection held by XmppTool and starts a background relogin when it is missing or disconnected.
 * The static flags pre and isBoolean gate this: pre blocks a second relogin while one runs, and
 * isBoolean, set by removeAM, stops relogins altogether. MainTask closes the old connection, logs
 * in again with stored credentials, re-registers chat, connection and subscription listeners,
 * saves offline messages through add, sends presence and rejoins every recorded group room before
 * broadcasting Config.CONNECT.
 */
package com.welvelix.android.user.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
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
import com.welvelix.android.user.listener.ChatDebatePacketListener;
import com.welvelix.android.user.listener.ChatPacketListener;
import com.welvelix.android.user.listener.MultiUtil;
import com.welvelix.android.user.listener.SubscriptionListener;
import com.welvelix.android.user.listener.TaxiConnectionListener;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.JsonUtil;
import com.welvelix.android.user.util.StringEmojiUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;

public class MainReceiver extends BroadcastReceiver {

	/**
	 * 0 lets onReceive start a relogin and 1, set by removeAM, blocks it; the Context constructor
	 * resets it to 0.
	 */
	private static int isBoolean = 0;
	
	/**
	 * Static so removeAM can cancel the alarm that whichever instance was built with a Context
	 * scheduled.
	 */
	static AlarmManager am;
	static PendingIntent sender;
	
	private static String Tag = "MainReceiver";
	/**
	 * 1 while a MainTask is running, so ticks that arrive during a slow login don't start another;
	 * the success path and both catch blocks reset it to 0.
	 */
	private static int pre = 0;
	
	private MultiUserChat muc;
	private ChatPacketListener chatListener;
	private ChatDebatePacketListener chatDebateListener;

	/**
	 * Creates the receiver without scheduling anything; only the Context constructor sets up the
	 * alarm.
	 */
	public MainReceiver() {
		// 广播定时器 启动线程       MainReceiver()0
		System.out.println("廣播定時器 後臺線程啓動  MainReceiver()0");
	}

	/*
	 * 构造函数
	 */
	public MainReceiver(Context context) {
		System.out.println("开启广播后台定时器");
		Intent intent = new Intent(MyApplication.getInstance() , MainReceiver.class);
		// Request code 0 and flags 0 give an equal PendingIntent on each call, which is what lets
		// am.cancel(sender) match the scheduled alarm.
		sender = PendingIntent.getBroadcast(MyApplication.getInstance(), 0,  
		            intent, 0);
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Trigger time 0 on ELAPSED_REALTIME is already past, so the first broadcast fires at once
		// and then repeats every 3000 ms without waking the device.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, 0, 3000, sender);
		isBoolean = 0;
	}
	
    /*
     * 取消广播时间器
     * 关闭广播定时器
     */
	public static void removeAM(){
		System.out.println("removeAM           KKKKKKKKKKKKKKKKKKKKKKKKKKKK");
		isBoolean = 1;
		if(am != null){
			am.cancel(sender);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("廣播定時器 後臺線程啓動 onReceive()2  "+(XmppTool
				.getOldConnection() == null || !XmppTool.getOldConnection().isConnected())+"pre=="+pre+" isBoolean="+isBoolean);
		// 重新登录服务
		if ((XmppTool.getOldConnection() == null || !XmppTool.getOldConnection()
				.isConnected())&&pre==0&&isBoolean==0) {
			// Set before the task starts so the tick 3 s later sees 1 even if login hasn't
			// finished; LOGIN stays false until the task completes.
			pre = 1;
			Config.LOGIN = false;
			new MainTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Performs the whole relogin sequence off the main thread; its order matters because listeners
	 * and rooms are bound to the new connection object.
	 */
	class MainTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			System.out.println("这是什么情况!!!!!!!!!  廣播定時器 後臺線程啓動 onReceive()1");
			SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(
					Config.page, Context.MODE_PRIVATE);
			// 读取用户信息
			String USERID = sp
					.getString(Config.LOGIN_USER, Config.USERID);

			// PASS falls back to an empty string, so the null test in practice depends on USERID,
			// whose fallback is Config.USERID.
			String PASS = sp.getString(Config.LOGIN_PASSWORD, "");
			if (USERID != null && PASS != null) {
				try {
					Log.i("TaxiConnectionListener", "嘗試登錄" + USERID + ":"
							+ XmppTool.getOldConnection());
					// Closing first nulls XmppTool's field, so getConnectionReLogin builds a fresh
					// reconnect-enabled connection instead of returning the dead one.
					XmppTool.closeConnection();
					XMPPConnection connection = XmppTool.getConnectionReLogin();
					connection.login(USERID.toLowerCase(), PASS);
					System.out.println("重连成功!");
					Intent intent = new Intent();

					intent.setAction(Config.LOAD);
					//前台广播
					MyApplication.getInstance().sendBroadcast(intent);
					//本地广播
					LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
					//重新启动监听聊天
					org.jivesoftware.smack.ChatManager chatmanager = XmppTool.getConnectionLogin().getChatManager();
					// This ChatManager is the app's own class from this package, which is why
					// Smack's ChatManager above is written with its full name.
					ChatManagerListener chatMgrListener = new ChatManager(
							MyApplication.getInstance()).getInstall();
					chatmanager.addChatListener(chatMgrListener);

					// Kept in Config so the current connection listener can be reached from
					// elsewhere after each relogin.
					Config.connectionListener = new TaxiConnectionListener();
					XmppTool.getConnectionLogin().addConnectionListener(
							Config.connectionListener);
					
					//离线监听好友添加
					SubscriptionListener.addSubscriptionListener();
					
					//离线消息监听
					OfflineMessageManager offlineMessageManager = new OfflineMessageManager(XmppTool.getConnectionLogin());
					
					// Offline messages are stored before presence goes out; deleteMessages runs
					// only if every message was saved, and any failure is just printed so the
					// login carries on.
					try {
						Iterator<org.jivesoftware.smack.packet.Message> it = offlineMessageManager
								.getMessages();
						System.out.println("离线消息数量: "
								+ offlineMessageManager.getMessageCount());
						while (it.hasNext()) {
							org.jivesoftware.smack.packet.Message message = it
									.next();
							System.out.println("收到离线消息, Received from 【"
									+ message.getFrom() + "】 message: "
									+ message.getBody());
							
							add(message);
						}
						offlineMessageManager.deleteMessages();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					// 发送一个上线说明
					Presence presence = new Presence(Presence.Type.available);
					// con is already set after the login above, so this returns the same
					// connection rather than opening a new one.
					XmppTool.getConnection().sendPacket(presence);
					// For each recorded project room, the old listener stored under the same key
					// is removed before the new one is added, and both maps are updated to the
					// rejoined room; a null join leaves the entry as it was.
					Set<String> keyAll = Config.projectMap.keySet();
					for (String key : keyAll) {						
							muc = MultiUtil.joinMultiUserChat(
									Config.USERID, key + Config.ServerProject, "",
									0);
							if (muc != null) {
								chatListener = new ChatPacketListener(muc,
										MyApplication.getInstance());
								muc.removeMessageListener(Config.projectMapChat.get(key));
								muc.addMessageListener(chatListener);
								Config.projectMap.put(key, muc);
								Config.projectMapChat.put(key, chatListener);
							}
						}
						
						// Same rejoin for debate rooms, with debate listeners kept in
						// debateMapChat.
						keyAll = Config.debateMap.keySet();
						for (String key : keyAll) {	
								muc = MultiUtil.joinMultiUserChat(
										Config.USERID, key + Config.ServerProject, "",
										0);	
								
							if (muc != null) {
								chatDebateListener = new ChatDebatePacketListener(muc, MyApplication.getInstance());
								muc.removeMessageListener(Config.debateMapChat.get(key));
								muc.addMessageListener(chatDebateListener);
								Config.debateMap.put(key, muc);
								Config.debateMapChat.put(key, chatDebateListener);
							}	
						}
					// LOGIN turns true only after listeners and rooms are back in place.
					Config.LOGIN = true;

					// The Config.LOAD intent is reused with its action switched to Config.CONNECT.
					intent.setAction(Config.CONNECT);
					MyApplication.getInstance().sendBroadcast(intent);
					//本地广播
					LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);

					pre = 0;

				} catch (XMPPException e) {
					System.out.println("e.getMessage="+e.getMessage());
					Log.i(Tag, "XMPP重新登錄");
					pre = 0;
				}catch(Exception e1){
					System.out.println("e.getMessage="+e1.getMessage());
					Log.i(Tag, "重新登錄");
					pre = 0;
				}
			}

			return null;
		}

	}
	
	/**
	 * Reloads Config.USERID from the stored login user, keeping the current value when none is
	 * stored.
	 */
	class UserTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(
					Config.page, Context.MODE_PRIVATE);
			Config.USERID = sp
					.getString(Config.LOGIN_USER, Config.USERID);
				return null;
		}

	}
	
	/**
	 * Only the first argument is read; it is turned into a ColleagueItemBean, written to the
	 * message store and used to update the contact's latest message.
	 */
	public void add(org.jivesoftware.smack.packet.Message... message) {
		DelayInformation inf = (DelayInformation) message[0].getExtension(
				"x", "jabber:x:delay");
		Date sentDate;
		//离线时间
		if (inf != null) {
			// An offline message's delay stamp holds its original send time, so stored history
			// keeps the real order instead of the time it was fetched.
			sentDate = inf.getStamp();
		}else{
			//没有延迟信息时用当前时间
			sentDate = new Date();
		}
		ColleagueItemBean bean = new ColleagueItemBean();
		Log.e("msg", "msg=" + message[0].getBody());
		//转化emoji
		bean.body = StringEmojiUtil.getMsg(message[0].getBody(), MyApplication.getInstance());
		bean.sentDate = sentDate.getTime();
		bean.isComMeg = false;
		bean.fromJID = message[0].getFrom();
		bean.toJID = message[0].getTo();
		// Local part of the JID before '@', e.g. "alice@host/res" gives "alice".
		bean.username = message[0].getFrom().substring(0,
				message[0].getFrom().indexOf("@"));
		bean.tousername = message[0].getTo().substring(0,
				message[0].getTo().indexOf("@"));
		System.out.println("接收："+JsonUtil.toJSON(bean));
		MsgManager msgmanager = new MsgManager(MyApplication.getInstance());
		ColleagueManager cmanager = new ColleagueManager(MyApplication.getInstance());
		msgmanager.writeOne(bean);
		System.out.println("离线个人监听bean.username="+bean.username+" bean.body="+bean.body);
		cmanager.updateAdd(bean.username, bean.body,bean.sentDate);
	}
}
