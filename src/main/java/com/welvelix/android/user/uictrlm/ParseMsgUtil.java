package com.welvelix.android.user.uictrlm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情图片与emoji字符互转
 */
public class ParseMsgUtil {

	/**
	 * The reluctant .*? makes each tag match on its own. "[e]1f604[/e]a[e]1f60a[/e]" gives two
	 * matches, not one spanning both.
	 */
	private static final Pattern EMOJI = Pattern.compile("\\[e\\](.*?)\\[/e\\]");

	/**
	 * 表情图片(ImageSpan emoji_xxx)转为emoji字符，返回纯文本
	 */
	public static String convertToMsg(CharSequence cs, Context context) {
		if (cs == null) {
			return "";
		}
		if (!(cs instanceof Spanned)) {
			return cs.toString();
		}
		Spanned spanned = (Spanned) cs;
		// Edits go to a new builder, so cs is left unchanged.
		SpannableStringBuilder sb = new SpannableStringBuilder(spanned);
		ImageSpan[] spans = sb.getSpans(0, sb.length(), ImageSpan.class);
		for (ImageSpan span : spans) {
			String source = span.getSource();
			if (source != null && source.contains("emoji")) {
				try {
					// The text after "emoji_" is read as hex, for example "emoji_1f604" gives
					// 0x1F604. A source without "emoji_" or with non-hex text throws, is caught,
					// and keeps its span.
					int cp = Integer.parseInt(source.substring(source.indexOf("emoji_") + 6), 16);
					// Start and end are read at the moment of each replacement, so earlier
					// replacements that change the length do not shift later ones.
					sb.replace(sb.getSpanStart(span), sb.getSpanEnd(span), new String(Character.toChars(cp)));
				} catch (Exception e) {
					System.out.println("表情转换异常=" + e.getMessage());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * [e]十六进制[/e] 转为表情图片
	 */
	public static CharSequence convetToHtml(String str, Context context) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		Matcher m = EMOJI.matcher(str);
		int last = 0;
		while (m.find()) {
			sb.append(str.substring(last, m.start()));
			String source = "emoji_" + m.group(1);
			// When no drawable exists, the raw [e]..[/e] tag is kept as text, so unknown codes are
			// not lost.
			Drawable drawable = EmoticonUtil.getImageGetter(context).getDrawable(source);
			if (drawable != null) {
				int start = sb.length();
				// The span needs one character of text to sit on; U+FFFC is the object replacement
				// character.
				sb.append("\uFFFC");
				sb.setSpan(new ImageSpan(drawable, source), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				sb.append(m.group());
			}
			last = m.end();
		}
		sb.append(str.substring(last));
		return sb;
	}
}
