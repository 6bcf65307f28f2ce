/*
 * Draws a bar whose filled share follows a progress value clamped to at most 1. Orientation 0
 * fills from the left edge; any other value fills from the bottom edge. setProgress either jumps
 * straight to the value or animates from 0 over 800 ms, calling invalidate on each step.
 */
package com.qualelio.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 条形图：按进度(可大于1，画满为止)画出有色的一段。方向 0 为横向，1 为纵向(自下而上)
 */
public class HistogramView extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int rateColor = Color.GRAY;
	private int orientation;
	private boolean anim = true;
	private float shown;

	public HistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRateBackgroundColor(String color) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse. There is
		// no invalidate here, so the new color shows at the next draw.
		rateColor = Color.parseColor(color);
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setAnim(boolean anim) {
		this.anim = anim;
	}

	public void setProgress(double progress) {
		// Only the upper end is clamped. For example, 1.5 becomes 1, while a negative value passes
		// through unchanged.
		float target = (float) Math.min(progress, 1.0);
		if (!anim) {
			shown = target;
			invalidate();
			return;
		}
		// The animation always starts at 0, not at the value currently shown.
		ValueAnimator animator = ValueAnimator.ofFloat(0f, target).setDuration(800);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				shown = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(rateColor);
		if (orientation == 0) {
			canvas.drawRect(0, 0, getWidth() * shown, getHeight(), paint);
		} else {
			// Example: with height 200 and shown 0.25, the rectangle spans from y 150 to y 200.
			canvas.drawRect(0, getHeight() * (1 - shown), getWidth(), getHeight(), paint);
		}
	}
}
