package com.welvelix.android.user.bar;

import android.app.Activity;

/**
 * 类描述：使用自带标题栏、带返回的界面基类
 * 
 */
public abstract class OriginalBarBackActivity extends Activity {
}
