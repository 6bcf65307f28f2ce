/*
 * Pages through a caller-supplied list of ready-made views, using each view itself as its page
 * key, so isViewFromObject is an identity test.
 */
package com.torbero.chat.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ChartNoticeAdapter extends PagerAdapter {
	private List<View> views;

	/**
	 * Must be called before the pager asks for getCount, since views starts null; it does not
	 * notify a data change.
	 */
	public void setData(List<View> list) {
		views = list;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}

}
