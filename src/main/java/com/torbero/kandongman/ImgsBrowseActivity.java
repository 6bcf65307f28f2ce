/*
 * Shows a swipeable gallery of the image URLs in the extra "urls", opening at the extra
 * "position". The title line joins the extra "title" with a one-based page counter. The
 * PagerAdapter creates a new ImageView for each page and loads it through the shared ImageLoader.
 * Page changes call showTitle so the counter follows the swipe.
 */
package com.torbero.kandongman;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 图片浏览：extras title、urls（大图地址）、position（从第几张开始）
 */
public class ImgsBrowseActivity extends BaseActivity {

	private TextView titleView;
	private String title;
	private ArrayList<String> urls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_imgs);
		title = getIntent().getStringExtra("title");
		urls = getIntent().getStringArrayListExtra("urls");
		// A missing extra becomes an empty list, so the adapter count and showTitle never see
		// null; the pager then simply has zero pages.
		if (urls == null) {
			urls = new ArrayList<String>();
		}
		int position = getIntent().getIntExtra("position", 0);

		titleView = (TextView) findViewById(R.id.txt_title);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int index) {
				ImageView imageView = new ImageView(ImgsBrowseActivity.this);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				ImageLoader.getInstance().displayImage(urls.get(index), imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int index, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				showTitle(index);
			}
		});
		// Position 0 and out-of-range values leave the pager on the first page; for example,
		// position 5 with 3 urls shows image 1.
		if (position > 0 && position < urls.size()) {
			viewPager.setCurrentItem(position);
		}
		// Called directly so the title is set even when the pager stays on page 0 and no selection
		// event fires.
		showTitle(viewPager.getCurrentItem());
	}

	private void showTitle(int index) {
		// Example: title "A", 3 urls and index 1 give "A  2/3"; with no urls only the title (or
		// empty text) is shown.
		titleView.setText((title == null ? "" : title) + (urls.isEmpty() ? "" : "  " + (index + 1) + "/" + urls.size()));
	}
}
