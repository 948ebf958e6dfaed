package com.welvelix.android.user.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelix.android.user.imgdown.LoadImage;
import com.welvelix.android.user.ui.SocketActivity;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;

import prironor.ht.pehub.R;

/**
 * 好友列表（RosterEntry），点击打开测试聊天
 */
public class MainAdapter extends BaseAdapter {

	class ViewHolder {
		TextView text;
		ImageView img;

		ViewHolder(View view) {
			text = (TextView) view.findViewById(R.id.advice_name);
			img = (ImageView) view.findViewById(R.id.advice_img);
		}
	}

	/**
	 * Every item must be a RosterEntry, because getView casts without checking.
	 */
	private List<Object> list = new ArrayList<Object>();
	Context context;

	public MainAdapter(Context context) {
		this.context = context;
	}

	public void SetList(List<Object> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Passing parent with false applies its layout params without attaching the row.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.tab_colleague_test_list_item_layout, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RosterEntry entry = (RosterEntry) list.get(position);
		// user@server 取 @ 前的用户名
		String user = entry.getUser();
		// An entry "u1@server" gives "u1". With no @, or with @ first, the full string is kept.
		final String username = user.indexOf("@") > 0 ? user.substring(0,
				user.indexOf("@")) : user;
		// Uses the roster name when set, otherwise the bare user name.
		holder.text.setText(entry.getName() != null ? entry.getName() : username);

		String key = position + "$$" + username;
		holder.img.setTag(key);
		LoadImage.getInstance().addTask(key, holder.img);
		LoadImage.getInstance().doTask();

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SocketActivity.class);
				intent.putExtra("name", username);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

}
