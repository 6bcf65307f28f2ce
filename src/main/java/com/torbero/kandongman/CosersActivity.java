/*
 * Shows coser entries in a two-column waterfall that loads one page at a time from the coser list
 * API, and lets the user open an entry or praise it. Pages are fetched by LoadCosersTask: onCreate
 * starts page 1, reaching the bottom appends the next page, and a pull-down refresh or the retry
 * button reloads page 1 and replaces what is shown. The loading flag, currentPage, totalPages and
 * the loadingTask reference are shared between the scroll callbacks and the task. Starting a new
 * task from a scroll, refresh or retry cancels any task still held in loadingTask. Each waterfall
 * item carries its CoserInfo and related views as tags, which the open and praise listeners read
 * back.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.entity.CoserInfo;
import com.torbero.kandongman.views.PullToRefreshScrollView;
import com.torbero.kandongman.views.WaterFallScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.DisplayUtil;
import unnamed.AppConstants2;
import unnamed.FileUtil;
import unnamed.CoserLoveTask;
import unnamed.BannerAdTask;

/**
 * Coser瀑布流列表
 */
public class CosersActivity extends BaseActivity {

	
	private Context context;

	private ImageView adImage;

	private ImageView backButton;

	private Animation loadingAnimation;

	private View loadingLayout;
	
	private View waitingImage;
	
	private View noNetworkLayout;
	
	private View noNetworkTip;

	

	/**
	 * Last page requested: onBottom raises it before the fetch starts, and refresh or retry resets
	 * it to 1.
	 */
	private int currentPage = 1; // 当前显示第几页

	/**
	 * Set only from the response to page 1, so it stays 0 until that page has arrived.
	 */
	private int totalPages; // 总共有几页

	private int totalCount = 0; // 总共有多少条数据

	private int pageSize = 16; // 每页请求多少条数据

	private PullToRefreshScrollView pullRefreshScrollView;

	private WaterFallScrollView waterFallView;

	/**
	 * Every entry shown, in display order, so its indices match the waterfall items; the whole
	 * list is passed to CoserImgsActivity on a tap.
	 */
	private ArrayList<CoserInfo> cosers = new ArrayList<CoserInfo>();

	private View footerLoading;

	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// CoserImgsActivity opens only when a data connection exists, and receives the tapped
			// entry's position in cosers, the full list, its id and its name for sharing.
			if (NetworkUtil.dataConnected(context)) {
				CoserInfo coser = (CoserInfo)v.getTag(R.id.itemObj);
				StatService.onEvent(context, "count_of_coser_detail", coser.getName(), 1);
				Intent intent = new Intent();
				intent.setClass(context, CoserImgsActivity.class);
				intent.putExtra("coser_index", indexOfCoser(coser));
				intent.putExtra("coser_list", cosers);
				intent.putExtra("coser_id", coser.getId());
				intent.putExtra("share_coser_name", coser.getName());
				context.startActivity(intent);
			}else{
				ToastUtil.makeText(context, context.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener loveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The praise button's tag is the count TextView, and that view's tag is the CoserInfo;
			// both are set when the item is built, so one click reaches the entry, the button and
			// the count.
			TextView txt_count = (TextView)v.getTag();
			CoserInfo coser = (CoserInfo)txt_count.getTag();
			ImageView bt_love = (ImageView)v;
			love_coser(coser, bt_love, txt_count);

			anmi_float(bt_love);
		}
	};

	/**
	 * Set true when a bottom-scroll load starts and inside the background work when a connection
	 * exists, and cleared in onPostExecute. While it is set, bottom-scroll and header-refresh
	 * requests are ignored.
	 */
	private boolean loading = false;

	private LoadCosersTask loadingTask;
	
	private ViewGroup animationLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		setContentView(R.layout.fragment_coser2);
		loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_loading);

		loadingLayout = findViewById(R.id.layout_loading);

		waitingImage = loadingLayout.findViewById(R.id.img_waiting);
		
		animationLayout = (ViewGroup)findViewById(R.id.layout_animation);
		
		waitingImage.startAnimation(loadingAnimation);
		
		noNetworkLayout = findViewById(R.id.layout_no_network);
		noNetworkTip = noNetworkLayout.findViewById(R.id.layout_tip);


		initViews();
		
		adImage = (ImageView) findViewById(R.id.img_ad);
		
		backButton = (ImageView) findViewById(R.id.bt_back);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
		new BannerAdTask(context, adImage, "7", true).execute();
		
		View bt_refresh = noNetworkLayout.findViewById(R.id.bt_refresh);
		bt_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noNetworkTip.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.VISIBLE);
				waitingImage.startAnimation(loadingAnimation);
				
				if(NetworkUtil.dataConnected(CosersActivity.this.context)){
					if(loadingTask != null){
						loadingTask.cancel(true);
					}
					currentPage = 1;
					// Type 1 replaces the items already shown once page 1 has arrived.
					loadingTask = new LoadCosersTask(1, pageSize, 1);
					loadingTask.execute();
				}else{
					// Without a connection the spinner stays for one second before the tip comes
					// back, so the retry is visibly attempted.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							noNetworkTip.setVisibility(View.VISIBLE);
							loadingLayout.setVisibility(View.GONE);
							
						}
					}, 1000);
					
				}
				
			}
		});
	}
	
	private void initViews(){
		pullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pullRefreshScrollView);
		waterFallView = (WaterFallScrollView) pullRefreshScrollView.findViewById(R.id.waterfall_rec);
		footerLoading = pullRefreshScrollView.findViewById(R.id.layout_footer_loading);
		footerLoading.setVisibility(View.GONE);
		pullRefreshScrollView.setScrollingStateListener(new PullToRefreshScrollView.ScrollingStateListener() {

			@Override
			public void onScrollStop() {
				waterFallView.loadVisibleImage();
			}

			@Override
			public void onBottom() {
				if(!loading){
					// More pages load only while pages remain; with totalPages still 0 this is
					// false, and the else branch stays silent too.
					if(currentPage < totalPages){
						if(!loading){
							currentPage ++;
							// loading is set here, before the task runs, so repeated bottom
							// callbacks during the fetch are ignored.
							loading = true;
							if(loadingTask != null){
								loadingTask.cancel(true);
							}
							loadingTask = new LoadCosersTask(currentPage, pageSize, 2);
							loadingTask.execute();
							footerLoading.setVisibility(View.VISIBLE);
						}
					}else{
						if(totalPages>0){
							footerLoading.setVisibility(View.GONE);
							ToastUtil.makeText(context, "已经是最后一页了", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		waterFallView.init(2, 4, 4);
		
		// The first load uses type 2, so it appends to the empty list and skips
		// onHeaderRefreshComplete, as no header refresh is in progress.
		loadingTask = new LoadCosersTask(1, pageSize, 2);
		loadingTask.execute();
		
		pullRefreshScrollView.setOnHeaderRefreshListener(new PullToRefreshScrollView.OnHeaderRefreshListener() {

			@Override
			public void onHeaderRefresh(PullToRefreshScrollView view) {
				// Ignored while a page load is running; otherwise page 1 is fetched with type 1,
				// so the current items are replaced.
				if(!loading){
					currentPage = 1;
					if(loadingTask != null){
						loadingTask.cancel(true);
					}
					loadingTask = new LoadCosersTask(currentPage, pageSize, 1);
					loadingTask.execute();
				}
			}
				
		});
	}

	/**
	 * 点赞coser
	 * @param coser
	 * @param bt_love
	 * @param txt_count
	 */
	public void love_coser(CoserInfo coser, ImageView bt_love, TextView txt_count){
		StatService.onEvent(context, "count_of_praise", coser.getName(), 1);

		new CoserLoveTask(context, coser, bt_love, txt_count).execute();
	}

	/**
	 * 加载一页coser；type为1时表示下拉刷新，会先清空已有数据
	 */
	class LoadCosersTask extends AsyncTask<String, Object, ArrayList<CoserInfo>> {
		private int page;
		private int limit;
		/**
		 * Any value other than 1 appends the page to the items already shown.
		 */
		private int type;

		public LoadCosersTask(int page, int limit, int type) {
			super();
			this.page = page;
			this.limit = limit;
			this.type = type;
		}

		@Override
		protected ArrayList<CoserInfo> doInBackground(String... url) {
			// Stays null, which makes onPostExecute show the no-network layout, when there is no
			// connection, the response is null, or an exception is thrown before the list is
			// created. An exception inside the loop returns the entries parsed so far.
			ArrayList<CoserInfo> cosers = null;

			try {
				if (NetworkUtil.dataConnected(context)) {
					loading = true;
					JSONObject json = NetworkUtil.getJsonObject(AppConstants2.COSER_LIST_API_URL+"page="+page+"&limit="+limit+"&uid=" + DongManApplication.deviceId, null, 100000);
					if (json != null) {
						JSONArray json_arr = json.getJSONArray("list");
						cosers = new ArrayList<CoserInfo>();

						int json_length = json_arr.length();
						Random rdm = new Random();
						for (int i = 0; i < json_length; i++) {
							CoserInfo coser = new CoserInfo();
							JSONObject obj = json_arr.getJSONObject(i);
							coser.setId(obj.getString("id"));
							coser.setName(obj.getString("name"));
							coser.setImg_url(obj.getString("pic"));
							coser.setCount_praise(obj.getInt("num"));
							coser.setCount_comment(obj.getInt("comment_num"));
							coser.setPraised(obj.getBoolean("praise"));
							coser.setDesc(obj.getString("desc"));
							// A missing picture size gets a random value from 200 to 599, so the
							// item still gets a height from an aspect ratio.
							coser.setImg_height(obj.has("pic_height")?obj.getInt("pic_height"):(rdm.nextInt(400) + 200));
							coser.setImg_width(obj
									.has("pic_width")?obj.getInt("pic_width"):(rdm.nextInt(400) + 200));
							cosers.add(coser);
						}

						// Only page 1 sets the totals used for paging; later pages leave
						// totalCount and totalPages as they were.
						if (page == 1) {
							totalCount = json.getInt("count");
							// For example, a count of 33 gives (32 / 16) + 1 = 3 pages, and a
							// count of 0 gives 1.
							totalPages = ((totalCount - 1) / pageSize) + 1;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return cosers;
		}

		@Override
		protected void onPostExecute(ArrayList<CoserInfo> result) {
			// Cleared on success and failure alike, so the next bottom or refresh request can run.
			loading = false;
			loadingAnimation.cancel();
			loadingLayout.setVisibility(View.GONE);
			
			if (result != null) {

				if (type == 1) {
					cosers.clear();
					waterFallView.clearItems();
				}

				// Index of the first new item: 16 when page 2 is appended after 16 entries, or 0
				// after a refresh has cleared the list.
				int first_load = cosers.size();
				
				cosers.addAll(result);

				for (CoserInfo coser : result) {
 
					View item = LayoutInflater.from(CosersActivity.this)
							.inflate(R.layout.item_coser_waterfall, null);
					ImageView item_img = (ImageView) item
							.findViewById(R.id.item_img);
					TextView item_title = (TextView) item
							.findViewById(R.id.item_title);
					TextView item_count = (TextView) item
							.findViewById(R.id.item_count);
					ImageView item_love = (ImageView) item
							.findViewById(R.id.item_love);
 
					item_love.setOnClickListener(loveClickListener);
					int width = waterFallView.getItemWidth();
					// Keeps the picture's aspect ratio at column width: a 400×600 picture in a
					// 300-pixel column gets 300×600/400 = 450 pixels, with integer division
					// rounding down.
					int height = coser.getImg_height() * width / coser.getImg_width();

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
					item_img.setLayoutParams(params);
					item_img.setImageResource(R.drawable.item_default);

					item_count.setText(coser.getCount_praise()+ "");
					item_love.setTag(item_count);
					item_count.setTag(coser);
					item_title.setText(coser.getName());

					// Consuming touches on the title strip keeps a tap there from opening the
					// entry.
					item.findViewById(R.id.layout_title).setOnTouchListener(touchListener);
					// The entry, computed height, image view, picture URL and a not-yet-loaded
					// flag travel with the view into the waterfall as tags.
					item.setTag(R.id.itemObj, coser);
					
					item.setOnClickListener(itemClickListener);
					item.setTag(R.id.itemHeight, height);
					item.setTag(R.id.imageView, item_img);
					item.setTag(R.id.imgUrl, coser.getImg_url());
					item.setTag(R.id.is_img_loaded, false);
					waterFallView.addItem(item);
				}
				// Requests pictures for the new items only, starting at first_load, for example
				// indices 16 to 22 after page 2.
				waterFallView.loadImage(first_load, first_load+6);
				if(type == 1){
					pullRefreshScrollView.onHeaderRefreshComplete();
				}
				footerLoading.setVisibility(View.INVISIBLE);
				pullRefreshScrollView.setVisibility(View.VISIBLE);
				noNetworkLayout.setVisibility(View.GONE);
				
			} else {

				if(type == 1){
					pullRefreshScrollView.onHeaderRefreshComplete();
				}
				// A failed load of any page hides the whole list and shows the no-network layout,
				// whose retry button reloads from page 1.
				pullRefreshScrollView.setVisibility(View.GONE);

				noNetworkLayout.setVisibility(View.VISIBLE);

			}

		}
	}

	/**
	 * Matches by id and returns the first hit; an entry that is not found gives 0, so the first
	 * entry opens instead.
	 */
	private int indexOfCoser(CoserInfo coser){
		for (int i=0; i< cosers.size(); i++){
			if (coser.getId().equals(cosers.get(i).getId())){
				return i;
			}
		}
		return 0;
	}
	
	private void clearCoserCache(){
		
		if(FileUtil.isFileExisted("/DongMan/tempFile/coserCache/")){
			String path_cache = FileUtil.getDefaultLocalDir("/DongMan/tempFile/coserCache/");
			File dir_cache = new File(path_cache);
			FileUtil.deleteDir(dir_cache);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clearCoserCache();
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the result never
		// touches views of the destroyed activity.
		if(loadingTask != null){
			Log.i("test", "loadingTask.cancel");
			loadingTask.cancel(true);
		}
	}

	
	// 拦截标题栏的触摸事件
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	public void anmi_float(View v){

		// Starts the "+1" above the button's top edge, horizontally centred on it; for a 40×40
		// button at screen (100, 800) with 30dp as 90px, the start is (120, 670) and the end is
		// (120, 370).
		int top_height = DisplayUtil.dip2px(context, 30);
		int[] from_location = new int[2];
		v.getLocationOnScreen(from_location);
		int from_x = from_location[0] + v.getWidth()/2;
		int from_y = from_location[1] - v.getHeight() - top_height;
		int to_x = from_x;
		int to_y = from_y - 300;
		AnimationSet animationSet = new AnimationSet(true);
		// The translate values are deltas from where the new "+1" view sits in animationLayout, so
		// screen coordinates place it relative to that view's own position.
		TranslateAnimation translateAnimation = new TranslateAnimation(from_x,
				to_x, from_y, to_y);
		//渐变
		Animation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
		//缩放
		Animation scaleAnimation = new ScaleAnimation(1.0f, 5.0f,
				1.0f, 5.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(translateAnimation);
		animationSet.setDuration(1500);
		// Keeps the faded, scaled end state until the view is removed, so it does not snap back
		// for a frame.
		animationSet.setFillAfter(true);


		final TextView img_flying = new TextView(this);
		img_flying.setTextColor(Color.parseColor("#FFA859"));
		img_flying.setText("+1");
		animationLayout.addView(img_flying);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Posting the removal runs it after the animation callback returns, instead of
				// changing the layout's children from inside that callback.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						animationLayout.removeView(img_flying);
					}
				});
			}
		});


		img_flying.startAnimation(animationSet);
	}

	public void onResume() {
		super.onResume();
	}
}
