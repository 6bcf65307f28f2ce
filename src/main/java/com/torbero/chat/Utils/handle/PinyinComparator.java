/*
 * Orders Cartoon entries by their sortLetters string: equal strings compare as 0, "#" goes after
 * every other value, and anything else uses natural String order.
 */
package com.torbero.chat.Utils.handle;

import com.torbero.entity.Cartoon;

import java.util.Comparator;

/**
 * 按首字母排序，"#" 排在最后。
 */
public class PinyinComparator implements Comparator<Cartoon> {

	@Override
	public int compare(Cartoon o1, Cartoon o2) {
		if (o1.getSortLetters().equals(o2.getSortLetters())) {
			return 0;
		} else if (o1.getSortLetters().equals("#")) {
			return 1;
		} else if (o2.getSortLetters().equals("#")) {
			return -1;
		}
		return o1.getSortLetters().compareTo(o2.getSortLetters());
	}
}
