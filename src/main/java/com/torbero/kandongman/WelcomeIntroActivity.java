/*
 * Shows four full-screen intro images in a ViewPager. The exit button opens MainActivity only when
 * the pager is on the last page, index 3. Page views are built once and reused, and the adapter
 * adds and removes those same views.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

public class WelcomeIntroActivity extends BaseNormalActivity{
	private ViewPager viewPager;
	private View[] pageViews;
	private int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_intro);
		setupPager();
		
		findViewById(R.id.bt_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// currentPage is taken from the page the pager is showing, since ViewPager also
				// calls instantiateItem for the neighbouring pages it builds ahead.
				currentPage = viewPager.getCurrentItem();
				if(currentPage==3){
					Intent intent_main = new Intent();
					intent_main.setClass(WelcomeIntroActivity.this, MainActivity.class);
					WelcomeIntroActivity.this.finish();
					WelcomeIntroActivity.this.startActivity(intent_main);
				}
			}
		});
	}

	private View createPageView(int resId) {
		ImageView item = new ImageView(this);
		item.setImageResource(resId);
		// FIT_XY stretches each image to fill the page, ignoring its aspect ratio.
		item.setScaleType(ImageView.ScaleType.FIT_XY);
		return item;
	}

	private void setupPager() {
		pageViews = new View[4];
		pageViews[0] = createPageView(R.drawable.welcome_intro_0);
		pageViews[1] = createPageView(R.drawable.welcome_intro_1);
		pageViews[2] = createPageView(R.drawable.welcome_intro_2);
		pageViews[3] = createPageView(R.drawable.welcome_intro_3);

		viewPager = (ViewPager) findViewById(R.id.viewpager);

		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Each page view is its own key, so the object returned by instantiateItem is
				// matched by identity.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return pageViews.length;
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(pageViews[position]);
			}

			@Override
			public Object instantiateItem(View container, int position) {
				currentPage = position;
				((ViewPager) container).addView(pageViews[position]);
				return pageViews[position];
			}

		};
		viewPager.setAdapter(mPagerAdapter);
	}
	
}
