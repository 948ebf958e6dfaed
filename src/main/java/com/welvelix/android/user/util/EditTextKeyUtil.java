package com.welvelix.android.user.util;

import android.content.Context;
import android.widget.EditText;

/**
 * 类描述：把 EditText 设为只读（用于显示消息内容，不弹出软键盘）
 * 
 */
public class EditTextKeyUtil {
	public static void setEditTextKey(EditText editText, Context context) {
		// With no key listener, typing does nothing, but code can still set the text.
		editText.setKeyListener(null);
		editText.setCursorVisible(false);
	}
}
