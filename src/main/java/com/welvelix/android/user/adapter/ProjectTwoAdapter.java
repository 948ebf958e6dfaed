package com.welvelix.android.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.imgdown.LoadImage;

import java.util.ArrayList;
import java.util.List;

import prironor.ht.pehub.R;

/**
 * 项目/讨论组成员列表；离线成员整行变灰
 */
public class ProjectTwoAdapter extends BaseAdapter {

	class ViewHolder {
		TextView text;
		ImageView img;

		ViewHolder(View view) {
			text = (TextView) view.findViewById(R.id.advice_name);
			img = (ImageView) view.findViewById(R.id.advice_img);
		}
	}

	private List<ColleagueBean> list = new ArrayList<ColleagueBean>();
	Context context;

	public ProjectTwoAdapter(Context context) {
		this.context = context;
	}

	public void SetList(List<ColleagueBean> list) {
		// A null list becomes empty, so getCount never sees null.
		this.list = list == null ? new ArrayList<ColleagueBean>() : list;
		notifyDataSetChanged();
	}

	public List<ColleagueBean> getList() {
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.tab_colleague_test_list_item_layout, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ColleagueBean bean = list.get(position);
		// Falls back to username when name is null or empty.
		if (bean.name != null && bean.name.length() > 0) {
			holder.text.setText(bean.name);
		} else {
			holder.text.setText(bean.username);
		}
		// Set on every bind so a recycled row drops another member's dimming. Any value but 1 dims
		// to half.
		convertView.setAlpha(bean.offonline == 1 ? 1f : 0.5f);

		// A key like "2$$u1", also set as the view tag.
		String key = position + "$$" + bean.username;
		holder.img.setTag(key);
		LoadImage.getInstance().addTask(key, holder.img);
		LoadImage.getInstance().doTask();
		return convertView;
	}

}
