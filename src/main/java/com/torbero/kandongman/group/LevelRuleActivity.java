/*
 * Shows the current user's name and avatar together with the level value passed in as
 * "user_group_level", then fetches the rule text from LEVEL_RULE_API_URL and displays it. A
 * loading dialog appears when the request starts and closes in onFinish, which also writes
 * whatever text was received into the content view. onCreate runs initViews, setListeners and
 * loadData in that order, because the last two use the views found by the first.
 */
package com.torbero.kandongman.group;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.CircleImageView;

import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

public class LevelRuleActivity extends BaseActivity implements View.OnClickListener {
    private TextView contentText;
    private TextView creditsText;
    private TextView nameText;
    private CircleImageView iconView;
    private ImageView backButton;

    private AsyncHttpClient asyncHttp;
    /**
     * Filled only by a successful reply; until then it stays null and onFinish writes that value
     * into the view.
     */
    private String content;
    /**
     * Shown as-is in the credits view; if the extra was missing, the concatenation shows the text
     * "null".
     */
    private String userGroupLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super
                .onCreate(savedInstanceState);
        setContentView(R.layout.activity_levlerule);
        if (null == savedInstanceState) {
            userGroupLevel = getIntent().getStringExtra("user_group_level");
        } else {
            userGroupLevel = savedInstanceState.getString("user_group_level");
        }
        initViews();
        setListeners();
        loadData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("user_group_level", userGroupLevel);
    }

    private void initViews(){
        contentText = (TextView) findViewById(R.id.tv_levelrule_content);
        creditsText = (TextView) findViewById(R.id.tv_levelrule_credits);
        nameText = (TextView) findViewById(R.id.tv_levelrule_name);
        iconView = (CircleImageView) findViewById(R.id.iv_levelrule_icon);
        backButton = (ImageView) findViewById(R.id.iv_levelrule_back);
    }

    private void setListeners(){
        backButton.setOnClickListener(this);
    }

    private void loadData(){
        nameText.setText(DongManApplication.currentUser.getName());
        // The gender index picks a default avatar as the background, so the sex value must be a
        // valid index into GENDER_AVATARS; the loaded image is then drawn over it.
        iconView.setBackgroundResource(AppConstants.GENDER_AVATARS[DongManApplication.currentUser.getSex()]);
        ImageLoader.getInstance().displayImage(DongManApplication.currentUser.getImage(), iconView);
        creditsText.setText("" + userGroupLevel);
        asyncHttp = new AsyncHttpClient();
        asyncHttp
                .get(AppConstants2.LEVEL_RULE_API_URL,
                        new TextResponseHandler() {

                            @Override
                            public void onStart() {

                                super.onStart();
                                // The dialog shown here is closed in onFinish, which the handler
                                // calls after success or failure.
                                showDialog(LevelRuleActivity.this);
                            }

                            @Override
                            public void onFailure(Throwable arg0, String messaage) {

                                super.onFailure(arg0, messaage);
                                // The failure message from the handler is shown to the user as it
                                // is.
                                ToastUtil.makeText(LevelRuleActivity.this,
                                        messaage, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(int arg0, String json) {

                                super.onSuccess(arg0, json);

                                try {
                                    JSONObject jomain = new JSONObject(json);
                                    if (null != jomain
                                            && !"".equals(jomain)) {
                                        // optString returns an empty string when the "content" key
                                        // is missing, so such a reply clears the text instead of
                                        // failing.
                                        content = jomain.optString("content");
                                    } else {
                                        ToastUtil.makeText(
                                                LevelRuleActivity.this,
                                                "获取数据失败", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } catch (Exception e) {
                                    // Any parse error is printed and reported with a toast, and
                                    // content keeps its earlier value.
                                    e.printStackTrace();
                                    ToastUtil.makeText(LevelRuleActivity.this,
                                            "获取数据失败", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFinish() {

                                super.onFinish();
                                // Runs after either outcome, so the view gets the new rules on
                                // success and the earlier value of content on failure.
                                contentText.setText(content);
                                dissMissDialog();
                            }

                        });
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener, and it closes the screen.
        switch (v.getId()){
            case R.id.iv_levelrule_back:
                finish();
                break;
        }
    }
}
