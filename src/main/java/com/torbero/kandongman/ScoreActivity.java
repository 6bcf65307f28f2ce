/*
 * Lets the user score one item, given by the "id" extra, on a five-face scale worth 2 to 10
 * points, with 10 selected at start. Each submitted score is kept in private preferences under
 * that id. On submit the server gets the difference from the stored score plus a flag saying
 * whether this is the first score. The stored value is updated only when VideoScoreTask reports
 * success through its Handler with what == 1.
 */
package com.torbero.kandongman;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.torbero.kandongman.views.LoadingDialog;
import unnamed.ToastUtil;

import unnamed.VideoScoreTask;

/**
 * 评分页面
 */
public class ScoreActivity extends BaseActivity{
	
	private SharedPreferences preferences;
	private View selectedView;
	private int selectedScore;
	
	private LoadingDialog loadingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score);
		final String id = getIntent().getStringExtra("id");
		
		preferences = getSharedPreferences("preferences_score", MODE_PRIVATE);
		
		selectedView = findViewById(R.id.selected5);
		selectedScore = 10;
		
		findViewById(R.id.bt_commit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A stored value of 0 is read as "never scored", since every selectable score is
				// at least 2.
				int last_score = preferences.getInt(id, 0);
				int flag_new = 1;
				
				if(last_score>0){//之前打过分
					flag_new = 0;
				}
				// Sends the change, not the raw score: a stored 6 rescored as 10 sends 4 with
				// flag_new 0, while a first score of 8 sends 8 with flag_new 1.
				int sore = selectedScore-last_score;
				
				loadingDialog = new LoadingDialog(ScoreActivity.this, R.style.loading_dialog);
				loadingDialog.show();
				new VideoScoreTask(id, flag_new, sore, new Handler(){
					@Override
					public void handleMessage(Message msg) {
						// On failure nothing is saved and the screen stays open so the user can
						// retry.
						if(msg.what==1){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt(id, selectedScore);
							editor.commit();
							ToastUtil.makeText(ScoreActivity.this, "打分成功", Toast.LENGTH_SHORT).show();//真正打上分数
							finish();
						}else{
							ToastUtil.makeText(ScoreActivity.this, "打分失败", Toast.LENGTH_SHORT).show();
						}
						loadingDialog.dismiss();
					};
				}).execute(new String[0]);
				
			}
		});
		
		// Returns true for every touch on layout_window, consuming it.
		findViewById(R.id.layout_window).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
			});
		
		findViewById(R.id.layout_body).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A click on layout_body closes the screen without submitting.
				finish();
			}
		});
	}
	
	/**
	 * 评分item被点击，变换选中边框项
	 */
	public void itemOnClick(View item){
		// Hides the previous highlight first, so exactly one face stays marked.
		selectedView.setVisibility(View.GONE);
		
		switch (item.getId()) {
		case R.id.face1:
			selectedView = findViewById(R.id.selected1);
			selectedScore = 2;
			break;
		case R.id.face2:
			selectedView = findViewById(R.id.selected2);
			selectedScore = 4;
			break;
		case R.id.face3:
			selectedView = findViewById(R.id.selected3);
			selectedScore = 6;
			break;
		case R.id.face4:
			selectedView = findViewById(R.id.selected4);
			selectedScore = 8;
			break;
		case R.id.face5:
			selectedView = findViewById(R.id.selected5);
			selectedScore = 10;
			break;

		// An unknown id keeps the current view and score, which is simply shown again below.
		default:
			break;
		}
		
		selectedView.setVisibility(View.VISIBLE);
	}
}
