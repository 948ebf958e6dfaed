/*
 * Runs a one-to-one chat screen with the contact named by the "name" intent extra. onCreate opens
 * a Smack Chat to that name at Config.Server on the existing connection, and MyMessageListeners
 * handles messages arriving on that chat. Typed text goes out through the chat and is echoed
 * locally with a sent prefix. Config.MSG broadcasts from that contact are appended with a received
 * prefix. The broadcast receiver is registered in onCreate and removed in onDestroy.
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
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.util.JsonUtil;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

import prironor.ht.pehub.R;

public class SocketActivity extends OriginalBarBackActivity implements View.OnClickListener {
	private TextView exit;
	private TextView name;
	private ListView list;
	private Button send;
	private EditText text;
	private MsgAdapter adapter;
	private Chat chat;
	/**
	 * True while the receiver is not registered; RegReceiver and UnRegReceiver flip it so neither
	 * runs twice.
	 */
	private boolean isReceiver = true;
	private String nameStr = "";

	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("aaaaaaaaaaaa");
			if (action.equals(Config.MSG)) {
				ColleagueItemBean item = (ColleagueItemBean) intent.getSerializableExtra(Config.MSG);
				MsgBean bean = new MsgBean();
				System.out.println("json=" + JsonUtil.toJSON(item));
				// Keeps only messages whose sender part before the first "@" equals the contact
				// name, e.g. fromJID "u100@host/phone" yields "u100".
				if (nameStr.equals(item.fromJID.substring(0, item.fromJID.indexOf("@")))) {
					bean.msg = "接收:" + item.body;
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
		ChatManager chatManager = XmppTool.getOldConnection().getChatManager();
		nameStr = getIntent().getStringExtra("name");
		name.setText(nameStr);
		System.out.println("name=" + nameStr + "  a:" + nameStr + "@" + Config.Server);
		// The contact JID is nameStr + "@" + Config.Server; the listener passed here receives the
		// messages of this chat.
		chat = chatManager.createChat(nameStr + "" + "@" + Config.Server, new MyMessageListeners());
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
				// Both reads of the field happen before it is cleared. The local echo is added
				// even when sendMsg reports a failure.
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
			// Failures are caught and shown as an offline toast; the message is not kept for a
			// later retry.
			chat.sendMessage("" + msg);
		} catch (Exception e) {
			System.out.println("e1=" + e.getMessage());
			Toast.makeText(this, "你已离线,请检查网络!", Toast.LENGTH_LONG).show();
		}
	}

	void RegReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Config.MSG);
		if (isReceiver) {
			LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
			isReceiver = false;
		}
	}

	/**
	 * For each message on the chat, it replies to the sender with the body prefixed by
	 * "dingding……" and prints the error if that reply throws. It then appends the body to the list
	 * with the received prefix and logs the packet.
	 */
	class MyMessageListeners implements MessageListener {
		@Override
		public void processMessage(Chat chat, Message message) {
			try {
				chat.sendMessage("dingding……" + message.getBody());
			} catch (Exception e) {
				System.out.println("e1=" + e.getMessage());
			}
			System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
			MsgBean bean = new MsgBean();
			bean.msg = "接收:" + message.getBody();
			adapter.addBean(bean);
			Log.e("From: {0}, To: {1}, Type: {2}, Sub: {3}", message.getFrom() + message.getTo() + message.getType() + message.toXML());
			Log.e("111body: ", message.getBody());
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
	}

}
