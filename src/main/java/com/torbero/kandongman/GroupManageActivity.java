/*
 * Hosts a group screen with two swipeable pages, a group chat and a member list, under a tab
 * strip, plus back, notice and settings buttons. onCreate finds the views, attaches listeners,
 * then reads the group ids and name from the launching intent or from saved state and attaches a
 * state pager adapter. The adapter creates each fragment on first request and keeps it in an
 * activity field, so tab listeners, button clicks and onDestroy reach the same instances. The
 * member page loads its data once, the first time its tab is reached while a data connection
 * exists. Back presses go first to whichever fragment registered itself through
 * setSelectedFragment.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.chat.activity.EmotionsDownLoadService;
import com.torbero.chat.activity.GroupChat;
import com.torbero.kandongman.fragment.BackHandledFragment;
import com.torbero.kandongman.fragment.GroupMemberFragment;
import com.torbero.kandongman.group.GroupNoticeListActivity;
import com.torbero.kandongman.group.GroupSetting;
import com.torbero.kandongman.views.PagerSlidingTabStrip;

import java.lang.reflect.Field;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;

public class GroupManageActivity extends BaseActivity implements
		View.OnClickListener, BackHandledFragment.BackHandledInterface {

	private ImageView backButton;
	private ImageView noticeButton; // 邀请信息
	private ImageView settingButton; // 设置信息
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private GroupChat groupChatFragment;
	private GroupMemberFragment groupMemberFragment;

	private Activity activity;
	private BackHandledFragment mBackHandedFragment;
	private String ourGroupId = "";
	private String hxGroupId;
	private String nickName;
	private String groupName;
	private String forwardMsgId;
	private TextView groupNameView;
	private String[] tabTitles = { "团聊", "成员" };
	/**
	 * Fixed at 2 here and exposed through getChatType; nothing in this class changes it.
	 */
	private int chatType = 2;
	private boolean fromNotification = false; // 群信息推送
	private MyPagerAdapter mAdapter;
	private boolean isActive = true;
	/**
	 * Guards the one-time member load. It is cleared only after initData runs, so when offline it
	 * stays true and the next visit to the member tab tries again.
	 */
	private boolean needsInit = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupmanage);
		activity = this;

		// initViews must run first, since both later steps dereference the view fields it fills.
		initViews();
		setListeners();
		setupContent(savedInstanceState);
	}

	private void initViews() {
		noticeButton = (ImageView) findViewById(R.id.group_notice);
		settingButton = (ImageView) findViewById(R.id.group_setting);
		backButton = (ImageView) findViewById(R.id.iv_groupmanage_back);
		groupNameView = (TextView) findViewById(R.id.tv_groupmanage_groupname);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.pst_groupmanage);
		viewPager = (ViewPager) findViewById(R.id.vp_groupmanage);
	}

	private void setListeners() {
		backButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		noticeButton.setOnClickListener(this);

		// Clicking a tab runs the same member-load check as onPageSelected below. If both fire for
		// one switch, needsInit keeps initData from running twice.
		tabStrip.setOnPageTipClickListener(new PagerSlidingTabStrip.OnPageTipClickListener() {

			@Override
			public void onClick(int position) {
				switch (position) {
				case 0:
					// 统计切换团聊点击量
					StatService.onEvent(activity, "count_of_groupchat", "切换团聊点击", 1);
					break;
				case 1:
					if (NetworkUtil.dataConnected(activity)) {
						// groupMemberFragment stays null until the adapter's getItem has been
						// asked for position 1; until then no load happens and needsInit stays
						// set.
						if (needsInit && groupMemberFragment != null) {
							groupMemberFragment.initData();
							needsInit = false;
							groupMemberFragment.setManageVisibility();
						}
					} else {
						ToastUtil.makeText(activity,
								activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
					}
					// 统计切换成员处的点击
					StatService.onEvent(activity, "count_of_group_members", "切换成员点击", 1);
					break;
				}
			}
		});
		// Swiping to a page reaches the same logic as a tab click, so the member load and the stat
		// event also happen on swipes.
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				switch (arg0) {
				case 0:
					// 统计切换团聊点击量
					StatService.onEvent(activity, "count_of_groupchat", "切换团聊点击", 1);
					break;
				case 1:
					if (NetworkUtil.dataConnected(activity)) {
						if (needsInit && groupMemberFragment != null) {
							groupMemberFragment.initData();
							needsInit = false;
							groupMemberFragment.setManageVisibility();
						}
					} else {
						ToastUtil.makeText(activity,
								activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
					}
					// 统计切换成员处的点击
					StatService.onEvent(activity, "count_of_group_members", "切换成员点击", 1);
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in setupContent. nickName and chatType are not
		// saved.
		outState.putString("forward_msg_id", forwardMsgId);
		outState.putString("groupName", groupName);
		outState.putString("hx_group_id", hxGroupId);
		outState.putString("our_group_id", ourGroupId);
		outState.putBoolean("from_notification", fromNotification);
		super.onSaveInstanceState(outState);
	}

	private void setupContent(Bundle savedInstanceState) {
		// A null bundle means a fresh launch, so values come from the intent extras. Otherwise
		// they come from what onSaveInstanceState stored, so a recreated activity keeps its group
		// ids without the intent.
		if (savedInstanceState == null) {
			fromNotification = getIntent().getBooleanExtra(
					"from_notification", false);
			forwardMsgId = getIntent().getStringExtra("forward_msg_id");
			groupName = getIntent().getStringExtra("groupName");
			hxGroupId = getIntent().getStringExtra("hx_group_id");
			ourGroupId = getIntent().getStringExtra("our_group_id");
		} else {
			fromNotification = savedInstanceState
					.getBoolean("from_notification");
			forwardMsgId = savedInstanceState.getString("forward_msg_id");
			groupName = savedInstanceState.getString("groupName");
			hxGroupId = savedInstanceState.getString("hx_group_id");
			ourGroupId = savedInstanceState.getString("our_group_id");
		}
		groupNameView.setText(groupName);
		// The adapter gets tabTitles, so getCount is 2 and only positions 0 and 1 are ever
		// requested.
		mAdapter = new MyPagerAdapter(getSupportFragmentManager(), tabTitles);
		viewPager.setAdapter(mAdapter);
		tabStrip.setTextColor(Color.WHITE);
		tabStrip.setTextSize(16);
		tabStrip.setViewPager(viewPager);

	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_groupmanage_back:
			finish();
			break;
		case R.id.group_notice:
			// Both buttons need group info taken from the member fragment. While getGroupInfo()
			// returns null, for example before the member page has loaded, the click is silently
			// ignored.
			if (groupMemberFragment != null && groupMemberFragment.getGroupInfo() != null) {
				intent.setClass(GroupManageActivity.this,
						GroupNoticeListActivity.class);
				intent.putExtra("our_group_id", ourGroupId);
				// The extra key here is "hx_group", not the "hx_group_id" key this activity itself
				// reads.
				intent.putExtra("hx_group", hxGroupId);
				intent.putExtra("group_image", groupMemberFragment
						.getGroupInfo().getIcon());
				intent.putExtra("uid", DongManApplication.currentUser.getUid());
				startActivity(intent);
			}
			break;
		case R.id.group_setting:
			if (groupMemberFragment != null && groupMemberFragment.getGroupInfo() != null) {
				intent.setClass(GroupManageActivity.this, GroupSetting.class);
				intent.putExtra("groupId", hxGroupId);
				intent.putExtra("share_group",
						groupMemberFragment.getGroupInfo());
				intent.putExtra("is_owner", groupMemberFragment.getIsOwner());
				intent.putExtra("group_level", groupMemberFragment
						.getGroupInfo().getLevel());
				intent.putExtra("our_group_id", ourGroupId);
				intent.putExtra("level_tips", groupMemberFragment.getGroupInfo()
						.getLevel_tips());
				intent.putExtra("user_score", groupMemberFragment.getGroupInfo()
						.getUser_score());
				intent.putExtra("is_deputy", groupMemberFragment.getIsDeputy());
				intent.putExtra("user_group_level",
						groupMemberFragment.getUserLevelGroup());// 我自身的群等级
				startActivity(intent);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * These setters use INVISIBLE rather than GONE, so a hidden button still takes its space and
	 * the header layout does not shift.
	 */
	public void setNoticeVisible() {
		noticeButton.setVisibility(View.VISIBLE);
	}

	public void setNoticeInVisible() {
		noticeButton.setVisibility(View.INVISIBLE);
	}

	public void setSettingVisible() {
		settingButton.setVisibility(View.VISIBLE);
	}

	public void setSettingInVisible() {
		settingButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Returns hxGroupId, the id the chat fragment can use as its conversation target.
	 */
	public String getToChatUsername() {
		return hxGroupId;
	}

	public boolean getFromNotification() {
		return this.fromNotification;
	}

	public String getNickName() {
		return nickName;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getOurGroupId() {
		return ourGroupId;
	}

	public int getChatType() {
		return chatType;
	}

	public String getForwardMsgId() {
		return forwardMsgId;
	}

	/**
	 * A FragmentStatePagerAdapter can destroy fragments that are off screen and restore them from
	 * a saved Bundle. instantiateItem fixes that Bundle's class loader before the fragment reads
	 * it.
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {

		private String[] titles;

		public MyPagerAdapter(FragmentManager fm, String[] titles) {
			super(fm);
			this.titles = titles;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			Object obj = super.instantiateItem(container, position);
			// restore the class loader of the fragment's saved state so its parcelables can be read
			try {
				// Reads a private field through reflection. Any exception is swallowed, so the
				// page is still returned, only without the class loader set.
				Field field = Fragment.class
						.getDeclaredField("mSavedFragmentState");
				field.setAccessible(true);
				Bundle b = (Bundle) field.get(obj);
				if (b != null)
					b.setClassLoader(Fragment.class.getClassLoader());
			} catch (Exception ex) {
			}
			return obj;
		}

		@Override
		public Fragment getItem(int i) {
			// Each fragment is built at most once while its field is null and then reused. Any
			// position other than 0 or 1 returns null, which getCount of 2 keeps from being
			// requested.
			switch (i) {
			case 0:
				if (groupChatFragment == null) {
					groupChatFragment = new GroupChat();
				}
				return groupChatFragment;
			case 1:
				if (groupMemberFragment == null) {
					groupMemberFragment = new GroupMemberFragment();
				}
				return groupMemberFragment;
			}
			return null;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// position must be below titles.length, so here it can only be 0 or 1.
			return titles[position];
		}
	}

	@Override
	public void setSelectedFragment(BackHandledFragment selectedFragment) {
		this.mBackHandedFragment = selectedFragment;
	}

	@Override
	public void onBackPressed() {
		// The registered fragment gets the first chance: if its onBackPressed returns true, the
		// press is consumed. Otherwise a fragment back stack entry is popped if there is one. Only
		// with an empty stack does the activity close.
		if (mBackHandedFragment == null
				|| !mBackHandedFragment.onBackPressed()) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				super.onBackPressed();

			} else {
				getSupportFragmentManager().popBackStack();

			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each time this screen is destroyed, it starts the emotion download service with
		// service_flag set to true. It then calls unregist on the chat fragment, but only if the
		// adapter ever created one.
		Intent intent_service = new Intent(this, EmotionsDownLoadService.class);
		intent_service.putExtra("service_flag", true);
		startService(intent_service);
		if (groupChatFragment != null) {
			groupChatFragment.unregist();
		}
	}

}
