/*
 * Shows a pull-to-refresh list of discussion items that are fetched a page at a time in the
 * background by TwoTask. A pull-down, or a DISCUSSION_ALL broadcast while
 * DiscussionFragment.discussionPage is 1, loads from the current time and replaces the list.
 * Scrolling to the bottom loads from adapter.getBottomTime() and may append. listboo gates
 * loading: it is cleared before each request and set again only when a page brings 20 or more
 * items. top marks a full reload and is reset after every result.
 */
package com.welvelix.android.user.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welvelix.android.user.adapter.DiscussionTwoAdapter;
import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.bean.DiscussionOneBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.database.DiscussionManager;
import com.welvelix.android.user.http.HttpPara;
import com.welvelix.android.user.util.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import prironor.ht.pehub.R;

public final class DiscussionTwoFragment extends Fragment {
	
	private View view;
	private PullToRefreshListView pull;
	private ListView listView;
	private DiscussionTwoAdapter adapter;
	private boolean listboo=true;//是否允许继续加载更多
	private View listBottom;
	private TextView foottext;
	private ProgressBar progressbar;
	/**
	 * True while the pending request is a full reload, so its result replaces the list instead of
	 * being appended.
	 */
	private boolean top=false;
	private DiscussionManager manager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.discussion_two, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		RegReceiver();
		manager=new DiscussionManager(getActivity());
		pull=(PullToRefreshListView) view.findViewById(R.id.list);
		listView=pull.getRefreshableView();
		listBottom = LayoutInflater.from(getActivity()).inflate(R.layout.listview_bottom,null);
		foottext=(TextView) listBottom.findViewById(R.id.bottom_text);//正在加载...
		progressbar=(ProgressBar) listBottom.findViewById(R.id.bottom_progress);
		// The footer is added before the adapter is set at the end of this method, which older
		// ListView versions require.
		listView.addFooterView(listBottom);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动到底部时加载更早的数据
				if (view.getLastVisiblePosition() == (view.getCount() - 1)&&listboo) {
					// Cleared before the task starts so further scroll-state changes cannot launch
					// a duplicate request while this one runs; getCount() includes the footer, so
					// reaching count-1 means the footer is visible.
					listboo=false;
					new TwoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,adapter.getBottomTime());
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getActivity().getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here.
				top=true;
				listboo=false;//当下拉的时候避免出现重复查询一次的情况
				// The current time as the cutoff asks for the newest page.
				new TwoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Date());
			}
		});

		adapter=new DiscussionTwoAdapter(getActivity());
		listView.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Stores the flag and updates the footer: a spinner while more may load, otherwise the
	 * adapter's item count with the spinner hidden.
	 */
	public void SetFoot(boolean boo) {
		listboo=boo;
		if (boo) {
			progressbar.setVisibility(View.VISIBLE);// 正在加载...
			foottext.setText("正在加载");
		}else {
			progressbar.setVisibility(View.GONE);// 显示总项数
			foottext.setText("共"+adapter.getCount()+"项");
		}
	}
	
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		List<ColleagueBean> adapterlist=new ArrayList<ColleagueBean>();
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Config.DISCUSSION_ALL)) {
				if (DiscussionFragment.discussionPage==1) {
					top=true;
					SetFoot(true);
					// SetFoot(true) shows the spinner but also sets listboo, so it is cleared
					// again to block scroll loading during this reload.
					listboo=false;
					new TwoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Date());
				}
			}else if (action.equals(Config.DISCUSSION_TOU_NEW_TWO)) {
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * True while the receiver is not registered, so repeated register or unregister calls do
	 * nothing.
	 */
	private boolean isReceiver=true;
	void RegReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(Config.DISCUSSION_TOU_NEW_TWO);
		filter.addAction(Config.DISCUSSION_ALL);
		if (isReceiver) {
			Log.e("AdviceSocket", "注册广播");
			getActivity().registerReceiver(broadcastReceiver, filter);
			isReceiver=false;
		}
	}

	void UnRegReceiver() {
		if (!isReceiver) {
			getActivity().unregisterReceiver(broadcastReceiver);
			isReceiver=true;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("aaa", "destroy");
		UnRegReceiver();
	}
	
	class TwoTask extends AsyncTask<Date,Void,List<DiscussionOneBean>>{

		@Override
		protected void onPostExecute(List<DiscussionOneBean> result) {
			super.onPostExecute(result);
			pull.onRefreshComplete();
			// A null result stops further loading; the footer then shows the count.
			if (result==null) {
				listboo=false;
			}else if (result.size()>0) {
				// Appends only for a bottom load when 20 or more items are already shown;
				// otherwise it replaces the list and scrolls to the top. Example: 20 shown and 20
				// returned gives 40 and keeps loading on; 7 returned gives 27 and stops it.
				if (!top&&adapter.getCount()>=20) {
					adapter.addList(manager.write(result));
				}else {
					adapter.SetList(manager.write(result));
					listView.setSelection(0);
				}
				if (result.size()>=20)
					listboo=true;
				else {
					listboo=false;
				}
			}else {
				listboo=false;
			}
			SetFoot(listboo);
			top=false;
		}

		@Override
		protected List<DiscussionOneBean> doInBackground(Date... params) {
			return HttpPara.HttpTwo(params[0]);
		}
		
	}

}
