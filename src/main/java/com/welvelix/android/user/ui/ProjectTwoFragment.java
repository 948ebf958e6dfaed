/*
 * Shows a project's description and member list as the second page of the project screen. Once the
 * host activity exists, it reads the project id, jid and description from the activity's intent,
 * fills the description label and starts TwoTask. That task queries the project's users through
 * ProjectManager, turns them into ColleagueBean rows with ColleagueManager.writeImg, and hands
 * them to the adapter on the main thread. Tapping a row opens ColleagueItemActivity for that
 * member. Online/offline broadcasts update the matching row while the fragment lives.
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
import android.widget.TextView;

import com.welvelix.android.user.adapter.ProjectTwoAdapter;
import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.bean.OffonlineBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.database.ColleagueManager;
import com.welvelix.android.user.database.ProjectManager;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.util.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import prironor.ht.pehub.R;

public final class ProjectTwoFragment extends Fragment {
	/**
	 * -1 means the intent carried no project id; TwoTask then skips the database and returns an
	 * empty list.
	 */
	private long roomid = -1;
	private ListView listView;
	private View view;
	private TextView dec;
	private String roomdec;
	private ProjectTwoAdapter adapter;
	private String username;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.project_two, null);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// fragment rather than its view.
		RegReceiver();
		dec = (TextView) view.findViewById(R.id.project_dec);
		listView = (ListView) view.findViewById(R.id.main_list);
		// Looks up the row by position in the adapter's current list and passes that member's
		// username as "socket" and display name as "socket_name".
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(getActivity(), ColleagueItemActivity.class);
				intent.putExtra("socket", adapter
						.getList()
						.get(position).username);
				intent.putExtra("socket_name", adapter
						.getList()
						.get(position).name);
				getActivity().startActivity(intent);
			}
		});
		adapter = new ProjectTwoAdapter(getActivity());
		listView.setAdapter(adapter);
		username = getActivity().getIntent().getStringExtra("projectjid");
		roomid = getActivity().getIntent().getLongExtra("projectid", -1);
		roomdec = getActivity().getIntent().getStringExtra("projectdec");
		if (roomdec != null && roomdec.length() > 0) {
			// Turns each literal backslash-n pair into a real line break, so "A\\nB" shows on two
			// lines; an absent or empty description hides the label instead.
			dec.setText("项目描述:" + roomdec.replace("\\n", "\n"));
			dec.setVisibility(View.VISIBLE);
		}
		else {
			dec.setVisibility(View.GONE);
		}
		TwoTask task = new TwoTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		List<ColleagueBean> adapterlist = new ArrayList<ColleagueBean>();

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("同事列表action=" + action + "aaaa="
					+ intent.getAction());
			// Only the online/offline action is handled; Config.MSG and Config.MSG_MI also pass
			// the filter but fall through here.
			if (action.equals(Config.MSG_OFFONLINE)) {
				final OffonlineBean offBean = (OffonlineBean) intent
						.getSerializableExtra(Config.MSG_OFFONLINE);
				if (offBean != null) {
					// Linear search by username; only the first matching row gets the new
					// offonline value, then the list is redrawn.
					for (int i = 0; i < adapter.getList().size(); i++) {
						if (adapter
								.getList()
								.get(i).username
								.equals(offBean.username)) {
							adapter
									.getList()
									.get(i).offonline = offBean.offonline;
							if (adapter != null)
								adapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}
	};
	/**
	 * True while the receiver is not registered; the Reg/UnReg pair flips it so neither call runs
	 * twice.
	 */
	public boolean isReceiver = true;

	void RegReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Config.MSG);
		intentFilter.addAction(Config.MSG_MI);
		intentFilter.addAction(Config.MSG_OFFONLINE);
		if (isReceiver) {
			Log.e("AdviceSocket", "注册广播");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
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
		UnRegReceiver();
	}

	class TwoTask extends AsyncTask<Void, Void, List<ColleagueBean>> {
		@Override
		protected List<ColleagueBean> doInBackground(Void... params) {
			List<ColleagueBean> clist = new ArrayList<ColleagueBean>();
			List<ProjectBean> list = new ArrayList<ProjectBean>();

			// clist starts empty, so a missing id or an empty user query gives an empty list
			// rather than null.
			if (roomid != -1) {
				ProjectManager manager = new ProjectManager(getActivity());
				list = manager.queryUser(roomid);
				if (list != null && list.size() > 0) {
					ColleagueManager cmanager = new ColleagueManager(
							getActivity());
					clist = cmanager.writeImg(list);
				}
			}

			return clist;
		}

		@Override
		protected void onPostExecute(List<ColleagueBean> result) {
			super.onPostExecute(result);
			// Dismisses the shared LoadDialog instance before the rows are shown.
			LoadDialog.getInstance().cancelDialog();
			Log.e("小小线程", "main");
			adapter.SetList(result);
		}
	}
}
