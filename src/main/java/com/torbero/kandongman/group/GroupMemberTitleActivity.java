/*
 * Shows the five group level titles, highlights the user's current level with a level-specific
 * colour and a 20sp size, and shows the user's score. Deputies also get a settings row. State
 * comes from intent extras on first launch or from the saved bundle after recreation. onCreate
 * then runs initViews, bindClickListeners and renderState in that order, since the later steps use
 * the views found first. Tapping the score opens LevelRuleActivity, and tapping settings opens
 * SetLevelTitleActivity with the current titles and group id.
 */
package com.torbero.kandongman.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 团成员称号提示系统
 */
public class GroupMemberTitleActivity extends BaseActivity implements View.OnClickListener {

	private List<TextView> levelViews;// 等级称号列表

	private ImageView backButton;// 返回按钮
	private LinearLayout settingLayout;// 设置
	private TextView titleView;// 标题
	private TextView scoreView;// 个人积分

	private Activity activity;
	private Intent intent;

	private boolean isDeputy;// 是否是副团长
	private String userScore = "";// 个人积分
	private String userGroupLevel = "";// 用户等级
	private String ourGroupId = "";// 设置等级称号用
	/**
	 * Both arrays are read from the same "level_tips" extra, and index i of levelTips fills title
	 * view i.
	 */
	private String[] levelTips, initialLevelTips;// 等级称号
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupmembertitle);
		activity = this;
		intent = getIntent();

		if (savedInstanceState == null) {
			isDeputy = intent.getBooleanExtra("is_deputy", false);
			userScore = intent.getStringExtra("user_score");
			initialLevelTips = intent.getStringArrayExtra("level_tips");
			// The "level_tips" extra must be present, since its length is read here before any
			// null check; the array allocated here is then replaced by the extra's array on the
			// next line.
			levelTips = new String[initialLevelTips.length];
			levelTips = intent.getStringArrayExtra("level_tips");
			ourGroupId = intent.getStringExtra("our_group_id");
			userGroupLevel = intent.getStringExtra("user_group_level");
		} else {
			isDeputy = savedInstanceState.getBoolean("is_deputy", false);
			userScore = savedInstanceState.getString("user_score");
			initialLevelTips = savedInstanceState.getStringArray("level_tips");
			levelTips = new String[initialLevelTips.length];
			levelTips = savedInstanceState.getStringArray("level_tips");
			ourGroupId = savedInstanceState.getString("our_group_id");
			userGroupLevel = savedInstanceState.getString("user_group_level");
		}
		
		initViews();			// 初始化控件对象
		bindClickListeners();	// 绑定点击监听器
		renderState();			// 显示控件状态属性
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_deputy", isDeputy);
		outState.putString("user_score", userScore);
		outState.putStringArray("level_tips", initialLevelTips);
		outState.putStringArray("level_tips", levelTips);
		outState.putString("our_group_id", ourGroupId);
		outState.putString("user_group_level", userGroupLevel);
	}

	/**
	 * 初始化控件对象
	 */
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.iv_groupmembertitle_back);
		titleView = (TextView) findViewById(R.id.tv_groupmembertitle_title);
		
		// Views are added in level order, so list index 0 to 4 matches level 0 to 4; levelTips
		// therefore may hold at most five entries.
		levelViews = new ArrayList<TextView>();
		levelViews.add((TextView) findViewById(R.id.tips_lv1_title));
		levelViews.add((TextView) findViewById(R.id.tips_lv2_title));
		levelViews.add((TextView) findViewById(R.id.tips_lv3_title));
		levelViews.add((TextView) findViewById(R.id.tips_lv4_title));
		levelViews.add((TextView) findViewById(R.id.tips_lv5_title));
		
		scoreView = (TextView) findViewById(R.id.group_tips_score);
		settingLayout = (LinearLayout) findViewById(R.id.ll_group_tips_setting);
	}

	/**
	 * 绑定点击监听器
	 */
	private void bindClickListeners() {
		backButton.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
		scoreView.setOnClickListener(this);
	}

	/**
	 * 显示控件状态属性
	 */
	private void renderState() {
		// Only deputies see the settings row; for others the layout's own visibility applies.
		if (isDeputy) {
			settingLayout.setVisibility(View.VISIBLE);
		}

		scoreView.setText(userScore);
		
		if(levelTips != null){
			for (int i = 0; i < levelTips.length; i++) {
				levelViews.get(i).setText(levelTips[i]);
			}
			
			// userGroupLevel must be integer text, or parseInt throws; for example, "2" colours
			// the third title with group_tips_lv3 and enlarges it.
			int level = Integer.parseInt(userGroupLevel);
			// Each branch checks the level against levelTips' length, so a level without a
			// matching title is left unhighlighted.
			if (0 == level) {
				if (level >= 0 && level < levelTips.length)
					levelViews.get(level).setTextColor(
							getResources().getColor(R.color.group_tips_lv1));
			}
			else if (1 == level) {
				if (level >= 0 && level < levelTips.length)
					levelViews.get(level).setTextColor(
							getResources().getColor(R.color.group_tips_lv2));
			}
			else if (2 == level) {
				if (level >= 0 && level < levelTips.length)
					levelViews.get(level).setTextColor(
							getResources().getColor(R.color.group_tips_lv3));
			}
			else if (3 == level) {
				if (level >= 0 && level < levelTips.length)
					levelViews.get(level).setTextColor(
							getResources().getColor(R.color.group_tips_lv4));
			}
			else if (4 == level) {
				if (level >= 0 && level < levelTips.length)
					levelViews.get(level).setTextColor(
							getResources().getColor(R.color.group_tips_lv5));
			}
			
			// Any level within the title range is enlarged to 20sp, including levels outside 0 to
			// 4 that received no colour.
			if (level >= 0 && level < levelTips.length)
				levelViews.get(level).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
		}
		
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();

		switch (v.getId()) {
		case R.id.iv_groupmembertitle_back:
			finish();
			break;

		case R.id.group_tips_score:
			intent.setClass(activity, LevelRuleActivity.class);
			// The score is passed under the key "user_group_level".
			intent.putExtra("user_group_level", userScore);
			startActivity(intent);
			break;
			
		case R.id.ll_group_tips_setting:
			intent.setClass(activity, SetLevelTitleActivity.class);
			// Sends the current titles and group id; the screen is started without waiting for a
			// result, so this one does not refresh afterwards.
			intent.putExtra("level_tips", levelTips);
			intent.putExtra("our_group_id", ourGroupId);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
