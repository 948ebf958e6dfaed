package com.welvelix.android.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.imgdown.LoadImage;
import com.welvelix.android.user.imgdown.LoadName;
import com.welvelix.android.user.uictrlm.EmojiParser;
import com.welvelix.android.user.uictrlm.ParseMsgUtil;
import com.welvelix.android.user.util.BitmapStringUtil;
import com.welvelix.android.user.util.MathUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import prironor.ht.pehub.R;

/**
 * 单聊消息列表（ProjectItemAdapter 在此基础上显示群聊发送人）
 */
public class ColleagueItemAdapter extends BaseAdapter {

	/**
	 * getItemViewType returns these, so they must stay 0 and 1 while getViewTypeCount reports 2.
	 */
	public static interface IMsgViewType {
		int IMVT_COM_MSG = 0;// 接收的消息
		int IMVT_TO_MSG = 1;// 发送出去的消息
	}

	class ViewHolder {
		TextView time;
		TextView name;
		TextView text;
		ImageView img;
		ImageView icon;
		ProgressBar progress;

		ViewHolder(View view) {
			time = (TextView) view.findViewById(R.id.item_time);
			name = (TextView) view.findViewById(R.id.item_name);
			text = (TextView) view.findViewById(R.id.item_text);
			img = (ImageView) view.findViewById(R.id.item_img);
			icon = (ImageView) view.findViewById(R.id.item_icon);
			progress = (ProgressBar) view.findViewById(R.id.item_progress);
		}
	}

	/** 两条消息间隔超过5分钟才显示时间 */
	private static final long TIME_GAP = 5 * 60 * 1000;

	/**
	 * Kept oldest first: older pages go in at the front and new messages at the end.
	 */
	private List<ColleagueItemBean> list = new ArrayList<ColleagueItemBean>();
	private LayoutInflater mInflater;
	Context context;
	/** 群聊时在收到的消息上显示发送人 */
	boolean showName = false;
	/**
	 * Avatar of the other person, used only for received messages outside group chat.
	 */
	private Bitmap userBitmap;
	/**
	 * Bound to the main looper, so posted additions run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public ColleagueItemAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * 对方头像（Base64），为空时从服务器加载
	 */
	public void setUserimg(String img) {
		userBitmap = (img != null && img.length() > 0) ? BitmapStringUtil
				.stringtoBitmap(img) : null;
	}

	/**
	 * 最早一条消息的时间，用来向前翻页
	 */
	public long getTopTime() {
		// With no messages yet, the current time is returned, so the first page starts from now.
		if (list.size() > 0) {
			return list.get(0).sentDate;
		} else {
			return new Date().getTime();
		}
	}

	/**
	 * 更早的一页消息加在前面
	 */
	public void addList(List<ColleagueItemBean> older) {
		// The page must already be oldest first, because it is inserted as one block at index 0.
		list.addAll(0, older);
		notifyDataSetChanged();
	}

	/**
	 * 添加一条；后台线程调用时交给主线程添加
	 */
	public void addChatMsgEntity(final ColleagueItemBean bean) {
		// The ListView reads the list on the UI thread, so a call from another thread re-posts
		// itself and returns.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					addChatMsgEntity(bean);
				}
			});
			return;
		}
		list.add(bean);
		notifyDataSetChanged();
	}

	public List<ColleagueItemBean> getList() {
		return list;
	}

	/**
	 * 最后一条消息，没有时为null
	 */
	public ColleagueItemBean getBottom() {
		return list.size() > 0 ? list.get(list.size() - 1) : null;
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
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Sent and received rows use different layouts. Separate types stop ListView from handing
		// a right-hand row to a left-hand message.
		return list.get(position).isComMeg ? IMsgViewType.IMVT_TO_MSG
				: IMsgViewType.IMVT_COM_MSG;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ColleagueItemBean bean = list.get(position);
		ViewHolder holder;
		// The layout is chosen only at inflate time, which is why getItemViewType must follow
		// isComMeg.
		if (convertView == null) {
			convertView = mInflater.inflate(
					bean.isComMeg ? R.layout.adapter_item_msg_right
							: R.layout.adapter_item_msg_left, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A time header appears on the first row and after a gap over TIME_GAP (300000 ms).
		// Messages exactly five minutes apart get no header.
		if (position == 0
				|| bean.sentDate - list.get(position - 1).sentDate > TIME_GAP) {
			holder.time.setText(MathUtil.getDate(bean.sentDate));
			holder.time.setVisibility(View.VISIBLE);
		} else {
			holder.time.setVisibility(View.GONE);
		}

		String body = bean.body == null ? "" : bean.body;
		// 图片消息以<image>...</image>包裹的位图字符串传输
		if (body.length() > 13 && body.startsWith("<image>")
				&& body.endsWith("</image>")) {
			holder.img.setVisibility(View.VISIBLE);
			holder.text.setVisibility(View.GONE);
			// This cuts off the 7-character opening tag and the 8-character closing tag. For a
			// body of length 18 it keeps characters 7 to 9.
			holder.img.setImageBitmap(BitmapStringUtil.stringtoBitmap(body
					.substring(7, body.length() - 8)));
		} else {
			holder.img.setVisibility(View.GONE);
			holder.text.setVisibility(View.VISIBLE);
			String senStr = ParseMsgUtil.convertToMsg(body, context);
			// 解析emoji
			String str = EmojiParser.getInstance(context).parseEmoji(senStr);
			holder.text.setText(ParseMsgUtil.convetToHtml(str, context));
		}

		String user;
		if (bean.isComMeg) {
			// Sent messages load the current user's avatar by Config.USERID. The progress bar
			// shows only while progressBar is 1.
			user = Config.USERID;
			holder.progress.setVisibility(bean.progressBar == 1 ? View.VISIBLE
					: View.GONE);
		} else {
			user = bean.username;
			if (showName) {
				holder.name.setText(LoadName.getInstance().getName(user));
				holder.name.setVisibility(View.VISIBLE);
			}
		}
		// The fixed avatar is used only for received messages outside group chat. Every other row
		// loads by key.
		if (!bean.isComMeg && !showName && userBitmap != null) {
			// Clearing the tag drops any key a recycled row still carries from an earlier addTask.
			holder.icon.setTag(null);
			holder.icon.setImageBitmap(userBitmap);
		} else {
			// Position and user are joined, e.g. position 3 and user u1 give "3$$u1". The same
			// string is the tag.
			String key = position + "$$" + user;
			holder.icon.setTag(key);
			LoadImage.getInstance().addTask(key, holder.icon);
			LoadImage.getInstance().doTask();
		}

		return convertView;
	}

}
