package com.welvelix.android.user.uictrl;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvelix.android.user.util.BitmapStringUtil;

import prironor.ht.pehub.R;

/**
 * Shows an avatar large; the text comes wrapped in image tags and may read "null" inside them,
 * which shows the default avatar. A tap closes it.
 */
public class ImgDialog extends Dialog {

	public ImgDialog(Context context, int theme, String imgTagged) {
		super(context, theme);
		ImageView img = new ImageView(context);
		img.setBackgroundColor(Color.BLACK);
		Bitmap bitmap = BitmapStringUtil.stringtoBitmap(imgTagged.replace("<image>", "")
				.replace("</image>", ""));
		if (bitmap != null) {
			img.setImageBitmap(bitmap);
		} else {
			img.setImageResource(R.drawable.icon_advice_tou);
		}
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(img, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
