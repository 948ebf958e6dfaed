package com.welvelix.android.user.uictrlm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * 表情图片：emoji_<十六进制编码> 的drawable
 */
public class EmoticonUtil {

	/**
	 * 表情编码转为html图片标签，如 "1f604" 得到 <img src="emoji_1f604">
	 */
	public static String formatFaces(String hex) {
		// The result must match the drawable name emoji_<hex> that getImageGetter looks up.
		return "<img src=\"emoji_" + hex + "\">";
	}

	/**
	 * 按图片名取drawable，大小约24dp；没有该图片时返回null
	 */
	public static Html.ImageGetter getImageGetter(final Context context) {
		return new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// getIdentifier returns 0 when no drawable has that name.
				int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
				if (id == 0) {
					return null;
				}
				Drawable drawable = context.getResources().getDrawable(id);
				// The drawable is 24 dp square, for example 72 px at density 3.0.
				int size = (int) (24 * context.getResources().getDisplayMetrics().density);
				drawable.setBounds(0, 0, size, size);
				return drawable;
			}
		};
	}
}
