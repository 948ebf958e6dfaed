/*
 * Runs a group chat screen for one project room. onCreate reads the room name and id from the
 * launching intent, joins that room through XMPP multi-user chat with Config.USERID as nickname,
 * and attaches a ChatPacketListener to it. Typed text goes out through the joined MultiUserChat
 * and is echoed into the MsgAdapter list with a sent prefix. Incoming lines arrive as local
 * broadcasts and are appended with a received prefix. The receiver is registered in onCreate and
 * removed in onDestroy, where the room listener is also detached.
 */
package com.welvelix.android.user.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelix.android.user.adapter.MsgAdapter;
import com.welvelix.android.user.bar.OriginalBarBackActivity;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.bean.MsgBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.listener.ChatPacketListener;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.util.JsonUtil;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

import prironor.ht.pehub.R;

public class ProjectSocketActivity extends OriginalBarBackActivity implements View.OnClickListener {
	private TextView exit;
	private TextView name;
	private ListView list;
	private Button send;
	private EditText text;
	private MsgAdapter adapter;
	/**
	 * True while the receiver is not registered; RegReceiver clears it and UnRegReceiver sets it
	 * back, so neither call registers or unregisters twice.
	 */
	private boolean isReceiver = true;
	private MultiUserChat muc;
	private String nameStr = "";
	private String roomName;
	private String roomJid;
	private ChatPacketListener chatListener;

	/**
	 * Both branches test against the room id, since onCreate copies roomJid into nameStr. A
	 * Config.MSG item is shown only when the part of fromJID before the first "@" matches, e.g.
	 * "p42@host/res" gives "p42". A Config.MSG_PROJECT item is shown only when its tousername
	 * equals roomJid.
	 */
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("aaaaaaaaaaaa");
			if (action.equals(Config.MSG)) {
				ColleagueItemBean item = (ColleagueItemBean) intent.getSerializableExtra(Config.MSG);
				MsgBean bean = new MsgBean();
				System.out.println("json=" + JsonUtil.toJSON(item));
				if (nameStr.equals(item.fromJID.substring(0, item.fromJID.indexOf("@")))) {
					bean.msg = "接收:" + item.body;
					adapter.addBean(bean);
				}
			} else if (action.equals(Config.MSG_PROJECT)) {
				ColleagueItemBean line = (ColleagueItemBean) intent.getSerializableExtra(Config.MSG_PROJECT);
				if (roomJid.equals(line.tousername)) {
					MsgBean bean = new MsgBean();
					bean.msg = "接收:" + line.body;
					adapter.addBean(bean);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.socket_main);
		init();
		RegReceiver();
		roomName = getIntent().getStringExtra("projectname");
		roomJid = getIntent().getStringExtra("projectjid");
		// The Config.MSG branch of the receiver compares sender names with this value, so the room
		// id doubles as the expected sender name.
		nameStr = roomJid;
		// The room id is passed as the room name with an empty password. A null result still lets
		// the screen open; sending then fails into the offline toast.
		muc = joinMultiUserChat(Config.USERID, roomJid, "");
		// The listener is built even when muc is null, but is only attached to a joined room.
		chatListener = new ChatPacketListener(muc, this);
		if (muc != null) {
			muc.addMessageListener(chatListener);
		}
		name.setText(roomName);
	}

	private void init() {
		exit = (TextView) findViewById(R.id.socket_exit);
		exit.setOnClickListener(this);
		name = (TextView) findViewById(R.id.socket_name);

		list = (ListView) findViewById(R.id.socket_list);
		text = (EditText) findViewById(R.id.socket_text);
		send = (Button) findViewById(R.id.socket_send);
		send.setOnClickListener(this);

		adapter = new MsgAdapter(this);
		list.setAdapter(adapter);

		adapter.SetList(new ArrayList<MsgBean>());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.socket_exit:
			this.finish();
			break;
		case R.id.socket_send:
			// The field is read twice, once to send and once for the local echo, so it is cleared
			// only after both reads. The echo is added whether or not the send succeeded.
			sendMsg("" + text.getText());
			MsgBean bean = new MsgBean();
			bean.msg = "发送:" + text.getText();
			adapter.addBean(bean);
			text.setText("");
			break;
		}

	}

	public void sendMsg(String msg) {
		try {
			// If muc is null or the connection is gone, the exception is caught below and the user
			// sees an offline toast.
			muc.sendMessage("" + msg);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "你已离线,请检查网络!", Toast.LENGTH_LONG).show();
		}
	}

	void RegReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Config.MSG);
		intentFilter.addAction(Config.MSG_PROJECT);
		if (isReceiver) {
			LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
			isReceiver = false;
		}
	}

	class MyMessageListeners implements MessageListener {
		@Override
		public void processMessage(Chat chat, Message message) {
			try {
				chat.sendMessage("dingding……" + message.getBody());
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
			MsgBean bean = new MsgBean();
			bean.msg = "接收:" + message.getBody();
			adapter.addBean(bean);
			Log.e("From: {0}, To: {1}, Type: {2}, Sub: {3}", message.getFrom() + message.getTo() + message.getType() + message.toXML());
			Log.e("111body: ", message.getBody());
		}

	}

	/**
	 * 【描述】 加入聊天室roomName
	 *
	 * @param user
	 *            用户名称
	 * @param roomsName
	 *            聊天室名称
	 * @param password
	 *            【参数】
	 *            <ul>
	 *            <li>聊天室密码</li>
	 *            </ul>
	 */
	public MultiUserChat joinMultiUserChat(String user, String roomsName, String password) {
		// With no connection there is nothing to join, so callers get null, just as for a failed
		// join.
		if (XmppTool.getOldConnection() == null) {
			return null;
		}
		try {
			// 使用XMPPConnection创建一个MultiUserChat窗口
			MultiUserChat muc = new MultiUserChat(XmppTool.getOldConnection(), roomsName + "@conference." + XmppTool.getOldConnection().getServiceName());
			// 不接收历史记录
			DiscussionHistory history = new DiscussionHistory();
			history.setMaxChars(0);
			// 用户加入聊天室
			muc.join(user, password, history, SmackConfiguration.getPacketReplyTimeout());
			Log.i("MultiUserChat", "会议室【" + roomsName + "】加入成功........");
			// Reached only when join returned within the packet reply timeout; otherwise join
			// throws and the catch returns null.
			return muc;
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.i("MultiUserChat", "会议室【" + roomsName + "】加入失败........");
			return null;
		}
	}

	void UnRegReceiver() {
		if (!isReceiver) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
			isReceiver = true;
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		UnRegReceiver();
		if (muc != null) {
			// Detaches the room listener so it no longer delivers to this finished activity.
			muc.removeMessageListener(chatListener);
		}
	}

}
