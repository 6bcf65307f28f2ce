/*
 * Shows a full-screen, swipeable set of images with a row of dot indicators, one per image, in
 * which the dot for the current page is highlighted. The image list and starting index come from
 * the launching Intent, or from the saved state after recreation. initViews hands the list to
 * GameImageDetailAdapter, builds the dots, then moves to the starting page. A page-change listener
 * keeps the highlighted dot in step with swipes.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torbero.kandongman.adapter.GameImageDetailAdapter;
import com.torbero.kandongman.views.HackyViewPager;

import java.util.ArrayList;

public class GameImageDetailActivity extends BaseNormalActivity {
	private Activity activity;
	private HackyViewPager viewPager;
	private Intent intent;
	private ArrayList<String> imageList;
	/**
	 * Index of the page to open on. It is read in onCreate and not changed by swiping, so it is
	 * also the value onSaveInstanceState stores.
	 */
	private int location = 0;
	private GameImageDetailAdapter imageAdapter;
	private ImageView[] dots;
	private LinearLayout pointsContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_game_image_detail2);
		activity = this;
		intent = activity.getIntent();
		if (savedInstanceState == null) {
			this.location = intent.getIntExtra("location", 0);
			this.imageList = intent.getStringArrayListExtra("image_list");
		} else {
			this.location = savedInstanceState.getInt("location", 0);
			imageList = savedInstanceState.getStringArrayList("image_list");
		}

		initViews();
	}

	/**
	 * 加载组件
	 */
	private void initViews() {

		viewPager = (HackyViewPager) activity.findViewById(R.id.viewpager);
		imageAdapter = new GameImageDetailAdapter(activity);
		viewPager.setAdapter(imageAdapter);
		imageAdapter.setData(imageList);
		pointsContainer = (LinearLayout)findViewById(R.id.ll_points_content) ;
		add_points(imageList.size(), pointsContainer);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Both run after the dots exist. selectDot is called directly because setting the starting
		// item may not fire onPageSelected, for example for index 0, which is already current.
		viewPager.setCurrentItem(location);
		selectDot(location);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("location", location);
		outState.putStringArrayList("image_list", imageList);
	}

	/***
	 *
	 * 动态添加view
	 */
	public void add_points(int total_number, View container) {

		// Sized by total_number while the loop runs to imageList.size(); the only call passes
		// imageList.size(), so the two agree.
		dots = new ImageView[total_number];

		for (int i = 0; i < imageList.size(); i++) {
			// 加载dot小圆点
			ImageView imageView = new ImageView(activity);

			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setMargins(10, 0, 10, 0);
			imageView.setLayoutParams(layout);
			dots[i] = imageView;
			// Dot 0 starts highlighted; initViews then calls selectDot for the real starting
			// index.
			if (i == 0) {
				dots[i].setBackgroundResource(R.drawable.dot);
			} else {
				dots[i].setBackgroundResource(R.drawable.dot_normal);
			}
			((LinearLayout) container).setGravity(Gravity.CENTER);

			((ViewGroup) container).addView(imageView);

		}
	}

	private void selectDot(int selectItems) {

		// Every dot is reset on each call, so only the dot at selectItems is highlighted; an index
		// outside the array highlights none.
		for (int i = 0; i < dots.length; i++) {
			if (i == selectItems) {
				dots[i].setBackgroundResource(R.drawable.dot);
			} else {
				dots[i].setBackgroundResource(R.drawable.dot_normal);
			}
		}

	}
}
