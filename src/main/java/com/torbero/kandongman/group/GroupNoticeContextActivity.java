/*
 * Displays one group notice fetched from the server by id, and lets a manager pin or unpin, edit
 * or delete it. onCreate takes the mode tag, notice id, notice object and manage flag from the
 * launching intent, or from saved state after rotation. initViews then wires the views and calls
 * loadNotice, which fills the screen and stores isTop and picUrl for the click handler. In mode 1
 * this screen calls the pin and delete APIs itself; in other modes it returns the choice to its
 * caller as a result code and closes.
 */
package com.torbero.kandongman.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.torbero.entity.GroupEntity;
import com.torbero.entity.GroupNotice;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.GroupEditPopup;
import com.torbero.kandongman.views.GroupSelectImagePopup;
import com.torbero.kandongman.views.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import com.loopj.android.http.RequestParams;
import unnamed.TextResponseHandler;

public class GroupNoticeContextActivity extends BaseActivity {
	private String noticeId;
	/**
	 * Holds "0" or "1" from the loaded notice and picks the set-top or cancel-top URL; it stays
	 * null until a load succeeds.
	 */
	private String isTop;
	/**
	 * Taken from the "tag" extra, -1 when absent; only 1 makes this screen call the server itself
	 * and build noticeData from the response.
	 */
	private int editMode;
	private boolean manageNotice;
	private String picUrl;
	private ImageView backButton;
	private TextView nameView;
	private TextView timeView;
	private TextView contentView;
	private ImageView picView;
	private TextView titleView;
	private TextView changeButton;
	private Activity activity;
	private Intent intent;
	private GroupNotice noticeEntity;
	/**
	 * The notice handed to the edit screen: a new object filled from the response in mode 1,
	 * otherwise the object received as "obj".
	 */
	private GroupNotice noticeData;
	private GroupEntity groupEntity;
	private String userId;
	private LoadingDialog loadingDialog;
	/**
	 * requestRelease is the request code for the edit screen, 6 is the code expected back from it,
	 * and 2, 3 and 4 are the codes this screen returns for pin, edit and delete.
	 */
	private final int tagDefault = 1;
	private int requestRelease = 1;
	private final int resultEdit = 2;
	private final int resultSuccess = 3;
	private final int resultDelete = 4;
	private final int releaseResultCode = 6;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_notice_content);
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		activity = this;
		intent = getIntent();
		noticeEntity = new GroupNotice();
		//不为null时屏幕转向时读取缓存数据
		if (savedInstanceState == null) {
			// A missing tag gives -1, which falls into the caller-handled branches of every click
			// case.
			editMode = intent.getIntExtra("tag", -1);
			noticeId = intent.getStringExtra("id");
			noticeEntity = (GroupNotice) intent.getSerializableExtra("obj");
			manageNotice = intent.getBooleanExtra("manage_notice", false);
		}else{
			editMode = savedInstanceState.getInt("tag", -1);
			noticeId = savedInstanceState.getString("id");
			noticeEntity = (GroupNotice) savedInstanceState.getSerializable("obj");
			manageNotice = savedInstanceState.getBoolean("manage_notice", false);
		}
		initViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		/**
		 * 当Activity穿屏时，数据缓存
		 */
		outState.putInt("tag", editMode);
		outState.putString("id", noticeId);
		outState.putSerializable("obj", noticeEntity);
		outState.putBoolean("manage_notice",manageNotice);
	}

	/*
	 * 初始化控件
	 */
	@SuppressLint("NewApi")
	private void initViews(){
		// currentUser must already be set, since its uid goes with every request from this screen.
		userId = DongManApplication.currentUser.getUid();
		if(editMode == 1){
			noticeData = new GroupNotice();
		}else{
			noticeData = noticeEntity;
		}
		changeButton = (TextView) findViewById(R.id.grup_change);
		// This is only the first state; a successful load overrides it from is_deputy.
		if(manageNotice){
			changeButton.setVisibility(View.VISIBLE);
		}
		titleView = (TextView) findViewById(R.id.tv_group_title);
		nameView = (TextView) findViewById(R.id.tv_group_name);
		timeView = (TextView) findViewById(R.id.tv_group_time);
		contentView = (TextView) findViewById(R.id.tv_group_content);
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
			contentView.setAutoLinkMask(Linkify.ALL );
			contentView.setMovementMethod(LinkMovementMethod.getInstance()); 
		}else {
			contentView.setTextIsSelectable(true);
			contentView.setFocusableInTouchMode(true);
			contentView.setFocusable(true);
			contentView.setClickable(true);
			contentView.setLongClickable(true);
			contentView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
			contentView.setText(contentView.getText(), BufferType.SPANNABLE);
		}
		picView = (ImageView) findViewById(R.id.iv_group_image);
		backButton = (ImageView) findViewById(R.id.iv_group_back);
		backButton.setOnClickListener(clickListener);
		picView.setOnClickListener(clickListener);
		changeButton.setOnClickListener(clickListener);
		loadNotice();
	}
	/**
	 * 加载公告数据
	 */
	private void loadNotice(){
		AsyncHttpClient asyncHttp = new AsyncHttpClient();
		String temp_url = AppConstants2.NOTICE_INFO_API_URL;
		// Without a connection no request is sent and the views stay empty.
		if (!NetworkUtil.dataConnected(this)) {
			Toast.makeText(this,
					this.getResources().getString(R.string.no_network),
					Toast.LENGTH_LONG).show();
		} else {
			loadingDialog.show();
			RequestParams requestParams = new RequestParams();
			requestParams.put("uid", userId);
			requestParams.put("id", noticeId);
			asyncHttp.get(temp_url, requestParams,
					new TextResponseHandler() {
				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					try {
						// An empty body just closes the dialog and leaves the screen blank.
						if(content == null || content.length() == 0){
							loadingDialog.dismiss();
							return ;
						}
						JSONObject json = new JSONObject(content);
						if(json == null || "".equals(json)){
							loadingDialog.dismiss();
							return ;
						}
						// A server-side error closes the screen and shows the server's message.
						if(json.getBoolean("error")){
							loadingDialog.dismiss();
							finish();
							Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
							return;
						}
						// is_deputy decides the button, replacing the manage_notice setting;
						// INVISIBLE keeps its layout space.
						Boolean isDeputy = json.getBoolean("is_deputy");
						if(isDeputy){
							changeButton.setVisibility(View.VISIBLE);
						}else{
							changeButton.setVisibility(View.INVISIBLE);
						}
						// In other modes noticeData is the passed-in object and is not updated,
						// though the views show the server's values.
						if(editMode == 1){
							noticeData.setTitle(json.getString("title"));
							noticeData.setContent(json.getString("content"));
							noticeData.setPic(json.getString("pic"));
						}
						contentView.setText(json.getString("content"));
						titleView.setText(json.getString("title"));
						timeView.setText(json.getString("update_time"));
						isTop = json.getString("is_top");
						JSONObject objCreate = json.getJSONObject("create_user");
						nameView.setText(objCreate.getString("nickname"));
						picUrl = json.getString("pic");
						// An empty pic URL hides the image; otherwise ImageLoader loads it into
						// picView asynchronously.
						if(picUrl == null || "".equals(picUrl)){
							picView.setVisibility(View.GONE);
						}else{
							ImageLoader.getInstance().displayImage(picUrl, picView);
						}
						loadingDialog.dismiss();
					} catch (JSONException e) {
						e.printStackTrace();
						loadingDialog.dismiss();
					}
				}
			});
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 6 for request 1 is handled: it becomes result 3 for this screen's caller and
		// closes the screen; other results are ignored.
		if(requestRelease == requestCode && releaseResultCode == resultCode){
			Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
			setResult(resultSuccess);
			finish();
		}
	}
	private GroupEditPopup changePopup;
	/*
	 * 编辑选项
	 */
	private OnClickListener clickListener = new OnClickListener(){
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			Intent data = new Intent();
			data.putExtra("is_top", isTop);
			data.putExtra("uid", userId);
			data.putExtra("id", noticeId);
			switch (v.getId()) {
			case R.id.iv_group_back:
				//返回
				finish();
				break;
			case R.id.grup_change:
				//编辑选项
				changePopup = new GroupEditPopup(activity, clickListener, 0, isTop);
				changePopup.showAsDropDown(findViewById(R.id.grup_change),0,30);
				break;
			case R.id.iv_group_image:
				//加载图片
				GroupSelectImagePopup popWindow = new GroupSelectImagePopup(
						activity, clickListener, picUrl);
				popWindow.showAsDropDown(findViewById(R.id.group_notic_line), 0,
						0);
				break;
			// changePopup exists only after grup_change was clicked, which is what shows these
			// buttons.
			case R.id.rb_btn1:
				//置顶
				if(editMode == 1){
					changePopup.dismiss();
					//接口请求
					if("0".equals(isTop)){
						requestAction(AppConstants2.SET_TOP_API_URL);
					}else if("1".equals(isTop)){
						requestAction(AppConstants2.CANCEL_TOP_API_URL);
					}else{
						finish();
					}
				}else{
					//传回数据到详情列表
					setResult(resultEdit, data);
					changePopup.dismiss();
					finish();
				}
				break;
			case R.id.rb_btn2:
				//编辑
				setResult(resultSuccess, data);
				changePopup.dismiss();
				Intent editIntent = new Intent();
				editIntent.putExtra("tag", tagDefault);
				//传入数据到编辑界面
				editIntent.putExtra("obj", noticeData);
				editIntent.putExtra("uid", userId);
				editIntent.putExtra("id", noticeId);
				editIntent.setClass(activity, GroupNoticeRelaseActivity.class);
				startActivityForResult(editIntent, requestRelease);
				break;
			case R.id.rb_btn3:
				//删除
				if(editMode == 1){
					changePopup.dismiss();
					//接口请求
					requestAction(AppConstants2.DEL_NOTICE_API_URL);
				}else{
					//传回数据到详情列表
					setResult(resultDelete, data);
					changePopup.dismiss();
					finish();
				}
				break;
			}
		}
	};
	/**
	 * 接口请求
	 */
	private void requestAction(String url_result){
		AsyncHttpClient  asyncHttp = new AsyncHttpClient();
		RequestParams requestParams = new RequestParams();
		requestParams.put("uid", userId);
		requestParams.put("id", noticeId);
		loadingDialog.show();
		asyncHttp.get(url_result, requestParams, new TextResponseHandler(){
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					JSONObject json = new JSONObject(content);
					if(json == null || "".equals(json)){
						loadingDialog.dismiss();
						return ;
					}
					// A flag of 1 shows the server message and closes the screen; any other flag
					// shows a failure.
					loadingDialog.dismiss();
					if(1 == json.getInt("flag")){
						Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_LONG).show();
						finish();
					}else{
						Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loadingDialog.dismiss();
					Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
