/*
 * Lists favourite Cartoon entries, either videos or books, with a letter header above the first
 * entry of each sort letter, and supports an edit mode with per-row checkboxes. selectedFlags is a
 * Boolean list kept index-aligned with items: setData rebuilds it all false and leaves edit mode,
 * switchAll and selectAt change it, and getSelected reads it against items. getView shows the
 * header by comparing a row's position with getPositionForSection for its section, which is the
 * character code of the entry's sort letters. Checkbox clicks go through one shared listener that
 * reads the row index from the checkbox tag.
 */
package com.torbero.kandongman.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torbero.chat.Utils.handle.CharacterParser;
import com.torbero.entity.Cartoon;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.RoundCornerImageView;

import java.util.ArrayList;
import java.util.List;

import unnamed.DisplayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 我的收藏
 */
public class FavAdapter extends BaseAdapter implements SectionIndexer {
    private List<Cartoon> items;
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * Holds one flag per entry in items, at the same index; true means the entry is checked in
     * edit mode.
     */
    private ArrayList<Boolean> selectedFlags;
    /**
     * Tracks the last switchAll state, not the individual flags, so after every row is checked by
     * hand the next switchAll still sets them all to true.
     */
    private boolean allSelected = false;
    private boolean editable = false;
    private CharacterParser pinyinHelper;
    private int lastIndex = 0;

    public FavAdapter(Activity context) {
        activity = context;
        inflater = LayoutInflater.from(context);
        pinyinHelper = CharacterParser.getInstance();
    }

    public void setData(List<Cartoon> list_fav) {
        items = list_fav;
        editable = false;
        allSelected = false;
        // Each setData starts a new all-false flag list sized to the new data and leaves edit
        // mode, so checks never carry over to a different list.
        selectedFlags = new ArrayList<Boolean>();
        for (int i = 0; i < list_fav.size(); i++) {
            selectedFlags.add(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Toggles checkbox visibility for all rows and returns the new state.
     */
    public boolean switchEditable() {
        editable = !editable;
        notifyDataSetChanged();
        return editable;
    }

    /**
     * Every flag is set to the new state, so this acts as select-all or clear-all, not invert.
     */
    public boolean switchAll() {
        allSelected = !allSelected;
        for (int i = 0; i < selectedFlags.size(); i++) {
            selectedFlags.set(i, allSelected);
        }
        notifyDataSetChanged();
        return allSelected;
    }

    public List<Cartoon> getData() {
        return items;
    }


    public boolean getEditable() {
        return editable;
    }

    /**
     * Flips one flag and returns the new value. It does not refresh the list, because the tapped
     * checkbox already shows its own new state.
     */
    public boolean selectAt(int index) {
        boolean setTo = !selectedFlags.get(index);
        selectedFlags.set(index, setTo);
        return setTo;
    }


    public ArrayList<Cartoon> getSelected() {
        ArrayList<Cartoon> video_selected = new ArrayList<Cartoon>();
        // Walks flags and items by the same index, so the result keeps list order.
        for (int i = 0; i < selectedFlags.size(); i++) {
            if (selectedFlags.get(i)) {
                video_selected.add(items.get(i));
            }
        }
        return video_selected;
    }

    public void clearSelected() {
        // Walks from the end so that removing index i does not shift the indices still to be
        // visited; afterwards edit mode is off.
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
            switch (v.getId()) {
                // Tapping the letter header does nothing here.
                case R.id.ll_catalog_content:
                    break;
                default:
                    // Any other source is a row checkbox, whose tag holds the row position set in
                    // getView.
                    int index = (Integer) v.getTag();
                    selectAt(index);
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FavHolder holder;
        if (convertView == null) {
            holder = new FavHolder();

            convertView = inflater.inflate(R.layout.item_my_fav2, null);

            holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.item_time);
            holder.coverView = (RoundCornerImageView) convertView.findViewById(R.id.item_cover);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_check);
            holder.checkBox.setOnClickListener(clickListener);
            holder.tipUpdateView = convertView.findViewById(R.id.tip_update);
            holder.historyView = (TextView) convertView.findViewById(R.id.item_history);
            holder.updateTimeView = (TextView) convertView.findViewById(R.id.item_update_time);
            holder.catalogView = (TextView) convertView.findViewById(R.id.catalog);
            holder.catalogContent = (LinearLayout) convertView.findViewById(R.id.ll_catalog_content);
            holder.catalogContent.setOnClickListener(clickListener);
            holder.tipTitleUpdateView = (TextView) convertView.findViewById(R.id.tip_title_update);
            holder.favTypeView = (ImageView) convertView.findViewById(R.id.fav_type);
            // Cover size is set only when a row is inflated, since recycled rows keep it. It is a
            // fifth of the screen width and 1.42 times as tall: a 1080-pixel screen gives 216 by
            // (int) 306.72 = 306.
            ViewGroup.LayoutParams params = holder.coverView.getLayoutParams();
            params.width = DisplayUtil.getScreenWidth(activity) / 5;
            params.height = (int) (params.width * 1.42);
            holder.coverView.setLayoutParams(params);
            convertView.setTag(holder);
        } else {
            holder = (FavHolder) convertView.getTag();
        }
        // Reset on every bind because a recycled checkbox may still carry an older position.
        holder.checkBox.setTag(position);
        Cartoon item = items.get(position);

        // The header shows only on the first row whose sort letters begin with this row's
        // character. With sort letters A, A, B, rows 0 and 1 have section 65 and
        // getPositionForSection(65) is 0, so only rows 0 and 2 show a header.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            holder.catalogContent.setVisibility(View.VISIBLE);
            holder.catalogView.setText(item.getSortLetters());
        } else {
            holder.catalogContent.setVisibility(View.GONE);
        }


        holder.nameView.setText(item.getName());

        // A non-null video id marks a video favourite; any other entry is shown as a book.
        if (item.getVideo_id() != null) {
            holder.favTypeView.setImageResource(R.drawable.type_video);
            holder.timeView.setText("更新到" + item.getCur_num() + "集");
            // The history line shows only when the history index is non-null and non-empty.
            if (item.getHistory_index() != null && !"".equals(item.getHistory_index())) {
                holder.historyView.setVisibility(View.VISIBLE);
                holder.historyView.setText("上次观看到：第" + item.getHistory_index() + "集");
            } else {
                holder.historyView.setVisibility(View.GONE);
            }
            holder.updateTimeView.setText(item.getUpdateTime());
            holder.updateTimeView.setVisibility((item.getUpdateTime() != null && !"".equals(item.getUpdateTime())) ? View.VISIBLE : View.GONE);

        } else {
            holder.timeView.setText("更新到" + item.getLastup());
            holder.favTypeView.setImageResource(R.drawable.type_book);
            if (item.getHistory_index() != null && !"".equals(item.getHistory_index())) {
                holder.historyView.setVisibility(View.VISIBLE);
                holder.historyView.setText("上次阅读到：" + item.getHistory_index());
            } else {
                holder.historyView.setVisibility(View.GONE);
            }
            holder.updateTimeView.setVisibility(View.GONE);
        }
        holder.tipUpdateView.setVisibility(item.isUpdated() ? View.VISIBLE : View.GONE);
        holder.tipTitleUpdateView.setVisibility(item.isUpdated() ? View.VISIBLE : View.GONE);
        // Checkbox visibility follows edit mode and its state comes from selectedFlags, so a
        // recycled row never keeps another row's check.
        holder.checkBox.setVisibility(editable ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectedFlags.get(position));
        // The placeholder is set first so a recycled row does not show the old cover while the new
        // one loads.
        holder.coverView.setImageResource(R.drawable.item_default);
        ImageLoader.getInstance().displayImage(item.getCover(), holder.coverView);

        return convertView;
    }

    private final class FavHolder {
        private TextView nameView;
        private TextView timeView;
        private TextView historyView;
        private TextView updateTimeView;
        private RoundCornerImageView coverView;
        private CheckBox checkBox;
        private View tipUpdateView;
        private TextView catalogView;
        private LinearLayout catalogContent;
        private TextView tipTitleUpdateView;
        private ImageView favTypeView;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the char code of the first sort letter as stored, with no case change.
        return items.get(position).getSortLetters().charAt(0);
    }

    /**
     * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
     */
    @Override
    public int getPositionForSection(int section) {
        // Scans from the top for the first entry whose upper-cased first sort letter equals the
        // section code, and returns -1 when none matches.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = items.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    private int[] countInitials(List<Cartoon> fav) {
        int[] ch = new int[26];
        for (int i = 0; i < fav.size(); i++) {
            String pinyin = pinyinHelper.getSelling(fav.get(i).getName());
            if (Character.isLowerCase(pinyin.charAt(0))) {
                ch[pinyin.charAt(0) - ('a')]++;
            }
        }
        return ch;

    }

    /**
     * 提取英文的首字母，非英文字母用#代替。
     *
     * @param str
     * @return
     */
    private String sortLetter(String str) {

        String sortString = pinyinHelper.getSelling(str).substring(0, 1).toUpperCase();
        // 正则表达式，判断首字母是否是英文字母
        if (sortString.matches("[A-Z]")) {
            return sortString;
        } else {
            return "#";
        }

    }
}
