/*
 * Lists the user's discussion groups in an expandable list with two fixed groups and joins each
 * group's XMPP multi-user chat room. DebateTask first loads both groups from the local
 * DebateManager store and publishes them. It then fetches the list over HTTP, syncs the store and
 * reloads. For each project key not yet in the static Config.debateMap, it joins a room and
 * records the room and its ChatDebatePacketListener. The list object is shared between the worker
 * thread and the adapter. A local receiver, registered in onActivityCreated and removed in
 * onDestroy, refreshes the view on message broadcasts and reruns the load on a connect broadcast.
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

public final class Debate1Fragment extends Fragment {
	private View view;
	private ExpandableListView listView;
	private DebateExpandableListAdapter adapter;
	/**
	 * True means the receiver is not registered; RegReceiver and UnRegReceiver flip it so neither
	 * acts twice in a row.
	 */
	private boolean isReceiver = true;
	/**
	 * The adapter is given this same list via SetList, so when DebateTask swaps a group's inner
	 * list the adapter sees it after notifyDataSetChanged.
	 */
	private List<DebateListBean> list = new ArrayList<DebateListBean>();
	private MultiUserChat muc;
	private ChatDebatePacketListener chatListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("44444444444444444444444444444 onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.tab_debate, null);
		System.out
				.println("444444444444444444444444444444444444444444 onCreateView()");
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out
				.println("444444444444444444444444444444444444444444 onActivityCreated()");
		RegReceiver();
		listView = (ExpandableListView) view.findViewById(R.id.debate_list);
		listView.setGroupIndicator(null);
		adapter = new DebateExpandableListAdapter(getActivity());
		listView.setAdapter(adapter);
		// The list always holds two groups: index 0 is the user's own groups and index 1 those
		// joined; DebateTask relies on this order. A view created again starts them afresh.
		list.clear();
		DebateListBean bean = new DebateListBean();
		bean.list = new ArrayList<ProjectBean>();
		bean.name = "我的讨论组";
		list.add(bean);
		bean = new DebateListBean();
		bean.name = "我参与的讨论组";
		bean.list = new ArrayList<ProjectBean>();
		list.add(bean);
		adapter.SetList(list);
		new DebateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * A second call before UnRegReceiver registers nothing, because the flag is already false.
	 */
	void RegReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Config.MSG_DEBATE);
		filter.addAction(Config.MSG_DEBATE_MI);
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

	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("action=" + action + "aaaa=" + intent.getAction());
			if (action.equals(Config.MSG_DEBATE)) {
				ColleagueItemBean serializableExtra = (ColleagueItemBean) intent
						.getSerializableExtra(Config.MSG_DEBATE);

			} else if (action.equals(Config.MSG_DEBATE_MI)) {
				ColleagueItemBean serializableExtra = (ColleagueItemBean) intent
						.getSerializableExtra(Config.MSG_DEBATE_MI);
				// Only redraws; the group lists themselves are not changed by this broadcast.
				adapter.notifyDataSetChanged();
			} else if (action.equals(Config.CONNECT)) {
				// If the adapter was never built, this builds it and appends the two groups the
				// same way onActivityCreated does.
				if (adapter == null) {
					adapter = new DebateExpandableListAdapter(getActivity());
					listView.setAdapter(adapter);
					DebateListBean bean = new DebateListBean();
					bean.list = new ArrayList<ProjectBean>();
					bean.name = "我的讨论组";
					list.add(bean);
					bean = new DebateListBean();
					bean.name = "我参与的讨论组";
					bean.list = new ArrayList<ProjectBean>();
					list.add(bean);
					adapter.SetList(list);
				}
				// reload only when both groups are still empty
				if (adapter.getList() == null || adapter.getList().size() < 2
						|| (adapter.getList().get(0).list == null || adapter
								.getList().get(0).list.size() < 1)
						&& (adapter.getList().get(1).list == null || adapter
								.getList().get(1).list.size() < 1)) {
					new DebateTask()
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister on destroy so the local broadcasts do not keep a receiver belonging to a dead
		// fragment.
		UnRegReceiver();
	}
	
	class DebateTask extends AsyncTask<Void, Object, List<ProjectBean>> {
		@Override
		protected List<ProjectBean> doInBackground(Void... params) {
			DebateManager manager = new DebateManager(getActivity());
			// queryDebate(0) fills group 0 and queryDebate(2) fills group 1, matching the fixed
			// group order.
			List<ProjectBean> plist = manager.queryDebate(0);
			list.get(0).list = plist;
			plist = manager.queryDebate(2);
			list.get(1).list = plist;
			if (list != null && list.size() > 0) {
				// Publishing here shows the stored groups before the slower HTTP request runs.
				publishProgress();
			}
			plist = HttpPara.HttpDebate();
			// A null or empty HTTP result keeps the stored lists; otherwise stale rows are
			// deleted, the new rows are written and both groups are queried again.
			if (plist != null && plist.size() > 0) {
				manager.deleteNoexist(plist);
				manager.write(plist);
				plist = manager.queryDebate(0);
				list.get(0).list = plist;
				plist = manager.queryDebate(2);
				list.get(1).list = plist;
			}

			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					for (int j = 0; j < list.get(i).list.size(); j++) {
						ProjectBean pbean = list.get(i).list.get(j);
						// Because debateMap is static, each project key's room is joined at most
						// once across the app; a failed join is not recorded, so a later run tries
						// again.
						if (pbean != null
								&& !Config.debateMap
										.containsKey(pbean.project_key)) {
							// The room name is the project key plus Config.ServerProject, the
							// nickname is Config.USERID and the password is empty.
							muc = joinMultiUserChat(Config.USERID,
									pbean.project_key + Config.ServerProject,
									"", pbean.chatdate);
							if (muc != null) {
								chatListener = new ChatDebatePacketListener(
										muc, getActivity());
								muc.addMessageListener(chatListener);
								Config.debateMap.put(pbean.project_key, muc);
								Config.debateMapChat.put(pbean.project_key,
										chatListener);
							}
						}
					}
				}
			} else {
				return null;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			adapter.notifyDataSetChanged();
			for (int i = 0; i < list.size(); i++) {
				listView.expandGroup(i);
			}
		}

		@Override
		protected void onPostExecute(List<ProjectBean> result) {
			super.onPostExecute(result);
			// Cancels the shared LoadDialog instance; this task never shows it itself.
			LoadDialog.getInstance().cancelDialog();
			adapter.notifyDataSetChanged();
			for (int i = 0; i < list.size(); i++) {
				listView.expandGroup(i);
			}
		}
	}

	public MultiUserChat joinMultiUserChat(String user, String roomsName,
			String password, long time) {
		MultiUserChat muc = null;
		// With no connection, null is returned without trying, and the caller then skips
		// registration.
		if (XmppTool.getOldConnection()==null) {
			return muc;
		}
		try {
			muc = new MultiUserChat(XmppTool.getOldConnection(), roomsName);
			DiscussionHistory history = new DiscussionHistory();
			// A chatdate of 0 requests history only from now on; otherwise history starts at that
			// millisecond timestamp.
			history.setSince(time == 0 ? new Date() : new Date(time));
			if (muc != null) {
				// join blocks for up to the packet reply timeout, and any exception there makes
				// the method return null.
				muc.join(user, password, history,
						SmackConfiguration.getPacketReplyTimeout());
			}
			Log.i("MultiUserChat", "会议室【" + roomsName + "】加入成功........");
		} catch (Exception e) {
			System.out.println("e1=" + e.getMessage());
			return null;
		}
		return muc;
	}

	public void addGroup() {
		// The dialog is handed group 0's list and the live adapter, so both must already exist.
		if (list==null||list.size()<=0||adapter==null) {
			return;
		}
		DebateAddDialog dialog=new DebateAddDialog(getActivity(), R.style.cart_dialog, list.get(0).list, adapter);
		dialog.show();
	}
}
