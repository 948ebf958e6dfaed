/*
 * Shows a list backed by MainAdapter and starts MainTask. The task reads the roster groups of the
 * connection held by XmppTool in doInBackground. Then, in onPostExecute, it hands the entries of
 * the first group to the adapter.
 */
package com.welvelix.android.user.ui;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.welvelix.android.user.adapter.MainAdapter;
import com.welvelix.android.user.bar.OriginalBarBackActivity;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.util.AsyncTask;

import java.util.Arrays;
import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;

import prironor.ht.pehub.R;

public class MainActivity extends OriginalBarBackActivity {
	private MainAdapter adapter;
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		list = (ListView) findViewById(R.id.main_list);
		adapter = new MainAdapter(this);
		list.setAdapter(adapter);
		Log.e("aaa", "error");
		new MainTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	class MainTask extends
			AsyncTask<Void, Void, Collection<RosterGroup>> {
		@Override
		protected void onPostExecute(Collection<RosterGroup>  result) {
			super.onPostExecute(result);
			Log.e("小小线程", "main");        
			// Only the first group is shown; without a connection or groups nothing is.
			if (result == null || result.isEmpty()) {
				return;
			}
			// The group chosen is whichever comes first in the collection's iteration order.
			RosterGroup group = (RosterGroup) result.toArray()[0];
			Collection<RosterEntry> entries = group.getEntries();
			adapter.SetList(Arrays.asList(entries.toArray()));       
		}

		@Override
		protected Collection<RosterGroup>  doInBackground(Void... params) {
			System.out.println("======开始获取组及用户==========");
			// Returning null here makes onPostExecute skip the update, as it would for no groups.
			if (XmppTool.getOldConnection() == null) {
				return null;
			}
			Roster roster = XmppTool.getOldConnection().getRoster();
			return roster.getGroups();
		}
	}

}
