/*
 * Shows user search results with name, signature, an optional badge image and an avatar. setData
 * replaces the list and refreshes. getView reuses the row holder and sets every field on each
 * bind, since a recycled row may still show another user's badge or avatar.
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

/**
 * Description: 搜索用户结果列表
 */
public class UserAdapter extends BaseAdapter {
    private Activity activity;
    private List<User2> users;
    private LayoutInflater inflater;

    public UserAdapter(Activity context) {
        activity =context;
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<User2> list_user) {
        users = list_user;
        notifyDataSetChanged();
    }
    
    public List<User2> getData() {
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
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        UserHolder mHolder = null;
        if (convertView == null) {
            mHolder = new UserHolder();
            convertView = inflater.inflate(R.layout.item_search_user, null);
            mHolder.nameView = (TextView) convertView.findViewById(R.id.item_name);
            mHolder.avatarView = (ImageView) convertView.findViewById(R.id.item_img);
            mHolder.badgeView=(ImageView) convertView.findViewById(R.id.initial);
            mHolder.signView=(TextView) convertView.findViewById(R.id.item_conment);
            convertView.setTag(mHolder);
        } else {
            mHolder = (UserHolder) convertView.getTag();
        }
        User2 user=users.get(position);
        mHolder.nameView.setText(user.getName());
		// An empty signature shows a fixed placeholder line. Because "".equals is used, a null
		// signature takes the else branch and is set as-is.
		if("".equals(user.getSign())){
			mHolder.signView.setText("这家伙很懒，什么都没写");
		}else{
			mHolder.signView.setText(user.getSign());
		}
		// An empty superscript hides the badge; otherwise it is loaded as an image address. This
		// check calls equals on the value, so it must not be null.
		if(user.getSuperscript().equals("")){
			mHolder.badgeView.setVisibility(View.GONE);
		} else {
			mHolder.badgeView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(user.getSuperscript(), mHolder.badgeView);
		}
        // The background is picked from GENDER_AVATARS by sex, so getSex must return a valid index
        // into that array.
        mHolder.avatarView.setBackgroundResource(AppConstants.GENDER_AVATARS[user.getSex()]);
        // The default image shows until the loader fills in the user's picture over it.
        mHolder.avatarView.setImageResource(R.drawable.item_default);
        ImageLoader.getInstance().displayImage(user.getImage(), mHolder.avatarView);
        
        return convertView;
    }

    private final class UserHolder {
        private TextView nameView;
        private ImageView avatarView;
        private ImageView badgeView;
        private TextView signView;
    }



}
