package com.torbero.kandongman.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 底部加载更多的 ListView（Trinea DropDownListView 的写法）：列表底部有一个“更多”按钮，
 * 点击它或滚动到底部时回调 setOnBottomListener 设置的监听；加载完后调用 onBottomComplete，
 * setHasMore(false) 后底部显示“没有更多了”并不再回调。
 */
public class DropDownListView extends ListView implements AbsListView.OnScrollListener {

	private final TextView footerButton;
	private View.OnClickListener onBottomListener;
	private boolean hasMore = true;
	private boolean isOnBottomLoading;

	public DropDownListView(Context context) {
		this(context, null);
	}

	public DropDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footerButton = new TextView(context);
		footerButton.setGravity(Gravity.CENTER);
		footerButton.setTextColor(Color.GRAY);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		footerButton.setPadding(0, pad, 0, pad);
		footerButton.setText("更多");
		footerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBottom();
			}
		});
		addFooterView(footerButton, null, false);
		super.setOnScrollListener(this);
	}

	public void setOnBottomListener(View.OnClickListener onBottomListener) {
		this.onBottomListener = onBottomListener;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	/** 开始加载下一页 */
	public void onBottom() {
		if (hasMore && !isOnBottomLoading && onBottomListener != null) {
			isOnBottomLoading = true;
			footerButton.setText("加载中...");
			onBottomListener.onClick(footerButton);
		}
	}

	/** 下一页加载结束 */
	public void onBottomComplete() {
		isOnBottomLoading = false;
		footerButton.setText(hasMore ? "更多" : "没有更多了");
	}

	/** 无网络时的底部提示 */
	public void set_no_net_text() {
		footerButton.setText("网络不给力，点击重试");
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && getCount() > 1 && getLastVisiblePosition() == getCount() - 1) {
			onBottom();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
