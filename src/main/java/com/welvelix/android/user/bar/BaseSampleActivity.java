package com.welvelix.android.user.bar;

import android.support.v4.app.FragmentActivity;

/**
 * 类描述：主页签界面的基类（承载 Fragment）
 * 
 */
public abstract class BaseSampleActivity extends FragmentActivity {
}
