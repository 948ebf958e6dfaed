/*
 * Shows one project's group chat and keeps it in step with an XMPP multi-user chat room. The room
 * is joined once per project and cached with its packet listener in Config's shared maps, so later
 * instances reuse it. Older messages come page by page over HTTP when the list is scrolled to its
 * top. Text and images are added to the adapter, stored locally and then sent to the room. Local
 * broadcasts deliver incoming messages, send receipts and reconnect events. onCreateView must run
 * first, because onActivityCreated reads the intent extras and then calls init, which looks up its
 * widgets in the inflated view.
 */
package com.welvelix.android.user.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelix.android.user.adapter.ProjectItemAdapter;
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

/**
 * The hosting Activity's intent supplies the room through the extras "projectname", "projectjid"
 * and "project_time". The adapter's list is reached from both the UI thread and the background
 * tasks below.
 */
public final class ProjectOneFragment extends Fragment implements View.OnClickListener {

    List<ColleagueItemBean> listBean = new ArrayList<ColleagueItemBean>();
    private TextView onoffline;
    private EditText edit;
    private Button send;
    private ListView list;
    private ProjectItemAdapter adapter;
    private View listBottom;
    private TextView foottext;
    private ProgressBar progressbar;
    /**
     * True while broadcastReceiver is not registered; RegReceiver and UnRegReceiver flip it so
     * neither runs twice in a row.
     */
    boolean isReceiver = true;
    // 聊天室
    private MultiUserChat muc;
    private ChatPacketListener chatListener;
    private String nameStr = "";
    private FaceRelativeLayout layout;
    /**
     * Gate for loading an older page: it is cleared before a load starts and set again only when a
     * full page of 20 or more rows arrives, so scrolling cannot start overlapping loads.
     */
    private boolean listboo = true;
    private GestureDetector detector;
    /**
     * Set to username + Config.ServerProject in onActivityCreated; it is needed again by the
     * CONNECT branch of the receiver to rejoin.
     */
    private String roomJid;
    private ProjectManager manager;
    private MsgProjectManager pmanager;
    private String username;
    /**
     * Epoch milliseconds from the "project_time" extra, 0 when absent; passed to joinMultiUserChat
     * as the start of the room history.
     */
    private long roomtime;
    private String roomName;
    private View view;
    private Context context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.project_one,null);
        return  view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        pmanager = new MsgProjectManager(getActivity());
        manager = new ProjectManager(getActivity());
         // All three extras must be read before init, because init starts the first
         // PullProjectTask, which queries by username.
         roomName = getActivity().getIntent().getStringExtra("projectname");
         username = getActivity().getIntent().getStringExtra("projectjid");
         roomtime = getActivity().getIntent().getLongExtra("project_time",0);
        init();
        // Registered after init so that adapter and list already exist when the first broadcast is
        // handled.
        RegReceiver();
        roomJid = username + Config.ServerProject;
        // A room already joined for this project is reused as is, so a second message listener is
        // never added to it.
        if (Config.projectMap.containsKey(username)) {
            muc = Config.projectMap.get(username);
        } else {
            // muc.join waits for the server's answer, up to Smack's packet reply timeout, on the
            // calling thread.
            muc = joinMultiUserChat(Config.USERID, roomJid, "",roomtime);
            System.out.println("num"+muc+" aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
            // On null nothing is cached, so a later Config.CONNECT broadcast tries the join again.
            if (muc != null) {
                chatListener = new ChatPacketListener(muc, getActivity());
                muc.addMessageListener(chatListener);
                Config.projectMap.put(username, muc);
                Config.projectMapChat.put(username, chatListener);
            }
        }
    }

    // 初始化控件
    private void init() {
        onoffline = (TextView) view.findViewById(R.id.socket_onoffline);
        // Although named like a footer, this view is added as the list header and shows the
        // loading state of older pages.
        listBottom = LayoutInflater.from(getActivity()).inflate(R.layout.listview_bottom, null);
        foottext = (TextView) listBottom.findViewById(R.id.bottom_text);
        progressbar = (ProgressBar) listBottom.findViewById(R.id.bottom_progress);
        layout = (FaceRelativeLayout) view.findViewById(R.id.FaceRelativeLayout);
        list = (ListView) view.findViewById(R.id.socket_list);
        System.out.println("list=="+(list==null) +" listbottom=="+(listBottom==null));
        // The header takes list position 0, so adapter row i appears at list position i + 1;
        // PullProjectTask and the receiver's scroll check count on this offset.
        list.addHeaderView(listBottom);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.e("aa", "scroo" + view.getFirstVisiblePosition());
                // Fires when the scroll state changes while the header row is the first visible
                // one. listboo is cleared before the task starts, so further scroll events are
                // ignored until PullProjectTask's onPostExecute sets it again through SetFoot.
                if (view.getFirstVisiblePosition() == 0 && listboo) {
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
                if (!layout.hideFaceView()) {
                    KeyBoardUtil.ShowBoard(getActivity());
                }
                layout.hideMoreView();
                // Returning false leaves the touch to the ListView, so scrolling still works after
                // the panels are hidden.
                return false;
            }
        });
        edit = (EditText) view.findViewById(R.id.socket_edit);
        edit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (edit.length() > 0) {
                        DateTimeUtil.getStringCurrent();
                        ColleagueItemBean bean = new ColleagueItemBean();
                        bean.body = ParseMsgUtil.convertToMsg(edit.getEditableText(), context);
                    }

                }

                // Returning false lets the EditText handle Enter as well.
                return false;
            }
        });
        send = (Button) view.findViewById(R.id.btn_send);
        send.setOnClickListener(this);
        adapter = new ProjectItemAdapter(getActivity(), list);
        list.setAdapter(adapter);
        // Cleared before the first load so that a scroll during it cannot start a second
        // PullProjectTask.
        listboo = false;
        new PullProjectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                // An empty input starts no task; SendTask reads the text itself.
                if (edit.getText().length() > 0) {
                    new SendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
        }
    }

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            System.out.println("action=" + action + "aaaa=" + intent.getAction());
            // Incoming room messages arrive here as a serialized ColleagueItemBean.
            if (action.equals(Config.MSG_PROJECT)) {
                System.out.println("aaamsg="+intent.getSerializableExtra(Config.MSG_PROJECT));
                ColleagueItemBean bean = (ColleagueItemBean) intent.getSerializableExtra(Config.MSG_PROJECT);

                Log.e("群聊接受", "群聊接收：" + JsonUtil.toJSON(bean));
                System.out.println("1111111usernaem="+username+" tousername="+bean.tousername);
                // Only messages for this fragment's project are shown; other projects' broadcasts
                // are dropped.
                if(username.equals(bean.tousername)){
                    adapter.addChatMsgEntity(bean);
                    adapter.notifyDataSetChanged();
                    // Auto-scrolls only when the reader was already at the end. For example, with
                    // 10 rows before the add, the old last row sits at list position 10 (after the
                    // header); the count is now 11, so a last visible position of 10 or more jumps
                    // to position 11, the new row.
                    if (list.getLastVisiblePosition() >= adapter.getCount() - 1) {
                        list.setSelection(adapter.getCount());
                    }
                }

            } else if (action.equals(Config.MSG_PROJECT_SEND)) {
                // The receipt's extras are keyed by the action string followed by a suffix.
                String tousername = intent.getStringExtra(Config.MSG_PROJECT_SEND + "tousername");
                final String sendId = intent.getStringExtra(Config.MSG_PROJECT_SEND + "sendId");
                Log.e("群聊回执", "群聊回执：username=" + username + " sendId=" + sendId);
                // sendId is the packet id SendTask and SendImgTask gave the message, toJID
                // followed by sentDate, and ProjectSendTask looks it up by that value.
                if (tousername != null && sendId != null && tousername.equals(username)) {
                    // after the UI thread's pending work: a local broadcast sent from another thread can
                    // come before the send task's add of the line it answers
                    list.post(new Runnable() {
                        @Override
                        public void run() {
                            new ProjectSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sendId);
                        }
                    });
                }
            } else if (action.equals(Config.CONNECT)) {
                // On reconnect the room is joined again unless Config.projectMap already holds it,
                // using the same steps as onActivityCreated.
                if (Config.projectMap.containsKey(username)) {
                    muc = Config.projectMap.get(username);
                } else {
                    muc = joinMultiUserChat(Config.USERID, roomJid, "",roomtime);
                    System.out.println("num"+muc+" aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                    if (muc != null) {
                        chatListener = new ChatPacketListener(muc, getActivity());
                        muc.addMessageListener(chatListener);
                        Config.projectMap.put(username, muc);
                        Config.projectMapChat.put(username, chatListener);
                    }
                }
            }
        }
    };

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app process reach the
     * receiver.
     */
    void RegReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Config.MSG_PROJECT);
        filter.addAction(Config.MSG_PROJECT_SEND);
        filter.addAction(Config.CONNECT);
        if (isReceiver) {
            Log.e("AdviceSocket", "注册广播");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
            isReceiver = false;
        }
    }

    void UnRegReceiver() {
        if (!isReceiver) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
            isReceiver = true;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("aaa", "destroy");
        // The receiver stays registered until onDestroy, so messages and receipts are still
        // handled while the fragment is paused or stopped.
        UnRegReceiver();
    }


    /**
     * 加入会议室
     *
     * @param user     登陆帐号
     * @param roomsName 会议室
     * @param password 密码
     * @param time     历史消息起始时间，0 表示当前时间
     * @return 加入失败或未连接时为 null
     */
    public MultiUserChat joinMultiUserChat(String user, String roomsName, String password,long time) {
        // Returns null at once when no connection exists, so callers need to handle a null room.
        if(XmppTool.getOldConnection()==null)
            return null;
        try {
            // 使用XMPPConnection创建一个MultiUserChat窗口
            MultiUserChat muc = new MultiUserChat(XmppTool.getOldConnection(), roomsName);
            DiscussionHistory history = new DiscussionHistory();
            // A time of 0 asks for history since now, so no earlier messages are replayed. Any
            // other value is read as epoch milliseconds.
            history.setSince(time==0?new Date():new Date(time));
            // 用户加入聊天室
            muc.join(user, password, history, SmackConfiguration.getPacketReplyTimeout());
            Log.i("MultiUserChat", "会议室【" + roomsName + "】加入成功........");
            return muc;
        } catch (Exception e) {
            // Every exception from creating or joining ends here, and the method returns null.
            Log.i("MultiUserChat", "会议室【" + roomsName + "】加入失败........");
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            Uri uri;
            String img_path;
            // Request code 1 carries a camera result with the thumbnail bitmap in the "data"
            // extra; every other OK result is read as a picked image Uri.
            if (requestCode == 1) // 拍摄照片
            {
                // 确保扩展存储可用并且可以进行写操作
                String state = Environment.getExternalStorageState();
                // Without mounted external storage the method returns before sending, so the photo
                // is neither sent nor saved.
                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    return;
                }
                // 获取拍摄的图片
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");

                //上传
                sendImage("<image>" + BitmapStringUtil.bitmaptoString(bitmap) + "</image>");

                String imgName = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
                        + ".jpg";
                File vFile = new File("/sdcard/myImage/");
                if (!vFile.exists()) {
                    vFile.mkdirs();
                }
                // fileStr keeps the path of the latest saved or picked image.
                fileStr = "/sdcard/myImage/" + imgName;
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(fileStr);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    // flush and close run in finally, so the stream is released even when compress
                    // fails.
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                uri = data.getData();
                // The Uri is resolved to a file path and scaled through compressBySize with 500 by
                // 500 before it is wrapped in tags and sent.
                img_path = UriUtil.getPath(context, uri);
                fileStr = img_path;
                Bitmap temphead = ImageCompressUtil.compressBySize(img_path, 500, 500);
                sendImage("<image>" + BitmapStringUtil.bitmaptoString(temphead) + "</image>");
            }
        }
    }
    private String fileStr = "";


    /**
     * Stores the paging gate and updates the header: true shows the spinner and "正在加载" (loading),
     * false hides it and shows "没有更多" (no more).
     */
    public void SetFoot(boolean boo) {
        listboo = boo;

        if (boo) {
            progressbar.setVisibility(View.VISIBLE);
            foottext.setText("正在加载");
        } else {
            progressbar.setVisibility(View.GONE);
            foottext.setText("没有更多");
        }
    }

    //发图片
    public void sendImage(String msgImg) {
        new SendImgTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msgImg);
    }


    @Override
    public void onPause() {
        super.onPause();
        System.out.println("aaaaaaaaaaa");
        ProjectManager manager = new ProjectManager(context);
        // The newest row is written into the project list as its last message, so the list can
        // show the latest text when the user leaves.
        ColleagueItemBean bean = adapter.getBottom();
        if (bean != null) {
            boolean boo = false;
            // A body that starts with "<image>" and ends with "</image>" is stored as the "<图片>"
            // placeholder instead of the encoded data. For example, "<image>abc</image>" (18
            // chars) passes the length check, and both tags match.
            if (bean.body.length() > 13) {
                if (bean.body.substring(0, 7).equals("<image>") && bean.body.subSequence(bean.body.length() - 8, bean.body.length()).equals("</image>")) {
                    boo = true;
                }
            }
            manager.updateAdd(bean.tousername, boo ? "<图片>" : bean.body, bean.sentDate, bean.username, 0);
            Intent intentupdate = new Intent();
            intentupdate.setAction(Config.MSG_PROJECT_MI);
            Bundle bundleupdate = new Bundle();
            bundleupdate.putSerializable(Config.MSG_PROJECT_MI, bean);
            intentupdate.putExtras(bundleupdate);
            // The same intent is sent both as a global and as a local broadcast, so receivers
            // registered either way get the update.
            context.sendBroadcast(intentupdate);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentupdate);
        }
    }


    //选图片
    public void setImageBitmap() {
        // Returns when the fragment is detached or the layout holds no picked Uri.
        if (getActivity() == null || layout.getUri() == null) {
            return;
        }
        if (layout.getUri().toString().length() > 0) {
            Bitmap head;
            String img_path = UriUtil.getPath(getActivity(), layout.getUri());
            Bitmap tempHead = ImageCompressUtil.compressBySize(img_path, 500, 500);
            // The image is first scaled with compressBySize and then passed through
            // compressByQuality before it is encoded.
            head = ImageCompressUtil.compressByQuality(tempHead, 300);
            sendImage("<image>" + BitmapStringUtil.bitmaptoString(head) + "</image>");
            // The picked Uri is reset after sending.
            layout.setUri();
        }
    }

    /**
     * Turns a one-to-one Smack chat message into a row marked as from someone else (isComMeg
     * false) and adds it to the adapter.
     */
    class MyMessageListeners implements MessageListener {

        @Override
        public void processMessage(Chat chat, Message message) {
            ColleagueItemBean bean = new ColleagueItemBean();
            bean.body = ParseMsgUtil.convertToMsg(message.getBody(), context);
            bean.isComMeg = false;
            adapter.addChatMsgEntity(bean);
            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
            bean.body = "接收:" + message.getBody();
            Log.e("From: {0}, To: {1}, Type: {2}, Sub: {3}", message.getFrom() + message.getTo()
                    + message.getType() + message.toXML());
        }

    }

    /**
     * Clears the pending marker of a sent row once its receipt arrives. params[0] is the receipt's
     * sendId.
     */
    class ProjectSendTask extends AsyncTask<String, Object, Integer> {

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // 0 means a row was changed and the list is redrawn; 1 means no row matched and
            // nothing changes.
            if (result == 0) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {

            List<ColleagueItemBean> list = adapter.getList();
            if (list != null) {
                // Scans from newest to oldest, since a receipt usually answers a recent send. A
                // bean with toJID T and sentDate 12345 matches the sendId T + "12345".
                for (int i = list.size() - 1; i >= 0; i--) {
                    ColleagueItemBean bean = list.get(i);
                    if (params[0].equals(bean.toJID + bean.sentDate)) {
                        // 0 clears the pending marker that SendTask and SendImgTask set to 1.
                        bean.progressBar = 0;
                        return 0;
                    }
                }
            }
            return 1;
        }
    }

    class SendTask extends AsyncTask<Void, Object, Integer> {

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 0) {
                // 0 covers no connection, not logged in, no joined room and a failed send, and
                // each shows the "你已离线,请检查网络!" (offline, check the network) toast.
                Toast.makeText(getActivity(), "你已离线,请检查网络!", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread: clears the input and scrolls to the row added in
            // doInBackground.
            switch ((Integer) values[0]) {
                case 1:
                    edit.setText("");
                    adapter.notifyDataSetChanged();

                    list.setSelection(adapter.getCount());
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            if (XmppTool.getOldConnection() != null && Config.LOGIN) {
                ColleagueItemBean bean = new ColleagueItemBean();
                // The body is the input converted by ParseMsgUtil with a leading space; the row is
                // shown with progressBar 1 (pending) until ProjectSendTask clears it.
                bean.body = " " + ParseMsgUtil.convertToMsg(edit.getEditableText(), context);
                bean.isComMeg = true;
                bean.fromJID = Config.USERID + "@" + XmppTool.getOldConnection().getServiceName();
                bean.username = Config.USERID;
                bean.tousername = username;
                bean.toJID = username + Config.ServerProject;
                bean.img = Config.USERIMG;
                bean.sentDate = new Date().getTime();
                bean.progressBar = 1;
                // The row is added and shown before the network send, so it appears even when
                // sending later fails; it stays stored with its pending marker.
                adapter.addChatMsgEntity(bean);
                publishProgress(1);
                // Saved to the message store, and the project summary is updated, before the send,
                // so both hold the message whatever the send result.
                pmanager.writeOne(bean);
                manager.updateAdd(bean.tousername, bean.body, bean.sentDate,bean.username);
                // StringEmojiUtil turns the display text into the wire form sent to the room.
                String msg = StringEmojiUtil.getInstall().getMsgTo(bean.body, context);
                try {
                    if (muc != null) {
                        Message message = new Message();
                        message.setBody("" + msg);
                        // The packet id is toJID + sentDate, the same key that later comes back as
                        // sendId in Config.MSG_PROJECT_SEND.
                        message.setPacketID(bean.toJID + bean.sentDate);
                        message.setFrom(bean.fromJID);
                        message.setTo(bean.toJID);
                        message.setType(Message.Type.groupchat);
                        System.out.println("message1="+ JsonUtil.toJSON(message));
                        muc.sendMessage(message);
                    } else {
                        return 0;
                    }
                } catch (Exception e1) {
                    System.out.println("e1="+e1.getMessage());
                    return 0;
                }
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Loads the next page of older messages over HTTP and keeps the view on the same row after it
     * is added.
     */
    class PullProjectTask extends AsyncTask<Void, Void, List<ColleagueItemBean>> {

        @Override
        protected void onPostExecute(List<ColleagueItemBean> result) {
            super.onPostExecute(result);
            LoadDialog.getInstance().cancelDialog();
            Log.e("小小线程", "main");
            // A null result, such as a failed request, stops further paging just like an empty
            // page.
            if (result == null) {
                listboo = false;
            } else {
                if (result.size() > 0) {
                    adapter.addList(result);

                    // The first visible row's offset is kept so that the same row stays in place
                    // after rows are added above it.
                    View v = list.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop();
                    int pos = list.getFirstVisiblePosition();
                    // When the header is on screen, the header's height and one position are
                    // added. For example, with a header of 60px at top 0 and 20 new rows, row 21
                    // is placed at 60px, just where the old first row was.
                    if (list.getFirstVisiblePosition() == 0) {
                        top += listBottom.getHeight();
                        pos += 1;
                    }
                    list.setSelectionFromTop(result.size() + pos, top);
                    // A page of 20 or more rows may have more behind it, so paging stays on; a
                    // shorter page ends it.
                    if (result.size() >= 20) {
                        listboo = true;
                    } else {
                        listboo = false;
                    }
                } else {
                    listboo = false;
                }
            }
            // Updates the header and stores the new gate value.
            SetFoot(listboo);
        }

        @Override
        protected List<ColleagueItemBean> doInBackground(Void... arg0) {
            // Runs off the UI thread and passes the adapter's top time along with username to
            // HttpPara as the paging point.
            return HttpPara.HttpProjectItem(username, adapter.getTopTime(), getActivity());
        }
    }

    /**
     * Sends an image string already wrapped in <image> tags by the same steps as SendTask, with
     * the same packet id format and the same toast when it fails.
     */
    class SendImgTask extends AsyncTask<String, Object, Integer> {

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 0) {
                Toast.makeText(getActivity(), "你已离线,请检查网络!", Toast.LENGTH_LONG).show();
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
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            if (XmppTool.getOldConnection() != null && Config.LOGIN) {
                ColleagueItemBean bean = new ColleagueItemBean();
                // The tagged image string is stored and sent unchanged, with no space added in
                // front.
                bean.body = params[0];
                bean.isComMeg = true;
                bean.fromJID = Config.USERID + "@" + XmppTool.getOldConnection().getServiceName();
                bean.username = Config.USERID;
                bean.tousername = username;
                bean.toJID = username + Config.ServerProject;
                bean.img = Config.USERIMG;
                bean.progressBar = 1;
                bean.sentDate = new Date().getTime();
                adapter.addChatMsgEntity(bean);
                publishProgress(1);
                pmanager.writeOne(bean);
                // The project summary holds the full tagged string here; onPause replaces it with
                // the placeholder later.
                manager.updateAdd(bean.tousername, bean.body, bean.sentDate,bean.username);
                String msg = StringEmojiUtil.getInstall().getMsgTo(bean.body, context);
                try {
                    if (muc != null || !Config.LOGIN) {
                        Message message = new Message();
                        message.setBody("" + msg);
                        message.setPacketID(bean.toJID + bean.sentDate);
                        message.setFrom(bean.fromJID);
                        message.setTo(bean.toJID);
                        message.setType(Message.Type.groupchat);
                        muc.sendMessage(message);
                    } else {
                        return 0;
                    }
                } catch (Exception e1) {
                    System.out.println("e1=" + e1.getMessage());
                    return 0;
                }
                return 1;
            } else {
                return 0;
            }
        }
    }
}
