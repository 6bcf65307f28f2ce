/*
 * A ListView with a footer for loading more rows and an optional header for refreshing. The footer
 * fires on a click, or when scrolling comes to rest at the end. onBottom ignores repeat triggers
 * until onBottomComplete clears the loading flag. The header fires on a click or on a downward
 * drag from the top. The view registers itself as its own scroll listener and passes scroll events
 * on to the caller's listener.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 底部加载更多的 ListView（Trinea DropDownListView 的写法）：列表底部有一个“更多”按钮，
 * 点击它或滚动到底部时回调 setOnBottomListener 设置的监听；加载完后调用 onBottomComplete，
 * setHasMore(false) 后底部显示“没有更多了”并不再回调。
 * setOnDropDownListener 在顶部加一行“下拉刷新”：点击它或在顶部下拉时回调，刷新完调用 onDropDownComplete。
 * setOnScrollListener 设置的监听与底部加载并存。
 */
public class DropDownListView extends ListView implements AbsListView.OnScrollListener {

	private final TextView footerButton;
	private View.OnClickListener onBottomListener;
	private boolean hasMore = true;
	private boolean isOnBottomLoading;
	private boolean isDropDownStyle = true;
	private TextView headerButton;
	private OnDropDownListener onDropDownListener;
	private AbsListView.OnScrollListener onScrollListener;
	/**
	 * -1 means no press has been recorded yet, so a release with no earlier press at the top does
	 * not trigger a refresh.
	 */
	private float downY = -1;

	public interface OnDropDownListener {
		void onDropDown();
	}

	public DropDownListView(Context context) {
		this(context, null);
	}

	public DropDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footerButton = new TextView(context);
		footerButton.setGravity(Gravity.CENTER);
		footerButton.setTextColor(Color.GRAY);
		// 12dp converted to pixels; the header copies the same padding.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		footerButton.setPadding(0, pad, 0, pad);
		footerButton.setText("更多");
		footerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBottom();
			}
		});
		// Added as not selectable; it still counts in getCount, which the bottom check relies on.
		addFooterView(footerButton, null, false);
		// super is called because the overridden setOnScrollListener only stores the caller's
		// listener; this way the bottom detection and the caller's listener both receive events.
		super.setOnScrollListener(this);
	}

	public void setOnBottomListener(View.OnClickListener onBottomListener) {
		this.onBottomListener = onBottomListener;
	}

	public void setDropDownStyle(boolean isDropDownStyle) {
		this.isDropDownStyle = isDropDownStyle;
	}

	/**
	 * Call setDropDownStyle(false) first to go without the header. The header is created at most
	 * once; without it, onDropDown and the pull gesture do nothing.
	 */
	public void setOnDropDownListener(OnDropDownListener onDropDownListener) {
		this.onDropDownListener = onDropDownListener;
		if (headerButton == null && isDropDownStyle) {
			headerButton = new TextView(getContext());
			headerButton.setGravity(Gravity.CENTER);
			headerButton.setTextColor(Color.GRAY);
			headerButton.setPadding(0, footerButton.getPaddingTop(), 0, footerButton.getPaddingBottom());
			headerButton.setText("下拉刷新");
			headerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDropDown();
				}
			});
			addHeaderView(headerButton, null, false);
		}
	}

	/** 开始刷新 */
	public void onDropDown() {
		if (headerButton != null && onDropDownListener != null) {
			headerButton.setText("加载中...");
			onDropDownListener.onDropDown();
		}
	}

	/** 刷新结束 */
	public void onDropDownComplete() {
		if (headerButton != null) {
			headerButton.setText("下拉刷新");
		}
	}

	/** 刷新结束，secondText 为下方的提示（如上次更新时间） */
	public void onDropDownComplete(String secondText) {
		onDropDownComplete();
		if (headerButton != null) {
			// Appended after the reset text, so the hint shows on a second line until the next
			// reset.
			headerButton.append("\n" + secondText);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (headerButton != null && getFirstVisiblePosition() == 0) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				downY = ev.getY();
			} else if (ev.getAction() == MotionEvent.ACTION_UP && downY >= 0 && ev.getY() - downY > 2 * headerButton.getHeight()) {
				onDropDown();
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	/** 开始加载下一页 */
	public void onBottom() {
		// While a load is running, further triggers are ignored; the caller must call
		// onBottomComplete, or the footer stays in the loading state.
		if (hasMore && !isOnBottomLoading && onBottomListener != null) {
			isOnBottomLoading = true;
			footerButton.setText("加载中...");
			onBottomListener.onClick(footerButton);
		}
	}

	/** 下一页加载结束 */
	public void onBottomComplete() {
		isOnBottomLoading = false;
		// Call setHasMore before this, so the footer text reflects the final state.
		footerButton.setText(hasMore ? "更多" : "没有更多了");
	}

	/** 无网络时的底部提示 */
	public void set_no_net_text() {
		// Only the text changes; a tap on the footer still goes through onBottom's checks.
		footerButton.setText("网络不给力，点击重试");
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the footer, and the header if one was added, so count > 1 means the
		// list holds more than the footer alone. The last position being visible means the footer
		// is on screen. Example: 10 rows plus the footer gives 11, and a last visible position of
		// 10 starts loading.
		if (scrollState == SCROLL_STATE_IDLE && getCount() > 1 && getLastVisiblePosition() == getCount() - 1) {
			onBottom();
		}
		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (onScrollListener != null) {
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
