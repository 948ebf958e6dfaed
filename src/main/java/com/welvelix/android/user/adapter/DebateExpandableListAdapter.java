package com.welvelix.android.user.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.welvelix.android.user.bean.DebateListBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.uictrl.DebateDeleteDialog;
import com.welvelix.android.user.ui.DebateTabActivity;

import java.util.ArrayList;
import java.util.List;

import prironor.ht.pehub.R;

/**
 * 讨论组：第0组为我的讨论组（长按删除），第1组为我参与的讨论组
 */
public class DebateExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * SetList stores the caller's list itself. Group 0 holds the user's own groups and group 1 the
	 * joined ones.
	 */
	private List<DebateListBean> list = new ArrayList<DebateListBean>();
	Context context;
	/** 长按删除的那一行，删除成功后由 DebateDeleteDialog 隐藏 */
	public View viewDelete;

	public DebateExpandableListAdapter(Context context) {
		this.context = context;
	}

	public void SetList(List<DebateListBean> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public List<DebateListBean> getList() {
		return list;
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group with a null child list counts as empty.
		List<ProjectBean> children = list.get(groupPosition).list;
		return children != null ? children.size() : 0;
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
		((TextView) convertView).setText(list.get(groupPosition).name);
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final ProjectBean cbean = list.get(groupPosition).list.get(childPosition);
		// Reuses ProjectAdapter's layout and holder, so convertView must come from this adapter's
		// own children.
		convertView = ProjectAdapter.projectRow(context, cbean, convertView);
		// 复用的行可能是删除时隐藏的那一行
		convertView.setVisibility(View.VISIBLE);

		// cbean and groupPosition are captured per bind, and the listener is replaced whenever the
		// row is reused.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, DebateTabActivity.class);
				i.putExtra("projectname", cbean.project_name);
				i.putExtra("projectjid", cbean.project_key);
				i.putExtra("projectid", cbean.project_id);
				i.putExtra("projectdec", cbean.project_dec);
				i.putExtra("project_time", cbean.chatdate);
				i.putExtra("createtime", cbean.createtime);
				i.putExtra("createuser", cbean.createuser);
				// 只有我的讨论组（第0组）可以添加成员
				i.putExtra("page", groupPosition);
				context.startActivity(i);
			}
		});
		// Only rows in group 0 can be deleted by long press.
		if (groupPosition == 0) {
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					viewDelete = v;
					// The dialog gets group 0's list and this row's index within it.
					new DebateDeleteDialog(context, R.style.cart_dialog,
							getList().get(0).list,
							DebateExpandableListAdapter.this, childPosition)
							.show();
					return true;
				}
			});
		} else {
			// Without this, a recycled row from group 0 would keep its delete listener.
			convertView.setOnLongClickListener(null);
			convertView.setLongClickable(false);
		}
		return convertView;
	}

}
