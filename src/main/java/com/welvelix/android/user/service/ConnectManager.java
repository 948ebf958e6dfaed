/*
 * Holds the same message-to-bean steps as ChatManager: getMsg renders emoji, and ChatTask builds a
 * ColleagueItemBean, stores it, updates the colleague entry and broadcasts it under Config.MSG. It
 * has no null check, no sound and no receipt handling. getInstall() returns a ConnectionListener
 * whose callbacks all do nothing.
 */
package com.welvelix.android.user.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;

import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.database.ColleagueManager;
import com.welvelix.android.user.database.MsgManager;
import com.welvelix.android.user.uictrlm.EmoticonUtil;
import com.welvelix.android.user.uictrlm.ParseMsgUtil;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.JsonUtil;
import com.welvelix.android.user.util.StringEmojiUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInformation;

public class ConnectManager {

	public Context context;

	MsgManager manager;
	ColleagueManager cmanager;

	/**
	 * The store managers are created once and shared by every task of this instance.
	 */
	public ConnectManager(Context ct) {
		context = ct;
		manager = new MsgManager(context);
		cmanager = new ColleagueManager(context);
	}

	/**
	 * Registering this listener adds no behaviour on close or reconnect.
	 */
	public TaxiChatManagerListener getInstall() {
		return new TaxiChatManagerListener();
	}

	/**
	 * There is no null guard, so a null message throws NullPointerException at the first replace
	 * call.
	 */
	public String getMsg(String message) {
		Map<String, Object> map = StringEmojiUtil.getEmojiMap();
		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String str = iter.next();
			message = message.replace(str, ParseMsgUtil.convertToMsg(Html.fromHtml(EmoticonUtil.formatFaces("" + map.get(str)),
					EmoticonUtil.getImageGetter(context), null), context));
		}
		// The trailing space in the pattern means ":-)" at the end of a message is not replaced.
		String str = ":-) ";
		return message.replace(str, ParseMsgUtil.convertToMsg(Html.fromHtml(EmoticonUtil.formatFaces("1f603"),
				EmoticonUtil.getImageGetter(context), null), context));
	}

	/**
	 * Stores the message in doInBackground and broadcasts the returned bean in onPostExecute.
	 */
	class ChatTask extends AsyncTask<Message, Void, ColleagueItemBean> {

		@Override
		protected void onPostExecute(ColleagueItemBean result) {
			super.onPostExecute(result);
			Intent intent = new Intent();
			intent.setAction(Config.MSG);
			Bundle bundle = new Bundle();
			// The bean travels as a Serializable extra keyed by the action string.
			bundle.putSerializable(Config.MSG, result);
			intent.putExtras(bundle);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

		@Override
		protected ColleagueItemBean doInBackground(Message... msg) {
			Date sentDate;
			// A delayed message keeps its stamped send time; otherwise the current time is used.
			DelayInformation inf = (DelayInformation) msg[0].getExtension("x", "jabber:x:delay");
			if (inf != null) {
				sentDate = inf.getStamp();
			} else {
				sentDate = new Date();
			}
			ColleagueItemBean bean = new ColleagueItemBean();
			Log.e("msg", "msg=" + msg[0].getBody());
			bean.body = getMsg(msg[0].getBody());
			bean.sentDate = sentDate.getTime();
			bean.isComMeg = false;
			bean.fromJID = msg[0].getFrom();
			bean.toJID = msg[0].getTo();
			// Names are the JID text before "@"; without "@", substring throws.
			bean.username = msg[0].getFrom().substring(0, msg[0].getFrom().indexOf("@"));
			bean.tousername = msg[0].getTo().substring(0, msg[0].getTo().indexOf("@"));
			System.out.println("接收：" + JsonUtil.toJSON(bean));
			// The message row is written first, then the colleague entry is updated; unlike
			// ChatManager, no sound plays.
			manager.writeOne(bean);
			cmanager.updateAdd(bean.username, bean.body, bean.sentDate);
			return bean;
		}

	}

	/**
	 * Every connection callback is empty.
	 */
	public class TaxiChatManagerListener implements ConnectionListener {

		@Override
		public void connectionClosed() {
		}

		@Override
		public void connectionClosedOnError(Exception arg0) {
		}

		@Override
		public void reconnectingIn(int arg0) {
		}

		@Override
		public void reconnectionFailed(Exception arg0) {
		}

		@Override
		public void reconnectionSuccessful() {
		}

	}

}
