// Stand-in for MPAndroidChart 1.x's YLabels: how many value rings a chart draws.
package com.github.mikephil.charting.utils;

public class YLabels {

	private int labelCount = 5;

	public void setLabelCount(int count) {
		labelCount = count;
	}

	public int getLabelCount() {
		return labelCount;
	}
}
