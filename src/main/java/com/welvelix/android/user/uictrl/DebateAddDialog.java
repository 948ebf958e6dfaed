/*
 * Collects a discussion-group name and description, sends them to the server on a background
 * thread, and on success opens the new group's screen and appends it to the caller's list. onClick
 * rejects empty fields, shows the shared loading dialog and starts AddTask. AddTask's
 * doInBackground then fills the bean, muc and chatListener fields, and onPostExecute reads the
 * bean afterwards. The list and adapter belong to the caller; this dialog only adds to the list
 * and tells the adapter to redraw.
 */
package com.welvelix.android.user.uictrl;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.welvelix.android.user.http.HttpPara;
import com.welvelix.android.user.listener.ChatDebatePacketListener;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.ui.DebateAddActivity;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.DateTimeUtil;

import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

import prironor.ht.pehub.R;

public class DebateAddDialog extends Dialog implements View.OnClickListener {

	Button left, right;
	TextView text, dec;

	Context context;
	String nameStr, textStr;
	List<ProjectBean> list;
	DebateExpandableListAdapter adapter;
	/**
	 * Written by AddTask on its worker thread when a room is joined, and also stored in Config's
	 * debate maps under the group key.
	 */
	private MultiUserChat muc;
	private ChatDebatePacketListener chatListener;

	public DebateAddDialog(Context context, int theme, List<ProjectBean> list,
			DebateExpandableListAdapter adapter) {
		super(context, theme);
		this.context = context;
		this.list = list;
		this.adapter = adapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.debate_add_dialog);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		left = (Button) findViewById(R.id.cartok_left);
		left.setOnClickListener(this);
		right = (Button) findViewById(R.id.cartok_right);
		right.setOnClickListener(this);
		dec = (TextView) findViewById(R.id.cartok_dec);
		text = (TextView) findViewById(R.id.cartok_edit);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.cartok_left:
			this.cancel();
			break;

		case R.id.cartok_right:
			// Only an empty field is rejected, so a name of just spaces passes this check.
			if (text.getText().toString().length() < 1) {
				Toast.makeText(context, "请输入讨论组名称!", Toast.LENGTH_LONG).show();
				return;
			}

			if (dec.getText().toString().length() < 1) {
				Toast.makeText(context, "请输入讨论组说明!", Toast.LENGTH_LONG).show();
				return;
			}

			// The loading dialog stays up until AddTask.onPostExecute cancels it, whether or not
			// the request succeeded.
			LoadDialog.getInstance().showDialog(context);
			new AddTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					text.getText().toString(), dec.getText().toString());

			break;
		default:
			break;
		}
	}

	/**
	 * Returns null when there is no connection or when creating or joining the room throws. A time
	 * of 0 requests history since now, so messages sent before the join are not asked for.
	 */
	public MultiUserChat joinMultiUserChat(String user, String roomsName, String password, long time) {
		MultiUserChat muc = null;
		// 创建一个MultiUserChat
		if(XmppTool.getOldConnection() == null){
			return null;
		}
		try {
			muc = new MultiUserChat(XmppTool.getOldConnection(), roomsName);
		    DiscussionHistory history = new DiscussionHistory();
		    // 设置开始时间，未指定时为当前时间
		    history.setSince(time == 0 ? new Date() : new Date(time));
			if (muc != null) {
				muc.join(user, password, history, SmackConfiguration.getPacketReplyTimeout());
			}
			Log.i("MultiUserChat", "会议室【" + roomsName + "】加入成功........");
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("MultiUserChat", "会议室【" + roomsName + "】加入失败........");
			muc = null;
			
		}
		return muc;
	}

	class AddTask extends AsyncTask<String, Void, ResultBean> {
		/**
		 * Built in doInBackground only when the server answers "T", then added to the list in
		 * onPostExecute after the background step has finished.
		 */
		ProjectBean bean;

		@Override
		protected void onPostExecute(ResultBean result) {
			super.onPostExecute(result);

			LoadDialog.getInstance().cancelDialog();
			Log.e("小小线程", "main");
			if (result == null) {
				Toast.makeText(context, "请检查网络", Toast.LENGTH_LONG).show();
			} else {
				if ("T".equalsIgnoreCase(result.result)) {
					DebateAddDialog.this.cancel();
					Intent intent = new Intent(context, DebateAddActivity.class);
					// result_value carries the server's id for the new group, passed to the next
					// screen as a long.
					intent.putExtra("projectid", Long.parseLong(result.result_value));
					context.startActivity(intent);
					list.add(bean);
					adapter.notifyDataSetChanged();
				} else if ("F".equalsIgnoreCase(result.result)) {
					Toast.makeText(context, "该讨论组已存在,请输入新的名称!",Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		protected ResultBean doInBackground(String... params) {
			ResultBean result = HttpPara.HttpDebateAdd(params[0], params[1]);
			// A null list turns the answer into null, so onPostExecute shows the network toast and
			// touches neither list nor adapter.
			if (list == null) {
				result = null;
			} else if (result != null && "T".equals(result.result)) {

				bean = new ProjectBean();
				try {
					// If the id is not a number, the exception is caught and project_id keeps its
					// default value while the bean is still saved.
					bean.project_id = Integer.parseInt(result.result_value);
				} catch (Exception e) {
					System.out.println("整形转换异常");
				}

				// The entered name serves as both key and display name. The room joined below is
				// that key followed by Config.ServerProject.
				bean.project_key = params[0];
				bean.project_dec = params[1];
				bean.project_name = params[0];

				bean.createtime = DateTimeUtil.dateFormat(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				bean.createuser = Config.USERID;
				DebateManager dmanager = new DebateManager(context);
				dmanager.writeOne(bean);
				// The key check stops a second join, so each group key maps to one chat and one
				// listener in Config.
				if(!Config.debateMap.containsKey(bean.project_key)){
					muc = joinMultiUserChat(Config.USERID, bean.project_key+Config.ServerProject, "", 0);
					if(muc != null){
						chatListener = new ChatDebatePacketListener(muc, context);
						muc.addMessageListener(chatListener);
						Config.debateMap.put(bean.project_key, muc);
						Config.debateMapChat.put(bean.project_key, chatListener);
					}
				}
			}
			return result;
		}

	};
}
