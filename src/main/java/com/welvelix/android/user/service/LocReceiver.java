package com.welvelix.android.user.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.http.HttpPara;
import com.welvelix.android.user.util.AsyncTask;

/**
 * 定位广播：定时上传当前位置
 */
public class LocReceiver extends BroadcastReceiver {

	/** 上传间隔:5分钟 */
	private static final long TIME = 5 * 60 * 1000;

	public LocReceiver() {
	}

	/*
	 * 构造函数，开启定位定时器
	 */
	public LocReceiver(Context context) {
		System.out.println("开启定位定时器");
		Intent intent = new Intent(context.getApplicationContext(), LocReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, 0, TIME, sender);
	}

	/*
	 * 关闭定位定时器
	 */
	public static void removeAM(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), LocReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Location loc = null;
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// 取所有可用定位方式中最新的位置
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (loc == null || l.getTime() > loc.getTime())) {
					loc = l;
				}
			}
		} catch (SecurityException e) {
			System.out.println("定位权限=" + e.getMessage());
		}
		if (loc != null) {
			new LocTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					loc.getLatitude() + "", loc.getLongitude() + "");
		}
	}

	class LocTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			HttpPara.HttpLoc(Config.USERID, params[0], params[1]);
			return null;
		}
	}
}
