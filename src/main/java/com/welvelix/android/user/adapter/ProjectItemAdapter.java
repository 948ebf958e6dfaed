package com.welvelix.android.user.adapter;

import android.content.Context;
import android.widget.ListView;

/**
 * 群聊消息列表：与单聊相同，收到的消息上显示发送人
 */
public class ProjectItemAdapter extends ColleagueItemAdapter {

	/**
	 * listView 为消息所在的列表；头像和名称都按位置标记加载，不需要直接访问它
	 */
	public ProjectItemAdapter(Context context, ListView listView) {
		super(context);
		// Received messages show the sender's name. listView is not kept.
		showName = true;
	}

}
