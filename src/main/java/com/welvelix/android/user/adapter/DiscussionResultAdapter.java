package com.welvelix.android.user.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelix.android.user.bean.DiscussionSayBean;
import com.welvelix.android.user.imgdown.LoadImage;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.uictrlm.EmojiParser;
import com.welvelix.android.user.uictrlm.ParseMsgUtil;
import com.welvelix.android.user.util.BitmapStringUtil;
import com.welvelix.android.user.util.EditTextKeyUtil;
import com.welvelix.android.user.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;

import prironor.ht.pehub.R;

/**
 * Chat-style adapter for one discussion's messages, with two row types chosen by isComMeg.
 */
public class DiscussionResultAdapter extends BaseAdapter {

	public static interface IMsgViewType {
		int IMVT_COM_MSG = 0;// 接收的消息
		int IMVT_TO_MSG = 1;// 发送出去的消息
	}

	private XMPPConnection xmpp;
	private static final int ITEMCOUNT = 2;// 消息Type的总数
	private List<DiscussionSayBean> list = new ArrayList<DiscussionSayBean>();// 消息对象数组
	private LayoutInflater mInflater;// 通过LayoutInflater来加载item中的定义的组件
	private String userImg, myImg;

	private Context context;
	private Map<String, Drawable> map = new HashMap<String, Drawable>();

	public DiscussionResultAdapter(Context context) {
		xmpp = XmppTool.getOldConnection();
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	public DiscussionResultAdapter(Context context, List<DiscussionSayBean> list) {
		// The list is held by reference, so later changes made by the caller show up after a
		// refresh.
		this.list = list;
		xmpp = XmppTool.getOldConnection();
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	public void setUserImg(String imgUrl) {
		userImg = imgUrl;
	}

	public void setMyImg(String imgUrl) {
		myImg = imgUrl;
	}

	/**
	 * Swaps the list without calling notifyDataSetChanged. A null list gives a count of 0.
	 */
	public void setList(List<DiscussionSayBean> list) {
		this.list = list;
	}

	/**
	 * 添加一条
	 * 
	 * @param msg
	 */
	public void add(DiscussionSayBean msg) {
		list.add(msg);
		// 通知数据发生改变必须刷新
		this.notifyDataSetChanged();
	}

	/**
	 * 添加一个数组
	 * 
	 * @param list
	 */
	public void addList(List<DiscussionSayBean> list) {
		// Inserts the whole batch at index 0, ahead of the existing rows, and keeps the batch's
		// own order.
		this.list.addAll(0, list);
		// 通知数据发生改变必须刷新
		this.notifyDataSetChanged();
	}

	public void addListBottom(List<DiscussionSayBean> list) {
		// Appends after the existing rows.
		this.list.addAll(list);
		// 通知数据发生改变必须刷新
		this.notifyDataSetChanged();
	}

	/**
	 * 返回数组大小
	 */
	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	/**
	 * 根据位置返回该位置上的对象
	 */
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * 根据位置返回ID
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 返回Type总数
	 */
	@Override
	public int getViewTypeCount() {
		return ITEMCOUNT;
	}

	/**
	 * 返回该位置Item的类型
	 */
	@Override
	public int getItemViewType(int position) {
		DiscussionSayBean msg = list.get(position);
		// Only a non-null, non-received message maps to IMVT_TO_MSG; a null entry falls back to
		// IMVT_COM_MSG. The value must stay below getViewTypeCount() (2) so the ListView only
		// recycles views of the same layout.
		return msg != null && !msg.isComMeg ? IMsgViewType.IMVT_TO_MSG
				: IMsgViewType.IMVT_COM_MSG;
	}

	/**
	 * 得到每个Item的View
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DiscussionSayBean msg = list.get(position);

		boolean isComMsg = msg.isComMeg;

		if (convertView == null) {

			// The layout is fixed when the view is inflated. Sent messages (isComMeg false) take
			// the _left layout and received ones the _right layout. A recycled convertView is
			// reused as it stands, which relies on getItemViewType matching this choice.
			if (!isComMsg) {
				convertView = mInflater.inflate(
						R.layout.discussion_item_msg_text_left, null);
			} else {
				convertView = mInflater.inflate(
						R.layout.discussion_item_msg_text_right, null);
			}

			// 获取控件信息
			ViewHolder holder = new ViewHolder();
			holder.result_time = (TextView) convertView
					.findViewById(R.id.result_time);
			holder.result_msg_text = (EditText) convertView
					.findViewById(R.id.result_msg_text);
			// Key handling is attached once per inflated view, not on every bind.
			EditTextKeyUtil.setEditTextKey(holder.result_msg_text, context);
			holder.result_msg_img = (ImageView) convertView
					.findViewById(R.id.result_msg_img);
			holder.result_icon = (ImageView) convertView
					.findViewById(R.id.result_icon);

			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();

		// timeboo decides whether the time header shows. Sent messages format respDate with
		// getYmdDate and received ones with getTwoDate.
		if (msg.timeboo) {
			holder.result_time.setVisibility(View.VISIBLE);

			if (!msg.isComMeg) {
				holder.result_time.setText(MathUtil.getYmdDate(msg.respDate));
			} else {
				holder.result_time.setText(MathUtil.getTwoDate(msg.respDate));
			}

		} else {
			holder.result_time.setVisibility(View.GONE);
		}

		// 图片消息以<image>...</image>包裹的位图字符串传输
		if (msg.msg.length() > 13
				&& msg.msg.substring(0, 7).equals("<image>")
				&& msg.msg.subSequence(msg.msg.length() - 8, msg.msg.length())
						.equals("</image>")) {
			// "<image>" is 7 characters and "</image>" is 8, so the payload is substring(7, length
			// - 8). For a 20-character message that is characters 7 to 11, five characters in all.
			// The length check keeps substring from running past short strings.
			holder.result_msg_img.setVisibility(View.VISIBLE);
			holder.result_msg_text.setVisibility(View.GONE);
			holder.result_msg_img
					.setImageBitmap(BitmapStringUtil.stringtoBitmap(msg.msg
							.substring(7, msg.msg.length() - 8)));
		} else {
			holder.result_msg_img.setVisibility(View.GONE);
			holder.result_msg_text.setVisibility(View.VISIBLE);
			// Text path: convert the message, parse emoji, then turn literal "\n" sequences into
			// real line breaks before the HTML conversion.
			String senStr = ParseMsgUtil.convertToMsg(msg.msg, context);
			// 解析emoji
			String str = EmojiParser.getInstance(context).parseEmoji(senStr);
			holder.result_msg_text.setText(ParseMsgUtil.convetToHtml(
					str.replace("\\n", "\n"), context));
		}

		// The view tag and the loader task key are built from the same position and sender, so a
		// recycled icon carries the key of the row it now shows.
		holder.result_icon.setTag(position + "$$" + msg.from);
		LoadImage.getInstance().addTask(
				position + "$$" + msg.from, holder.result_icon);
		LoadImage.getInstance().doTask();

		return convertView;
	}

	static class ViewHolder {
		public TextView result_time;
		public EditText result_msg_text;
		public ImageView result_msg_img;
		public ImageView result_icon;
	}

}
