/*
 * Runs the settings screen. On creation it reads saved switches from the "preferences_setting"
 * store and the current user's location flag, paints each toggle, starts an update check whose
 * reply arrives on versionHandler, and measures the image cache. Taps arrive in itemOnClick, which
 * flips switches, opens other screens or starts cache clearing. Clearing runs in ClearCacheTask
 * off the main thread and reports through progressHandler, while showClearing and hideClearing
 * bracket it with a spinning image. The notification switch is saved at once, three other switches
 * only in onDestroy, and the location switch is sent to a server and put back when offline or
 * refused.
 */
package com.torbero.kandongman;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.entity.User2;
import com.torbero.kandongman.group.BlackListActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseHelper;
import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.UpdateChecker;
import unnamed.AppConstants2;
import unnamed.FileUtil;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import unnamed.TextResponseHandler;

public class SettingActivity extends BaseActivity {
	/**
	 * Set only by the receive-message toggle and read only by if_click_push.
	 */
	private boolean settingsChanged = false; //是否改动过设置信息 
	/**
	 * Hold the shown state of three switches. downloadNoWifi and downloadContinue are written back
	 * in onDestroy; messageSoundAll only picks the notification images at startup.
	 */
	private boolean downloadNoWifi, messageSoundAll, downloadContinue;
	private SharedPreferences settings;
	private TextView versionText;
	private TextView storagePathText;
	private TextView storageSizeText;
	private TextView clearInfoText;
	private View clearCommitButton, clearCancelButton;
	private RelativeLayout logoutRow, feedbackRow,notificationSwitchRow,positionSwitchRow;
	private ImageView notificationOpenSwitch ,notificationCloseSwitch ,positionOpenSwitch ,positionCloseSwitch;
	/**
	 * Stays "-1" when nobody is logged in. Only "0" and "1" pick a position image, so any other
	 * value leaves both images as the layout sets them.
	 */
	private String showLocation="-1";
	private ImageView downloadNoWifiSwitch;
	private ImageView receiveMessageSwitch;
	private boolean receiveMessage;
	private ImageView downloadNotifySwitch;

	private TextView downloadNumText;

	private ViewGroup confirmClearLayout;
	private ViewGroup waitingLayout;

	private ImageView waitingImage;

	private RotateAnimation loadingAnimation;
	/**
	 * True once the measured cache is under 1024 bytes or a clear has finished; the clear_storage
	 * tap then only shows a toast.
	 */
	private boolean cacheEmpty;
	private TextView updateTip;
	/**
	 * Stays 0 until versionHandler gets a reply, and update_app reads 0 as "not known yet".
	 */
	private int latestVersionCode;
	private Bundle versionInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		storagePathText = (TextView) findViewById(R.id.txt_storage_path);
		downloadNoWifiSwitch = (ImageView) findViewById(R.id.bt_is_download_no_wifi);
		receiveMessageSwitch = (ImageView) findViewById(R.id.bt_switch_receive_message);
		downloadNotifySwitch = (ImageView) findViewById(R.id.bt_switch_download_notify);
		downloadNumText = (TextView) findViewById(R.id.txt_num_download);

		if (DongManApplication.currentUser!=null) {
			showLocation=DongManApplication.currentUser.getShow_location();
		}


		// Missing keys default to false for the two download switches and to true for message
		// receipt and message sound.
		settings = getSharedPreferences("preferences_setting", MODE_PRIVATE);
		
		downloadNoWifi = settings.getBoolean("is_download_no_wifi", false); 

		downloadContinue = settings.getBoolean("is_download_continue", false);
		receiveMessage =  settings.getBoolean("is_receive_message", true);
		messageSoundAll = settings.getBoolean("message_sound_all" , true); 
		downloadNoWifiSwitch.setImageResource(downloadNoWifi ? R.drawable.my_single_button_checked : R.drawable.my_single_button_unchecked);
		downloadNotifySwitch.setImageResource(downloadContinue ? R.drawable.my_single_button_checked : R.drawable.my_single_button_unchecked);
		receiveMessageSwitch.setImageResource(receiveMessage ? R.drawable.my_single_button_checked : R.drawable.my_single_button_unchecked);
			
		feedbackRow = (RelativeLayout)findViewById(R.id.feedback);
		updateTip = (TextView) findViewById(R.id.tip_update);
		versionText = (TextView) findViewById(R.id.txt_version);

		clearCommitButton = findViewById(R.id.bt_clear_commit);
		clearCancelButton = findViewById(R.id.bt_clear_cancel);
		waitingImage = (ImageView) findViewById(R.id.img_waiting);
		confirmClearLayout = (ViewGroup) findViewById(R.id.layout_confirm_clear);
		waitingLayout = (ViewGroup) findViewById(R.id.layout_waiting);
		clearInfoText = (TextView) findViewById(R.id.txt_clear_info);
		storageSizeText = (TextView) findViewById(R.id.txt_storage_size);
		logoutRow = (RelativeLayout) findViewById(R.id.logout);
		// The logout row is hidden when no user is logged in.
		if(DongManApplication.currentUser==null){
			logoutRow.setVisibility(View.GONE);
		}
		String versionName;
		try {
			// If the package is not found, the exception is printed and the version label keeps
			// its layout text.
			versionName = this.getPackageManager().getPackageInfo("com.torbero.kandongman",0).versionName;
			versionText.setText("当前版本："+versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The result is posted to versionHandler. The bundle is kept in versionInfo so update_app
		// can pass it on to UpdateActivity.
		new UpdateChecker(this,versionHandler).chechUpdate();
		refreshCacheSize();
		confirmClearLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true; //消耗触摸事件，避免穿透。阻止穿透两种方式：设置不可点击/在OnTouch监听中返回true
			}
		});

		notificationSwitchRow = (RelativeLayout) findViewById(R.id.rl_switch_notification);
        positionSwitchRow= (RelativeLayout) findViewById(R.id.rl_switch_position);

        notificationOpenSwitch= (ImageView) findViewById(R.id.iv_switch_open_notification);
        notificationCloseSwitch= (ImageView)findViewById(R.id.iv_switch_close_notification);

        positionOpenSwitch = (ImageView) findViewById(R.id.iv_switch_open_position);
        positionCloseSwitch = (ImageView) findViewById(R.id.iv_switch_close_position);


		// The position switch is set from the user's server-side flag, not from local preferences.
		if ("0".equals(showLocation)) {
			positionOpenSwitch.setVisibility(View.INVISIBLE);
			positionCloseSwitch.setVisibility(View.VISIBLE);
		}else if("1".equals(showLocation)){
			positionOpenSwitch.setVisibility(View.VISIBLE);
			positionCloseSwitch.setVisibility(View.INVISIBLE);
		}

		BaseHelper.getInstance().getModel();
		// From here on itemOnClick reads the current state from which image is visible, not from
		// messageSoundAll.
		if (messageSoundAll) {
			notificationOpenSwitch.setVisibility(View.VISIBLE);
			notificationCloseSwitch.setVisibility(View.INVISIBLE);
		} else {
			notificationOpenSwitch.setVisibility(View.INVISIBLE);
			notificationCloseSwitch.setVisibility(View.VISIBLE);
		}

		feedbackRow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, FeedbackChatActivity.class);
				startActivity(intent);
			}
		});


	}
	/**
	 * The Handler is created on the calling thread, so the runnable runs on the main thread after
	 * onCreate returns. For example, 3,145,728 bytes / 1,048,576 gives "3.00MB". A null path
	 * leaves the size text unchanged.
	 */
	private void refreshCacheSize(){
		new Handler().post(new Runnable() { //运行在主线程
			public void run() {
				long size_img;
				double size_mb;
				String path_img = FileUtil.getDefaultLocalDir("/DongMan/imgCache/");
				if(path_img!=null){
					File dir_img = new File(path_img);
					size_img = FileUtil.getDirSize(dir_img);
					size_mb = size_img*1.0/(1024*1024);
					 storageSizeText.setText(String.format("%.2f",size_mb)+"MB");
					 if(size_img<1024){
						 cacheEmpty = true;
					 }
				}
			}
		});
	}
	/**
	 * The reply comes back in onActivityResult.
	 */
	private void confirmLogout(){
		 Intent intent = new Intent();
	        intent.setClass(this,ConfirmDialogActivity.class);
	        intent.putExtra("confirm","确定注销当前用户？");
	        intent.putExtra("title","退出提示");
	        startActivityForResult(intent, 0);
	}
	/**
	 * The application's logout is given null, and then this screen closes.
	 */
	private void logout(){
		DongManApplication dongManApplication = DongManApplication.getInstance();
		dongManApplication.logout(null);
		finish();
	}
	/**
	 * If the bundle lacks "versionCode", getInt gives 0, which update_app treats as no reply yet.
	 * The tip appears only when the server code is above the installed one.
	 */
	public Handler versionHandler = new Handler() {
		public void handleMessage(Message msg) {
			versionInfo = msg.getData();
			latestVersionCode = versionInfo.getInt("versionCode");
			if(latestVersionCode>DongManApplication.versionCode){
				updateTip.setVisibility(View.VISIBLE);
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code RESULT_CONFIRM logs out. The request code is not checked; the only activity
		// started for a result here is the logout confirmation.
		if(resultCode == ConfirmDialogActivity.RESULT_CONFIRM){
			logout();
		}
	}
	
	/**
	 * Dispatches on the id of the tapped view. On bt_back the screen finishes first, then
	 * if_click_push records the push statistic.
	 */
	public void itemOnClick(View view) {
		switch (view.getId()) {
		case R.id.bt_back:
			finish();
			if_click_push();
			break;
		case R.id.bt_clear_cancel:
			confirmClearLayout.setVisibility(View.GONE);
			break;
		// The spinner is shown before the task starts. Both buttons are hidden so the same panel
		// cannot start a second clear.
		case R.id.bt_clear_commit:
			showClearing();
			new ClearCacheTask().execute(); //启动清除缓存任务
			clearCancelButton.setVisibility(View.GONE);
			clearCommitButton.setVisibility(View.GONE);
			break;
		// This switch is committed immediately. The switches below are saved only in onDestroy.
		case R.id.rl_switch_notification://新建通知栏通知开关
			SharedPreferences.Editor editor_message = settings.edit();
			if(notificationOpenSwitch.getVisibility() == View.VISIBLE){
				notificationOpenSwitch.setVisibility(View.INVISIBLE);
				notificationCloseSwitch.setVisibility(View.VISIBLE);
				editor_message.putBoolean("message_sound_all", false);
				StatService.onEvent(this, "count_of_setting_close_sound", "V设置消息提示关闭次数", 1);
			}else{
				editor_message.putBoolean("message_sound_all", true);
				notificationOpenSwitch.setVisibility(View.VISIBLE);
				notificationCloseSwitch.setVisibility(View.INVISIBLE);
				StatService.onEvent(this, "count_of_setting_open_sound", "V设置消息提示打开次数", 1);
			}
			editor_message.commit();
			break;
		// With no user, a login prompt opens and the switch is left alone. Otherwise the images
		// flip at once, and updateLocationSetting may flip them back.
		case R.id.rl_switch_position:
			if(DongManApplication.currentUser==null){
				confirmLogin();
				break;
			}
			if(positionOpenSwitch.getVisibility() == View.VISIBLE){
				positionOpenSwitch.setVisibility(View.INVISIBLE);
				positionCloseSwitch.setVisibility(View.VISIBLE);				
				updateLocationSetting("0");
			}else{
				positionOpenSwitch.setVisibility(View.VISIBLE);
				positionCloseSwitch.setVisibility(View.INVISIBLE);
				updateLocationSetting("1");
			}
			break;
		case R.id.black_list:
			
			Intent intent_black =new Intent();
			intent_black.setClass(this,BlackListActivity.class);
			startActivity(intent_black);
			break;
		// The confirm panel only opens when cacheEmpty is false.
		case R.id.clear_storage:
			if(cacheEmpty){
				ToastUtil.makeText(this, "已经清理完毕",  Toast.LENGTH_SHORT).show();
			}else{
				clearCancelButton.setVisibility(View.VISIBLE);
				clearCommitButton.setVisibility(View.VISIBLE);
				confirmClearLayout.setVisibility(View.VISIBLE);	
			}
			break;
		// With installed code 12, a reply of 15 opens UpdateActivity with versionInfo, and a reply
		// of 12 shows the toast. While the code is still 0, the toast depends on whether a data
		// connection exists.
		case R.id.update_app://进入更新界面，如果当前是最新版本，则Toast提示
			if(latestVersionCode>0){
				if(latestVersionCode <= DongManApplication.versionCode){
					ToastUtil.makeText(this, "已经是最新版本",  Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent(this,UpdateActivity.class);
					intent.putExtras(versionInfo);
					startActivity(intent);
				}					
			}else{
				if(NetworkUtil.dataConnected(this)){
					ToastUtil.makeText(this, "正在获取版本信息...",  Toast.LENGTH_SHORT).show();
				}else{
					ToastUtil.makeText(this, getResources().getString(R.string.no_network),  Toast.LENGTH_LONG).show();
				}
			}
			break;
		// The next three cases change only the field and its image; onDestroy saves them. Only the
		// receive-message case marks settingsChanged.
		case R.id.bt_is_download_no_wifi:
			downloadNoWifi=!downloadNoWifi; 
			downloadNoWifiSwitch.setImageResource(downloadNoWifi ?  R.drawable.my_single_button_checked: R.drawable.my_single_button_unchecked);
			break;
		case R.id.bt_switch_download_notify:	
			downloadContinue = !downloadContinue; 
			downloadNotifySwitch.setImageResource(downloadContinue ?  R.drawable.my_single_button_checked: R.drawable.my_single_button_unchecked);
			break;
		case R.id.bt_switch_receive_message:	
			receiveMessage = !receiveMessage; 
			receiveMessageSwitch.setImageResource(receiveMessage ?  R.drawable.my_single_button_checked: R.drawable.my_single_button_unchecked);
			settingsChanged = true;
			break;
		case R.id.set_storage:
			Intent intent = new Intent(this, SetDownloadPathActivity.class);
			startActivity(intent);
			break;
		case R.id.set_num_download:
			intent = new Intent(this, SetDownloadNumActivity.class);
			startActivity(intent);
			break;
		case R.id.about_us://关于我们
			intent = new Intent(this, AboutUsActivity.class);
			startActivity(intent);
			break;
		case R.id.logout:
			confirmLogout();
			break;
		}		
	}

	/**
	 * Runs in onResume, so a path picked in SetDownloadPathActivity shows on return. Any root
	 * other than the default one, including null, is labelled external, but only while sdcardList
	 * is non-empty.
	 */
	private void refreshStoragePath(){
		if(storagePathText!=null && DongManApplication.sdcardList.size()>0){
			if(DongManApplication.sdcardRoot!=null && DongManApplication.sdcardRoot.equals(FileUtil.getSDcardRoot_default())){
				storagePathText.setText("手机内置SD卡");
			}else{
				storagePathText.setText("外置SD卡");
			}
		}
		Log.i("test", "txt_storage_path:"+storagePathText.getText());
	}
	/**
	 * Logs only when the receive-message toggle was touched and is now off. It is called from the
	 * back button in the layout, not from the system back key.
	 */
	public void if_click_push(){
		if (settingsChanged) {		
			if (!receiveMessage) {
				StatService.onEvent(this, "count_can_push", "不允许", 1);
			}
		}
	}
	/**
	 * Set by the listener when the spin starts and cleared when it ends. showClearing reads it.
	 */
	private boolean loadingAnimating = false;
	private void showClearing(){
		if(loadingAnimation==null){
			  loadingAnimation = new RotateAnimation(0f,360f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		      loadingAnimation.setDuration(1000);
		      loadingAnimation.setRepeatCount(Animation.INFINITE);
		      loadingAnimation.setInterpolator(new LinearInterpolator());
		      loadingAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
							loadingAnimating = true;
					}
					@Override
					public void onAnimationRepeat(Animation animation) {	
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						loadingAnimating = false;
					}
			  });
		}
		waitingLayout.setVisibility(View.VISIBLE);
        // The flag stops a second tap from restarting a spin that is already running. With an
        // INFINITE repeat count it turns once per 1000 ms until hideClearing cancels it.
        if(!loadingAnimating)
            waitingImage.startAnimation(loadingAnimation);
	}
	/**
	 * Cancelling ends the animation, and the listener then clears loadingAnimating, so a later
	 * showClearing starts the spin again.
	 */
	private void hideClearing(){
		if(loadingAnimation!=null) loadingAnimation.cancel();
		waitingLayout.setVisibility(View.INVISIBLE);
	}
	@Override
	public void onBackPressed() {
		// The system back key first closes an open clear-confirm panel and only otherwise leaves
		// the screen.
		if (confirmClearLayout.isShown()) {
			confirmClearLayout.setVisibility(View.GONE);			
		}else{
			super.onBackPressed();
		}
	}
	/**
	 * This is a raw AsyncTask, so doInBackground runs on a worker thread and onPostExecute on the
	 * main thread. It deletes the image cache, video cache, temp, log and offline-series folders,
	 * skips any whose path is null, and always returns true.
	 */
	class ClearCacheTask extends AsyncTask{
		@Override
		protected Boolean doInBackground(Object... params) {
			
			// The status text goes through progressHandler, which was built on the main thread,
			// because views cannot be touched from this worker thread.
			Message msg_img = new Message();
			Bundle data_img = new Bundle();
			msg_img.setData(data_img);	
			data_img.putString("message", "清除缓存中...");
			progressHandler.sendMessage(msg_img);
			String path_img = FileUtil.getDefaultLocalDir("/DongMan/imgCache/");
			if(path_img!=null){
				File dir_img = new File(path_img);
				FileUtil.deleteDir(dir_img); 
			}
			FileUtil.clearVideoCacheFiles();
			String path_temp = FileUtil.getDefaultLocalDir("/DongMan/tempFile/");
			if(path_temp!=null){
				File dir_temp = new File(path_temp);
				FileUtil.deleteDir(dir_temp); 
			}
			
			String path_log = FileUtil.getDefaultLocalDir("/DongMan/log/");
			if(path_log!=null){
				File dir_log = new File(path_log);
				FileUtil.deleteDir(dir_log); 
			}
			String path_offline_series = FileUtil.getDefaultLocalDir("/DongMan/offlineData//series/");
			if(path_offline_series!=null){
				File dir_offline_series = new File(path_offline_series);
				FileUtil.deleteDir(dir_offline_series); 
			}

			return true;
		}
		@Override
		protected void onPostExecute(Object result) {			
			onClearDone((Boolean)result);
		}

		/**
		 * The size is set to zero without measuring the folders again. The finish message is
		 * delayed 1000 ms so the done text shows before the panel closes.
		 */
		protected void onClearDone(Boolean result){
			//重新刷新存储大小
			cacheEmpty = true;
			
			storageSizeText.setText("0.00MB");
			clearInfoText.setText("清除缓存完毕。");

			hideClearing();
			
			Message msg_finish = new Message();
			Bundle data_finish = new Bundle();
			msg_finish.setData(data_finish);	
			data_finish.putString("message", "finish");
			progressHandler.sendMessageDelayed(msg_finish, 1000);
		}
		
	}
	/**
	 * A "finish" message closes the confirm panel. Any other text is shown as clearing status.
	 */
	Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			String message = msg.getData().getString("message");
			if("finish".equals(message)){
				confirmClearLayout.setVisibility(View.GONE);
			}else{
				clearInfoText.setText(message);
			}
		}
	};
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// The three switches are saved here. commit writes synchronously before the activity goes
		// away.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("is_download_no_wifi", downloadNoWifi);
		editor.putBoolean("is_receive_message", receiveMessage);
		editor.putBoolean("is_download_continue", downloadContinue);
		editor.commit();
	}
	

	 @Override
	 protected void onResume() {
	 super.onResume();
	 refreshStoragePath();
	 // Read again on each resume so a count chosen in SetDownloadNumActivity shows on return.
	 downloadNumText.setText(""+DongManApplication.downloadNum);
	 }
	 
	 @Override
	 public void onPause() {
	    super.onPause();
	 }

	/**
	 * flag "1" turns location showing on, and "0" turns it off. When offline the images go back to
	 * the opposite of flag; for "0" that is showPositionSwitch(true). A reply whose JSON "flag" is
	 * "1" updates the user and the application, and any other flag puts the switch back. The
	 * reply's "msg" is toasted in both cases. An empty reply or bad JSON leaves the switch as
	 * flipped.
	 */
	private void updateLocationSetting(final String flag){
		
		String Luid="";
		String accesskey ="";
		
		final User2 current_user = DongManApplication.currentUser;		
		if(current_user!=null){
			Luid = current_user.getUid();
			accesskey = current_user.getAccesskey();
		}
		if (!NetworkUtil.dataConnected(this)) {	
			ToastUtil.makeText(this, "无法连接到网络！", Toast.LENGTH_SHORT).show();
			showPositionSwitch(!"1".equals(flag));
		}else{
			AsyncHttpClient asyncHttp = new AsyncHttpClient();
			String temp_url = AppConstants2.UPDATE_USER_SHOW_LOCATION_API_URL;
			RequestParams rp = new RequestParams();
			rp.put("Luid", Luid);
			rp.put("accesskey", accesskey);
			rp.put("flag", flag);	
			asyncHttp.get(temp_url, rp, new TextResponseHandler() {
				@Override
				public void onSuccess(String arg0) {
					super.onSuccess(arg0);
					try {
						if(arg0!=null&&  arg0.length()!=0){
							JSONObject json = new JSONObject(arg0);
							if("1".equals(json.optString("flag"))){
								if(current_user!=null){
									current_user.setShow_location(flag);
								}
								DongManApplication.getInstance().updateShowLocation(flag);
							}else{
								showPositionSwitch(!"1".equals(flag));
							}
							ToastUtil.makeText(SettingActivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}			
			});
		}
	}
 

	/**
	 * true shows the open image and false shows the closed one; exactly one of the two is visible.
	 */
	private void showPositionSwitch(boolean open){
		positionOpenSwitch.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
		positionCloseSwitch.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
	}

 /**
  * Started without a result, so this screen does nothing further. The dialog gets "login" as its
  * action_commit.
  */
 public void confirmLogin(){
     Intent intent = new Intent();
     intent.setClass(this, ConfirmDialogActivity.class);
     intent.putExtra("confirm","您还没有登录哦~请先登录…");
     intent.putExtra("title","登录提示");
     intent.putExtra("commit","立即登录");
     intent.putExtra("cancel","我再看看");
     intent.putExtra("action_commit","login");
     startActivity(intent);
 }

}
