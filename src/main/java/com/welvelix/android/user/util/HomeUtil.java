/*
 * Tells whether the foreground task belongs to another package. It asks ActivityManager for the
 * single most recent running task and compares that task's top activity package with this
 * application's package, then prints the result.
 */
package com.welvelix.android.user.util;

import android.app.ActivityManager;
import android.content.Context;

import com.welvelix.android.user.core.MyApplication;

import java.util.List;

public class HomeUtil {
	
	/**
	 * 
	 * 功能描述：判断当前前台显示的是否不是本应用
	 * 
	 */
	public static boolean isHome() {
		boolean isHome = false;
		ActivityManager mActivityManager = (ActivityManager) MyApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		// The test uses contains, not equals, so a top package whose name is a substring of this
		// app's package also counts as this app and gives false.
		if (MyApplication.getInstance().getPackageName().contains(rti.get(0).topActivity.getPackageName())) {
			
		} else {
			isHome = true;
		}
		System.out.println("是否是桌面="+isHome);
		return isHome;
	}
}
