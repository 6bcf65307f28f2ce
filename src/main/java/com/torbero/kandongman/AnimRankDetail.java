/*
 * Shows one ranking list built from the caller's "people_list", "type_name" and "position" extras.
 * The first Cartoon gets a large cover with its title, latest episode and score, and the rest fill
 * a grid through RankGridAdapter. Tapping the cover or a grid cell opens VideoDetailActivity with
 * that cartoon's id. The position, taken modulo 4, selects the flag image and the set of three
 * cover decorations. setRank requires the list to hold at least one entry.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.RankGridAdapter;
import unnamed.DisplayUtil;

public class AnimRankDetail extends BaseActivity {

	private Activity activity;
	private ImageView backButton;
	private int[] rankFlagIds = { R.drawable.rank_1, R.drawable.rank_2,R.drawable.rank_3, R.drawable.rank_4, };
	private int[][] rankCoverIds = { { R.drawable.rank_1_1, R.drawable.rank_1_2, R.drawable.rank_1_3 },
			{ R.drawable.rank_2_1, R.drawable.rank_2_2, R.drawable.rank_2_3 },
			{ R.drawable.rank_3_1, R.drawable.rank_3_2, R.drawable.rank_3_3 },
			{ R.drawable.rank_4_1, R.drawable.rank_4_2, R.drawable.rank_4_3 }, };
	private ImageLoader imageLoader;
	private List<Cartoon> peopleList;
	private RankGridAdapter rankAdapter;
	private ScrollView scrollView;
	
	private int position;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		imageLoader=ImageLoader.getInstance();
		setContentView(R.layout.activity_anim_rank_detail);
		position = getIntent().getIntExtra("position", 0);
		initView();
		peopleList = (ArrayList<Cartoon>) getIntent().getSerializableExtra("people_list");
		setRank();
	}
	
	public void initView(){
		backButton = (ImageView) findViewById(R.id.bt_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		
		scrollView = (ScrollView) findViewById(R.id.average_scroll_mainScroll);
		 ViewTreeObserver vto = scrollView.getViewTreeObserver();
		    // The listener is never removed, so every layout pass scrolls the page back to the
		    // top.
		    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
		        	scrollView.scrollTo(0, 0);
		        }
		    });
	}

	public void setRank() {
		TextView type_name = (TextView) findViewById(R.id.rank_type);
		String temp= getIntent().getStringExtra("type_name");
		type_name.setText(temp);
		TextView rank_title=(TextView)findViewById(R.id.rank_title);
		TextView rank_update=(TextView)findViewById(R.id.rank_update);
		TextView rank_score = (TextView)findViewById(R.id.rank_score);
		ImageView rank_flag=(ImageView)findViewById(R.id.rank_flag);
		// Position 5 gives 5 % 4 = 1 and so the second flag; a negative position would give a
		// negative index.
		rank_flag.setImageResource(rankFlagIds[position%4]);
		GridView rank_grid=(GridView)findViewById(R.id.rank_gridView);
		ImageView rank_cover=(ImageView) findViewById(R.id.rank_cover);
		
		ViewGroup.LayoutParams params = rank_cover.getLayoutParams();
		// The cover takes 445/680 of the screen width and keeps a 445:308 ratio; a 1080-pixel
		// screen gives 706 by 488 pixels.
		params.width = DisplayUtil.getScreenWidth(activity)*445/680;
		params.height = params.width * 308 / 445;
		rank_cover.setLayoutParams(params);
		imageLoader.displayImage(peopleList.get(0).getCover(), rank_cover);
		//点击封面进入动画详情
		rank_cover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(activity, VideoDetailActivity.class);
				intent.putExtra("id", peopleList.get(0).getCartoon_id());
				activity.startActivity(intent);
			}
		});
		
		rank_title.setText(peopleList.get(0).getName());
		rank_update.setText("至" + peopleList.get(0).getCur_num() + "集");
		rank_score.setText(peopleList.get(0).getScore() + "分");

		// The grid gets a view of the list from index 1, which is empty when only one cartoon
		// arrives.
		rankAdapter = new RankGridAdapter(activity, peopleList.subList(1, peopleList.size()), rankCoverIds[position % 4]);
		rank_grid.setAdapter(rankAdapter);
		rank_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				Intent intent=new Intent();
				intent.setClass(activity, VideoDetailActivity.class);
				// Grid index 0 is list entry 1, hence the +1; this parameter hides the field named
				// position.
				intent.putExtra("id", peopleList.get(position+1).getCartoon_id());
				activity.startActivity(intent);
			}
		});
	}
}
