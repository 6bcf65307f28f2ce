/*
 * Base PagerAdapter that reuses page views. destroyItem removes the view from the container and
 * adds it to an unbounded pool. instantiateItem takes the most recently pooled view and passes it
 * to the subclass's getView as convertView, or passes null when the pool is empty. Subclasses bind
 * data in getView and must accept a view from any earlier page, since the pool is not keyed by
 * position.
 */
package com.torbero.kandongman.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 复用页面 View 的 PagerAdapter：移出的页面放入回收池，下次 getView 时作为 convertView 传回。
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
    private final List<View> recycled = new ArrayList<View>();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Takes from the end of the list, so the last page destroyed is the first one reused.
        View convertView = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
        View view = getView(position, convertView, container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        recycled.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because the key object returned from instantiateItem is the page view itself.
        return view == object;
    }

    public abstract View getView(int position, View convertView, ViewGroup container);
}
