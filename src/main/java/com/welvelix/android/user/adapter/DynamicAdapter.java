package com.welvelix.android.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.bean.DiscussionOneBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.bean.TimeBean;
import com.welvelix.android.user.imgdown.LoadImage;
import com.welvelix.android.user.imgdown.LoadName;
import com.welvelix.android.user.uictrlm.EmojiParser;
import com.welvelix.android.user.uictrlm.ParseMsgUtil;
import com.welvelix.android.user.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import prironor.ht.pehub.R;

/**
 * One row layout for mixed TimeBean subclasses, told apart by page: 0 is ColleagueBean, 1 and 4
 * are ProjectBean, 2 and 3 are DiscussionOneBean. A page that does not match its class throws
 * ClassCastException. Any other page value leaves the recycled row's old content in place.
 */
public class DynamicAdapter extends BaseAdapter {

	class ViewHolder {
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

	private List<TimeBean> list = new ArrayList<TimeBean>();
	Context context;
	private Map<String, Bitmap> map = new HashMap<String, Bitmap>();
	ViewHolder holder;

	public DynamicAdapter(Context context) {
		this.context = context;
	}

	public DynamicAdapter(Context context, List<TimeBean> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Clears the current list in place. A null or empty argument keeps that cleared list object.
	 */
	public void SetList(List<TimeBean> list) {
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
					R.layout.tab_dynamic_test_list_item_layout, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TimeBean bean = list.get(position);
		// 按page区分条目类型
		if (bean.page == 0) {
			// 联系人列表
			ColleagueBean cbean = (ColleagueBean) bean;
			System.out
					.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
			// Every branch hides wu and sets time and number itself, because holders are recycled
			// across pages.
			holder.wu.setVisibility(View.GONE);
			// An empty or null name falls back to username.
			if (cbean.name != null && cbean.name.length() > 0) {
				holder.text.setText(cbean.name);
			} else {
				holder.text.setText(cbean.username);
			}

			holder.img.setTag(position + "$$" + cbean.username);
			LoadImage.getInstance().addTask(
					position + "$$" + cbean.username, holder.img);
			LoadImage.getInstance().doTask();
			if (cbean.number > 0) {
				// Counts of 100 or more are capped, so 100 shows "99+" and 99 shows "99".
				holder.number.setText(cbean.number >= 100 ? "99+" : String.valueOf(cbean.number));
				holder.number.setVisibility(View.VISIBLE);
			} else {
				holder.number.setVisibility(View.GONE);
			}
			String senStr = ParseMsgUtil.convertToMsg(cbean.signature, context);
			// 解析emoji
			String str = EmojiParser.getInstance(context).parseEmoji(senStr);
			holder.signature.setText(ParseMsgUtil.convetToHtml(str,
					context));

			// A chatdate of 0 means no time, so the field is hidden.
			if (cbean.chatdate != 0){
				holder.time.setText(String.valueOf(MathUtil.getDate(cbean.chatdate)));
				holder.time.setVisibility(View.VISIBLE);
			} else {
				holder.time.setVisibility(View.GONE);
			}

		} else if (bean.page == 1) {
			// 项目列表
			holder.wu.setVisibility(View.GONE);
			ProjectBean cbean = (ProjectBean) bean;
			holder.text.setText(cbean.project_name);
			// Page 1 uses the fixed project icon and queues no loader task.
			holder.img.setImageResource(R.drawable.icon_project);
			if (cbean.chatdate != 0) {
				holder.time.setText(String.valueOf(MathUtil.getDate(cbean.chatdate)));
				holder.time.setVisibility(View.VISIBLE);
			} else {
				holder.time.setVisibility(View.GONE);
			}
			String senStr = ParseMsgUtil.convertToMsg(cbean.signature, context);
			// 解析emoji
			String str = EmojiParser.getInstance(context).parseEmoji(senStr);
			holder.signature.setText(ParseMsgUtil.convetToHtml(str,
					context));
			if (cbean.number > 0) {
				holder.number.setText("new");
				holder.number.setVisibility(View.VISIBLE);
			} else {
				holder.number.setVisibility(View.GONE);
			}
		} else if (bean.page == 2) {
			holder.wu.setVisibility(View.GONE);
			DiscussionOneBean dbean = (DiscussionOneBean) bean;
			holder.text.setText(String.valueOf(LoadName.getInstance().getName(dbean.create_user)));
			// Page 2 shows task_name, while page 3 shows task_result. Both always show the time
			// and the "new" badge.
			holder.signature.setText(dbean.task_name + ":" + dbean.task_text);
			holder.time.setText(MathUtil
					.getStringYmdDate(dbean.create_datetime));
			holder.time.setVisibility(View.VISIBLE);
			holder.number.setText("new");
			holder.number.setVisibility(View.VISIBLE);
			holder.img.setTag(position + "$$" + dbean.create_user);
			LoadImage.getInstance().addTask(
					position + "$$" + dbean.create_user, holder.img);
			LoadImage.getInstance().doTask();

		} else if (bean.page == 3) {
			holder.wu.setVisibility(View.GONE);
			DiscussionOneBean dbean = (DiscussionOneBean) bean;
			holder.text.setText(String.valueOf(LoadName.getInstance().getName(dbean.create_user)));
			holder.signature.setText(dbean.task_result + ":" + dbean.task_text);
			holder.time.setText(MathUtil
					.getStringYmdDate(dbean.create_datetime));
			holder.time.setVisibility(View.VISIBLE);
			holder.number.setText("new");
			holder.number.setVisibility(View.VISIBLE);
			holder.img.setTag(position + "$$" + dbean.create_user);
			LoadImage.getInstance().addTask(
					position + "$$" + dbean.create_user, holder.img);
			LoadImage.getInstance().doTask();

		} else if (bean.page == 4) {
			holder.wu.setVisibility(View.GONE);
			ProjectBean cbean = (ProjectBean) bean;
			holder.text.setText(cbean.project_name);
			// Page 4 sets the project icon first, then queues a loader task keyed by createuser,
			// whose image may replace the icon.
			holder.img.setImageResource(R.drawable.icon_project);
			holder.img.setTag(position + "$$" + cbean.createuser);
			LoadImage.getInstance().addTask(
					position + "$$" + cbean.createuser, holder.img);
			LoadImage.getInstance().doTask();
			if (cbean.chatdate != 0) {
				holder.time.setText(String.valueOf(MathUtil.getDate(cbean.chatdate)));
				holder.time.setVisibility(View.VISIBLE);
			} else {
				holder.time.setVisibility(View.GONE);
			}
			String senStr = ParseMsgUtil.convertToMsg(cbean.signature, context);
			// 解析emoji
			String str = EmojiParser.getInstance(context).parseEmoji(senStr);
			holder.signature.setText(ParseMsgUtil.convetToHtml(str,
					context));
			if (cbean.number > 0) {
				holder.number.setText("new");
				holder.number.setVisibility(View.VISIBLE);
			} else {
				holder.number.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	public List<TimeBean> getList() {
		return list;
	}

	/**
	 * Does not call notifyDataSetChanged; the caller must refresh the view.
	 */
	public void addOne(TimeBean cbean) {
		list.add(cbean);
	}

}
