/*
 * Asks the user to confirm deleting the group at childPosition, sends the delete request in the
 * background, and on success cleans up before removing the entry from the caller's list.
 * doInBackground broadcasts the removal and deletes the local debate and message records.
 * onPostExecute then hides the adapter's delete view, removes the list entry and refreshes. Both
 * steps index the list by childPosition, so the list must not shift while the task runs.
 */
package com.welvelix.android.user.uictrl;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelix.android.user.adapter.DebateExpandableListAdapter;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.bean.ResultBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.database.DebateManager;
import com.welvelix.android.user.database.MsgProjectManager;
import com.welvelix.android.user.http.HttpPara;
import com.welvelix.android.user.util.AsyncTask;

import java.util.List;

import prironor.ht.pehub.R;

public class DebateDeleteDialog extends Dialog implements View.OnClickListener {

	Button left, right;
	TextView name;

	Context context;
	List<ProjectBean> list;
	DebateExpandableListAdapter adapter;
	/**
	 * Index into list fixed at construction and used in onCreate, onClick and both task steps.
	 */
	int childPosition;
	
	public DebateDeleteDialog(Context context, int theme,
			List<ProjectBean> list, DebateExpandableListAdapter adapter, int childPosition) {
		super(context, theme);
		this.context = context;
		this.list = list;
		this.adapter = adapter;
		this.childPosition = childPosition;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.debate_delete_dialog);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		left = (Button) findViewById(R.id.cartok_left);
		left.setOnClickListener(this);
		right = (Button) findViewById(R.id.cartok_right);
		right.setOnClickListener(this);
		name = (TextView) findViewById(R.id.cartok_name);
		// Throws if childPosition is outside the list, so the caller must pass a valid index.
		name.setText(list.get(childPosition).project_name);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.cartok_left:
			this.cancel();
			break;

		case R.id.cartok_right:
			
			LoadDialog.getInstance().showDialog(context);
			new DeleteTask()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list.get(childPosition).project_id);

			break;
		default:
			break;
		}
	}

	class DeleteTask extends AsyncTask<Long, Void, ResultBean> {
		@Override
		protected void onPostExecute(ResultBean result) {
			super.onPostExecute(result);

			LoadDialog.getInstance().cancelDialog();
			Log.e("小小线程", "main");
			if (result == null) {
				Toast.makeText(context, "请检查网络", Toast.LENGTH_LONG).show();
			} else {
				if ("T".equalsIgnoreCase(result.result)) {
					
					// viewDelete is the adapter's delete control; it is hidden before the row
					// disappears.
					adapter.viewDelete.setVisibility(View.GONE);
					DebateDeleteDialog.this.cancel();
					// Removal by int index, after the broadcast and database steps have already
					// read the same position.
					list.remove(childPosition);
					adapter.notifyDataSetChanged();
				} else if ("F".equalsIgnoreCase(result.result)) {
					Toast.makeText(context, "删除讨论组失败!",Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		protected ResultBean doInBackground(Long... params) {
			ResultBean result = HttpPara.HttpDebateDelete(params[0]);
			// Only an exact "T" triggers the broadcast and local deletion, while onPostExecute
			// accepts any case.
			if (result != null && "T".equals(result.result)) {

				Intent intent = new Intent();
				intent.setAction(Config.DEBATE_REMOVE);
				Bundle bundle = new Bundle();
				// The bean must be read before list.remove in onPostExecute, while childPosition still
				// points to it.
				bundle.putSerializable(Config.DEBATE_REMOVE, list.get(childPosition));
				intent.putExtras(bundle);
				
				// The same intent is sent both system-wide and locally, so receivers registered
				// either way are notified.
				context.sendBroadcast(intent);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				
				DebateManager dmanager = new DebateManager(context);
				dmanager.deleteDebate(params[0]);
				MsgProjectManager pmanager = new MsgProjectManager(context);
				pmanager.DeleteOne(list.get(childPosition));
			}

			return result;
		}

	};
}
