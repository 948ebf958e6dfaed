/*
 * Declares the three methods an implementing activity must provide: toggling swipe-back, scrolling
 * to finish, and returning its SwipeBackLayout.
 */
package com.welvelix.android.users.swipebacklayout.lib.app;

import com.welvelix.android.users.swipebacklayout.lib.SwipeBackLayout;

public interface SwipeBackActivityBase {
	public void setSwipeBackEnable(boolean enable);

	public void scrollToFinishActivity();
	
	public SwipeBackLayout getSwipeBackLayout();
}
