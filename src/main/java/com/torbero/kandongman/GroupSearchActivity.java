/*
 * Runs a four-tab search screen. A ViewPager shows one GroupSearchFragment per entry of TITLES,
 * each given a type from 1 to 4, and PagerSlidingTabStrip mirrors the pager's tabs. The search
 * button and the keyboard's search action both call search(). search() trims the input, rejects an
 * empty query with a toast, and passes the text to the fragment of the selected tab through a
 * method chosen by tab index. The fragments array must be filled before the adapter is set,
 * because getItem returns its entries directly.
 */
package com.torbero.kandongman;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.kandongman.fragment.GroupSearchFragment;
import com.torbero.kandongman.views.PagerSlidingTabStrip;

import unnamed.ToastUtil;

/**
 * 搜索：动画、用户、团聊、片单四个标签，各由一个GroupSearchFragment（set_flag 1‥4）显示结果和搜索历史
 */
public class GroupSearchActivity extends BaseActivity {

	private static final String[] TITLES = {"动画", "用户", "团聊", "片单"};

	private EditText searchEdit;
	private ViewPager viewPager;
	/**
	 * Slot i holds the page at pager position i; filled once in onCreate and read by both the
	 * adapter and search().
	 */
	private GroupSearchFragment[] fragments = new GroupSearchFragment[TITLES.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_search);
		searchEdit = (EditText) findViewById(R.id.search_content);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		for (int i = 0; i < TITLES.length; i++) {
			// 恢复时沿用系统重建的页面（FragmentPagerAdapter的tag），视图创建前重新设置标签类型
			Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
			fragments[i] = restored instanceof GroupSearchFragment ? (GroupSearchFragment) restored : new GroupSearchFragment();
			// The type is i + 1, so position 0 gets 1 and position 3 gets 4; restored fragments
			// get it set again as well.
			fragments[i].set_flag(i + 1);
		}
		// A limit equal to the page count keeps all four pages alive once created, so the fragment
		// that search() calls stays attached when the user switches tabs.
		viewPager.setOffscreenPageLimit(TITLES.length);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}

			@Override
			public int getCount() {
				return TITLES.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return TITLES[position];
			}
		});
		((PagerSlidingTabStrip) findViewById(R.id.tabs_type)).setViewPager(viewPager);

		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.bt_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
	}

	/** 在当前标签里搜索输入框中的内容 */
	private void search() {
		String s = searchEdit.getText().toString().trim();
		if (TextUtils.isEmpty(s)) {
			ToastUtil.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
			return;
		}
		// Dispatch is by tab index: 0 calls the animation method with only the text, while 1 and 2
		// pass true as a second argument; every index above 2 falls to the film-list branch.
		int position = viewPager.getCurrentItem();
		GroupSearchFragment fragment = fragments[position];
		if (position == 0) {
			fragment.SetAnimationData(s);
		} else if (position == 1) {
			fragment.SetPersonalData(s, true);
		} else if (position == 2) {
			fragment.SetGroupChatData(s, true);
		} else {
			fragment.SetFilmListData(s, true);
		}
	}
}
