/*
 * Lists history entries that are either video plays or comic pages, and supports an edit mode
 * where rows show checkboxes. selectedFlags holds one Boolean per item at the same index: setData
 * resets it all false, switchAll and selectAt change it, and getSelected collects the items whose
 * flags are true. getView draws each row according to the entry's concrete type and binds the
 * checkbox from the flags. One shared listener toggles a flag using the checkbox's position tag.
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

import com.torbero.entity.ComicPage;
import com.torbero.entity.PlayHistory;
import com.torbero.entity.TimedItem;
import com.torbero.kandongman.R;

import java.util.ArrayList;

import unnamed.Md5Util;

/**
 * 历史记录的适配器
 *
 */
public class HistoryAdapter extends BaseAdapter {
    private ArrayList<TimedItem> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Index-aligned with items; true means the row is checked.
     */
    private ArrayList<Boolean> selectedFlags;

    private boolean allSelected;
    private boolean editable;

    public HistoryAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<TimedItem> list_history) {
        items = list_history;
        // Rebuilt all false and sized to the new list on every setData, which also leaves edit
        // mode and resets the select-all state.
        selectedFlags = new ArrayList<Boolean>();
        for (int i = 0; i < list_history.size(); i++) {
            selectedFlags.add(false);
        }
        editable = false;
        allSelected = false;
        notifyDataSetChanged();
    }


    public boolean switchEditable() {
        editable = !editable;
        notifyDataSetChanged();
        return editable;
    }

    public boolean switchAll() {
        allSelected = !allSelected;
        // Sets every flag to the new state rather than inverting each one, so it acts as
        // select-all or clear-all.
        for (int i = 0; i < selectedFlags.size(); i++) {
            selectedFlags.set(i, allSelected);
        }
        notifyDataSetChanged();
        return allSelected;
    }

    public boolean getEditable() {
        return editable;
    }


    /**
     * Flips one flag and returns its new value without refreshing, since the checkbox already
     * shows the change.
     */
    public boolean selectAt(int index) {
        boolean setTo = !selectedFlags.get(index);
        selectedFlags.set(index, setTo);
        return setTo;
    }

    public ArrayList<TimedItem> getSelected() {
        // Pairs each true flag with the item at the same index, keeping list order.
        ArrayList<TimedItem> video_selected = new ArrayList<TimedItem>();
        for (int i = 0; i < selectedFlags.size(); i++) {
            if (selectedFlags.get(i)) {
                video_selected.add(items.get(i));
            }
        }
        return video_selected;
    }


    public ArrayList<TimedItem> getData() {
        return items;
    }

    public void clearSelected() {
        // Walks backward so a removal does not shift indices not yet checked; edit mode ends
        // afterwards.
        for (int i = selectedFlags.size() - 1; i >= 0; i--) {
            if (selectedFlags.get(i)) {
                selectedFlags.remove(i);
            }

        }

        editable = false;

        notifyDataSetChanged();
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

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row position set during getView.
            int index = (Integer) v.getTag();
            selectAt(index);
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HistoryHolder holder;
        if (convertView == null) {
            holder = new HistoryHolder();

            convertView = inflater.inflate(R.layout.item_my_history, null);
            holder.typeView = (ImageView) convertView.findViewById(R.id.item_type);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.item_time);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_check);
            holder.checkBox.setOnClickListener(clickListener);

            convertView.setTag(holder);
        } else {
            holder = (HistoryHolder) convertView.getTag();
        }

        TimedItem item = items.get(position);
        // A PlayHistory shows its video name and its position as formatted by
        // Md5Util.getTimeFormat; any other TimedItem is cast to ComicPage.
        if (item instanceof PlayHistory) {
            PlayHistory video = (PlayHistory) item;
            holder.nameView.setText(video.getVname());
            holder.timeView.setText("上次观看到：   " + Md5Util.getTimeFormat(video.getPosition(), true));
            holder.typeView.setImageResource(R.drawable.type_video);
        } else {
            ComicPage book = (ComicPage) item;
            holder.nameView.setText(book.getBook_name() + book.getEpisode_name());
            // The stored page index counts from zero, so a stored 0 displays as page 1.
            holder.timeView.setText("上次阅读到：    第" + (book.getPage_index() + 1) + "页");
            holder.typeView.setImageResource(R.drawable.type_book);
        }
        // Re-tagged on every bind because recycled rows change position; visibility follows edit
        // mode and the check state follows selectedFlags.
        holder.checkBox.setTag(position);
        holder.checkBox.setVisibility(editable ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectedFlags.get(position));

        return convertView;
    }


    private final class HistoryHolder {
        private ImageView typeView;
        private TextView nameView;
        private TextView timeView;
        private CheckBox checkBox;
    }
}
