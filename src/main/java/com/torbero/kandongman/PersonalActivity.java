/*
 * Shows a user's profile screen with two swipeable tabs, a time line and comments, and handles a
 * manage popup, a comment clear mode with confirmation, follow and unfollow requests, and a
 * private chat entry. onCreate reads the mode, uid and start index from the intent or from saved
 * state, then builds the views, binds listeners and sets up the pager. The pager adapter keeps the
 * two fragments in fields that the click and key handlers call into. Boolean flags record which
 * overlay or mode is open, so that Back and the buttons close them in order, and the manage
 * button's current text decides what a click on it does.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.chat.activity.SingleChat;
import com.torbero.entity.User2;
import com.torbero.kandongman.fragment.CommentsFragment;
import com.torbero.kandongman.fragment.TimeLineFragment;
import com.torbero.kandongman.views.PagerSlidingTabStrip;
import com.torbero.kandongman.views.LoadingDialog;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.AppConstants2;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class PersonalActivity extends BaseActivity {
	// 个人中心模式
	public int mode = 0;
	/**
	 * These are compared with mode, which comes from the "flag" extra; the default of 0 matches
	 * neither, so none of the mode-specific steps run.
	 */
	private int modeSelf = 1;
	private int modeOther = 2;

	// 启动时显示的页面
	private int startIndex = 0;
	/**
	 * These are the values of the "index" extra that initViewPager tests startIndex against.
	 */
	private int indexTimeLine = 1;
	private int indexComments = 2;
	private String uid = "";
	
	/**
	 * This holds the pager position, which is 0 or 1 with two tabs. Page changes, tab clicks and
	 * initViewPager update it, and every click and key handler branches on it.
	 */
	private int currentPage = 0;
	/**
	 * These flags are static, so all instances share them; onDestroy sets both back to true.
	 * firstCommentsLoad lets the comments fragment's get_data run only on the first visit to page
	 * 1.
	 */
	public static boolean firstTimeLineLoad = true;
	public static boolean firstCommentsLoad = true;
	/**
	 * The length of this array sets the adapter's page count, which is 2.
	 */
	private String[] tabTitles = new String[] { "时间线", "评论" };

	private PersonalPagerAdapter pagerAdapter;
	private TimeLineFragment timeLineFragment;
	private CommentsFragment commentsFragment;

	private ViewPager viewPager;
	private TextView manageButton;
	private ImageView backImage;
	private TextView titleView;

	// 管理弹出层
	private LinearLayout typeConfirmLayout;
	/**
	 * This flag and inClearConfirm record whether the manage popup or the clear confirmation is
	 * open, and onKeyDown closes those before anything else.
	 */
	private boolean inManageMode = false;
	private TextView createButton;
	private TextView clearButton;
	private TextView typeCancelButton;
	private View dismissView;
	private boolean inClearConfirm = false;
	// 清除模式
	private boolean timeLineClearMode = false;
	private boolean commentsClearMode = false;
	private boolean pendingSelect = false;
	private boolean timeLineManaging = false;
	private boolean commentsManaging = false;
	// 点击创建时的请求码
	private int createRequestCode = 5;
	// 私聊部分
	private LinearLayout privateChatLayout;
	private Intent intent;
	private Activity activity;
	// 用户信息
	public String userId = "";
	public String userNickName = "";
	public String userHxId = "";
	private LoadingDialog loadingDialog;

	// 清理弹出层
	private LinearLayout groupClearLayout;
	private RelativeLayout clearConfirmLayout;
	private Button clearCancelButton;
	private Button clearCommitButton;
	private PagerSlidingTabStrip tabStrip;

	private View clearConfirmBg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		activity = this;
		// One dialog is created here and reused by every follow request.
		loadingDialog = new LoadingDialog(activity, R.style.loading_dialog);
		intent = activity.getIntent();
		// On a fresh start the extras come from the intent; after recreation they come from the
		// bundle that onSaveInstanceState wrote under the same three keys, so the keys in both
		// places must match.
		if (savedInstanceState == null) {
			mode = intent.getIntExtra("flag", 0);
			uid = intent.getStringExtra("uid");
			startIndex = intent.getIntExtra("index", 0);
		} else {
			mode = savedInstanceState.getInt("flag", 0);
			uid = savedInstanceState.getString("uid");
			startIndex = savedInstanceState.getInt("index", 0);
		}
		// The order matters: bindListeners attaches to the views that initViews finds, and
		// initViewPager uses tabStrip and viewPager.
		initViews();
		bindListeners();
		initViewPager();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("uid", uid);
		outState.putInt("flag", mode);
		outState.putInt("index", startIndex);

	}

	/**
	 * 初始化views
	 */
	private void initViews() {
		privateChatLayout = (LinearLayout) findViewById(R.id.ll_private_chat);
		clearConfirmBg = findViewById(R.id.view_confirm_clear_bg);
		manageButton = (TextView) findViewById(R.id.personal_manage);
		// In modeOther the button starts as the manage label; otherwise it keeps its layout text
		// until get_current_manage_state sets it.
		if (modeOther == mode) {
			manageButton.setText("管理");
		}
		backImage = (ImageView) findViewById(R.id.personal_back);
		titleView = (TextView) findViewById(R.id.personal_title);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.personal_slidingStrip);
		viewPager = (ViewPager) findViewById(R.id.personal_viewPager);
		// On each page selection the handler shows the manage button, records the position and
		// shows the chat entry in modeSelf. It then sets the clear bar and the button text for
		// that page.
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				manageButton.setVisibility(View.VISIBLE);
				currentPage = position;
				if (modeSelf == mode) {
					privateChatLayout.setVisibility(View.VISIBLE);
				}
				// For position 1 both this block and the next one run, so the comments flags
				// decide the final bar visibility and button text.
				if (1 == currentPage) {
					if (firstTimeLineLoad) {
						firstTimeLineLoad = false;
					}
					if (timeLineClearMode) {
						groupClearLayout.setVisibility(View.VISIBLE);
					} else {
						groupClearLayout.setVisibility(View.GONE);
					}
					if (modeOther == mode) {
						if (timeLineManaging) {
							manageButton.setText("取消");
						} else {
							manageButton.setText("管理");
						}
					}
				}
				if (1 == currentPage) {
					if (firstCommentsLoad) {
						// This loads the comments once per activity lifetime, because the static
						// flag is cleared right after.
						commentsFragment.get_data(firstCommentsLoad);
						firstCommentsLoad = false;
					}
					if (commentsClearMode) {
						groupClearLayout.setVisibility(View.VISIBLE);
					} else {
						groupClearLayout.setVisibility(View.GONE);
					}
					if (modeOther == mode) {
						if (commentsManaging) {
							manageButton.setText("取消");
						} else {
							manageButton.setText("管理");
						}
					}
					StatService.onEvent(activity, "count_of_timeline_sheet_commen",
							"评论切换统计", 1);
				}
				// Position 0 always hides the clear bar and, in modeOther, resets the button to
				// the manage label.
				if (currentPage == 0) {
					groupClearLayout.setVisibility(View.GONE);
					if (modeOther == mode) {
						manageButton.setText("管理");
					}
					StatService.onEvent(activity, "count_of_timeline_sheet_commen",
							"时间线切换统计", 1);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		// A tab click repeats the page-selection logic, records an extra stats event on page 1,
		// and shows the chat entry last.
		tabStrip.setOnPageTipClickListener(new PagerSlidingTabStrip.OnPageTipClickListener() {

			@Override
			public void onClick(int position) {
				currentPage = position;
				manageButton.setVisibility(View.VISIBLE);
				if (1 == currentPage) {
					if (firstTimeLineLoad) {
						firstTimeLineLoad = false;
					}
					if (timeLineClearMode) {
						groupClearLayout.setVisibility(View.VISIBLE);
					} else {
						groupClearLayout.setVisibility(View.GONE);
					}
					if (modeOther == mode) {
						if (timeLineManaging) {
							manageButton.setText("取消");
						} else {
							manageButton.setText("管理");
						}
					}
					StatService.onEvent(activity, "count_of_timeline_sheet_commen",
							"片单切换统计", 1);
				}
				if (1 == currentPage) {
					if (firstCommentsLoad) {
						commentsFragment.get_data(firstCommentsLoad);
						firstCommentsLoad = false;
					}
					if (commentsClearMode) {
						groupClearLayout.setVisibility(View.VISIBLE);
					} else {
						groupClearLayout.setVisibility(View.GONE);
					}
					if (modeOther == mode) {
						if (commentsManaging) {
							manageButton.setText("取消");
						} else {
							manageButton.setText("管理");
						}
					}
					StatService.onEvent(activity, "count_of_timeline_sheet_commen",
							"评论切换统计", 1);
				}
				if (currentPage == 0) {
					groupClearLayout.setVisibility(View.GONE);
					if (modeOther == mode) {
						manageButton.setText("管理");
					}
					StatService.onEvent(activity, "count_of_timeline_sheet_commen",
							"时间线切换统计", 1);
				}
				if (modeSelf == mode) {
					privateChatLayout.setVisibility(View.VISIBLE);
				}
				
			}
		});
		// The listeners above only read groupClearLayout when they run, so it is safe to look it
		// up after registering them.
		groupClearLayout = (LinearLayout) findViewById(R.id.ll_group_clear);
		clearConfirmLayout = (RelativeLayout) findViewById(R.id.layout_confirm_clear);
		clearCancelButton = (Button) findViewById(R.id.bt_clear_cancel);
		clearCommitButton = (Button) findViewById(R.id.bt_clear_commit);

		typeConfirmLayout = (LinearLayout) findViewById(R.id.layout_confirm_type);
		createButton = (TextView) findViewById(R.id.personal_create);
		clearButton = (TextView) findViewById(R.id.personal_clear);
		typeCancelButton = (TextView) findViewById(R.id.type_cancle);
		dismissView = findViewById(R.id.view_personal_dimiss);
	}

	/**
	 * Every clickable view shares one listener, which switches on the view id.
	 */
	private void bindListeners() {
		backImage.setOnClickListener(clickListener);
		manageButton.setOnClickListener(clickListener);
		dismissView.setOnClickListener(clickListener);
		clearButton.setOnClickListener(clickListener);
		typeCancelButton.setOnClickListener(clickListener);
		groupClearLayout.setOnClickListener(clickListener);
		clearCancelButton.setOnClickListener(clickListener);
		clearCommitButton.setOnClickListener(clickListener);
		privateChatLayout.setOnClickListener(clickListener);
		clearConfirmBg.setOnClickListener(clickListener);
		createButton.setOnClickListener(clickListener);
	}

	private void initViewPager() {
		pagerAdapter = new PersonalPagerAdapter(getSupportFragmentManager(), tabTitles);
		viewPager.setAdapter(pagerAdapter);
		// startIndex 1 selects item 0 (the time line), 2 selects item 1 (the comments page of the two), and anything else selects item 0.
		// currentPage is set here as well, so click handling sees the start page before any
		// page-change callback.
		if (indexTimeLine == startIndex) {
			viewPager.setCurrentItem(0);
			currentPage = 0;
		} else if (indexComments == startIndex) {
			viewPager.setCurrentItem(1);
			currentPage = 1;
		}
		else {
			viewPager.setCurrentItem(0);
			currentPage = 0;
		}
		tabStrip.setTextColor(Color.WHITE);
		tabStrip.setTextSize(16);
		// This links the strip to the pager after the adapter and start page are set.
		tabStrip.setViewPager(viewPager);
	}

	/**
	 * The follow state arrives from outside the class and is used only in modeSelf. For example,
	 * true sets the button to the unfollow label, and a later manage click on that label calls
	 * changeFollow("2").
	 */
	public void get_current_manage_state(boolean state) {
		if (modeSelf == mode) {
			if (state) {
				manageButton.setText("取消关注");
			} else {
				manageButton.setText("关注");
			}
			manageButton.setClickable(true);
			privateChatLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each branch below closes or opens overlays and keeps the flags that onKeyDown and the tab
	 * handlers read in step with what is visible.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent_sheet;
			switch (v.getId()) {
			// The checks run in order: logged in, chat username not blank, and not the user's own
			// profile. The chat screen opens only once timeLineFragment exists.
			case R.id.ll_private_chat:
				if(DongManApplication.currentUser==null){
					showLoginDialog();
					return;
				}
				if("".equals(DongManApplication.currentUser.getHx_username())){
					ToastUtil.makeText(activity, "登陆聊天服务器失败，请尝试重新登陆",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (DongManApplication.currentUser.getUid().equals(userId)) {
					ToastUtil.makeText(activity,
							"您不能和自己聊天哦！", Toast.LENGTH_SHORT).show();
				} else {
					if (timeLineFragment != null) {
						Intent intent = new Intent(activity, SingleChat.class);
						intent.putExtra("our_user_id", userId);
						intent.putExtra("hx_user_id", userHxId);
						intent.putExtra("nickname", userNickName);
						startActivity(intent);
					}
				}
				break;
			case R.id.personal_back:// 返回
				finish();
				break;
			// This opens the sheet editor with flag 0, then closes the popup and resets the manage
			// state before the result comes back.
			case R.id.personal_create:// 创建
				intent_sheet = new Intent();
				intent_sheet.setClass(activity, EditSheetAcitivity.class);
				intent_sheet.putExtra("flag", 0);
				activity.startActivityForResult(intent_sheet, createRequestCode);
				typeConfirmLayout.setVisibility(View.GONE);
				inManageMode = false;
				manageButton.setText("管理");
				timeLineManaging = false;
				StatService
				.onEvent(activity, "count_of_mysheet_creat_delete",
						"管理下的新建点击统计", 1);
				break;
			// This closes the popup and shows the clear bar. On page 1 it enters comments clear
			// mode and tells the fragment set_ok.
			case R.id.personal_clear:// 删除
				typeConfirmLayout.setVisibility(View.GONE);
				inManageMode = false;
				groupClearLayout.setVisibility(View.VISIBLE);
				if (2 == currentPage) {
					timeLineClearMode = true;
					StatService
					.onEvent(activity, "count_of_mysheet_creat_delete",
							"管理下的删除点击统计", 1);
				} else if (1 == currentPage) {
					commentsClearMode = true;
					commentsFragment.set_ok();
				}
				break;
			// Cancelling the popup resets the button label and the comments managing flag.
			case R.id.type_cancle:// 取消
				typeConfirmLayout.setVisibility(View.GONE);
				inManageMode = false;
				manageButton.setText("管理");
				if (1 == currentPage) {
					commentsManaging = false;
				} else if (2 == currentPage) {
					commentsManaging = false;
				}
				break;
			case R.id.view_personal_dimiss:// 关闭
				typeConfirmLayout.setVisibility(View.GONE);
				inManageMode = false;
				if (1 == currentPage) {
					commentsManaging = false;
					manageButton.setText("管理");
				}
				if (2 == currentPage) {
					commentsManaging = false;
					manageButton.setText("管理");
				}
				break;
			case R.id.ll_group_clear:// 清理
				if (1 == currentPage) {
					// A blank or null value from get_selected_ids means nothing is selected, and
					// the confirmation appears only when something is selected.
					if (commentsFragment != null) {
						if ("".equals(commentsFragment.get_selected_ids())
								|| commentsFragment.get_selected_ids() == null) {
							ToastUtil.makeText(activity,
									"请选择要清理的评论!!!", Toast.LENGTH_SHORT).show();
						} else {
							clearConfirmLayout.setVisibility(View.VISIBLE);
							inClearConfirm = true;

						}
					}
				}
				break;
			// Cancel hides both the confirmation and the bar. On page 1 it leaves clear mode and
			// calls set_no on the fragment; the inner block also resets the button label, but only
			// if clear mode was on.
			case R.id.bt_clear_cancel:// 清理界面的取消
				clearConfirmLayout.setVisibility(View.GONE);
				inClearConfirm = false;
				groupClearLayout.setVisibility(View.GONE);
				if (1 == currentPage) {
					if (commentsClearMode) {
						groupClearLayout.setVisibility(View.GONE);
						commentsClearMode = false;
						commentsFragment.set_no();
						commentsManaging = false;
						manageButton.setText("管理");
					}
					commentsClearMode = false;
					commentsFragment.set_no();
				}
				break;
			// Confirming deletes the fragment's selected items through delete_selected_films and
			// then returns the page to its normal state.
			case R.id.bt_clear_commit:// 清理界面的确定
				clearConfirmLayout.setVisibility(View.GONE);
				inClearConfirm = false;
				groupClearLayout.setVisibility(View.GONE);
				if (1 == currentPage) {
					commentsClearMode = false;
					commentsFragment.delete_selected_films();
					commentsManaging = false;
					manageButton.setText("管理");
				}
				break;
			// Tapping the dimmed background closes only the confirmation; clear mode and the clear
			// bar stay as they were.
			case R.id.view_confirm_clear_bg:// 清理背景
				clearConfirmLayout.setVisibility(View.GONE);
				inClearConfirm = false;
				if (1 == currentPage) {
					commentsManaging = false;
					manageButton.setText("管理");
				}
				if (2 == currentPage) {
					commentsManaging = false;
					manageButton.setText("管理");
				}
				break;
			// This requires login. The action then depends on the exact trimmed button text: the
			// manage label opens the popup on page 1, but only when CommentsFragment.isDataLoaded
			// is set, or opens settings on page 0. The cancel label leaves managing and clear
			// mode, and the follow and unfollow labels send requests of type 1 and 2.
			case R.id.personal_manage:// 管理
				if (DongManApplication.currentUser == null) {
					showLoginDialog();
					return;
				}
				if ("管理".equals(manageButton.getText().toString()
						.trim())) {
					inManageMode = true;
					if (1 == currentPage) {
						if (CommentsFragment.isDataLoaded) {
							typeConfirmLayout.setVisibility(View.VISIBLE);
							manageButton.setText("取消");
							commentsManaging = true;
							createButton.setVisibility(View.GONE);
							clearButton.setText("删除评论");
						} else {
							ToastUtil.makeText(activity,
									"抱歉,当前无内容可编辑!!!", Toast.LENGTH_SHORT)
									.show();
						}
					} else if (currentPage == 0) {
						// 进入个人信息设置页面
						Intent personal_setting = new Intent();
						personal_setting.setClass(activity,	PersonalSettingActivity.class);
						// This starts settings with request code 0; onActivityResult reacts to it
						// only if the result code is 1 or 3.
						activity.startActivityForResult(personal_setting, 0);
					}
				} else if ("取消".equals(manageButton.getText().toString()
						.trim())) {
					if (1 == currentPage) {
						commentsManaging = false;
						manageButton.setText("管理");
						if (commentsClearMode) {
							groupClearLayout.setVisibility(View.GONE);
							commentsClearMode = false;
							commentsFragment.set_no();
						}
					}
				} else if ("关注".equals(manageButton.getText().toString()
						.trim())) {
					changeFollow("1");
				} else if ("取消关注".equals(manageButton.getText().toString()
						.trim())) {
					changeFollow("2");
				}
				break;
			}
		}
	};

	public String getUid() {
		return this.uid;
	}

	/**
	 * This returns the start index from the extras, not the page currently shown.
	 */
	public int getIndex() {
		return this.startIndex;
	}

	public PersonalActivity getIntence() {
		return this;
	}

	private class PersonalPagerAdapter extends FragmentStatePagerAdapter {
		private String[] titles;

		public PersonalPagerAdapter(FragmentManager fm, String[] titles) {
			super(fm);
			this.titles = titles;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The super call either returns a fragment restored by the FragmentManager or calls
			// getItem, so capturing it here keeps the fields pointing at the fragments the pager
			// actually shows.
			Object fragment = super.instantiateItem(container, position);
			if (position == 0 && fragment instanceof TimeLineFragment) {
				timeLineFragment = (TimeLineFragment) fragment;
			} else if (position == 1 && fragment instanceof CommentsFragment) {
				commentsFragment = (CommentsFragment) fragment;
			}
			// 通过反射为fragment保存的状态设置ClassLoader

			try {
				// This uses reflection to read the support Fragment's private saved-state bundle
				// and give it the framework class loader, so classes stored in it can be
				// unmarshalled. Any failure, such as a missing field, is ignored and the fragment
				// is returned unchanged.
				Field f = Fragment.class.getDeclaredField("mSavedFragmentState");
				f.setAccessible(true);
				Bundle b = (Bundle) f.get(fragment);
				if (b != null) {
					b.setClassLoader(Fragment.class.getClassLoader());
				}
			} catch (Exception e) {
				// do nothing
			}

			return fragment;
		}

		/**
		 * Position 0 gives the time line fragment and 1 the comments fragment, each built once and
		 * kept in fields the activity calls into; any other position returns null. When the pager
		 * restores fragments from saved state it does not call this, so instantiateItem sets the fields,
		 * and callers check them before use.
		 */
		@Override
		public Fragment getItem(int i) {
			BaseFragment fragment = null;
			switch (i) {
			case 0:
				if (timeLineFragment == null) {
					timeLineFragment = new TimeLineFragment();
				}
				fragment = timeLineFragment;
				break;
			case 1:
				if (commentsFragment == null) {
					commentsFragment = new CommentsFragment();
				}
				fragment = commentsFragment;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}


	/**
	 * 关注或取消关注某人
	 * 
	 * @param type
	 *            1代表关注,2代表取消关注
	 */
	private void changeFollow(String type) {
		// With no logged-in user the request is sent with empty uid and accesskey.
		User2 currentUser = DongManApplication.currentUser;
		String Luid = "";
		String accesskey = "";
		if (currentUser != null) {
			Luid = currentUser.getUid();
			accesskey = currentUser.getAccesskey();
		}
		String focus_uid = userId;
		
		// When there is no network, only a toast is shown; no request is sent and the dialog is
		// not shown.
		if (!NetworkUtil.dataConnected(activity)) {
			Toast.makeText(
					activity,
					getResources().getString(
							R.string.no_network), Toast.LENGTH_LONG).show();
		} else {
			// The loading dialog is shown before the request and dismissed when it ends.
			loadingDialog.show();
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			String temp_url = AppConstants2.DO_FOCUS_API_URL;
			RequestParams rp = new RequestParams();
			rp.put("uid", Luid);
			rp.put("accesskey", accesskey);
			rp.put("type", type);
			rp.put("focus_uid", focus_uid);
			// This sends a GET to the focus endpoint with the uid, accesskey, type and focus_uid
			// parameters, and the handler runs when the response arrives.
			asyncHttp.get(temp_url, rp, new TextResponseHandler() {
				
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						if(response == null || response.length() == 0){
							loadingDialog.dismiss();
							return;
						}
						JSONObject json = new JSONObject(response);
						if(json != null && json.length() > 0){
							// optInt returns 0 when "flag" is absent, so a reply without it shows
							// the failure toast. On flag 1 with type "1", the button becomes
							// unfollow and the stored focus count goes up by one, for example from
							// 5 to 6; type "2" lowers it.
							int flag = json.optInt("flag");
							if (1 == flag) {
								if ("1".equals(type)) {
									manageButton.setText("取消关注");
									manageButton.setClickable(true);
									ToastUtil.makeText(activity,
											"关注成功!!!", Toast.LENGTH_SHORT).show();
									if (DongManApplication.currentUser != null) {
										int focus_num = DongManApplication.currentUser.getFocus_num();
										DongManApplication.getInstance()
												.updateFocusNum(focus_num + 1);
									}
									loadingDialog.dismiss();
								} else if ("2".equals(type)) {
									manageButton.setText("关注");
									manageButton.setClickable(true);
									ToastUtil.makeText(activity,
											"取消关注成功!!!", Toast.LENGTH_SHORT)
											.show();
									if (DongManApplication.currentUser != null) {
										int focus_num = DongManApplication.currentUser
												.getFocus_num();
										DongManApplication.getInstance()
												.updateFocusNum(focus_num - 1);
									}
									loadingDialog.dismiss();
								}
							} else if (0 == flag) {
								ToastUtil.makeText(activity,
										"失败!!!", Toast.LENGTH_SHORT)
										.show();
								loadingDialog.dismiss();
							} else if (-1 == flag) {
								ToastUtil.makeText(activity,
										"参数有误!!!", Toast.LENGTH_SHORT)
										.show();
								loadingDialog.dismiss();
							}
						}
					} catch (JSONException e) {
						loadingDialog.dismiss();
						e.printStackTrace();
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// Also ends a failed request's or an unknown flag's loading.
					loadingDialog.dismiss();
				}
			});
		}
	}

	/**
	 * The login prompt uses this request code, and onActivityResult matches it to open the login
	 * screen.
	 */
	public static int loginRequestCode  = 13;
	/**
	 * This opens a confirm-style activity with the prompt texts as extras, so the choice comes
	 * back through onActivityResult.
	 */
	private void showLoginDialog(){
		 Intent intent = new Intent();
				
				intent.setClass(this, ConfirmDialogActivity.class);
				intent.putExtra("confirm", "您还没有登录哦~请先登录…");
				intent.putExtra("title", "登录提示");
				intent.putExtra("commit", "立即登录");
				intent.putExtra("cancel", "我再看看");
				startActivityForResult(intent,loginRequestCode);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // RESULT_CONFIRM from the login prompt (request 13) opens the login screen.
		 if(requestCode == loginRequestCode&&resultCode==ConfirmDialogActivity.RESULT_CONFIRM){
			 Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
					startActivity(intent);
		 }
		// These checks are independent, so one result can trigger several of them. Request or
		// result code 1 reloads the time line's head data, and result code 3 clears the comments
		// view.
		if (requestCode == 1 || resultCode == 1) {
			if (timeLineFragment != null) {
				timeLineFragment.getHeadData(false);
			}
		}
		if (3 == resultCode) {
			if (commentsFragment != null) {
				commentsFragment.clean_view();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes any open popup, then leaves comment clear mode, and only after that
		// finishes. Back returns true, and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (inManageMode || inClearConfirm) {
				typeConfirmLayout.setVisibility(View.GONE);
				inManageMode = false;
				clearConfirmLayout.setVisibility(View.GONE);
				inClearConfirm = false;
				if (1 == currentPage&&commentsManaging) {
					commentsManaging = false;
					manageButton.setText("管理");
				}
			} else {
				if (1 == currentPage) {
					if (commentsManaging) {
						commentsManaging = false;
						manageButton.setText("管理");
					}
					if (commentsClearMode) {
						groupClearLayout.setVisibility(View.GONE);
						commentsClearMode = false;
						commentsFragment.set_no();
					} else {
						finish();
					}
				} else {
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * This sets the title bar text to the given name.
	 */
	public void set_name(String name) {
		titleView.setText(name);
	}

	@Override
	protected void onDestroy() {
		// Resetting the shared static flags makes the next instance load the comments again on the
		// first visit to page 1.
		super.onDestroy();
		firstTimeLineLoad = true;
		firstCommentsLoad = true;
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	public void setUserId(String user_id) {
		userId = user_id;
	}

	public void setUserNickName(String user_nick_name) {
		userNickName = user_nick_name;
	}

	/**
	 * This stores the chat service id that the private chat intent passes as "hx_user_id".
	 */
	public void setUetHxId(String user_hx_id) {
		userHxId = user_hx_id;
	}
}
