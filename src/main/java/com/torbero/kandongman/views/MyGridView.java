/*
 * Lays out the given views in rows of a fixed column count, built as horizontal LinearLayouts
 * stacked vertically. fillViews replaces any previous content and converts the dp spacings to
 * pixels.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.view.View;

import java.util.List;

/**
 * 固定列数的网格：按行排放给定的 View，每格等宽，最后一行不足时留空。
 */
public class MyGridView extends LinearLayout {
	private final int columns;

	public MyGridView(Context context, int columns) {
		super(context);
		this.columns = columns;
		setOrientation(VERTICAL);
	}

	/**
	 * @param views 要排放的 View
	 * @param horizontalSpacing 同一行格子之间的间距(dp)
	 * @param verticalSpacing 行间距(dp)
	 */
	public void fillViews(List<View> views, int horizontalSpacing, int verticalSpacing) {
		removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel.
		int hSpace = (int) (horizontalSpacing * density + 0.5f);
		int vSpace = (int) (verticalSpacing * density + 0.5f);
		LinearLayout row = null;
		for (int i = 0; i < views.size(); i++) {
			int column = i % columns;
			if (column == 0) {
				row = new LinearLayout(getContext());
				row.setOrientation(HORIZONTAL);
				// A weight sum equal to columns keeps every cell 1/columns wide, so a short last
				// row leaves blank space.
				row.setWeightSum(columns);
				LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = i == 0 ? 0 : vSpace;
				addView(row, rowParams);
			}
			LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			// Half the spacing on each inner side gives the full gap between neighbours, while
			// outer edges get none. For example, 8 dp at density 2 is 16 px, giving 8 px per side.
			params.leftMargin = column == 0 ? 0 : hSpace / 2;
			params.rightMargin = column == columns - 1 ? 0 : hSpace / 2;
			row.addView(views.get(i), params);
		}
	}
}
