/*
 * Hosts three discussion pages in a ViewPager with an underline indicator and three clickable
 * title texts. init creates the three child fragments under the child fragment manager and binds
 * pager and indicator. On each page change it stores the index in the static discussionPage,
 * broadcasts DISCUSSION_ALL and highlights the matching title. Tapping a title, or a
 * DISCUSSION_TAB broadcast carrying a page index, moves the indicator to that page. The receiver
 * is registered on the activity once the activity is created and removed in onDestroy.
 */
package com.welvelix.android.user.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.core.Config;

import java.util.ArrayList;
import java.util.List;

import prironor.ht.pehub.R;

public final class DiscussionFragment extends Fragment implements View.OnClickListener{
    private View view;
    private ViewPager mPager;
    private List<Fragment> list;
    private PageIndicator mIndicator;
    private TestFragmentAdapter mAdapter;
    private UnderlinePageIndicator indicator;
    FragmentManager manager;
    /**
     * Titles for pages 0, 1 and 2, filled in init in pager order.
     */
    private TextView[] text=new TextView[3];
    /**
     * Static so the child pages can read the selected page; it starts at 0, matching the first
     * page, and only onPageSelected changes it.
     */
    public static int discussionPage=0;
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        List<ColleagueBean> adapterlist=new ArrayList<ColleagueBean>();
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The extra is the page index to show; -1, also returned when the extra is missing,
            // leaves the page unchanged.
            if(action.equals(Config.DISCUSSION_TAB)){
                int inpage=intent.getIntExtra(Config.DISCUSSION_TAB, -1);
                if(inpage!=-1){
                    indicator.setCurrentItem(inpage);
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("5555555555555555555555555555555555555 onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        System.out.println("555555555555555555555555 onCreateView()");
        view = inflater.inflate(R.layout.tab_discussion, null);
        System.out.println("dis");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        System.out.println("555555555555555555555555 onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        RegReceiver();
        init();
    }

    private void init(){
        text[0]=(TextView) view.findViewById(R.id.one);
        text[0].setOnClickListener(this);
        text[1]=(TextView) view.findViewById(R.id.two);
        text[1].setOnClickListener(this);
        text[2]=(TextView) view.findViewById(R.id.three);
        text[2].setOnClickListener(this);
        // The add order fixes the page indexes: 0 is DiscussionOneFragment, 1
        // DiscussionTwoFragment, 2 DiscussionThreeFragment, matching the title order and the
        // checks in onPageSelected.
        list = new ArrayList<>();
        list.add(new DiscussionOneFragment());
        list.add(new DiscussionTwoFragment());
        list.add(new DiscussionThreeFragment());
        // The child fragment manager nests the pages inside this fragment so they live with it.
        manager=getChildFragmentManager();
        mAdapter = new TestFragmentAdapter(manager,list);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // With three pages, a limit of 2 keeps both other pages in place from any position, so
        // swiping does not rebuild them.
        mPager.setOffscreenPageLimit(2);
        indicator = (UnderlinePageIndicator) view.findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        indicator.setFades(false);
        mIndicator = indicator;
        // The listener goes on the indicator, which was bound to the pager just above, rather than
        // on the pager itself.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // The index is stored before broadcasting because DiscussionOneFragment's receiver
                // checks discussionPage==0 to decide whether to reload.
                discussionPage=arg0;
                Intent intent=new Intent();
                intent.setAction(Config.DISCUSSION_ALL);
                // Sent as a global broadcast, which receivers registered on the activity such as
                // DiscussionOneFragment's receive, and again through LocalBroadcastManager for
                // local receivers.
                getActivity().sendBroadcast(intent);
                //发送广播
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                // The selected title turns blue (#0A9FDD) and the other two white; an index
                // outside 0 to 2 leaves the colors as they were.
                if(arg0==0){
                    text[0].setTextColor(Color.parseColor("#0A9FDD"));
                    text[1].setTextColor(Color.parseColor("#ffffff"));
                    text[2].setTextColor(Color.parseColor("#ffffff"));
                }else if(arg0==1){
                    text[0].setTextColor(Color.parseColor("#ffffff"));
                    text[1].setTextColor(Color.parseColor("#0A9FDD"));
                    text[2].setTextColor(Color.parseColor("#ffffff"));
                }else if(arg0==2){
                    text[0].setTextColor(Color.parseColor("#ffffff"));
                    text[1].setTextColor(Color.parseColor("#ffffff"));
                    text[2].setTextColor(Color.parseColor("#0A9FDD"));
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }
    @Override
    public void onClick(View v) {
        // Each title id maps to its page index; moving the indicator moves the pager, so a tap
        // goes through onPageSelected like a swipe.
        switch(v.getId()){
            case R.id.one:
                indicator.setCurrentItem(0);
                break;
            case R.id.two:
                indicator.setCurrentItem(1);
                break;
            case R.id.three:
                indicator.setCurrentItem(2);
                break;
        }
    }

    void RegReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Config.DISCUSSION_TAB);
        if (isReceiver) {
            Log.e("AdviceSocket", "注册广播");
            // Registered on the activity context, not the local manager, so it receives global
            // DISCUSSION_TAB broadcasts.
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
    /**
     * true while unregistered; guards against registering twice and against unregistering a
     * receiver that was never registered.
     */
    private boolean isReceiver=true;
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("aaa", "destroy");
        UnRegReceiver();
    }


}
