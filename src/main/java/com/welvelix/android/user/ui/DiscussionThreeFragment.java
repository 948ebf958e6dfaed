/*
 * Lists discussion items in a pull-to-refresh list whose footer shows either a loading state or
 * the item count. ThreeTask fetches a page with HttpPara.HttpThree for a given Date. A refresh (a
 * pull, a DISCUSSION_ALL broadcast, or onStart with the matching page indices) passes the current
 * time and sets top, so the results replace the list. Scrolling to the last row passes
 * adapter.getBottomTime() instead, and those results are appended. The listboo flag gates loading
 * more, and the receiver is registered in onActivityCreated and unregistered in onDestroy.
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
import com.welvelix.android.user.adapter.DiscussionThreeAdapter;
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

public final class DiscussionThreeFragment extends Fragment {

  private DiscussionThreeAdapter adapter;
  private View view;
  private ListView listView;
  private PullToRefreshListView pull;
  private View listBottom;
  private TextView foottext;
  private ProgressBar progressbar;
  public DiscussionManager manager;
  /**
   * True when another page may be loaded. It is cleared when a load starts, which blocks
   * overlapping scroll loads.
   */
  private boolean listboo = true;
  /**
   * When set, the next result replaces the list instead of being appended. It is reset after each
   * result.
   */
  private boolean top = false;

  protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    List<ColleagueBean> adapterlist = new ArrayList<ColleagueBean>();

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(Config.DISCUSSION_ALL)) {
        // Reloads only while DiscussionFragment.discussionPage is 2.
        if (DiscussionFragment.discussionPage == 2) {
          top = true;
          // SetFoot(true) shows the loading footer and sets listboo, and the next line clears
          // listboo again so scrolling cannot start a second load.
          SetFoot(true);
          listboo = false;
          new ThreeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Date());
        }
      } else if (action.equals(Config.DISCUSSION_TOU_NEW_THREE)) {
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  };

  private boolean isReceiver = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.discussion_one, null);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    RegReceiver();
    manager = new DiscussionManager(getActivity());
    pull = (PullToRefreshListView) view.findViewById(R.id.list);
    listView = pull.getRefreshableView();
    listBottom = LayoutInflater.from(getActivity()).inflate(R.layout.listview_bottom, null);
    foottext = (TextView) listBottom.findViewById(R.id.bottom_text);
    progressbar = (ProgressBar) listBottom.findViewById(R.id.bottom_progress);
    // The footer is added before setAdapter, and it counts as the last row in the scroll check.
    listView.addFooterView(listBottom);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Runs on any scroll-state change while the last visible index is count-1. Because the
        // footer is that last row, reaching the footer triggers loading more.
        if (view.getLastVisiblePosition() == view.getCount() - 1) {
          if (listboo) {
            listboo = false;
            // The adapter's bottom time serves as the cursor for the next, older page.
            new ThreeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                adapter.getBottomTime());
          }
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    });
    pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        String label =
            DateUtils.formatDateTime(getActivity().getApplicationContext(),
                System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        top = true;
        listboo = false;
        new ThreeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Date());
      }
    });
    adapter = new DiscussionThreeAdapter(getActivity());
    listView.setAdapter(adapter);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Loads on start only when TabActivity.page is 4 and discussionPage is 2.
    if (TabActivity.page == 4) {
      if (DiscussionFragment.discussionPage == 2) {
        top = true;
        SetFoot(true);
        listboo = false;
        new ThreeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Date());
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  /**
   * Besides updating the footer, this also overwrites listboo with boo.
   */
  public void SetFoot(boolean boo) {
    listboo = boo;
    if (boo) {
      progressbar.setVisibility(View.VISIBLE);
      foottext.setText("正在加载");
    } else {
      progressbar.setVisibility(View.GONE);
      foottext.setText("共" + adapter.getCount() + "项");
    }
  }

  void RegReceiver() {
    IntentFilter intentfilter = new IntentFilter();
    intentfilter.addAction(Config.DISCUSSION_ALL);
    intentfilter.addAction(Config.DISCUSSION_TOU_NEW_THREE);
    // isReceiver true means the receiver is not registered yet, which prevents registering it
    // twice.
    if (isReceiver) {
      Log.e("AdviceSocket", "注册广播");
      getActivity().registerReceiver(broadcastReceiver, intentfilter);
      isReceiver = false;
    }
  }

  void UnRegReceiver() {
    if (!isReceiver) {
      getActivity().unregisterReceiver(broadcastReceiver);
      isReceiver = true;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.e("aaa", "destroy");
    UnRegReceiver();
  }

  class ThreeTask extends AsyncTask<Date, Void, List<DiscussionOneBean>> {
    @Override
    protected void onPostExecute(List<DiscussionOneBean> result) {
      super.onPostExecute(result);
      pull.onRefreshComplete();
      // A null result leaves the list unchanged and stops further scroll loads.
      if (result == null) {
        listboo = false;
      } else if (result.size() > 0) {
        // The list is replaced on a refresh or when the adapter holds fewer than 20 items. For
        // example, after a 20-item first page, a scroll load appends to it.
        if (top || adapter.getCount() < 20) {
          adapter.SetList(result);
          listView.setSelection(0);
        } else {
          adapter.addList(result);
        }
        // 20 is the full page size. A shorter page means there is nothing more to load.
        if (result.size() >= 20) {
          listboo = true;
        } else {
          listboo = false;
        }
      } else {
        listboo = false;
      }
      SetFoot(listboo);
      top = false;
    }

    @Override
    protected List<DiscussionOneBean> doInBackground(Date... params) {
      return HttpPara.HttpThree(params[0]);
    }
  }

}
