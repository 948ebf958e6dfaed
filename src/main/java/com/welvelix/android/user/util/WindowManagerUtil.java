/*
 * Reads the screen size from the default display through the application's WindowManager.
 */
package com.welvelix.android.user.util;

import android.content.Context;
import android.view.WindowManager;

import com.welvelix.android.user.core.MyApplication;

/**
 * 类描述:屏幕分辨率
 * 
 */
public class WindowManagerUtil {
	public static int width = 0;
	public static int height = 0;
	/**
	 * 方法描述：宽度
	 */
	public static int getWidth() {
		if(width == 0)
		{
			
			WindowManager wm = (WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
			// The width is cached as two thirds of the display width, so 1080 gives 720. If that
			// comes to 0, 600 is used and cached instead.
			width = wm.getDefaultDisplay().getWidth()*2/3;
			if(width == 0)
			{
				width = 600;
			}
			System.out.println("wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwidth="+width);
			return width;
		}
		else
		{
			System.out.println("wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwidth="+width);
			return width;
		}
	}

	/**
	 * 方法描述：高度
	 */
	public static int getHeight() {
		// height is never assigned here, so each call queries the display again and falls back to
		// 60 when the display reports 0.
		if(height == 0)
		{
			WindowManager wm = (WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
			int screenHeight = wm.getDefaultDisplay().getHeight();
			if(screenHeight == 0)
			{
				screenHeight = 60;
			}
			return screenHeight;
		}
		else
		{
			return height;
		}
	}
}
