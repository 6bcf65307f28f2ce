/*
 * Draws the LETTERS index from top to bottom, giving each letter an equal horizontal band, and
 * maps the vertical position of a touch to one of those bands. Pressing or dragging onto a new
 * band records it in choose, notifies the listener and shows that letter in the attached TextView.
 * Lifting or cancelling the touch clears the highlight and hides that view. Every event ends in
 * invalidate, so onDraw repaints with the current highlight.
 */
package com.torbero.chat.Utils.handle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 右侧字母索引条：触摸时回调所在字母，并在 setTextView 给的文字框里显示。
 */
public class SideBar extends View {
	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private OnTouchingLetterChangedListener listener;
	private TextView textView;
	/**
	 * Index into LETTERS of the highlighted band, or -1 while nothing is touched; onDraw paints
	 * that entry red and the rest gray.
	 */
	private int choose = -1;
	private final Paint paint = new Paint();

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		if (height == 0) {
			return;
		}
		// Integer division: with a height of 540 and 27 letters each band is 20 pixels, the text
		// size is max(10, 14) = 14, and letter i has its baseline at 20*(i+1).
		int singleHeight = height / LETTERS.length;
		paint.setAntiAlias(true);
		paint.setTextSize(Math.max(10, singleHeight * 0.7f));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.RED : Color.GRAY);
			float x = width / 2f - paint.measureText(LETTERS[i]) / 2;
			canvas.drawText(LETTERS[i], x, singleHeight * (i + 1), paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The band under the finger, e.g. y=110 on a 540-pixel view gives (int)(110/540*27) = 5,
		// which is "F". Math.max keeps a zero height from being a divisor, and indices from
		// dragging above or below the view fall outside 0..26 and are ignored below.
		int c = (int) (event.getY() / Math.max(1, getHeight()) * LETTERS.length);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
		} else if (c != choose && c >= 0 && c < LETTERS.length) {
			// Reached only when the finger enters a different valid band, so dragging within one
			// letter notifies the listener once.
			choose = c;
			if (listener != null) {
				listener.onTouchingLetterChanged(LETTERS[c]);
			}
			if (textView != null) {
				textView.setText(LETTERS[c]);
				textView.setVisibility(View.VISIBLE);
			}
		}
		invalidate();
		// Returning true consumes every event, so this view keeps receiving the move and up events
		// of the same gesture.
		return true;
	}
}
