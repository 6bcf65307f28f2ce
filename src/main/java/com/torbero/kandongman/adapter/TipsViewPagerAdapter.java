/*
 * Pages a ViewPager through a list of fragments in list order; the page count is the list size, or
 * zero when the list is null.
 */
package com.torbero.kandongman.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Description: 标签页面ViewPager的适配器
 */
public class TipsViewPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public TipsViewPagerAdapter(FragmentManager fm, List<Fragment> fragment_list) {
        super(fm);
        this.fragments = fragment_list;
    }

    @Override
    public Fragment getItem(int i) {
        // The pager only asks for positions below getCount, so a non-null list is indexed within
        // range.
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

	
}
