/*
 * Shows the members of one project as a list and keeps their online state current. When the
 * activity is created, the fragment registers a local broadcast receiver. It then reads the
 * project id, description, creator and creation time from the activity's launch intent and shows
 * the description block when one exists. Finally it starts TwoTask, which looks up the project's
 * users through DebateManager and turns them into ColleagueBean rows through ColleagueManager.
 * Online/offline broadcasts update the matching row in place, and tapping a row opens that
 * colleague's screen. The shared static onstart flag asks for a reload on the next onStart.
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
import com.welvelix.android.user.database.DebateManager;
import com.welvelix.android.user.imgdown.LoadName;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

import prironor.ht.pehub.R;

public final class DebateTwoFragment extends Fragment {
    private View view;
    private ListView listView;
    private ProjectTwoAdapter adapter;
    private TextView dec;
    private String username;
    /**
     * -1 means no project id was passed; TwoTask then skips the database and yields an empty list.
     */
    private long roomid=-1;
    private String roomdec;
    private String createuser;
    private String createtime;
    /**
     * Static, so one value is shared by every instance and can be set without a reference to the
     * fragment.
     */
    public static boolean onstart=false;
    /**
     * Registered for three actions, but only the offline/online action changes anything; the other
     * two fall through with no effect.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        List<ColleagueBean> adapterlist=new ArrayList<ColleagueBean>();
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            System.out.println("同事列表action="+action+"aaaa="+ intent.getAction());
            // Copies offonline into the first row whose username matches, then redraws. A bean
            // matching no row changes nothing, and break stops at the first match, so a later
            // duplicate username keeps its old state.
            if(action.equals(Config.MSG_OFFONLINE)){
                OffonlineBean bean=(OffonlineBean) intent.getSerializableExtra(Config.MSG_OFFONLINE);
                if(bean!=null){
                    for(int i=0;i<adapter.getList().size();i++){
                        if(adapter.getList().get(i).username.equals(bean.username)){
                            adapter.getList().get(i).offonline=bean.offonline;
                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                    }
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
        view = inflater.inflate(R.layout.project_two, null);
        return view;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called before the views and adapter exist; the isReceiver guard keeps a repeated call
        // from registering twice.
        RegReceiver();

        dec=(TextView) view.findViewById(R.id.project_dec);
        listView = (ListView) view.findViewById(R.id.main_list);
        // No header or footer is added to this list, so position indexes the adapter's list
        // directly; the row's username and name travel as the socket and socket_name extras.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent inten=new Intent(getActivity(),ColleagueItemActivity.class);
                inten.putExtra("socket",adapter.getList().get(position).username);
                inten.putExtra("socket_name",adapter.getList().get(position).name);
                getActivity().startActivity(inten);
            }
        });
        adapter = new ProjectTwoAdapter(getActivity());
        listView.setAdapter(adapter);
        // Project details come from the activity's launch intent, not fragment arguments; a
        // missing projectid leaves roomid at -1.
        username=getActivity().getIntent().getStringExtra("projectjid");
        roomid=getActivity().getIntent().getLongExtra("projectid",-1);
        roomdec=getActivity().getIntent().getStringExtra("projectdec");
        createuser=getActivity().getIntent().getStringExtra("createuser");
        createtime=getActivity().getIntent().getStringExtra("createtime");
        // Shown only for a non-empty description. replace turns each two-character backslash-n
        // sequence into a real line break, so text holding a, backslash, n, b prints a and b on
        // two lines. The creator's display name from LoadName and the formatted creation time
        // follow.
        if(roomdec!=null&&roomdec.length()>0){
            dec.setText("项目描述:"+roomdec.replace("\\n","\n")+"\n创建人:"+ LoadName.getInstance().getName(createuser)+"\n创建时间:"+ MathUtil.getTwoDate(createtime));
            dec.setVisibility(View.VISIBLE);
        }else{
            dec.setVisibility(View.GONE);
        }
        new TwoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On first creation onActivityCreated has already started a load, so this only reloads
        // when onstart is true; clearing the flag first makes each set cause exactly one reload.
        if(onstart){
            onstart=false;
            new TwoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }



    /**
     * The result is never null: an empty list when roomid is -1 or the project has no users.
     */
    class TwoTask extends AsyncTask<Void, Void, List<ColleagueBean>>{
        @Override
        protected List<ColleagueBean> doInBackground(Void... params) {
            List<ColleagueBean> clist=new ArrayList<ColleagueBean>();
            List<ProjectBean> list=new ArrayList<ProjectBean>();
            if(roomid!=-1){
                DebateManager manager=new DebateManager(getActivity());
                list=manager.queryUser(roomid);
                if(list!=null&&list.size()>0){
                    ColleagueManager cmanager=new ColleagueManager(getActivity());
                    clist=cmanager.writeImg(list);
                }
            }
            return clist;
        }
        @Override
        protected void onPostExecute(List<ColleagueBean> result) {
            super.onPostExecute(result);
            // Closes the shared loading dialog whatever the result.
            LoadDialog.getInstance().cancelDialog();
            Log.e("小小线程", "main");

            adapter.SetList(result);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent through the same local manager reach
     * this receiver.
     */
    void RegReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Config.MSG);
        filter.addAction(Config.MSG_MI);
        filter.addAction(Config.MSG_OFFONLINE);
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
    /**
     * true means not registered; RegReceiver and UnRegReceiver flip it so each registration is
     * matched by one unregistration.
     */
    public boolean isReceiver=true;
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("aaa", "destroy");
        // Pairs with registration in onActivityCreated, so broadcasts keep updating rows while the
        // fragment is stopped but not yet destroyed.
        UnRegReceiver();
    }
    /**
     * Opens the add screen for this project; without a project id the extra is -1.
     */
    public void add(){
        Intent intent=new Intent(getActivity(),DebateAddActivity.class);
        intent.putExtra("projectid", roomid);
        startActivity(intent);
    }



}
