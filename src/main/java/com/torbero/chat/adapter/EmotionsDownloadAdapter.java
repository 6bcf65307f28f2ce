/*
 * Backs a ListView of emotion packages where each row shows a cover, name, description and an
 * action label that either downloads or removes the package. The label is chosen by matching the
 * file-name stem of the package URL against localPackageList, which setData supplies along with
 * the list and the ListView. A download click switches the row into progress mode and starts
 * ExpressionDownloadTask and EmotionsDownLoadService. Progress then arrives as "MyReceiver_Detail"
 * broadcasts carrying position and progress extras, and DownloadReceiver maps them onto the
 * visible row. The constructor registers that receiver on the activity, so unregist must be called
 * when the activity is done with the adapter.
 */
package com.torbero.chat.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.chat.Utils.ExpressionDownloadTask;
import com.torbero.chat.activity.EmotionsDownLoadService;
import com.torbero.chat.activity.MoreEmotions;
import com.torbero.entity.EmotionPackage;
import com.torbero.kandongman.R;

import java.util.List;

import unnamed.AppUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.ToastUtil;

/**
 * 表情列表的的适配器
 */
public class EmotionsDownloadAdapter extends BaseAdapter {
	// 布局加载器
	private LayoutInflater inflater;
	// 表情列表
	private List<EmotionPackage> emotionsList;
	// 本地表情包列表
	private List<String> localPackageList;
	/**
	 * Starts as true and is overwritten by each setData call; when false, download clicks only
	 * show the missing-storage toast.
	 */
	private boolean hasSdcard = true;
	private MoreEmotions moreEmotions;
	/**
	 * Row whose download was started most recently; it is handed to ExpressionDownloadTask so
	 * progress can be routed back to that row.
	 */
	private int currentPosition;
	/**
	 * Needed by DownloadReceiver to find row views; while it is null (before setData), progress
	 * broadcasts are ignored.
	 */
	private ListView listView;
	private String emotionsBasePath;
	private DownloadReceiver receiver;

	/**
	 * Registration happens here rather than in setData, so every adapter instance holds a live
	 * receiver until unregist runs.
	 */
	public EmotionsDownloadAdapter(MoreEmotions context,
			String emotions_base_path) {
		this.moreEmotions = context;
		this.emotionsBasePath = emotions_base_path;
		inflater = LayoutInflater.from(context);
		receiver = new DownloadReceiver();
		IntentFilter intentFilter = new IntentFilter("MyReceiver_Detail");
		context.registerReceiver(receiver, intentFilter);

	}

	/**
	 * Keeps the caller's list references as they are rather than copying them, then redraws every
	 * row.
	 */
	public void setData(List<String> local_package_list,
			List<EmotionPackage> emotions_list, ListView lv_emotions,
			boolean is_have_sdcard) {
		this.localPackageList = local_package_list;
		this.emotionsList = emotions_list;
		this.listView = lv_emotions;
		this.hasSdcard = is_have_sdcard;
		notifyDataSetChanged();
	}

	public List<EmotionPackage> getData() {
		return emotionsList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView can be attached before setData is called.
		return emotionsList == null ? 0 : emotionsList.size();
	}

	@Override
	public Object getItem(int position) {
		return emotionsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.emotions_download_item,
					null);
			viewHolder.cover = (ImageView) convertView
					.findViewById(R.id.iv_emotions_cover);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.tv_emotions_name);
			viewHolder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.pb_emotions_progress);
			viewHolder.actionButton = (TextView) convertView
					.findViewById(R.id.tv_emotions_load);
			viewHolder.descView = (TextView) convertView
					.findViewById(R.id.tv_emotions_context);
			viewHolder.progressText = (TextView) convertView
					.findViewById(R.id.tv_emotions_progress);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final ViewHolder holder = viewHolder;
		// The listener is replaced on every bind because convertView is recycled and would
		// otherwise act for the row it was last bound to.
		viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {

			// Captured once when the listener is created, so it refers to the package at this
			// bind's position.
			EmotionPackage emotion = emotionsList.get(position);

			@Override
			public void onClick(View v) {
				// The action depends on the current label text, which getView and DownloadReceiver
				// set; any other text makes the click do nothing.
				if ("下载".equals(holder.actionButton.getText().toString())) {
					// 如果能获取到SD卡且可用空间足够
					if (hasSdcard) {
						// The download is refused when AppUtil.getFreeDiskSpace() reports less
						// than 20480.
						if (AppUtil.getFreeDiskSpace() < 20480
								&& moreEmotions != null) {
							ToastUtil.makeText(moreEmotions,
									"空间不足！", Toast.LENGTH_SHORT)
									.show();
						} else {
							// 可用，开始下载
							if ("1".equals(emotion.getDownloadType())) {
								currentPosition = position;
								// The row shows 0% straight away, before the task reports any
								// progress.
								holder.actionButton.setVisibility(View.GONE);
								holder.progressText.setVisibility(View.VISIBLE);
								holder.progressText.setText("0%");
								holder.progressBar.setVisibility(View.VISIBLE);
								holder.progressBar.setProgress(0);
								new ExpressionDownloadTask(
										moreEmotions, emotion.getUrl(),
										currentPosition).execute();
								Intent intent_service = new Intent(
										moreEmotions,
										EmotionsDownLoadService.class);
								moreEmotions
										.startService(intent_service);
							} else {
								ToastUtil.makeText(moreEmotions,
										"当前表情不能下载，请升级版本!!!",
										Toast.LENGTH_SHORT).show();
							}

						}

					} else {
						ToastUtil.makeText(moreEmotions, "未检测到SD卡,无法执行此操作!!!",
								Toast.LENGTH_SHORT).show();
					}

				} else if ("移除".equals(holder.actionButton.getText()
						.toString())) {
					// 提示用户是否确定删除
					moreEmotions.show(position);
				}

			}
		});

		EmotionPackage emotionItem = emotionsList.get(position);
		// Reset on every bind so a recycled view does not keep the progress widgets of another
		// row.
		viewHolder.actionButton.setVisibility(View.VISIBLE);
		viewHolder.progressBar.setVisibility(View.GONE);
		viewHolder.progressText.setVisibility(View.GONE);
		if (emotionItem != null) {
			viewHolder.nameView.setText(emotionItem.getName());

			// Downloaded packages show the remove label and colours; all others show the download
			// label.
			if (isDownloaded(emotionItem.getUrl())) {
				viewHolder.actionButton
						.setBackgroundResource(R.drawable.tv_delete_kuang);
				viewHolder.actionButton.setText("移除");
				viewHolder.actionButton.setTextColor(moreEmotions
						.getResources().getColor(R.color.emotion_delete_text));

			} else {
				viewHolder.actionButton
						.setBackgroundResource(R.drawable.tv_loading_kuang);
				viewHolder.actionButton.setText("下载");
				viewHolder.actionButton.setTextColor(moreEmotions
						.getResources().getColor(R.color.emotion_load_text));

			}
			viewHolder.descView.setText(emotionItem.getDesc());
			ImageLoader.getInstance().displayImage(emotionItem.getIcon(),
					viewHolder.cover);
		}
		return convertView;
	}

	/**
	 * For example, a URL ending in "/cats.zip" is treated as downloaded when localPackageList
	 * contains "cats"; a null list means nothing is downloaded.
	 */
	private boolean isDownloaded(String packag_name) {
		if (localPackageList != null) {
			return localPackageList.contains(extractFileName(packag_name));
		}else{
			return false;
		}
	}

	/**
	 * Takes the last "/" segment and keeps the text before its first dot, so ".../pack.v2.zip"
	 * gives "pack".
	 */
	private String extractFileName(String package_path) {
		String[] path;
		path = package_path.split("/");
		path = path[path.length - 1].split("\\.");

		return path[0];
	}

	/**
	 * 更新进度的信息
	 * 
	 * @param msg
	 * @param position
	 */
	private void updateProgress(Message msg, int position) {
		// The progress value comes from msg.arg1; the row is looked up as child index position of
		// the ListView.
		int progress = msg.arg1;
		// 更新进度条上面的信息
		ViewHolder viewHolder = (ViewHolder) listView.getChildAt(position)
				.getTag();
		if (progress == 100) {
			viewHolder.progressText.setText(progress + "%");
			viewHolder.actionButton.setVisibility(View.VISIBLE);
			viewHolder.progressBar.setVisibility(View.GONE);
			viewHolder.progressText.setVisibility(View.GONE);
			viewHolder.actionButton
					.setBackgroundResource(R.drawable.tv_delete_kuang);
			viewHolder.actionButton.setText("移除");
			viewHolder.actionButton.setTextColor(moreEmotions.getResources()
					.getColor(R.color.emotion_delete_text));
			viewHolder.actionButton.setClickable(true);
		} else {
			// This adds progress to the bar's current value, while DownloadReceiver sets the value
			// directly.
			viewHolder.progressBar.incrementProgressBy(progress);
			viewHolder.progressText.setText(progress + "%");
		}
	}

	// 注销相关资源
	public void unregist() {
		// Clearing receiver makes repeated calls harmless, and any exception from unregistering is
		// swallowed.
		try {
			// 反注册 相关的资源
			if (receiver != null) {
				moreEmotions.unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Receives progress broadcasts for the action registered in the constructor and redraws the
	 * matching on-screen row.
	 */
	class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("MyReceiver_Detail".equals(action)) {
				// A broadcast without a position extra is applied to row 0.
				int position = intent.getIntExtra("position", 0);

				if (listView != null) {
					// Child views cover only the visible rows, so the adapter position is offset:
					// position 7 with first visible 5 gives child 2. An off-screen row yields null
					// and the update is skipped.
					View child = listView.getChildAt(position
							- listView.getFirstVisiblePosition());
					if (child != null) {
						ViewHolder viewHolder = (ViewHolder) child.getTag();
						viewHolder.actionButton.setVisibility(View.GONE);
						viewHolder.progressText.setVisibility(View.VISIBLE);
						viewHolder.progressBar.setVisibility(View.VISIBLE);
						viewHolder.progressBar.incrementProgressBy(0);
						int progress = intent.getIntExtra("progress",0);
						// At 100 the row goes back to showing the remove label and its colours,
						// matching what getView draws for a downloaded package.
						if (progress == 100) {
							viewHolder.progressText.setText(progress + "%");
							viewHolder.actionButton.setVisibility(View.VISIBLE);
							viewHolder.progressBar.setVisibility(View.GONE);
							viewHolder.progressText.setVisibility(View.GONE);
							viewHolder.actionButton
									.setBackgroundResource(R.drawable.tv_delete_kuang);
							viewHolder.actionButton.setText("移除");
							viewHolder.actionButton.setTextColor(context.getResources()
									.getColor(R.color.emotion_delete_text));
							viewHolder.actionButton.setClickable(true);
						} else {
							// Any other value is written as an absolute progress and percentage.
							viewHolder.progressBar.setProgress(progress);
							viewHolder.progressText.setText(progress + "%");
						}
					}
					
				}

			}
		}

	}

	/**
	 * Caches the row's views in the view tag so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		private ImageView cover;
		private TextView nameView;
		private ProgressBar progressBar;
		private TextView actionButton;
		private TextView descView;
		private TextView progressText;
	}

}
