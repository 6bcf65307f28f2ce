/*
 * Hosts the app's three-tab home screen and connects it to the chat SDK, the push service and the
 * app's update server. onCreate first sends removed or conflicted accounts to LoginActivity.
 * Otherwise it builds the views, listeners and pager, loads chat data and starts a background
 * update check that writes its results into static fields of DongManApplication. Chat connection,
 * group and new-message callbacks write to local DAOs and SharedPreferences. They then refresh
 * either MessageFragment or a red dot on the tab strip, depending on currentPage. One click
 * listener serves both the header buttons and the popup menu.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMNotifier;
import com.easemob.chat.GroupChangeListener;
import com.easemob.chat.ImageMessageBody;
import com.easemob.util.NetUtils;
import com.torbero.chat.domain.ApplyMessage;
import com.torbero.chat.domain.User;
import com.torbero.entity.Cartoon;
import com.torbero.entity.GroupInfo2;
import com.torbero.entity.GroupLink;
import com.torbero.kandongman.fragment.DongManFragment;
import com.torbero.kandongman.fragment.GroupChatFragment;
import com.torbero.kandongman.fragment.MessageFragment;
import com.torbero.kandongman.group.MyGroup;
import com.torbero.kandongman.group.NewGroupActivity;
import com.torbero.kandongman.views.MyWebView;
import com.torbero.kandongman.views.PagerSlidingTabStrip;
import com.torbero.kandongman.views.PersonalPopup;
import com.torbero.kandongman.views.UnInterceptViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ChatHelper;
import unnamed.ContactDao;
import unnamed.DatabaseHelper;
import unnamed.InviteMessageDao;
import unnamed.DownloadManager;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.AppConstants2;
import unnamed.Md5Util;
import unnamed.MessageDeclineDao;
import unnamed.MessageImageDao;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.SeriesDao;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * The activity receives new-message events only from registration in onResume until unregistration
 * in onStop.
 */
public class MainActivity extends BaseActivity implements EMEventListener {

	private DongManFragment dongManFragment;
	private GroupChatFragment groupChatFragment;
	private MessageFragment messageFragment;
	/**
	 * Request code used when MyGroup is started from the popup menu.
	 */
	private static final int groupRequestCode = 3;
	/**
	 * Request code of the login prompt started by confirmLogin; onActivityResult honours confirm
	 * and cancel only under this code.
	 */
	public static int loginRequestCode = 130;
	/**
	 * Titles in tab order. Their length is the adapter's getCount, so tabIcons must have at least
	 * as many entries.
	 */
	private String[] tabTitles = {"放送 ", "团聊 ","消息"};

	private PagerSlidingTabStrip tabStrip;
	private UnInterceptViewPager viewPager;
	private MyPagerAdapter pagerAdapter;
	/**
	 * Index of the selected tab, set by onPageSelected. The value 2 is the message tab, and it
	 * decides whether new messages refresh MessageFragment or only set the tab dot.
	 */
	private int currentPage;
	/**
	 * Set in initViews and read by getInstance, the update task, the group callbacks and
	 * statistic_active; nothing in this class clears it.
	 */
	public static MainActivity instance = null;//MainActivity 的实例
	/**
	 * Created anew by each initViews call and returned by getWebView.
	 */
	public static MyWebView webView;
    /**
     * Both DAOs are created in initChatListeners, so they stay null when onCreate ran without a
     * logged-in user.
     */
    private InviteMessageDao friendApplyDao;
    private DatabaseHelper deputyApplyDao;
	private ImageView searchButton;
	private ImageView moreButton;

	/**
	 * Non-null only while a popup built by the more button exists; every dismissal path in this
	 * class sets it back to null.
	 */
	private PersonalPopup menuPopup;
	/**
	 * Dimming layer shown behind the popup; the fade-out listener hides it when the animation
	 * ends.
	 */
	private View backgroundView;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;

	/**
	 * Icon selectors in the same order as tabTitles, returned per position by getPageIconResId.
	 */
	private int[] tabIcons = {R.drawable.selector_dongman, R.drawable.selector_group, R.drawable.selector_talks};

	SharedPreferences preferences;
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// There are two early exits. An account_removed flag, from the launching intent or from
		// saved state, logs out and goes to login. A saved isConflict flag, which
		// onSaveInstanceState writes from conflictShown, goes to login without another logout.
		// Both return before setContentView, so no view, listener or pager below is set up in
		// those cases.
		super.onCreate(savedInstanceState);

		//帐号被移除或在别处登录后重建时，直接回到登录页
		if (getIntent().getBooleanExtra("account_removed", false) || savedInstanceState != null && savedInstanceState.getBoolean("account_removed", false)) {
			DongManApplication.getInstance().logout(null);
			finish();
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
			return;
		} else if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
			finish();
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
			return;
		}
		setContentView(R.layout.activity_main);

		// The fade-in lasts 300 ms when the popup opens. The 150 ms fade-out hides backgroundView
		// in its end callback.
		fadeInAnimation = new AlphaAnimation(0,1);
		fadeInAnimation.setDuration(300);
		fadeOutAnimation = new AlphaAnimation(1,0);
		fadeOutAnimation.setDuration(150);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				backgroundView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		activity = this;
		intent = activity.getIntent();
		// A fresh launch takes the conflict flag from the intent. A recreation takes it from the
		// bundle written by onSaveInstanceState, so a pending conflict survives recreation.
		if (savedInstanceState == null) {
			conflictFlag = intent.getBooleanExtra("conflict", false);
		} else {
			conflictFlag = savedInstanceState.getBoolean("conflict", false);
		}

		// Order matters here. Views must be found before bindListeners and setupViewPager use
		// them, and conflictFlag is set above because initChatListeners reads it.
		initViews();
		bindListeners();

		setupViewPager();

		loadChatData();

		// Chat listeners and the apply DAOs are set up only for a logged-in user.
		if (DongManApplication.currentUser != null) {
			initChatListeners();
		}

		//初始化百度push
		PushManager.startWork(getApplicationContext(),
				0,
				"YOUR_BAIDU_PUSH_API_KEY");

		//每天首次统计
		statistic_active();
	}

	/**
	 * conflictFlag means another login was reported through the intent, saved state or
	 * onNewIntent. conflictHandled means showConflictDialog already ran in this instance.
	 * conflictShown means the dialog really appeared; it is saved as isConflict and checked in
	 * onResume.
	 */
	private boolean conflictFlag;
	private boolean conflictHandled;
	public boolean conflictShown = false;
	private Intent intent;
	
	private void initViews(){
		instance = this;
		webView = new MyWebView(this);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.pst_main);
		viewPager = (UnInterceptViewPager)findViewById(R.id.vp_main);
		searchButton = (ImageView) findViewById(R.id.iv_main_search);
		moreButton = (ImageView) findViewById(R.id.iv_main_more);
		backgroundView = findViewById(R.id.view_background);
	}

	public static MainActivity getInstance(){
		return instance;
	}

	public static WebView getWebView(){
		return webView;
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	/**
	 * Expects menuPopup to be non-null. Callers check isShowing first, except in the view_dimiss
	 * click case.
	 */
	private void dismissMenuPopup(){
		backgroundView.startAnimation(fadeOutAnimation);
		menuPopup.dismiss();
		menuPopup = null;
	}
	
	
	/**
	 * Everything here is skipped without a data connection. checkServerUpdate returns at once
	 * because its work runs in an AsyncTask. The Runnable is invoked through run() directly, so
	 * groups and conversations load on the calling thread before onCreate continues. Any failure
	 * there only prints a stack trace.
	 */
	private void	loadChatData(){
		//加载聊天数据库的会话和群组
		if(NetworkUtil.dataConnected(MainActivity.this)){
			//检查服务器更新
			checkServerUpdate();
			new Runnable() {
				public void run() {
					try {
						//加载群组
						EMGroupManager.getInstance().loadAllGroups();
						//加载会话
						EMChatManager.getInstance().loadAllConversations();
						// Sends a one-element tag list holding today's formatted date to the push
						// service.
						String today = Md5Util.getDateFormat(new Date());//今天
						List<String> fav_tags = new ArrayList<String>();
						fav_tags.add(today);//加上今天的tag
						PushManager.setTags(MainActivity.this, fav_tags);
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.run();
		}
	}

	private void bindListeners() {
		searchButton.setOnClickListener(menuClickListener);
		moreButton.setOnClickListener(menuClickListener);
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				// Opening the message tab while logged out prompts for login. A RESULT_CANCEL result from
				// that prompt moves back to tab 1.
				if(position == 2 && DongManApplication.currentUser == null){
					confirmLogin();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Tapping a tab while the popup is open closes it the same way onBackPressed does.
		tabStrip.setOnPageTipClickListener(new PagerSlidingTabStrip.OnPageTipClickListener() {
			@Override
			public void onClick(int position) {
				if(menuPopup != null && menuPopup.isShowing()){
					backgroundView.startAnimation(fadeOutAnimation);
					backgroundView.setVisibility(View.GONE);
					menuPopup.dismiss();
					menuPopup = null;
				}
			}
		});
	}

	/**
	 * The adapter is set on the pager before setViewPager, because the tab strip reads titles and
	 * icons from the pager's adapter.
	 */
	private void setupViewPager() {
		tabStrip.setUnderlineHeight(0);
		tabStrip.setTabPaddingLeftRight(8);
		tabStrip.setExpandedTabLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), tabTitles);
		viewPager.setAdapter(pagerAdapter);

		tabStrip.setViewPager(viewPager);
	}

	/**
	 * Opens ConfirmDialogActivity with the prompt texts as extras. The result returns to
	 * onActivityResult under loginRequestCode, where confirm opens LoginActivity and cancel moves
	 * to tab 1. Any open popup is closed right after the prompt starts.
	 */
	public void confirmLogin(){
		Intent intent = new Intent();
		intent.setClass(MainActivity.this,ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您还没有登录哦~请先登录…");
		intent.putExtra("title", "登录提示");
		intent.putExtra("commit", "立即登录");
		intent.putExtra("cancel", "我再看看");
		startActivityForResult(intent, loginRequestCode);
		if(menuPopup != null && menuPopup.isShowing()){
			backgroundView.startAnimation(fadeOutAnimation);
			backgroundView.setVisibility(View.GONE);
			menuPopup.dismiss();
			menuPopup = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_CONFIRM and RESULT_CANCEL are only honoured for the login prompt. RESULT_EXIT and
		// RESULT_EXIT_STOP are accepted from any request, including the exit confirmation started
		// with request 0.
		if (requestCode == loginRequestCode && resultCode == ConfirmDialogActivity.RESULT_CONFIRM) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this,LoginActivity.class);
			startActivity(intent);
		} else if (resultCode == ConfirmExitActivity.RESULT_EXIT) {
			DongManApplication.closed = true;
			finish();
		} else if (resultCode == ConfirmExitActivity.RESULT_EXIT_STOP) {
			DongManApplication.closed = false;
			finish();
		} else if(requestCode==loginRequestCode && resultCode == ConfirmDialogActivity.RESULT_CANCEL){
			viewPager.setCurrentItem(1);
		}
	}

	private void initChatListeners() {
	    // A conflict carried in from the intent or saved state is shown here once; conflictHandled
	    // keeps onNewIntent from repeating it.
	    if (conflictFlag && !conflictHandled) {
	      showConflictDialog();
	    }
	    // The DAOs are created before the group listener is added, because its apply callback
	    // writes through friendApplyDao.
	    friendApplyDao = new InviteMessageDao(this);
	    deputyApplyDao = new DatabaseHelper(this);

	    EMChatManager.getInstance().addConnectionListener(new ConnectionHandler());
	    EMGroupManager.getInstance().addGroupChangeListener(new GroupChangeHandler());

	    EMChat.getInstance().setAppInited();

	  }

	/**
	 * Builds a query from the remembered series, the newest chat message time, the device id and,
	 * when logged in, the user. It fetches the response off the UI thread. onPostExecute then sets
	 * the update, series, message and activity flags on DongManApplication.
	 */
	private void checkServerUpdate(){
		new AsyncTask<String, String, JSONObject>() {
			@Override
			protected JSONObject doInBackground(String... url) {

				//获取还记得的动漫最新剧集
				SeriesDao seriesDao = new SeriesDao(instance);
				// If reading the series table fails, recentList keeps whatever value it had
				// before.
				try {
					DongManApplication.recentList = seriesDao.list();
				} catch (Exception e) {
					e.printStackTrace();
				}
				//构建动漫ID字符串,用逗号隔开
				StringBuffer ids = new StringBuffer();
				// Each series adds its cartoon id, or its video id when the cartoon id is null,
				// followed by a comma. A series with cartoon id 7 and another with only video id 9
				// give "7,9", with a trailing comma kept.
				for (Cartoon video: DongManApplication.recentList) {
					if(video.getCartoon_id() != null){
						ids.append(video.getCartoon_id()+ ",");
					}else{
						ids.append(video.getVideo_id()+ ",");
					}
				}

				String str_ids = ids.toString();

				//获取上次消息的最新ID
				SharedPreferences sp_msg_last_time  = instance.getSharedPreferences("kdmp_msg_count_last_id",Activity.MODE_PRIVATE);
				String msg_last_time = sp_msg_last_time.getString("msg_last_id", "");
				int lastTime = getLatestMessageTime();//取得最新消息的发送时间

				// All values here except msg_last_time are appended without encoding.
				String api_url = AppConstants2.CHECK_UPDATE_API_URL+"&ids="+str_ids+"&did="
						+DongManApplication.deviceId+"&lastTime="+lastTime;

				if(DongManApplication.currentUser != null){
					api_url += ("&uid="+DongManApplication.currentUser.getUid()+"&msg_last_time="+ Md5Util.urlEncode(msg_last_time));
				}
				JSONObject json = null;
				// A failed request leaves json null, and onPostExecute then does nothing.
				try {
					json = NetworkUtil.getJsonObject(api_url, null, 5000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return json;
			}

			@Override
			protected void onPostExecute(JSONObject json) {

				// One try block covers the whole response. A missing version, video, message,
				// sysmsg or activity key throws a JSONException. Every section after that point is
				// skipped, while flags already set keep their new values.
				try {
					if(json != null){
						//====================客户端更新提示====================
						//取得服务器新版号
						JSONObject updateInfo = json.getJSONObject("version");
						SharedPreferences preferences = getSharedPreferences("preferences_setting",Activity.MODE_PRIVATE);
						// last_app_version defaults to 0, so if it was never stored, any server
						// version passes that part of the test.
						int last_app_version = preferences.getInt("last_app_version", 0);
						int new_app_version = updateInfo.getInt("versionCode");

						// is_notice defaults to true when the server omits it.
						boolean is_notice = true;
						if(updateInfo.has("is_notice")){
							is_notice = updateInfo.getBoolean("is_notice");
						}
						DongManApplication.hasNewVersion = (new_app_version > DongManApplication.versionCode);
						//如果弹出过新版提示就不用再弹了

						if(is_notice && (new_app_version > last_app_version) && DongManApplication.hasNewVersion ){
							Intent intent = new Intent(MainActivity.this,UpdateActivity.class);
							Bundle bundle_update = new Bundle();
							// getString throws if newFeature, version, size or url is missing,
							// which also skips the rest of the response.
							bundle_update.putString("newFeature",  updateInfo.getString("newFeature"));
							bundle_update.putInt("versionCode",  new_app_version);
					        bundle_update.putString("version",  updateInfo.getString("version"));
				        	bundle_update.putString("size",  updateInfo.getString("size"));
				        	bundle_update.putString("url",  updateInfo.getString("url"));
				            //传值给下一个activity
				            intent.putExtras(bundle_update);
				            //开始下一个activity
				            MainActivity.this.startActivity(intent);
						}

						//==================动漫更新提示==================

						JSONArray json_array = json.getJSONArray("video");

						// Maps a server id to its update string. Entries with an empty update are
						// left out, so they can never mark a series as updated.
						Map<String,String> map_series_updated = new HashMap<String,String>();

						if(json_array != null ){
							int json_length = json_array.length();
							for (int i = 0; i < json_length; i++) {
								JSONObject json_series = json_array.getJSONObject(i);
								String id = json_series.getString("id");
								String update = json_series.getString("update"); //剧集最新的更新

								if(update != null && !update.equals("")){
									map_series_updated.put(id,update);
								}
							}
						}


						// The map is never null here. An empty map resets hasSeriesUpdate. A
						// non-empty one can only set it to true, so when no series changed it
						// keeps its previous value.
						if(map_series_updated != null && map_series_updated.size() != 0){

							String old_info ;
							String update_info ;
							for (Cartoon series : DongManApplication.recentList) {
								if(series.getCartoon_id() != null){
									old_info = series.getLastup();
									update_info = map_series_updated.get(series.getCartoon_id());
									// Series whose cartoon id is not in the response get null
									// here and keep their stored value.
									if(update_info != null){
										series.setLastup(update_info);
									}
								}else{
									// For series without a cartoon id, the server value is parsed
									// as the new episode number. A missing or non-numeric value
									// throws inside this try; cur_num then keeps its value and the
									// loop continues. For example, cur_num 5 with update "6"
									// stores 6, and since "6" differs from old_info "5", the
									// series is flagged.
									old_info  = series.getCur_num()+"";
									update_info = map_series_updated.get(series.getVideo_id());
									try {
										int cur_num = Integer.parseInt(update_info);
										series.setCur_num(cur_num);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								// A series counts as updated when the server value differs from
								// the old one as text; this loop only ever sets flags to true.
								if( update_info != null && !update_info.equals(old_info)){
									DongManApplication.hasSeriesUpdate = true;
									series.setUpdated(true);
								}		
							}
						}else{
							DongManApplication.hasSeriesUpdate = false;
						}

						//==================消息提示数==================

						DongManApplication.hasNewMessage = json.getBoolean("message");

						//==================系统消息提示==================


						DongManApplication.hasSystemMessage =  json.getBoolean("sysmsg");


						//==================活动提示==================

						JSONObject activity_obj =  json.getJSONObject("activity"); 
						// optString returns "" for a missing url, so an absent or empty url clears
						// hasActivity. Otherwise the url and name are stored.
						if(activity_obj.optString("url").equals("")){
							DongManApplication.hasActivity = false;
						}else{
							DongManApplication.hasActivity = true;
							DongManApplication.activityUrl = activity_obj.optString("url");
							DongManApplication.activityName = activity_obj.optString("name");
						}

						//==================红点提示==================

						if(DongManApplication.hasSystemMessage){
						}
						if( !DongManApplication.hasSeriesUpdate &&  DongManApplication.hasNewMessage){
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * 获取最新一条消息的时间
	 */
	private int getLatestMessageTime() {
		// Each key of preferences_chat_message is parsed as an int after its last character is
		// dropped, and the largest one wins. For example, keys "120a" and "95b" give 120. With no
		// keys the result is 0. A key whose remainder is not a decimal int makes Integer.parseInt
		// throw NumberFormatException to the caller.
		SharedPreferences preferences_messsage = instance.getSharedPreferences("preferences_chat_message",MODE_PRIVATE);
		Map<String,?> list = preferences_messsage.getAll();
		Set<String> keys = list.keySet();
		int lastTime = 0;
		for (String key : keys) {
			int time = Integer.parseInt(key.substring(0, key.length()-1));
			if(time > lastTime){
				lastTime = time;
			}
		}
		return lastTime;
	}

	/**
	 * 显示消息的提示红点
	 */
	public void showMessageDot(){
		tabStrip.setIsNewMessage(true);
	}

	/**
	 * 隐藏消息的提示红点
	 */
	public void hideMessageDot(){
		tabStrip.setIsNewMessage(false);
	}

	/**
	 * 刷新未读消息数
	 */
	public void updateUnreadLabel() {
		// Uses the SDK's total unread count. While tab 2 is selected the dot is left as it is.
		int count = getUnreadMsgCountTotal();
		if(currentPage != 2){
			if(count > 0){
				showMessageDot();
			}else{
				hideMessageDot();
			}
		}
	}

	/**
	 * 刷新申请与通知消息数
	 */
	public void updateUnreadAddressLable() {
		// Posted through runOnUiThread, so callers on any thread can use it; on the UI thread it
		// runs at once.
		runOnUiThread(new Runnable() {
			public void run() {
				int count = getUnreadAddressCountTotal();
				if(currentPage != 2){
					if(count > 0){
						showMessageDot();
					}else{
						hideMessageDot();
					}
				}
			}
		});

	}

	/**
	 * 获取未读申请与通知消息
	 */
	public int getUnreadAddressCountTotal() {
		// Reads the unread count kept on the item_new_friends contact entry, which saveFriendApply
		// and saveDeputyApply raise; returns 0 when that entry is absent.
		int unreadAddressCountTotal = 0;
		if (DongManApplication.getInstance().getContactList().get("item_new_friends") != null)
			unreadAddressCountTotal = DongManApplication.getInstance().getContactList().get("item_new_friends")
					.getUnreadMsgCount();
		return unreadAddressCountTotal;
	}

	/**
	 * 获取未读消息数
	 */
	public int getUnreadMsgCountTotal() {
		int unreadMsgCountTotal = 0;
		unreadMsgCountTotal = EMChatManager.getInstance().getUnreadMsgsCount();
		return unreadMsgCountTotal;
	}

	/**
	 * MainActivity的连接监听
	 */
	private class ConnectionHandler implements EMConnectionListener {

		@Override
		public void onConnected() {
			runOnUiThread(new Runnable() {
				public void run() {
					// errorItemLayout is touched only when the message tab is selected and its
					// fragment exists.
					if(currentPage == 2 && messageFragment != null){
						messageFragment.errorItemLayout.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onDisconnected(final int error) {
			runOnUiThread(new Runnable() {
				public void run() {
					// -1014：帐号在别处登录
					if (error == -1014) {
						showConflictDialog();
					} else if(currentPage == 2 && messageFragment!= null){
						// The banner text depends on NetUtils.hasNetwork: with a network the chat
						// server is reported unreachable, otherwise the network itself is reported
						// unavailable.
						messageFragment.errorItemLayout.setVisibility(View.VISIBLE);
						if (NetUtils.hasNetwork(MainActivity.this))
							MessageFragment.errorMsgText.setText("连接不到聊天服务器");
						else
							MessageFragment.errorMsgText.setText("当前网络不可用，请检查网络设置");
					}
				}
			});

		}

	}

	/**
	 * MainActivity的群组变化监听
	 * 
	 */
	private class GroupChangeHandler implements GroupChangeListener {
		
		// 收到加群邀请
		@Override
		public void onInvitationReceived(String groupId, final String groupName, String inviter, String reason) {
		}

		// 同意  进群邀请  通知
		@Override
		public void onInvitationAccpted(String groupId, String inviter, String reason) {
		}

		// 拒绝 进群邀请  后续操作
		@Override
		public void onInvitationDeclined(String groupId, String invitee, String reason) {
		}

		// 当前登陆用户被管理员移除出群
		@Override
		public void onUserRemoved(final String groupId, final String groupName) {
			// Stores a GroupInfo2 record with is_build 0 and a leave text through updateOrInsert.
			// It then raises msg_decline_4 in kdmp_msg_decline by one, so a stored 2 becomes 3.
			// onApplicationDeclined updates the same counter.
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					MessageDeclineDao msg_model = new MessageDeclineDao(MainActivity.instance);
					GroupInfo2 msg = new GroupInfo2();
					msg.setGroupId(groupId);
					msg.setIs_build(0);
					msg.setGroupName(groupName);
					
					msg.setIntro("离开此团:"+ groupName);
					msg_model.updateOrInsert(msg);
					//累加此类记录的条数
					SharedPreferences msg_decline_4 = MainActivity.instance.getSharedPreferences("kdmp_msg_decline",Activity.MODE_PRIVATE);
					int msg_count = msg_decline_4.getInt("msg_decline_4", 0);
					SharedPreferences.Editor  editor = msg_decline_4.edit();
					msg_count++;
					editor.putInt("msg_decline_4", msg_count);
					editor.commit();
				}
			});


		}

		// 群被解散  后续操作
		@Override
		public void onGroupDestroy(String groupId, final String groupName) {
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}

		// 接收到加入群的申请
		@Override
		public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {
			//如果不存在相同的申请，就保存此条申请通知
			if(!is_existed_msgdao(applyer,groupId)){
				// A request already stored for the same applicant and group is dropped, so
				// repeated callbacks keep one row. The new row carries the current time and
				// BEAPPLYED status, and is_owner true sends it to the owner store.
				ApplyMessage msg = new ApplyMessage();
				msg.setFrom(applyer);
				msg.setTime(System.currentTimeMillis());
				msg.setGroupId(groupId);
				msg.setGroupName(groupName);
				msg.setReason(reason);
				msg.setStatus(ApplyMessage.InviteStatus.BEAPPLYED);

                onNewApplyMessage(msg,true);
			}
		}

		// 申请被同意 后续操作
		@Override
		public void onApplicationAccept(String groupId, String groupName, String accepter) {
		}

		// 申请被拒绝 后续操作
		@Override
		public void onApplicationDeclined(final String groupId, final String groupName, final String decliner, final String reason) {
			// Same record-and-count steps as onUserRemoved, with a declined-application text as
			// the intro.
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessageDeclineDao msg_model = new MessageDeclineDao(MainActivity.instance);
					GroupInfo2 msg = new GroupInfo2();
					msg.setGroupId(groupId);
					msg.setGroupName(groupName);
					msg.setIs_build(0);

					msg.setIntro("团长大人拒绝了你加入" +groupName+ "的申请");
					msg_model.updateOrInsert(msg);
					//累加此类记录的条数
					SharedPreferences msg_decline_4 = MainActivity.instance.getSharedPreferences("kdmp_msg_decline",Activity.MODE_PRIVATE);
					int msg_count = msg_decline_4.getInt("msg_decline_4", 0);
					SharedPreferences.Editor  editor = msg_decline_4.edit();
					msg_count++;
					editor.putInt("msg_decline_4", msg_count);
					editor.commit();
				}
			});
		}
	}

	// 为了处理团聊中的新申请
	public boolean is_existed_msgTDD(String applyer, String group_id){
		// Same scan as is_existed_msgdao over the InviteMessageDao list.
		boolean flag = false;
		InviteMessageDao friendDao = new InviteMessageDao(MainActivity.this);
		List<ApplyMessage> msgs_apply = friendDao.getMessagesList();

		for(int i = 0 ; i < msgs_apply.size() ; i++){
			if(group_id.equals(msgs_apply.get(i).getGroupId()) && applyer.equals(msgs_apply.get(i).getFrom())){
				flag = true;
				break;
			}
		}
		return flag;
	}
	/**
	 * 检查是否已经存在相同的两条信息
	 */
	public boolean is_existed_msgdao(String applyer, String group_id){
		// Loads every stored apply message and scans them in order, returning true at the first
		// with the same group id and sender. group_id and applyer must be non-null, since equals
		// is called on them.
		boolean flag = false;
        InviteMessageDao friendDao = new InviteMessageDao(MainActivity.this);
        List<ApplyMessage> msgs_apply = friendDao.getMessagesList();

        for(int i = 0 ; i < msgs_apply.size() ; i++){
			if(group_id.equals(msgs_apply.get(i).getGroupId()) && applyer.equals(msgs_apply.get(i).getFrom())){
				flag = true;
				break;
			}
		}
		return flag;
	}

    /**
     * 检查是否已经存在相同的两条副团长信息
     */
    public boolean is_existed_msg_deputy_dao(String applyer, String group_id){
        // Same test as is_existed_msgdao, but over the deputy store in DatabaseHelper.
        boolean flag = false;
        DatabaseHelper deputyDao = new DatabaseHelper(MainActivity.this);
        List<ApplyMessage> msgs_apply = deputyDao.getMessagesList();

        for(int i = 0 ; i < msgs_apply.size() ; i++){

            if(group_id.equals(msgs_apply.get(i).getGroupId()) && applyer.equals(msgs_apply.get(i).getFrom())){
                flag = true;
                break;
            }
        }
        return flag;
    }

	/**
	 * 保存提示新消息
	 */
	private void onNewApplyMessage(ApplyMessage msg,boolean is_owner) {
		// 消息存入数据库
        if(is_owner) //团长的消息存储
		  saveFriendApply(msg);
        else       //副团长的消息存储
          saveDeputyApply(msg);
		// notify new message
		EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();
		// Storage and the SDK notification run on the calling thread; only the UI step is posted.
		// On the message tab the fragment reloads its apply list. Elsewhere the tab dot follows
		// the apply count.
		runOnUiThread(new Runnable() {
			public void run() {
				if(currentPage == 2){
					if(messageFragment!=null){
						messageFragment.refreshApply();
					}
				}else{
					updateUnreadAddressLable();
				}
			}
		});
	}

    /**
     * 保存好友申请
     */
    private void saveFriendApply(ApplyMessage msg) {
        // Raises the unread count on the item_new_friends entry only from 0 to 1, so the count
        // works as an unread flag and a second apply leaves it at 1. The entry is one that
        // init_hx_group_info creates.
        friendApplyDao.saveMessage(msg);
        User user = DongManApplication.getInstance().getContactList().get("item_new_friends");
        if (user.getUnreadMsgCount() == 0) {

            user.setUnreadMsgCount(user.getUnreadMsgCount() + 1);
        }
    }

    /**
     * 保存副团长申请
     */
    private void saveDeputyApply(ApplyMessage msg) {
        // Same as saveFriendApply, but it writes to deputyApplyDao and skips the count when the
        // contact entry is missing.
        deputyApplyDao.saveMessage(msg);

        User user = DongManApplication.getInstance().getContactList().get("item_new_friends");
        if (user != null) {
            if (user.getUnreadMsgCount() == 0) {
                user.setUnreadMsgCount(user.getUnreadMsgCount() + 1);
            }

        }
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate checks isConflict to go straight to login on recreation; conflict restores
		// conflictFlag.
		outState.putBoolean("isConflict", conflictShown);
		outState.putBoolean("conflict", conflictFlag);
		super.onSaveInstanceState(outState);
	}

	private android.app.AlertDialog.Builder conflictDialogBuilder;
	private AlertDialog conflictDialog;
	/**
	 * 显示帐号在别处登录dialog
	 */
	private void showConflictDialog() {
		// conflictHandled is set first so that onNewIntent and initChatListeners do not show the
		// dialog again. Logout runs even when the activity is finishing and no dialog appears.
		conflictHandled = true;
		DongManApplication.getInstance().logout(null);
		if(!this.isFinishing()){
		try {
			// The builder is kept in a field so onDestroy can dismiss the dialog. OK clears the
			// builder and opens LoginActivity with from_conflict. setCancelable(false) leaves OK
			// as the only way to close the dialog.
			if (conflictDialogBuilder == null)
				conflictDialogBuilder = new android.app.AlertDialog.Builder(this);
			conflictDialogBuilder.setTitle("下线通知");
			conflictDialogBuilder.setMessage(R.string.connect_conflict);
			conflictDialogBuilder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {

    					@Override
    					public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            conflictDialogBuilder = null;
                            Intent intent = new Intent();
                            intent.putExtra("from_conflict",true);
                            intent.setClass(MainActivity.this, LoginActivity.class);
                            startActivity(intent);
    					}
					});
			conflictDialogBuilder.setCancelable(false);
			conflictDialog = conflictDialogBuilder.create();
			conflictDialog.show();
			// conflictShown is set only after show() returns. An exception while building or
			// showing is swallowed and leaves it false, so onResume keeps refreshing chat state.
			conflictShown = true;
		} catch (Exception e) {
		}
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Same account_removed handling as onCreate.
		if (intent.getBooleanExtra("account_removed", false)) {
			DongManApplication.getInstance().logout(null);
			finish();
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
			return;
		}
		// The flag only accumulates: once any intent has carried conflict=true, it stays true for
		// this instance.
		conflictFlag = conflictFlag || intent.getBooleanExtra("conflict", false);
		if (conflictFlag && !conflictHandled) {
			showConflictDialog();
		}
	}
	/**
	 * 获取今日访问的数据
	 */
	 public void statistic_active(){
		 // Runs at most once per value of Md5Util.getDateFormat(new Date()). The date is compared
		 // with last_day_active and written before any request is sent, so a day without login or
		 // network still counts as done and nothing is sent.
		 SharedPreferences share_prefenrence_user = instance.getSharedPreferences("config",Activity.MODE_PRIVATE);
		 String last_day = share_prefenrence_user.getString("last_day_active", "");
		 String today = Md5Util.getDateFormat(new Date());
		 if(!today.equals(last_day)){
			 SharedPreferences.Editor editor = share_prefenrence_user.edit();
			 editor.putString("last_day_active",today);
			 editor.commit();
		 }else{
			 return;
		 }
		 
		 AsyncHttpClient asyncHttp = new AsyncHttpClient();
		 String temp_url = AppConstants2.USER_ACTIVE_STATS_API_URL;
		//已经登录网络正常
		if(DongManApplication.currentUser != null && NetworkUtil.dataConnected(instance)){
		   // Sends uid and accesskey as GET parameters. The response goes only to the handler's
		   // default onSuccess.
		   RequestParams re = new RequestParams();
		   re.put("uid", DongManApplication.currentUser.getUid());
		   re.put("accesskey", DongManApplication.currentUser.getAccesskey());
		   asyncHttp.get(temp_url,  re, new TextResponseHandler(){

			@Override
			public void onSuccess(String arg0) {
				super.onSuccess(arg0);
			}	   
		   });
		}
	 }


	@Override
	protected void onDestroy() {

		// application.exit() and DownloadManager.cancelAll() run before super.onDestroy(). The
		// conflict dialog is dismissed afterwards if its builder still exists.
		DongManApplication application = (DongManApplication) getApplication();
		application.exit();
		DownloadManager.cancelAll();
		super.onDestroy();


		if (conflictDialogBuilder != null) {
			if (conflictDialog != null) {
				conflictDialog.dismiss();
			}
			conflictDialogBuilder = null;
		}

	}

	/**
	 * Two back presses within 2000 ms exit the activity. lastBackPressTime starts at 0, so a first
	 * press only shows the toast.
	 */
	long backPressInterval = 2000;
	long lastBackPressTime = 0;
	
	@Override
	public void onBackPressed() {
		if(menuPopup != null && menuPopup.isShowing()){ //如果菜单显示着则关闭popup
			backgroundView.startAnimation(fadeOutAnimation);
			backgroundView.setVisibility(View.GONE);
			menuPopup.dismiss();
			menuPopup = null;
		}else{//否则再次点击两次则退出应用
			long currentTime = System.currentTimeMillis();
			// For example, a press at 10000 ms is stored. A press at 11500 comes 1500 ms later,
			// under 2000, and exits. A press at 12500 instead shows the toast again and restarts
			// the window.
			if(currentTime - lastBackPressTime < backPressInterval){
				// Counts running tasks in both download stores. If any is running, the exit goes
				// through ConfirmExitActivity with request code 0. onActivityResult then finishes
				// on RESULT_EXIT or RESULT_EXIT_STOP and sets DongManApplication.closed to match.
				int db_running = DongManApplication.downloadDb.countRunning() + DongManApplication.downloadStore.countRunning();
				if (db_running > 0) {
					Intent intent = new Intent();
					intent.setClass(this, ConfirmExitActivity.class);
					startActivityForResult(intent, 0);
				}else{
					finish();
				}

			}else{
				ToastUtil.makeText(this,"再按一次退出应用",Toast.LENGTH_SHORT).show();
				lastBackPressTime = currentTime;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Serves the header buttons and every PersonalPopup item, since the popup is built with this
	 * listener. A single clickIntent is reused. setClass and putExtra replace values per key, but
	 * extras from earlier clicks stay attached; for example, channel from an attention click is
	 * still present on a later MyGroup launch.
	 */
	View.OnClickListener menuClickListener = new View.OnClickListener() {
		Intent clickIntent = new Intent();
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.user_name:
					// Acts only when logged out; a logged-in tap does nothing.
					if(DongManApplication.currentUser == null){
						clickIntent.setClass(MainActivity.this, LoginActivity.class);
						startActivityForResult(clickIntent, 0);
						if(menuPopup != null && menuPopup.isShowing()){
							dismissMenuPopup();
						}
					}
					break;
				case R.id.iv_main_more:
					if(menuPopup != null && menuPopup.isShowing()){
						dismissMenuPopup();
					}else{
						menuPopup = new PersonalPopup(MainActivity.this,menuClickListener);
						menuPopup.setFocusable(false);
						menuPopup.showAsDropDown(findViewById(R.id.pop_header),0,0);
						backgroundView.setVisibility(View.VISIBLE);
						backgroundView.startAnimation(fadeInAnimation);
					}
					break;
				case R.id.iv_main_search:
					if(menuPopup != null && menuPopup.isShowing()){
						dismissMenuPopup();
					}else{
						clickIntent.setClass(MainActivity.this, GroupSearchActivity.class);
						startActivity(clickIntent);
					}
					break;
				case R.id.view_dimiss:
					dismissMenuPopup();
					break;
				case R.id.ll_group_chat:
					// The account items share one pattern. Without a data connection they show a
					// toast. When logged out they open the login prompt. Otherwise they open the
					// target and close the popup.
					if(NetworkUtil.dataConnected(MainActivity.this)){
						//未登录时先提示登录
						if(DongManApplication.currentUser == null){
							confirmLogin();
						}else{
							clickIntent.putExtra("uid", DongManApplication.currentUser.getUid());
							clickIntent.setClass(MainActivity.this,MyGroup.class);
							startActivityForResult(clickIntent,groupRequestCode);
							if(menuPopup != null && menuPopup.isShowing()){
								dismissMenuPopup();
							}
							StatService.onEvent(MainActivity.this, "count_of_person_group", "V我的_团聊点击次数", 1);
						}
					}else{
						ToastUtil.makeText(MainActivity.this,getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.ll_group_attention:
					if(NetworkUtil.dataConnected(MainActivity.this)){
						//未登录时先提示登录
						if(DongManApplication.currentUser == null){
							confirmLogin();
						}else{
							clickIntent.putExtra("channel", "myattention");
							clickIntent.putExtra("uid", DongManApplication.currentUser.getUid());
							clickIntent.setClass(MainActivity.this,MyAttentionActivity.class);
							startActivity(clickIntent);
							if(menuPopup != null && menuPopup.isShowing()){
								dismissMenuPopup();
							}
						}
					}else{
						ToastUtil.makeText(MainActivity.this,getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.ll_group_fan:
					if(NetworkUtil.dataConnected(MainActivity.this)){
						//未登录时先提示登录
						if(DongManApplication.currentUser == null){
							confirmLogin();
						}else{
							clickIntent.putExtra("channel", "fans");
							clickIntent.putExtra("uid", DongManApplication.currentUser.getUid());
							clickIntent.setClass(MainActivity.this,MyAttentionActivity.class);
							startActivity(clickIntent);
							if(menuPopup != null && menuPopup.isShowing()){
								dismissMenuPopup();
							}
						}
					}else{
						ToastUtil.makeText(MainActivity.this,getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.user_img:
					// Uses a fresh Intent instead of clickIntent, and starts both targets with
					// request code 0.
					if(NetworkUtil.dataConnected(MainActivity.this)){
						Intent intent = new Intent();
						if(DongManApplication.currentUser == null){
							intent.setClass(MainActivity.this,LoginActivity.class);
							startActivityForResult(intent, 0);
						}else{
							intent.setClass(MainActivity.this,PersonalActivity.class);
							intent.putExtra("uid", DongManApplication.currentUser.getUid());
							intent.putExtra("flag", 2);
							intent.putExtra("user_title", DongManApplication.currentUser.getName());
							startActivityForResult(intent, 0);
							//我的资料点击次数
							StatService.onEvent(MainActivity.this, "count_of_person_myinfo", "V我的_个人信息", 1);
						}

						if(menuPopup != null && menuPopup.isShowing()){
							dismissMenuPopup();
						}
					}else{
						ToastUtil.makeText(MainActivity.this,getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.ll_film_list:  //片单
					if(NetworkUtil.dataConnected(MainActivity.this)){
						if(DongManApplication.currentUser == null){
							confirmLogin();
						}else{
							// PersonalActivity is opened with flag 2 and index 1 here;
							// home_comments uses index 2.
							clickIntent.setClass(MainActivity.this,PersonalActivity.class);
							clickIntent.putExtra("flag", 2);
							clickIntent.putExtra("index", 1);
							clickIntent.putExtra("uid", DongManApplication.currentUser.getUid());
							startActivity(clickIntent);
							if(menuPopup != null && menuPopup.isShowing()){
								dismissMenuPopup();
							}
							StatService.onEvent(MainActivity.this, "count_of_my_sheet", "我的片单点击", 1);
						}
					}else{
						ToastUtil.makeText(MainActivity.this,getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					}

					break;
				case R.id.setting:
					clickIntent.setClass(MainActivity.this,SettingActivity.class);
					startActivity(clickIntent);
					if(menuPopup != null && menuPopup.isShowing()){
						dismissMenuPopup();
					}
					break;
				case R.id.home_history:
					clickIntent.setClass(MainActivity.this,MyHistoryActivity.class);
					startActivity(clickIntent);
					if(menuPopup != null && menuPopup.isShowing()){
						dismissMenuPopup();
					}
					break;
				case R.id.home_comments:
					if(NetworkUtil.dataConnected(MainActivity.this)){
						if(DongManApplication.currentUser == null){
							confirmLogin();
						}else{
							clickIntent.setClass(MainActivity.this,PersonalActivity.class);
							clickIntent.putExtra("flag", 2);
							clickIntent.putExtra("uid", DongManApplication.currentUser.getUid());
							clickIntent.putExtra("index", 2);
							startActivity(clickIntent);
							StatService.onEvent(MainActivity.this, "count_of_my_comment", "点击我的评论", 1);
							if(menuPopup != null && menuPopup.isShowing()){
								dismissMenuPopup();
							}
						}
					}else{
						ToastUtil.makeText(MainActivity.this,getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.home_download:
					clickIntent.setClass(MainActivity.this,DownloadActivity.class);
					startActivity(clickIntent);
					if(menuPopup != null && menuPopup.isShowing()){
						dismissMenuPopup();
					}
					break;
				case R.id.home_create_group:
					if(NetworkUtil.dataConnected(MainActivity.this)){
						if(DongManApplication.currentUser == null){
							confirmLogin();
						}else{
							clickIntent.setClass(MainActivity.this,NewGroupActivity.class);
							startActivity(clickIntent);
							if(menuPopup != null && menuPopup.isShowing()){
								dismissMenuPopup();
							}
						}
					}else{
						ToastUtil.makeText(MainActivity.this,getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.home_collection:
					clickIntent.setClass(MainActivity.this, MyFavActivity.class);
					startActivity(clickIntent);
					if(menuPopup != null && menuPopup.isShowing()){
						dismissMenuPopup();
					}
					// Opening favourites clears the series-update flag that checkServerUpdate
					// sets.
					DongManApplication.hasSeriesUpdate = false;
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped once the conflict dialog has been shown, or without a logged-in user.
		// init_hx_group_info runs first so that the item_new_friends entry exists before the
		// address count reads it.
		if(!conflictShown && DongManApplication.currentUser != null){
			init_hx_group_info();//初始化好友和群组的信息
			updateUnreadLabel();
			// Both unread updates drive the same tab dot. Called from the UI thread, runOnUiThread
			// runs at once, so when there are no unread messages this address count decides the dot.
			if (getUnreadMsgCountTotal() == 0) {
				updateUnreadAddressLable();
			}
			EMChatManager.getInstance().activityResumed();
		}

        // pushActivity here pairs with popActivity in onStop.
        ChatHelper sdkHelper = (ChatHelper) ChatHelper.getInstance();
        sdkHelper.pushActivity(MainActivity.this);

		// New-message events reach onEvent only from here until onStop unregisters the listener.
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });

	}

	@Override
	protected void onStop() {
		EMChatManager.getInstance().unregisterEventListener(this);
        ChatHelper sdkHelper = (ChatHelper) ChatHelper.getInstance();
        sdkHelper.popActivity(MainActivity.this);
		super.onStop();
	}

	public class MyPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.TabIconProvider {

		private String[] titles;

		public MyPagerAdapter(FragmentManager fm, String[] titles) {
			super(fm);
			this.titles = titles;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Gives a restored fragment's saved-state bundle the support library's class loader,
			// by reflecting on mSavedFragmentState, so Parcelable values in it can be
			// unmarshalled. Any reflection failure is ignored and the fragment is returned
			// unchanged.
			Object fragment = super.instantiateItem(container, position);
			//为Fragment保存的状态设置ClassLoader
			try{
				Field saveFragmentStateField = Fragment.class.getDeclaredField("mSavedFragmentState");
				saveFragmentStateField.setAccessible(true);
				Bundle savedFragmentState = (Bundle)saveFragmentStateField.get(fragment);
				if(savedFragmentState != null){
					savedFragmentState.setClassLoader(Fragment.class.getClassLoader());
				}
			}catch(Exception e){
			}
			return fragment;
		}
		
		@Override
		public Fragment getItem(int i) {
			// Each tab's fragment is created once and kept in an activity field, so later calls
			// for the same position return the same instance and the activity can call
			// messageFragment directly. A position outside 0 to 2 returns null.
			Fragment fragment = null;
			switch (i) {
				case 0:
					if (dongManFragment == null) {
						dongManFragment = new DongManFragment();
					}
					fragment = dongManFragment;
					break;
				case 1:
					if (groupChatFragment == null) {
						groupChatFragment = new GroupChatFragment();
					}
					fragment = groupChatFragment;
					break;
				case 2:
					if (messageFragment == null) {
						messageFragment = new MessageFragment();
					}
					fragment = messageFragment;
					break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// position indexes titles here and tabIcons below, and both hold three entries.
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public int getPageIconResId(int position) {
			return tabIcons[position];
		}
	}

	/**
	 * 联系人列表为空时，添加"申请与通知"和"团聊"两项并存入db
	 */
	public  void init_hx_group_info(){

		// Acts only when the application has no contact list at all; an existing map, even an
		// empty one, is left unchanged. It creates the item_new_friends and item_groups keys, the
		// same keys that the unread-count and apply-saving code look up.
		Map<String, User> userlist = DongManApplication.getInstance().getContactList();
		if(userlist == null){
			userlist = new HashMap<String, User>();
			// 添加user"申请与通知"
			User newFriends = new User();
			newFriends.setUsername("item_new_friends");
			newFriends.setNick("申请与通知");
			newFriends.setHeader("");
			userlist.put("item_new_friends", newFriends);
			// 添加"群聊"
			User groupUser = new User();
			groupUser.setUsername("item_groups");
			groupUser.setNick("团聊");
			groupUser.setHeader("");
			userlist.put("item_groups", groupUser);

			// 存入内存
			DongManApplication.getInstance().setContactList(userlist);
			// 存入db
			ContactDao dao = new ContactDao(MainActivity.this);
			List<User> users = new ArrayList<User>(userlist.values());
			dao.saveContactList(users);
		}
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
			case EventNewMessage: { // 普通消息
				EMMessage message = (EMMessage) event.getData();
				// 提示新消息
				if(currentPage == 2 && messageFragment != null && !messageFragment.get_scrolling()){
					messageFragment.refreshMessage();
				}else{//如果不在消息页，根据未读消息数在tab显示红点
					updateUnreadLabel();
				}
				// 需要将图片消息中的群的信息存储下来
				if (message != null && message.getChatType() == EMMessage.ChatType.GroupChat
						&& message.getType() == EMMessage.Type.IMAGE) {
					// For group image messages, the remote URL and the message's getTo() value are
					// stored as a GroupLink through MessageImageDao.updateOrInsert.
					MessageImageDao imageModel = new MessageImageDao(MainActivity.this);

					ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
					GroupLink image = new GroupLink();
					image.setUrl(imgBody.getRemoteUrl());
					image.setGroupId(message.getTo());
					imageModel.updateOrInsert(image);
				}
				break;
			}
			default:
				break;
		}

	}

}
