/*
 * Draws a row of tabs for a ViewPager, one per adapter page, with an indicator line under the
 * current tab and a thin underline across the strip. setViewPager installs PageListener on the
 * pager and builds the tabs. The listener keeps currentPosition and currentPositionOffset in step
 * with scrolling, which onDraw uses to slide the indicator between tabs, and forwards each event
 * to a delegate. Tabs are images when the adapter implements TabIconProvider and text otherwise,
 * and a red dot can mark the last tab.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager 顶部的标签条（astuetz PagerSlidingTabStrip 的写法）：每页一个标签，当前页下方画指示线，
 * 点击标签切换页面并回调 OnPageTipClickListener；setIsNewMessage 在最后一个标签上画红点。
 * 适配器实现 TabIconProvider 时标签显示图标，否则显示 getPageTitle 的文字。
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	public interface TabIconProvider {
		int getPageIconResId(int position);
	}

	public interface OnPageTipClickListener {
		void onClick(int position);
	}

	/**
	 * The single child of the scroll view; its children are the tabs in page order, so a child's
	 * index equals its page position.
	 */
	private final LinearLayout tabsContainer;
	private LinearLayout.LayoutParams expandedTabLayoutParams;
	private ViewPager pager;
	/**
	 * PageListener takes the pager's own listener slot, so callers register here instead and
	 * receive every event forwarded.
	 */
	private ViewPager.OnPageChangeListener delegatePageListener;
	private OnPageTipClickListener tipClickListener;
	private int currentPosition;
	/**
	 * The fraction, from 0 to 1, of the way from currentPosition to the next page during a drag.
	 */
	private float currentPositionOffset;
	private boolean isNewMessage;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int indicatorColor = 0xFFFF6699;
	private int underlineColor = 0x1A000000;
	private int indicatorHeight;
	private int underlineHeight;
	private int tabPadding;
	private int textColor = 0xFF666666;
	private int textSize = 14;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport stretches the container so weighted tabs fill the whole width when they
		// fit. Will-not-draw must be false for onDraw to run on this ViewGroup.
		setFillViewport(true);
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorHeight = dp(3);
		underlineHeight = dp(2);
		tabPadding = dp(24);
		// Zero width with weight 1 gives each tab an equal share of the width.
		expandedTabLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
	}

	private int dp(float v) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	/**
	 * Must be called before notifyDataSetChanged, which reads the adapter from pager.
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(new PageListener());
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegatePageListener = listener;
	}

	public void setOnPageTipClickListener(OnPageTipClickListener listener) {
		tipClickListener = listener;
	}

	/**
	 * Rebuilds every tab from the adapter; call it again after the adapter's page count, titles or
	 * icons change.
	 */
	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			View tab;
			if (pager.getAdapter() instanceof TabIconProvider) {
				ImageView icon = new ImageView(getContext());
				icon.setImageResource(((TabIconProvider) pager.getAdapter()).getPageIconResId(i));
				tab = icon;
			} else {
				TextView text = new TextView(getContext());
				text.setText(pager.getAdapter().getPageTitle(i));
				text.setGravity(Gravity.CENTER);
				text.setSingleLine();
				tab = text;
			}
			final int position = i;
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
					if (tipClickListener != null) {
						tipClickListener.onClick(position);
					}
				}
			});
			// All tabs share one LayoutParams instance, so setExpandedTabLayoutParams only takes
			// effect on the next rebuild.
			tabsContainer.addView(tab, i, expandedTabLayoutParams);
		}
		currentPosition = pager.getCurrentItem();
		updateTabStyles();
	}

	/**
	 * Reapplies padding, selection and text style to every tab. The text settings only touch
	 * TextView tabs, not icons.
	 */
	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View tab = tabsContainer.getChildAt(i);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setSelected(i == currentPosition);
			if (tab instanceof TextView) {
				((TextView) tab).setTextColor(textColor);
				((TextView) tab).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode() || tabsContainer.getChildCount() == 0) {
			return;
		}
		final int height = getHeight();
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float left = currentTab.getLeft();
		float right = currentTab.getRight();
		// While dragging toward the next page, the edges are blended linearly. An offset of 0.25,
		// with the current tab at 0–200 and the next at 200–400, gives an indicator from 50 to
		// 250.
		if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			left = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * left;
			right = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * right;
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
		paint.setColor(underlineColor);
		// The underline spans the whole container width, so it also covers tabs scrolled out of
		// view.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
		if (isNewMessage) {
			View last = tabsContainer.getChildAt(tabsContainer.getChildCount() - 1);
			paint.setColor(Color.RED);
			// The dot sits half a tab padding inside the last tab's right edge, a quarter of the
			// height down from the top, with a 4 dp radius.
			canvas.drawCircle(last.getRight() - tabPadding / 2f, height / 4f, dp(4), paint);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// A settled page clears the offset so the indicator sits exactly under the selected
			// tab, and the tab selection states are refreshed.
			currentPosition = position;
			currentPositionOffset = 0f;
			updateTabStyles();
			invalidate();
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}
	}

	/** 有新消息时在最后一个标签上显示红点 */
	public void setIsNewMessage(boolean isNewMessage) {
		this.isNewMessage = isNewMessage;
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx) {
		this.underlineHeight = underlineHeightPx;
		invalidate();
	}

	public void setTabPaddingLeftRight(int paddingPx) {
		this.tabPadding = paddingPx;
		updateTabStyles();
	}

	public void setExpandedTabLayoutParams(LinearLayout.LayoutParams params) {
		this.expandedTabLayoutParams = params;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		updateTabStyles();
	}

	/** 文字大小，单位 sp */
	public void setTextSize(int textSizeSp) {
		this.textSize = textSizeSp;
		updateTabStyles();
	}
}
