/*
 * Draws outlined text. Each laid-out line is first stroked with outlineColor at outlineWidth px,
 * then the normal TextView drawing fills the glyphs on top with fillColor.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 描边文字：先用 outlineColor/outlineWidth 描边，再用 fillColor 填充。
 */
public class StrokeTextView extends TextView {
	/**
	 * Public fields set directly by callers. fillColor starts as the text color at construction,
	 * and 0 means leave the current color.
	 */
	public int fillColor;
	public int outlineColor;
	public int outlineWidth;

	public StrokeTextView(Context context) {
		super(context);
		fillColor = getCurrentTextColor();
	}

	public StrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fillColor = getCurrentTextColor();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (fillColor != 0 && fillColor != getCurrentTextColor()) {
			setTextColor(fillColor);
		}
		Layout layout = getLayout();
		if (outlineWidth > 0 && layout != null) {
			// A copy of the text paint keeps the stroke style from leaking into the fill pass.
			Paint paint = new Paint(getPaint());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(outlineWidth);
			paint.setColor(outlineColor);
			CharSequence text = getText();
			for (int i = 0; i < layout.getLineCount(); i++) {
				canvas.drawText(text, layout.getLineStart(i), layout.getLineEnd(i),
						getCompoundPaddingLeft() + layout.getLineLeft(i),
						getExtendedPaddingTop() + layout.getLineBaseline(i), paint);
			}
		}
		super.onDraw(canvas);
	}
}
