/*
 * Builds a weekly update schedule: one titled grid of series per weekday, stacked in a scroll view
 * that scrolls to today's section. A background task fetches the schedule JSON when a connection
 * exists and writes it to a local cache file. When the fetch fails or there is no connection, it
 * reads that cache instead. A null result shows the no-network layout, whose refresh button
 * restarts the task or, still offline, shows the tip again after a second. Tapping a series opens
 * its detail screen.
 */
package com.torbero.kandongman;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.torbero.entity.Cartoon;
import com.torbero.kandongman.adapter.SeriesUpdateAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants2;
import unnamed.FileUtil;
import unnamed.NetworkUtil;

public class VideoTimeline extends BaseActivity {
	private Context context;
	private ScrollView scrollView;
	private ViewGroup container;
	/**
	 * Stays 0 until the layout listener finds today's section; once set, the listener stops
	 * recomputing it and renderSeries reuses it after a reload.
	 */
	private int scrollOffset;
	private SeriesLoadTask loadTask;

	private Animation loadingAnimation;
	private View loadingImage, loadingLayout, noNetworkLayout;
	private ImageView backButton;
	private View tipLayout;
	/**
	 * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one (SUNDAY is 1).
	 */
	private String[] weekdayNames = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_new_series);
		this.context = this;
		loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_loading);
		loadingLayout = findViewById(R.id.layout_loading);
		loadingImage = loadingLayout.findViewById(R.id.img_waiting);
		scrollView = (ScrollView)findViewById(R.id.scroll_view);
		container = (ViewGroup)findViewById(R.id.layout_list_new);
		backButton = (ImageView)findViewById(R.id.bt_back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ViewTreeObserver vto = container.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Global layout fires on every layout pass; the zero check limits the scroll
				// calculation to the first pass where today's section exists. Example: on
				// Wednesday DAY_OF_WEEK is 4, so child 7 - 4 = 3 is targeted, scrolling to 20 px
				// above its top.
				if (scrollOffset==0) {
					int w = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
					// sections are added from Saturday back to Sunday, so today's is child 7 - DAY_OF_WEEK
					int reverse_w = 7- w;
					View v = container.getChildAt(reverse_w);
					if (v!=null && w>0) {
						scrollOffset = v.getTop()-20;
						scrollView.smoothScrollTo(0, scrollOffset);
						Log.i("test", "scroll:"+w+","+scrollOffset);
					}
				}
			}
		});
		loadingImage.startAnimation(loadingAnimation);
		noNetworkLayout = findViewById(R.id.layout_no_network);
		// Same cancel-then-replace pattern the retry button uses, so at most one load task is
		// referenced at a time.
		if (loadTask!=null) {
			loadTask.cancel(true);
		}
		loadTask = new SeriesLoadTask();
		loadTask.execute();

		View bt_refresh = noNetworkLayout.findViewById(R.id.bt_refresh);
		bt_refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tipLayout = noNetworkLayout.findViewById(R.id.layout_tip);
				tipLayout.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.VISIBLE);
				loadingImage.startAnimation(loadingAnimation);
				// When offline the spinner stays up for one second before the tip returns, so the
				// tap still shows feedback.
				if (NetworkUtil.dataConnected(context)) {
					if (loadTask!=null) {
						loadTask.cancel(true);
					}
					loadTask = new SeriesLoadTask();
					loadTask.execute();
				}else {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							tipLayout.setVisibility(View.VISIBLE);
							loadingLayout.setVisibility(View.GONE);
						}

					}, 1000);
				}
			}
		});
	}

	/**
	 * Takes no real parameters; returns the schedule JSON text, or null when neither the network
	 * nor the cache supplied it.
	 */
	private class SeriesLoadTask extends AsyncTask<String, Integer, String>{
		String dir_offline = null;
		private File cacheFile = null;
		private String jsonContent = null;

		@Override
		protected String doInBackground(String... params) {

			String s = null;
			// When no local directory is available, cacheFile stays null and both writing and
			// reading the cache are skipped.
			dir_offline = FileUtil.getDefaultLocalDir("/DongMan/offlineData/");
			if(dir_offline!=null){
				cacheFile = new File(dir_offline +"animation_zhuifan.json");
			}
			try{
				if(NetworkUtil.dataConnected(context)){
					// A successful fetch overwrites the cached copy, so the cache holds the last
					// good response.
					jsonContent = NetworkUtil.getHttpString(AppConstants2.UPDATE_TIME_API_URL, null, 10000);
					if(jsonContent != null && cacheFile != null){
						FileUtil.saveStringToLocal(jsonContent, cacheFile);
					}
				}
				// Falls back to the cached copy when offline or when the fetch returned nothing.
				if(jsonContent == null && cacheFile != null && cacheFile.exists()){
					jsonContent = FileUtil.getLocalString(cacheFile) ;
				}
				s = jsonContent;
			}catch (Exception e){
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String s) {
			renderSeries(s);
		}
		protected void renderSeries(String str_json) {
			try {
				if(str_json != null) {
					// Old sections are removed first so a retry does not append a second set.
					container.removeAllViews();
					JSONArray json_group = new JSONArray(str_json);
					int json_length = json_group.length();
					// Walks the groups from last to first, so group 6 (Saturday) becomes child 0;
					// this reversal is what the scroll calculation above relies on. Each group
					// index i is also its weekday index.
					for (int i = json_length - 1; i >= 0; i --) {
						JSONArray list_new = json_group.getJSONArray(i);
						ArrayList<Cartoon> newSeriesList = new ArrayList<Cartoon>();
						int list_length = list_new.length();
						for (int j = 0; j < list_length; j ++) {
							JSONObject json_series = list_new.getJSONObject(j);
							Cartoon series = new Cartoon();
							// A missing or mistyped field throws, which skips the remaining groups
							// and the visibility changes below through the catch.
							series.setVideo_id(json_series.getString("video_id"));
							series.setName(json_series.getString("name"));
							series.setCur_num(json_series.getInt("cur_num"));
							series.setCover(json_series.getString("cover"));
							series.setUpdated(json_series.getBoolean("is_update"));
							series.setUpdateTime(json_series.getString("time"));
							newSeriesList.add(series);
						}
						addWeekdaySection(i, newSeriesList);
					}
					// After a reload the remembered offset is applied again, since the layout
					// listener no longer scrolls once scrollOffset is set.
					if (scrollOffset>0) {
						scrollView.smoothScrollTo(0, scrollOffset);
					}
					scrollView.setVisibility(View.VISIBLE);
					noNetworkLayout.setVisibility(View.GONE);
					loadingLayout.setVisibility(View.GONE);
				}else {
					loadingLayout.setVisibility(View.GONE);
					noNetworkLayout.setVisibility(View.VISIBLE);
					noNetworkLayout.findViewById(R.id.layout_tip).setVisibility(View.VISIBLE);
					scrollView.setVisibility(View.GONE);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void addWeekdaySection(int index, ArrayList<Cartoon> list_new) {
		// Converted to a 0-based weekday so it can be compared with the group index, to highlight
		// today's title.
		int w = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) -1;
		// Groups outside 0 to 6 are silently dropped.
		if (index<0 || index>6) {
			return;
		}
		View view_item = LayoutInflater.from(context).inflate(R.layout.item_time_list2, null);
		TextView title = (TextView)view_item.findViewById(R.id.txt_title);
		title.setText(weekdayNames[index]+"更新");
		if (w==index) {
			title.setTextColor(getResources().getColor(R.color.navigation_bg));
		}
		GridView gridView = (GridView)view_item.findViewById(R.id.list_data);
		SeriesUpdateAdapter adapter = new SeriesUpdateAdapter(this);
		gridView.setAdapter(adapter);
		adapter.setData(list_new);
		// Each grid gets a listener bound to its own adapter, so a click position resolves within
		// that weekday's list.
		gridView.setOnItemClickListener(new SeriesItemClickListener(adapter));
		container.addView(view_item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private class SeriesItemClickListener implements OnItemClickListener{

		private SeriesUpdateAdapter adapter;

		private SeriesItemClickListener(SeriesUpdateAdapter adapter){
			this.adapter = adapter;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			// The position indexes only the clicked section's data, not the whole schedule.
			Cartoon serie =  adapter.getData().get(position);
			// Records a named analytics event with the series name and a count of 1.
			StatService.onEvent(context, "item_anim_zhuifan", serie.getName(), 1);
			Intent intent = new Intent();
			intent.putExtra("id",serie.getVideo_id());
			intent.putExtra("video_name",serie.getName());
			intent.setClass(context, VideoDetailActivity.class);
			context.startActivity(intent);
		}
	}
}
