/*
 * Shows the group's five level titles and the user's score, all taken from the launching Intent,
 * and highlights the user's own level with a level color at 20sp. onCreate binds the views, then
 * the listeners, then fills in the data, since each step uses the fields set by the one before. A
 * single onClick dispatches by view id: back finishes, the settings row opens
 * SetLevelTitleActivity with the tips and group id, and the score opens LevelRuleActivity.
 */
package com.torbero.chat.activity.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;

public class GroupMemberTitleActivity extends BaseActivity implements OnClickListener {
    private ImageView backButton;
    private TextView titleView,level5Tip,level4Tip,level3Tip,level2Tip,level1Tip,scoreView;
    private Intent intent;
    private LinearLayout settingLayout;
    /**
     * Index 0 to 4 hold the labels for levels 1 to 5.
     */
    private String[] levelTips;
    private String ourGroupId = "";
    private String userScore = "";
    /**
     * Used as the Context for the Intents started in onClick.
     */
    private Activity activity;
    private String userGroupLevel;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupmembertitle);
        activity = this;
        intent = getIntent();
        bindViews();
        bindListeners();
        initData();
    }
	
	private void bindViews() {
		backButton = (ImageView)findViewById(R.id.iv_groupmembertitle_back);
		titleView=(TextView)findViewById(R.id.tv_groupmembertitle_title);
		level5Tip = (TextView)findViewById(R.id.tips_lv5_title);
		level4Tip = (TextView)findViewById(R.id.tips_lv4_title);
		level3Tip = (TextView)findViewById(R.id.tips_lv3_title);
		level2Tip = (TextView)findViewById(R.id.tips_lv2_title);
		level1Tip = (TextView)findViewById(R.id.tips_lv1_title);
		scoreView = (TextView)findViewById(R.id.group_tips_score);
		settingLayout = (LinearLayout)findViewById(R.id.ll_group_tips_setting);
	}

	private void bindListeners() {
		backButton.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
		scoreView.setOnClickListener(this);
	}

	private void initData() {
		// The settings row is made visible only when "is_deputy" is true; otherwise it keeps the
		// visibility the layout gives it.
		if(intent.getBooleanExtra("is_deputy", false)) {
			settingLayout.setVisibility(View.VISIBLE);
		}
		userScore = intent.getStringExtra("user_score");
		scoreView.setText(userScore);
		// The "level_tips" extra must be non-null and hold at least five strings; null throws on
		// strings.length, and fewer than five throws when the labels are set below.
		String[] strings=intent.getStringArrayExtra("level_tips");
		levelTips = new String[strings.length];
		levelTips = intent.getStringArrayExtra("level_tips");
		ourGroupId = intent.getStringExtra("our_group_id");
		level1Tip.setText(levelTips[0]);
		level2Tip.setText(levelTips[1]);
		level3Tip.setText(levelTips[2]);
		level4Tip.setText(levelTips[3]);
		level5Tip.setText(levelTips[4]);
		userGroupLevel = intent.getStringExtra("user_group_level");
		// The constant is compared first, so a null or unknown level highlights nothing; for
		// example "3" recolors and enlarges only level3Tip.
		if("1".equals(userGroupLevel)){
			level1Tip.setTextColor(getResources().getColor(R.color.group_tips_lv1));
			level1Tip.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		}else if("2".equals(userGroupLevel)){
			level2Tip.setTextColor(getResources().getColor(R.color.group_tips_lv2));
			level2Tip.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		}else if("3".equals(userGroupLevel)){
			level3Tip.setTextColor(getResources().getColor(R.color.group_tips_lv3));
			level3Tip.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		}else if("4".equals(userGroupLevel)){
			level4Tip.setTextColor(getResources().getColor(R.color.group_tips_lv4));
			level4Tip.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		}else if("5".equals(userGroupLevel)){
			level5Tip.setTextColor(getResources().getColor(R.color.group_tips_lv5));
			level5Tip.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		}
	}

	@Override
	public void onClick(View v) {
		// A fresh Intent is built for each click, and each branch sets its own target class.
		Intent intent = new Intent();
		switch(v.getId()) {
		case R.id.iv_groupmembertitle_back:
			finish();
			break;
		case R.id.ll_group_tips_setting:
			intent.setClass(activity, SetLevelTitleActivity.class);
			intent.putExtra("level_tips", levelTips);
			intent.putExtra("our_group_id", ourGroupId);
			startActivity(intent);
			break;
		case R.id.group_tips_score:
			intent.setClass(activity, LevelRuleActivity.class);
			// LevelRuleActivity receives the score string under the "user_group_level" key.
			intent.putExtra("user_group_level", userScore);
			startActivity(intent);
			break;
		default:
		break;
		}
	}
	
}
