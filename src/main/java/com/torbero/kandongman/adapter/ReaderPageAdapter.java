/*
 * Binds comic pages for the landscape reader. Three page views are inflated up front and handed
 * out round-robin by position % 3, and convertView is ignored. Each bind sets the page number,
 * sizes the image to the screen, and starts an asynchronous load with a 500 ms argument. Depending
 * on the activity's scrollingDown flag, it also loads the next or the previous page with no target
 * view and a 1000 ms argument.
 */
package com.torbero.kandongman.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.PageInfo;
import com.torbero.kandongman.ImageReaderActivity_landscape;
import com.torbero.kandongman.R;

import java.util.ArrayList;

import unnamed.AsyncImageLoader;

/**
 * 漫画阅读横屏 Adapter
 * 
 */
public class ReaderPageAdapter extends BaseAdapter {
	private ArrayList<PageInfo> pages;
	private ImageReaderActivity_landscape activity;
	private int screenWidth;
	private int screenHeight;
	private LayoutInflater inflater;
	private ArrayList<View> views;

	public ReaderPageAdapter(ImageReaderActivity_landscape context, int screenWidth, int screenHeight) {
		this.activity = context;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		inflater = LayoutInflater.from(context);
		// 三个页面视图循环复用
		views=new ArrayList<View>();
		for (int i = 0; i < 3; i++) {
			View view=inflater.inflate(R.layout.book_page_list, null);
			view.setTag(-1);
			views.add(view);
		}
	}

	public void setData(ArrayList<PageInfo> list) {
		this.pages = list;
		notifyDataSetChanged();
	}
	
	public ArrayList<PageInfo> getData(){
		return pages;
	}

	public ArrayList<View> getViews() {
		return views;
	}

	public int getCount() {
		return pages == null ? 0 : pages.size();
	}

	public Object getItem(int position) {
		// The index is taken modulo the list size. It stays within range for any non-negative
		// position but divides by zero on an empty list.
		return pages.get(position%pages.size());
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		PageInfo item = pages.get(position%pages.size());
		// Positions 1, 4 and 7 all get views.get(1), so binding one of them rewrites whatever that
		// view was showing for the others.
		View pageView = views.get(position % views.size());
		TextView page_index = (TextView) pageView.findViewById(R.id.txt_page_index);
		ImageView img = (ImageView) pageView.findViewById(R.id.item_image);
		// page_index is zero-based and shown with 1 added, so index 0 appears as "1".
		page_index.setText("" + (item.getPage_index() + 1));
		// The old image is cleared first so that the reused view does not show the previous page
		// while this one loads.
		img.setImageDrawable(null);
		LayoutParams lp = img.getLayoutParams();
		lp.width = screenWidth;
		lp.height = screenHeight;
		img.setLayoutParams(lp);
		AsyncImageLoader.getInstance().loadImgAsync(activity, img, item.getImg_url(), 500L);
		if (activity.scrollingDown) {// 向下
			// Loads ahead only when a following page exists. With 10 pages, position 9 loads
			// nothing extra.
			if (position + 1 < pages.size()) {
				PageInfo item_next = pages.get((position + 1)%pages.size());
				AsyncImageLoader.getInstance().loadImgAsync(activity, null, item_next.getImg_url(), 1000L);
			}
		} else {// 向上
			// Position 0 has no earlier page, so nothing extra is loaded when scrolling up from
			// the first page.
			if (position > 0) {
				PageInfo item_next = pages.get((position - 1)%pages.size());
				AsyncImageLoader.getInstance().loadImgAsync(activity, null, item_next.getImg_url(), 1000L);
			}
		}
		Log.i("test", "getView:"+position);
		return pageView;
	}
}
