// Stand-in for the swipe library's (com.daimajia.swipe) SwipeLayout, which no registry serves: a
// FrameLayout whose first child is the bottom (action) view and last child the surface. A swipe to
// the left slides the surface open to show the bottom view; close() slides it back.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

	private float mDownX = -1;
	private boolean mOpen;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private View surface() {
		return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
	}

	private View bottom() {
		return getChildCount() < 2 ? null : getChildAt(0);
	}

	public void open() {
		View s = surface(), b = bottom();
		if (s == null || b == null) return;
		s.setTranslationX(-b.getWidth());
		mOpen = true;
	}

	public void close() {
		View s = surface();
		if (s != null) s.setTranslationX(0);
		mOpen = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (mDownX >= 0 && Math.abs(dx) > 30 * getResources().getDisplayMetrics().density) {
				if (dx < 0) open(); else close();
				mDownX = -1;
				return true;
			}
			break;
		default:
			mDownX = -1;
		}
		return false;
	}
}
