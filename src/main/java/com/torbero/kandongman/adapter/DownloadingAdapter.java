/*
 * Shows unfinished downloads from both the video and book stores in one list, with progress,
 * status, speed and quality for each row. setDownloadingData merges the two sources and resets two
 * selection structures: the selections flags, aligned with items by index, and selectedItems,
 * which holds the chosen items themselves. checkListener, selectAt and switchSelectAll keep both
 * structures in step. deleteSelected works from selectedItems: it broadcasts a delete for each
 * item, removes its record from the store matching its type, drops the true flags, and deletes the
 * files on a background thread. startAll and pauseAll change only the in-memory status codes that
 * getView renders.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbero.entity.BookEpisode;
import com.torbero.entity.CachedVideo;
import com.torbero.entity.DownloadItem;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileUtil;

public class DownloadingAdapter extends BaseAdapter {

    private Context context;

    private List<DownloadItem> items;
    private List<DownloadItem> selectedItems;
    private boolean editable = false;
    private boolean allSelected = false;
    private ArrayList<Boolean> selections;

    public DownloadingAdapter(Context context) {
        this.context = context;
    }

    /**
     * Book items are appended to the list the video store returned, so videos come first and one
     * list is mutated by later removals.
     */
    public void setDownloadingData() {
        this.editable = false;
        this.items = DongManApplication.downloadDb.listDownloading();
        items.addAll(DongManApplication.downloadStore.listDownloading());
        selections = new ArrayList<Boolean>();
        for (int i = 0; i < items.size(); i++) {
            this.selections.add(false);

        }
        selectedItems = new ArrayList<DownloadItem>();

        this.notifyDataSetChanged();
    }

    // Status 1 is downloading, 3 is waiting
    public int getRunningCount() {
        int count = 0;
        for (DownloadItem item : items) {
            if (item.getStatus() == 1 || item.getStatus() == 3) {
                count++;
            }
        }

        return count;
    }

    /**
     * Every item not already downloading (status 1) is set to waiting (3), whatever its current
     * status. Only memory changes, followed by a redraw.
     */
    public void startAll() {
        if (items != null) {
            for (DownloadItem item : items) {
                if (item.getStatus() == 1) {
                    continue;
                }
                item.setStatus(3);

            }

            this.notifyDataSetChanged();
        }
    }

    /**
     * Every item becomes paused (4) regardless of its current status, in memory only.
     */
    public void pauseAll() {
        for (DownloadItem item : items) {
            item.setStatus(4);
        }
        this.notifyDataSetChanged();
    }


    public boolean isEditable() {
        return editable;
    }


    /**
     * Shared by every row's checkbox, with the position taken from the tag getView sets. Besides
     * flipping the flag, it adds or removes the item in selectedItems; removal uses
     * List.remove(Object), so it matches by equals.
     */
    private View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            selections.set(position, !selections.get(position));
            if (selections.get(position)) {
                selectedItems.add(items.get(position));
            } else {
                selectedItems.remove(items.get(position));
            }
        }
    };

    public boolean isSelectAll() {
        return allSelected;
    }

    public List<DownloadItem> getData() {
        return items;
    }

    public boolean switchEditable() {
        editable = !editable;
        this.notifyDataSetChanged();
        return editable;
    }

    /**
     * Like the flag toggle, allSelected flips regardless of hand-ticked rows. selectedItems is
     * rebuilt from scratch: emptied, then filled with every item when selecting.
     */
    public boolean switchSelectAll() {
        allSelected = !allSelected;
        for (int i = 0; i < selections.size(); i++) {
            selections.set(i, allSelected);
        }
        selectedItems.clear();
        if (allSelected) {
            selectedItems.addAll(items);
        }
        this.notifyDataSetChanged();
        return allSelected;
    }


    /**
     * Clears the flags and selectedItems, which deleteSelected works from. The select-all flag is
     * left unchanged, and nothing is redrawn.
     */
    public void clearSelected() {
        for (int i = 0; i < selections.size(); i++) {
            selections.set(i, false);
        }
        selectedItems.clear();
    }

    /**
     * Keeps selectedItems in step with the flag and does not redraw.
     */
    public boolean selectAt(int position) {
        boolean select = !selections.get(position);
        selections.set(position, select);

        if (select) {
            selectedItems.add(items.get(position));
        } else {
            selectedItems.remove(items.get(position));
        }

        return select;
    }

    public int getSelectedCount() {
        int selectedCount = 0;
        for (Boolean isCheek : selections) {
            if (isCheek) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    /**
     * Iterates selectedItems rather than the flags. Each item gets a broadcast carrying its id,
     * its directory size added to the total in bytes, removal from items by object, and record
     * deletion by its concrete type. An item that is neither a CachedVideo nor a BookEpisode is
     * dropped from the list, but no record is deleted.
     */
    public long deleteSelected() {
        long size_delete = 0;
        final ArrayList<DownloadItem> caches_delete = new ArrayList<DownloadItem>();
        for (DownloadItem cache : selectedItems) {
            Intent intent_delete = new Intent("com.dongman.download.delete");
            intent_delete.putExtra("id", cache.getId());
            context.sendBroadcast(intent_delete);
            long size = 0;
            String path_dir = cache.getLocal_path();
            if (path_dir != null) {
                File dir_del = new File(path_dir);
                size = FileUtil.getDirSize(dir_del);
            }
            size_delete += size;

            items.remove(cache);
            caches_delete.add(cache);

            if(cache instanceof  CachedVideo){
                DongManApplication.downloadDb.delete(cache.getId());
            }else if(cache instanceof  BookEpisode){
                DongManApplication.downloadStore.delete(cache.getId());
            }
        }
        // Removing the true flags from the end keeps unvisited indexes stable. selections stays
        // aligned with items only if the true flags mark exactly the items held in selectedItems.
        for (int i = selections.size() - 1; i >= 0; i--) {
            if (selections.get(i)) {
                selections.remove(i);
            }
        }

        this.notifyDataSetChanged();

        // The files are deleted on a new thread after the list has been redrawn.
        new Thread() {
            public void run() {
                for (DownloadItem cache : caches_delete) {
                    String path_dir = cache.getLocal_path();
                    FileUtil.deleteDownloadFiles(path_dir);
                }
            }
        }.start();
        return size_delete;
    }

    /**
     * Empties the in-memory lists only; allSelected keeps its value.
     */
    public void deleteAll() {
        items.clear();
        selections.clear();
        selectedItems.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_downloading, null);
            //通过实例化的View回去其下控件的引用
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.title = (TextView) convertView.findViewById(R.id.cache_name);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.cache_progress);
            holder.percentText = (TextView) convertView.findViewById(R.id.cache_percentage);
            holder.speedText = (TextView) convertView.findViewById(R.id.cache_speed);
            holder.actionButton = (ImageView) convertView.findViewById(R.id.cache_bt);
            holder.statusText = (TextView) convertView.findViewById(R.id.cache_status);
            holder.clearText = (TextView) convertView.findViewById(R.id.cache_clear);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.item_type);
            holder.checkBox.setOnClickListener(checkListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DownloadItem item = items.get(position);
        // Ids longer than eight characters get the book icon, and all others the video icon.
        if(item.getId().length() > 8){
            holder.typeIcon.setImageResource(R.drawable.type_book);
        }else {
            holder.typeIcon.setImageResource(R.drawable.type_video);
        }
        holder.title.setText(item.getTitle());
        // The progress value is a percentage, used for both the bar and the text.
        holder.progressBar.setProgress(item.getProgress());
        holder.percentText.setText(item.getProgress() + "%");
        // Status codes: 2 finished, 1 downloading (only then speed is shown), 4 paused, 5 failed,
        // 3 waiting. Any other value leaves the status widgets as the recycled row had them. Only
        // a finished row disables the button, so a recycled row gets it enabled first.
        holder.actionButton.setEnabled(true);
        if (item.getStatus() == 2) {
            holder.statusText.setText("完成");
            holder.speedText.setVisibility(View.INVISIBLE);
            holder.actionButton.setEnabled(false);
        } else if (item.getStatus() == 1) {
            holder.statusText.setText("下载中");
            holder.speedText.setText("速度：" + item.getSpeed() + "kB/s");
            holder.speedText.setVisibility(View.VISIBLE);
            holder.actionButton.setImageResource(R.drawable.bt_downloading);
        } else if (item.getStatus() == 4) {
            holder.statusText.setText("暂停");
            holder.speedText.setVisibility(View.INVISIBLE);
            holder.actionButton.setImageResource(R.drawable.bt_download_pause);
        } else if (item.getStatus() == 5) {
            holder.statusText.setText("失败");
            holder.speedText.setVisibility(View.INVISIBLE);
            holder.actionButton.setImageResource(R.drawable.bt_download_fail);
        } else if (item.getStatus() == 3) {
            holder.statusText.setText("等待");
            holder.speedText.setVisibility(View.INVISIBLE);
            holder.actionButton.setImageResource(R.drawable.bt_download_wait);
        }

        // In edit mode the checkbox replaces the action button, and its checked state is restored
        // from the flags.
        if (editable) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selections.get(position));
            holder.actionButton.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
        }

        // The label is made visible first because a recycled row may have hidden it. Quality codes
        // 1, 2 and 3 map to standard, high and super definition, and any other value hides the
        // label.
        holder.clearText.setVisibility(View.VISIBLE);
        switch (item.getClear()) {
            case 1:
                holder.clearText.setText("标清");
                break;
            case 2:
                holder.clearText.setText("高清");
                break;
            case 3:
                holder.clearText.setText("超清");
                break;
            default:
                holder.clearText.setVisibility(View.GONE);
                break;
        }
        // Reset on every bind so checkListener reads this row's current position.
        holder.checkBox.setTag(position);

        return convertView;
    }

    /**
     * Cached row widgets, stored as the row view's tag.
     */
    private class ViewHolder {
        CheckBox checkBox;
        TextView title;
        ProgressBar progressBar;
        TextView percentText;
        TextView speedText;
        ImageView actionButton;
        TextView statusText;
        TextView clearText;
        ImageView typeIcon;
    }
}
