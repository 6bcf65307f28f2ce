/*
 * A ViewPager that advances one page per interval through a main-thread Handler; startAutoScroll
 * and stopAutoScroll arm and disarm a task that reposts itself.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 每隔 interval 毫秒自动翻到下一页的 ViewPager，到最后一页后回到第一页。
 */
public class AutoScrollViewPager extends ViewPager {
    private long interval = 1500;
    private boolean autoScrolling = false;
    /**
     * Bound to the main looper, so the task changes pages on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scrollTask = new Runnable() {
        public void run() {
            PagerAdapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 1) {
                int next = getCurrentItem() + 1;
                // Wrapping around jumps back without animation. Example: with 3 pages on page 2,
                // next is 3, so the pager jumps to page 0; from page 0 it scrolls smoothly to 1.
                // With 0 or 1 page the task only reschedules itself.
                setCurrentItem(next >= count ? 0 : next, next < count);
            }
            if (autoScrolling) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void startAutoScroll() {
        // Removing any pending task first keeps repeated calls from queuing more than one.
        handler.removeCallbacks(scrollTask);
        autoScrolling = true;
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        autoScrolling = false;
        handler.removeCallbacks(scrollTask);
    }
}
