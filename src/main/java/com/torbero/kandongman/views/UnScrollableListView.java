/*
 * A ListView that measures tall enough for all its items, so an enclosing ScrollView does the
 * scrolling.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 不滚动的ListView：高度撑开到全部条目，放在ScrollView里使用
 */
public class UnScrollableListView extends ListView {

	public UnScrollableListView(Context context) {
		super(context);
	}

	public UnScrollableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnScrollableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure specs keep the mode in the top two bits, so the size is shifted right by 2 to
		// fit. AT_MOST with that bound lets every row be measured.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
