/*
 * Pages through a list of ImageViews in a ViewPager. The page count and the pages themselves come
 * only from imageViews. The Banner constructor stores the banner list but starts with an empty
 * view list, so it reports zero pages. setData replaces the banner list and notifies the pager,
 * but it does not change imageViews.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbero.entity.Banner;

import io.vov.vitamio.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class DongManPagerAdapter extends PagerAdapter {
	private List<Banner> indexAds;// 轮播数据内容
	private Context context;
	private boolean infiniteLoop;// 无限循环
	private int maxIndex;
	private List<ImageView> imageViews;// 用于显示banner
	private List<View> views;
	
	public DongManPagerAdapter(Context context, List<Banner> list_indexAD) {
		this.context = context;
		this.indexAds = list_indexAD;
		maxIndex = list_indexAD.size();
		infiniteLoop=false;
		views=new ArrayList<>();
		imageViews=new ArrayList<>();
	}
	

	/**
	 * Pages are exactly the given views. infiniteLoop keeps its default of false.
	 */
	public DongManPagerAdapter(List<ImageView> list_views) {
		super();
		this.imageViews = list_views;
		maxIndex = imageViews.size() - 1;
	}

	public void setData(List<Banner> list_indexAD) {
		this.indexAds = list_indexAD;
		notifyDataSetChanged();
	}

	@Override
    public int getCount() {
		return imageViews.size();
	}

	/**
	 * Logs the position and returns it unchanged.
	 * 
	 * @param position
	 * @return
	 */
	private int logPosition(int position) {
		Log.d("TAG", "+++++++++POSOTION" + position);
		return position;
	}

	@Override
    public boolean isViewFromObject(View view, Object o) {
		// Each page's key object is the ImageView itself, so an identity check matches a page to
		// its view.
		return view == o;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
			// Adds the view stored at this position and returns it as the key; destroyItem removes
			// the same view by position.
			container.addView(imageViews.get(position));
			return imageViews.get(position);
		}
	
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(imageViews.get(position));
	}

	public boolean isInfiniteLoop() {
		return infiniteLoop;
	}

	/**
	 * Returns this so calls can be chained. The flag is only stored here and read back through
	 * isInfiniteLoop.
	 */
	public DongManPagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
		this.infiniteLoop = isInfiniteLoop;
		return this;
	}
}
