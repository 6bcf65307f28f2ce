/*
 * Draws a radar chart directly on the canvas from a ChartData. onDraw first draws one spoke per x
 * label, then as many concentric web polygons as the YLabels count, then the label text, then each
 * data set as a closed path. All points come from x and y, which turn a spoke index and a radius
 * into screen coordinates around the view's center. Values are scaled against the largest value
 * across all sets, so every set shares one scale.
 */
package com.torbero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.util.ArrayList;

import unnamed.ChartData;
import unnamed.ChartDataSet;
import unnamed.ChartEntry;

/**
 * 雷达图：每个横轴名称一条辐线，YLabels 的个数为同心网圈数，各组数据连成多边形
 */
public class RadarChart extends View {

	private ChartData data;
	private XLabels xLabels = new XLabels();
	private YLabels yLabels = new YLabels();
	private float webLineWidth = 1f;
	private float webLineWidthInner = 0.5f;
	private int webAlpha = 150;
	private int webColorInner = Color.GRAY;
	private boolean drawYValues = true;
	/**
	 * 270 degrees points spoke 0 straight up, because screen y grows downward; later spokes then
	 * run clockwise.
	 */
	private float rotationAngle = 270f;
	/**
	 * highlightValues redraws with these entries on every data set, or with none when null.
	 */
	private ChartEntry[] highlighted;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RadarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setWebLineWidth(float width) {
		webLineWidth = width;
	}

	public void setWebLineWidthInner(float width) {
		webLineWidthInner = width;
	}

	public void setWebAlpha(int alpha) {
		webAlpha = alpha;
	}

	public void setWebColorInner(int color) {
		webColorInner = color;
	}

	public void setDrawYValues(boolean draw) {
		drawYValues = draw;
	}

	public void setRotationAngle(float angle) {
		rotationAngle = angle;
	}

	public void setData(ChartData data) {
		this.data = data;
	}

	public XLabels getXLabels() {
		return xLabels;
	}

	public YLabels getYLabels() {
		return yLabels;
	}

	/** 突出显示的点，null 为不突出 */
	public void highlightValues(ChartEntry[] entries) {
		highlighted = entries;
		invalidate();
	}

	private float x(int i, float r) {
		// The angle is rotationAngle plus an equal share of 360 per spoke; with 4 labels, i = 1
		// gives 270 + 90 = 360, the right side. i equal to the label count wraps back to spoke 0.
		return getWidth() / 2f + r * (float) Math.cos(Math.toRadians(rotationAngle + 360f * i / data.getXVals().size()));
	}

	private float y(int i, float r) {
		return getHeight() / 2f + r * (float) Math.sin(Math.toRadians(rotationAngle + 360f * i / data.getXVals().size()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (data == null || data.getXVals().isEmpty()) {
			return;
		}
		int count = data.getXVals().size();
		// Leaves two text heights between the outer web and the view's edge so the spoke labels
		// drawn outside it stay in view.
		float radius = Math.min(getWidth(), getHeight()) / 2f - xLabels.getTextSize() * 2;
		// An all-zero or negative data maximum would divide by zero below, so 1 is used instead.
		float max = data.getYMax() > 0 ? data.getYMax() : 1f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		paint.setAlpha(webAlpha);
		paint.setStrokeWidth(webLineWidth);
		for (int i = 0; i < count; i++) {
			canvas.drawLine(getWidth() / 2f, getHeight() / 2f, x(i, radius), y(i, radius), paint);
		}
		paint.setColor(webColorInner);
		paint.setAlpha(webAlpha);
		paint.setStrokeWidth(webLineWidthInner);
		// Ring k of n lies at k/n of the radius, so the last ring meets the spoke ends; a label
		// count of 0 draws no rings.
		for (int ring = 1; ring <= yLabels.getLabelCount(); ring++) {
			float r = radius * ring / yLabels.getLabelCount();
			for (int i = 0; i < count; i++) {
				// At the last spoke i + 1 equals the count, whose angle repeats spoke 0, so each
				// ring polygon closes.
				canvas.drawLine(x(i, r), y(i, r), x(i + 1, r), y(i + 1, r), paint);
			}
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(xLabels.getTextColor());
		paint.setTextSize(xLabels.getTextSize());
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < count; i++) {
			float r = radius + xLabels.getTextSize();
			// Labels sit one text size beyond the web, lowered by half a text size to centre them
			// on the spoke's line.
			canvas.drawText(data.getXVals().get(i), x(i, r), y(i, r) + xLabels.getTextSize() / 2, paint);
		}
		for (ChartDataSet set : data.getDataSets()) {
			ArrayList<ChartEntry> entries = set.getEntries();
			Path path = new Path();
			for (ChartEntry e : entries) {
				// Example: radius 100, largest value 10 and a value of 5 give a point 50 pixels
				// out along its spoke.
				float r = radius * e.getVal() / max;
				// Points join in list order, not in spoke order, so entries must be ordered by
				// xIndex for the polygon not to cross itself.
				if (path.isEmpty()) {
					path.moveTo(x(e.getXIndex(), r), y(e.getXIndex(), r));
				} else {
					path.lineTo(x(e.getXIndex(), r), y(e.getXIndex(), r));
				}
				if (drawYValues) {
					canvas.drawText(String.valueOf(e.getVal()), x(e.getXIndex(), r), y(e.getXIndex(), r), paint);
				}
			}
			// close joins the last point back to the first so the set forms a polygon.
			path.close();
			paint.setColor(set.getColor());
			paint.setStrokeWidth(set.getLineWidth());
			paint.setStyle(set.isDrawFilled() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.FILL);
			// Highlight dots are drawn once per data set, in that set's colour, with a radius of
			// three line widths, e.g. 3 pixels for a line width of 1.
			for (int h = 0; highlighted != null && h < highlighted.length; h++) {
				float r = radius * highlighted[h].getVal() / max;
				canvas.drawCircle(x(highlighted[h].getXIndex(), r), y(highlighted[h].getXIndex(), r), set.getLineWidth() * 3, paint);
			}
		}
	}
}
