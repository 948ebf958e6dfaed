/*
 * Lists the user's projects and keeps the rows current. onActivityCreated registers a local
 * broadcast receiver, attaches the adapter and starts ProjectTask. The task first publishes
 * projects cached by ProjectManager, then fetches them from HttpPara.HttpProject, passes them
 * through the database and re-reads them. For each project whose project_key is not yet a key in
 * Config.projectMap, it joins a multi-user chat room and attaches a ChatPacketListener. The
 * receiver updates a row's preview, unread count and time from message broadcasts, and reloads on
 * CONNECT when the list is empty.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvelix.android.user.adapter.ProjectAdapter;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.database.ProjectManager;
import com.welvelix.android.user.http.HttpPara;
import com.welvelix.android.user.listener.ChatPacketListener;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

import prironor.ht.pehub.R;

public final class ProjectFragment extends Fragment {
	private ProjectAdapter adapter;
	private ListView listView;
	private MultiUserChat muc;
	private ChatPacketListener chatListener;
	/**
	 * True means not registered; RegReceiver and UnRegReceiver flip it so the receiver is never
	 * registered or unregistered twice in a row.
	 */
	private boolean isReceiver=true;//广播注册标记
	/**
	 * After loading, this is the same list object the adapter was given, so the receiver's edits
	 * to its entries show once notifyDataSetChanged runs.
	 */
	private List<ProjectBean>  list= new ArrayList<>();
private View view;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("3333333333333 onCreate()");
		super.onCreate(savedInstanceState);
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("3333333333333 onCreateView()");
		  view = inflater.inflate(R.layout.tab_project, null);
		System.out.println("p");
		return view;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("3333333333333 onActivityCreated()");
		//列表
		RegReceiver();
		// Relies on view having been set in onCreateView, which runs before this method.
		listView=(ListView) view.findViewById(R.id.project_list);
		adapter = new ProjectAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				{
					// position indexes the adapter's current list, and the clicked project's
					// fields go to ProjectTabActivity as extras.
					Intent i=new Intent(getActivity(), ProjectTabActivity.class);
					i.putExtra("projectname", adapter.getList().get(position).project_name);
					i.putExtra("projectjid", adapter.getList().get(position).project_key);
					i.putExtra("projectid", adapter.getList().get(position).project_id);
					i.putExtra("projectdec", adapter.getList().get(position).project_dec);
					i.putExtra("project_time", adapter.getList().get(position).chatdate);
					startActivity(i);
				}
			}
		});

		new ProjectTask()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	void RegReceiver(){
		IntentFilter filter=new IntentFilter();
		filter.addAction(Config.MSG_PROJECT);
		filter.addAction(Config.MSG_PROJECT_MI);
		filter.addAction(Config.CONNECT);
		if(isReceiver==true){
			Log.e("AdviceSocket", "注册广播");
			 LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
			isReceiver=false;
		}
	}
	void UnRegReceiver(){ 
		if(isReceiver==false){
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
				isReceiver=true;
			}
	}
	
	protected BroadcastReceiver broadcastReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String ac=intent.getAction();
			System.out.println("action="+ac+"aaaa="+intent.getAction());

			// A message whose tousername equals a row's project_key replaces that row's preview
			// and time and adds one to its unread number (2 becomes 3). The loop stops at the
			// first match.
			if(ac.equals(Config.MSG_PROJECT)){

	 		  ColleagueItemBean  colleagueItemBean=(ColleagueItemBean) intent.getSerializableExtra(Config.MSG_PROJECT);
				for(int i=0;i<adapter.getList().size();i++){
				   if(colleagueItemBean.tousername.equals(list.get(i).project_key)){
					   list.get(i).signature=colleagueItemBean.body;
					   list.get(i).number++;
					   list.get(i).chatdate=colleagueItemBean.sentDate;
					   adapter.notifyDataSetChanged();
					   return;
				   }
				}
			}else if(ac.equals(Config.MSG_PROJECT_MI)){
				// Same update, but the unread number is reset to 0 instead of incremented.
				ColleagueItemBean  colleagueItemBean=(ColleagueItemBean) intent.getSerializableExtra(Config.MSG_PROJECT_MI);
				for(int i=0;i<adapter.getList().size();i++){
					if(colleagueItemBean.tousername.equals(list.get(i).project_key)){
						list.get(i).signature=colleagueItemBean.body;
						list.get(i).number=0;
						list.get(i).chatdate=colleagueItemBean.sentDate;
						adapter.notifyDataSetChanged();
						return;
					}
				}
			}else if(ac.equals(Config.CONNECT)){

				// On CONNECT the projects are loaded again if nothing is listed yet, for example
				// when an earlier load returned no projects.
				if(adapter==null) {
					adapter = new ProjectAdapter(getActivity());
					listView.setAdapter(adapter);
				}
				if(adapter.getList()==null||adapter.getList().size()<1){
					new ProjectTask()
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}


			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters from the local broadcasts it registered with, before the fragment is gone, so the
		// receiver does not outlive it.
		UnRegReceiver();
	}

	/**
	 * 加入会议室
	 *
	 * @param user     登录用户
	 * @param roomsName   会议室名
	 * @param password 密码
	 */
	public MultiUserChat joinMultiUserChat(String user, String roomsName, String password, long lastDate) {

		// 使用XMPPConnection创建一个MultiUserChat窗口
		if (XmppTool.getOldConnection() == null) {
			// Without a connection no room is joined; callers treat null as "not joined" and
			// record nothing.
			return null;
		}

		MultiUserChat muc = null;
		try {
			// 创建聊天室
			muc = new MultiUserChat(XmppTool.getOldConnection(), roomsName);
			// 用户加入聊天室  
			DiscussionHistory history = new DiscussionHistory();
			// A lastDate of 0 asks for history only from now on; otherwise it asks for room
			// history sent since that time in milliseconds.
			history.setSince(lastDate == 0 ? new Date(): new Date(lastDate));
			if (muc != null) {
				// join waits up to Smack's packet reply timeout for the server's answer.
				muc.join(user, password,history, SmackConfiguration.getPacketReplyTimeout());
			}
			Log.i("MultiUserChat", "会议室【" + roomsName + "】加入成功........");
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("MultiUserChat", "会议室【" + roomsName + "】加入失败........");
			// Any failure during creation or join yields null, so a failed room is not stored and
			// can be tried again on a later run of the task.
			return null;
		}
		return muc;
	}

	class ProjectTask extends AsyncTask<Void, Object, List<ProjectBean> > {
		@Override
		protected void onPostExecute(List<ProjectBean>  result) {
			super.onPostExecute(result);
			// The shared loading dialog is cancelled whenever loading ends, with or without
			// results.
			LoadDialog.getInstance().cancelDialog();
			Log.e("小小线程", "main");
			// A null or empty server result leaves the cached list from onProgressUpdate on
			// screen.
			if (result != null && result.size() > 0) {
				list = result;
				adapter.SetList(result);
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// values[0] is the cached list published from doInBackground; it becomes the shared
			// list before the server data arrives.
			list = (List<ProjectBean>) values[0];
			adapter.SetList(((List<ProjectBean>) values[0]));
		}

		@Override
		protected List<ProjectBean>  doInBackground(Void... params) {
			// Runs off the main thread: the database reads, the HTTP call and the room joins all
			// happen here.
			ProjectManager projectManager = new ProjectManager(ProjectFragment.this.getActivity());
			List<ProjectBean>  projects = projectManager.queryProject();
             //返回之前的状态
			if (projects != null && projects.size() > 0) {
				publishProgress(projects);
			}
			projects = HttpPara.HttpProject();
			if (projects != null && projects.size() > 0){
				// The server list goes through deleteNoexist and write, and the rows are then
				// re-read, so the list returned is what ProjectManager holds.
				projectManager.deleteNoexist(projects);
				projectManager.write(projects);
				projects = projectManager.queryProject();
			}
			System.out.println("Project="+ JsonUtil.toJSON(projects));
			if(projects != null && projects.size() > 0){
				for(int i = 0;i<projects.size();i++){
					// Config.projectMap, keyed by project_key, stops a room from being joined
					// twice. The room name is project_key plus Config.ServerProject, and history
					// starts at the project's chatdate.
					if(!Config.projectMap.containsKey(projects.get(i).project_key)){
						muc  = joinMultiUserChat(Config.USERID,projects.get(i).project_key+Config.ServerProject, "",projects.get(i).chatdate);
						// Only a successful join is stored in both maps, together with its
						// listener.
						if(muc!=null) {
							chatListener = new ChatPacketListener(muc,ProjectFragment.this.getActivity());
							muc.addMessageListener(chatListener);
							Config.projectMap.put(projects.get(i).project_key, muc);
							Config.projectMapChat.put(projects.get(i).project_key, chatListener);
						}
					}
				}

				return projects;
			}

			return projects;
		}
	}
}
