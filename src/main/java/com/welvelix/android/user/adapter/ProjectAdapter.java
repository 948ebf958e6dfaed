package com.welvelix.android.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.uictrlm.EmojiParser;
import com.welvelix.android.user.uictrlm.ParseMsgUtil;
import com.welvelix.android.user.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

import prironor.ht.pehub.R;

/**
 * 项目列表：项目名、最后一条消息、时间、未读标记
 */
public class ProjectAdapter extends BaseAdapter {

	static class ViewHolder {
		ImageView img;
		TextView wu;
		TextView text;
		TextView time;
		TextView signature;
		TextView number;

		ViewHolder(View convertView) {
			text = (TextView) convertView.findViewById(R.id.advice_name);
			img = (ImageView) convertView.findViewById(R.id.advice_img);
			wu = (TextView) convertView.findViewById(R.id.colleague_wu);
			time = (TextView) convertView.findViewById(R.id.advice_time);
			signature = (TextView) convertView
					.findViewById(R.id.advice_signature);
			number = (TextView) convertView.findViewById(R.id.advice_number);
		}
	}

	private List<ProjectBean> list = new ArrayList<ProjectBean>();
	Context context;

	public ProjectAdapter(Context context) {
		this.context = context;
	}

	public void SetList(List<ProjectBean> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public List<ProjectBean> getList() {
		return list;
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
		// Row building is shared with DebateExpandableListAdapter through projectRow.
		return projectRow(context, list.get(position), convertView);
	}

	/**
	 * 项目或讨论组的一行：名称、图标、时间、最后一条消息、未读标记（讨论组列表也用）
	 */
	static View projectRow(Context context, ProjectBean cbean, View convertView) {
		ViewHolder holder;
		// A reused convertView must come from this same layout, since its tag is cast to
		// ViewHolder.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.tab_dynamic_test_list_item_layout, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// colleague_wu is hidden on every bind of this row.
		holder.wu.setVisibility(View.GONE);
		holder.text.setText(cbean.project_name);
		// Every row gets the same project icon, and no per-item image is loaded.
		holder.img.setImageResource(R.drawable.icon_project);
		// A chatdate of 0 hides the time.
		if (cbean.chatdate != 0) {
			holder.time.setText(MathUtil.getDate(cbean.chatdate));
			holder.time.setVisibility(View.VISIBLE);
		} else {
			holder.time.setVisibility(View.GONE);
		}
		// The signature goes through message conversion, then emoji parsing, then HTML, in that
		// order.
		String senStr = ParseMsgUtil.convertToMsg(cbean.signature, context);
		// 解析emoji
		String str = EmojiParser.getInstance(context).parseEmoji(senStr);
		holder.signature.setText(ParseMsgUtil.convetToHtml(str, context));
		// Any positive number shows the word "new", not the count.
		if (cbean.number > 0) {
			holder.number.setText("new");
			holder.number.setVisibility(View.VISIBLE);
		} else {
			holder.number.setVisibility(View.GONE);
		}
		return convertView;
	}

}
