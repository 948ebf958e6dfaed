/*
 * Shows the message list of one group discussion room. On creation it reads the room id, name and
 * join time from the host activity's intent, loads pages of older lines over HTTP, and reuses or
 * joins a multi-user chat room that is cached in Config.debateMap under the room id. Text and
 * image sends run on background tasks. Each task adds a pending line to the adapter, stores it
 * through the two managers, and sends a groupchat packet whose packet id is the room JID followed
 * by the send time. A local broadcast receiver adds incoming lines for this room, clears a line's
 * pending mark when a send confirmation with the same id arrives, and rejoins the room on
 * reconnect. On pause the newest line is written back as the room summary and broadcast.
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
import com.welvelix.android.user.database.DebateManager;
import com.welvelix.android.user.database.MsgProjectManager;
import com.welvelix.android.user.http.HttpPara;
import com.welvelix.android.user.listener.ChatDebatePacketListener;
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
 * <p>
 * Description: 项目
 */
public final class DebateOneFragment extends Fragment implements View.OnClickListener {

    List<ColleagueItemBean> listBean = new ArrayList<ColleagueItemBean>();

    private Context context;
    /**
     * list
     */
    private ListView list;
    /**
     * editText
     */
    private EditText edit;
    /**
     * 发送 文字描述
     */
    private Button send;
    /**
     * adapter
     */
    private ProjectItemAdapter adapter;
    /**
     * msg Manager
     */
    private MsgProjectManager pmanager;
    /**
     * msg Manager
     */
    private DebateManager manager;

    /**
     * True while no receiver is registered. RegReceiver and UnRegReceiver flip it, so repeated
     * calls of either register or unregister at most once in a row.
     */
    boolean isReceiver = true;

    private View view;

    /**
     * 项目 jid
     */
    private String username;

    /**
     * 房间昵称
     */
    private String roomName;

    /**
     * roomjid
     */
    private String roomJid;

    /**
     * 手势判断器
     */
    private GestureDetector detector;

    private FaceRelativeLayout layout;

    private MultiUserChat muc;

    private String nameStr = "";

    private View listBottom;

    private ProgressBar progressbar;

    private TextView onoffline;

    private TextView foottext;

    /**
     * Gates pull-to-load. It is true only while older pages may remain and no pull is running. The
     * scroll handler clears it before starting a PullProjectTask, and the task's onPostExecute
     * sets it again through SetFoot.
     */
    private boolean listboo = true;

    /**
     * Taken from the intent extra "project_time", or 0 when the extra is absent. It becomes the
     * start of the room history requested on join, and 0 means history starts at the moment of
     * joining.
     */
    private long roomtime;

    /**
     * Listener attached to the room when this fragment joins it. It is also stored in
     * Config.debateMapChat under the same key as the room.
     */
    private ChatDebatePacketListener chatListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without a parent. init() later looks up every child view from this
        // field, so onCreateView must run before onActivityCreated.
        view = inflater.inflate(R.layout.project_one, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters here. username must be set before init(), because init() starts the first
        // PullProjectTask, which reads it. roomJid is built after init() but before the join,
        // which needs it.
        context = getActivity();
        pmanager = new MsgProjectManager(getActivity());
        manager = new DebateManager(getActivity());
        roomName = getActivity().getIntent().getStringExtra("projectname");
        username = getActivity().getIntent().getStringExtra("projectjid");
        roomtime = getActivity().getIntent().getLongExtra("project_time", 0);

        init();
        RegReceiver();
        // roomJid is the project jid with Config.ServerProject appended. SendTask and SendImgTask
        // build each packet's target address the same way.
        roomJid = username + Config.ServerProject;

        // An entry in the shared map is reused, so a second listener is never added to a room that
        // is already joined. A new room and its listener are stored only when the join returns
        // non-null.
        if (Config.debateMap.containsKey(username) && Config.debateMap.get(username) != null)
            muc = Config.debateMap.get(username);
        else {
            muc = joinMultiUserChat(Config.USERID, roomJid, "", roomtime);
            System.out.println("num" + muc + " aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
            if (muc != null) {
                chatListener = new ChatDebatePacketListener(muc, getActivity());
                muc.addMessageListener(chatListener);
                Config.debateMap.put(username, muc);
                Config.debateMapChat.put(username, chatListener);
            }
        }
    }

    /**
     * 初始化相关
     */
    private void init() {
        onoffline = (TextView) view.findViewById(R.id.socket_onoffline);
        listBottom = LayoutInflater.from(getActivity()).inflate(
                R.layout.listview_bottom, null);
        foottext = (TextView) listBottom.findViewById(R.id.bottom_text);
        progressbar = (ProgressBar) listBottom
                .findViewById(R.id.bottom_progress);

        layout = (FaceRelativeLayout) view
                .findViewById(R.id.FaceRelativeLayout);
        list = (ListView) view.findViewById(R.id.socket_list);

        System.out.println("list==null" + (list == null) + " listbottom=="
                + (listBottom == null));
        // The loading row is added as a header, so it sits at list position 0 and every adapter
        // line is shifted down by one. The scroll and restore logic below relies on this shift.
        list.addHeaderView(listBottom);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.e("aa", "scroo" + view.getFirstVisiblePosition());
                // A first visible position of 0 means the header row is in view, so the top of the
                // list has been reached. listboo is cleared first so further scroll events cannot
                // start a second pull while one is running.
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
                // A touch on the list hides the face panel. When no face panel was showing,
                // KeyBoardUtil.ShowBoard is called instead. Returning false leaves the touch to
                // the ListView, so scrolling still works.
                if (!layout.hideFaceView()) {
                    KeyBoardUtil.ShowBoard(getActivity());
                }
                layout.hideMoreView();
                return false;
            }
        });

        edit = (EditText) view.findViewById(R.id.socket_edit);

        edit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (edit.length() > 0) {

                        String datestr = DateTimeUtil.getStringCurrent();
                        ColleagueItemBean item = new ColleagueItemBean();
                        item.body = ParseMsgUtil.convertToMsg(edit.getEditableText(), context);

                    }
                }
                // Returning false passes every key, Enter included, on to the EditText's own
                // handling.
                return false;
            }
        });

        send = (Button) view.findViewById(R.id.btn_send);
        send.setOnClickListener(this);


        adapter = new ProjectItemAdapter(getActivity(), list);
        list.setAdapter(adapter);

        // listboo is cleared before the first page load so that an early scroll event cannot start
        // a second pull before this one finishes.
        listboo = false;
        new PullProjectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                // Nothing is sent when the input is empty. The text itself is read inside the
                // background task.
                if (edit.getText().length() > 0) {
                    new SendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;

        }
    }

    /**
     * 注册广播
     */
    void RegReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Config.MSG_DEBATE);
        filter.addAction(Config.MSG_DEBATE_SEND);
        filter.addAction(Config.CONNECT);
        if (isReceiver) {
            Log.e("AdviceSocket", "注册广播");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
            isReceiver = false;
        }
    }

    /**
     * 反注册
     */
    void UnRegReceiver() {
        if (!isReceiver) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
            isReceiver = true;
        }
    }

    /**
     * Handles local broadcasts for incoming lines, send confirmations and reconnects. It only runs
     * while it is registered through RegReceiver.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            System.out.println("action=" + action + "aaaa=" + intent.getAction());
            if (action.equals(Config.MSG_DEBATE)) {
                System.out.println("aaamsg="
                        + intent.getSerializableExtra(Config.MSG_DEBATE));
                ColleagueItemBean item = (ColleagueItemBean) intent
                        .getSerializableExtra(Config.MSG_DEBATE);

                Log.e("群聊接受", "群聊接收：" + JsonUtil.toJSON(item));
                System.out.println("1111111usernaem=" + username + " tousername="
                        + item.tousername);

                // Only lines addressed to this room are added. Lines for any other room are
                // ignored.
                if (username.equals(item.tousername)) {
                    adapter.addChatMsgEntity(item);
                    // The list auto-scrolls only when the user is already near the bottom. With
                    // the header row, the last line sits at position adapter.getCount(). With 30
                    // lines, a last visible position of 29 or 30 scrolls to the new line, while 10
                    // leaves the view where it is.
                    if (list.getLastVisiblePosition() >= adapter.getCount() - 1) {
                        list.setSelection(adapter.getCount());
                    }
                }

            } else if (action.equals(Config.MSG_PROJECT)) {
                System.out.println("aaamsg="
                        + intent.getSerializableExtra(Config.MSG_PROJECT));
                ColleagueItemBean item = (ColleagueItemBean) intent
                        .getSerializableExtra(Config.MSG_PROJECT);
                Log.e("群聊接受", "群聊接收：" + JsonUtil.toJSON(item));

                System.out.println("1111111usernaem=" + username + " tousername="
                        + item.tousername);
                if (username.equals(item.tousername)) {
                    adapter.addChatMsgEntity(item);
                    adapter.notifyDataSetChanged();
                    if (list.getLastVisiblePosition() >= adapter.getCount() - 1) {
                        list.setSelection(adapter.getCount());
                    }
                }
            } else if (action.equals(Config.MSG_DEBATE_SEND)) {
                // Both extras are keyed by the action string followed by a suffix. A confirmation
                // missing either extra is ignored.
                String tousername = intent.getStringExtra(Config.MSG_DEBATE_SEND
                        + "tousername");
                final String sendId = intent
                        .getStringExtra(Config.MSG_DEBATE_SEND + "sendId");
                if (tousername != null && sendId != null) {
                    if (tousername.equals(username)) {
                        // after the UI thread's pending work: a local broadcast sent from another
                        // thread can come before the send task's add of the line it answers
                        list.post(new Runnable() {
                            @Override
                            public void run() {
                                new ProjectSendTask()
                                        .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                sendId);
                            }
                        });
                    }
                }
            } else if (action.equals(Config.CONNECT)) {
                // After a reconnect the cached room is reused when its key is present. Otherwise
                // the room is joined again and registered exactly as in onActivityCreated.
                if (Config.debateMap.containsKey(username))
                    muc = Config.debateMap.get(username);
                else {
                    muc = joinMultiUserChat(Config.USERID, roomJid, "", roomtime);
                    System.out.println("num" + muc + " aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                    if (muc != null) {
                        chatListener = new ChatDebatePacketListener(muc, getActivity());
                        muc.addMessageListener(chatListener);
                        Config.debateMap.put(username, muc);
                        Config.debateMapChat.put(username, chatListener);
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("aaa", "destroy");
        // Pairs with the RegReceiver call in onActivityCreated, so the receiver lives for the
        // fragment's whole lifetime.
        UnRegReceiver();
    }

    /**
     * 发送文字消息
     */
    class SendTask extends AsyncTask<Void, Object, Integer> {

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A result of 0 covers no connection, not logged in, no joined room, or an exception
            // from the send. A line that was already added stays in the list with its pending
            // mark.
            if (result == 0) {
                Toast.makeText(DebateOneFragment.this.getActivity(), "你已离线,请检查网络!",
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            switch ((Integer) values[0]) {
                case 1:
                    // Runs on the UI thread, after the background thread has added the line.
                    // setSelection(getCount()) lands on the last line because the header shifts
                    // every position by one.
                    edit.setText("");
                    adapter.notifyDataSetChanged();
                    list.setSelection(adapter.getCount());
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The pending line is added to the list and to storage before the packet goes out. The
            // packet id is toJID followed by sentDate, and a later MSG_DEBATE_SEND confirmation is
            // matched against this same key. For example, a sentDate of 12345 gives the id
            // "<toJID>12345".
            int result = 0;
            if (XmppTool.getOldConnection() != null && Config.LOGIN) {
                ColleagueItemBean item = new ColleagueItemBean();
                item.body = " " + ParseMsgUtil.convertToMsg(edit.getEditableText(), context);
                item.isComMeg = true;
                item.fromJID = Config.USERID + "@"
                        + XmppTool.getOldConnection().getServiceName();
                item.username = Config.USERID;
                item.tousername = username;
                item.toJID = username + Config.ServerProject;
                item.img = Config.USERIMG;
                item.sentDate = (new Date()).getTime();
                // 1 marks the line as pending. ProjectSendTask sets it back to 0 when the matching
                // confirmation arrives.
                item.progressBar = 1;
                adapter.addChatMsgEntity(item);
                publishProgress(1);
                pmanager.writeOne(item);
                manager.updateAdd(item.tousername, item.body, item.sentDate, item.username);
                // The stored body keeps its in-app form, while the text sent on the wire is
                // converted by StringEmojiUtil.
                String msg = StringEmojiUtil.getInstall()
                        .getMsgTo(item.body, context);
                try {
                    if (muc != null) {
                        Message message = new Message();
                        message.setBody(msg + "");
                        message.setPacketID(item.toJID + item.sentDate);
                        message.setFrom(item.fromJID);
                        message.setTo(item.toJID);
                        message.setType(Message.Type.groupchat);
                        System.out.println("message1="
                                + JsonUtil.toJSON(message));
                        muc.sendMessage(message);
                    } else {
                        return 0;
                    }
                } catch (Exception e1) {
                    System.out.println("e1=" + e1.getMessage());
                    return 0;
                }
                result = 1;
            }
            return result;
        }
    }

    /**
     * 发送任务状态
     */
    class ProjectSendTask extends AsyncTask<String, Object, Integer> {

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 0) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Scans from the newest line backwards and stops at the first line whose toJID plus
            // sentDate equals the confirmed id. It returns 0 on a match so onPostExecute redraws
            // the list, and 1 with no redraw otherwise.
            List<ColleagueItemBean> list = adapter.getList();
            if (list != null) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    ColleagueItemBean item = list.get(i);
                    if (params[0].equals(item.toJID + item.sentDate)) {
                        item.progressBar = 0;
                        return 0;
                    }
                }
            }
            return 1;
        }
    }

    /**
     * 拉取数据线程
     *
     */
    class PullProjectTask extends AsyncTask<Void, Void, List<ColleagueItemBean>> {

        @Override
        protected void onPostExecute(List<ColleagueItemBean> result) {
            super.onPostExecute(result);
            LoadDialog.getInstance().cancelDialog();
            Log.e("小小线程", "main");
            // A null result ends further loading. An empty page does the same.
            if (result == null) {
                listboo = false;
            } else if (result != null && result.size() > 0) {
                adapter.addList(result);

                // The loaded lines are inserted above the current ones, so the old first visible
                // row is restored at its previous offset. For example, at the top with a 60-pixel
                // header at offset 0: top becomes 60 and pos becomes 1. After 20 lines load,
                // position 21 is selected 60 pixels down, which is the line that sat just under
                // the header.
                View v = list.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                int pos = list.getFirstVisiblePosition();
                if (list.getFirstVisiblePosition() == 0) {
                    top = top + (listBottom.getHeight());
                    pos = pos + 1;
                }
                list.setSelectionFromTop(result.size() + pos, top);
                // A full page of 20 or more lines means older lines may remain, so loading stays
                // enabled. A shorter page turns it off.
                if (result.size() >= 20) {
                    listboo = true;
                } else {
                    listboo = false;
                }
            } else {
                listboo = false;
            }
            SetFoot(listboo);
        }

        @Override
        protected List<ColleagueItemBean> doInBackground(Void... params) {
            // adapter.getTopTime() is passed as the paging cursor for this room.
            return HttpPara.HttpProjectItem(username,
                    adapter.getTopTime(), getActivity());
        }
    }

    /**
     * Returns null when there is no connection or when join throws, which includes a reply
     * timeout. Otherwise it returns the joined room. The call blocks until the server answers or
     * SmackConfiguration's packet reply timeout runs out. A time of 0 asks for history from now
     * on, so no backlog is delivered.
     */
    public MultiUserChat joinMultiUserChat(String user, String roomsName, String password, long time) {
        if (XmppTool.getOldConnection() == null)
            return null;

        try {
            MultiUserChat muc = null;
            // 创建一个MultiUserChat
            muc = new MultiUserChat(XmppTool.getOldConnection(), roomsName);
            DiscussionHistory history = new DiscussionHistory();
            history.setSince(time == 0 ? new Date() : new Date(time));
            muc.join(user, password, history, SmackConfiguration.getPacketReplyTimeout());
            Log.i("MultiUserChat", "会议室【" + roomsName + "】加入成功........");
            return muc;
        } catch (Exception e) {
            Log.i("MultiUserChat", "会议室【" + roomsName + "】加入失败........");
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 handles a camera result, read from the thumbnail in the "data" extra. Any
        // other code is treated as a picked image Uri. Both paths wrap the image string in
        // "<image>" tags and send it through sendImage.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bmp = null;
            // When external storage is not mounted, the method returns before the photo is sent.
            if (requestCode == 1) {// 当拍照存了临时文件则再取出来返回照片
                // 设置文件保存路径
                if (!Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    return;
                }
                String filename = DateFormat.format("yyyyMMdd_hhmmss",
                            Calendar.getInstance(Locale.CHINA)) + ".jpg";
                bmp = (Bitmap) data.getExtras().get("data");


                // The image is sent before it is written to a file, so a failure to write does not
                // stop the send.
                sendImage("<image>"
                        + BitmapStringUtil.bitmaptoString(bmp) + "</image>");

                FileOutputStream fos = null;
                File file = new File("/sdcard/myImage/");
                file.mkdirs();// 创建文件夹
                String fileName = "/sdcard/myImage/" + filename;
                fileStr = fileName;
                try {
                    fos = new FileOutputStream(fileName);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);// 把数据写入文件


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
            } else {
                // 照片在相册
                Uri uri = data.getData();
                String img_path = UriUtil.getPath(context, uri);
                fileStr = img_path;
                // Picked images are scaled by compressBySize with 500 and 500 before encoding. The
                // camera thumbnail is encoded as it is.
                bmp = ImageCompressUtil.compressBySize(img_path, 500, 500);
                sendImage("<image>" + BitmapStringUtil.bitmaptoString(bmp) + "</image>");
            }

            if (fileStr.length() > 0) {
            }
        }
    }

    /**
     * 设置底部
     *
     * @param boo
     */
    public void SetFoot(boolean boo) {
        // Sets the loading flag and the header label together. True shows the spinner with "正在加载",
        // and false hides it and shows "没有更多".
        this.listboo = boo;
        if (boo) {
            progressbar.setVisibility(View.VISIBLE);
            foottext.setText("正在加载");
        } else {
            progressbar.setVisibility(View.GONE);
            foottext.setText("没有更多");
        }
    }

    /**
     * Path of the last image handled in onActivityResult: the saved camera file, or the picked
     * image's resolved path.
     */
    private String fileStr = "";

    /**
     * 发送图片
     *
     * @param msgImg
     */
    public void sendImage(String msgImg) {
        // Every image goes through the same background send path. The argument is the full tagged
        // body.
        new SendImgTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msgImg);
    }

    class SendImgTask extends AsyncTask<String, Object, Integer> {

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 0) {
                Toast.makeText(DebateOneFragment.this.getActivity(), "你已离线,请检查网络!",
                        Toast.LENGTH_LONG).show();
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
            int result = 0;
            if (XmppTool.getOldConnection() != null && Config.LOGIN) {
                ColleagueItemBean item = new ColleagueItemBean();
                // The tagged image string is used as the body as it is. Unlike SendTask, no
                // leading space is added.
                item.body = params[0];
                item.isComMeg = true;
                item.fromJID = Config.USERID + "@"
                        + XmppTool.getOldConnection().getServiceName();
                item.username = Config.USERID;
                item.tousername = username;
                item.toJID = username + Config.ServerProject;
                item.img = Config.USERIMG;
                item.progressBar = 1;
                item.sentDate = (new Date()).getTime();
                adapter.addChatMsgEntity(item);
                publishProgress(1);
                pmanager.writeOne(item);
                manager.updateAdd(item.tousername, item.body, item.sentDate, item.username);
                String msg = StringEmojiUtil.getInstall()
                        .getMsgTo(item.body, context);
                try {
                    if (muc != null || !Config.LOGIN) {
                        Message message = new Message();
                        message.setBody(msg + "");
                        message.setPacketID(item.toJID + item.sentDate);
                        message.setFrom(item.fromJID);
                        message.setTo(item.toJID);
                        message.setType(Message.Type.groupchat);
                        muc.sendMessage(message);
                    } else {
                        return 0;
                    }
                } catch (Exception e1) {
                    System.out.println("e1=" + e1.getMessage());
                    return 0;
                }
                result = 1;
            }
            return result;
        }
    }


    // 设置图片
    public void setImageBitmap() {
        // Runs only while attached and while the layout holds a non-empty Uri. The image is
        // compressed by size, then by quality with 300, and sent. layout.setUri() is called
        // afterwards.
        if (getActivity() != null && layout.getUri() != null
                && layout.getUri().toString().length() > 0) {
            String img_path = UriUtil.getPath(getActivity(), layout.getUri());
            Bitmap bmp = ImageCompressUtil.compressBySize(img_path, 500, 500);
            bmp = ImageCompressUtil.compressByQuality(bmp, 300);
            sendImage("<image>" + BitmapStringUtil.bitmaptoString(bmp) + "</image>");
            layout.setUri();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        System.out.println("aaaaaaaaaaa");
        // The newest line becomes the room summary. A body longer than 13 characters that starts
        // with "<image>" and ends with "</image>" is stored as "<图片>". For example,
        // "<image>abc</image>" (18 characters) is stored that way. The same intent is then sent
        // both as a global broadcast and as a local broadcast.
        ColleagueItemBean item = adapter.getBottom();
        if (item != null) {
            boolean isImg = false;
            if (item.body.length() > 13 && item.body.substring(0, 7).equals("<image>") &&
                    item.body.subSequence(item.body.length() - 8, item.body.length()).equals("</image>")) {
                isImg = true;
            }
            manager.updateAdd(item.tousername, isImg ? "<图片>" : item.body, item.sentDate, item.username, 0);
            Intent intent = new Intent();
            intent.setAction(Config.MSG_DEBATE_MI);
            Bundle bundle = new Bundle();
            bundle.putSerializable(Config.MSG_DEBATE_MI, item);
            intent.putExtras(bundle);
            context.sendBroadcast(intent);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }


    /**
     * Handles one-to-one Chat messages. It adds a received line (isComMeg false) with the
     * converted body, then assigns "接收:" followed by the raw body to that same item object after
     * it has been added.
     */
    class MyMessageListeners implements MessageListener {
        @Override
        public void processMessage(Chat chat, Message message) {
            ColleagueItemBean item = new ColleagueItemBean();
            item.body = ParseMsgUtil.convertToMsg(message.getBody(), context);
            item.isComMeg = false;
            adapter.addChatMsgEntity(item);
            System.out
                    .println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
            item.body = "接收:" + message.getBody();
            Log.e("From: {0}, To: {1}, Type: {2}, Sub: {3}", message.getFrom()
                    + message.getTo() + message.getType()
                    + message.toXML());
        }
    }
}
