/*
 * Runs a one-to-one chat screen with the contact whose id arrives in the "socket" intent extra.
 * Older history comes from HttpPara in pages through PullTask, started once from init() and again
 * whenever the list is scrolled to its top header row; each page is put ahead of the current lines
 * without moving what the user sees. Outgoing text and images become ColleagueItemBean lines that
 * are shown at once with progressBar 1, stored through MsgManager, then sent as XMPP chat messages
 * on XmppTool's connection. A MSG_SEND local broadcast carrying "toJID+sentDate" clears that flag
 * through MsgSendTask. MSG broadcasts add lines from this contact, and on pause the newest line
 * becomes the contact's summary.
 */
package com.welvelix.android.user.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelix.android.user.adapter.ColleagueItemAdapter;
import com.welvelix.android.user.bar.OriginalBarBackActivity;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.bean.TcpSayBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.core.MyApplication;
import com.welvelix.android.user.database.ColleagueManager;
import com.welvelix.android.user.database.MsgManager;
import com.welvelix.android.user.http.HttpPara;
import com.welvelix.android.user.imgdown.LoadImage;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.uictrlm.ParseMsgUtil;
import com.welvelix.android.user.uictrls.FaceRelativeLayout;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.BitmapStringUtil;
import com.welvelix.android.user.util.ImageCompressUtil;
import com.welvelix.android.user.util.JsonUtil;
import com.welvelix.android.user.util.StringEmojiUtil;
import com.welvelix.android.user.util.UriUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

import prironor.ht.pehub.R;

public class ColleagueItemActivity extends OriginalBarBackActivity implements View.OnClickListener{
	
	/**
	 * Created in onCreate, or on a LOAD broadcast, only when XmppTool has a connection; if it is
	 * still null when a send task runs, sendMessage throws inside the try and the task returns 0.
	 */
	private Chat chat;
	private ColleagueItemAdapter adapter;
	private ListView list;
	
	private TextView foottext;
	private ProgressBar progressbar;

	
	private EditText edit;
	List<TcpSayBean> listBean=new ArrayList<TcpSayBean>();
	private Context context; 
	private GestureDetector detector;
	private ImageView right;
	private TextView name;
	private TextView onoffline;
	private TextView exit;
	private Button send;
	private View listBottom;
	/**
	 * The send tasks write outgoing lines through this instance.
	 */
	MsgManager manager;
	private MsgManager msgmanager;
	
	/**
	 * True while the receiver is not registered; RegReceiver and UnRegReceiver flip it, so each
	 * call acts only once per register/unregister pair.
	 */
	boolean isReceiver=true;
	private FaceRelativeLayout layout;
	private View view;
	
    /**
     * Contact id used as the local part of the chat JID, as the filter for incoming lines, as the
     * history query key and as the ColleagueManager key in onPause.
     */
    private String nameStr="";
    private String title;

    /**
     * Path of the last image picked in onActivityResult.
     */
    private String fileStr="";
    private String img="";
    // whether pulling older messages is allowed
    private boolean listboo=true;
    
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advice_socket);
		if(Config.USERID==null||Config.USERID.length()<1){
			// loaded before init() starts PullTask, which asks for the history with it
			new UserTask().doInBackground();
		}
		manager=new MsgManager(this);
		context=this;
		msgmanager=new MsgManager(context);
		 nameStr=getIntent().getStringExtra("socket");
		 title=getIntent().getStringExtra("socket_name");
		 img=getIntent().getStringExtra("socket_img");
		 System.out.println("img==========="+img);
		
		init();
		RegReceiver();
		// Without a connection no chat is made here; the LOAD branch of the receiver makes it
		// later.
		if(XmppTool.getOldConnection()!=null){
			  ChatManager cm = XmppTool.getOldConnection().getChatManager();  
		       name.setText((title!=null&&title.length()>0)?title:nameStr);
       
                 // This JID uses Config.Server, while the send tasks build toJID from the
                 // connection's service name.
                 chat = cm.createChat(nameStr+"@"+Config.Server, new MyMessageListeners());
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	       
	}

	private void init(){
		view = findViewById(R.id.ll_facechoose);
		right=(ImageView)findViewById(R.id.socket_img);
		right.setOnClickListener(this);
		name=(TextView)findViewById(R.id.socket_name);
		onoffline=(TextView)findViewById(R.id.socket_onoffline);
		exit=(TextView)findViewById(R.id.socket_exit);
		exit.setOnClickListener(this);
		layout=(FaceRelativeLayout)findViewById(R.id.FaceRelativeLayout);
		
		//用来加载更多
		listBottom=LayoutInflater.from(this).inflate(R.layout.listview_bottom, null);
		foottext=(TextView)listBottom.findViewById(R.id.bottom_text);
		progressbar=(ProgressBar)listBottom.findViewById(R.id.bottom_progress);
		
		list=(ListView)findViewById(R.id.socket_list);
		// The load-more row is a header, so list position 0 is that row; this is why PullTask
		// starts when position 0 is first visible and why onPostExecute shifts the anchor by one.
		list.addHeaderView(listBottom);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.e("aa", "scroo"+view.getFirstVisiblePosition());
				
				// Clearing listboo before starting the task keeps further scroll-state changes
				// from starting a second PullTask until onPostExecute sets it again.
				if(view.getFirstVisiblePosition()==0&&listboo){
					listboo=false;
					Log.e("下拉刷新", "拉了");
					new PullTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
				
				// When hideFaceView() reports false, KeyBoardUtil.ShowBoard is called; the more
				// panel is hidden either way, and returning false leaves the touch to the list so
				// it still scrolls.
				if(!layout.hideFaceView()){
					KeyBoardUtil.ShowBoard(ColleagueItemActivity.this);
					
				}
				layout.hideMoreView();
				
			
				return false;
			}
		});
		edit=(EditText)findViewById(R.id.socket_edit);
		send=(Button)findViewById(R.id.btn_send);
		send.setOnClickListener(this);
		
		adapter=new ColleagueItemAdapter(this);
		list.setAdapter(adapter);
		adapter.setUserimg(img);
		// Blocks the scroll listener from starting another PullTask while the first page loads.
		listboo=false;
		
		new PullTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The tag carries the same key that is handed to LoadImage for the contact picture.
		right.setTag("-1$$"+nameStr);
		LoadImage.getInstance().addTask("-1$$"+nameStr, right);
		LoadImage.getInstance().doTask();
	}

	@Override
	public void onClick(View v) {
		
		System.out.println("tue="+(v.getId()!=R.id.socket_edit));
		switch (v.getId()) {
		//返回
		case R.id.socket_exit:
			finish();
			overridePendingTransition(R.anim.product_back_enter, R.anim.product_back_exit);
			break;
		//个人信息
		case R.id.socket_img:
			Intent it=new Intent(this,ColleagueUserActivity.class);
			it.putExtra("user", nameStr);
			
			startActivity(it);
			break;
		case R.id.btn_send:
			// An empty input sends nothing.
			if(edit.getText().length()>0){
				new SendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Fetches one page of history for Config.USERID and nameStr, using adapter.getTopTime() as the
	 * point to page from; a page of 20 or more lines keeps paging open.
	 */
	class PullTask extends AsyncTask<Void, Void, List<ColleagueItemBean>>{
		@Override
		protected List<ColleagueItemBean> doInBackground(Void... params) {
			List<ColleagueItemBean> list=HttpPara.HttpColleagueItem(Config.USERID,nameStr, adapter.getTopTime());
			System.out.println("colleague="+JsonUtil.toJSON(list));
			return list;
		}

		@Override
		protected void onPostExecute(List<ColleagueItemBean> result) {
			super.onPostExecute(result);
			LoadDialog.getInstance().cancelDialog();
			Log.e("小小线程", "main");
			// A null result and an empty page both close paging, and SetFoot then shows "没有更多".
			if(result==null){
				listboo=false;
				
			}else if(result.size()>0){
				adapter.addList(result);
				// Keeps the row the user is looking at in the same place. Example: the header is
				// child 0 with top -30 and height 60, and 20 lines arrive; pos becomes 1 and top
				// becomes 30, so setSelectionFromTop(21, 30) puts the old first line, now at
				// position 21, back at 30 px.
				int top; 
				int pos;
	               View v = list.getChildAt(0); 
	               top = (v == null) ? 0 : v.getTop(); 
	               pos=list.getFirstVisiblePosition();
	               if(list.getFirstVisiblePosition()==0){
	            	   top+=listBottom.getHeight();
	            	   pos++;
	               }
	              
	               list.setSelectionFromTop(result.size()+pos, top);
	               if(result.size()>=20){
					listboo=true;
	               }else{
	            	   listboo=false;
	            	   }
			}else{
				listboo=false;
			}
			
			// SetFoot writes listboo again and switches the header between spinner and end text.
			SetFoot(listboo);
		}
		
	}
	
	/**
	 * Listens on LocalBroadcastManager for new lines (MSG), send acknowledgements (MSG_SEND) and
	 * connection readiness (LOAD).
	 */
	void RegReceiver(){
		IntentFilter filter=new IntentFilter();
		filter.addAction(Config.MSG);
		filter.addAction(Config.MSG_SEND);
		filter.addAction(Config.LOAD);
		if(isReceiver){
			Log.e("AdviceSocket", "注册广播");
			LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
			isReceiver=false;
		}
	}
	void UnRegReceiver(){
		if(!isReceiver){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
			isReceiver=true;
		}
	}
	
	 /**
	  * Only logs packets; incoming lines reach the list through the Config.MSG broadcast instead.
	  */
	 class MyMessageListeners implements MessageListener {

			@Override
			public void processMessage(Chat chat, final Message message) {
				System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
	           Log.e("From: {0}, To: {1}, Type: {2}, Sub: {3}",  message.getFrom()+message.getTo()+message.getType()+message.toXML());
				
			
			}
			
		}
	
	/**
	 * LocalBroadcastManager delivers on the main thread, so the adapter and list can be touched
	 * here directly.
	 */
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			System.out.println("action="+action+"aaaa="+intent.getAction());
			  if (action.equals(Config.LOAD)) {
				  
			       if(XmppTool.getOldConnection()!=null){
			    	    ChatManager cm = XmppTool.getOldConnection().getChatManager();  
				       name.setText((title!=null&&title.length()>0)?title:nameStr);
	       
		                 chat = cm.createChat(nameStr+"@"+Config.Server, new MyMessageListeners());
			       }
			}else if(action.equals(Config.MSG)){
				System.out.println("aaamsg="+intent.getSerializableExtra(Config.MSG));
				ColleagueItemBean bean=(ColleagueItemBean) intent.getSerializableExtra(Config.MSG);
				bean.img=img;
				// Compares the part of fromJID before "@" with nameStr, e.g. "bob@host" gives
				// "bob"; a fromJID without "@" makes indexOf return -1 and subSequence throw.
				if(nameStr.equals(bean.fromJID.subSequence(0, bean.fromJID.indexOf("@")))){
					adapter.addChatMsgEntity(bean);
					 // Scrolls to the end only if the last row was already visible. Example: after
					 // the add there are 30 rows; last visible position 29 scrolls, 20 leaves the
					 // reader where they are.
					 if(list.getLastVisiblePosition()>=adapter.getCount()-1){
						
						 list.setSelection(adapter.getCount());
					 }
				}
			}else if(action.equals(Config.MSG_SEND)){
				// The id equals the packet ID that SendTask and SendImgTask set, toJID followed by
				// sentDate.
				final String sendId=intent.getStringExtra(Config.MSG_SEND+"sendId");
				// after the UI thread's pending work: a local broadcast sent from another thread can
				// come before the send task's add of the line it answers
				list.post(new Runnable() {
					@Override
					public void run() {
						new MsgSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,sendId);
					}
				});
			}
			
		}
	};
	/**
	 * Finds the line whose toJID+sentDate equals the id, ignoring case, e.g. "bob@host" and 12345
	 * give "bob@host12345". The search runs from the newest line down. A match sets progressBar to
	 * 0 and returns 0, which is the only result that refreshes the list; no match or a null id
	 * returns 1.
	 */
	class MsgSendTask extends AsyncTask<String, Object, Integer>{
		@Override
		protected Integer doInBackground(String... params) {
			List<ColleagueItemBean> list=adapter.getList();
			if(list==null||params[0]==null){
				return 1;
			}
			for (int i =list.size()-1; i>=0;i--) {
			
				ColleagueItemBean bean=list.get(i);
				if(params[0].equalsIgnoreCase(bean.toJID+bean.sentDate)){
					bean.progressBar=0;
					return 0;
				}
			}
			
			return 1;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result==0){
			adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	/**
	 * Reads the input box, adds the line to the adapter, clears the box through publishProgress,
	 * stores the line, then sends it. Returns 1 on a send and 0 when offline or when sending
	 * throws, which shows the offline toast; the line stays in the list with progressBar 1 in that
	 * case.
	 */
	class SendTask extends AsyncTask<Void, Object, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			Integer result=0;
			if(XmppTool.getOldConnection()!=null&&Config.LOGIN){
				ColleagueItemBean bean = new ColleagueItemBean();
				// The text is read here, before publishProgress clears the box on the main thread,
				// so this order must stay; the body starts with a space.
				bean.body = " "+ParseMsgUtil.convertToMsg(edit.getEditableText(),context);
				bean.isComMeg = true;
				bean.fromJID = Config.USERID+"@"+XmppTool.getOldConnection().getServiceName();
				bean.username = Config.USERID;
				bean.tousername=nameStr;
				bean.toJID = nameStr+"@"+XmppTool.getOldConnection().getServiceName();
				bean.sentDate = new Date().getTime();
				bean.img=Config.USERIMG;
				bean.progressBar=1;
				 
				adapter.addChatMsgEntity(bean);
				
				publishProgress(1);
				
				manager.writeOne(bean);
				
				
				// The stored body and the sent body differ: only the copy sent out passes through
				// getMsgTo.
				String msg=StringEmojiUtil.getInstall().getMsgTo(bean.body,context);
				
				try {
						Message message=new Message();
						 message.setFrom(bean.fromJID);
				          message.setTo(bean.toJID);
				          
				         message.setBody(msg+"");
				        // This ID is what a later MSG_SEND broadcast carries back to mark the line
				        // as sent.
				        message.setPacketID(bean.toJID+bean.sentDate);
				        
				         message.setType(Message.Type.chat);
				         
				         
				        chat.sendMessage(message);
				        
					
				} catch (Exception e) {
					System.out.println("e1="+e.getMessage());
					return 0;
				}
				System.out.println("msg="+bean.body);
				result=1;
			}else{
				result=0;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result==0){
				Toast.makeText(ColleagueItemActivity.this, "你已离线,请检查网络!", Toast.LENGTH_LONG).show();
			}else if(result==1){
				
			}
		}
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			switch ((Integer) values[0]) {
			case 1:
				edit.setText("");
				adapter.notifyDataSetChanged();
				list.setSelection(adapter.getCount());
				break;

			default:
				break;
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("aaa", "destroy");
		UnRegReceiver();
	}
	/**
	 * On RESULT_OK, request code 1 takes the picture from the layout's stored Uri, and only when
	 * external storage is mounted; any other code takes the Uri from the returned intent. That
	 * image is scaled to 500x500, compressed by quality with 300, and sent wrapped in
	 * <image>...</image>.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 if(resultCode==RESULT_OK) {
	            if(requestCode==1) {
	                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	                    setImageBitmap();
	                }
	            } else {
	                Uri uri=data.getData();
	                String img_path=UriUtil.getPath(context, uri);
	                fileStr=img_path;
	                Bitmap m_bitmap = ImageCompressUtil.compressBySize(img_path, 500, 500);
	                m_bitmap=ImageCompressUtil.compressByQuality(m_bitmap, 300);
	                sendImage("<image>"+BitmapStringUtil.bitmaptoString(m_bitmap)+"</image>");
	            }
	        }
	}
	
	
	/**
	 * Same flow as SendTask, but the body is the given string unchanged, with no leading space and
	 * no conversion of the input box; the input box is still cleared.
	 */
	class SendImgTask extends AsyncTask<String, Object, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			
			
			Integer result=0;
			if(XmppTool.getOldConnection()!=null&&Config.LOGIN){
				ColleagueItemBean bean = new ColleagueItemBean();
				bean.body = params[0];
				bean.isComMeg = true;
				bean.fromJID = Config.USERID+"@"+XmppTool.getOldConnection().getServiceName();
				bean.username = Config.USERID;
				bean.tousername=nameStr;
				bean.toJID = nameStr+"@"+XmppTool.getOldConnection().getServiceName();
				bean.sentDate = new Date().getTime();
				bean.img=Config.USERIMG;
				bean.progressBar=1;
				 
				adapter.addChatMsgEntity(bean);
				
				publishProgress(1);
				
				manager.writeOne(bean);
				
				
				String msg=StringEmojiUtil.getInstall().getMsgTo(bean.body,context);
				
				try {
						Message message=new Message();
						 message.setFrom(bean.fromJID);
				          message.setTo(bean.toJID);
				          
				         message.setBody(msg+"");
				        message.setPacketID(bean.toJID+bean.sentDate);
				        
				         message.setType(Message.Type.chat);
				         
				         
				        chat.sendMessage(message);
				        
					
				} catch (Exception e) {
					System.out.println("e1="+e.getMessage());
					return 0;
				}
				System.out.println("msg="+bean.body);
				result=1;
			}else{
				result=0;
			}
			return result;
		
			
			
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result==0){
				Toast.makeText(ColleagueItemActivity.this, "你已离线,请检查网络!", Toast.LENGTH_LONG).show();
			}else if(result==1){
				
			}
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			switch ((Integer) values[0]) {
			case 1:
				edit.setText("");
				adapter.notifyDataSetChanged();
				list.setSelection(adapter.getCount());
				break;

			default:
				break;
			}
		}
		
	}
	
	/**
	 * Entry point for both image paths in onActivityResult; sending runs on the thread pool.
	 */
	public void sendImage(String msgImg) {
		new SendImgTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msgImg);
	}
	
	/**
	 * Sets listboo and shows either the spinner with "正在加载" or "没有更多".
	 */
	public void SetFoot(boolean boo){
		
		listboo=boo;
		if(boo){
			progressbar.setVisibility(View.VISIBLE);
			foottext.setText("正在加载");
		}else{
			progressbar.setVisibility(View.GONE);
			foottext.setText("没有更多");
		}
	}
	/**
	 * Reads the logged-in user id from the Config.page preferences, keeping the current
	 * Config.USERID when the key is absent.
	 */
	class UserTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(Config.page, MyApplication.getInstance().MODE_PRIVATE);
	        Config.USERID=sp.getString(Config.LOGIN_USER, Config.USERID);
			return  null;
		}
		
	}


	
	/**
	 * Saves the newest line as the contact's summary with a count of 0 and broadcasts it as
	 * MSG_MI, both app-wide and through LocalBroadcastManager.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("aaaaaaaaaaa");
		ColleagueManager cmanager=new ColleagueManager(context);
		ColleagueItemBean bean=adapter.getBottom();
		if(bean!=null){
			boolean boo=false;
			// A body longer than 13 chars that starts with "<image>" (7 chars) and ends with
			// "</image>" (8 chars) is summed up as "<图片>"; e.g. "<image>AB</image>" has 17 chars
			// and matches.
			if(bean.body.length()>13&&bean.body.substring(0, 7).equals("<image>")&&bean.body.subSequence(bean.body.length()-8, bean.body.length()).equals("</image>")){
				boo=true;
			}
			cmanager.updateAdd(nameStr, (boo?"<图片>":bean.body),bean.sentDate,0);
			
			Intent intent = new Intent();
			intent.setAction(Config.MSG_MI);
			Bundle bundle = new Bundle();
			bundle.putSerializable(Config.MSG_MI, bean);
			intent.putExtras(bundle);
			context.sendBroadcast(intent);
		 LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			
		}
	}
	
	 /**
	  * Sends the image at the layout's stored Uri only when that Uri is non-empty; it is scaled to
	  * 500x500 with no quality step, then layout.setUri() is called.
	  */
	 public void setImageBitmap() {
	        if(layout.getUri()!=null&&layout.getUri().toString().length()>0) {
	            String img_path=UriUtil.getPath(this,layout.getUri());
	            Bitmap m_bitmap = ImageCompressUtil.compressBySize(img_path, 500, 500);
	            sendImage("<image>"+BitmapStringUtil.bitmaptoString(m_bitmap)+"</image>");
	            layout.setUri();
	        }


	    }
	 /**
	  * Sets or clears only the translucent status bar bit, leaving the other window flags
	  * unchanged; the flag needs API 19.
	  */
	 @TargetApi(Build.VERSION_CODES.KITKAT)
	 private void setTranslucentStatus(boolean on) {
	     Window win = getWindow();
	     WindowManager.LayoutParams winParams = win.getAttributes();
	     final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
	     if (on) {
	         winParams.flags |= bits;
	     } else {
	         winParams.flags &= ~bits;
	     }
	     win.setAttributes(winParams);
	 }
}
