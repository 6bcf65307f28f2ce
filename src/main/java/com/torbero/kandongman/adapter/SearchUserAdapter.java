/*
 * Lists users found by a search. Each row shows an avatar over a background picked by sex, a
 * marquee name, a signature line and an optional corner image. setData replaces the User2 list and
 * refreshes the list, and getData returns that same list reference. getView binds each row from
 * item_search_user, or from a recycled row's holder. An empty signature is replaced with
 * placeholder text, and an empty superscript URL hides the corner image.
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

import java.util.List;

import unnamed.AppConstants;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SearchUserAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<User2> users;

    public SearchUserAdapter(Activity context) {
        this.activity = context;
        inflater = LayoutInflater.from(context);
    }


    public void setData(List<User2> list_user) {
        users = list_user;
        notifyDataSetChanged();
    }

    public List<User2> getData(){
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


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Held in a local rather than a field, so each getView call works only on its own row's
        // holder.
        UserHolder holder;
        if (convertView == null) {
            holder = new UserHolder();
            convertView = inflater.inflate(R.layout.item_search_user, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
            // Selecting the name view lets a marquee-ellipsized name scroll.
            holder.nameView.setSelected(true);
            holder.avatar = (ImageView) convertView.findViewById(R.id.item_img);
            holder.initialIcon = (ImageView) convertView.findViewById(R.id.initial);
            holder.signView = (TextView) convertView.findViewById(R.id.item_conment);
            convertView.setTag(holder);
        } else {
            holder = (UserHolder) convertView.getTag();
        }
        User2 item = users.get(position);
        holder.nameView.setText(item.getName());
        // Writing the comparison as "".equals means a null signature does not throw. It falls to
        // the else branch and sets null text. Only an exactly empty signature gets the
        // placeholder.
        if ("".equals(item.getSign())) {
            holder.signView.setText("这家伙很懒，什么都没写");
        } else {
            holder.signView.setText(item.getSign());
        }
        // An empty superscript hides the icon. Otherwise the icon is made visible and its image
        // loaded from the URL, so a recycled row always matches the current user.
        if (item.getSuperscript().equals("")) {
            holder.initialIcon.setVisibility(View.GONE);
        } else {
            holder.initialIcon.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(item.getSuperscript(), holder.initialIcon);
        }
        // getSex is used directly as an index into AppConstants.GENDER_AVATARS, so it must fall
        // within that array's bounds or the bind throws.
        holder.avatar.setBackgroundResource(AppConstants.GENDER_AVATARS[item.getSex()]);
        // The placeholder is set before the async avatar load, so a recycled row does not briefly
        // show the previous user's picture.
        holder.avatar.setImageResource(R.drawable.item_default);
        ImageLoader.getInstance().displayImage(item.getImage(), holder.avatar);
        return convertView;
    }


    private final class UserHolder {

        private ImageView avatar;
        private ImageView initialIcon;
        private TextView nameView;
        private TextView signView;
    }

}
