package com.welvelix.android.user.bar;

import android.support.v4.app.FragmentActivity;

/**
 * 类描述：带返回的、承载 Fragment 的界面基类
 * 
 */
public abstract class BaseSampleBackActivity extends FragmentActivity {
}
