/*
 * Pull-to-refresh wrapper around the first ScrollView child found after inflation. A touch
 * listener on that ScrollView detects a downward release at the top, then shows the inflated
 * header and notifies the refresh listener. Every release also starts checkStop, which polls the
 * scroll position every CHECK_DELAY ms until it stops changing, then reports the stop and, if at
 * the end, the bottom. The header stays visible until onHeaderRefreshComplete.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torbero.kandongman.R;

/**
 * 包住一个 ScrollView 的下拉刷新容器：在顶端下拉并松手时显示头部并回调 OnHeaderRefreshListener；
 * 每次滚动停下回调 onScrollStop，停在底部时再回调 onBottom。
 */
public class PullToRefreshScrollView extends LinearLayout {

    public interface ScrollingStateListener {
        void onScrollStop();

        void onBottom();
    }

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshScrollView view);
    }

    private static final int CHECK_DELAY = 50;
    private View header;
    private ScrollView scrollView;
    private ScrollingStateListener scrollingStateListener;
    private OnHeaderRefreshListener headerRefreshListener;
    private boolean refreshing = false;
    private float downY;
    /**
     * -1 means no poll is in progress, so the first poll records the position and checks again.
     */
    private int lastScrollY = -1;

    private final Runnable checkStop = new Runnable() {
        public void run() {
            int y = scrollView.getScrollY();
            // The scroll counts as stopped once two polls 50 ms apart see the same scrollY.
            if (y != lastScrollY) {
                lastScrollY = y;
                postDelayed(this, CHECK_DELAY);
                return;
            }
            lastScrollY = -1;
            if (scrollingStateListener != null) {
                scrollingStateListener.onScrollStop();
                View child = scrollView.getChildAt(0);
                // The bottom is reached when the visible window meets the end of the content; for
                // example, scrollY 1500 plus height 500 against content 2000 counts.
                if (child != null && y + scrollView.getHeight() >= child.getHeight()) {
                    scrollingStateListener.onBottom();
                }
            }
        }
    };

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ScrollView) {
                scrollView = (ScrollView) getChildAt(i);
                break;
            }
        }
        header = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_header, this, false);
        header.setVisibility(GONE);
        // Index 0 puts the header above the ScrollView, and it starts gone so it takes no space.
        addView(header, 0);
        if (scrollView != null) {
            scrollView.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A refresh needs the content at its very top and a finger travel of over
                        // 60 dp between down and up. The refreshing flag blocks a second trigger
                        // until onHeaderRefreshComplete.
                        if (!refreshing && scrollView.getScrollY() == 0
                                && event.getY() - downY > getResources().getDisplayMetrics().density * 60) {
                            refreshing = true;
                            header.setVisibility(VISIBLE);
                            if (headerRefreshListener != null) {
                                headerRefreshListener.onHeaderRefresh(PullToRefreshScrollView.this);
                            }
                        }
                        // Cancelling any pending poll first keeps only one polling chain running
                        // after repeated releases.
                        removeCallbacks(checkStop);
                        post(checkStop);
                        break;
                    }
                    // Returning false lets the ScrollView still scroll on these events.
                    return false;
                }
            });
        }
    }

    public void setScrollingStateListener(ScrollingStateListener listener) {
        this.scrollingStateListener = listener;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        this.headerRefreshListener = listener;
    }

    public void onHeaderRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }
}
