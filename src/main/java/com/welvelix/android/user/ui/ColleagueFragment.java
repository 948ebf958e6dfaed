package com.welvelix.android.user.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.core.MyApplication;
import com.welvelix.android.user.database.ColleagueManager;
import com.welvelix.android.user.http.HttpPara;
import com.welvelix.android.user.imgdown.LoadName;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.JsonUtil;
import com.welvelix.android.user.wu.UUTestBaseAdapter;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.RosterGroup;

import prironor.ht.pehub.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Android3.0之前版本使用此类提供的Fragment
 */
public final class ColleagueFragment extends Fragment {
	private UUTestBaseAdapter adapter;
	private StickyListHeadersListView listView;
	private boolean isReceiver = true;// 广播注册标记
	private View view;

	/**
	 * Only defers to the support Fragment; no view or state is set up here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.tab_colleague, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		RegReceiver();
		listView = (StickyListHeadersListView) view.findViewById(R.id.colleague_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String user = adapter.getList().get(position).getUser();
				if (user.indexOf("@") > 0)
					user = user.substring(0, user.indexOf("@"));
				Intent i = new Intent(getActivity(), ColleagueItemActivity.class);
				i.putExtra("socket", user);
				i.putExtra("socket_name", LoadName.getInstance().getName(user));
				startActivity(i);
			}
		});
		new ColleagueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void RegReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Config.CONNECT);
		if (isReceiver == true) {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
			isReceiver = false;
		}
	}

	void UnRegReceiver() {
		if (isReceiver == false) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
			isReceiver = true;
		}
	}

	/**
	 * After a reconnect the roster is loaded again only if nothing is shown yet.
	 */
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Config.CONNECT.equals(intent.getAction())
					&& (adapter == null || adapter.getCount() < 1)) {
				new ColleagueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		UnRegReceiver();
	}

	/**
	 * Stores the server's colleague list and the display names, then shows the roster groups.
	 */
	class ColleagueTask extends AsyncTask<Void, Object, Collection<RosterGroup>> {
		@Override
		protected void onPostExecute(Collection<RosterGroup> result) {
			super.onPostExecute(result);
			if (result != null && getActivity() != null) {
				adapter = new UUTestBaseAdapter(getActivity(), result);
				listView.setAdapter(adapter);
			}
		}

		@Override
		protected Collection<RosterGroup> doInBackground(Void... params) {
			List<ColleagueBean> colleagues = HttpPara.HttpColleague();
			if (colleagues != null && colleagues.size() > 0) {
				ColleagueManager colleagueManager = new ColleagueManager(MyApplication.getInstance());
				colleagueManager.deleteNoexist(colleagues);
				colleagueManager.write(colleagues);
				MyApplication.getInstance().getSharedPreferences(Config.page, Context.MODE_PRIVATE)
						.edit().putString(Config.LOAD_NAME, JsonUtil.toJSON(LoadName.nameMap)).commit();
			}
			if (XmppTool.getOldConnection() == null)
				return null;
			return XmppTool.getOldConnection().getRoster().getGroups();
		}
	}
}
