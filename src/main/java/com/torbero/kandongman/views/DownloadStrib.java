/*
 * A tab strip kept in step with a ViewPager. setViewPager builds one equal-width tab per page,
 * installs its own page listener and forwards every callback to the caller's listener. Tab clicks
 * set the pager's page, and each page selection recolors the tabs through selectTab.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager的标签条：每页一个标题（取自适配器的getPageTitle），点击切页，当前页高亮
 */
public class DownloadStrib extends LinearLayout {

	private static final int COLOR_NORMAL = Color.parseColor("#666666");
	private static final int COLOR_SELECTED = Color.parseColor("#FF6A8C");

	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegateListener;

	public DownloadStrib(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public DownloadStrib(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Call after the pager has its adapter: the tabs reflect the page count and titles at this
	 * moment, and calling again rebuilds them. Installing pageListener replaces any listener set
	 * on the pager before, which is why the caller passes its own listener to be forwarded.
	 */
	public void setViewPager(ViewPager pager, ViewPager.OnPageChangeListener listener) {
		this.pager = pager;
		this.delegateListener = listener;
		pager.setOnPageChangeListener(pageListener);
		removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, 12, 0, 12);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DownloadStrib.this.pager.setCurrentItem(position);
				}
			});
			// Zero width with weight 1 gives every tab the same share of the strip.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Highlights the current page immediately, since no selection event fires for it.
		selectTab(pager.getCurrentItem());
	}

	private void selectTab(int position) {
		// Every child is a TextView because setViewPager clears the strip before adding tabs. A
		// position with no matching tab leaves all tabs in the normal color.
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
		}
	}

	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (delegateListener != null) {
				delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			selectTab(position);
			if (delegateListener != null) {
				delegateListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (delegateListener != null) {
				delegateListener.onPageScrollStateChanged(state);
			}
		}
	};
}
