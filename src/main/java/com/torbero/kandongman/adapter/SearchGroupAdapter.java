/*
 * Lists groups found by a search. Each row shows a circular icon, a marquee name, a description
 * and an optional status label. setData replaces the GroupInfo list and refreshes the list.
 * getView binds each row from item_search_group, or from a recycled row's holder. When a group's
 * hx_id is the string "0", the status label shows that the group is still being created; otherwise
 * the label is hidden.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbero.entity.GroupInfo;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.CircleImageView;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SearchGroupAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<GroupInfo> groups;
    private ImageLoader imageLoader;
    /**
     * Reassigned on every getView call to the holder of the row being bound.
     */
    private GroupHolder holder;

    public SearchGroupAdapter(Context context) {
        this.context = context;
        this.imageLoader = ImageLoader.getInstance();
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Holds the list by reference; a null list makes getCount return zero.
     */
    public void setData(List<GroupInfo> group_list) {
        groups = group_list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupInfo info = groups.get(position);
        if (convertView == null) {
            holder = new GroupHolder();
            convertView = inflater.inflate(R.layout.item_search_group, null);
            holder.iconView = (CircleImageView) convertView.findViewById(R.id.item_group_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
            // Selecting the name view lets a marquee-ellipsized name scroll.
            holder.nameView.setSelected(true);
            holder.noPassView = (TextView) convertView.findViewById(R.id.no_pass);
            holder.introView = (TextView) convertView.findViewById(R.id.item_intro);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        imageLoader.displayImage(info.getIcon(), holder.iconView);
        holder.nameView.setText(info.getName());
        // An hx_id of "0" marks a group that is still being created. Both branches set the text
        // and the visibility, so a recycled row never carries over the previous group's label.
        if(info.getHx_id().equals("0")){
        	holder.noPassView.setText("正在创建");
        	holder.noPassView.setVisibility(View.VISIBLE);
        }else{
        	holder.noPassView.setText("");
        	holder.noPassView.setVisibility(View.GONE);
        }
        // The icon is set by ImageLoader with no placeholder reset first, so a recycled row can
        // show the previous group's icon until the new one loads.
        holder.introView.setText(info.getDesc());
        return convertView;
    }

    private class GroupHolder {

        private CircleImageView iconView;
        private TextView nameView;
        private TextView noPassView;
        private TextView introView;
    }

}
