/*
 * Shows the current user's name, avatar and group level, and fills a text view with level-rule
 * content fetched from the server. onCreate binds the views, sets the back-button listener, then
 * starts the request. The request's callbacks show a dialog at the start, store the reply's
 * "content" field, and in onFinish put that text on screen and close the dialog.
 */
package com.torbero.chat.activity.group;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoApplication;
import com.qualelio.view.CircleImageView;
import com.qualelio.view.ToastUtil;

import org.json.JSONObject;

import unnamed.ApiUrls;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.GenderResources;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.TextResponseHandler;

public class LevelRuleActivity extends BaseActivity implements View.OnClickListener {
	private AsyncHttpClient asyncHttp;
	private String userGroupLevel;
	private CircleImageView iconImage;
	private TextView nameText, creditsText, contentText;
	private ImageView backButton;
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_levlerule);
		bindViews();
		setListeners();
		loadLevelRule();
	}

	/**
	 * 绑定布局中的控件
	 */
	private void bindViews() {
		contentText = (TextView) findViewById(R.id.tv_levelrule_content);
		creditsText = (TextView) findViewById(R.id.tv_levelrule_credits);
		nameText = (TextView) findViewById(R.id.tv_levelrule_name);
		iconImage = (CircleImageView) findViewById(R.id.iv_levelrule_icon);
		backButton = (ImageView) findViewById(R.id.iv_levelrule_back);
	}

	/**
	 * 设置点击事件
	 */
	private void setListeners() {
		backButton.setOnClickListener(this);
	}

	/**
	 * 向服务器发送请求，获得等级规则
	 */
	private void loadLevelRule() {
		// The level comes from the "user_group_level" extra; if it is absent, the concatenation
		// below displays "null".
		userGroupLevel = getIntent().getStringExtra("user_group_level");
		nameText.setText(VideoApplication.currentUser.getName());
		// The user's sex value is used directly as an index into GenderResources.genderIcons,
		// which sets the avatar's placeholder background.
		iconImage.setBackgroundResource(GenderResources.genderIcons[VideoApplication.currentUser.getSex()]);
		ImageLoader.getInstance(this).addTask(VideoApplication.currentUser.getImage(), iconImage);
		creditsText.setText(userGroupLevel + "");
		asyncHttp = new AsyncHttpClient();
		// onFinish runs after both success and failure, so the content view is always set and the
		// dialog always dismissed. After a failure, content still holds its earlier value, which
		// is null on the first load.
		asyncHttp.get(ApiUrls.levelRule, new TextResponseHandler() {

			@Override
			public void onStart() {

				super.onStart();
				showDialog(LevelRuleActivity.this);
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				ToastUtil.makeText(LevelRuleActivity.this, strMsg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int arg0, String arg1) {
				super.onSuccess(arg0, arg1);
				try {
					JSONObject object = new JSONObject(arg1);
					if (object != null && !"".equals(object)) {
						// optString returns an empty string when the reply has no "content" key,
						// so the view is then cleared instead of an error being raised.
						content = object.optString("content");
					} else {
						ToastUtil.makeText(LevelRuleActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A reply that is not a JSON object ends up here and shows the same failure
					// toast.
					ToastUtil.makeText(LevelRuleActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {

				super.onFinish();
				contentText.setText(content);
				dissMissDialog();
			}

		});
	}

	/**
	 * 处理点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回键
			case R.id.iv_levelrule_back:
				finish();
				break;
		}
	}

}
