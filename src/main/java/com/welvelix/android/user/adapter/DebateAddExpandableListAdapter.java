package com.welvelix.android.user.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.bean.ColleagueGroupBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import prironor.ht.pehub.R;

/**
 * 讨论组添加成员：按部门分组的同事，勾选要加入的人
 */
public class DebateAddExpandableListAdapter extends BaseExpandableListAdapter {

	class ViewHolder {
		TextView name;
		CheckBox check;

		ViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.adapter_name);
			check = (CheckBox) view.findViewById(R.id.adapter_check);
		}
	}

	/**
	 * SetList swaps in a new list rather than editing this one.
	 */
	private List<ColleagueGroupBean> list = new ArrayList<ColleagueGroupBean>();
	Context context;
	private Handler handler = new Handler(Looper.getMainLooper());

	public DebateAddExpandableListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * type 0 的部门行作为分组，type 1 的成员行按 dept_name 归入分组；后台线程调用时交给主线程替换
	 */
	public void SetList(List<ColleagueBean> colleagues) {
		// LinkedHashMap keeps departments in the order they first appear. Rows with a null
		// dept_name share one group.
		Map<String, ColleagueGroupBean> map = new LinkedHashMap<String, ColleagueGroupBean>();
		for (ColleagueBean bean : colleagues) {
			ColleagueGroupBean group = map.get(bean.dept_name);
			if (group == null) {
				group = new ColleagueGroupBean();
				group.dept_name = bean.dept_name;
				group.list = new ArrayList<ColleagueBean>();
				map.put(bean.dept_name, group);
			}
			// Only type 1 rows become children. A department seen only through its type 0 row
			// still gets an empty group.
			if (bean.type == 1) {
				group.list.add(bean);
			}
		}
		// Grouping runs on the calling thread. Only the swap and the refresh must run on the UI
		// thread.
		final List<ColleagueGroupBean> groups = new ArrayList<ColleagueGroupBean>(map.values());
		Runnable set = new Runnable() {
			@Override
			public void run() {
				list = groups;
				notifyDataSetChanged();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			set.run();
		} else {
			handler.post(set);
		}
	}

	public List<ColleagueGroupBean> getList() {
		return list;
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group position out of range reports no children instead of throwing.
		return groupPosition < list.size() ? list.get(groupPosition).list.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).list.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_text, null);
		}
		((TextView) convertView).setText(list.get(groupPosition).dept_name);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_debate_add_child, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ColleagueBean bean = list.get(groupPosition).list.get(childPosition);
		// Falls back to username when name is null or empty.
		holder.name.setText((bean.name != null && bean.name.length() > 0) ? bean.name
				: bean.username);
		// Selection lives on the bean, so a recycled row shows each person's own state.
		holder.check.setChecked(bean.check);
		// The listener is replaced on every bind, so a recycled row toggles the bean it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bean.check = !bean.check;
				holder.check.setChecked(bean.check);
			}
		});
		return convertView;
	}

}
