/*
 * One data series with its drawing style: the entries plus colour, line width and whether the
 * shape is filled, all read by RadarChart when it draws the set.
 */
package unnamed;

import java.util.ArrayList;

/**
 * 一组图表数据及其画法：线色、线宽、是否填充
 */
public class ChartDataSet {

	private ArrayList<ChartEntry> entries;
	/**
	 * Opaque black in ARGB.
	 */
	private int color = 0xff000000;
	/**
	 * RadarChart also sizes highlight dots from this, at three times the width.
	 */
	private float lineWidth = 1f;
	/**
	 * When true RadarChart fills and strokes the polygon, otherwise it only strokes it.
	 */
	private boolean drawFilled;

	public ChartDataSet(ArrayList<ChartEntry> entries, String label) {
		this.entries = entries;
	}

	public ArrayList<ChartEntry> getEntries() {
		return entries;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setDrawFilled(boolean drawFilled) {
		this.drawFilled = drawFilled;
	}

	public boolean isDrawFilled() {
		return drawFilled;
	}
}
