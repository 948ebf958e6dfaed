/*
 * Flattens a collection of roster groups into one list of roster entries, so a sticky-header list
 * can show each entry under its group's name and jump between groups. The constructor and restore
 * build three index lists alongside the flat entry list: the groups in order, each entry's group
 * index, and each group's end position. Header, section and position lookups read only these
 * lists, so all four must stay in step. Avatars are looked up by entry name over the connection
 * taken at construction and cached in a map that clear leaves intact.
 */
package com.welvelix.android.user.wu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.util.XmppUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import prironor.ht.pehub.R;

public class UUTestBaseAdapter extends BaseAdapter implements
	StickyListHeadersAdapter, SectionIndexer {
	private List<RosterEntry> list = new ArrayList<RosterEntry>();
	private List<RosterGroup> groupList = new ArrayList<RosterGroup>();
	/**
	 * Cumulative exclusive end position of each group in the flat list; for groups of 2, 0 and 3
	 * entries it holds [2, 2, 5].
	 */
	private List<Integer> intList = new ArrayList<Integer>();
	/**
	 * Group index of each entry, one per flat-list position; for the same groups it holds [0, 0,
	 * 2, 2, 2].
	 */
	private List<Integer> groupIntList = new ArrayList<Integer>();
	private final Context mContext;
	private LayoutInflater mInflater;
	private Map<String, Drawable> map = new HashMap<String, Drawable>();
	private XMPPConnection xmpp = XmppTool.getOldConnection();
	private Collection<RosterGroup> collection;

	public UUTestBaseAdapter(Context context, Collection<RosterGroup> collection) {
		list.clear();
		groupList.clear();
		intList.clear();
		groupIntList.clear();
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.collection = collection;
		for (RosterGroup group : collection) {
			Collection<RosterEntry> entries = group.getEntries();
			System.out.println("=========groupName===" + group.getName());
			groupList.add(group);
			for (RosterEntry entry : entries) {
				list.add(entry);
				// The number of groups finished so far equals the current group's index, so this
				// records which group owns the entry, with empty groups still counted.
				groupIntList.add(intList.size());
				entry.getStatus();
			}
			intList.add(list.size());
		}
	}
	
	public List<RosterEntry> getList(){
		return list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder {
		TextView text;
		ImageView img;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.tab_colleague_test_list_item_layout, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.advice_name);
			holder.img = (ImageView) convertView.findViewById(R.id.advice_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(list.get(position).getName());
		Drawable d = null;
		// Testing containsKey rather than null means a name whose lookup returned null is cached
		// too, and it keeps the default icon without another lookup.
		if (!map.containsKey(list.get(position).getName())) {
			d = XmppUtil.getUserImage(xmpp, list.get(position).getName());
			map.put(list.get(position).getName(), d);
		} else {
			d = map.get(list.get(position).getName());
		}
		if (d == null) {
			holder.img.setImageResource(R.drawable.icon_advice_tou);
		} else {
			holder.img.setImageDrawable(d);
		}
		return convertView;
	}

	class HeaderViewHolder {
		TextView text;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.tab_colleague_header,
					parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// position is an item position; map it to the group it belongs to
		holder.text.setText(groupList.get(groupIntList.get(position)).getName());
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Returning the group index gives every entry of a group the same id, which keeps them
		// under one sticky header.
		return groupIntList.get(position);
	}

	@Override
	public int getPositionForSection(int section) {
		if (intList == null || intList.size() < 1)
			return 0;
		if (section >= intList.size()) {
			section = intList.size() - 1;
		} else if (section < 0) {
			section = 0;
		}
		// A section starts where the previous one ended; with intList [2, 2, 5], section 2 maps to
		// position 2, after out-of-range sections are clamped.
		return section == 0 ? 0 : intList.get(section - 1);
	}

	@Override
	public int getSectionForPosition(int position) {
		for (int i = 0; i < intList.size(); i++) {
			// The first group whose end lies beyond the position owns it; position 3 with [2, 2,
			// 5] gives section 2.
			if (position < intList.get(i)) {
				return i;
			}
		}
		// Positions past the last end map to the last group; with no groups this returns -1.
		return intList.size() - 1;
	}

	@Override
	public Object[] getSections() {
		return groupList.toArray();
	}
	
	public void clear(){
		list.clear();
		groupList.clear();
		intList.clear();
		groupIntList.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Appends to the current lists rather than replacing them, so it is meant to follow clear;
	 * each group's entries are read afresh from the stored collection.
	 */
	public void restore(){
		for (RosterGroup group : collection) {
			Collection<RosterEntry> entries = group.getEntries();
			System.out.println("=========groupName===" + group.getName());
			groupList.add(group);
			for (RosterEntry entry : entries) {
				list.add(entry);
				groupIntList.add(intList.size());
			}
			intList.add(list.size());
		}
		notifyDataSetChanged();
	}
}
