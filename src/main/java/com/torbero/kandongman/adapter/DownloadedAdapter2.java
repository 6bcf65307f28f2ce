/*
 * Lists the finished downloads of one video series or one book, showing each item's size on disk,
 * a video or book icon and the saved viewing or reading position. setDownloadedData loads items
 * from one of two stores by category, rebuilds the selections flags (all false) to match items by
 * index, and fetches the history entries that getView looks up per row. Deletions remove an item
 * and its flag at the same index, so the two lists stay aligned. deleteSelected removes the
 * records at once and deletes the files on a background thread. switchEditable toggles edit mode,
 * which shows a checkbox in place of each row's operation button.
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

import com.torbero.entity.DownloadItem;
import com.torbero.entity.SeriesPosition;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileUtil;
import unnamed.ItemHistoryDao;
import unnamed.Md5Util;

public class DownloadedAdapter2 extends BaseAdapter {

    private Context context;

    private List<DownloadItem> items;
    private boolean editable = false;
    private boolean allSelected = false;
    private ArrayList<Boolean> selections;
    private ArrayList<SeriesPosition> histories;
    private ItemHistoryDao historyManager;

    public DownloadedAdapter2(Context context) {
        this.context = context;
        this.historyManager = new ItemHistoryDao(context);
    }

    /**
     * Any category other than "video" or "book" leaves items as it was, and the selections rebuilt
     * below follow that list. Edit mode is always switched off here.
     */
    public void setDownloadedData(String id_series, String category) {
        this.editable = false;
        if ("video".equals(category)) {
            this.items = DongManApplication.downloadDb.listBySeries_downloaded(id_series);
        } else if ("book".equals(category)) {
            this.items = DongManApplication.downloadStore.listByBook_downloaded(id_series);
        }

        selections = new ArrayList<Boolean>();
        for (int i = 0; i < items.size(); i++) {
            this.selections.add(false);
        }

        histories = historyManager.listBySeries(id_series);
        this.notifyDataSetChanged();
    }

    /**
     * Linear search by item id. It returns null when histories is unset or no entry matches, and
     * getView treats null as "no history".
     */
    private SeriesPosition findHistory(String id) {
        if (histories == null)return null;
        for (SeriesPosition history : histories) {
            if (history.getId().equals(id)) {
                return history;
            }
        }
        return null;
    }

    /**
     * One listener is shared by every row's checkbox. It reads the position from the tag that
     * getView resets on each bind, so a recycled checkbox toggles the item it currently shows.
     * Nothing is redrawn, because the checkbox already shows its new state.
     */
    private View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();

            selections.set(position, !selections.get(position));
        }
    };

    public int getSelectedCount() {
        int selectedCount = 0;
        for (Boolean isCheek : selections) {
            if (isCheek) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    public List<DownloadItem> getData() {
        return items;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean switchEditable() {
        editable = !editable;
        this.notifyDataSetChanged();
        return editable;
    }

    /**
     * Toggles one flag and returns the new state without redrawing.
     */
    public boolean selectAt(int position) {
        boolean select = !selections.get(position);
        selections.set(position, select);
        return select;
    }

    /**
     * allSelected flips independently of the per-row flags. The first call sets every flag true
     * even if some rows were already ticked by hand, and the next call clears them all.
     */
    public boolean selectAll() {
        allSelected = !allSelected;
        for (int i = 0; i < selections.size(); i++) {
            selections.set(i, allSelected);
        }
        this.notifyDataSetChanged();
        return allSelected;
    }

    /**
     * Walks from the end so removing index i does not shift indexes not yet visited; with flags
     * [true, false, true] it removes index 2, then index 0. The returned total is in bytes, summed
     * from each directory before its files are deleted.
     */
    public long deleteSelected() {
        long size_delete = 0;
        final ArrayList<DownloadItem> caches_delete = new ArrayList<DownloadItem>();
        for (int i = selections.size() - 1; i >= 0; i--) {
            if (selections.get(i)) {
                DownloadItem cache = items.get(i);
                String id_cache = cache.getId();
                items.remove(i);
                selections.remove(i);
                caches_delete.add(cache);
                long size = 0;
                String path_dir = cache.getLocal_path();
                if (path_dir != null) {
                    File dir_del = new File(path_dir);
                    size = FileUtil.getDirSize(dir_del);
                }
                size_delete += size;
                // Book ids are longer than eight characters
                if (id_cache.length() >= 9) {
                    DongManApplication.downloadStore.delete(id_cache);
                } else {
                    DongManApplication.downloadDb.delete(id_cache);
                }
            }
        }

        // The list is redrawn before the file deletion starts. The deletion thread captures
        // caches_delete, which is why that list is final.
        this.notifyDataSetChanged();

        new Thread() {
            public void run() {
                for (DownloadItem cache : caches_delete) {
                    FileUtil.deleteDownloadFiles(cache.getLocal_path());
                }
            }
        }.start();

        return size_delete;
    }

    /**
     * Removes only the first item whose id matches, together with its flag. Stored records and
     * files are left alone. A null id becomes "", so it matches only an item whose id is "". The
     * method returns whether a match was found and redraws only then.
     */
    public boolean delete(String id) {
        if (id == null) {
            id = "";
        }
        boolean find = false;
        DownloadItem video;
        for (int i = 0; i < items.size(); i++) {
            video = items.get(i);
            if (id.equals(video.getId())) {
                items.remove(i);
                selections.remove(i);
                find = true;
                break;
            }
        }
        if (find) {
            this.notifyDataSetChanged();
        }
        return find;
    }

    /**
     * Empties the list and its selections only.
     */
    public void deleteAll() {
        // allSelected is not reset.
        items.clear();
        selections.clear();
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
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_downloaded, null);
            //通过实例化的View回去其下控件的引用
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.videoName = (TextView) convertView.findViewById(R.id.video_name);
            holder.videoSize = (TextView) convertView.findViewById(R.id.video_size);
            holder.historyText = (TextView) convertView.findViewById(R.id.item_history);
            holder.opButton = (ImageView) convertView.findViewById(R.id.bt_op);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.item_type);
            holder.checkBox.setOnClickListener(checkListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The directory size is recomputed on every bind and written back to the item through
        // setSize. It is shown in megabytes with two decimals: 3145728 bytes becomes 3.00MB.
        DownloadItem cache = items.get(position);
        long size = 0;
        String path_dir = cache.getLocal_path();
        if (path_dir != null) {
            File dir_del = new File(path_dir);
            size = FileUtil.getDirSize(dir_del);
        }
        cache.setSize(size);
        holder.videoName.setText(cache.getTitle());
        holder.videoSize.setText(String.format("%.2f", size * 1.0 / 1024 / 1024) + "MB");
        SeriesPosition history = findHistory(cache.getId());
        // Ids longer than eight characters are books, the same split as the length check in
        // deleteSelected. A position of -1 means the item was finished. Otherwise a book shows the
        // stored page plus one (position 4 shows page 5), and a video shows the position formatted
        // by Md5Util.getTimeFormat.
        if(cache.getId().length() > 8){
            holder.typeIcon.setImageResource(R.drawable.type_book);
            if (history == null) {
                holder.historyText.setVisibility(View.GONE);
            } else {
                if(history.getPosition() == -1){
                    holder.historyText.setText("已阅读完毕");
                }else {
                    holder.historyText.setText("上次阅读到第" + (history.getPosition() + 1) + "页");
                }
                holder.historyText.setVisibility(View.VISIBLE);
            }
        }else {
            holder.typeIcon.setImageResource(R.drawable.type_video);
            if (history == null) {
                holder.historyText.setVisibility(View.GONE);
            } else {

                if(history.getPosition() == -1){
                    holder.historyText.setText("已观看完毕");
                }else {
                    String history_time = Md5Util.getTimeFormat(history.getPosition(), false);
                    holder.historyText.setText("上次观看到：" + history_time);
                }
                holder.historyText.setVisibility(View.VISIBLE);
            }
        }
        // The checked state is restored only in edit mode; outside it the checkbox is hidden.
        if (editable) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.opButton.setVisibility(View.GONE);
            holder.checkBox.setChecked(selections.get(position));
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.opButton.setVisibility(View.VISIBLE);
        }
        // The tag is reset on each bind because the row may be recycled for another position, and
        // checkListener depends on it.
        holder.checkBox.setTag(position);

        return convertView;
    }

    /**
     * Row widgets are cached as the row view's tag, so findViewById runs only when a row is
     * inflated.
     */
    private class ViewHolder {
        CheckBox checkBox;
        TextView videoName;
        TextView videoSize;
        TextView historyText;
        ImageView opButton;
        ImageView typeIcon;
    }
}
