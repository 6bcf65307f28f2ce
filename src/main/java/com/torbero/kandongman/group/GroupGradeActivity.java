/*
 * Shows a group's level, the days left to the next level and a progress bar whose width and color
 * depend on the level. All of these come from the GroupInfo passed in the launch intent or
 * restored from saved state. After the static views are filled, an AsyncTask fetches a list from
 * the group-level API off the main thread. It writes each entry's "person" and "admin" values into
 * two fixed columns of four text views. onSaveInstanceState stores the group under the same
 * "group" key that onCreate reads back.
 */
package com.torbero.kandongman.group;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torbero.entity.GroupInfo;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConstants2;
import unnamed.DisplayUtil;
import unnamed.NetworkUtil;

/**
 * 群等级展示页
 */
public class GroupGradeActivity extends BaseActivity {
	private TextView textGrade,textDays;
	private GroupInfo group;
	private View progressDays;
	private List<TextView> memberNameViews,deputyNameViews;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_grade);

		// A fresh launch reads the group from the intent. A recreated activity reads the copy
		// stored by onSaveInstanceState, which includes the level-4 percent change made below.
		if (savedInstanceState == null) {
			group = (GroupInfo)getIntent().getSerializableExtra("group");
		}
		else {
			group = (GroupInfo)savedInstanceState.getSerializable("group");
		}
		
		textGrade = (TextView)findViewById(R.id.text_grade);
		textDays = (TextView)findViewById(R.id.text_days);
		progressDays = findViewById(R.id.progress_days);
		memberNameViews = new ArrayList<TextView>();
		memberNameViews.add((TextView)findViewById(R.id.num1));
		memberNameViews.add((TextView)findViewById(R.id.num2));
		memberNameViews.add((TextView)findViewById(R.id.num3));
		memberNameViews.add((TextView)findViewById(R.id.num4));
		
		deputyNameViews = new ArrayList<TextView>();
		deputyNameViews.add((TextView)findViewById(R.id.deputy1));
		deputyNameViews.add((TextView)findViewById(R.id.deputy2));
		deputyNameViews.add((TextView)findViewById(R.id.deputy3));
		deputyNameViews.add((TextView)findViewById(R.id.deputy4));
		
		if(group != null) {
			int level = Integer.parseInt(group.getLevel());
			textGrade.setText(group.getLevel() + "级群 " + "LV" + group.getLevel());
			// Level "4" is treated as the top level: the next-level text is cleared and the
			// percent is forced to 100, so the bar spans the full container width.
			if (!"4".equals(group.getLevel())){
				textDays.setText("还需要" + group.getLevel_day() + "天升级到 " + "LV" + (level+1));
			} else {
				textDays.setText("");
				group.setLevel_percent(100);
			}

			int screen_width = DisplayUtil.getScreenWidth(this);
			// The bar's full width is the screen width minus a 30dp margin on each side. For
			// example, on a 1080px screen where dip2px returns 90px, the container is 900px and a
			// 40 percent level draws a 360px bar.
			int container_width = screen_width - DisplayUtil.dip2px(this,30.0F)*2;
			progressDays.getLayoutParams().width = group.getLevel_percent() * container_width/100;
			
			int color_progress = Color.parseColor("#999999");
			// Levels outside 1 to 4 keep the grey color set just above.
			switch (level) {
				case 1:
					color_progress = Color.parseColor("#999999");
					break;
				case 2:
					color_progress = Color.parseColor("#ffd200");
					break;
				case 3:
					color_progress = Color.parseColor("#ffaa00");
					break;
				case 4:
					color_progress = Color.parseColor("#ff7900");
					break;
			
			}
			progressDays.setBackgroundColor(color_progress);
		}
		
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		AsyncTask task = new AsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
				// Runs on a worker thread; onPostExecute then receives this return value on the
				// main thread.
				return fetchGradeMembers(params);
			}
			
			@Override
            protected void onPostExecute(Object result) {
				showGradeMembers((JSONArray)result);
            }
			
			protected JSONArray fetchGradeMembers (Object... params) {
				JSONArray array = null;
				String url = AppConstants2.GROUP_NUM_API_URL;
				try {
					array = NetworkUtil.getJsonArray(url, null, 5000);
				} catch (Exception e) {
					// Any failure yields null, which showGradeMembers ignores, so the rows keep
					// their layout text.
					e.printStackTrace();
				}
				return array;
			}
			
			protected void showGradeMembers(JSONArray result) {
				if (result != null){
					try {
						// Entry i fills row i of both columns. A JSON error stops filling at that
						// entry and is only logged.
						for (int i = 0;i < result.length();i++){
							JSONObject obj = result.getJSONObject(i);
							memberNameViews.get(i).setText(obj.getString("person"));
							deputyNameViews.get(i).setText(obj.getString("admin"));
						}
					} catch (Exception e) {e.printStackTrace();}
					
				}
			}
		};
        
        task.execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("group", group);
	}
}
