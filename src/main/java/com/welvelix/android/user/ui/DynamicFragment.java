/*
 * Shows one mixed feed of recent activity: colleague chats, project chats, debate chats and two
 * discussion items, each tagged by a page code (0 colleague, 1 project, 4 debate, 2 and 3
 * discussion). When the activity is created, the fragment registers a local broadcast receiver and
 * starts MainTask, which reads colleague, project and debate entries from the database managers,
 * sorts them newest first with ComparatorValues and gives them to the adapter. After that first
 * load, OneTask and ThreeTask each fetch one discussion item over HTTP and merge it into the same
 * list. Message broadcasts then update entries in place or add new ones, re-sort the list and
 * notify the adapter, while the one and three flags keep at most one of each HTTP task running.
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

import com.welvelix.android.user.adapter.DynamicAdapter;
import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.bean.DiscussionOneBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.bean.TimeBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.database.ColleagueManager;
import com.welvelix.android.user.database.DebateManager;
import com.welvelix.android.user.database.ProjectManager;
import com.welvelix.android.user.http.HttpPara;
import com.welvelix.android.user.imgdown.LoadName;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import prironor.ht.pehub.R;

public class DynamicFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; init looks up the list view inside it, so onCreateView
     * must have run before onActivityCreated calls init.
     */
    private View view;
    private ListView listView;
    /**
     * Holds the feed entries. It is created in init, or in the CONNECT branch if it is still null.
     * Most receiver branches and tasks edit the list returned by getList in place and then call
     * notifyDataSetChanged.
     */
    private DynamicAdapter adapter;
    /**
     * Last MainTask result. It is assigned in the background step and again in onPostExecute
     * before being passed to the adapter.
     */
    private List<TimeBean> list = new ArrayList<TimeBean>();
    /**
     * Both database helpers are created in onActivityCreated before the receiver is registered.
     * The receiver uses them to read a project or debate entry that is not yet in the list.
     */
    private ProjectManager pmanager;
    private DebateManager dmanager;
    /**
     * True while the receiver is not registered. RegReceiver and UnRegReceiver flip it, so each
     * registers or unregisters only when the other has run before.
     */
    private boolean isReceiver = true;

    /**
     * Set to 1 when the first MainTask result arrives. Only that first load starts the discussion
     * tasks; later reloads triggered by CONNECT do not.
     */
    int first = 0;

    /**
     * Handles each action added in RegReceiver. A chat action finds the matching entry by page
     * code and key, then updates its preview text, date and counter, or adds a new entry. It then
     * re-sorts the list newest first and notifies the adapter.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        List<ColleagueBean> adapterlist = new ArrayList<ColleagueBean>();

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action constant is compared with equals on this value, so a broadcast must
            // carry a non-null action.
            String action = intent.getAction();
            System.out.println("同事列表action=" + action + "aaaa="
                    + intent.getAction());
            ColleagueItemBean bean;
            boolean boo;
            int i;
            // Colleague chat: page 0 entries are ColleagueBeans keyed by username. The key taken
            // from the message is tousername when isComMeg is set and username otherwise.
            if (action.equals(Config.MSG)) {
                System.out.println("aaamsg="
                        + intent.getSerializableExtra(Config.MSG));
                bean = (ColleagueItemBean) intent
                        .getSerializableExtra(Config.MSG);
                boolean aboo = true;
                if (bean != null) {
                    ColleagueBean abean = new ColleagueBean();
                    // Only the first page 0 entry with a matching username is updated, and its
                    // counter goes up by one, for example from 2 to 3.
                    for (i = 0; i < adapter.getList().size(); i++) {
                        if (adapter.getList().get(i).page == 0) {
                            abean = (ColleagueBean) adapter.getList().get(i);
                            if (abean.username
                                    .equals(bean.isComMeg ? bean.tousername
                                            : bean.username)) {
                                aboo = false;
                                abean.signature = bean.body;
                                abean.chatdate = bean.sentDate;
                                abean.number++;
                                break;
                            }
                        }
                    }
                    // No match was found, so a new page 0 entry starts with a counter of 1 and a
                    // display name from LoadName for the same key.
                    if (aboo) {
                        abean = new ColleagueBean();
                        abean.signature = bean.body;
                        abean.chatdate = bean.sentDate;
                        abean.number = 1;
                        abean.username = bean.isComMeg ? bean.tousername
                                : bean.username;
                        abean.page = 0;
                        abean.name = LoadName.getInstance().getName(
                                abean.username);
                        adapter.addOne(abean);
                    }
                    // Re-sorting moves the updated entry according to its new chatdate. In
                    // newest-first order, a message with the latest sentDate rises to the top.
                    Collections.sort(adapter.getList(), new ComparatorValues());
                    adapter.notifyDataSetChanged();
                }
            }

            // Uses the same lookup as the MSG branch, but sets the counter to 0 instead of
            // incrementing it. A matched entry shows a placeholder when the body is an image.
            if (action.equals(Config.MSG_MI)) {
                System.out.println("aaamsg="
                        + JsonUtil.toJSON(intent
                        .getSerializableExtra(Config.MSG_MI)));
                bean = (ColleagueItemBean) intent
                        .getSerializableExtra(Config.MSG_MI);
                if (bean != null) {
                    boo = true;
                    ColleagueBean abean = new ColleagueBean();
                    for (i = 0; i < adapter.getList().size(); i++) {
                        if (adapter.getList().get(i).page == 0) {
                            abean = (ColleagueBean) adapter.getList().get(i);
                            if (abean.username
                                    .equals(bean.isComMeg ? bean.tousername
                                            : bean.username)) {
                                boo = false;

                                // image messages are shown as a placeholder
                                boolean bodyboo = false;
                                // A body counts as an image when it is longer than 13 characters,
                                // starts with the 7-character <image> tag and ends with the
                                // 8-character </image> tag. For example, <image>a.png</image> has
                                // 20 characters and passes all three checks.
                                if (bean.body.length() > 13
                                        && bean.body.substring(0, 7).equals(
                                        "<image>")
                                        && bean.body.subSequence(
                                        bean.body.length() - 8,
                                        bean.body.length()).equals(
                                        "</image>")) {
                                    bodyboo = true;
                                }
                                abean.signature = bodyboo ? "<图片>" : bean.body;
                                abean.chatdate = bean.sentDate;
                                abean.number = 0;
                                break;
                            }
                        }
                    }
                    // A new entry created here stores the raw body without running the image
                    // check.
                    if (boo) {
                        abean = new ColleagueBean();
                        abean.signature = bean.body;
                        abean.chatdate = bean.sentDate;
                        abean.number = 0;
                        abean.username = bean.isComMeg ? bean.tousername
                                : bean.username;
                        abean.page = 0;
                        abean.name = LoadName.getInstance().getName(
                                abean.username);
                        adapter.addOne(abean);
                    }
                    Collections.sort(adapter.getList(), new ComparatorValues());
                    adapter.notifyDataSetChanged();
                }
            }
            // Project chat: page 1 entries are ProjectBeans whose project_key is matched against
            // the message's tousername. A match has its counter raised by one.
            if (action.equals(Config.MSG_PROJECT)) {
                bean = (ColleagueItemBean) intent
                        .getSerializableExtra(Config.MSG_PROJECT);
                if (bean != null) {
                    boo = true;
                    ProjectBean abean = new ProjectBean();
                    for (i = 0; i < adapter.getList().size(); i++) {
                        if (adapter.getList().get(i).page == 1) {
                            abean = (ProjectBean) adapter.getList().get(i);
                            if (bean.tousername.equals(abean.project_key)) {
                                boo = false;
                                abean.signature = bean.body;
                                abean.number++;
                                abean.chatdate = bean.sentDate;
                                break;
                            }
                        }
                    }
                    // No entry exists yet, so the project is read from the database. If it is not
                    // found, the whole onReceive returns, so this call does no sort, no notify and
                    // no later checks.
                    if (boo) {
                        abean = pmanager.queryProjectOne(bean.tousername);
                        if (abean == null) {
                            return;
                        }
                        abean.signature = bean.body;
                        abean.number = 1;
                        abean.chatdate = bean.sentDate;
                        abean.page = 1;
                        adapter.addOne(abean);
                    }
                    Collections.sort(adapter.getList(), new ComparatorValues());
                    adapter.notifyDataSetChanged();
                }
            }

            // Debate chat, handled like the project branch but with page code 4 and the debate
            // database helper.
            if (action.equals(Config.MSG_DEBATE)) {
                bean = (ColleagueItemBean) intent
                        .getSerializableExtra(Config.MSG_DEBATE);
                if (bean != null) {
                    boo = true;
                    ProjectBean abean = new ProjectBean();
                    for (i = 0; i < adapter.getList().size(); i++) {
                        if (adapter.getList().get(i).page == 4) {
                            abean = (ProjectBean) adapter.getList().get(i);
                            if (bean.tousername.equals(abean.project_key)) {
                                boo = false;
                                abean.signature = bean.body;
                                abean.number++;
                                abean.chatdate = bean.sentDate;
                                break;
                            }
                        }
                    }
                    if (boo) {
                        abean = dmanager.queryProjectOne(bean.tousername);
                        if (abean == null) {
                            return;
                        }
                        abean.signature = bean.body;
                        abean.number = 1;
                        abean.chatdate = bean.sentDate;
                        abean.page = 4;
                        adapter.addOne(abean);
                    }
                    Collections.sort(adapter.getList(), new ComparatorValues());
                    adapter.notifyDataSetChanged();
                }
            }

            // Project chat handled like MSG_MI: the counter is set to 0 and image bodies show the
            // placeholder. This applies both to a matched entry and to a new one read from the
            // database.
            if (action.equals(Config.MSG_PROJECT_MI)) {
                bean = (ColleagueItemBean) intent
                        .getSerializableExtra(Config.MSG_PROJECT_MI);
                System.out.println("bean MSG_PROJECT_MI+"
                        + JsonUtil.toJSON(bean));
                if (bean != null) {
                    boo = true;
                    ProjectBean abean = new ProjectBean();
                    for (i = 0; i < adapter.getList().size(); i++) {
                        if (adapter.getList().get(i).page == 1) {
                            abean = (ProjectBean) adapter.getList().get(i);
                            if (bean.tousername.equals(abean.project_key)) {
                                boo = false;
                                boolean bodyboo = false;
                                if (bean.body.length() > 13
                                        && bean.body.substring(0, 7).equals(
                                        "<image>")
                                        && bean.body.subSequence(
                                        bean.body.length() - 8,
                                        bean.body.length()).equals(
                                        "</image>")) {
                                    bodyboo = true;
                                }
                                abean.signature = bodyboo ? "<图片>" : bean.body;
                                abean.number = 0;
                                abean.chatdate = bean.sentDate;
                                break;
                            }
                        }
                    }
                    // Because of the body null check, a new entry is only created from the
                    // database when the message has a body to show.
                    if (boo && bean != null && bean.body != null) {
                        abean = pmanager.queryProjectOne(bean.tousername);
                        if (abean == null) {
                            return;
                        }
                        boolean bodyboo = false;
                        if (bean.body.length() > 13
                                && bean.body.substring(0, 7).equals(
                                "<image>")
                                && bean.body.subSequence(bean.body.length() - 8,
                                bean.body.length()).equals("</image>")) {
                            bodyboo = true;
                        }
                        abean.signature = bodyboo ? "<图片>" : bean.body;
                        abean.number = 0;
                        abean.chatdate = bean.sentDate;
                        abean.page = 1;
                        adapter.addOne(abean);
                    }
                    Collections.sort(adapter.getList(), new ComparatorValues());
                    adapter.notifyDataSetChanged();
                }

            } else if (action.equals(Config.MSG_DEBATE_MI)) {
                // Debate counterpart of MSG_PROJECT_MI, using page code 4 and the debate database
                // helper, with the same early return when the debate is not found.
                bean = (ColleagueItemBean) intent
                        .getSerializableExtra(Config.MSG_DEBATE_MI);
                if (bean != null) {
                    boolean boo1 = true;
                    ProjectBean abean = new ProjectBean();
                    for (i = 0; i < adapter.getList().size(); i++) {
                        if (adapter.getList().get(i).page == 4) {
                            abean = (ProjectBean) adapter.getList().get(i);
                            if (bean.tousername.equals(abean.project_key)) {
                                boo1 = false;
                                boolean bodyboo = false;
                                if (bean.body.length() > 13
                                        && bean.body.substring(0, 7).equals(
                                        "<image>")
                                        && bean.body.subSequence(
                                        bean.body.length() - 8,
                                        bean.body.length()).equals(
                                        "</image>")) {
                                    bodyboo = true;
                                }
                                abean.signature = bodyboo ? "<图片>" : bean.body;
                                abean.number = 0;
                                abean.chatdate = bean.sentDate;
                                break;
                            }
                        }
                    }
                    if (boo1 && bean != null && bean.body != null) {
                        abean = dmanager.queryProjectOne(bean.tousername);
                        if (abean == null) {
                            return;
                        }
                        boolean bodyboo = false;
                        if (bean.body.length() > 13
                                && bean.body.substring(0, 7).equals(
                                "<image>")
                                && bean.body.subSequence(bean.body.length() - 8,
                                bean.body.length()).equals("</image>")) {
                            bodyboo = true;
                        }
                        abean.signature = bodyboo ? "<图片>" : bean.body;
                        abean.number = 0;
                        abean.chatdate = bean.sentDate;
                        abean.page = 4;
                        adapter.addOne(abean);
                    }
                    Collections.sort(adapter.getList(), new ComparatorValues());
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals(Config.DEBATE_REMOVE)) {
                // Removes the first project or debate entry (page 1 or 4) whose project_key equals
                // the broadcast bean's key. If no entry matches, the list is unchanged and is only
                // redrawn.
                ProjectBean abean = (ProjectBean) intent
                        .getSerializableExtra(Config.DEBATE_REMOVE);
                if (abean != null) {
                    ProjectBean cbean;
                    for (int i1 = 0; i1 < adapter.getList().size(); i1++) {
                        if (adapter.getList().get(i1).page == 1
                                || adapter.getList().get(i1).page == 4) {
                            cbean = (ProjectBean) adapter.getList().get(i1);
                            if (abean.project_key.equals(cbean.project_key)) {
                                adapter.getList().remove(cbean);
                                break;
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

            }
            // Second chain of actions. DISCUSSION_TOU_NEW_ZERO only redraws the list, and the null
            // check covers the case where the adapter does not exist yet.
            if (action.equals(Config.DISCUSSION_TOU_NEW_ZERO)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (action.equals(Config.DISCUSSION_NEW)) {

                // The one and three flags stay at 1 until each task's onPostExecute resets them. A
                // burst of DISCUSSION_NEW broadcasts therefore starts at most one OneTask and one
                // ThreeTask at a time.
                if (one == 0) {
                    one = 1;
                    new OneTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, new Date[]{});
                }
                if (three == 0) {
                    three = 1;
                    new ThreeTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, new Date[]{});
                }
            } else if (action.equals(Config.CONNECT)) {
                // On CONNECT, the adapter is created if it is missing. The database load is
                // repeated only when the list is null or empty, so existing entries are not
                // replaced.
                if (adapter == null) {
                    adapter = new DynamicAdapter(getActivity());
                    listView.setAdapter(adapter);
                }
                if (adapter.getList() == null || adapter.getList().size() < 1) {
                    new MainTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    };

    /**
     * Busy flags for ThreeTask and OneTask: 1 while the task is running, 0 otherwise.
     */
    int three = 0;
    int one = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("1111111111111111dy_ OnCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the container's layout parameters are not
        // applied to the root view.
        view = inflater.inflate(R.layout.tab_dynamic, null);
        System.out.println("11111111111111111dy_ onCreateView");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        System.out.println("11111111111111111111111dy_ onActivityCreated()");
        // The managers are created and the receiver registered before init builds the adapter. The
        // CONNECT branch allows for a null adapter; the other branches expect init to have run
        // already.
        pmanager = new ProjectManager(getActivity());
        dmanager = new DebateManager(getActivity());
        RegReceiver();

        init();
    }

    private void init() {
        // Binds the adapter to the list, wires item clicks that dispatch on each entry's page
        // code, and starts the first database load.
        listView = (ListView) view.findViewById(R.id.main_list);
        adapter = new DynamicAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Project entry: its counter is cleared, then ProjectTabActivity opens with the
                // project's name, key, id, description and last chat date.
                if (adapter.getList().get(position).page == 1) {
                    ProjectBean bean = (ProjectBean) adapter.getList().get(position);
                    bean.number = 0;
                    Intent intent = new Intent(getActivity(),
                            ProjectTabActivity.class);
                    intent.putExtra("projectname", bean.project_name);
                    intent.putExtra("projectjid", bean.project_key);
                    intent.putExtra("projectid", bean.project_id);
                    intent.putExtra("projectdec", bean.project_dec);
                    intent.putExtra("project_time", bean.chatdate);
                    startActivity(intent);
                } else if (adapter.getList().get(position).page == 0) {
                    // Colleague entry: its counter is cleared and the chat screen opens for its
                    // username and display name.
                    Intent intent = new Intent(getActivity(),
                            ColleagueItemActivity.class);
                    ColleagueBean bean = (ColleagueBean) adapter.getList().get(position);
                    bean.number = 0;
                    intent.putExtra("socket", bean.username);
                    intent.putExtra("socket_name", bean.name);
                    getActivity().startActivity(intent);
                } else if (adapter.getList().get(position).page == 2
                        || adapter.getList().get(position).page == 3) {
                    // Discussion entries switch the host to inner page 4, which requires the host
                    // activity to be a TabActivity. DISCUSSION_TAB is then broadcast with 0 for
                    // page 2 and 2 for page 3, both system-wide and through LocalBroadcastManager.
                    TabActivity activity = (TabActivity) getActivity();
                    activity.setInPage(4);
                    Intent intent = new Intent();
                    intent.setAction(Config.DISCUSSION_TAB);
                    intent.putExtra(Config.DISCUSSION_TAB,
                            adapter.getList().get(position).page == 2 ? 0 : 2);
                    getActivity().sendBroadcast(intent);
                    LocalBroadcastManager.getInstance(getActivity())
                            .sendBroadcast(intent);
                } else if (adapter.getList().get(position).page == 4) {
                    // Debate entry: handled like a project entry, but it opens DebateTabActivity
                    // and also passes the creation time and creator.
                    ProjectBean bean = (ProjectBean) adapter.getList().get(position);
                    bean.number = 0;
                    Intent intent = new Intent(getActivity(),
                            DebateTabActivity.class);
                    intent.putExtra("projectname", bean.project_name);
                    intent.putExtra("projectjid", bean.project_key);
                    intent.putExtra("projectid", bean.project_id);
                    intent.putExtra("projectdec", bean.project_dec);
                    intent.putExtra("project_time", bean.chatdate);
                    intent.putExtra("createtime", bean.createtime);
                    intent.putExtra("createuser", bean.createuser);

                    startActivity(intent);
                }
                // Redraws the list so a cleared counter shows immediately.
                adapter.notifyDataSetChanged();
            }
        });
        System.out.println("111111111111111111111111第一个显示启动准备中....");
        // First database load. Its onPostExecute starts the discussion fetches.
        new MainTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStart() {
        super.onStart();

        System.out.println("11111111111111111111111111dy_ OnStart");
    }

    void RegReceiver() {
        // Subscribes to every action the receiver handles through LocalBroadcastManager, so only
        // broadcasts sent within the app reach it. The isReceiver check prevents registering the
        // same receiver twice.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Config.MSG);
        filter.addAction(Config.MSG_MI);
        filter.addAction(Config.MSG_PROJECT);
        filter.addAction(Config.MSG_DEBATE);
        filter.addAction(Config.MSG_PROJECT_MI);
        filter.addAction(Config.MSG_DEBATE_MI);
        filter.addAction(Config.DISCUSSION_TOU_NEW_ZERO);
        filter.addAction(Config.DISCUSSION_NEW);
        filter.addAction(Config.DEBATE_REMOVE);
        filter.addAction(Config.CONNECT);

        if (isReceiver) {

            Log.e("AdviceSocket", "注册广播");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
            isReceiver = false;
        }

    }

    void UnRegReceiver() {
        // Undoes RegReceiver only if a registration is active, then marks the receiver as
        // unregistered again.
        if (!isReceiver) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
            isReceiver = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("aaa", "destroy");
        // Unregistering here stops broadcasts from reaching this fragment after it is destroyed.
        UnRegReceiver();
    }

    /** Orders entries by chat date, newest first. */
    public static final class ComparatorValues implements Comparator<TimeBean> {
        /**
         * Takes chatdate from a ColleagueBean or a ProjectBean; any other TimeBean keeps a key of
         * 0. Larger keys sort first: m1=200 and m2=100 give -1, so object1 is placed before
         * object2. Equal keys give 0, and the stable Collections.sort keeps their existing order.
         */
        @Override
        public int compare(TimeBean object1, TimeBean object2) {
            long m1 = 0;
            long m2 = 0;
            if (object1 instanceof ColleagueBean) {
                ColleagueBean fbean1 = (ColleagueBean) object1;
                m1 = fbean1.chatdate;
            } else if (object1 instanceof ProjectBean) {
                ProjectBean pbean1 = (ProjectBean) object1;
                m1 = pbean1.chatdate;
            }

            if (object2 instanceof ColleagueBean) {
                ColleagueBean fbean1 = (ColleagueBean) object2;
                m2 = fbean1.chatdate;
            } else if (object2 instanceof ProjectBean) {
                ProjectBean pbean1 = (ProjectBean) object2;
                m2 = pbean1.chatdate;
            }
            int result = 0;
            if (m1 < m2) {
                result = 1;
            }
            if (m1 > m2) {
                result = -1;
            }
            return result;
        }
    }

    /**
     * Loads the feed from the local database off the UI thread, then installs it on the UI thread.
     */
    class MainTask extends AsyncTask<Void, Void, List<TimeBean>> {

        /**
         * Dismisses the shared loading dialog and replaces the adapter's list with the result. On
         * the first load only, it starts OneTask and ThreeTask unless they are already running.
         */
        protected void onPostExecute(List<TimeBean> result) {
            super.onPostExecute(result);
            LoadDialog.getInstance().cancelDialog();
            Log.e("小小线程", "11111111111查询动态 完成  post");
            list = result;
            adapter.SetList(list);
            if (first == 0) {
                first = 1;
                if (one == 0) {
                    one = 1;
                    new OneTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, new Date[]{});
                }
                if (three == 0) {
                    three = 1;
                    new ThreeTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, new Date[]{});
                }
            }

        }

        /**
         * Appends projects, then debates, to the colleague dynamics and sorts the combined list
         * newest first, so entries from the three sources are interleaved by date. New
         * ProjectManager and DebateManager instances are created here instead of reusing the
         * fields.
         */
        @Override
        protected List<TimeBean> doInBackground(Void... params) {
            System.out
                    .println("1111111111111111111  线程开始do  查询动态 task do Config.User="
                            + Config.USERID);
            ColleagueManager manager = new ColleagueManager(getActivity());
            List<TimeBean> qlist = manager.queryDynamics();
            ProjectManager pmanager = new ProjectManager(getActivity());
            List<TimeBean> plist = pmanager.queryProjects();
            DebateManager dmanager = new DebateManager(getActivity());
            List<TimeBean> dlist = dmanager.queryProjects();
            qlist.addAll(plist);
            qlist.addAll(dlist);

            Collections.sort(qlist, new ComparatorValues());

            list = qlist;
            System.out.println("colleague=" + JsonUtil.toJSON(qlist));
            return qlist;
        }

    }

    /**
     * Fetches one discussion item over HTTP and merges it into the list as the page 2 entry.
     */
    class OneTask extends AsyncTask<Date, Object, DiscussionOneBean> {

        protected void onPostExecute(DiscussionOneBean result) {
            super.onPostExecute(result);
            // The busy flag is cleared only after the merge and redraw, so the next DISCUSSION_NEW
            // can start another fetch.
            update(result);
            adapter.notifyDataSetChanged();
            one = 0;
        }

        @Override
        protected DiscussionOneBean doInBackground(Date... params) {
            DiscussionOneBean bean = HttpPara.HttpDynamicOne();
            System.out.println("检查待审核新动态" + JsonUtil.toJSON(bean));
            return bean;
        }

        /** Puts the fetched task into the adapter's list; runs on the UI thread, before the list is notified. */
        private DiscussionOneBean update(DiscussionOneBean bean) {
            // Only the first page 2 entry is examined. If one exists, a fetched item with a
            // different process_instance_id replaces it, a null result removes it, and null is
            // returned in both cases. For example, shown id a and fetched id b cause a replacement
            // and re-sort, while fetched id a leaves the list unchanged.
            for (int i = 0; i < adapter.getList().size(); i++) {
                if (adapter.getList().get(i).page == 2) {
                    DiscussionOneBean obean = (DiscussionOneBean) adapter
                            .getList().get(i);
                    if (bean != null) {
                        bean.page = 2;
                        // A matching id means the shown item is current, so the fetched copy is
                        // dropped and the list is not re-sorted.
                        if (!bean.process_instance_id
                                .equals(obean.process_instance_id)) {
                            adapter.getList().set(i, bean);
                            Collections.sort(adapter.getList(),
                                    new ComparatorValues());
                        }
                        bean = null;
                    } else {
                        // The entry is removed by object, and the method returns right after, so
                        // the shifted indexes never affect the scan.
                        adapter.getList().remove(obean);
                        bean = null;
                    }
                    return bean;
                }
            }
            // No page 2 entry was found, so a fetched item is appended with page code 2, the list
            // is re-sorted by date, and the item is returned. A null result changes nothing.
            if (bean != null ) {
                bean.page = 2;
                adapter.getList().add(bean);
                Collections.sort(adapter.getList(), new ComparatorValues());
            }
            return bean;
        }

    }

    /**
     * Works like OneTask but fetches the other discussion item and keeps it as the page 3 entry.
     */
    class ThreeTask extends AsyncTask<Date, Void, DiscussionOneBean> {

        protected void onPostExecute(DiscussionOneBean result) {
            super.onPostExecute(result);
            // The three flag is cleared after merging and redrawing, so the next DISCUSSION_NEW
            // can fetch again.
            update(result);
            adapter.notifyDataSetChanged();
            three = 0;
        }

        @Override
        protected DiscussionOneBean doInBackground(Date... params) {
            DiscussionOneBean bean = HttpPara.HttpDynamicThree();
            System.out.println("检查我的审核动态" + JsonUtil.toJSON(bean));
            return bean;
        }

        /** Puts the fetched task into the adapter's list; runs on the UI thread, before the list is notified. */
        private DiscussionOneBean update(DiscussionOneBean bean) {
            // Same rules as OneTask.update with page code 3: a fetched item with a different
            // process_instance_id replaces the first page 3 entry, and a null result removes it.
            for (int i = 0; i < adapter.getList().size(); i++) {
                if (adapter.getList().get(i).page == 3) {
                    DiscussionOneBean obean = (DiscussionOneBean) adapter
                            .getList().get(i);
                    if (bean != null) {
                        bean.page = 3;
                        if (!bean.process_instance_id
                                .equals(obean.process_instance_id)) {
                            adapter.getList().set(i, bean);
                            Collections.sort(adapter.getList(),
                                    new ComparatorValues());
                        }
                        bean = null;
                    } else {
                        adapter.getList().remove(obean);
                        bean = null;
                    }
                    return bean;
                }
            }
            // No page 3 entry was found, so a fetched item is added and the list is re-sorted
            // newest first.
            if (bean != null ) {
                bean.page = 3;
                adapter.getList().add(bean);
                Collections.sort(adapter.getList(), new ComparatorValues());
            }
            return bean;
        }

    }
}
