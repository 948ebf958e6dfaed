package com.welvelix.android.users.swipebacklayout.lib;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Container of a swipe-back screen; only the type is used (SwipeBackActivityBase.getSwipeBackLayout).
 */
public class SwipeBackLayout extends FrameLayout {
	/**
	 * There is no (Context, AttributeSet) constructor, so this layout cannot be inflated from XML.
	 */
	public SwipeBackLayout(Context context) {
		super(context);
	}
}
