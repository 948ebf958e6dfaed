/*
 * Registers a presence listener on XmppTool's connection that tracks other users going online and
 * offline. Each available or unavailable presence not from the user's own address is handled. The
 * part of its From before '@' is taken as the username, 1 or 0 is recorded for it in
 * LoadOffonLine, and an OffonlineBean is broadcast under MSG_OFFONLINE, package-restricted and
 * locally. Other presence types are only logged.
 */
package com.welvelix.android.user.listener;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welvelix.android.user.bean.OffonlineBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.core.MyApplication;
import com.welvelix.android.user.imgdown.LoadOffonLine;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.util.JsonUtil;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

// 监听在线和下线
public class SubscriptionListener {
	
	public static void addSubscriptionListener(){
		// PacketTypeFilter passes every Presence, including subscription requests and errors, so
		// the type checks below decide what is handled.
		PacketFilter packetFilter = new PacketTypeFilter(Presence.class);
		PacketListener subscribeListener = new PacketListener() {
			public void processPacket(Packet packet) {
				Presence presence = (Presence) packet;
				if (presence.getFrom().startsWith(Config.USERID + "@" + Config.Server + "/")) {
					return; // the user's own presence coming back: UserActivity keeps the user's state
				}
				System.out.println("presence="+presence.getFrom()+"  from="+presence.getFrom().substring(0, presence.getFrom().indexOf("@")));
		        Log.e("1聊天在线监听","聊天在线监听：" + JsonUtil.toJSON(presence));
				if (presence.getType().equals(Presence.Type.available)) {
					Log.e("聊天在线监听", "上线监听：" + JsonUtil.toJSON(presence));
					OffonlineBean bean = new OffonlineBean();
					// 获取发送消息的人的名称，保存在数据组中
					bean.username = presence.getFrom().substring(0, presence.getFrom().indexOf("@"));
					// The cache is updated before the broadcast is sent.
					LoadOffonLine.getInstance().setOffonline(bean.username,1);
					bean.offonline = 1;
					// 广播机制
					Intent intent = new Intent();
					intent.setAction(Config.MSG_OFFONLINE);
					intent.setPackage(MyApplication.getInstance().getPackageName());
					Bundle bundle = new Bundle();
					bundle.putSerializable(Config.MSG_OFFONLINE, bean);
					intent.putExtras(bundle);
					MyApplication.getInstance().sendBroadcast(intent);
					LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
				} else if (presence.getType().equals(Presence.Type.unavailable)) {
					Log.e("聊天在线监听", "下线监听：" + JsonUtil.toJSON(presence));
					OffonlineBean bean = new OffonlineBean();
					// 获取发送消息的人的名称，保存在数据组中
					bean.username = presence.getFrom().substring(0, presence.getFrom().indexOf("@"));
					LoadOffonLine.getInstance().setOffonline(bean.username,0);
					bean.offonline = 0;
					// 广播机制
					Intent intent = new Intent();
					intent.setAction(Config.MSG_OFFONLINE);
					intent.setPackage(MyApplication.getInstance().getPackageName());
					Bundle bundle = new Bundle();
					bundle.putSerializable(Config.MSG_OFFONLINE, bean);
					intent.putExtras(bundle);
					MyApplication.getInstance().sendBroadcast(intent);
					LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
				}
			}

		};
		// Requires getOldConnection to be non-null, since it is dereferenced directly. Each call
		// registers a new listener instance, so calling this twice makes every presence broadcast
		// twice.
		XmppTool.getOldConnection().addPacketListener(subscribeListener,packetFilter);		
	}
	
	
}
