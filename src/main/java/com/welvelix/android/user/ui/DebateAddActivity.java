/*
 * Lets the user choose which colleagues belong to one discussion room, identified by the
 * "projectid" extra. On creation it shows a loading dialog, and DebateAddTask reads all colleagues
 * from the local database, marks as checked those already stored for the room, and hands them to
 * the adapter. Its post step then expands the groups and closes the dialog. The right-hand button
 * starts DebateAddOkTask, which sends the checked colleagues to the server and, only when the
 * server answers "T", replaces the room's stored members and finishes. The left-hand button
 * finishes without saving.
 */
package com.welvelix.android.user.ui;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.welvelix.android.user.adapter.DebateAddExpandableListAdapter;
import com.welvelix.android.user.bar.OriginalBarBackActivity;
import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.bean.ColleagueGroupBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.bean.ResultBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.core.MyApplication;
import com.welvelix.android.user.database.ColleagueManager;
import com.welvelix.android.user.database.DebateManager;
import com.welvelix.android.user.http.HttpPara;
import com.welvelix.android.user.uictrl.LoadDialog;
import com.welvelix.android.user.util.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import prironor.ht.pehub.R;

public final class DebateAddActivity extends OriginalBarBackActivity implements View.OnClickListener {

    private ExpandableListView listView;

    /**
     * Colleagues read from the database by DebateAddTask; each one's check flag marks membership
     * in this room.
     */
    List<ColleagueBean> list = new ArrayList<ColleagueBean>();
    /**
     * Room id from the "projectid" extra, -1 when absent; both tasks key their server call and
     * database rows by it.
     */
    long roomid;

    private DebateAddExpandableListAdapter adapter;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debate_add);
        init();
    }

    private void init() {
        // The user id is only reloaded from preferences when it is null or empty. The reload runs
        // at once, so DebateAddTask reads the restored id.
        if(null == Config.USERID || Config.USERID.length() < 1){
            new UserTask().doInBackground();
        }

        findViewById(R.id.user_left).setOnClickListener(this);
        findViewById(R.id.user_right).setOnClickListener(this);

        listView = (ExpandableListView)findViewById(R.id.debate_list);
        listView.setGroupIndicator(null);

        adapter = new DebateAddExpandableListAdapter(this);
        listView.setAdapter(adapter);
        
        // Read before DebateAddTask starts, because that task queries the room's stored members by
        // this id.
        roomid = getIntent().getLongExtra("projectid", -1);

        // The dialog is closed by DebateAddTask's post step, or by onDestroy if the activity ends
        // first.
        LoadDialog.getInstance().showDialog(DebateAddActivity.this);
        new DebateAddTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 在进行窗口交互前，必须执行的方法
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_left:
                finish();
                break;
            case R.id.user_right:

                new DebateAddOkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            default:

                break;
        }

    }

    @Override
    public void onDestroy() {
        // Closes the shared loading dialog so it does not stay on screen after this activity is
        // gone.
        LoadDialog.getInstance().cancelDialog();
        super.onDestroy();
    }

    /**
     * Sets or clears the translucent status bar flag by OR-ing it into, or masking it out of, the
     * window's layout params, then writes them back; the flag exists from KitKat on.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Copies the stored login id into Config.USERID, keeping the current value as the default when
     * the preference is missing.
     */
    class UserTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences sp = MyApplication.getInstance()
                    .getSharedPreferences(Config.page, MyApplication.MODE_PRIVATE);
            Config.USERID = sp.getString(Config.LOGIN_USER, Config.USERID);

            return null;
        }
    }

    /**
     * Saves the member choice: doInBackground sends it and updates the database, and onPostExecute
     * reacts to the server answer on the main thread.
     */
    class DebateAddOkTask extends AsyncTask<Void, Void, ResultBean> {

        @Override
        protected void onPostExecute(ResultBean result) {
            super.onPostExecute(result);
            LoadDialog.getInstance().cancelDialog();
            Log.e("小小线程", "main");
            // A null result means the request failed; any answer other than "T" leaves the screen
            // open and shows no message.
            if (null == result) {
                Toast.makeText(DebateAddActivity.this, "请检查网络", Toast.LENGTH_LONG).show();
            } else if ("T".equals(result.result)) {

                finish();
            }
        }

        @Override
        protected ResultBean doInBackground(Void... arg0) {



            // Reads the adapter's groups, so the check flags as toggled in the list are what gets
            // sent.
            List<ColleagueGroupBean> groupList = adapter.getList();

            String jidlist = "";
            for (ColleagueGroupBean group : groupList) {


                for (ColleagueBean child : group.list) {
                    if (child.check) {


                        // Each checked username becomes a jid with the "@pedev" suffix and a
                        // trailing comma; for users a and b this builds "a@pedev,b@pedev,".
                        jidlist += child.username + "@pedev,";
                    }
                }

            }
            // Strips the final comma, giving "a@pedev,b@pedev"; with nothing checked the string
            // stays empty and is sent as it is.
            if (jidlist.length() > 0) {
                jidlist = jidlist.substring(0, jidlist.length() - 1);
            }


            ResultBean result = HttpPara.HttpDebateAddOk(roomid, jidlist);

            // The local copy changes only on a "T" answer, so a failed or refused request leaves
            // the stored members as they were.
            if(null != result && "T".equals(result.result)){
            	DebateManager manager = new DebateManager(DebateAddActivity.this);

                List<ProjectBean> plist = new ArrayList<ProjectBean>();
                for (ColleagueGroupBean group : groupList) {
                    for (ColleagueBean child : group.list) {
                        if (child.check) {
                            ProjectBean pbean = new ProjectBean();
                            pbean.user_jid = child.username + "@pedev";
                            // Each row uses the same jid form as the list sent to the server, with
                            // type 1 and this room's id.
                            pbean.type = 1;
                            pbean.project_id = roomid;
                            plist.add(pbean);
                        }
                    }
                }
                // Deleting the room's rows before writing makes the stored set equal the checked
                // set, so unchecked colleagues are dropped.
                manager.deleteDebateChild(roomid);
                manager.write(plist);
                DebateTwoFragment.onstart = true;
            }

            return result;
        }

    }

    /**
     * Loads colleagues and their membership in this room off the main thread, then shows them when
     * done.
     */
    class DebateAddTask extends AsyncTask<Void, Void, List<ColleagueBean>> {

        @Override
        protected void onPostExecute(List<ColleagueBean> result) {
            super.onPostExecute(result);
            LoadDialog.getInstance().cancelDialog();
            Log.e("小小线程", "main");
            // A null list shows the network message and leaves the list unexpanded.
            if (null == result) {
                Toast.makeText(DebateAddActivity.this, "请检查网络", Toast.LENGTH_LONG).show();
            } else {

                adapter.notifyDataSetChanged();
                // Expands each of the groups the adapter holds.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    listView.expandGroup(i);
                }
            }
        }

        @Override
        protected List<ColleagueBean> doInBackground(Void... arg0) {

        	ColleagueManager manager = new ColleagueManager(DebateAddActivity.this);
            list = manager.query();

            DebateManager dmanager = new DebateManager(DebateAddActivity.this);

            List<ProjectBean> checkList = dmanager.queryUser(roomid);

            // A colleague is checked when its username plus "@pedev" equals a stored user_jid for
            // this room; for example, username "a" matches user_jid "a@pedev". Flags are only ever
            // set here, never cleared.
            for (ColleagueBean bean : list) {
                for (ProjectBean pbean : checkList) {

                    if ((bean.username + "@pedev").equals(pbean.user_jid)) {
                        bean.check = true;
                    }
                }
            }

            // The adapter receives the flat list here, and onPostExecute then tells it the data
            // changed.
            adapter.SetList(list);

            return list;
        }

    }


}
