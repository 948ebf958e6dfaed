/*
 * Signs a user in to an XMPP server and an HTTP login service, then opens TabActivity. onCreate
 * closes a connection that XmppTool.getIs() reports, and calls MainReceiver.removeAM. init reads
 * the server address, port and saved credentials from shared preferences, and it logs in at once
 * when "remember" was saved as checked and both fields are non-empty. LoginTask logs in over XMPP
 * in the background, stores offline messages through add, registers a chat listener, sends
 * presence and checks the HTTP result. It returns 1 for success, 2 for rejected credentials or an
 * XMPP error, and 3 for any other failure. The login flag keeps two login tasks from overlapping.
 */
package com.welvelix.android.user.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.bean.ResultBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.core.MyApplication;
import com.welvelix.android.user.database.ColleagueManager;
import com.welvelix.android.user.database.MsgManager;
import com.welvelix.android.user.http.HttpPara;
import com.welvelix.android.user.imgdown.LoadName;
import com.welvelix.android.user.listener.SubscriptionListener;
import com.welvelix.android.user.listener.TaxiConnectionListener;
import com.welvelix.android.user.service.ChatManager;
import com.welvelix.android.user.service.LocReceiver;
import com.welvelix.android.user.service.MainReceiver;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.JsonUtil;
import com.welvelix.android.user.util.StringEmojiUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.packet.DelayInformation;

import prironor.ht.pehub.R;

public class LoginActivity extends Activity implements View.OnClickListener {

	TextView IP;
	EditText name,password;
	CheckBox check;
	Button ok;
	Context context;
	/**
	 * Static and created in onCreate; any message it receives shows the same connection-failure
	 * toast, whatever the message holds.
	 */
	public static Handler handler;
	/**
	 * The remember choice that is saved on success; ISCHECK tracks the live checkbox and is copied
	 * here only when the login button is pressed.
	 */
	boolean CHECK=false;
	
	boolean ISCHECK=false;
	String USERID,PWD;

	MsgManager msgmanager;
	ColleagueManager cmanager;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_main);
		// Stays false until a successful login sets it at the end of LoginTask's success branch.
		Config.LOGIN=false;
		if(XmppTool.getIs()){
			if (Config.connectionListener!=null){
				if (XmppTool.getOldConnection()!=null)
				XmppTool.getOldConnection().removeConnectionListener(Config.connectionListener);			
			}
			XmppTool.closeConnection();
		}

		System.out.println("LOgin KKKKKKKKKKKKKKKK  removeAM()");
		MainReceiver.removeAM();
		context=this;

		msgmanager = new MsgManager(this);
		cmanager = new ColleagueManager(this);
		init();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(MyApplication.getInstance(), "登陆失败！无法连接的服务器！", Toast.LENGTH_LONG).show();
			}

		};
	}

	private void init() {
		name=(EditText) findViewById(R.id.login_name);
		password=(EditText) findViewById(R.id.login_password);
		ok=(Button) findViewById(R.id.login_ok);
		ok.setOnClickListener(this);
		
		check=(CheckBox) findViewById(R.id.login_check);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ISCHECK=isChecked;
			}
		});
		findViewById(R.id.login_IP).setOnClickListener(this);;
		
		SharedPreferences sp=getSharedPreferences(Config.page, Context.MODE_PRIVATE);
		String XMPP=sp.getString(Config.XMPP, "");
		String SOAP=sp.getString(Config.SOAP, "");
		CHECK=sp.getBoolean(Config.LOGIN_CHECK, false);
		check.setChecked(CHECK);
		// -1 stands for no saved port, which leaves Config.Port at its current value.
		int PORT=sp.getInt(Config.PROT, -1);
		if (XMPP!=null&&XMPP.length()>0) {
			Config.ApiService=XMPP;
		}
		if (SOAP!=null&&SOAP.length()>0) {
			Config.ApiSoap=SOAP;
		}
		if (PORT!=-1) {
			Config.Port=PORT;
		}
		
		USERID=sp.getString(Config.LOGIN_USER, "");
		PWD=sp.getString(Config.LOGIN_PASSWORD, "");
		name.setText(USERID+"");
		password.setText(PWD+"");
		
		// Auto-login uses the stored credentials and checkbox state, skipping the length checks
		// made for a manual login.
		if (USERID.trim().length()>0&&PWD.trim().length()>0&&CHECK) {
			LoadDialog.getInstance().showDialog(context);
			if (login) {
				login=false;
				new LoginTask()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	
	
	/**
	 * True when no LoginTask is running; cleared before a task starts and set back in
	 * onPostExecute.
	 */
	boolean login=true;
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_IP:
			Intent intent=new Intent(LoginActivity.this,LoginIpActivity.class);
			startActivity(intent);
			break;
		case R.id.login_ok:
			// Both fields must be 1 to 20 characters long; on failure the break leaves the switch
			// without starting a task.
			if (name.getText().toString().length()<1||name.getText().toString().length()>20) {
				Toast.makeText(context, "账号名长度在1-20之间！", Toast.LENGTH_LONG).show();
				break;
			}
			if (password.getText().toString().length()<1||password.getText().toString().length()>20) {
				Toast.makeText(context, "密码的长度在1-20之间！", Toast.LENGTH_LONG).show();
				break;
			}
			// The user id is lowercased, the password is kept as typed, and the current checkbox
			// state becomes the value saved on success.
			USERID=name.getText().toString().toLowerCase();
			PWD=password.getText().toString();
			CHECK=ISCHECK;
			if (login) {
				login=false;
				LoadDialog.getInstance().showDialog(context);
				new LoginTask()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;

		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LoadDialog.getInstance().cancelDialog();
	}
	
	
	
	class LoginTask extends AsyncTask<Void, Object, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			login=true;
			Log.e("aa", "login");
			// Code 3 falls to default, so that failure only closes the dialog, with no toast.
			switch (result) {
			case 1:
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, TabActivity.class);
				startActivity(intent);
				Log.e("aa", "login");
				SharedPreferences sp=getSharedPreferences(Config.page, Context.MODE_PRIVATE);
				// Restores the cached name map from JSON in preferences; if parsing yields null,
				// an empty map is used.
				LoadName.nameMap=(Map<String, String>) JsonUtil.paraseObject(sp.getString(Config.LOAD_NAME, ""), new TypeToken<Map<String, String>>(){}.getType());
				if (LoadName.nameMap==null) 
					LoadName.nameMap=new HashMap<String, String>();
				System.out.println("nameMap="+JsonUtil.toJSON(LoadName.nameMap));
				SharedPreferences.Editor edit=sp.edit();
				edit.putString(Config.LOGIN_USER, USERID.toLowerCase());
				edit.putString(Config.LOGIN_PASSWORD, PWD);
				edit.putBoolean(Config.LOGIN_CHECK, CHECK);
				edit.commit();
				Config.USERID=USERID.toLowerCase();
				try {
					// Forces the Smack reconnection class to load so its static setup runs; a load
					// failure is only printed.
					Class.forName("org.jivesoftware.smack.ReconnectionManager");// 重连
				} catch (Exception e2) {
					System.out.println("加载类失败");
				}
				SubscriptionListener.addSubscriptionListener();
				new LoginLocTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				new MainReceiver(LoginActivity.this);
				Config.projectMap.clear();
				Config.debateMap.clear();
				LoadDialog.getInstance().cancelDialog();
				finish();
				Toast.makeText(context, "登陆成功！", Toast.LENGTH_LONG).show();
				Config.LOGIN=true;
				break;
			case 2:
				LoadDialog.getInstance().cancelDialog();
				Toast.makeText(context, "用户名或密码错误！", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			
			// Runs for every result code, so the dialog also closes after code 3.
			LoadDialog.getInstance().cancelDialog();
		}

		@SuppressLint("NewApi")
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			switch ((Integer) values[0]) {
			case 1:
				new OffonTask()
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								(OfflineMessageManager) values[1]);
				break;

			default:
				break;
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				SharedPreferences sp=getSharedPreferences(Config.page, Context.MODE_PRIVATE);
				String XMPP=sp.getString(Config.XMPP, "");
				String SOAP=sp.getString(Config.SOAP, "");
				if (XMPP.trim().length()>0) {
					Config.ApiService=XMPP;
				}
				if (SOAP.trim().length()>0) {
					Config.ApiSoap=SOAP;
				}
				Config.Port=sp.getInt(Config.PROT, Config.Port);
				// Credentials are sent only when the login connection reports that it is
				// connected.
				if (XmppTool.getConnectionLogin().isConnected()) 
				XmppTool.getConnectionLogin().login(USERID.toLowerCase(), PWD);
				Config.USERID=USERID.toLowerCase();
        		//离线
				OfflineMessageManager offlineManager = new OfflineMessageManager(
						XmppTool.getConnectionLogin());
				// Offline messages are read before the available presence below; each is stored
				// through add, the server copies are then deleted, and a failure here is only
				// printed without stopping login.
				try {
					Iterator<org.jivesoftware.smack.packet.Message> it = offlineManager
							.getMessages();
					System.out.println("离线消息数量: "
							+ offlineManager.getMessageCount());
				
					while (it.hasNext()) {
						org.jivesoftware.smack.packet.Message message = it.next();
						System.out.println("收到离线消息, Received from 【"
								+ message.getFrom() + "】 message: "
								+ message.getBody());
				
						add(message);
				
					}
					offlineManager.deleteMessages();
				} catch (Exception e) {
					e.printStackTrace();
				}


				XmppTool.getOldConnection().getChatManager().addChatListener(new ChatManager(LoginActivity.this).getInstall());
				Presence presence = new Presence(Presence.Type.available);
				XmppTool.getOldConnection().sendPacket(presence);
				// XMPP login alone is not enough: the HTTP login result must also be "true",
				// compared without regard to case. Only then is the connection listener attached
				// and kept in Config.
				if ("true".equalsIgnoreCase(HttpPara.HttpLoginResult(USERID, PWD).result)) {
					Config.connectionListener=new TaxiConnectionListener();
					XmppTool.getOldConnection().addConnectionListener(Config.connectionListener);
					return 1;
				}else {
					return 2;
				}
			} catch (XMPPException e) {
				XmppTool.closeConnection();
				return 2;
			}catch (Exception e) {
				System.out.println(" ="+e.getMessage());
				XmppTool.closeConnection();
				return 3;
			}
		}

	}

	/**
	 * Does the same offline-message pass as LoginTask, then sends available presence on
	 * XmppTool.getConnection(); its result is always null.
	 */
	class OffonTask extends
			AsyncTask<OfflineMessageManager, Void, ResultBean> {

		@Override
		protected void onPostExecute(ResultBean result) {
			super.onPostExecute(result);
		}

		@Override
		protected ResultBean doInBackground(
				OfflineMessageManager... params) {
			System.out.println("处理离线数据线程");
			OfflineMessageManager offlineManager = params[0];
			try {
				Iterator<org.jivesoftware.smack.packet.Message> it = offlineManager
						.getMessages();
				System.out.println("离线消息数量: "
						+ offlineManager.getMessageCount());
			
				while (it.hasNext()) {
					org.jivesoftware.smack.packet.Message message = it.next();
					System.out.println("收到离线消息, Received from 【"
							+ message.getFrom() + "】 message: "
							+ message.getBody());
			
					add(message);
			
				}
				offlineManager.deleteMessages();
			} catch (Exception e) {
				e.printStackTrace();
			}


			Presence presence = new Presence(Presence.Type.available);
			XmppTool.getConnection().sendPacket(presence);
			return null;
		}
	}

	/**
	 * Only the first message is used. Its time comes from the delayed-delivery stamp when present,
	 * otherwise from now.
	 */
	public void add(org.jivesoftware.smack.packet.Message... msg) {
		Date sentDate =null;
		DelayInformation	inf;
		if ((inf=(DelayInformation) msg[0].getExtension("x", "jabber:x:delay"))!=null){
			sentDate=inf.getStamp();
		}else {
			sentDate = new Date();
		}
		ColleagueItemBean bean = new ColleagueItemBean();
		Log.e("msg", "msg="+msg[0].getBody());
		bean.body=StringEmojiUtil.getMsg(msg[0].getBody(), this);
		bean.sentDate = sentDate.getTime();
		bean.isComMeg = false;
		bean.fromJID = msg[0].getFrom();
		bean.toJID = msg[0].getTo();
		// Both JIDs must contain '@': the name is the part before it, so "alice@host/res" gives
		// "alice".
		bean.username = msg[0].getFrom().substring(0,
				msg[0].getFrom().indexOf("@"));
		bean.tousername=msg[0].getTo().substring(0,msg[0].getTo().indexOf("@"));
		System.out.println("接收："+JsonUtil.toJSON(bean));
		// The message row is written first, then the sender's colleague entry is updated with this
		// body and time.
		msgmanager.writeOne(bean);
		System.out.println("离线个人监听bean.username="+bean.username+" bean.body="+bean.body);
		cmanager.updateAdd(bean.username, bean.body,bean.sentDate);
	}
	
	/**
	 * Asks the HTTP service about Config.USERID and creates a LocReceiver only when the result is
	 * "T".
	 */
	class LoginLocTask extends AsyncTask<Void,Void,ResultBean>{
		@Override
		protected void onPostExecute(ResultBean result) {
			super.onPostExecute(result);
			if ("T".equals(result.result)) {
				new LocReceiver(LoginActivity.this);
			}
		}

		@Override
		protected ResultBean doInBackground(Void... params) {
			return HttpPara.HttpLoginLoc(Config.USERID);
		}
	}
	

	/**
	 * On ACTION_DOWN the keyboard is hidden when the touch falls outside a focused EditText or
	 * Button; other actions go to the window first, then to onTouchEvent.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * 
	 * 如果focusView为EditText或Button, 且点击位置不在focusView上, 返回true; 否则, 返回false;
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if ((v != null && (v instanceof EditText))
				|| ((v != null) && (v instanceof Button))) {
			// Compares the event position with the view's window bounds using strict bounds, so an
			// edge touch counts as outside. Example: a view at (100,200) sized 300x80 spans x 101
			// to 399 and y 201 to 279; a touch at (250,240) returns false and keeps the keyboard.
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

}
