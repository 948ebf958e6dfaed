package com.welvelix.android.user.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelix.android.user.bean.DiscussionOneBean;
import com.welvelix.android.user.imgdown.LoadImage;
import com.welvelix.android.user.imgdown.LoadName;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.ui.DiscussionResultActivity;
import com.welvelix.android.user.util.MathUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;

import prironor.ht.pehub.R;

/**
 * List of completed discussion items. Each row shows task_completed_datetime and never shows the
 * badge.
 */
public class DiscussionTwoAdapter extends BaseAdapter {

	class ViewHolder {
		ImageView img;
		TextView name;
		TextView time;
		TextView signature;
		TextView number;
		LinearLayout layout;

		ViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.project_name);
			img = (ImageView) view.findViewById(R.id.project_img);
			time = (TextView) view.findViewById(R.id.project_time);
			signature = (TextView) view
					.findViewById(R.id.project_signature);
			number = (TextView) view.findViewById(R.id.project_number);
			layout = (LinearLayout) view.findViewById(R.id.one_layout);
		}
	}

	Context context;
	private Map<String, Drawable> map = new HashMap<String, Drawable>();
	List<DiscussionOneBean> list = new ArrayList<DiscussionOneBean>();
	ViewHolder holder;
	private XMPPConnection xmpp;

	public DiscussionTwoAdapter(Context context) {
		this.context = context;
		xmpp = XmppTool.getOldConnection();
	}

	public DiscussionTwoAdapter(Context context,
			List<DiscussionOneBean> list) {
		this.context = context;
		this.list = list;
		xmpp = XmppTool.getOldConnection();
	}

	/**
	 * Clears the current list in place. A null or empty argument keeps that cleared list object,
	 * so the adapter never holds null here.
	 */
	public void SetList(List<DiscussionOneBean> list) {
		this.list.clear();
		if (list != null && list.size() > 0) {
			this.list = list;
		}

		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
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

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.discussion_one_adapter, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final DiscussionOneBean bean = list.get(position);

		holder.name.setText(String.valueOf(LoadName.getInstance().getName(bean.create_user)));
		holder.signature.setText(bean.task_result + ":" + bean.task_text);
		// The time comes from task_completed_datetime via getTwoDate, the same field and format
		// family that getBottomTime parses.
		holder.time.setText(MathUtil
				.getTwoDate(bean.task_completed_datetime));
		holder.number.setVisibility(View.GONE);

		holder.img.setTag(position + "$$" + bean.create_user);
		LoadImage.getInstance().addTask(
				position + "$$" + bean.create_user, holder.img);
		LoadImage.getInstance().doTask();
		holder.layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// show is set to 1 on the first tap only, before the bean is put into the intent
				// under "result". The list is kept after launching.
				if (bean.show == 0) {
					bean.show = 1;
					notifyDataSetChanged();
				}
				Intent intent = new Intent(context,
						DiscussionResultActivity.class);
				Bundle bun = new Bundle();
				bun.putSerializable("result", bean);
				intent.putExtras(bun);
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	public void addList(List<DiscussionOneBean> list) {
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Parses the last row's task_completed_datetime with getDateTwoDate; an empty or null list
	 * returns the current time.
	 */
	public Date getBottomTime() {
		if (list != null && list.size() > 0) {
			return MathUtil.getDateTwoDate(list.get(list.size() - 1).task_completed_datetime);
		} else {
			return new Date();
		}
	}

	public List<DiscussionOneBean> getList() {
		return list;
	}
}
