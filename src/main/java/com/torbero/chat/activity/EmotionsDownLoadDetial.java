/*
 * Shows one emoticon package (name, size, description, cover image and face grid) and lets the
 * user download or remove it. The load button's label doubles as its state. The download label
 * starts an ExpressionDownloadTask and EmotionsDownLoadService, and progress returns as
 * "MyReceiver_Detail" broadcasts that DetailProgressReceiver applies only when their position
 * matches this screen's. The remove label opens an inline confirmation whose commit deletes the
 * package folder and broadcasts the removed name on "MyReceiver_Action". The package and the
 * percentage are saved across recreation so an in-flight progress bar can be redrawn.
 */
package com.torbero.chat.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.chat.Utils.ExpressionDownloadTask;
import com.torbero.chat.adapter.EmotionAdapter;
import com.torbero.entity.EmotionFace;
import com.torbero.entity.EmotionPackage;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.GifEmotionDetailPopup;
import com.torbero.kandongman.views.UnScrollableGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileUtil;
import unnamed.AppUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.ToastUtil;

/**
 * description :表情包详情
 */
public class EmotionsDownLoadDetial extends BaseActivity implements OnItemLongClickListener{
	/**
	 * Created in onCreate and used once, to post scrollToTopTask 100 ms later.
	 */
	private Handler handler;
	private Runnable scrollToTopTask;
	
	private Activity activity;
	
	private String localDir;
	
	/**
	 * Starts true and is set false by listLocalPackages when the emotions directory path is null
	 * or empty. The download click then shows the no-SD-card toast instead of starting a download.
	 */
	private boolean storageAvailable;
	
	private EmotionPackage emotion;
	private ImageView backButton;
	private TextView titleView;
	private TextView nameView;
	private TextView sizeView;
	private TextView descView;
	private TextView loadButton;
	private TextView progressText;
	private ImageView backgroundImage;
	private ProgressBar progressBar;
	private UnScrollableGridView emotionsGrid;

	private EmotionAdapter adapter;

	private ScrollView scrollView;

	private Button cancelButton;
	private Button commitButton;
	private LinearLayout confirmLayout;
	
	private DetailProgressReceiver progressReceiver;
	
	private GifEmotionDetailPopup loadingDialog;
	/**
	 * While this is true, the back key hides the confirmation rather than finishing the activity.
	 */
	private boolean confirmShowing = false;
	
	/**
	 * The package's position in the caller's list. It tags the download task and is compared with
	 * each progress broadcast; broadcasts for any other position are ignored.
	 */
	private int position = 0;
	/**
	 * The last percentage received by DetailProgressReceiver, from 0 to 100. onSaveInstanceState
	 * writes it out.
	 */
	private int progress = 0;
	
	public EmotionsDownLoadDetial() {
		this.scrollToTopTask = new Runnable() {

			public void run() {
				scrollView.scrollTo(0, 0);
			}
		};
		this.storageAvailable = true;
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.emotions_down_load_layout);
		
		this.activity = this;
		if(savedInstanceState == null) {
			this.emotion = (EmotionPackage)this.getIntent().getSerializableExtra("emotion_detail_item");
			// Position defaults to 0, which onSaveInstanceState treats as nothing to save.
			this.position = this.getIntent().getIntExtra("position", 0);
		}else {
			this.emotion = (EmotionPackage)savedInstanceState.getSerializable("emotion_detail_item");
			// Nothing is saved at position 0 or at progress 100, so the package comes from the intent.
			if(this.emotion == null)
				this.emotion = (EmotionPackage)this.getIntent().getSerializableExtra("emotion_detail_item");
			// Position always comes from the intent, because onSaveInstanceState never stores it.
			this.position = this.getIntent().getIntExtra("position", 0);
		}
		// This is the same base directory that listLocalPackages scans and that the remove commit
		// deletes from.
		this.localDir = FileUtil.getDefaultLocalDir("/DongMan/emotions/");	//获取本地default file
		
		this.loadingDialog = new GifEmotionDetailPopup(this.activity);
		
		
		//初始化views
		this.initViews(savedInstanceState);
		
		//注册广播
		progressReceiver = new DetailProgressReceiver();
		IntentFilter filter = new IntentFilter("MyReceiver_Detail");
		// The receiver stays registered until onDestroy and picks up the progress that
		// EmotionsDownLoadService relays.
		this.registerReceiver(progressReceiver, filter);
		
		//滑动到顶部,不然自动滑动到最底下面
		this.handler = new Handler();
		this.handler.postDelayed(this.scrollToTopTask, 100L);
	}
	
	
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		 // State is written only when position is nonzero and progress is not 100. The int stored
		 // under "current_position" is this.progress. initViews reads it back as progress.
		 if(position != 0) {
			 if(progress != 100) {
				 outState.putInt("current_position", this.progress);
				 outState.putSerializable("emotion_detail_item", this.emotion);
			 }
		 }
	}

	//初始化views
	private void initViews(Bundle savedInstanceState) {
		this.scrollView = (ScrollView)findViewById(R.id.scrollview);
		this.confirmLayout = (LinearLayout)findViewById(R.id.ll_is_sure);
		this.cancelButton = (Button)findViewById(R.id.linear_back_cancel);
		this.commitButton = (Button)findViewById(R.id.linear_back_commit);
		this.titleView = (TextView)findViewById(R.id.emotion_title);
		this.nameView = (TextView)findViewById(R.id.tv_emotions_name);
		this.sizeView = (TextView)findViewById(R.id.tv_emotions_size);
		this.descView = (TextView)findViewById(R.id.tv_emotions_context);
		this.loadButton = (TextView)findViewById(R.id.tv_emotions_load);
		this.progressText = (TextView)findViewById(R.id.tv_emotions_progress);
		this.backButton = (ImageView)findViewById(R.id.bt_emotions_back);
		this.backButton.setOnClickListener(this.clickListener);
		this.loadButton.setOnClickListener(this.clickListener);
		this.cancelButton.setOnClickListener(this.clickListener);
		this.backgroundImage = (ImageView)findViewById(R.id.iv_emotions_background);
		this.progressBar = (ProgressBar)findViewById(R.id.pb_emotions_progress);
		
		if(savedInstanceState != null) {
			// The key "current_position" holds the saved percentage. Only values strictly between
			// 0 and 100 swap the button for the bar; for example, a save at 42 hides the button
			// and shows 42% with the bar at 42.
			int progress = savedInstanceState.getInt("current_position");
			if(progress > 0 && progress < 100) {
				this.loadButton.setVisibility(View.GONE);
				this.progressBar.setVisibility(View.VISIBLE);
				this.progressText.setVisibility(View.VISIBLE);
				this.progressText.setText(progress+"%");
				this.progressBar.setProgress(progress);
			}
		}
		
		
		//初始化表情适配器
		this.emotionsGrid = (UnScrollableGridView)findViewById(R.id.my_emotions_grid);
		this.emotionsGrid.setOnItemLongClickListener(this);
		adapter = new EmotionAdapter(this.activity);
		this.emotionsGrid.setAdapter(adapter);
		
		//赋值
		if(emotion != null) {
			this.titleView.setText(this.emotion.getName());
			this.nameView.setText(this.emotion.getName());
			this.sizeView.setText(this.emotion.getFilesize());
			this.descView.setText(this.emotion.getDesc());
			// The folder name is derived from the download URL through extractPackageName. The
			// button shows remove when listLocalPackages found a non-empty folder with that name,
			// and download otherwise.
			String download_packae_name = extractPackageName(this.emotion.getUrl());
			List<String> emotions_package_list = listLocalPackages();
			// A null list means no storage directory; the button's visibility and text are then
			// left as the layout defines them.
			if(emotions_package_list != null) {
				this.loadButton.setVisibility(View.VISIBLE);
				if(emotions_package_list.contains(download_packae_name)) {
					this.loadButton.setBackgroundResource(R.drawable.tv_delete_kuang);
					this.loadButton.setText("移除");
					this.loadButton.setTextColor(this.activity.getResources().getColor(R.color.emotion_delete_text));
				}else {
					this.loadButton.setBackgroundResource(R.drawable.tv_loading_kuang);
					this.loadButton.setText("下载");
					this.loadButton.setTextColor(this.activity.getResources().getColor(R.color.emotion_load_text));
				}
			}
			List<EmotionFace> faces_list = emotion.getFaces_list();
			adapter.setData(faces_list);
		}
		
		ImageLoader.getInstance().displayImage(emotion.getHead(), backgroundImage);
	}
	
	// 确认移除表情包对话框
	public void show() {
		this.confirmLayout.setVisibility(View.VISIBLE);
		this.confirmShowing = true;
		// The commit listener is reattached on every show and reads the package URL at click time.
		this.commitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//删除文件   之后修改界面内容
				String delete_packae_name = extractPackageName(EmotionsDownLoadDetial.this.emotion.getUrl());
				// Deleting this folder means a later local scan no longer finds the package, so
				// the screen shows download again.
				FileUtil.deleteDownloadFiles(localDir + File.separator + delete_packae_name);
				EmotionsDownLoadDetial.this.loadButton.setBackgroundResource(R.drawable.tv_loading_kuang);
				EmotionsDownLoadDetial.this.loadButton.setText("下载");
				EmotionsDownLoadDetial.this.loadButton.setTextColor(EmotionsDownLoadDetial.this.activity.getResources().getColor(R.color.emotion_load_text));
				
				// Tag 1 together with the package name tells receivers of "MyReceiver_Action"
				// which package was removed.
				Intent intent = new Intent("MyReceiver_Action");
				intent.putExtra("tag", 1);
				intent.putExtra("emotions", delete_packae_name);
				EmotionsDownLoadDetial.this.activity.sendBroadcast(intent);
				
				EmotionsDownLoadDetial.this.confirmLayout.setVisibility(View.GONE);
				confirmShowing = false;
			}
		});
	}
	
	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			//返回
			case R.id.bt_emotions_back:
				EmotionsDownLoadDetial.this.finish();
				break;
			//取消
			case R.id.linear_back_cancel:
				EmotionsDownLoadDetial.this.confirmLayout.setVisibility(View.GONE);
				confirmShowing = false;
				break;
			//下载
			case R.id.tv_emotions_load:
				if(emotion != null) {
					// The visible label selects the action. Any change to the label strings must
					// also be made in initViews, in the remove commit and in both 100% paths.
					if("下载".equals(loadButton.getText().toString())) {	//可下载
						
						if(storageAvailable) {
							// A free-space value below 20*1024 (20480) stops the download with a
							// toast before the download type is checked.
							if(AppUtil.getFreeDiskSpace() < (20*1024) && activity!=null) {
								ToastUtil.makeText(activity, "空间不足！", Toast.LENGTH_SHORT).show();
								return ;
							}
							// Only packages whose download type is the string "1" are fetched; any
							// other type gets the upgrade prompt.
							if("1".equals(emotion.getDownloadType())) {	//下载表情
								loadButton.setVisibility(View.GONE);
								progressBar.setVisibility(View.VISIBLE);
								//添加显示百分比文字
								progressText.setVisibility(View.VISIBLE);
								progressText.setText("0%");
								progressBar.incrementProgressBy(0);
								// The task carries this screen's position. The service started
								// next relays "emotions_dwon_load_service" broadcasts as the
								// "MyReceiver_Detail" ones this screen listens for.
								ExpressionDownloadTask task = new ExpressionDownloadTask(activity, emotion.getUrl(), position);
								task.execute();
								Intent intent_service = new Intent(activity,EmotionsDownLoadService.class);
								activity.startService(intent_service);
							}else {
								ToastUtil.makeText(activity, "当前表情不能下载，请升级版本！", Toast.LENGTH_SHORT).show();
								return ;
							}
						}else {
							ToastUtil.makeText(activity, "未检测到SD卡,无法执行此操作!!!", Toast.LENGTH_SHORT).show();
							return ;
						}
					}else if("移除".equals(loadButton.getText().toString())) {	//移除操作
						show();
					}
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * 显示下载进度
	 */
	private void showProgress(Message msg, int position) {
		// The percentage comes from msg.arg1. At 100 the button turns into remove; otherwise
		// incrementProgressBy adds that amount to the bar's current value, unlike the receiver,
		// which sets the value with setProgress.
		int progress = msg.arg1;
		if(progress == 100) {
				progressText.setText(progress + "%");
				this.loadButton.setVisibility(View.VISIBLE);
				this.progressBar.setVisibility(View.GONE);
				this.progressText.setVisibility(View.GONE);
				//下载结束  变成删除
				this.loadButton.setBackgroundResource(R.drawable.tv_delete_kuang);
				this.loadButton.setText("移除");
				this.loadButton.setTextColor(activity.getResources().getColor(R.color.emotion_delete_text));
		    	this.loadButton.setClickable(true);
		}else {
			progressBar.incrementProgressBy(progress);
			progressText.setText(progress + "%");
		}
	}
	
	
	
	

	/**
	 * 提取表情包名字
	 */
	private String extractPackageName(String package_path) {
		// Takes the last path segment and keeps the text before its first dot. For "a/b/cats.zip"
		// the last segment is "cats.zip" and the result is "cats"; a segment with no dot is
		// returned whole.
		String[] split = package_path.split("/");
		String[] split2 = split[split.length -1].split("\\.");
		String download_package_name = split2[0];
		return download_package_name;
	}
	
	/**
	 * 读取本地表情包
	 * @return
	 */
	private List<String> listLocalPackages() {
		// Collects the names of non-empty subfolders of the emotions directory and deletes empty
		// ones during the scan. Returns null and sets storageAvailable to false when the path is
		// null or empty.
		List<String> local_package_list = new ArrayList<String>();
		String emotions_base_path = FileUtil.getDefaultLocalDir("/DongMan/emotions/");
		//sengcard  not available
		if(emotions_base_path != null && !"".equals(emotions_base_path)) {
			File file = new File(emotions_base_path);
			File[] files = file.listFiles();
			for(File f : files) {
				if(f.exists() && f.isDirectory())
					if(f.list().length > 0) {
						local_package_list.add(f.getName());
					}else {
						f.delete();
					}
			}
		}else {
			this.storageAvailable = false;
			local_package_list = null;
		}
		
		return local_package_list;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down is handled; repeats go to the superclass. With the confirmation
		// open, one press closes it and a second press is needed to leave.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				if(this.confirmShowing) {
					confirmLayout.setVisibility(View.GONE);
					confirmShowing = false;
				}else {
					finish();
				}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// 广播接收进度
	class DetailProgressReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("MyReceiver_Detail".equals(action)) {
				// A broadcast without a position extra counts as position 0.
				if((EmotionsDownLoadDetial.this.position == intent.getIntExtra("position", 0))) {	//同一位置
					//赋值progressbar
					EmotionsDownLoadDetial.this.loadButton.setVisibility(View.GONE);
					EmotionsDownLoadDetial.this.progressBar.setVisibility(View.VISIBLE);
					//添加显示百分比文字
					EmotionsDownLoadDetial.this.progressText.setVisibility(View.VISIBLE);
					progressBar.incrementProgressBy(0);
					int progress = intent.getIntExtra("progress", 0);
					// Storing the value lets onSaveInstanceState keep it for redrawing the bar
					// after recreation.
					EmotionsDownLoadDetial.this.progress = progress;
					// At 100 the bar and text are hidden and the button becomes remove, matching
					// what initViews shows once the package folder exists.
					if(progress == 100) {
						EmotionsDownLoadDetial.this.progressText.setText(progress + "%");
						EmotionsDownLoadDetial.this.loadButton.setVisibility(View.VISIBLE);
						EmotionsDownLoadDetial.this.progressBar.setVisibility(View.GONE);
						EmotionsDownLoadDetial.this.progressText.setVisibility(View.GONE);
						//下载结束  变成删除
						EmotionsDownLoadDetial.this.loadButton.setBackgroundResource(R.drawable.tv_delete_kuang);
						EmotionsDownLoadDetial.this.loadButton.setText("移除");
						EmotionsDownLoadDetial.this.loadButton.setTextColor(activity.getResources().getColor(R.color.emotion_delete_text));
				    	EmotionsDownLoadDetial.this.loadButton.setClickable(true);
					}else {
						// setProgress sets the bar to the reported total; for example, 30 then 55
						// leaves the bar at 55.
						EmotionsDownLoadDetial.this.progressBar.setProgress(progress);
						EmotionsDownLoadDetial.this.progressText.setText(progress + "%");
					}
				}
				
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Only GIF packages react. The clicked face, its grid child and the clicked view's screen
		// coordinates are looked up, and returning false leaves the long click unconsumed.
		if(this.emotion != null && emotion.isGif()) {
			EmotionFace emotion_face = this.emotion.getFaces_list().get(position);
			ImageView view_item=(ImageView) emotionsGrid.getChildAt(position).findViewById(R.id.image_emotion); //获得点击的位置
	        int [] location = new int[2];  
			view.getLocationOnScreen(location); 
			//在屏幕上的位置.....X第一个location ... Y第二个
			int locationX = location[0];  
			int locationY = location[1]; 
	        
		}
		return false;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(this.scrollToTopTask != null) {
			this.scrollToTopTask = null;
		}
		if(progressReceiver != null) {
			// This pairs with the registration in onCreate. Clearing the field prevents a second
			// unregister call.
			this.unregisterReceiver(progressReceiver);
			progressReceiver = null;
		}
	}
	
}
