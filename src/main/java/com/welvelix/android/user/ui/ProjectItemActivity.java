/*
 * Shows one project's group chat. It joins or reuses a multi-user chat room for the project jid
 * passed in the intent and pages earlier messages in over HTTP whenever the list is scrolled back
 * to its top. It sends typed text and camera or gallery images, and appends incoming messages that
 * arrive as local broadcasts. The listboo flag gates paging so only one fetch runs at a time. The
 * adapter holds the messages on screen. username must be read from the intent before init(),
 * because init() immediately starts the first fetch for that project.
 */
package com.welvelix.android.user.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelix.android.user.adapter.ProjectItemAdapter;
import com.welvelix.android.user.bar.OriginalBarBackActivity;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.database.MsgProjectManager;
import com.welvelix.android.user.database.ProjectManager;
import com.welvelix.android.user.http.HttpPara;
import com.welvelix.android.user.listener.ChatPacketListener;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.uictrlm.ParseMsgUtil;
import com.welvelix.android.user.uictrls.FaceRelativeLayout;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.BitmapStringUtil;
import com.welvelix.android.user.util.DateTimeUtil;
import com.welvelix.android.user.util.ImageCompressUtil;
import com.welvelix.android.user.util.JsonUtil;
import com.welvelix.android.user.util.StringEmojiUtil;
import com.welvelix.android.user.util.UriUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

import prironor.ht.pehub.R;

public class ProjectItemActivity extends OriginalBarBackActivity implements View.OnClickListener{
	private ProjectItemAdapter adapter;
	private TextView name,onoffline,exit,foottext;
	private ProgressBar progressbar;
	private EditText edit;
	private Context context;
	private ProjectManager manager;
	private MsgProjectManager pmanager;
	private FaceRelativeLayout layout;
	/**
	 * True only when another page may exist and no fetch is in flight. It is cleared before each
	 * fetch starts and set again from the page size in onPostExecute via SetFoot.
	 */
	private boolean listboo = true;
	private View view;
	private ListView list;
	private View listBottom;
	private Button send;
	List<ColleagueItemBean> listBean = new ArrayList<ColleagueItemBean>();
	private GestureDetector detector;
	/**
	 * username is the project jid from the intent and is the key for the shared room caches.
	 * roomJid is that jid with Config.ServerProject appended.
	 */
	private String roomName,roomJid,username;
	private MultiUserChat muc;
	private ChatPacketListener chatListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_socket);
		context = this;
		pmanager = new MsgProjectManager(this);
		manager = new ProjectManager(this);
		roomName = getIntent().getStringExtra("projectname");
		username = getIntent().getStringExtra("projectjid");
		
		init();
		RegReceiver();
		roomJid = username + Config.ServerProject;
		// Rooms and their listeners are cached in Config by project jid, so reopening the same
		// project reuses the joined room instead of joining again and adding a second listener.
		if(Config.projectMap.containsKey(username)){
			muc = Config.projectMap.get(username);
		}else{
			// Returns null when there is no connection or the join fails. Then nothing is cached,
			// and the next open of this project tries to join again.
			muc = joinMultiUserChat(Config.USERID,roomJid,"");
			if(muc != null){
				chatListener = new ChatPacketListener(muc,ProjectItemActivity.this);
				muc.addMessageListener(chatListener);
				Config.projectMap.put(username, muc);
				Config.projectMapChat.put(username, chatListener);
			}
		}
		
		name.setText(roomName);
		if(muc != null){
			muc.getNickname();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void init(){
		
		view = findViewById(R.id.ll_facechoose);
		name = (TextView) findViewById(R.id.socket_name);
		onoffline = (TextView) findViewById(R.id.socket_onoffline);
		exit = (TextView) findViewById(R.id.socket_exit);
		exit.setOnClickListener(this);
		
		//顶部下拉刷新
		listBottom = LayoutInflater.from(this).inflate(R.layout.listview_bottom,null);
		foottext = (TextView) listBottom.findViewById(R.id.bottom_text);
		progressbar = (ProgressBar) listBottom.findViewById(R.id.bottom_progress);
		
		layout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
		list = (ListView) findViewById(R.id.socket_list);
		// The loader row is a header, so it sits at position 0 and becomes visible once the user
		// has scrolled back to the oldest loaded message.
		list.addHeaderView(listBottom);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.e("aa", "scroo"+view.getFirstVisiblePosition());
				// listboo is cleared before the task starts so that further scroll-state changes
				// at the top do not launch overlapping fetches.
				if(view.getFirstVisiblePosition() == 0 && listboo){
					listboo = false;
					Log.e("下拉刷新", "拉了");
					new PullProjectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		list.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
					// A touch on the list closes the emoji panel, or shows the keyboard through
					// KeyBoardUtil.ShowBoard when no panel was open. It then closes the extra
					// panel and returns false so the list still scrolls.
					if (!layout.hideFaceView()) {
						KeyBoardUtil.ShowBoard(ProjectItemActivity.this);
					}
		            layout.hideMoreView();
					return false;
			}
		});
		edit = (EditText) findViewById(R.id.socket_edit);
		edit.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				if(keyCode == android.view.KeyEvent.KEYCODE_ENTER){
					if(edit.length()>0)
					{
						String date = DateTimeUtil.getStringCurrent();
						ColleagueItemBean item = new ColleagueItemBean();
						item.body = ParseMsgUtil.convertToMsg(edit.getEditableText(),context);
					}
				
				}
				// Returning false lets the EditText handle the key itself.
				return false;
			}
		});
		
		send = (Button) findViewById(R.id.btn_send);
		send.setOnClickListener(this);
		adapter = new ProjectItemAdapter(this, list);
		list.setAdapter(adapter);
		// The first page is loaded straight away, with paging blocked until it returns.
		listboo = false;
		new PullProjectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onClick(View v) {
		System.out.println("tue=" +(v.getId()!=R.id.socket_edit));
		switch (v.getId()) {
		case R.id.socket_exit:
			this.finish();
			overridePendingTransition(R.anim.product_back_enter, R.anim.product_back_exit);
			break;
		case R.id.btn_send:
					
			// Sending needs both a live connection and Config.LOGIN. Otherwise an offline toast is
			// shown and nothing is queued.
			if(XmppTool.getOldConnection()==null||!Config.LOGIN)
			{
				Toast.makeText(this, "你已离线,请检查网络!", Toast.LENGTH_LONG).show();
				break;
			}
			// The message is shown in the adapter, stored by pmanager and recorded as the
			// project's latest entry before the network send. A failed send therefore only raises
			// the toast, and the message stays in the list.
			ColleagueItemBean item = new ColleagueItemBean();
			System.out.println("edit="+ edit.getEditableText());
			item.body = ParseMsgUtil.convertToMsg(edit.getEditableText(),context);
			System.out.println("edit="+ edit.getEditableText());
			item.isComMeg = true;
			item.fromJID = Config.USERID+"@"+XmppTool.getOldConnection().getServiceName();
			item.username = Config.USERID;
			item.tousername = username;
			item.toJID = username+Config.ServerProject;
			item.img = Config.USERIMG;
			item.sentDate = (new Date()).getTime();
			adapter.addChatMsgEntity(item);
			pmanager.writeOne(item);
			manager.updateAdd(item.tousername, item.body, item.sentDate, item.username);
			edit.setText("");
			// The body is converted by StringEmojiUtil into the form sent to the room.
			String msg = StringEmojiUtil.getInstall().getMsgTo(item.body, context);
			try {
				muc.sendMessage(msg+"");
			}catch (Exception e) {
				Toast.makeText(this, "你已离线,请检查网络!", Toast.LENGTH_LONG).show();
			}
			System.out.println("msg="+item.body);
			break;
		default:
			break;
		}

	}
	
	/**
	 * isReceiver is true while nothing is registered. Flipping it after registering keeps repeated
	 * calls from registering the receiver twice, and UnRegReceiver flips it back.
	 */
	void RegReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Config.MSG_PROJECT);
		if(isReceiver)
		{
			Log.e("AdviceSocket", "注册广播");
			LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
			isReceiver = false;
		}
		
	}
	void UnRegReceiver()
	{
		if(!isReceiver)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
			isReceiver = true;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("aaa", "destroy");
		// Unregisters in onDestroy, so messages keep arriving through the paused and stopped
		// states.
		UnRegReceiver();
	}
	
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	System.out.println("拍照反馈");
	// Request code 1 is a camera result whose thumbnail bitmap comes in the extras. Any other code
	// is treated as a picked image whose Uri is resolved to a path and scaled through
	// compressBySize with 500 by 500. In both cases the bitmap text is wrapped in image tags,
	// which onPause recognises.
	if(resultCode==RESULT_OK)
			{
		Bitmap bitmap = null;
		if(requestCode==1){
		if(!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return;
		}
		
		String name = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
		bitmap = (Bitmap) data.getExtras().get("data");
		// The image is sent before the copy is written to /sdcard/myImage, so a failed write does
		// not stop the send.
		sendImage("<image>"+BitmapStringUtil.bitmaptoString(bitmap)+"</image>");
		FileOutputStream fos = null;
		File file = new File("/sdcard/myImage/");
		file.mkdirs();// 创建文件夹
		// 照片以当前时间命名，保存在目标文件夹下
		fileStr = "/sdcard/myImage/" + name;
		
		try {
		fos = new FileOutputStream(fileStr);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);// 把数据写入文件

		} catch (FileNotFoundException e) {
		e.printStackTrace();
		} finally {
		try {
			if (fos != null) {
				fos.flush();
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		}
				}else{
					Uri uri = data.getData();
					// For a picked image, fileStr holds the resolved file path.
					fileStr = UriUtil.getPath(context, uri);
					
					bitmap = ImageCompressUtil.compressBySize(fileStr, 500, 500);
					sendImage("<image>"+BitmapStringUtil.bitmaptoString(bitmap)+"</image>");
				}
		fileStr.length();
			}
}

private String fileStr = "";

boolean isReceiver = true;

/**
 * Receives messages for every project. An item is appended only when its tousername matches the
 * project shown here.
 */
protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		System.out.println("action="+action+"aaaa="+intent.getAction());
		if(action.equals(Config.MSG_PROJECT))
		{
			 System.out.println("aaamsg="+intent.getSerializableExtra(Config.MSG_PROJECT));
			 ColleagueItemBean item = (ColleagueItemBean) intent.getSerializableExtra(Config.MSG_PROJECT);

	          Log.e("群聊接受", "群聊接收："+JsonUtil.toJSON(item));
	          System.out.println("1111111usernaem="+username+" tousername="+item.tousername);
	          if(username.equals(item.tousername))
	          adapter.addChatMsgEntity(item);
			
		}
	}
};

/**
 * Uses XmppTool's existing connection and returns null when there is none or when join throws. The
 * timeout is Smack's packet reply timeout.
 */
public MultiUserChat joinMultiUserChat(String user, String roomsName, String password) {
	MultiUserChat muc = null;
	if(XmppTool.getOldConnection()==null)
	{
		return muc; 
	}
    try {
        // 创建一个MultiUserChat
        muc = new MultiUserChat(XmppTool.getOldConnection(), roomsName);
        // The room history is suppressed with zero characters, so earlier messages reach the
        // screen only through the HTTP paging in PullProjectTask.
        DiscussionHistory history = new DiscussionHistory();
        // 不获取聊天室的历史消息
        history.setMaxChars(0);
        // 用户加入聊天室
        muc.join(user, password, history,
                SmackConfiguration.getPacketReplyTimeout());
        Log.i("MultiUserChat", "会议室【"+roomsName+"】加入成功........");       
    } catch (Exception e) {
        Log.i("MultiUserChat", "会议室【"+roomsName+"】加入失败........");
        muc = null;
    }
    return muc;
}

class MyMessageListeners implements MessageListener {
	 
	@Override
	public void processMessage(Chat chat, Message message) {
		 // Converts an incoming chat message body and appends it to the adapter as a received
		 // message.
		 ColleagueItemBean item = new ColleagueItemBean();
		 item.body = ParseMsgUtil.convertToMsg(message.getBody(),context);
		 item.isComMeg = false;
		 adapter.addChatMsgEntity(item);
		 System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
		 item.body="接收:"+message.getBody();
  
		 Log.e("From: {0}, To: {1}, Type: {2}, Sub: {3}", message.getFrom()+message
				 .getTo() + message.getType()+message.toXML());
	}
 
}

/**
 * Takes the already tagged image text and applies the same offline check as text sends. It appends
 * the item to the adapter, clears the input and sends the text to the room, showing a toast if the
 * send throws.
 */
public void sendImage(String image)
{
	if(XmppTool.getOldConnection()==null||!Config.LOGIN)
	{
		Toast.makeText(this, "你已离线,请检查网络!", Toast.LENGTH_LONG).show();
		return;
	}
	ColleagueItemBean item = new ColleagueItemBean();
	System.out.println("edit="+ edit.getEditableText());
	item.body = image;
	System.out.println("edit="+ edit.getEditableText());
	item.isComMeg = true;
	item.fromJID = Config.USERID+"@"+XmppTool.getOldConnection().getServiceName();
	adapter.addChatMsgEntity(item);
	edit.setText("");
	try {
		muc.sendMessage(image+"");
	} catch (Exception e) {
		e.printStackTrace();
		Toast.makeText(this, "你已离线,请检查网络!", Toast.LENGTH_LONG).show();
	}
	System.out.println("msg="+item.body);
}
/**
 * Fetches one page of the project's messages from HttpPara, passing the adapter's top time as the
 * cursor. The result is then applied on the main thread.
 */
class PullProjectTask extends AsyncTask<Void, Void, List<ColleagueItemBean>>{
	@Override
	protected List<ColleagueItemBean> doInBackground(Void... params) {
		List<ColleagueItemBean> list = HttpPara.HttpProjectItem(username,adapter.getTopTime(),ProjectItemActivity.this);
		System.out.println("colleague="+JsonUtil.toJSON(list));
		return list;
	}
	
	@Override
	protected void onPostExecute(List<ColleagueItemBean> result) {
		super.onPostExecute(result);
		LoadDialog.getInstance().cancelDialog();
		Log.e("小小线程", "main");
		// A null result, such as a failed request, ends paging in the same way as an empty page.
		if(result == null)
		{
			listboo = false;
		}else
		{
			if(result.size()>0)
			{
				// The new rows go above the current ones. The selection is shifted by their count
				// and keeps the same pixel offset, so the view stays on what was on screen. For
				// example, with position 0 at top -5 and 20 new rows, the selection moves to
				// position 20 at top -5.
				adapter.addList(result);
				View v = list.getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();
				list.setSelectionFromTop(list.getFirstVisiblePosition()+result.size(), top);
				// A page of 20 or more may have more behind it. A shorter page means the history
				// is exhausted and the header switches to its end text.
				if(result.size()>=20)listboo = true;
				else{
					listboo = false;
				}
			}else{
				listboo = false;
			}
		}
		SetFoot(listboo);
	}
	
}
/**
 * Keeps listboo and the header in step. A true value shows the spinner and loading text, and a
 * false value hides the spinner and shows the no-more text.
 */
public void SetFoot(boolean boo)
{
	listboo = boo;
	if(boo)
	{
		progressbar.setVisibility(View.VISIBLE);
		foottext.setText("正在加载");
	}else
	{
		progressbar.setVisibility(View.GONE);
		foottext.setText("没有更多");
	}
}
@Override
protected void onPause() {
	super.onPause();
	System.out.println("aaaaaaaaaaa");
	ProjectManager manager = new ProjectManager(context);
	// When the adapter has no message, nothing is written or broadcast.
	ColleagueItemBean bean = adapter.getBottom();
	if(bean!=null)
	{
		boolean boo = false;
		// The length check keeps both substring ranges in bounds. A body wrapped in image tags is
		// stored in the summary as a picture placeholder instead of the full image text.
		if(bean.body.length()>13&&bean.body.substring(0,7).equals("<image>")
				&&bean.body.subSequence(bean.body.length()-8, bean.body.length()).equals("</image>"))
		{
			boo = true;
		}
		// Records the newest message as the project's last entry, passing 0 as the extra argument.
		manager.updateAdd(bean.tousername, boo?"<图片>":bean.body, bean.sentDate, bean.username,0);
		Intent intent = new Intent();
		intent.setAction(Config.MSG_PROJECT_MI);
		// The broadcast is restricted to this app's own package. The same intent is also sent
		// locally, so receivers registered on either channel see the latest message under
		// Config.MSG_PROJECT_MI.
		intent.setPackage(context.getPackageName());
		Bundle bun = new Bundle();
		bun.putSerializable(Config.MSG_PROJECT_MI, bean);
		intent.putExtras(bun);
		context.sendBroadcast(intent);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}

}
