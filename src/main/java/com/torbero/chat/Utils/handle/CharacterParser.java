/*
 * Lazily created singleton that converts text to lowercase ASCII pinyin with no spaces through an
 * ICU transliterator. Characters that are not Han pass through the chain unchanged.
 */
package com.torbero.chat.Utils.handle;

import android.icu.text.Transliterator;

/**
 * 汉字转拼音（小写、无空格），非汉字原样保留。
 */
public class CharacterParser {
	private static CharacterParser instance;
	private Transliterator transliterator;

	public static synchronized CharacterParser getInstance() {
		if (instance == null) {
			instance = new CharacterParser();
		}
		return instance;
	}

	private CharacterParser() {
		try {
			// Chains Han-to-Latin, stripping of accents and lowercasing. For example, 中国 becomes
			// "zhong guo" before the spaces are removed.
			transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
		} catch (RuntimeException e) {
			// If the rule cannot be built, getSelling returns its input unchanged.
			transliterator = null;
		}
	}

	public String getSelling(String chs) {
		if (chs == null) {
			return "";
		}
		if (transliterator == null) {
			return chs;
		}
		// Removing spaces joins the syllables, for example into "zhongguo", and also drops any
		// spaces that were in the input.
		return transliterator.transliterate(chs).replace(" ", "");
	}
}
