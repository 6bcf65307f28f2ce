/*
 * Feeds a ViewPager with fragments from an array, using a parallel title array for the page count
 * and tab titles; position i in titles matches fragments[i].
 */
package com.torbero.kandongman.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Description: 按标题和Fragment数组显示页面的ViewPager的适配器
 *
 */
public class PagerSlidingTripAdapter extends FragmentPagerAdapter {
    private String[] titles;
    private Fragment[] fragments;

    public PagerSlidingTripAdapter(FragmentManager fm, String[] titles, Fragment[] list){
        super(fm);
        this.titles = titles;
        this.fragments = list;
    }

    @Override
    public Fragment getItem(int i) {
        // Returns null when the array is null, empty or holds no fragment at i. A non-empty array
        // shorter than titles throws for positions past its end.
        if(fragments != null && fragments.length > 0 && fragments[i] != null){
    		return  fragments[i];
    	}

        return null;
    }

    @Override
    public int getCount() {
        // The page count comes from titles, not fragments, so titles must not be null.
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

}
