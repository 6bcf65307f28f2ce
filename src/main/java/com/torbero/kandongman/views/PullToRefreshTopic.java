/*
 * Pull-to-refresh container that adds text tips above and below the inflated content view.
 * onInterceptTouchEvent watches vertical drags without taking them. A drag of over 50 dp down with
 * the content at its top shows the header and calls the header listener, while a drag up at the
 * bottom shows the footer and calls the footer listener. Only one refresh runs at a time until the
 * matching complete method is called.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 上下拉刷新容器：包住一个可滚动的内容视图（如 ScrollView）。内容在顶部时下拉，显示头部并回调
 * HeaderRefreshListener；内容在底部时上拉，显示尾部并回调 FooterRefreshListener。
 * 刷新结束后调用 onHeaderRefreshComplete / onFooterRefreshComplete；hideFooterView 后不再上拉加载。
 */
public class PullToRefreshTopic extends LinearLayout {

	public interface HeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshTopic view);
	}

	public interface FooterRefreshListener {
		void onFooterRefresh(PullToRefreshTopic view);
	}

	private final TextView headerView;
	private final TextView footerView;
	private HeaderRefreshListener headerRefreshListener;
	private FooterRefreshListener footerRefreshListener;
	private boolean footerHidden;
	/**
	 * Set by either trigger and cleared by either complete method, so header and footer refreshes
	 * never overlap.
	 */
	private boolean refreshing;
	private float downY;

	public PullToRefreshTopic(Context context) {
		this(context, null);
	}

	public PullToRefreshTopic(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		headerView = makeTip(context, "正在刷新...");
		footerView = makeTip(context, "正在加载...");
	}

	private TextView makeTip(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(0, pad, 0, pad);
		tv.setVisibility(GONE);
		return tv;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Adding the header at index 0 and appending the footer last leaves the inflated content
		// between them, at index 1.
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnHeaderRefreshListener(HeaderRefreshListener listener) {
		headerRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(FooterRefreshListener listener) {
		footerRefreshListener = listener;
	}

	private View content() {
		// More than two children means content sits between the tips. Otherwise there is nothing
		// to test, and both edge checks report true.
		return getChildCount() > 2 ? getChildAt(1) : null;
	}

	private boolean contentAtTop() {
		View c = content();
		return c == null || !c.canScrollVertically(-1);
	}

	private boolean contentAtBottom() {
		View c = content();
		if (c instanceof ScrollView && ((ScrollView) c).getChildCount() > 0) {
			ScrollView sv = (ScrollView) c;
			// A ScrollView is at the bottom once its scroll offset plus its height reaches its
			// child's height.
			return sv.getScrollY() + sv.getHeight() >= sv.getChildAt(0).getHeight();
		}
		return c == null || !c.canScrollVertically(1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !refreshing) {
			float dy = ev.getY() - downY;
			float threshold = 50 * getResources().getDisplayMetrics().density;
			if (dy > threshold && contentAtTop() && headerRefreshListener != null) {
				refreshing = true;
				headerView.setVisibility(VISIBLE);
				headerRefreshListener.onHeaderRefresh(this);
			} else if (dy < -threshold && !footerHidden && contentAtBottom() && footerRefreshListener != null) {
				refreshing = true;
				footerView.setVisibility(VISIBLE);
				footerRefreshListener.onFooterRefresh(this);
			}
		}
		// Never intercepting leaves the gesture with the content, so it keeps scrolling while a
		// refresh starts.
		return false;
	}

	public void onHeaderRefreshComplete() {
		refreshing = false;
		headerView.setVisibility(GONE);
		// A finished header refresh reloads from the start, so the footer is allowed again after
		// hideFooterView.
		footerHidden = false;
	}

	public void onFooterRefreshComplete() {
		refreshing = false;
		footerView.setVisibility(GONE);
	}

	/** 没有下一页时隐藏尾部，不再上拉加载 */
	public void hideFooterView() {
		footerHidden = true;
		footerView.setVisibility(GONE);
	}
}
