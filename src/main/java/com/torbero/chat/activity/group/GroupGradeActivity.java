/*
 * Shows a group's level screen: level image, label, and the days left to the next level with a
 * progress bar scaled to the screen width. It then fills four person and four admin count rows
 * from a background request. The group comes as a serialized intent extra; without it, only the
 * back button and the fetched rows work.
 */
package com.torbero.chat.activity.group;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.qualelio.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.ImageUtils;
import unnamed.NetworkUtils;
import unnamed.ScreenUtils;

public class GroupGradeActivity extends BaseActivity {
	private GroupEntity group;

	private ImageView gradeImage;
	private TextView gradeText;
	private View daysProgress;
	private TextView daysText;

	/**
	 * Row i of the grade response fills element i of each list, so the four views per list limit
	 * how many rows can show.
	 */
	private List<TextView> personViews;
	private List<TextView> adminViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_grade);
		group = (GroupEntity) getIntent().getSerializableExtra("group");

		gradeImage = (ImageView)findViewById(R.id.img_grade);
		gradeText = (TextView)findViewById(R.id.text_grade);
		daysText = (TextView)findViewById(R.id.text_days);
		daysProgress = findViewById(R.id.progress_days);

		personViews = new ArrayList<TextView>();
		personViews.add((TextView)findViewById(R.id.num1));
        personViews.add((TextView)findViewById(R.id.num2));
        personViews.add((TextView)findViewById(R.id.num3));
        personViews.add((TextView) findViewById(R.id.num4));

		adminViews = new ArrayList<TextView>();
		adminViews.add((TextView) findViewById(R.id.deputy1));
        adminViews.add((TextView) findViewById(R.id.deputy2));
        adminViews.add((TextView) findViewById(R.id.deputy3));
        adminViews.add((TextView) findViewById(R.id.deputy4));

		if(group != null) {
			// The level string must parse as an integer; it picks the image suffix, the label, the
			// next-level number and the bar color.
			int level = Integer.parseInt(group.getLevel());
			gradeImage.setImageResource(ImageUtils.getResIdByName(this,
					"group_rating_big_" + group.getLevel()));
			gradeText.setText(group.getLevel() + "级群 LV" + group.getLevel());
			// Level "4" is treated as the top: the days text is cleared and the percent forced to
			// 100, so the bar spans the full container.
			if(!"4".equals(group.getLevel())) {
				daysText.setText("还需要" + group.getLevel_day() + "天升级到 LV" + (level + 1));
			} else {
				daysText.setText("");
				group.setLevel_percent(100);
			}
			int screen_width = ScreenUtils.getScreenWidth(this);
			int container_width = screen_width - ScreenUtils.dip2px(this, 30) * 2;
			// The container is the screen width minus twice ScreenUtils.dip2px(this, 30).
			// Multiplying before dividing keeps integer precision: with a 900-pixel container, 40
			// percent gives 40 * 900 / 100 = 360, whereas dividing 40 by 100 first would give 0.
			daysProgress.getLayoutParams().width = group.getLevel_percent() * container_width / 100;

			int color_progress;
			switch(level) {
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
				// Unknown levels fall back to the level 1 gray.
				default:
					color_progress = Color.parseColor("#999999");
					break;
			}
			daysProgress.setBackgroundColor(color_progress);
		}

		findViewById(R.id.bt_back).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GroupGradeActivity.this.finish();
			}
		});

		/** 获取群等级*/
		new AsyncTask<Object, Object, JSONArray>() {
			@Override
			protected JSONArray doInBackground(Object... params) {
				// Any exception leaves the result null, and showGradeMembers then changes nothing.
				JSONArray array = null;
				try {
					// 请求获取群等级
					array = NetworkUtils.getJsonArray(ApiUrls.GROUP_GRADE, null, 5 * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return array;
			}

			@Override
			protected void onPostExecute(JSONArray result) {
				// 显示数据
				showGradeMembers(result);
			}

			private void showGradeMembers(JSONArray result) {
				if(result != null) {
					try {
						// A failure on any row, including a fifth row with no matching view, stops
						// the loop in the catch below, leaving earlier rows filled.
						for( int i=0; i<result.length(); i++) {
							JSONObject obj = result.getJSONObject(i);
							personViews.get(i).setText(obj.getString("person"));
							adminViews.get(i).setText(obj.getString("admin"));
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
    }
}
