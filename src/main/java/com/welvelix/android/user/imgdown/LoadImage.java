package com.welvelix.android.user.imgdown;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.welvelix.android.user.img.OnImageDownload;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.FormatTools;
import com.welvelix.android.user.util.XmppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import prironor.ht.pehub.R;

/**
 * 用户头像加载（vCard），key = "标记$$用户名"，调用前先给ImageView setTag(key)
 * 
 * 只在主线程调用
 */
public class LoadImage {
	private LoadImage() {

	}

	/** 单例模式 */
	private static LoadImage tools;

	public static LoadImage getInstance() {

		if (tools == null) {
			tools = new LoadImage();
		}
		return tools;
	}

	/** 头像缓存 key = username */
	private ImageMemoryCache cache = new ImageMemoryCache();
	/** 没有头像的用户 */
	private Set<String> noImg = new HashSet<String>();
	/** 等待doTask的任务 */
	private List<Task> tasks = new ArrayList<Task>();
	/** 正在下载的用户及等待结果的任务 */
	private Map<String, List<Task>> loading = new HashMap<String, List<Task>>();

	class Task {
		String key;
		ImageView img;

		Task(String key, ImageView img) {
			this.key = key;
			this.img = img;
		}
	}

	/**
	 * 结果只设置到标记仍为key的ImageView上（列表行可能已被复用）
	 */
	private OnImageDownload download = new OnImageDownload() {
		@Override
		public void onDownloadSucc(Bitmap mBitmap, String account, ImageView img) {
			if (account.equals(img.getTag())) {
				if (mBitmap != null) {
					img.setImageBitmap(mBitmap);
				} else {
					img.setImageResource(R.drawable.icon_advice_tou);
				}
			}
		}
	};

	private String getUser(String key) {
		return key.substring(key.indexOf("$$") + 2);
	}

	/**
	 * 添加任务，先显示默认头像
	 */
	public void addTask(String key, ImageView img) {
		img.setImageResource(R.drawable.icon_advice_tou);
		tasks.add(new Task(key, img));
	}

	/**
	 * 添加任务，不用缓存（头像刚修改过）
	 */
	public void addTaskNew(String key, ImageView img) {
		String user = getUser(key);
		cache.removeBitmapFromCache(user);
		noImg.remove(user);
		tasks.add(new Task(key, img));
	}

	/**
	 * 执行任务：有缓存直接显示，否则下载
	 */
	public void doTask() {
		for (Task task : tasks) {
			String user = getUser(task.key);
			Bitmap bitmap = cache.getBitmapFromCache(user);
			if (bitmap != null || noImg.contains(user)) {
				download.onDownloadSucc(bitmap, task.key, task.img);
			} else if (loading.containsKey(user)) {
				loading.get(user).add(task);
			} else {
				List<Task> list = new ArrayList<Task>();
				list.add(task);
				loading.put(user, list);
				new ImgTask(user).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		tasks.clear();
	}

	class ImgTask extends AsyncTask<Void, Void, Bitmap> {
		private String user;
		/** vCard已读到但没有头像 */
		private boolean none;

		ImgTask(String user) {
			this.user = user;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				byte[] data = XmppUtil.getUserVCard(XmppTool.getOldConnection(), user).getAvatar();
				none = data == null || data.length == 0;
				return FormatTools.getInstance().Bytes2Bitmap(data);
			} catch (Exception e) {
				System.out.println("头像下载异常=" + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				cache.addBitmapToCache(user, result);
			} else if (none) {
				noImg.add(user);
			}
			for (Task task : loading.remove(user)) {
				download.onDownloadSucc(result, task.key, task.img);
			}
		}
	}
}
