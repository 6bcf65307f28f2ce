/*
 * Lists finished downloads grouped into one row per series, with an edit mode in which rows are
 * checked and then deleted. setDownloadedData reads finished items from both download stores,
 * groups them by parent id and sorts the groups. selectedFlags runs parallel to seriesList, one
 * flag per row, so the two must change together. deleteSelected removes checked groups and their
 * stored records, returns their total size on disk, and deletes their files on a background
 * thread.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.BookEpisode;
import com.torbero.entity.CachedVideo;
import com.torbero.entity.DownloadItem;
import com.torbero.entity.DownloadTask;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.FileUtil;
import unnamed.ItemHistoryDao;

public class DownloadedAdapter extends BaseAdapter {
	private Context context;
	private List<DownloadTask> seriesList;
	/**
	 * One flag per entry in seriesList, at the same index.
	 */
	private ArrayList<Boolean> selectedFlags;
	private boolean editable = false;
	private boolean selectAll = false;
	private ItemHistoryDao downloadHelper;

	public DownloadedAdapter(Context context) {
		this.context = context;
		this.downloadHelper = new ItemHistoryDao(context);
	}

	/**
	 * Leaves edit mode and rebuilds every row; selectAll keeps its previous value.
	 */
	public void setDownloadedData() {
		editable = false;
		List<DownloadItem> list_download = DongManApplication.downloadDb.listDownloaded();
		list_download.addAll(DongManApplication.downloadStore.listDownloaded());
        // 合并为系列下载, 把单集下的缓存归属到各自系列
		seriesList = new ArrayList<DownloadTask>();
		selectedFlags = new ArrayList<Boolean>();
		// Each item joins the group whose id equals its parent id, raising that group's last
		// download time if the item is newer; otherwise a new group starts with an unselected
		// flag, so three items with parent A and one with parent B give two rows holding three and
		// one items.
		for (DownloadItem cache : list_download) {
			boolean isExisted = false;
			for (DownloadTask series : seriesList) {
				String seriesId = cache.getParentId();
				if (seriesId.equals(series.getId())) {
					// 更新最后下载时间
					if (cache.getDownloadTime() > series.getLast_downloadTime()) {
						series.setLast_downloadTime(cache.getDownloadTime());
					}
					series.getList().add(cache);
					isExisted = true;
					break;
				}
			}
			if (!isExisted) {
				DownloadTask series = new DownloadTask();
				series.setId(cache.getParentId());
				String name = null;
				if(cache instanceof CachedVideo){
					CachedVideo video = (CachedVideo) cache;
					// A video's group name is the part of its name before the first space.
					name = video.getName().split(" ")[0];
					series.setType("video");
				}else if(cache instanceof BookEpisode){
					BookEpisode book = (BookEpisode)cache;
					name = book.getBook_name();
					series.setType("book");
				}
				series.setName(name);
				series.setList(new ArrayList<DownloadItem>());
				series.getList().add(cache);
				series.setLast_downloadTime(cache.getDownloadTime());
				seriesList.add(series);
				selectedFlags.add(false);
			}
		}
		// The property selects the legacy merge sort for the whole process, not just this call;
		// the groups are ordered by DownloadTask's own comparison, and since every flag is still
		// false, sorting seriesList alone keeps the flags aligned.
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		Collections.sort(seriesList);
		notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
		int count = 0;
		for (boolean selected : selectedFlags) {
			if (selected) {
				count++;
			}
		}
		return count;
	}
	
	public List<DownloadTask> getData() {
		return seriesList;
	}

	public boolean isEditable() {
		return editable;
	}
	
	public boolean isSelectAll() {
		return selectAll;
	}
	
	public boolean switchEditable() {
		editable = !editable;
		notifyDataSetChanged();
		return editable;
	}
	
	/**
	 * Toggles one flag and returns the new value without redrawing.
	 */
	public boolean selectAt(int position) {
		boolean isSelected = !selectedFlags.get(position);
		selectedFlags.set(position, isSelected);
		return isSelected;
	}
	
	/**
	 * Applies the new selectAll value to every flag and redraws.
	 */
	public boolean switchSelectAll() {
		selectAll = !selectAll;
		for(int i = 0; i < selectedFlags.size(); i++) {
			selectedFlags.set(i, selectAll);
		}
		notifyDataSetChanged();
		return selectAll;
	}
	
	/**
	 * Clears the flags without redrawing and without changing selectAll.
	 */
	public void clearSelected() {
		for(int i = 0; i < selectedFlags.size(); i++) {
			selectedFlags.set(i, false);
		}
	}
	
	/**
	 * Delete selected items
	 * @return total size to delete
	 */
	public long deleteSelected() {
		final ArrayList<DownloadItem> videos_delete = new ArrayList<DownloadItem>();
		long size_delete = 0;
		// Walks from the last index down so that a removal does not shift indices still to visit;
		// for flags [true, false, true], index 2 goes first, then index 0.
		for(int i = selectedFlags.size() - 1; i >=0; i--) {
			if (selectedFlags.get(i)) {
				DownloadTask series = seriesList.get(i);
				seriesList.remove(i);
				selectedFlags.remove(i);
				videos_delete.addAll(series.getList());
				for (DownloadItem cache : series.getList()) {
					String dir = cache.getLocal_path();
					// A null local path counts as zero bytes.
					long size = 0;
					if (dir != null) {
						File file = new File(dir);
						size = FileUtil.getDirSize(file);
					}
					size_delete += size;
					// Each record is removed from the store matching the item's type; the returned
					// total is measured before any file is deleted.
					if (cache instanceof CachedVideo){
						DongManApplication.downloadDb.delete(cache.getId());
					} else if (cache instanceof BookEpisode) {
						DongManApplication.downloadStore.delete(cache.getId());
					}
				}
			}
		}
		notifyDataSetChanged();
		// File deletion runs on a separate thread after the rows are already gone from the list.
		new Thread() {
			public void run() {
				for (DownloadItem outline : videos_delete) {
					FileUtil.deleteDownloadFiles(outline.getLocal_path());
				}
			}
		}.start();
		return size_delete;
	}

	@Override
	public int getCount() {
		return seriesList == null ? 0 : seriesList.size();
	}

	@Override
	public Object getItem(int position) {
		return seriesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		DownloadViewHolder viewHolder;
		if (contentView == null) {
			viewHolder = new DownloadViewHolder();
			contentView = LayoutInflater.from(context).inflate(R.layout.item_downloaded, null);
			viewHolder.checkBox = (CheckBox) contentView.findViewById(R.id.checkbox);
			viewHolder.titleText = (TextView) contentView.findViewById(R.id.video_name);
			viewHolder.sizeText = (TextView) contentView.findViewById(R.id.video_size);
			viewHolder.historyText = (TextView) contentView.findViewById(R.id.item_history);
			viewHolder.operateImage = (ImageView) contentView.findViewById(R.id.bt_op);
			viewHolder.typeImage = (ImageView) contentView.findViewById(R.id.item_type);
			viewHolder.checkBox.setOnClickListener(checkClickListener);
			contentView.setTag(viewHolder);
		} else {
			viewHolder = (DownloadViewHolder) contentView.getTag();
		}
		if (editable) {
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			viewHolder.operateImage.setVisibility(View.GONE);			
			viewHolder.checkBox.setChecked(selectedFlags.get(position));
		} else {
			viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.operateImage.setVisibility(View.VISIBLE);
		}
		viewHolder.checkBox.setTag(position);
		DownloadTask item = seriesList.get(position);
		// Group ids longer than eight characters get the book icon and the 话 unit, shorter ones
		// the video icon and 集, so a seven-character id shows as video.
		if(item.getId().length()>8){
			viewHolder.typeImage.setImageResource(R.drawable.type_book);
		}else{
			viewHolder.typeImage.setImageResource(R.drawable.type_video);
		}
		// 系列名称
		String id = item.getId();		
		String title = item.getName();

		viewHolder.titleText.setText(title);
		viewHolder.sizeText.setText("已完成" + item.getList().size() + (id.length()>8?"话":"集"));
		// Set after the editable branch, so the operate image and history text are hidden in both
		// modes.
		viewHolder.operateImage.setVisibility(View.GONE);
		viewHolder.historyText.setVisibility(View.GONE);
		return contentView;
	}
	
	private class DownloadViewHolder {
		CheckBox checkBox;
		TextView titleText;
		TextView sizeText;
		TextView historyText;
		ImageView operateImage;
		ImageView typeImage;
	}
	
	/**
	 * Toggles the clicked row's flag by its tagged position; the CheckBox already shows its own
	 * new state, so no redraw is made.
	 */
	private View.OnClickListener checkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			selectedFlags.set(position, !selectedFlags.get(position));
		}
	};
}
