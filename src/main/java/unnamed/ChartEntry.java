/*
 * One chart point: its value and the index of the x label, and so of the radar spoke, it belongs
 * to.
 */
package unnamed;

/**
 * 图表上的一个点：数值与它在横轴(雷达图的第几条辐线)上的位置
 */
public class ChartEntry {

	private float val;
	private int xIndex;

	public ChartEntry(float val, int xIndex) {
		this.val = val;
		this.xIndex = xIndex;
	}

	public float getVal() {
		return val;
	}

	public int getXIndex() {
		return xIndex;
	}
}
