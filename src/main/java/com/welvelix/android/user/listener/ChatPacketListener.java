/*
 * Handles messages from a multi-user chat room and tells the user's own echoed messages apart from
 * everyone else's. An echo only raises a MSG_PROJECT_SEND broadcast with the room name and packet
 * ID. Any other message with a body goes to ChatTask on a pool thread. ChatTask turns it into a
 * ColleagueItemBean, saves it with MsgProjectManager, updates the room's entry in ProjectManager
 * and plays a sound on the home screen, and the bean is then broadcast under MSG_PROJECT. Room and
 * sender are parsed from the From address, shaped as room + ServerProject + "/" + nickname.
 */
package com.welvelix.android.user.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.database.MsgProjectManager;
import com.welvelix.android.user.database.ProjectManager;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.HomeUtil;
import com.welvelix.android.user.util.JsonUtil;
import com.welvelix.android.user.util.SoundUtil;
import com.welvelix.android.user.util.StringEmojiUtil;

import java.util.Date;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;

//工作消息接受用来累增数据库显示角标用
public class ChatPacketListener implements PacketListener {
	private MultiUserChat _muc;
	private String _roomName;
	private String _number = "0";
	private Date _lastDate = new Date(0);

	private Context context;
	private MsgProjectManager pmanager;
	private ProjectManager manager;

	public ChatPacketListener(MultiUserChat muc, Context context) {
		_muc = muc;
		if (muc != null) {
			_roomName = muc.getRoom();// 创建该Listener的房间
		}
		this.context = context;
		pmanager = new MsgProjectManager(context);
		manager = new ProjectManager(context);
	}

	public void processPacket(Packet packet) {

		Message msg = (Message) packet;

		System.out.println("群聊监听 Message：" + JsonUtil.toJSON(msg));
		
		System.out.println("aaaaaaa+" + msg.getFrom().substring(msg.getFrom().indexOf(Config.ServerProject+"/")+ Config.ServerProject.length()+1));
		//目的是为了区分自己发送的消息
		if (msg != null && msg.getBody() != null && msg.getBody().length()>0) {
			// Packets with no body or an empty body are skipped. The sender nickname is compared
			// with equalsIgnoreCase, so a nickname U7 counts as the user's own when USERID is u7.
			if(Config.USERID.equalsIgnoreCase(msg.getFrom().substring(msg.getFrom().indexOf(Config.ServerProject+"/")+
					Config.ServerProject.length()+1))){//判断自己的ID是否与消息发送人的ID一致，如果一致表示是自己发的消息,广播机制
				System.out.println("BBBBBBBBBBBBB");
					  // The echo goes out both as a package-restricted broadcast and through
					  // LocalBroadcastManager. Its extras are keyed by the action string plus
					  // "tousername" (the text before ServerProject) and "sendId" (the packet ID).
					  Intent intent = new Intent();
					  intent.putExtra(Config.MSG_PROJECT_SEND+"tousername",msg.getFrom().substring(0,msg.getFrom().indexOf(Config.ServerProject)));
					  intent.putExtra(Config.MSG_PROJECT_SEND+"sendId",msg.getPacketID());
					  intent.setAction(Config.MSG_PROJECT_SEND);
					  intent.setPackage(context.getPackageName());
					  context.sendBroadcast(intent);
					  LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}else{
				// Parsing, database writes and sound run on the task's THREAD_POOL_EXECUTOR
				// instead of the listener thread.
				new ChatTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
			}
		}
	}

	class ChatTask extends AsyncTask<Message, Void, ColleagueItemBean> {

		@Override
		protected void onPostExecute(ColleagueItemBean result) {
			super.onPostExecute(result);
			Intent intent = new Intent();
			intent.setAction(Config.MSG_PROJECT);
			intent.setPackage(context.getPackageName());
			Bundle bundle = new Bundle();
			bundle.putSerializable(Config.MSG_PROJECT, result);
			intent.putExtras(bundle);
			context.sendBroadcast(intent);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

		@Override
		protected ColleagueItemBean doInBackground(Message... msg) {
			// 有延迟信息时以服务器时间为准，否则用客户端当前时间
			Date sentDate;
			// A jabber:x:delay stamp is present on replayed room history, so such messages keep
			// their original send time instead of their arrival time.
			DelayInformation inf = (DelayInformation) msg[0].getExtension(
					"x", "jabber:x:delay");
			if (inf != null) {
				sentDate = inf.getStamp();
			} else {
				sentDate = new Date();
			}
			
			System.out.println("packetId="+msg[0].getPacketID()+"  subject="+msg[0].getSubject()+"  thread="+msg[0].getThread()+"  xmlns"+msg[0].getXmlns());
			
			ColleagueItemBean bean = new ColleagueItemBean();
			Log.e("msg", "msg="+msg[0].getBody());
			bean.body = StringEmojiUtil.getMsg(msg[0].getBody(),context);
			bean.sentDate = sentDate.getTime();
			bean.isComMeg = false;

			// For a From of roomA + ServerProject + "/u7", tousername becomes roomA and username
			// becomes u7.
			bean.tousername = msg[0].getFrom().substring(0,msg[0].getFrom().indexOf(Config.ServerProject));
			// 获取发送消息的人的名称，保存在数据组中
			bean.username = msg[0].getFrom().substring(msg[0].getFrom().indexOf(Config.ServerProject+"/")+ Config.ServerProject.length()+1);
			bean.toJID = bean.tousername + Config.ServerProject;
			bean.fromJID = bean.username + "@" + Config.Server;
			System.out.println("username="+bean.username+" touserneme="+bean.tousername);
			// 保存聊天数据
			System.out.println("接收："+JsonUtil.toJSON(bean));
			// The message row is stored before the room entry is updated with the latest body,
			// time and sender, and both happen before the bean is returned.
			pmanager.writeOne(bean);
			manager.updateAdd(bean.tousername, bean.body, bean.sentDate, bean.username);
			//在首页时播放提示音
			if(HomeUtil.isHome()){
				SoundUtil.getInstance().setSoundPlay();
			}
			return bean;
		}

	}

}
