/*
 * Form for creating or editing a sheet. When a Sheet arrives as the "sheet" extra, its name, intro
 * and cover fill the form, and submit goes to the edit URL with the sheet id; otherwise it goes to
 * the create URL. onClick requires a non-empty name, a logged-in user and a data connection, then
 * commit sends one GET with the user's uid and access key. A response flag of "1" means success. A
 * new sheet raises the stored sheet count; an edited one gets its new name and intro and is
 * returned in the result intent.
 */
package com.torbero.kandongman;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torbero.entity.Sheet;

import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.NetworkUtil;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 创建片单（extra "flag" 0）或编辑片单（extra "sheet"）：填写名称和简介后提交，成功后返回 RESULT_OK。
 */
public class EditSheetAcitivity extends BaseActivity implements View.OnClickListener {

	private EditText nameEdit, descriptionEdit;
	private Sheet sheet;// 编辑时的片单，创建时为 null

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editsheet);
		nameEdit = (EditText) findViewById(R.id.et_editsheet_name);
		descriptionEdit = (EditText) findViewById(R.id.et_editsheet_description);
		ImageView coverImage = (ImageView) findViewById(R.id.iv_editsheet_cover);
		findViewById(R.id.btn_editsheet_ok).setOnClickListener(this);
		findViewById(R.id.bt_back).setOnClickListener(this);

		sheet = (Sheet) getIntent().getSerializableExtra("sheet");
		if (sheet != null) {
			nameEdit.setText(sheet.getName());
			descriptionEdit.setText(sheet.getIntro());
			ImageLoader.getInstance().displayImage(sheet.getCover(), coverImage);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.btn_editsheet_ok:
			// Trimmed, so a name of only spaces counts as empty; the intro is trimmed too but may
			// stay empty.
			String name = nameEdit.getText().toString().trim();
			if ("".equals(name)) {
				ToastUtil.makeText(this, "请填写片单名称", Toast.LENGTH_SHORT).show();
			} else if (DongManApplication.currentUser == null) {
				ToastUtil.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			} else if (!NetworkUtil.dataConnected(this)) {
				ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
			} else {
				commit(name, descriptionEdit.getText().toString().trim());
			}
			break;
		}
	}

	private void commit(final String name, final String intro) {
		RequestParams params = new RequestParams();
		params.put("Luid", DongManApplication.currentUser.getUid());
		params.put("accesskey", DongManApplication.currentUser.getAccesskey());
		params.put("name", name);
		params.put("intro", intro);
		// id is sent only when editing; together with the URL choice below, it separates edit from
		// create.
		if (sheet != null) {
			params.put("id", sheet.getId());
		}
		// The loading dialog is dismissed in onFinish below.
		showDialog(this);
		new AsyncHttpClient().get(sheet == null ? AppConstants2.CREATE_VIDEO_SHEET_API_URL : AppConstants2.EDIT_VIDEO_SHEET_API_URL,
				params, new TextResponseHandler() {
					@Override
					public void onSuccess(String response) {
						super.onSuccess(response);
						try {
							JSONObject json = new JSONObject(response);
							// optString returns "" for a missing flag, so only an explicit "1"
							// succeeds; any other value shows the server's msg text.
							if ("1".equals(json.optString("flag"))) {
								if (sheet == null) {
									// 新建片单，片单数加 1
									String num = DongManApplication.currentUser.getSheet_num();
									// A null or empty count reads as 0, so a first sheet stores
									// "1". A non-numeric count throws here and ends in the catch
									// below, which shows the failure toast and leaves the activity
									// open.
									int sheetNum = num == null || "".equals(num) ? 0 : Integer.parseInt(num);
									DongManApplication.getInstance().updataSheetNum("" + (sheetNum + 1));
								} else {
									// The passed Sheet is updated in place, so the caller receives
									// the new name and intro through the result extra.
									sheet.setName(name);
									sheet.setIntro(intro);
								}
								ToastUtil.makeText(EditSheetAcitivity.this, sheet == null ? "创建成功" : "修改成功", Toast.LENGTH_SHORT).show();
								// When a sheet is created, sheet is null, so the result extra
								// holds null rather than a sheet object.
								setResult(RESULT_OK, getIntent().putExtra("sheet", sheet));
								finish();
							} else {
								ToastUtil.makeText(EditSheetAcitivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtil.makeText(EditSheetAcitivity.this, "提交失败", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						// Any request failure shows the same no-network text as the offline check
						// in onClick.
						ToastUtil.makeText(EditSheetAcitivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dissMissDialog();
					}
				});
	}
}
