/*
 * Turns chat text into a Spannable without adding any spans.
 */
package com.torbero.chat.Utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

/**
 * 聊天文字的显示：表情是颜文字（纯文字）和自定义表情（附在消息扩展里），文字按原样显示
 */
public class SmileUtils {
	public static Spannable getSmiledText(Context context, CharSequence text) {
		// Null becomes an empty Spannable. Nothing is replaced or styled, so the text shows
		// exactly as written.
		return new SpannableString(text == null ? "" : text);
	}
}
