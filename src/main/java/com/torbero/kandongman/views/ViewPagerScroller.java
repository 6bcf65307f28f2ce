/*
 * A Scroller that ignores the duration it is given and runs every startScroll for mDuration ms,
 * which is 250 unless setmDuration changes it.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 替换 ViewPager.mScroller，让翻页动画使用 setmDuration 设定的时长。
 */
public class ViewPagerScroller extends Scroller {
    private int mDuration = 250;

    public ViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setmDuration(int duration) {
        this.mDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Both overloads route to mDuration, covering callers that pass a duration and those that
        // rely on the default.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }
}
