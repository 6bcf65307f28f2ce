// Stand-in for MPAndroidChart 1.x's XLabels: the size and colour of a chart's axis names.
package com.github.mikephil.charting.utils;

public class XLabels {

	private float textSize = 10f;
	private int textColor = 0xff000000;

	public void setTextSize(float size) {
		textSize = size;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public int getTextColor() {
		return textColor;
	}
}
