/*
 * A ViewPager that never intercepts touches, so children get every gesture first and the pager
 * pages only when an event reaches its own onTouchEvent.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 不拦截子 View 触摸事件的 ViewPager：页面里的横向滑动控件（如首页轮播）先拿到手势。
 */
public class UnInterceptViewPager extends ViewPager {

    public UnInterceptViewPager(Context context) {
        super(context);
    }

    public UnInterceptViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
