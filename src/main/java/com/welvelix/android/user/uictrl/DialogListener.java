/*
 * Declares one callback, refreshActivity, taking an arbitrary object.
 */
package com.welvelix.android.user.uictrl;

/**
 * 对话框回调接口，用于通知界面刷新。
 */

public interface DialogListener {

	public void refreshActivity(Object object);

}
