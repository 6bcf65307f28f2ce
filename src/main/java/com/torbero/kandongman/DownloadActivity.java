/*
 * Shows the downloading and downloaded fragments in a two-page ViewPager with a tab strip, and
 * keeps the toolbar in step with the visible page. Each click, each page change and each resume
 * ends in refreshBars. refreshBars reads the current page adapter's edit, select-all and running
 * state to set button text and visibility. Edit mode belongs to each page's adapter, and changing
 * pages turns it off on the page left behind. Free space on the storage root is shown on resume
 * and after each delete.
 */
package com.torbero.kandongman;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.kandongman.fragment.DownloadedFragment;
import com.torbero.kandongman.fragment.DownloadingFragment;
import com.torbero.kandongman.views.DownloadStrib;

import unnamed.FileSizeUtils;

/**
 * 下载管理：“下载中”“已下载”两页。编辑模式下可全选、删除；下载中页可全部开始/全部暂停。
 */
public class DownloadActivity extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * The count of titles sets the page count, and index 0 and 1 must match the fragment order in
	 * getItem.
	 */
	private static final String[] TITLES = { "下载中", "已下载" };
	private ViewPager viewPager;
	private DownloadingFragment downloadingFragment;
	private DownloadedFragment downloadedFragment;
	private TextView editButton;
	private Button selectAllButton;
	private View bottomButtonsLayout;
	private View startPauseAllLayout;
	private ImageView startPauseAllIcon;
	private TextView startPauseAllText;
	private TextView storageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		editButton = (TextView) findViewById(R.id.bt_edit);
		selectAllButton = (Button) findViewById(R.id.bt_selectAll);
		bottomButtonsLayout = findViewById(R.id.layout_bts);
		startPauseAllLayout = findViewById(R.id.layout_start_pause_all);
		startPauseAllIcon = (ImageView) findViewById(R.id.bt_start_pause_all);
		startPauseAllText = (TextView) findViewById(R.id.txt_start_pause_all);
		storageText = (TextView) findViewById(R.id.storage_txt);
		findViewById(R.id.bt_back).setOnClickListener(this);
		editButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		findViewById(R.id.bt_delete).setOnClickListener(this);
		startPauseAllLayout.setOnClickListener(this);

		// Kept as fields so the toolbar code can reach their adapters directly; getItem returns
		// these same objects.
		downloadingFragment = new DownloadingFragment();
		downloadedFragment = new DownloadedFragment();
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? downloadingFragment : downloadedFragment;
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
		((DownloadStrib) findViewById(R.id.tabs_download)).setViewPager(viewPager, new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// 切换页面时退出另一页的编辑模式
				int other = 1 - position;
				if (isEditable(other)) {
					switchEditable(other);
				}
				if (position == 1) {
					// The downloaded list is reloaded whenever its page is selected, so tasks that
					// finished while the other page was shown appear.
					downloadedFragment.loadData();
				}
				refreshBars();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		storageText.setText("可用空间：" + FileSizeUtils.getSizeString(FileSizeUtils.getFileAvailable(DongManApplication.sdcardRoot)));
		// Posted to the pager so refreshBars runs after the current message. A page whose adapter
		// is still null reads as not editable and not all-selected.
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				refreshBars();
			}
		});
	}

	/**
	 * A null adapter counts as not editable, so this returns false instead of throwing before a
	 * fragment has built its list.
	 */
	private boolean isEditable(int page) {
		if (page == 0) {
			return downloadingFragment.getAdapter() != null && downloadingFragment.getAdapter().isEditable();
		}
		return downloadedFragment.getAdapter() != null && downloadedFragment.getAdapter().isEditable();
	}

	/**
	 * Does nothing when that page's adapter is null, or for any page other than 0 or 1.
	 */
	private void switchEditable(int page) {
		if (page == 0 && downloadingFragment.getAdapter() != null) {
			downloadingFragment.getAdapter().switchEditable();
		} else if (page == 1 && downloadedFragment.getAdapter() != null) {
			downloadedFragment.getAdapter().switchEditable();
		}
	}

	/**
	 * 按当前页的状态刷新编辑按钮、底部按钮和全部开始/暂停栏
	 */
	private void refreshBars() {
		int page = viewPager.getCurrentItem();
		boolean editable = isEditable(page);
		editButton.setText(editable ? "取消" : "编辑");
		bottomButtonsLayout.setVisibility(editable ? View.VISIBLE : View.GONE);
		boolean selectAll = page == 0 ? downloadingFragment.getAdapter() != null && downloadingFragment.getAdapter().isSelectAll()
				: downloadedFragment.getAdapter() != null && downloadedFragment.getAdapter().isSelectAll();
		selectAllButton.setText(selectAll ? "全不选" : "全选");
		// The start/pause-all bar appears only on page 0, outside edit mode, and when
		// getDownloadingCount() is above zero.
		boolean showStartPause = page == 0 && !editable && downloadingFragment.getDownloadingCount() > 0;
		startPauseAllLayout.setVisibility(showStartPause ? View.VISIBLE : View.GONE);
		if (showStartPause) {
			// If any task is running, the bar offers pause-all, otherwise start-all; for example,
			// 2 running tasks show the pause text and icon.
			boolean running = downloadingFragment.getAdapter().getRunningCount() > 0;
			startPauseAllText.setText(running ? "全部暂停" : "全部开始");
			startPauseAllIcon.setImageResource(running ? R.drawable.bt_download_pause_all : R.drawable.bt_download_start_all);
		}
	}

	@Override
	public void onClick(View v) {
		int page = viewPager.getCurrentItem();
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_edit:
			switchEditable(page);
			break;
		case R.id.bt_selectAll:
			if (page == 0) {
				downloadingFragment.getAdapter().switchSelectAll();
			} else {
				downloadedFragment.getAdapter().switchSelectAll();
			}
			break;
		case R.id.bt_delete:
			if (page == 0) {
				downloadingFragment.getAdapter().deleteSelected();
				// The list is reloaded after deleting so removed items vanish, then the free-space
				// text is recomputed because deleted files change it.
				downloadingFragment.loadData();
			} else {
				downloadedFragment.getAdapter().deleteSelected();
				downloadedFragment.loadData();
			}
			storageText.setText("可用空间：" + FileSizeUtils.getSizeString(FileSizeUtils.getFileAvailable(DongManApplication.sdcardRoot)));
			break;
		case R.id.layout_start_pause_all:
			downloadingFragment.start_pause_all();
			break;
		}
		// Runs after every click, including back, so text and visibility match the action just
		// taken.
		refreshBars();
	}
}
