/*
 * Edits the logged-in user's nickname, sex, birthday and signature, and opens BundPhone to bind a
 * phone number. onCreate closes at once when no user is logged in; otherwise it fills the fields
 * from DongManApplication.currentUser. Sex and birthday live in fields changed by a list dialog
 * and a date picker, while name and sign are read from the edit boxes only on commit. commit sends
 * everything as GET parameters. On flag "1" it writes the values into that same user object,
 * persists it, sets a result code and finishes; otherwise it shows the server message.
 */
package com.torbero.kandongman;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torbero.entity.User2;

import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 个人信息设置：昵称、性别、生日、签名，以及绑定手机（BundPhone）。
 * 保存成功后更新并保存当前用户，返回结果码 1（个人主页据此刷新头部）；由 MyHomePage 带 is_myhome_page 打开时返回其 RESULT_REFRESH。
 */
public class PersonalSettingActivity extends BaseActivity implements View.OnClickListener {

	private static final String[] SEXES = {"女", "男"};// 下标即 sex 的值

	private EditText nameEdit, signEdit;
	private TextView sexText, birthdayText, phoneText;
	/**
	 * Always 0 or 1, used both as an index into SEXES and as the value sent to the server.
	 */
	private int sex;
	/**
	 * Birthday text in the form yyyy-MM-dd, or an empty string when the user has none; sent to the
	 * server as is.
	 */
	private String birthday;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_setting);
		User2 user = DongManApplication.currentUser;
		if (user == null) {
			ToastUtil.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		ImageView headImage = (ImageView) findViewById(R.id.user_head);
		nameEdit = (EditText) findViewById(R.id.personal_name);
		signEdit = (EditText) findViewById(R.id.personal_summary);
		sexText = (TextView) findViewById(R.id.person_gendar);
		birthdayText = (TextView) findViewById(R.id.datepicker);
		phoneText = (TextView) findViewById(R.id.tv_phone);
		findViewById(R.id.bt_back).setOnClickListener(this);
		findViewById(R.id.bt_commit).setOnClickListener(this);
		findViewById(R.id.bund_phone).setOnClickListener(this);
		sexText.setOnClickListener(this);
		birthdayText.setOnClickListener(this);

		// The raw sex value picks the placeholder avatar that sits behind the loaded head image.
		headImage.setBackgroundResource(AppConstants.GENDER_AVATARS[user.getSex()]);
		ImageLoader.getInstance().displayImage(user.getImage(), headImage);
		nameEdit.setText(user.getName());
		signEdit.setText(user.getSign());
		// Any stored value other than 1 is shown and later saved as 0.
		sex = user.getSex() == 1 ? 1 : 0;
		sexText.setText(SEXES[sex]);
		birthday = user.getBirthday() == null ? "" : user.getBirthday();
		birthdayText.setText(birthday);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从绑定手机页返回后显示新的手机号
		if (DongManApplication.currentUser != null) {
			String phone = DongManApplication.currentUser.getPhone();
			// Null and empty numbers both show the unbound label.
			phoneText.setText(phone == null || "".equals(phone) ? "未绑定" : phone);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.person_gendar:
			new AlertDialog.Builder(this).setItems(SEXES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sex = which;
					sexText.setText(SEXES[sex]);
				}
			}).show();
			break;
		case R.id.datepicker:
			// The picker opens on 1 January 2000 (month is zero-based) by default. For example,
			// "1995-07-20" opens at 1995, month index 6, day 20. A part that fails to parse stops
			// the assignments there, so "1995-x-3" opens at 1995, month 0, day 1.
			int year = 2000, month = 0, day = 1;
			String[] parts = birthday.split("-");
			if (parts.length == 3) {
				try {
					year = Integer.parseInt(parts[0]);
					month = Integer.parseInt(parts[1]) - 1;
					day = Integer.parseInt(parts[2]);
				} catch (NumberFormatException e) {
					// 格式不对时用默认日期
				}
			}
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int y, int m, int d) {
					// The picker's month is zero-based, so m + 1 is stored; picking 5 March 1999
					// gives m = 2 and "1999-03-05".
					birthday = String.format("%04d-%02d-%02d", y, m + 1, d);
					birthdayText.setText(birthday);
				}
			}, year, month, day).show();
			break;
		case R.id.bund_phone:
			Intent intent = new Intent(this, BundPhone.class);
			intent.putExtra("is_myinfo", true);
			startActivity(intent);
			break;
		case R.id.bt_commit:
			String name = nameEdit.getText().toString().trim();
			// The name is trimmed, so a name of only spaces counts as empty; the network check
			// runs only after the name passes.
			if ("".equals(name)) {
				ToastUtil.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
			} else if (!NetworkUtil.dataConnected(this)) {
				ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			} else {
				commit(name, signEdit.getText().toString().trim());
			}
			break;
		}
	}

	private void commit(final String name, final String sign) {
		// The object updated on success is the shared currentUser, so other screens that read it
		// see the new values.
		final User2 user = DongManApplication.currentUser;
		RequestParams params = new RequestParams();
		params.put("uid", user.getUid());
		params.put("accesskey", user.getAccesskey());
		params.put("nickname", name);
		params.put("sex", "" + sex);
		params.put("birthday", birthday);
		params.put("sign", sign);
		// The dialog shown here is dismissed in onFinish, which closes it after either outcome.
		showDialog(this);
		new AsyncHttpClient().get(AppConstants2.EDIT_USER_INFO_API_URL, params, new TextResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				try {
					JSONObject json = new JSONObject(response);
					// Only flag "1" counts as saved; any other flag toasts the server's msg and
					// keeps the screen open for another try.
					if ("1".equals(json.optString("flag"))) {
						user.setName(name);
						user.setSex("" + sex);
						user.setBirthday(birthday);
						user.setSign(sign);
						DongManApplication.getInstance().saveLoginedUser();
						ToastUtil.makeText(PersonalSettingActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
						// The result code depends on the caller: is_myhome_page true gives
						// MyHomePage.RESULT_REFRESH, otherwise 1.
						setResult(getIntent().getBooleanExtra("is_myhome_page", false) ? MyHomePage.RESULT_REFRESH : 1);
						finish();
					} else {
						ToastUtil.makeText(PersonalSettingActivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.makeText(PersonalSettingActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// A transport failure shows the no-network text; the fields keep the user's edits.
				ToastUtil.makeText(PersonalSettingActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dissMissDialog();
			}
		});
	}
}
