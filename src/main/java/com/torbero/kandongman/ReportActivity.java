/*
 * Submits a report against either a user or a group, depending on whether the starting Intent
 * carries a serialized User2 under "user". onItemSelected records which type TextView is chosen
 * and swaps the selected and unselected icons, and the report button requires a type before it
 * posts anything. Each submission runs on an AsyncTask that posts the uid, the target, the typed
 * text and the chosen type's label, then turns the JSON flag into a Boolean. A flag held by the
 * button listener blocks a second submission until the result arrives. Success shows a toast and
 * closes the screen, while failure leaves it open for a retry.
 */
package com.torbero.kandongman;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.User2;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.NetworkUtil;
import unnamed.AppConstants2;

/**
 * 举报界面
 * 
 */
public class ReportActivity extends BaseActivity {

	private EditText reportInput;
	/**
	 * The type option currently chosen, or null if none has been picked yet. Its displayed text is
	 * what gets sent as the report type.
	 */
	private TextView selectedType;
    /**
     * Null means the report targets the group whose id arrived in the "group_id" extra.
     */
    private User2 reportedUser;
    private String groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);

        reportedUser = (User2) getIntent().getSerializableExtra("user");
        groupId=getIntent().getStringExtra("group_id");
		reportInput = (EditText) findViewById(R.id.report_editText);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.bt_report).setOnClickListener(new View.OnClickListener() {
            // Shared by both branches: it is set before a task starts and cleared in showResult on
            // the UI thread, so a second tap is ignored while a request is in flight.
            boolean submitting = false;

            @Override
            public void onClick(View v) {
                // With no user passed in, the report is about the group. Either way, a type must
                // be chosen first.
                if (reportedUser == null) {//举报群组
                    if (selectedType == null) {
                        Toast.makeText(ReportActivity.this, "请选择举报类型", Toast.LENGTH_SHORT).show();
                    } else {
                        if (!submitting) {
                            submitting = true;
                            new AsyncTask<Object, Object, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Object... params) {
                                    return request(params);
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    showResult(result);
                                }

                                // Posts the uid, the group id, the typed info and the type text to
                                // REPORT_API_URL. Any exception, including a missing flag, yields
                                // false. The flag is compared with the string "1", which
                                // JSONObject.getString also returns for a numeric 1.
                                protected Boolean request(Object... params) {
                                    try {
                                        String url = AppConstants2.REPORT_API_URL;
                                        HashMap<String, String> map_params = new HashMap<String, String>();
                                        map_params.put("uid", DongManApplication.currentUser.getUid());
                                        map_params.put("group", groupId);
                                        map_params.put("info", reportInput.getText().toString());
                                        map_params.put("type", selectedType.getText().toString());
                                        String re = NetworkUtil.post(url, map_params);
                                        JSONObject response_obj = new JSONObject(re);
                                        return "1".equals(response_obj.getString("flag"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return false;
                                    }
                                }

                                // Called from onPostExecute on the UI thread. Clearing submitting
                                // here lets the user press again after a failed attempt.
                                protected void showResult(Boolean result) {
                                    submitting = false;
                                    if (result) {
                                        Toast.makeText(ReportActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        Toast.makeText(ReportActivity.this, "举报失败，请重试", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }.execute();
                        }
                    }
                }else{//举报用户
                    // Same flow as the group branch, but it posts to REPORT_USER_API_URL with the
                    // reported user's uid as report_uid.
                    if (selectedType == null) {
                        Toast.makeText(ReportActivity.this, "请选择举报类型", Toast.LENGTH_SHORT).show();
                    } else {
                        if (!submitting) {
                            submitting = true;
                            new AsyncTask<Object, Object, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Object... params) {
                                    return request(params);
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    showResult(result);
                                }

                                protected Boolean request(Object... params) {
                                    try {
                                        String url = AppConstants2.REPORT_USER_API_URL;
                                        HashMap<String, String> map_params = new HashMap<String, String>();
                                        map_params.put("uid", DongManApplication.currentUser.getUid());
                                        map_params.put("report_uid", reportedUser.getUid());
                                        map_params.put("info", reportInput.getText().toString());
                                        map_params.put("type", selectedType.getText().toString());
                                        String re = NetworkUtil.post(url, map_params);
                                        JSONObject response_obj = new JSONObject(re);
                                        return "1".equals(response_obj.getString("flag"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return false;
                                    }
                                }

                                protected void showResult(Boolean result) {
                                    submitting = false;
                                    if (result) {
                                        Toast.makeText(ReportActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        Toast.makeText(ReportActivity.this, "举报失败，请重试", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }.execute();
                        }
                    }
                }
            }
        });
	}

	/**
	 * Takes the tapped view as the new type. The previous choice, if there is one, gets the
	 * unselected icon, and the new one gets the selected icon.
	 */
	public void onItemSelected(View view) {
		if (selectedType != null) setTypeIcon(selectedType, R.drawable.us_unselected);
		selectedType = (TextView) view;
		setTypeIcon(selectedType, R.drawable.us_selected);
	}
	
	/**
	 * setCompoundDrawables draws a drawable at its current bounds, so the bounds are first set to
	 * the drawable's minimum size. The icon is then placed to the left of the text.
	 */
	private void setTypeIcon(TextView view, int icon_res) {
		Drawable drawable = getResources().getDrawable(icon_res);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		view.setCompoundDrawables(drawable, null, null, null);
	}

}
