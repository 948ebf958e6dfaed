/*
 * Shows the user's discussion rooms as an expandable list of two groups and keeps a chat room
 * session open for each room. DebateTask fetches the room list from the server, syncs it into the
 * local database, and reloads both groups from the database. It then joins every room whose key is
 * not yet in Config.debateMap and attaches a message listener to it. Sessions and listeners are
 * stored in Config.debateMap and Config.debateMapChat by project key, so a key already present is
 * skipped later. A local broadcast receiver, added by RegReceiver and removed in onDestroy,
 * redraws the list on project messages, and addGroup opens a DebateAddDialog over the first group.
 */
package com.welvelix.android.user.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.welvelix.android.user.adapter.DebateExpandableListAdapter;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.bean.DebateListBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.database.DebateManager;
import com.welvelix.android.user.http.HttpPara;
import com.welvelix.android.user.listener.ChatDebatePacketListener;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.uictrl.DebateAddDialog;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.util.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

import prironor.ht.pehub.R;

class DebateFragment extends Fragment {

    private View view;
    private ExpandableListView listView;

    private DebateExpandableListAdapter adapter;

    private boolean isReceiver = true;

    /**
     * Hold the session and listener from the latest join in DebateTask; each one is also put in
     * the Config maps, which keep all of them.
     */
    private MultiUserChat muc;
    private ChatDebatePacketListener chatListener;

    /**
     * Handed to the adapter through SetList; DebateTask replaces each entry's inner list but never
     * replaces this outer list.
     */
    private  List<DebateListBean> list;

    public DebateFragment() {

         // DebateTask writes into indexes 0 and 1, so those entries must exist before it runs:
         // index 0 holds the user's own groups, index 1 those joined.
         list= new ArrayList<DebateListBean>();
         for (String name : new String[] { "我的讨论组", "我参与的讨论组" }) {
             DebateListBean bean = new DebateListBean();
             bean.name = name;
             bean.list = new ArrayList<ProjectBean>();
             list.add(bean);
         }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("44444444444444444444444444444 onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        System.out.println("444444444444444444444444444444444444444444 onCreateView()");


          // listView and adapter are assigned here, before DebateTask and the receiver use them.
          view = inflater.inflate(R.layout.tab_debate, null);
          listView = (ExpandableListView) view.findViewById(R.id.debate_list);
          adapter = new DebateExpandableListAdapter(getActivity());
          listView.setAdapter(adapter);
          adapter.SetList(list);
          return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        System.out.println("444444444444444444444444444444444444444444 onActivityCreated()");

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }


















    /**
     * Handles the three local actions added in RegReceiver; only the project message changes what
     * is shown.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            System.out.println("action=" + action + "aaaa=" + intent.getAction());

            if (action.equals(Config.MSG_DEBATE)) {

                ColleagueItemBean bean = (ColleagueItemBean) intent.getSerializableExtra(Config.MSG_DEBATE);

            }

            // A project message redraws the list from the data the adapter already holds.
            if (action.equals(Config.MSG_PROJECT_MI)) {

                ColleagueItemBean bean = (ColleagueItemBean) intent.getSerializableExtra(Config.MSG_PROJECT_MI);

                if (action.equals(Config.MSG_PROJECT_MI)) {// 刷新项目

                    adapter.notifyDataSetChanged();
                }

            } else if (action.equals(Config.CONNECT)) {



            }
        }

    };

    /**
     * Registers through LocalBroadcastManager, so only broadcasts sent inside this app's process
     * reach the receiver.
     */
    void RegReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Config.MSG_DEBATE);
        intentFilter.addAction(Config.MSG_PROJECT_MI);
        intentFilter.addAction(Config.CONNECT);

        // isReceiver is true while the receiver is not registered. The flag keeps registration and
        // unregistration to once each, since a receiver registered twice would get each broadcast
        // twice.
        if (isReceiver) {
            Log.e("AdviceSocket", "注册广播");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
            isReceiver = false;
        }

    }

    /**
     * Does nothing while the receiver is unregistered, so onDestroy can call it even if
     * RegReceiver never ran.
     */
    void UnRegReceiver() {
        if (!isReceiver) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
            isReceiver = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UnRegReceiver();
    }

    /**
     * Runs the server fetch, database sync and room joins off the main thread, then redraws and
     * expands the list on the main thread.
     */
    class DebateTask extends AsyncTask<Void, Void, List<ProjectBean>> {

        @Override
        protected void onPostExecute(List<ProjectBean> result) {
            super.onPostExecute(result);
            // Closes the loading dialog and redraws even after a failed fetch, since
            // doInBackground then falls back to stored rows.
            LoadDialog.getInstance().cancelDialog();

            adapter.notifyDataSetChanged();
            // 默认展开列表
            for (int i = 0; i < list.size(); i++) {
                listView.expandGroup(i);
            }
        }

        @Override
        protected List<ProjectBean> doInBackground(Void... arg0) {

            // Server list of rooms; a null or empty list is handled the same way as a failed
            // fetch.
            List<ProjectBean> plist = HttpPara.HttpDebate();

            DebateManager manager = new DebateManager(getActivity());

            if (null != plist && plist.size() > 0) {

                // With a non-empty server list, stored rooms missing from it are removed before it
                // is written, so the database mirrors the server.
                manager.deleteNoexist(plist);

                manager.write(plist);

                // Group 0 is filled from queryDebate(0) and group 1 from queryDebate(2) in both
                // branches, so the screen always shows database rows, and shows earlier stored
                // rows when the fetch returns nothing.
                plist = manager.queryDebate(0);
                list.get(0).list = plist;

                plist = manager.queryDebate(2);
                list.get(1).list = plist;

            } else {

                plist = manager.queryDebate(0);
                list.get(0).list = plist;

                plist = manager.queryDebate(2);
                list.get(1).list = plist;

            }



            if(null != list && list.size() > 0){

                for(int i=0; i<list.size(); i++){

                    for(int j = 0; j<list.get(i).list.size(); j++){

                        ProjectBean pbean = list.get(i).list.get(j);

                        if(null != pbean){

                            // Joins only keys missing from Config.debateMap, so rooms joined on an
                            // earlier run are not joined again.
                            if(!Config.debateMap.containsKey(pbean.project_key)){

                               // The room address is the project key with Config.ServerProject
                               // appended; the group's chatdate sets how far back history is
                               // requested.
                               muc =  joinMultiUserChat(Config.USERID, pbean.project_key+Config.ServerProject,"",list.get(i).chatdate);

                                // A failed join returns null and is not stored, so the next run
                                // tries that room again.
                                if(null != muc){

                                    chatListener = new ChatDebatePacketListener(muc, getActivity());
                                    muc.addMessageListener(chatListener);

                                    Config.debateMap.put(pbean.project_key, muc);
                                    Config.debateMapChat.put(pbean.project_key, chatListener);
                                }
                            }

                        }
                    }
                }

            }



            return null;
        }

    }

    /**
     * Returns null when there is no connection or when creating or joining throws, and the joined
     * room otherwise. The date is in milliseconds: 0 asks for history since the current moment, so
     * no earlier messages, while 1000 asks for everything since one second after the epoch. The
     * join waits up to Smack's packet reply timeout.
     */
    public MultiUserChat joinMultiUserChat(String user, String roomsName,String password, long date) {
        MultiUserChat muc = null;
        if (XmppTool.getOldConnection() == null) {
            return null;
        }
        try {
            // 每个房间的名字
            muc = new MultiUserChat(XmppTool.getOldConnection(), roomsName);
            // 用户加入到多用户聊天室
            DiscussionHistory history = new DiscussionHistory();

            history.setSince(date == 0 ? new Date() : new Date(date));
            if (muc != null) {
                muc.join(user, password, history, SmackConfiguration.getPacketReplyTimeout());
            }

            Log.i("MultiUserChat", "会议室【" + roomsName + "】加入成功........");
        } catch (Exception e) {

            System.out.println("e1="+e.getMessage());
            muc = null;
        }
        return muc;
    }

    /**
     * Opens a DebateAddDialog with group 0's rooms and the adapter; it does nothing until
     * onCreateView has created the adapter.
     */
    public void addGroup(){

        if(null != list && list.size() > 0 && null != adapter){

            DebateAddDialog addDialog = new DebateAddDialog(getActivity(), R.style.cart_dialog, list.get(0).list, adapter);

            addDialog.show();

        }

    }

}
