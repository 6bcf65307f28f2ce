/*
 * Lists users with a name, a gender-based avatar background and a remote avatar image loaded
 * through Universal Image Loader, plus one checkbox flag per row. setData replaces the list and
 * rebuilds the flags, all false and aligned by index. selectAt toggles a flag, getSelectedCount
 * counts the set flags, and getView restores the checked state on each bind.
 */
package com.torbero.kandongman.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.User2;
import com.torbero.kandongman.R;

import java.util.ArrayList;

import unnamed.AppConstants;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FansIdolsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<User2> users;
    private Activity activity;
    private ArrayList<Boolean> selections;

    public FansIdolsAdapter(Activity ctx) {
        activity = ctx;
        inflater = LayoutInflater.from(ctx);
    }

    /**
     * The list is kept by reference. list_user must be non-null, since its size is read to build
     * one false flag per user.
     */
    public void setData(ArrayList<User2> list_user) {
        users = list_user;
        notifyDataSetChanged();
        selections = new ArrayList<Boolean>();
        for(int i=0;i<list_user.size();i++){
            selections.add(false);
        }
    }

    public ArrayList<User2> getData() {
        return users;
    }


    @Override
    public int getCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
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
     * Toggles one flag and returns the new state without redrawing.
     */
    public boolean selectAt(int position) {
        boolean select = !selections.get(position);
        selections.set(position, select);

        return select;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_fans_idols, null);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.item_name);
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.item_img);
            viewHolder.checkBox=(CheckBox)convertView.findViewById(R.id.checkbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The checked state comes from the flags on every bind, so a recycled row never keeps
        // another user's tick.
        viewHolder.checkBox.setChecked(selections.get(position));
        User2 item = users.get(position);
        viewHolder.nameText.setText(item.getName());
        // getSex() is used as an index into GENDER_AVATARS. The placeholder is set before loading
        // starts so a recycled row does not show the previous user's image in the meantime.
        viewHolder.avatar.setBackgroundResource(AppConstants.GENDER_AVATARS[item.getSex()]);
        viewHolder.avatar.setImageResource(R.drawable.item_default);
        ImageLoader.getInstance().displayImage(item.getImage(), viewHolder.avatar);
        return convertView;
    }

    private final class ViewHolder {
        private TextView nameText;
        private ImageView avatar;
        CheckBox checkBox;
    }


}
