/*
 * Shows the list of unfinished downloads, lets the user pause or resume each row, and keeps rows
 * in step with DownloadService through broadcasts. Taps on a row set the item's status, update the
 * row views at once, and then either broadcast a pause or start the service with the item's task
 * extras. The receiver registered in onResume looks up the item by its "id" extra, changes its
 * status, and redraws its row only if that row is on screen. Connectivity changes pause every
 * download when the network drops and resume them when WiFi returns. The adapter is the one store
 * of row data that both paths read and change.
 */
package com.torbero.kandongman.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.BookEpisode;
import com.torbero.entity.CachedVideo;
import com.torbero.entity.DownloadItem;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.DownloadingAdapter;
import com.torbero.service.DownloadService;

import java.util.List;

import unnamed.NetworkUtil;
import unnamed.ToastUtil;

/**
 * The root view, list and adapter are built once and kept across view recreation, so the adapter's
 * data survives while the fragment instance lives.
 */
public class DownloadingFragment extends Fragment {
	private Context activity;
	private ListView listView;
	private DownloadingAdapter adapter;
	private View rootView;
	private BroadcastReceiver receiver;
	private View emptyTip;
	/**
	 * start_pause_all flips this flag before acting on it, so it holds the last bulk action taken
	 * (true means all were paused). Starting at true makes the first call start all downloads.
	 */
	private boolean pauseAllFlag = true;
	/**
	 * Set only when the network drops while downloads are running, and cleared only when a WiFi
	 * connection comes back, so mobile data alone never resumes them.
	 */
	private boolean waitingForNetwork;
	private ConnectivityManager connectivityManager;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		// On a second onCreateView the cached view is still attached to its old parent, so it is
		// detached before being returned; the service is started only on the first pass.
		if (rootView == null) {
			rootView = inflater
					.inflate(R.layout.layout_downloading, null);
			listView = (ListView) rootView.findViewById(R.id.list_downloading);
			initListView();
			Intent mIntent = new Intent(activity, DownloadService.class);
			activity.startService(mIntent);
		} else {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	public DownloadingAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Returns 0 while the adapter or its data does not exist yet, such as before onResume has
	 * called loadData.
	 */
	public int getDownloadingCount() {
		return adapter != null && adapter.getData() != null ? adapter.getData().size() : 0;
	}

	private void initListView() {
		listView = (ListView) rootView.findViewById(R.id.list_downloading);
		emptyTip = rootView.findViewById(R.id.tip_downloading);
		listView.setClickable(false);
		adapter = new DownloadingAdapter(activity);

		listView.setAdapter(adapter);
		// In edit mode a tap only toggles selection. Otherwise the tap acts on the item's current
		// status, and other statuses such as completed (2) do nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long view_id) {

				if (adapter.isEditable()) {
					boolean selected = adapter.selectAt(position);
					View checkbox = view.findViewById(R.id.checkbox);
					((CheckBox) checkbox).setChecked(selected);
				} else {
					ImageView cache_bt = (ImageView) view.findViewById(R.id.cache_bt);
					TextView cache_status = (TextView) view.findViewById(R.id.cache_status);
					DownloadItem cache = adapter.getData().get(position);
					if(cache == null) {
						return;
					}
					// status: 1 downloading, 3 waiting, 4 paused, 5 failed
					switch(cache.getStatus()) {
						// Running or waiting items are marked paused here before the service
						// answers; the receiver later ignores update broadcasts for paused items,
						// so a late progress update does not undo the pause.
						case 1:
						case 3:
							cache.setStatus(4);
							cache_status.setText("暂停");
							cache_bt.setImageResource(R.drawable.bt_download_pause);
							Intent intent = new Intent("com.dongman.download.pause");
							intent.putExtra("id", cache.getId());
							Log.i("test", "发送暂停广播");
							activity.sendBroadcast(intent);
							break;
						case 4:
						case 5:
							if(NetworkUtil.dataConnected(activity)) {
								// When the number of running downloads has reached
								// DongManApplication.downloadNum, the item is queued as waiting
								// and the waiting status is saved: book episodes to downloadStore,
								// everything else to downloadDb. For example, with a limit of 2
								// and 2 running, a resumed item goes to status 3. The service is
								// started in both cases.
								if(adapter.getRunningCount() >= DongManApplication.downloadNum) {
									cache.setStatus(3);
									cache_status.setText("等待");
									cache_bt.setImageResource(R.drawable.bt_download_wait);
									if (cache instanceof BookEpisode) DongManApplication.downloadStore.updateStatus(cache.getId(), 3);
									else DongManApplication.downloadDb.updateStatus(cache.getId(), 3);
								}else{
									cache.setStatus(1);
									TextView cache_speed = (TextView) view.findViewById(R.id.cache_speed);
									cache_status.setText("下载中");
									cache_speed.setText("速度：0kB/s");
									cache_speed.setVisibility(View.VISIBLE);
									cache_bt.setImageResource(R.drawable.bt_downloading);
								}
								// The service is told the task kind through "taskType": 2 for a
								// cached video, 3 for a book episode. Each kind sends its own set
								// of extras.
								if(cache instanceof CachedVideo) {
									CachedVideo video = (CachedVideo) cache;
									Intent mIntent = new Intent(activity, DownloadService.class);
									mIntent.putExtra("id",video.getId());
									mIntent.putExtra("vid",video.getVid());
									mIntent.putExtra("seriesId",video.getSeriesId());
									mIntent.putExtra("taskType", 2);
									mIntent.putExtra("video_from", video.getVideo_from());
									mIntent.putExtra("vname",video.getName());
									mIntent.putExtra("resource_type",video.getVtype());
									mIntent.putExtra("download_url",video.getUrl());
									activity.startService(mIntent);
								}else if(cache instanceof BookEpisode){
									BookEpisode book = (BookEpisode) cache;

									Intent mIntent = new Intent(activity, DownloadService.class);
									mIntent.putExtra("episode_id",book.getId());
									mIntent.putExtra("episode_name",book.getEpisode_name());
									mIntent.putExtra("book_id",book.getBook_id());
									mIntent.putExtra("book_name",book.getBook_name());
									mIntent.putExtra("taskType", 3);
									activity.startService(mIntent);
								}
							} else {
								ToastUtil.makeText(activity, "网络连接失败\n请检查您的网络设置。",
										Toast.LENGTH_SHORT).show();
							}
							break;
					}
				}
			}
		});
	}

	/**
	 * The filter covers the six download actions sent by the service and also the system
	 * connectivity change.
	 */
	private void initReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dongman.download.start");
		intentFilter.addAction("com.dongman.download.update");
		intentFilter.addAction("com.dongman.download.pause");
		intentFilter.addAction("com.dongman.download.completed");
		intentFilter.addAction("com.dongman.download.error");
		intentFilter.addAction("com.dongman.download.clear");
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Connectivity broadcasts are handled here and then go on to the id lookup below,
				// like every other action.
				if(action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
					NetworkInfo networkInfo = connectivityManager
							.getActiveNetworkInfo();
					if (networkInfo != null
							&& networkInfo.getState() == NetworkInfo.State.CONNECTED
							&& networkInfo.isAvailable()) {
						if (waitingForNetwork) {
							if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
								waitingForNetwork = false;
								pauseAllFlag = true;
								start_pause_all();
							}
						}
					} else {
						ToastUtil.makeText(
								context,
								context.getResources().getString(
										R.string.no_network),
								Toast.LENGTH_LONG).show();
						// pauseAllFlag is set to false because start_pause_all flips it to true
						// and then pauses everything. On WiFi return, true is flipped to false and
						// everything is started.
						if (DongManApplication.downloadDb.countRunning() > 0) {
							pauseAllFlag = false;
							start_pause_all();
							waitingForNetwork = true;
						}
					}
				}
				String id = intent.getStringExtra("id");
				String clear_current = null;
				List<DownloadItem> list_video = adapter.getData();
				if (list_video == null)
					return;
				DownloadItem video = null;
				// 查找id对应视频
				for (int i = 0; i < list_video.size(); i++) {
					if (list_video.get(i).getId().equals(id)) {
						video = list_video.get(i);
					}
				}
				if (video == null)
					return;
				// 下载动漫视频暂停状态不更新进度
				if (action.equals("com.dongman.download.update") && video.getStatus() == 4) {
					return;
				}

				// The item's status is set before any row lookup, so the data stays right even
				// when the row is scrolled off screen and the method returns early below.
				if (action.equals("com.dongman.download.update") ||
					action.equals("com.dongman.download.start")) {
					video.setStatus(1);
				} else if (action.equals("com.dongman.download.pause")) {
					video.setStatus(4);
				} else if(action.equals("com.dongman.download.error")) {
					video.setStatus(5);
				}else if(action.equals("com.dongman.download.completed")) {
					video.setStatus(2);
					video.setProgress(100);
					ToastUtil.makeText(context, video.getTitle()+"下载完成。", Toast.LENGTH_SHORT).show();
					//下载完成刷新列表
					adapter.getData().remove(video);
					adapter.notifyDataSetChanged();
					return;
				}else if(action.equals("com.dongman.download.clear")) {
					String message = intent.getStringExtra("message");
					// The message has the form "chosen_current", two indexes into clear_g. For
					// example, "0_2" shows no toast and labels the row 高清. "4_1" fails parseIndex,
					// so nothing changes.
					String[] temp = message != null ? message.split("_") : new String[0];
					if(temp.length == 2) {
						String[] clear_g = {"","标清","高清","超清"};
						int index_choose = parseIndex(temp[0], clear_g.length);
						int index_current = parseIndex(temp[1], clear_g.length);
						if(index_choose >= 0 && index_current >= 0) {
							video.setClear(index_current);
							String clear_choose = clear_g[index_choose];
							clear_current = clear_g[index_current];
							if(clear_choose.equals("")) {
								//没有选择过清晰度,不弹出提示Toast
							}else {
								ToastUtil.makeText(context, video.getTitle()+",没有"+clear_choose+"资源\n为您选择了"+clear_current, Toast.LENGTH_LONG).show();
							}
						}

					}
				}

				// Only visible rows have child views. The scan starts at the first visible
				// position, and getChildAt gives null for an index past the last visible child, so
				// off-screen items stop here.
				View view = null;
				int i;
				int firstPosition = listView.getFirstVisiblePosition();
				for (i = firstPosition; i < list_video.size(); i++) {
					video = list_video.get(i);
					if (video.getId().equals(id)) {
						view = listView.getChildAt(i - firstPosition);
						break;
					}
				}
				if (view == null)
					return;
				ProgressBar cache_progress = (ProgressBar) view.findViewById(R.id.cache_progress);
				TextView cache_percentage = (TextView) view.findViewById(R.id.cache_percentage);
				TextView cache_speed = (TextView) view.findViewById(R.id.cache_speed);
				ImageView cache_bt = (ImageView) view.findViewById(R.id.cache_bt);
				TextView cache_status = (TextView) view.findViewById(R.id.cache_status);
				if (action.equals("com.dongman.download.start")) {
					video.setStatus(1);
					cache_status.setText("下载中");
					cache_speed.setText("速度：0kB/s");
				} else if (action.equals("com.dongman.download.update")) {
					video.setStatus(1);
					// "percent" drives both the progress bar and the percentage text; a missing
					// extra shows 0, and the speed is shown as kB/s as sent.
					int percent = intent.getIntExtra("percent", 0);
					long downloadSpeed = intent.getLongExtra("downloadSpeed", 0);
					video.setProgress(percent);
					video.setSpeed(downloadSpeed);
					cache_status.setText("下载中");
					cache_progress.setProgress(percent);
					cache_speed.setText("速度：" + downloadSpeed + "kB/s");
					cache_speed.setVisibility(View.VISIBLE);
					cache_percentage.setText(percent + "%");
					cache_bt.setImageResource(R.drawable.bt_downloading);
				} else if (action.equals("com.dongman.download.pause")) {
					video.setStatus(4);
					cache_status.setText("暂停");
					cache_speed.setVisibility(View.INVISIBLE);
					cache_bt.setImageResource(R.drawable.bt_download_pause);
					String message = intent.getStringExtra("message");
					if(message != null && !"".equals(message)) {
						ToastUtil.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
				}else if(action.equals("com.dongman.download.completed")) {
					video.setStatus(2);
					video.setProgress(100);
					cache_status.setText("已完成");
					cache_speed.setVisibility(View.INVISIBLE);
					cache_percentage.setText("100%");
					cache_progress.setProgress(100);
					ToastUtil.makeText(context, video.getTitle()+"下载完成。", Toast.LENGTH_SHORT).show();
					//下载完成刷新列表
					adapter.getData().remove(video);
					adapter.notifyDataSetChanged();
				}else if(action.equals("com.dongman.download.error")) {
					video.setStatus(5);
					cache_status.setText("失败");
					cache_speed.setVisibility(View.INVISIBLE);
					cache_bt.setImageResource(R.drawable.bt_download_fail);
					String message = intent.getStringExtra("message");
					ToastUtil.makeText(context, message, Toast.LENGTH_SHORT).show();
				}else if(action.equals("com.dongman.download.clear")) {
					if(clear_current != null && !clear_current.equals("")) {
						TextView cache_clear = (TextView) view.findViewById(R.id.cache_clear);
						cache_clear.setText(clear_current);
						cache_clear.setVisibility(View.VISIBLE);
					}
				}

			}
		};

		activity.registerReceiver(receiver, intentFilter);

	}

	/**
	 * Returns the index when it is a number in [0, size), otherwise -1. For example, "2" with size
	 * 4 gives 2, while "4" or "x" give -1.
	 */
	private static int parseIndex(String value, int size) {
		try {
			int index = Integer.parseInt(value);
			return index >= 0 && index < size ? index : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Updates the adapter first, then broadcasts "pause.all" or "start.all" for the service. The
	 * flag is flipped before the check, so callers set it to the opposite of the action they want.
	 */
	public void start_pause_all() {
		pauseAllFlag = !pauseAllFlag;
		Intent intent;
		if (pauseAllFlag) {
			adapter.pauseAll();
			intent = new Intent("com.dongman.download.pause.all");
			Log.i("test", "发送全部暂停广播");
			activity.sendBroadcast(intent);
		} else {
			adapter.startAll();
			intent = new Intent("com.dongman.download.start.all");
			Log.i("test", "发送全部开始广播");
			activity.sendBroadcast(intent);
		}
	}

	/**
	 * Reloads the adapter data, shows the empty tip only when there are no items, and returns the
	 * item count.
	 */
	public int loadData() {
		adapter.setDownloadingData();
		int size = adapter.getData().size();
		if(size == 0) {
			emptyTip.setVisibility(View.VISIBLE);
		}else {
			emptyTip.setVisibility(View.GONE);
		}
		return size;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("test", "onResume");
		// The receiver is registered only once, even though onResume runs many times; onDestroy
		// clears it so a new instance can register again.
		if (receiver == null)
			initReceiver();
		loadData();
	}

	@Override
	public void onDestroy() {
		// Setting the field to null after unregistering stops a second unregister call on the same
		// receiver.
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

}
