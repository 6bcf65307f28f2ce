/*
 * Shows the detail page of one ranking list, fetched from the server by the "id" extra. onCreate
 * starts RankLoadTask only when a data connection exists, and keeps the scroll view hidden under a
 * loading dialog until then. The task fills the shared seriesList off the main thread.
 * onRankLoaded then reveals the page and calls setRank, which puts item 0 in a large cover block
 * and the rest in a grid. The "position" extra picks one of four flag and grid-decoration sets.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbero.entity.Cartoon;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import unnamed.RankGridAdapter;
import unnamed.DisplayUtil;

public class RankDetailActivity extends BaseActivity{

	/**
	 * Held so the anonymous listeners can reach the activity without the qualified this.
	 */
	private Activity activity;
    /**
     * Filled by the background task; index 0 is the headline entry and indexes 1 and up back the
     * grid.
     */
    private List<Cartoon> seriesList;
	private int position;
	private String rankId;
	
	
	/**
	 * Indexed with position % 4, so position 5 uses the second flag.
	 */
	private int[] rankFlags = new int[]{
			R.drawable.rank_1,R.drawable.rank_2,R.drawable.rank_3,R.drawable.rank_4
	};
	/**
	 * One row of three decoration images per flag, chosen by the same position % 4 and passed to
	 * the grid adapter.
	 */
	private int[][] rankGridImages = new int[][]{
			new int[]{R.drawable.rank_1_1,R.drawable.rank_1_2,R.drawable.rank_1_3},		
			new int[]{R.drawable.rank_2_1,R.drawable.rank_2_2,R.drawable.rank_2_3},		
			new int[]{R.drawable.rank_3_1,R.drawable.rank_3_2,R.drawable.rank_3_3},		
			new int[]{R.drawable.rank_4_1,R.drawable.rank_4_2,R.drawable.rank_4_3},		
	};
	
	
	private ImageView backButton;
	private RankGridAdapter gridAdapter;
	private ScrollView mainScroll;
	private LoadingDialog loadingDialog;
	
	private ImageLoader imageLoader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		imageLoader = ImageLoader.getInstance();
		setContentView(R.layout.activity_anim_rank_detail);
		position = getIntent().getIntExtra("position", 0);
		rankId = getIntent().getStringExtra("id");
		initView();
		// Stays hidden when offline, because no load is started below.
		mainScroll.setVisibility(View.GONE);
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		
		
		if(NetworkUtil.dataConnected(this)){
			loadingDialog.show();
			new RankLoadTask().execute(new String[0]);
		}
	}

	public void initView() {
		backButton = (ImageView) findViewById(R.id.bt_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
				
			}
		});
		mainScroll = (ScrollView)findViewById(R.id.average_scroll_mainScroll);
		ViewTreeObserver vto = mainScroll.getViewTreeObserver();
		// Scrolls back to the top after every layout pass, for example once setRank fills the
		// grid, so the page opens at the cover.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mainScroll.scrollTo(0, 0);
			}
		});
	}

	/**
	 * Only called from onRankLoaded after seriesList is known to hold at least one entry, so
	 * get(0) and subList(1, size) have valid bounds.
	 */
	public void setRank(){
		TextView type_name = (TextView)findViewById(R.id.rank_type);
		String  title = getIntent().getStringExtra("title");
		type_name.setText(title);
		TextView rank_title = (TextView)findViewById(R.id.rank_title);
		TextView rank_update = (TextView)findViewById(R.id.rank_update);
		TextView rank_score = (TextView)findViewById(R.id.rank_score);
		
		ImageView rank_flag = (ImageView)findViewById(R.id.rank_flag);
		rank_flag.setImageResource(rankFlags[position%4]);
		
		GridView rank_grid = (GridView)findViewById(R.id.rank_gridView);
		ImageView rank_cover = (ImageView)findViewById(R.id.rank_cover);
		
		//设定宽高
		android.view.ViewGroup.LayoutParams params = rank_cover.getLayoutParams();
		// Keeps the cover at a 445:308 ratio of a 445/680 share of screen width; a 1080-pixel
		// screen gives 1080*445/680 = 706 wide and 706*308/445 = 488 high, using integer division.
		params.width = (DisplayUtil.getScreenWidth(activity)*445)/680;
		params.height = (params.width*308)/445;
		rank_cover.setLayoutParams(params);
		
		imageLoader.displayImage(seriesList.get(0).getCover(),rank_cover);
		rank_cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, VideoDetailActivity.class);
				intent.putExtra("id", seriesList.get(0).getCartoon_id());
				activity.startActivity(intent);
			}
		});
		rank_title.setText(seriesList.get(0).getName());
		rank_update.setText("至"+seriesList.get(0).getCur_num()+"集");
		rank_score.setText(seriesList.get(0).getScore()+"分");
		
		// The grid gets every entry after the first; with a single entry the sublist is empty.
		gridAdapter = new RankGridAdapter(activity,seriesList.subList(1, seriesList.size()),rankGridImages[position%4]);
		rank_grid.setAdapter(gridAdapter);
		rank_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent intent = new Intent();
				intent.setClass(activity, VideoDetailActivity.class);
				// Grid position 0 is seriesList item 1, hence the +1.
				intent.putExtra("id",seriesList.get(position+1).getCartoon_id());
				activity.startActivity(intent);
			}
		});
		
	}
	
	
	
	class RankLoadTask extends AsyncTask<Object,Object,Object>{

		@Override
		protected Object doInBackground(Object... params) {
			// The String[] cast matches the empty String array passed to execute in onCreate.
			return loadRank((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onRankLoaded((Boolean)result);
		}
		
		protected Boolean loadRank(String... args){
			try{
				String str_json = null;
				// A fresh list replaces any earlier one, so the result holds only this response.
				seriesList = new ArrayList<Cartoon>();
				if(NetworkUtil.dataConnected(activity)){
					// Passes 5000 as the last argument to NetworkUtil.getHttpString.
					str_json = NetworkUtil.getHttpString(AppConstants2.RANK_DETAIL_API_URL+rankId, null, 5000);
				}

				// With no connection or a null body the list stays empty and the method still
				// returns true.
				if(str_json!=null){
					JSONArray json_array = new JSONArray(str_json);
					if (json_array != null) {
						for (int i = 0; i < json_array.length(); i++) {
							JSONObject json_series = json_array.getJSONObject(i);	
							
							Cartoon series = new Cartoon();	
							series.setCartoon_id(json_series.getString("video_id"));
							series.setName(json_series.getString("name"));
							series.setCover(json_series.getString("cover"));
							series.setScore(json_series.getString("score"));
							series.setCur_num(json_series.getInt("cur_num"));
							seriesList.add(series);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		/**
		 * Ignores the returned flag and decides only on whether the list has entries, so a partly
		 * parsed list is still shown.
		 */
		protected void onRankLoaded(Boolean re){
			if(seriesList!=null&&seriesList.size()>0){
				mainScroll.setVisibility(View.VISIBLE);
				setRank();
			}
			// Dismissed in every case, including an empty result where the page stays hidden.
			loadingDialog.dismiss();
		}
	}
}
