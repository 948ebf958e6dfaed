package com.welvelix.android.user.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvelix.android.user.bean.MsgBean;

import java.util.ArrayList;
import java.util.List;

import prironor.ht.pehub.R;

/**
 * 测试聊天：每行一条文字
 */
public class MsgAdapter extends BaseAdapter {

	class ViewHolder {
		TextView text;

		ViewHolder(View view) {
			text = (TextView) view.findViewById(R.id.adapter_text);
		}
	}

	/**
	 * Changed only on the UI thread, because addBean re-posts calls that come from other threads.
	 */
	private List<MsgBean> list = new ArrayList<MsgBean>();
	Context context;
	private Handler handler = new Handler(Looper.getMainLooper());

	public MsgAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Stores the caller's list itself, so later addBean calls append to that same list.
	 */
	public void SetList(List<MsgBean> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * 添加一条；Smack 线程调用时交给主线程添加
	 */
	public void addBean(final MsgBean bean) {
		// Off the main thread, the bean is handed to the main looper and this call returns at
		// once.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					addBean(bean);
				}
			});
			return;
		}
		list.add(bean);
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
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_text, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(list.get(position).msg);
		return convertView;
	}

}
