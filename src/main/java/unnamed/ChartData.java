/*
 * Holds a chart's x labels and data sets; getYMax scans every entry of every set to give the chart
 * one shared scale.
 */
package unnamed;

import java.util.ArrayList;

/**
 * 图表的全部数据：横轴(辐线)名称与各组数据
 */
public class ChartData {

	private ArrayList<String> xVals;
	private ArrayList<ChartDataSet> dataSets;

	public ChartData(ArrayList<String> xVals, ArrayList<ChartDataSet> dataSets) {
		this.xVals = xVals;
		this.dataSets = dataSets;
	}

	public ArrayList<String> getXVals() {
		return xVals;
	}

	public ArrayList<ChartDataSet> getDataSets() {
		return dataSets;
	}

	/** 所有点中的最大值 */
	public float getYMax() {
		// Starting from 0 means empty data or all-negative values give a maximum of 0.
		float max = 0f;
		for (ChartDataSet set : dataSets) {
			for (ChartEntry e : set.getEntries()) {
				max = Math.max(max, e.getVal());
			}
		}
		return max;
	}
}
