package com.welvelix.android.user.uictrlm;

import android.content.Context;

import com.welvelix.android.user.util.StringEmojiUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 把文字中的emoji字符转为 [e]十六进制[/e]
 */
public class EmojiParser {
	/** 单例模式 */
	private static EmojiParser parser;

	/** 已知的emoji编码 */
	private Set<Integer> codes = new HashSet<Integer>();

	private EmojiParser() {
		for (Object hex : StringEmojiUtil.getMap().values()) {
			// Each map value is turned into text and read as hex. A value that is not hex throws a
			// NumberFormatException here.
			codes.add(Integer.parseInt(hex + "", 16));
		}
	}

	public static EmojiParser getInstance(Context context) {
		if (parser == null) {
			parser = new EmojiParser();
		}
		return parser;
	}

	public String parseEmoji(String str) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < str.length()) {
			int cp = str.codePointAt(i);
			if (codes.contains(cp)) {
				sb.append("[e]").append(Integer.toHexString(cp)).append("[/e]");
			} else {
				sb.appendCodePoint(cp);
			}
			// Stepping by charCount reads a surrogate pair as one code point. For example, U+1F604
			// takes two chars and is written as [e]1f604[/e] (lowercase, no leading zeros).
			i += Character.charCount(cp);
		}
		return sb.toString();
	}
}
