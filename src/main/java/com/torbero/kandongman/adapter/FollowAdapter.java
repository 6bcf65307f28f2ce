/*
 * Shows the users being followed, each row with a name, an avatar and an optional badge image.
 * setData stores the list and refreshes, and getView fills a recycled or new row from the user at
 * that position.
 */
package com.torbero.kandongman.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.User2;
import com.torbero.kandongman.R;

import java.util.ArrayList;

import unnamed.AppConstants;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 我的关注
 */
public class FollowAdapter extends BaseAdapter {

    private ArrayList<User2> users;
    private LayoutInflater inflater;
    private Activity activity;

    public FollowAdapter(Activity context) {
        activity = context;
        inflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<User2> list_user) {
        users = list_user;
        notifyDataSetChanged();
    }

    public ArrayList<User2> getData() {
        return users;
    }


    @Override
    public int getCount() {
        // Zero rows until setData supplies a list.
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FollowHolder holder;
        if (convertView == null) {
            holder = new FollowHolder();

            convertView = inflater.inflate(R.layout.item_my_attention, null);

            holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_img);
            holder.initialView = (ImageView) convertView.findViewById(R.id.initial);

            convertView.setTag(holder);
        } else {
            holder = (FollowHolder) convertView.getTag();
        }

        User2 item = users.get(position);
        holder.nameView.setText(item.getName());
        // A placeholder image, over a background avatar picked by indexing GENDER_AVATARS with the
        // user's sex value, shows until the async avatar load finishes.
        holder.imageView.setImageResource(R.drawable.item_default);
        holder.imageView.setBackgroundResource(AppConstants.GENDER_AVATARS[item.getSex()]);
        ImageLoader.getInstance().displayImage(item.getImage(), holder.imageView);

        // An empty superscript URL hides the badge; any other value is loaded into the badge view.
        if (item.getSuperscript().equals("")) {
            holder.initialView.setVisibility(View.GONE);
        } else {
            holder.initialView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(item.getSuperscript(), holder.initialView);
        }

        return convertView;
    }

    /**
     * Row view cache kept in the row's tag, so view lookups happen once per inflated row.
     */
    private final class FollowHolder {
        private TextView nameView;
        private ImageView imageView;
        private ImageView initialView;
    }
}
