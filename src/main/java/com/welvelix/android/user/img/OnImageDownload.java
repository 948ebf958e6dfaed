/*
 * Callback receiving a downloaded bitmap, its account and target ImageView.
 */
package com.welvelix.android.user.img;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 下载图片的接口
 *
 */
public interface OnImageDownload {
    public void onDownloadSucc(Bitmap mBitmap, String account, ImageView img);
}
