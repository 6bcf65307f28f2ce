/*
 * Shows the result screen after the group form is sent, and sends either an edit or a create
 * request to the server as it opens. onCreate reads the group fields from the intent on first
 * launch or from the saved bundle after recreation, then calls create_group, which picks the
 * endpoint from the has_data extra and builds the request. On a flag-1 reply to a create, the
 * returned id goes into groupId, a pending group record is written locally and a counter in shared
 * preferences goes up. submit then uses that groupId for an optional fan invite and closes this
 * screen and the group form.
 */
package com.torbero.kandongman.group;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.GroupInfo2;
import com.torbero.kandongman.AppManager;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.MessageDeclineDao;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;
import unnamed.ToastUtil;

/**
 * 申请成功
 */
public class ApplySuccess extends BaseActivity {
	private String groupName;
	private String groupIntro;
	private String groupLabel; //标签
	private String groupImage;
	private String groupIcon;
	private TextView titleView;
	private TextView messageView;
	private ImageView phoneImageView;
	private CheckBox inviteCheckBox;
	private LoadingDialog loadingDialog;
	/**
	 * Overwritten in onCreate from the intent or bundle, and again by the id in a flag-1 reply;
	 * submit sends it as the invite's group.
	 */
	private String groupId="";
	/**
	 * True when an existing group is being edited; it picks the edit endpoint, the success texts
	 * and whether a local record is written.
	 */
	private boolean hasData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatgroup_apply_suceed);
		hasData = getIntent().getBooleanExtra("has_data", false);
		
		if (savedInstanceState == null) {
			groupName = getIntent().getStringExtra("groupName");
			groupIntro = getIntent().getStringExtra("groupIntro");
			groupImage = getIntent().getStringExtra("group_image");
			groupIcon = getIntent().getStringExtra("group_icon");
			groupLabel = getIntent().getStringExtra("groupLabel");
			groupId = getIntent().getStringExtra("group_id");
		} else {
			groupName = savedInstanceState.getString("groupName");
			groupIntro = savedInstanceState.getString("groupIntro");
			groupImage = savedInstanceState.getString("group_image");
			groupIcon = savedInstanceState.getString("group_icon");
			groupLabel = savedInstanceState.getString("groupLabel");
			groupId = savedInstanceState.getString("group_id");
		}
		
		
		phoneImageView = (ImageView) findViewById(R.id.iv_phone);
		inviteCheckBox = (CheckBox) findViewById(R.id.if_invite);
		titleView = (TextView) findViewById(R.id.tv_title);
		messageView = (TextView) findViewById(R.id.tv_msg);
		ImageLoader.getInstance().displayImage(groupIcon, phoneImageView);
		loadingDialog = new LoadingDialog(this,R.style.loading_dialog);

		// Example: first launch with has_data false gives true; recreation with has_data false
		// gives false, so no second create; has_data true gives true on every recreation.
		boolean sendRequest = hasData || savedInstanceState == null;
		if (sendRequest) {
			// The dialog is dismissed only inside the response handler of create_group.
			loadingDialog.show();
		}

		// The request is sent only when a user is logged in. A create request is sent only on
		// first launch, so recreation does not create the group again.
		if (sendRequest && DongManApplication.currentUser != null) {
			create_group(groupName, groupIntro, groupIcon, groupImage,
					DongManApplication.currentUser.getUid(),groupLabel);
		}
		
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The keys match the intent extra keys, so both branches of onCreate read the same names.
		outState.putString("groupName", groupName);
		outState.putString("groupIntro", groupIntro);
		outState.putString("group_image", groupImage);
		outState.putString("group_icon", groupIcon);
		outState.putString("groupLabel", groupLabel);
		outState.putString("group_id", groupId);
		
	}

	public void create_group(final String name, final String desc,
			final String icon, final String image, final String owner,final String tips) {

		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		RequestParams re = new RequestParams();
		String url; 
		// Hiding the checkbox keeps the fan invite option out of view after an edit.
		if (hasData) {
			
			titleView.setText("修改成功");
			messageView.setText("恭喜您，您的团信息修改成功");
			inviteCheckBox.setVisibility(View.INVISIBLE);
			url = AppConstants2.EDIT_GROUP_API_URL;
		} else {
			// Only a create sends the city and coordinates, taken from application-wide fields.
			url = AppConstants2.CREATE_GROUP_API_URL;
			re.put("city", DongManApplication.city);
			re.put("location_x", DongManApplication.latitude);
			re.put("location_y", DongManApplication.longitude);
		
		}
		
			re.put("name", name);
			re.put("desc", desc);
			re.put("icon", icon);
			re.put("pic", image);
			re.put("owner", owner);
			re.put("tips", tips);
			// Sent in both cases; for an edit it names the group to change.
			re.put("id", groupId);
		
		
		// The parameters go in a GET query string, and the handler runs once the reply arrives,
		// after onCreate has returned.
		asyncHttp.get(url , re,
				new TextResponseHandler() {

					@Override
					public void onSuccess(String arg0) {
						super.onSuccess(arg0);
						JSONObject json;
						try {
							json = new JSONObject(arg0);
							Log.e("返回数据：", json.toString());

							// The loading dialog is dismissed on any reply. Only flag 1 stores the
							// result; any other reply only shows the message.
							if (1 == json.optInt("flag")) {
								loadingDialog.dismiss();
								// Stored so that a later submit invites fans into this group.
								groupId = json.optString("id");
								
								ToastUtil.makeText(ApplySuccess.this,
										json.optString("msg"), Toast.LENGTH_LONG).show();

								// Only a new group gets a local record, marked is_build 1 with a
								// waiting intro, and raises the counter.
								if(!hasData){
								MessageDeclineDao msg_model = new MessageDeclineDao(
										ApplySuccess.this);
								GroupInfo2 msg = new GroupInfo2();
								msg.setGroupId(groupId);
								msg.setGroupName(groupName);
								msg.setIs_build(1);
								msg.setIntro("此群正在创建中，请耐心等待...");
	
								msg_model.updateOrInsert(msg);
	
								// 更新 我的群组 Msg Count
								SharedPreferences msg_decline = getSharedPreferences(
										"kdmp_msg_decline", MODE_PRIVATE);
	
								// The count defaults to 0 when the key is absent; for example, a
								// stored 2 is written back as 3.
								int msg_count = msg_decline.getInt(
										"msg_decline_4", 0);
	
								SharedPreferences.Editor editor = msg_decline
										.edit();
								editor.putInt("msg_decline_4",
										++msg_count);
								editor.commit();
								}

							} else {
								loadingDialog.dismiss();
								ToastUtil.makeText(ApplySuccess.this,
										json.optString("msg"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							// An unparsable reply still dismisses the dialog but shows no message.
							loadingDialog.dismiss();
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * The invite request is not awaited and its reply is ignored; the screen finishes right after
	 * it is sent.
	 */
	public void submit(View view) {
		// 提交请求

		if (inviteCheckBox.isChecked()) {
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			RequestParams re = new RequestParams();
			re.put("group", groupId);
			re.put("is_owner", "1");
			re.put("uid", DongManApplication.currentUser.getUid());
			re.put("username", DongManApplication.currentUser.getName());

			asyncHttp.get(AppConstants2.INVITE_FANS_API_URL,
					re, new TextResponseHandler() {

						@Override
						public void onSuccess(String arg0) {
							super.onSuccess(arg0);

						}
					});

		}
		try {
			finish();
			// Looks up the group form's class by name and asks AppManager to finish it too; a
			// lookup failure is only printed.
			AppManager.getAppManager().finishActivity(Class
					.forName("com.torbero.kandongman.group.NewGroupActivity"));
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

}
