/*
 * Shows the first discussion page as a pull-to-refresh list that loads from the network in pages.
 * OneTask fetches items with HttpPara.HttpOne from a date: the current time for a refresh from the
 * top, or the adapter's bottom time when the user scrolls to the footer. listboo allows a
 * footer-triggered load and is cleared while one runs or when no more pages are expected. top
 * makes the next result replace the list instead of being appended. Refreshes come from pull-down,
 * from a DISCUSSION_ALL broadcast while this page is selected, and from onStart when both the tab
 * and the pager point here.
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
import com.welvelix.android.user.adapter.DiscussionOneAdapter;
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

public final class DiscussionOneFragment extends Fragment{
    private PullToRefreshListView pull;
    private ListView listView;
    private View view;
    private DiscussionOneAdapter adapter;
    private View listBottom;
    private TextView foottext;
    private ProgressBar progressbar;
    /**
     * true when scrolling to the footer may start another load; false while a load runs or after a
     * short, empty or failed page.
     */
    private boolean listboo=true;
    private DiscussionManager manager;
    /**
     * Set before a refresh from the top so onPostExecute replaces the rows and scrolls to the
     * first; reset after every result.
     */
    private boolean top = false;
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        List<ColleagueBean> adapterlist=new ArrayList<ColleagueBean>();
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reloads only while the pager's stored page is this one (0). SetFoot(true) shows the
            // loading footer but also sets listboo true, so listboo is cleared right after to
            // block a scroll-triggered load while this one runs.
            if(action.equals(Config.DISCUSSION_ALL)){
                if(DiscussionFragment.discussionPage==0){
                    top = true;
                    SetFoot(true);
                    listboo=false;
                    new OneTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Date());
                }
            }else if(action.equals(Config.DISCUSSION_TOU_NEW_ONE)){
                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.discussion_one, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RegReceiver();
        manager=new DiscussionManager(getActivity());

        pull = (PullToRefreshListView) view.findViewById(R.id.list);
        listView=pull.getRefreshableView();
        // The footer shows either a spinner with a loading label or the item total. It is added
        // before setAdapter, which older platform versions require for footers.
        listBottom = LayoutInflater.from(getActivity()).inflate(R.layout.listview_bottom, null);
        foottext=(TextView) listBottom.findViewById(R.id.bottom_text);
        progressbar=(ProgressBar) listBottom.findViewById(R.id.bottom_progress);
        listView.addFooterView(listBottom);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int curretItem;
                int total;
                curretItem = view.getLastVisiblePosition();// 最后显示的数据的位置
                // getCount includes the footer, so total is the footer's position and the check
                // passes when the footer is the last visible row, on any scroll state change.
                total = view.getCount() - 1;
                if (curretItem == total) {
                    if(listboo){
                        // Clearing listboo first keeps further scroll events from starting a
                        // second load of the same page; getBottomTime supplies the cursor for the
                        // next page.
                        listboo=false;
                        new OneTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,adapter.getBottomTime());
                    }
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
                // Updates the pull header's last-updated label with the current date and time,
                // then refreshes from the top with the current date.
                String label = DateUtils.formatDateTime(
                        getActivity().getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                top=true;
                listboo=false;
                new OneTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Date());
            }
        });
        adapter=new DiscussionOneAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads on start only when TabActivity.page is 4 and the pager shows this page, so it does
        // not fetch while another tab or page is showing.
        if(TabActivity.page==4){
            if(DiscussionFragment.discussionPage==0){
                top=true;
                SetFoot(true);
                listboo=false;
                new OneTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Date());
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    /**
     * Sets listboo as well as the footer: true shows the spinner and loading label, false hides
     * the spinner and shows the adapter's count as the total.
     */
    public void SetFoot(boolean boo){
        listboo=boo;
        if(boo){
            progressbar.setVisibility(View.VISIBLE);
            foottext.setText("正在加载");
        }else{
            progressbar.setVisibility(View.GONE);
            foottext.setText("共"+adapter.getCount()+"项");
        }
    }

    void RegReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Config.DISCUSSION_ALL);
        filter.addAction(Config.DISCUSSION_TOU_NEW_ONE);
        if (isReceiver) {
            Log.e("AdviceSocket", "注册广播");
            // Registered on the activity context, so it receives the global DISCUSSION_ALL
            // broadcast that DiscussionFragment sends on page change.
            getActivity().registerReceiver(broadcastReceiver, filter);
            isReceiver = false;
        }
    }

    void UnRegReceiver() {
        if (!isReceiver) {
            getActivity().unregisterReceiver(broadcastReceiver);
            isReceiver = true;
        }
    }
    private boolean isReceiver=true;
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("aaa", "destroy");
        UnRegReceiver();
    }

    /**
     * Fetches a page keyed by a date; a null result counts as a failed load.
     */
    class OneTask extends AsyncTask<Date, Void, List<DiscussionOneBean>>{
        @Override
        protected List<DiscussionOneBean> doInBackground(Date... params) {
            return HttpPara.HttpOne(params[0]);
        }
        @Override
        protected void onPostExecute(List<DiscussionOneBean> result) {
            super.onPostExecute(result);
            // Ends the pull-down animation for every result, including failures and footer loads.
            pull.onRefreshComplete();
            if(result==null){
                listboo=false;
            }else if(result.size()>0){
                // Appends only for a footer load when at least 20 rows are already shown; a
                // refresh, or a load when fewer than 20 rows are shown, replaces the list and
                // jumps to the top.
                if(!top&&adapter.getCount()>=20){
                    adapter.addList(result);
                }else{
                    adapter.SetList(result);
                    listView.setSelection(0);
                }
                // A page of 20 or more means more may follow: a page of 20 re-enables footer
                // loading, while a page of 7 stops it and the footer shows the total instead.
                if(result.size()>=20){
                    listboo=true;
                }else{
                    listboo=false;
                }
            }else{
                listboo=false;
            }
            // The footer always reflects the final listboo, and top is reset so the next footer
            // load is not treated as a refresh.
            SetFoot(listboo);
            top=false;
        }
    }

}
