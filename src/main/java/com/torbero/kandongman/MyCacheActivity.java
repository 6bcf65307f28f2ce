/*
 * Shows the offline-cache screen with one tab of unfinished downloads and one of finished series,
 * and drives DownloadService from it. onCreate builds the views, opens the downloading tab and
 * starts the service. Each tab switcher creates its ListView and adapter on first use, reloads the
 * adapter's data on every call and sets currentTab. The edit, select-all, delete and back handlers
 * read currentTab to pick which adapter to act on. While the screen lives, a receiver registered
 * with the first downloading list copies service broadcasts into that tab's rows, and pauses or
 * restarts everything when connectivity drops or returns.
 */
package com.torbero.kandongman;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torbero.entity.CachedVideo;
import com.torbero.entity.DownloadItem;
import com.torbero.entity.DownloadTask;
import com.torbero.service.DownloadService;
import unnamed.ToastUtil;
import com.torbero.kandongman.views.LoadingDialog;

import java.util.List;

import com.torbero.kandongman.adapter.DownloadedAdapter;
import com.torbero.kandongman.adapter.DownloadingAdapter;
import unnamed.FileSizeUtils;

public class MyCacheActivity extends FragmentActivity {
	private DongManApplication application;
	private LinearLayout listContainer;
	private LinearLayout bottomButtonsLayout, storageLayout;
	private TextView downloadingTab, downloadedTab;
	private View backButton;
	private Button editButton, selectAllButton, deleteButton;
	private ListView downloadingList, downloadedList;
	private DownloadingAdapter downloadingAdapter;
	private DownloadedAdapter downloadedAdapter;

	/**
	 * Holds TAB_DOWNLOADING or TAB_DOWNLOADED once a tab has been shown; for any other value the
	 * select-all, delete and edit branches leave both adapters alone.
	 */
	private int currentTab;

	private static final int TAB_DOWNLOADING = 1, TAB_DOWNLOADED = 2;
	private View startPauseAllLayout;
	private ImageView startPauseAllIcon;
	private TextView startPauseAllText;
	/**
	 * Tracks what the start/pause-all button currently offers: true means it shows 全部开始.
	 * toggleStartPauseAll flips this before acting, so a caller wanting "pause all" sets it to
	 * false first.
	 */
	private boolean allPaused = true;
	private LinearLayout downloadingIndicator, downloadedIndicator;
	private int selectedTabColor, unselectedTabColor, titleBackgroundColor;

	private BroadcastReceiver downloadReceiver;
	private ConnectivityManager connectivityManager;
	/**
	 * Set when a connectivity broadcast reports no usable network, so the next connected broadcast
	 * restarts all tasks once and clears it.
	 */
	private boolean networkLost;
	/**
	 * The one confirmation dialog in use; showConfirmDialog cancels any earlier one before
	 * building a new one.
	 */
	private AlertDialog confirmDialog;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
		// The field starts null on each new instance, so the first onCreate of an instance reads
		// the application and registers the activity with AppManager.
		if (application == null) {
			application = (DongManApplication) getApplication();
			AppManager.getAppManager().addActivity(this);
		}
		setContentView(R.layout.activity_cache);
		selectedTabColor = getResources().getColor(R.color.tab_color_selected);
		unselectedTabColor = getResources().getColor(R.color.tab_color_unselected);
		titleBackgroundColor = getResources().getColor(R.color.title_background);
		
		listContainer = (LinearLayout) findViewById(R.id.layout_container);
		downloadingTab = (TextView) findViewById(R.id.tab_downloading);
		downloadedTab = (TextView) findViewById(R.id.tab_downloaded);
		downloadingIndicator = (LinearLayout) findViewById(R.id.line_downloading);
		downloadedIndicator = (LinearLayout) findViewById(R.id.line_downloaded);
		bottomButtonsLayout = (LinearLayout) findViewById(R.id.layout_bts);
		storageLayout = (LinearLayout) findViewById(R.id.layout_storage);
		backButton = findViewById(R.id.bt_back);
		editButton = (Button) findViewById(R.id.bt_edit);
		selectAllButton = (Button) findViewById(R.id.bt_selectAll);
		deleteButton = (Button) findViewById(R.id.bt_delete);
		startPauseAllLayout = findViewById(R.id.layout_start_pause_all);
		startPauseAllIcon = (ImageView) findViewById(R.id.bt_start_pause_all);
		startPauseAllText = (TextView) findViewById(R.id.txt_start_pause_all);
		loadingDialog = new LoadingDialog(this, R.style.loading_dialog);
		
		downloadingTab.setOnClickListener(clickListener);
		downloadedTab.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		editButton.setOnClickListener(clickListener);
		selectAllButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		startPauseAllLayout.setOnClickListener(clickListener);

		// Must run before any handler touches downloadingAdapter, because this call creates the
		// adapter and registers the broadcast receiver.
		showDownloadingTab();
		updateStorageInfo();
		
		// Starts the service with no extras when the screen opens; row taps later start it again
		// with a single task's extras.
		Intent intent = new Intent(this, DownloadService.class);
		startService(intent);
	}

	/**
	 * One listener serves every clickable view and dispatches on the view id.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_back:// 返回
				finish();
				break;
			case R.id.bt_edit:// 编辑/取消
				toggleEditMode();
				break;
			case R.id.tab_downloading:// 下载中
				showDownloadingTab();
				break;
			case R.id.tab_downloaded:// 已下载
				showDownloadedTab();
				break;
			case R.id.bt_selectAll:// 全选/全不选
				boolean selectedAll = false;
				if (currentTab == TAB_DOWNLOADING) {
					selectedAll = downloadingAdapter.switchSelectAll();
				} else if (currentTab == TAB_DOWNLOADED) {
					selectedAll = downloadedAdapter.switchSelectAll();
				}
				// switchSelectAll returns the new state, and the label offers the opposite action:
				// 全不选 when every row is now selected, 全选 otherwise.
				selectAllButton.setText(selectedAll ? "全不选" : "全选");
				break;
			case R.id.bt_delete:// 删除
				int count_selected = 0;
				if (currentTab == TAB_DOWNLOADING) {
					count_selected = downloadingAdapter.getSelectedCount();
				} else if (currentTab == TAB_DOWNLOADED) {
					count_selected = downloadedAdapter.getSelectedCount();
				}
				
				// With nothing selected the user gets a toast and no confirmation dialog opens.
				if (count_selected == 0) {
					ToastUtil.makeText(MyCacheActivity.this, "请先选择要删除的记录。", Toast.LENGTH_SHORT).show();
					break;
				}
				
				showConfirmDialog("确认:", "确认删除？");
				break;
			case R.id.layout_start_pause_all:// 全部开始/全部暂停
				toggleStartPauseAll();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Flips edit mode on the current tab's adapter and swaps the bottom action bar with the
	 * storage line; the edit button reads 取消 while editing.
	 */
	private void toggleEditMode() {
		boolean editable = false;
		if (currentTab == TAB_DOWNLOADING) {
			editable = downloadingAdapter.switchEditable();
		} else if (currentTab == TAB_DOWNLOADED) {
			editable = downloadedAdapter.switchEditable();
		}
		bottomButtonsLayout.setVisibility(editable ? View.VISIBLE : View.GONE);
		storageLayout.setVisibility(editable ? View.GONE : View.VISIBLE);
		editButton.setText(editable ? "取消" : "编辑");
	}

	/**
	 * The first call creates the list, adapter, item listener and broadcast receiver; later calls
	 * reuse them. Every call resets the edit-mode labels and bars, reloads the data and rebuilds
	 * the container.
	 */
	private void showDownloadingTab() {
		downloadingTab.setTextColor(selectedTabColor);
		downloadedTab.setTextColor(unselectedTabColor);
		downloadingIndicator.setBackgroundColor(selectedTabColor);
		downloadedIndicator.setBackgroundColor(titleBackgroundColor);
		startPauseAllLayout.setVisibility(View.VISIBLE);
		selectAllButton.setText("全选");
		editButton.setText("编辑");
		bottomButtonsLayout.setVisibility(View.GONE);
		storageLayout.setVisibility(View.VISIBLE);
		if (downloadingList == null) {
			downloadingList = new ListView(this);
			downloadingList.setClickable(false);
			downloadingAdapter = new DownloadingAdapter(this);
			downloadingList.setAdapter(downloadingAdapter);
			downloadingList.setOnItemClickListener(new OnItemClickListener() {
				Context context = MyCacheActivity.this;

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long view_id) {
					// In edit mode a tap toggles the row's selection in the adapter and mirrors
					// the result in the row's checkbox.
					if (downloadingAdapter.isEditable()) {
						boolean selected = downloadingAdapter.selectAt(position);
						CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
						cb.setChecked(selected);
					} else {
						ImageView cache_video_bt = (ImageView) view.findViewById(R.id.cache_bt);
						TextView cache_video_status = (TextView) view.findViewById(R.id.cache_status);
						// Status codes as this screen labels them: 1 下载中, 3 等待中, 4 已暂停, 5 失败 (set
						// on error) and 2 for a finished task.
						CachedVideo video = (CachedVideo) downloadingAdapter.getData().get(position);
						if (video == null) {
							return;
						}
						// A running or waiting row (1 or 3) is paused locally and the service is
						// told by a pause broadcast carrying the row id; a paused or failed row (4
						// or 5) is resumed.
						switch (video.getStatus()) {
						case 1:
						case 3: {
							video.setStatus(4);
							cache_video_status.setText("已暂停");
							cache_video_bt.setImageResource(R.drawable.bt_download_pause);
							//发送暂停广播
							Intent intent = new Intent("com.dongman.download.pause");
							intent.putExtra("id", video.getId());
							Log.i("test", "发送暂停广播");
							context.sendBroadcast(intent);
							
							break;
						}
						case 4:
						case 5: {
							// Caps visible concurrency at three: with three or more rows running,
							// the row is marked waiting (3) and the database is updated; otherwise
							// it shows as downloading. Either way the service is started with the
							// task's extras.
							if (downloadingAdapter.getRunningCount() >= 3) {
								video.setStatus(3);
								cache_video_status.setText("等待中");
								cache_video_bt.setImageResource(R.drawable.bt_download_wait);
								DongManApplication.downloadDb.updateStatus(video.getId(), 3);
							} else {
								video.setStatus(1);
								TextView cache_video_speed = (TextView) view.findViewById(R.id.cache_speed);
								cache_video_status.setText("下载中");
								cache_video_speed.setText("速度：0kB/s");
								cache_video_speed.setVisibility(View.VISIBLE);
								cache_video_bt.setImageResource(R.drawable.bt_downloading);
							}
							//发送开始下载服务
							Intent intent = new Intent(context, DownloadService.class);
							intent.putExtra("id", video.getId());
							intent.putExtra("vid", video.getVid());
							intent.putExtra("seriesId", video.getSeriesId());
							intent.putExtra("taskType", 2);
							intent.putExtra("video_from", video.getVideo_from());
							intent.putExtra("vname", video.getName());
							intent.putExtra("resource_type", video.getVtype());
							intent.putExtra("download_url", video.getUrl());
							context.startService(intent);
							
							break;
						}
						default:
							break;
						}
						
						// Rebuilds the start/pause-all button from the rows after the change. Only
						// a list whose rows are all status 4 counts as paused, so a waiting or
						// failed row makes the button offer 全部暂停.
						if (isAllPaused()) {
							//全部下载暂停
							allPaused = true;
							startPauseAllLayout.setBackgroundColor(Color.parseColor("#99CC33"));
							startPauseAllIcon.setImageResource(R.drawable.bt_download_start_all);
							startPauseAllText.setText("全部开始");
						} else {
							//全部开始
							startPauseAllLayout.setBackgroundColor(Color.parseColor("#999999"));
							startPauseAllIcon.setImageResource(R.drawable.bt_download_pause_all);
							startPauseAllText.setText("全部暂停");
						}
					}

				}
			});
			registerDownloadReceiver();
		}
		// Reloads the adapter's data each time the tab is shown, so returning to the tab picks up
		// changes made elsewhere.
		downloadingAdapter.setDownloadingData();
		listContainer.removeAllViews();
		// An empty list replaces the list with a tip and hides the edit button; otherwise the edit
		// button comes back and the list is shown.
		if (downloadingAdapter.getData().size() == 0) {
			showEmptyDownloading();
		} else {
			editButton.setVisibility(View.VISIBLE);
			listContainer.addView(downloadingList);
		}
		
		// Initial button state comes from the running count: for example 0 running sets allPaused
		// to true and the button offers 全部开始, while 2 running offers 全部暂停.
		int runningCount = downloadingAdapter.getRunningCount();
		if (runningCount > 0) {
			//有正在进行的任务，显示全部暂停的tag
			allPaused = false;
			startPauseAllLayout.setBackgroundColor(Color.parseColor("#999999"));
			startPauseAllIcon.setImageResource(R.drawable.bt_download_pause_all);
			startPauseAllText.setText("全部暂停");
		} else {
			//所有下载任务已暂停，显示全部开始的tag
			allPaused = true;
			startPauseAllLayout.setBackgroundColor(Color.parseColor("#99CC33"));
			startPauseAllIcon.setImageResource(R.drawable.bt_download_start_all);
			startPauseAllText.setText("全部开始");
		}
		
		// Set after the view is built; the click handlers and the delete runnable read it to
		// choose the adapter.
		currentTab = TAB_DOWNLOADING;
	}

	/**
	 * Same flow as the downloading tab but without the start/pause-all control or a broadcast
	 * receiver; rows here are whole series.
	 */
	private void showDownloadedTab() {
		downloadedTab.setTextColor(selectedTabColor);
		downloadingTab.setTextColor(unselectedTabColor);
		downloadedIndicator.setBackgroundColor(selectedTabColor);
		downloadingIndicator.setBackgroundColor(titleBackgroundColor);
		startPauseAllLayout.setVisibility(View.GONE);
		selectAllButton.setText("全选");
		editButton.setText("编辑");
		bottomButtonsLayout.setVisibility(View.GONE);
		storageLayout.setVisibility(View.VISIBLE);
		if (downloadedList == null) {
			downloadedList = new ListView(this);
			downloadedAdapter = new DownloadedAdapter(this);
			downloadedList.setAdapter(downloadedAdapter);
			downloadedList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (downloadedAdapter.isEditable()) {
						boolean selected = downloadedAdapter.selectAt(position);
						CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
						cb.setChecked(selected);
					} else {
						Intent intent = new Intent();
						// 每行是一部作品，打开它已下载的各集
						DownloadTask series = downloadedAdapter.getData().get(position);
						// The series id, name and type are the extras DownloadedListActivity
						// receives to list the cached episodes.
						intent.putExtra("seriesId", series.getId());
						intent.putExtra("seriesName", series.getName());
						intent.putExtra("type", series.getType());
						intent.setClass(MyCacheActivity.this, DownloadedListActivity.class);
						startActivity(intent);
					}
				}
			});
		}
		downloadedAdapter.setDownloadedData();
		listContainer.removeAllViews();
		if (downloadedAdapter.getData().size() == 0) {
			showEmptyDownloaded();
		} else {
			editButton.setVisibility(View.VISIBLE);
			listContainer.addView(downloadedList);
		}
		currentTab = TAB_DOWNLOADED;
	}

	/**
	 * Appends the tip to listContainer without clearing it, so callers clear the container first
	 * when a list is present. The start/pause-all control is hidden because no task is left to
	 * control.
	 */
	private void showEmptyDownloading() {
		editButton.setVisibility(View.INVISIBLE);
		bottomButtonsLayout.setVisibility(View.GONE);
		View view_tip = LayoutInflater.from(this).inflate(R.layout.tip_blank, null);
		TextView txt_tip = (TextView) view_tip.findViewById(R.id.txt_tip);
		txt_tip.setText("好看的动漫快到碗里来");
		listContainer.addView(view_tip);
		startPauseAllLayout.setVisibility(View.GONE);
	}

	private void showEmptyDownloaded() {
		editButton.setVisibility(View.INVISIBLE);
		bottomButtonsLayout.setVisibility(View.GONE);
		View view_tip = LayoutInflater.from(this).inflate(R.layout.tip_blank, null);
		TextView txt_tip = (TextView) view_tip.findViewById(R.id.txt_tip);
		txt_tip.setText("碗里空空的");
		listContainer.addView(view_tip);
	}

	/**
	 * Converts byte counts to GB by dividing by 2^30 and prints two decimals, e.g. 3221225472
	 * available bytes becomes 3.00GB.
	 */
	private void updateStorageInfo() {
		TextView storage_txt = (TextView) findViewById(R.id.storage_txt);
		long total = FileSizeUtils.getFileSize(DongManApplication.sdcardRoot);
		long available = FileSizeUtils.getFileAvailable(DongManApplication.sdcardRoot);
		double t_gb = total * 1.0 / (1 << 30);
		double a_gb = available * 1.0 / (1 << 30);
		String tip = "剩余空间" + String.format("%.2f", a_gb) + "GB，共" + String.format("%.2f", t_gb) + "GB";
		storage_txt.setText(tip);
	}
	
	/**
	 * Called once, when the downloading list is first created, and undone in onDestroy; the
	 * receiver updates both the row data and the visible row views.
	 */
	private void registerDownloadReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dongman.download.start");
		filter.addAction("com.dongman.download.update");
		filter.addAction("com.dongman.download.pause");
		filter.addAction("com.dongman.download.completed");
		filter.addAction("com.dongman.download.error");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		downloadReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					//网络连接状态变化
					NetworkInfo net_info = connectivityManager.getActiveNetworkInfo();
					// Only a connected and available active network counts as online; a null
					// NetworkInfo counts as offline.
					if (net_info != null && net_info.getState() == NetworkInfo.State.CONNECTED && net_info.isAvailable()) {
						if (networkLost == true) {
							//重新连接上网络后，“全部开始”
							networkLost = false;
							allPaused = true;//这句控制toggleStartPauseAll()开始任务
							toggleStartPauseAll();
						}
					} else {
						//没有网络连接，“全部暂停”
						ToastUtil.makeText(MyCacheActivity.this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
						// Setting false first makes toggleStartPauseAll flip to paused, which
						// pauses every row and broadcasts pause-all.
						allPaused = false;
						toggleStartPauseAll();
						networkLost = true;
					}
				}
				// A connectivity broadcast also falls through to here; without a matching "id"
				// extra no row matches and the method returns.
				String id = intent.getStringExtra("id");
				List<DownloadItem> list_video = downloadingAdapter.getData();
				DownloadItem video = null;
				// Finds the data item with the broadcast's id; without a break, the last match
				// wins if ids repeat.
				for (int i = 0; i < list_video.size(); i++) {
					if (list_video.get(i).getId().equals(id)) {
						video = list_video.get(i);
					}
				}
				if (video == null) {
					return;
				}
				
				// Progress arriving for a row the user already paused would otherwise flip it back
				// to downloading.
				if (action.equals("com.dongman.download.update") && video.getStatus() == 4) {// 已暂停的任务忽略进度更新
					return;
				}
				
				// The status is written to the data item before the view lookup, so a row scrolled
				// out of view still shows the right state when it is bound again. A completed task
				// is removed from the list and the method returns here.
				if (action.equals("com.dongman.download.update") || action.equals("com.dongman.download.start")) {
					video.setStatus(1);
				}else if (action.equals("com.dongman.download.pause")) {
					video.setStatus(4);
				}else if (action.equals("com.dongman.download.error")) {
					video.setStatus(5);
				}else if (action.equals("com.dongman.download.completed")) {
					video.setStatus(2);
					video.setProgress(100);
					ToastUtil.makeText(MyCacheActivity.this, video.getTitle()+"下载完成。", Toast.LENGTH_SHORT).show();
					downloadingAdapter.getData().remove(video);
					downloadingAdapter.notifyDataSetChanged();
					return;
				}
				// Maps the data index to a child view of the list: with the first visible position
				// at 4, the row at index 6 is child 2. A row above or below the visible window
				// yields no child and the method returns.
				int firstPosition = downloadingList.getFirstVisiblePosition();
				View item = null;
				for (int i = firstPosition; i < list_video.size(); i++) {
					video = list_video.get(i);
					if (video.getId().equals(id)) {
						item = downloadingList.getChildAt(i-firstPosition);
						break;
					}
				}
				if (item == null) {
					return;
				}
				ProgressBar cache_video_progress = (ProgressBar) item.findViewById(R.id.cache_progress);
				TextView cache_video_percentage = (TextView) item.findViewById(R.id.cache_percentage);
				TextView cache_video_speed = (TextView) item.findViewById(R.id.cache_speed);
				ImageView cache_video_bt = (ImageView) item.findViewById(R.id.cache_bt);
				TextView cache_video_status = (TextView) item.findViewById(R.id.cache_status);
				if (action.equals("com.dongman.download.start")) {
					video.setStatus(1);
					cache_video_status.setText("下载中");
					cache_video_speed.setText("速度：0kB/s");
				} else if (action.equals("com.dongman.download.update")) {
					//更新下载进度
					video.setStatus(1);
					// Missing extras default to 0; the speed is shown as kB/s without conversion.
					int percent = intent.getIntExtra("percent", 0);
					long downloadSpeed = intent.getLongExtra("downloadSpeed", 0);
					video.setProgress(percent);
					video.setSpeed(downloadSpeed);
					cache_video_status.setText("下载中");
					cache_video_progress.setProgress(percent);
					cache_video_speed.setText("速度："+downloadSpeed+"kB/s");
					cache_video_speed.setVisibility(View.VISIBLE);
					cache_video_percentage.setText(percent+"%");
					cache_video_bt.setImageResource(R.drawable.bt_downloading);
				} else if (action.equals("com.dongman.download.pause")) {
					video.setStatus(4);
					cache_video_status.setText("已暂停");
					cache_video_speed.setVisibility(View.INVISIBLE);
					cache_video_bt.setImageResource(R.drawable.bt_download_pause);
					// The pause toast only appears when the service attached a non-empty message.
					String errMsg = intent.getStringExtra("message");
					if (errMsg != null && !"".equals(errMsg)) {
						ToastUtil.makeText(MyCacheActivity.this, errMsg, Toast.LENGTH_SHORT).show();
					}
				} else if (action.equals("com.dongman.download.completed")) {
					//下载完成
					video.setStatus(2);
					video.setProgress(100);
					cache_video_status.setText("已完成");
					cache_video_speed.setVisibility(View.INVISIBLE);
					cache_video_percentage.setText("100%");
					cache_video_progress.setProgress(100);
					ToastUtil.makeText(MyCacheActivity.this, video.getTitle()+"下载完成。", Toast.LENGTH_SHORT).show();
					downloadingAdapter.getData().remove(video);
					downloadingAdapter.notifyDataSetChanged();
				} else if (action.equals("com.dongman.download.error")) {
					//下载错误
					video.setStatus(5);
					cache_video_status.setText("失败");
					cache_video_speed.setVisibility(View.INVISIBLE);
					cache_video_bt.setImageResource(R.drawable.bt_download_fail);
					String errMsg = intent.getStringExtra("message");
					ToastUtil.makeText(MyCacheActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				}
			}
		};
		registerReceiver(downloadReceiver, filter);
	}

	/**
	 * Flips allPaused and then acts on the new value: true pauses every row in the adapter and
	 * broadcasts pause-all, false starts them all and broadcasts start-all. For example, tapping
	 * while the button shows 全部暂停 (false) pauses everything.
	 */
	private void toggleStartPauseAll() {
		allPaused = !allPaused;
		if (allPaused) {
			startPauseAllLayout.setBackgroundColor(Color.parseColor("#99CC33"));
			startPauseAllIcon.setImageResource(R.drawable.bt_download_start_all);
			startPauseAllText.setText("全部开始");
			downloadingAdapter.pauseAll();
			
			//发送暂停广播
			Intent intent = new Intent("com.dongman.download.pause.all");
			Log.i("test", "发送全部暂停广播");
			sendBroadcast(intent);
		} else {
			startPauseAllLayout.setBackgroundColor(Color.parseColor("#999999"));
			startPauseAllIcon.setImageResource(R.drawable.bt_download_pause_all);
			startPauseAllText.setText("全部暂停");
			downloadingAdapter.startAll();
			
			//发送开始广播
			Intent intent = new Intent("com.dongman.download.start.all");
			Log.i("test", "发送全部开始广播");
			sendBroadcast(intent);
		}
	}
	
	
	
	/**
	 * Returns true only if every row has status 4; an empty list also counts as all paused.
	 */
	private boolean isAllPaused() {
		List<DownloadItem> list_video = downloadingAdapter.getData();
		for (DownloadItem video : list_video) {
			if (video.getStatus() != 4) {
				return false;
			}
		}
		return true;
	}
	
	private void startDownloadTask() {
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("taskType", 3);
		startService(intent);
	}

	/**
	 * The positive slot is labelled 取消 and just closes; the negative slot is labelled 删除 and
	 * deletes, so the handlers follow the labels, not the slot names.
	 */
	private void showConfirmDialog(String title, String message) {
		if (confirmDialog != null) {
			confirmDialog.cancel();
		}
		
		confirmDialog = null;
		confirmDialog = new AlertDialog.Builder(MyCacheActivity.this)
				.setTitle(title).setMessage(message)
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmDialog.cancel();
					}
				}).setNegativeButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmDialog.dismiss();
						loadingDialog.show();
						// The deletion is posted to the main thread's queue, so it runs after this
						// click handler returns and the loading dialog is up; toggleEditMode below
						// therefore leaves edit mode before the selected rows are deleted.
						Handler h = new Handler();
						h.post(new Runnable() {
							@Override
							public void run() {
								if (currentTab == TAB_DOWNLOADING) {
									downloadingAdapter.deleteSelected();
									if (downloadingAdapter.getData().size() == 0) {
										showEmptyDownloading();
									}
								} else if (currentTab == TAB_DOWNLOADED) {
									downloadedAdapter.deleteSelected();
									if (downloadedAdapter.getData().size() == 0) {
										showEmptyDownloaded();
									}
								}
								// Deleting cached files changes free space, so the storage line is
								// recomputed before the loading dialog closes.
								updateStorageInfo();
								loadingDialog.dismiss();
							}
						});
						toggleEditMode();
					}
				}).create();
		confirmDialog.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses and resumes the Baidu statistics session in step with the activity lifecycle.
		StatService.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onBackPressed() {//点击返回物理按钮，退出编辑状态
		// Back first leaves edit mode and only finishes when not editing.
		if (currentTab == TAB_DOWNLOADING && downloadingAdapter.isEditable()) {
			toggleEditMode();
		} else if (currentTab == TAB_DOWNLOADED && downloadedAdapter.isEditable()) {
			toggleEditMode();
		} else{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver exists only once the downloading list has been created, so the check avoids
		// unregistering a receiver that was never registered.
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
	}

}
