/*
 * Builds a group-chat home screen from a single JSON document that holds three arrays:
 * recommendations ("rec"), tag strings ("tips") and nearby groups ("nearby"). loadData either
 * fetches that document with the user's location and id and caches it to chat_local.json, or, when
 * there is no data connection, reads the cached copy; both paths hand the text to renderData,
 * which fills the recommendation row, the tag rows and the nearby list. The tips list is shared
 * between renderData, renderTips and the change button, which pages through it seven tags at a
 * time. A draggable plane icon opens another screen when dropped near the right edge and is then
 * slid back by moveHandler, which steps the icon's left margin using slideStartX. The inflated
 * root view is kept in a field and reused, so loading happens only on the first onCreateView.
 */
package com.torbero.kandongman.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.entity.GroupInfo;
import com.torbero.entity.User2;
import com.torbero.kandongman.BaseFragment;
import com.torbero.kandongman.ConfirmDialogActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.GroupObjectActivity;
import com.torbero.kandongman.LoginActivity;
import com.torbero.kandongman.LookAroundActivity;
import com.torbero.kandongman.MainActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.GroupAdapter;
import com.torbero.kandongman.group.GroupDetailNotIn;
import com.torbero.kandongman.views.UnScrollableListView;
import com.torbero.kandongman.views.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.DisplayUtil;
import unnamed.AppConstants2;
import unnamed.FileUtil;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GroupChatFragment extends BaseFragment{
	/**
	 * Request code for the login confirm dialog; confirmLogin starts it and onActivityResult
	 * matches it.
	 */
	public static int requestLogin = 130;

	private MainActivity mainActivity;
	private View rootView = null;
	private LayoutInflater layoutInflater;
	private TextView cleanButton;
	private HorizontalScrollView horizontalScroll;
	private LinearLayout noNetLayout;
	private ScrollView contentScroll;
	private View planeContent;
	private ImageView floatIcon;
	private LinearLayout recommendContent;
	private LinearLayout tipsContent;
	private UnScrollableListView nearbyList;
	private GroupAdapter nearbyAdapter;
	private TextView moreButton;
	private ImageView tipsChangeButton;

	private View placeholderView;
	private ImageView recommendIcon;
	private TextView recommendTitle;

	private TranslateAnimation slideOutAnimation;
	private TranslateAnimation slideInAnimation;

	private LinearLayout.LayoutParams  fullWidthParams;
	
	private List<GroupInfo> nearbyGroups;
	private List<String> tips;
	private List<String> tipsCopy;
	
	//滑动小飞机时候的起点
	private int slideStartX;
	private Handler handler;

	//标签的上下左右的边距
	private int tipsMarginLeft = 0;
	private int tipsMarginRight = 0;
	private int tipsMarginTop = 0;
	private int tipsMarginBottom = 0;
	
	/**
	 * Screen width in pixels, refreshed on every onCreateView; four fifths of it is both the drop
	 * threshold that launches LookAroundActivity and the largest margin movePlane accepts, e.g.
	 * 864 px on a 1080 px screen.
	 */
	private int screenWidth = 0;
	
	private LoadingDialog loadingDialog;
	
	/**
	 * Bound to the looper of the thread that creates the fragment. Every message, whatever its
	 * contents, moves the icon to slideStartX, steps it 20 px left and immediately reposts, until
	 * slideStartX is no longer above half the icon width; the icon is then parked at width/4 - 20.
	 * Example with a 100 px icon starting at 300: margins 300, 280, …, 60 are applied, then
	 * slideStartX reaches 40, which is not above 50, so the icon parks at 5.
	 */
	private Handler moveHandler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			if(slideStartX > floatIcon.getWidth()/2){
				movePlane(slideStartX);
				slideStartX -= 20;
				moveHandler.sendEmptyMessage(0);
			}else{
				movePlane(floatIcon.getWidth()/4 - 20);
				moveHandler.removeMessages(0);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the hosting activity to be MainActivity; the margins and screen width
		// are recomputed on each call even when the cached view is reused.
		mainActivity = (MainActivity) getActivity();

		tipsMarginLeft = DisplayUtil.dip2px(mainActivity, 3);
		tipsMarginRight = DisplayUtil.dip2px(mainActivity, 3);
		tipsMarginTop = DisplayUtil.dip2px(mainActivity, 4);
		tipsMarginBottom = DisplayUtil.dip2px(mainActivity, 4);

		screenWidth = DisplayUtil.getScreenWidth(mainActivity);

		// The view tree and all loading run only once per fragment instance; later calls return
		// the same tree.
		if(rootView == null){
			layoutInflater = inflater;
			rootView = inflater.inflate(R.layout.fragment_groupchat, container, false);
			
			fullWidthParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

			// Offsets are raw pixels: out moves 1200 px left, in starts 1000 px to the right, each
			// over 500 ms.
			slideOutAnimation = new TranslateAnimation(0, -1200, 0, 0);
			slideOutAnimation.setDuration(500);
			
			slideInAnimation = new TranslateAnimation(1000, 0, 0, 0);
			slideInAnimation.setDuration(500);
			
			loadingDialog = new LoadingDialog(mainActivity, R.style.loading_dialog);
			initViews(rootView);

			loadData(inflater);
			handler = new Handler();
		}else{
			((ViewGroup)rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	private void initViews(View view) {
		
		horizontalScroll = (HorizontalScrollView) view.findViewById(R.id.hor_scrollView);
		// Touching the horizontal row asks the pager not to intercept, so sideways swipes scroll
		// the row instead of changing pages; returning false lets the scroll view still handle the
		// event itself.
		horizontalScroll.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});
		
		noNetLayout = (LinearLayout) view.findViewById(R.id.layout_no_net);
		
		cleanButton = (TextView) view.findViewById(R.id.txt_clean);
		cleanButton.setOnClickListener(itemClickListener);
		
		contentScroll = (ScrollView) view.findViewById(R.id.scrollview);
		contentScroll.requestDisallowInterceptTouchEvent(true);
		
		planeContent = view.findViewById(R.id.rl_plane_content);
		floatIcon = (ImageView) view.findViewById(R.id.icon_float);
		
		recommendContent = (LinearLayout) view.findViewById(R.id.ll_recommend_content);
		recommendContent.requestDisallowInterceptTouchEvent(true);
		
		tipsContent = (LinearLayout) view.findViewById(R.id.ll_tips_content);
		moreButton = (TextView) view.findViewById(R.id.tv_more);
		moreButton.setOnClickListener(itemClickListener);

		tipsChangeButton = (ImageView) view.findViewById(R.id.tips_change);
		
		// tipsIndex starts at 7 because renderData already shows the window at 0; each click
		// renders the next window and advances by seven, resetting to 0 once the index reaches the
		// list size. With 10 tags: the first click shows 7, 8, 9, 0, 1, 2, 3 and sets the index to
		// 14; the second resets it to 0 and shows 0–6. The index is kept in this listener, so it
		// survives data reloads.
		tipsChangeButton.setOnClickListener(new View.OnClickListener() {

			/**
			 * Tips标签起点索引
			 */
			int tipsIndex = 7;
			@Override
			public void onClick(View view) {
				if(tips != null && tips.size() > 0){
					if(tipsIndex >= tips.size()){
						tipsIndex = 0;
					}
					renderTips(tipsIndex);
					tipsIndex += 7;
					if(mainActivity != null){
						StatService.onEvent(mainActivity, "count_of_sheet_change", "标签换一批按钮点击", 1);
					}
				}
			}
		});

		slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// Clicks on the change button are blocked from the moment the slide-out animation
				// starts.
				tipsChangeButton.setClickable(false);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		nearbyList = (UnScrollableListView) view.findViewById(R.id.listview);
		nearbyAdapter = new GroupAdapter(mainActivity);
		nearbyList.setAdapter(nearbyAdapter);
		nearbyList.setFocusable(false);
		nearbyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A group that the user belongs to and that has an hx_id other than "0" opens the
				// management screen, which needs a logged-in user; any other group opens the
				// join-detail screen.
				GroupInfo group_info = (GroupInfo) nearbyAdapter.getItem(position);
				Intent intent = new Intent();

				if(group_info.isIs_in_group() && !group_info.getHx_id().equals("0")){//群组已存在并在群中
					if(DongManApplication.currentUser == null){
						confirmLogin();
						return;
					}
					intent.setClass(mainActivity, GroupManageActivity.class);
					intent.putExtra("from_group_fragment", true);
					intent.putExtra("our_group_id", group_info.getGroup_id());
					intent.putExtra("hx_group_id", group_info.getHx_id());
					intent.putExtra("groupName", group_info.getName());
				}else{
					intent.setClass(mainActivity, GroupDetailNotIn.class);//进群详情
					intent.putExtra("our_group_id", group_info.getGroup_id());
					intent.putExtra("title", group_info.getName());
				}
				GroupChatFragment.this.startActivity(intent);
				if(mainActivity != null){
					StatService.onEvent(mainActivity, "count_of_near_groupchat", "附近团聊点击", 1);
				}
			}
		});

		initPlaneTouch();
	}
	
	/**
	 * Starts the dialog through the activity, not the fragment, with the login request code.
	 */
	public void confirmLogin() {
		Intent intent = new Intent();
		intent.setClass(mainActivity, ConfirmDialogActivity.class);
		intent.putExtra("confirm", "您还没有登录哦~请先登录…");
		intent.putExtra("title", "登录提示");
		intent.putExtra("commit", "立即登录");
		intent.putExtra("cancel", "我再看看");
		mainActivity.startActivityForResult(intent, requestLogin);
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code RESULT_CONFIRM means the user chose to log in on the confirm dialog, so the login
		// screen is opened.
		if (requestCode ==requestLogin && resultCode ==ConfirmDialogActivity.RESULT_CONFIRM) {
			Intent intent = new Intent();
			intent.setClass(mainActivity, LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 初始化小飞机的事件
	 */
	private void initPlaneTouch(){
		// The touching flag lives in this listener and links down, move and up: only a press that
		// starts on the icon allows dragging. Returning true consumes every event, so move and up
		// keep arriving after a down.
		planeContent.setOnTouchListener(new View.OnTouchListener() {

			private boolean touching;
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// While dragging, the parent is asked not to intercept, so the scroll view does
				// not take over the gesture.
				if(touching){
					view.getParent().requestDisallowInterceptTouchEvent(true);
				}
				int x = (int) event.getX();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The press must land between half the icon width and 10 px past its right
						// edge; with a 100 px icon, 50 < x < 110.
						if(x < floatIcon.getWidth() + 10 && x > floatIcon.getWidth()/2){
							touching = true;
							floatIcon.clearAnimation();
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if(touching){
							int move_start = x - floatIcon.getWidth();
							// This test reduces to x > width/2; the icon's left margin becomes x -
							// width/2, so its centre follows the finger.
							if(move_start > -floatIcon.getWidth()/2){
								movePlane(x - floatIcon.getWidth()/2);
							}
						}
						break;
					case MotionEvent.ACTION_UP:
						if(touching){
							// A drop at or beyond four fifths of the screen opens
							// LookAroundActivity and, after 500 ms, returns the icon; width/4 - 20
							// is never above width/2 for a positive width, so moveHandler parks it
							// at once without stepping. A drop earlier slides the icon back in 20
							// px steps, starting with the finger x used as the margin.
							if(x >= screenWidth*4/5){
								Intent intent = new Intent(mainActivity, LookAroundActivity.class);
								startActivity(intent);
								StatService.onEvent(mainActivity, "count_of_plane_slide", "使用小飞机次数", 1);
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										slidePlaneBack(floatIcon.getWidth()/4 - 20);
									}
								}, 500);
							}else{
								slidePlaneBack(x);
							}
							touching = false;
						}
						break;

					default:
						break;
				}
				return true;
			}
		});
	}

	/**
	 * Margins at or beyond four fifths of the screen width are ignored, so the icon stays where it
	 * last was instead of entering the launch zone.
	 */
	private void movePlane(int margin){
		if(margin < screenWidth*4/5){
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) floatIcon.getLayoutParams();
			layoutParams.leftMargin = margin;
			floatIcon.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Seeds the shared start position and sends one message to start moveHandler's self-reposting
	 * loop.
	 */
	private void slidePlaneBack(int start_x){
		slideStartX = start_x;
		moveHandler.sendEmptyMessage(0);
	}

	private void loadData(final LayoutInflater inflater) {
		// Luid is sent as an empty string when no user is logged in.
		User2 current_user = DongManApplication.currentUser;
		String Luid = "";
		if(current_user != null){
			Luid = current_user.getUid();
		}
		if (!NetworkUtil.dataConnected(mainActivity)) {
			// 从本地获取
			String dir_offline = FileUtil.getDefaultLocalDir("/DongMan/chatlocal/");
			// If the cache directory path is empty, nothing at all happens on this path: no
			// content, no placeholder and no toast.
			if (!TextUtils.isEmpty(dir_offline)) {
				String local_json = FileUtil.getLocalString(new File(dir_offline+ "chat_local.json"));
				if(local_json != null && local_json.length() != 0){
					renderData(local_json, inflater);
				}else{
					noNetLayout.setVisibility(View.VISIBLE);
					contentScroll.setVisibility(View.GONE);
				}
				if(mainActivity != null){
					ToastUtil.makeText(mainActivity, "无法连接到网络！", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			AsyncHttpClient asynchttp = new AsyncHttpClient();
			RequestParams rp = new RequestParams();
			// Latitude is sent as location_x and longitude as location_y.
			rp.put("location_x", DongManApplication.latitude);
			rp.put("location_y", DongManApplication.longitude);
			rp.put("Luid", Luid);

			asynchttp.get(AppConstants2.GROUP_HOME_PAGE_API_URL, rp,new TextResponseHandler() {

				@Override
				public void onSuccess(String result) {
					super.onSuccess(result);
					// The response is written to the cache before rendering, so a later offline
					// start shows this data even if rendering throws.
					if (result != null && !"".equals(result)) {
						String dir_offline = FileUtil
								.getDefaultLocalDir("/DongMan/chatlocal/");
						File file_local = new File(dir_offline
								+ "chat_local.json");
						if (file_local != null) {
							FileUtil.saveStringToLocal(result, file_local);
						}
						renderData(result, inflater);
					} else {
						loadingDialog.dismiss();
						noNetLayout.setVisibility(View.VISIBLE);
						contentScroll.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * getJSONArray throws JSONException when a key is missing or is not an array, which ends
	 * parsing early; sections already built stay on screen and the catch only dismisses the
	 * dialog. The sections run in order rec, tips, nearby, so, for example, a missing "tips" array
	 * leaves recommendations shown and the nearby list unchanged.
	 */
	private void renderData(String json, LayoutInflater inflater){
		try {
			if (json != null && !"".equals(json)) {
				JSONObject obj = new JSONObject(json);
				if (obj != null && obj.length() != 0) {
					noNetLayout.setVisibility(View.GONE);
					contentScroll.setVisibility(View.VISIBLE);
					//推荐
					JSONArray array_rec = obj.getJSONArray("rec");
					if (array_rec != null && array_rec.length() > 0) {
						// The old row is cleared only when the new array has entries; an empty
						// "rec" array leaves the previous recommendations in place.
						recommendContent.removeAllViews();
						for (int index = 0; index < array_rec.length(); index++) {
							final JSONObject obj_rec = array_rec.getJSONObject(index);
							if (obj_rec != null && obj_rec.length() > 0) {
								View view = inflater.inflate(R.layout.recoment_item, null);
								// These two fields are overwritten for each item; the click
								// handler relies only on the final local copies of title, id and
								// goto_type.
								recommendIcon = (ImageView) view.findViewById(R.id.recomment_icon);
								recommendTitle = (TextView) view.findViewById(R.id.recomment_title);
								ImageLoader.getInstance().displayImage(obj_rec.optString("pic"), recommendIcon);
								final String title = obj_rec.optString("title");
								final String id = obj_rec.optString("id");
								final int goto_type = obj_rec.optInt("goto_type", -1);
								recommendTitle.setText(obj_rec.optString("title"));

								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent intent = new Intent();
										intent.setClass(mainActivity, GroupObjectActivity.class);
										// goto_type 1 or 2 selects the flag extra; any other
										// value, including the default -1, sends no flag.
										if(1 == goto_type){
											intent.putExtra("flag", flagRecommendId);
										}else if(2 == goto_type){
											intent.putExtra("flag", flagRecommendTopic);
										}
										intent.putExtra("id", id);
										intent.putExtra("title", title);
										mainActivity.startActivity(intent);
										StatService.onEvent(mainActivity, "count_of_recomment", title, 1);
									}
								});
								recommendContent.addView(view);
							}
						}
					}
					//标签
					JSONArray array_tips = obj.getJSONArray("tips");
					if (array_tips != null && array_tips.length() > 0) {
						// The previous tag list is replaced and the first window is shown; the
						// change button's own index is not reset.
						tips = new ArrayList<>();
						for (int i = 0; i < array_tips.length(); i++) {
							tips.add(array_tips.getString(i));
						}
	
						if (tips != null && tips.size() > 0) {
							renderTips(0);
						}
					}
	
					//附近
					JSONArray array_nearby = obj.getJSONArray("nearby");
					if (array_nearby != null && array_nearby.length() > 0) {
						nearbyGroups = new ArrayList<>();
						for (int i = 0; i < array_nearby.length(); i++) {
							JSONObject obj_nearby = array_nearby.getJSONObject(i);
							if (obj_nearby != null && obj_nearby.length() > 0) {
								// Values are read with optString and optBoolean, so missing fields
								// become "" and a missing is_member becomes false.
								GroupInfo info = new GroupInfo();
								info.setGroup_id(obj_nearby.optString("id"));
								info.setName(obj_nearby.optString("name"));
								info.setDesc(obj_nearby.optString("desc"));
								info.setTotal(obj_nearby.optString("total"));
								info.setCur_num(obj_nearby.optString("cur_num"));
								info.setLevel(obj_nearby.optString("level"));
								info.setHx_id(obj_nearby.optString("hx_id"));
								info.setIcon(obj_nearby.optString("icon"));
								info.setCity(obj_nearby.optString("city"));
								info.setDistance(obj_nearby.optString("distance"));
								info.setIs_in_group(obj_nearby.optBoolean("is_member"));
								nearbyGroups.add(info);
							}
						}
						nearbyAdapter.setData(nearbyGroups);
						// On the success path the loading dialog is dismissed only here, after a
						// non-empty nearby array.
						loadingDialog.dismiss();
					}
				} else {
					loadingDialog.dismiss();
					noNetLayout.setVisibility(View.VISIBLE);
					contentScroll.setVisibility(View.GONE);
				}
			}else{
				loadingDialog.dismiss();
				noNetLayout.setVisibility(View.VISIBLE);
				contentScroll.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			loadingDialog.dismiss();
			e.printStackTrace();
		}
	}

	/**
	 * The layout depends on the tag count. With 7 or more tags, two rows show four and then three
	 * tags from start, wrapping past the end by subtracting the size once. With 4 or fewer tags,
	 * one row holds all of them. With 5 or 6 tags, the first four tags go in one row and the rest
	 * in a second. Start is used only in the first case.
	 */
	private void renderTips(int start){
		tipsContent.removeAllViews();
		if(tips == null || tips.size() == 0){
			if(mainActivity != null){
				ToastUtil.makeText(mainActivity, "抱歉,无标签可以刷新!!!", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layoutParams_tips = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams_tips.leftMargin = tipsMarginLeft;
		layoutParams_tips.rightMargin = tipsMarginRight;
		layoutParams_tips.bottomMargin = tipsMarginBottom;
		layoutParams_tips.topMargin = tipsMarginTop;

		LinearLayout.LayoutParams layoutParams_bottom = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams_bottom.leftMargin = tipsMarginLeft;
		layoutParams_bottom.rightMargin = tipsMarginRight;
		layoutParams_bottom.bottomMargin = tipsMarginBottom;
		layoutParams_bottom.topMargin = tipsMarginTop;

		// Here start must be below the size; then start + 6 stays below twice the size, so a
		// single subtraction is enough. Example with 9 tags and start 7: the first row shows 7, 8,
		// 0, 1 and the second shows 2, 3, 4. If mainActivity is null, the container is left empty.
		if(tips.size() >= 7){
			int length = tips.size();
			if(mainActivity != null){
				LinearLayout ll_content_one = new LinearLayout(mainActivity);
				ll_content_one.setOrientation(LinearLayout.HORIZONTAL);
				ll_content_one.setClickable(true);
				ll_content_one.setFocusable(true);
				ll_content_one.setLayoutParams(layoutParams);
				ll_content_one.setGravity(Gravity.CENTER);
				TextView text_tips;
				for(int index = start; index < start + 4;index++){
					text_tips = new TextView(mainActivity);
					text_tips.setTextColor(mainActivity.getResources().getColor(R.color.group_tips_text));
					text_tips.setBackgroundResource(R.drawable.tips_tiem_kuang);
					if(index >= length){
						text_tips.setText(tips.get(index - length));
						text_tips.setTag(tips.get(index - length));
					}else{
						text_tips.setText(tips.get(index));
						text_tips.setTag(tips.get(index));						
					}
					text_tips.setFocusable(true);
                    //文字不换行
                    text_tips.setSingleLine();
                    text_tips.setEllipsize(TextUtils.TruncateAt.MARQUEE);//跑马灯
                    //滚动一直执行
                    text_tips.setMarqueeRepeatLimit(-1);
                    // A marquee only scrolls on a selected or focused TextView, so each tag is
                    // marked selected to keep its text scrolling.
                    text_tips.setSelected(true);
					text_tips.setOnClickListener(itemClickListener);
					text_tips.setLayoutParams(layoutParams_tips);
					ll_content_one.addView(text_tips);
				}
				tipsContent.addView(ll_content_one);
				LinearLayout ll_content_two = new LinearLayout(mainActivity);
				ll_content_two.setOrientation(LinearLayout.HORIZONTAL);
				ll_content_two.setClickable(true);
				ll_content_two.setLayoutParams(layoutParams_bottom);
				ll_content_two.setGravity(Gravity.CENTER);
				for(int index = start + 4; index < start + 7;index++){
					text_tips = new TextView(mainActivity);
					text_tips.setTextColor(mainActivity.getResources().getColor(R.color.group_tips_text));
					text_tips.setBackgroundResource(R.drawable.tips_tiem_kuang);
					if(index >= length){
						text_tips.setText(tips.get(index - length));
						text_tips.setTag(tips.get(index - length));
					}else{
						text_tips.setText(tips.get(index));
						text_tips.setTag(tips.get(index));						
					}
					text_tips.setOnClickListener(itemClickListener);
					text_tips.setLayoutParams(layoutParams_tips);
					text_tips.setFocusable(true);
                    //文字不换行
                    text_tips.setSingleLine();
                    text_tips.setEllipsize(TextUtils.TruncateAt.MARQUEE);//跑马灯
                    //滚动一直执行
                    text_tips.setMarqueeRepeatLimit(-1);
                    text_tips.setSelected(true);
					ll_content_two.addView(text_tips);
				}
				tipsContent.addView(ll_content_two);
			}
		}else if(tips.size() <= 4){
			int length = tips.size();
			LinearLayout ll_content_one = new LinearLayout(mainActivity);
			ll_content_one.setOrientation(LinearLayout.HORIZONTAL);
			ll_content_one.setClickable(true);
			ll_content_one.setLayoutParams(layoutParams);
			ll_content_one.setGravity(Gravity.CENTER);
			TextView text_tips;
			for(int index = 0; index < tips.size();index++){
				text_tips = new TextView(mainActivity);
				text_tips.setTextColor(mainActivity.getResources().getColor(R.color.group_tips_text));
				text_tips.setBackgroundResource(R.drawable.tips_tiem_kuang);
				text_tips.setText(tips.get(index));
				text_tips.setTag(tips.get(index));
				text_tips.setOnClickListener(itemClickListener);
				text_tips.setLayoutParams(layoutParams_tips);
				text_tips.setFocusable(true);
                //文字不换行
                text_tips.setSingleLine();
                text_tips.setEllipsize(TextUtils.TruncateAt.MARQUEE);//跑马灯
                //滚动一直执行
                text_tips.setMarqueeRepeatLimit(-1);
                text_tips.setSelected(true);
				ll_content_one.addView(text_tips);
			}
			tipsContent.addView(ll_content_one);
		}else{
			int length = tips.size();
			LinearLayout ll_content_one = new LinearLayout(mainActivity);
			ll_content_one.setOrientation(LinearLayout.HORIZONTAL);
			ll_content_one.setClickable(true);
			ll_content_one.setLayoutParams(layoutParams);
			ll_content_one.setGravity(Gravity.CENTER);
			
			TextView text_tips;
			for(int index = 0; index < 4;index++){
				text_tips = new TextView(mainActivity);
				text_tips.setTextColor(mainActivity.getResources().getColor(R.color.group_tips_text));
				text_tips.setBackgroundResource(R.drawable.tips_tiem_kuang);
				text_tips.setText(tips.get(index));
				text_tips.setTag(tips.get(index));
				text_tips.setOnClickListener(itemClickListener);
				text_tips.setLayoutParams(layoutParams_tips);
				text_tips.setFocusable(true);
                //文字不换行
                text_tips.setSingleLine();
                text_tips.setEllipsize(TextUtils.TruncateAt.MARQUEE);//跑马灯
                //滚动一直执行
                text_tips.setMarqueeRepeatLimit(-1);
                text_tips.setSelected(true);
				ll_content_one.addView(text_tips);
			}
			tipsContent.addView(ll_content_one);
			LinearLayout ll_content_two = new LinearLayout(mainActivity);
			ll_content_two.setOrientation(LinearLayout.HORIZONTAL);
			ll_content_two.setClickable(true);
			ll_content_two.setLayoutParams(layoutParams_bottom);
			ll_content_two.setGravity(Gravity.CENTER);
			for(int index = 4;index < tips.size();index++){
				text_tips = new TextView(mainActivity);
				text_tips.setTextColor(mainActivity.getResources().getColor(R.color.group_tips_text));
				text_tips.setBackgroundResource(R.drawable.tips_tiem_kuang);
				text_tips.setText(tips.get(index));
				text_tips.setTag(tips.get(index));
				text_tips.setOnClickListener(itemClickListener);
				text_tips.setLayoutParams(layoutParams_tips);
				text_tips.setFocusable(true);
                //文字不换行
                text_tips.setSingleLine();
                text_tips.setEllipsize(TextUtils.TruncateAt.MARQUEE);//跑马灯
                //滚动一直执行
                text_tips.setMarqueeRepeatLimit(-1);
                text_tips.setSelected(true);
				ll_content_two.addView(text_tips);
			}
			tipsContent.addView(ll_content_two);
		}
	}
	
	/**
	 * Returns seven consecutive tags from start, wrapping once past the end; e.g. with 8 tags and
	 * start 7, the result is 7, 0, 1, 2, 3, 4, 5. tips must be non-null.
	 */
	private List<String> getTipsWindow(int start){
		List<String> list = new ArrayList<String>();

		int length = tips.size();
		for(int index = start;index < start+7;index++){
			if(index >= length){
				list.add(tips.get(index-length));
			}else{
				list.add(tips.get(index));
			}
		}
		return list;
	}
	
	/**
	 * Values sent as the "flag" extra so GroupObjectActivity can tell which entry point opened it.
	 */
	private int flagRecommendId = 1;
	private int flagRecommendTopic = 2;
	private int flagTag = 3;//Tag
	private int flagMore = 4;
	
	/**
	 * Shared by the more button, the clean button and every tag view, and told apart by view id.
	 * Tag views are created without an id, so they fall through to the last branch, which sends
	 * the tag text stored with setTag as the title. The field initializer runs when the fragment
	 * is constructed, so it is already set when initViews and renderTips attach it.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(mainActivity, GroupObjectActivity.class);
			if(v.getId() == R.id.tv_more){
				intent.putExtra("flag", flagMore);
				intent.putExtra("title", "附近团聊");
				mainActivity.startActivity(intent);
				StatService.onEvent(mainActivity, "count_of_neargrou_check", "附近团聊更多点击", 1);
			}else if(v.getId() == R.id.txt_clean){
				// Reloads the whole page with a fresh inflater; the rendered sections are rebuilt
				// by renderData only when the new data for them is non-empty.
				loadData(LayoutInflater.from(mainActivity));
			}else{
				intent.putExtra("title", (String)v.getTag());
				intent.putExtra("flag", flagTag);
				mainActivity.startActivity(intent);
				StatService.onEvent(mainActivity, "count_of_sheet_check", "标签点击", 1);
			}
		}
	};
}
