/*
 * Shows group members with a name, signature, level label, avatar and an optional superscript
 * badge. Views are recycled through a holder kept in the tag. The level label's background is
 * chosen from the member's numeric group level, and images are loaded through ImageLoader over a
 * default drawable.
 */
package com.torbero.kandongman.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class GroupMemberAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<User2> members;

	public GroupMemberAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setData(List<User2> list_user) {
		members = list_user;
		notifyDataSetChanged();
	}

	public List<User2> getData() {
		return members;
	}

	@Override
	public int getCount() {
		return members == null ? 0 : members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupMemberViewHolder holder;
		if (convertView == null) {
			holder = new GroupMemberViewHolder();
			convertView = inflater.inflate(R.layout.item_group_member, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
			holder.avatar = (ImageView) convertView.findViewById(R.id.item_img);
			holder.initial = (ImageView) convertView.findViewById(R.id.item_initial);
			holder.introView = (TextView) convertView.findViewById(R.id.item_intro);
			holder.levelView = (TextView) convertView.findViewById(R.id.item_level);
			convertView.setTag(holder);
		} else {
			holder = (GroupMemberViewHolder) convertView.getTag();
		}

		User2 item = members.get(position);
		holder.nameView.setText(item.getName());
		// The level description text is set here, while its background comes from the numeric
		// level parsed below.
		holder.levelView.setText(item.getGroup_user_level_des());
		// Throws if the signature is null, because trim is called on it directly.
		holder.introView.setText(item.getSign().trim());
		// The sex value indexes AppConstants.GENDER_AVATARS, so it must lie within that array's
		// bounds.
		holder.avatar.setBackgroundResource(AppConstants.GENDER_AVATARS[item.getSex()]);
		// The default drawable shows until the avatar loads, and it replaces any image left on a
		// recycled view.
		holder.avatar.setImageResource(R.drawable.item_default);
		// Any exception from displayImage is printed and swallowed, so binding carries on with the
		// default drawable.
		try {
			ImageLoader.getInstance().displayImage(item.getImage(), holder.avatar);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An empty superscript hides the badge. Otherwise the badge image is loaded.
		// getSuperscript must not be null.
		if (item.getSuperscript().equals("")) {
			holder.initial.setVisibility(View.GONE);
		} else {
			holder.initial.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(item.getSuperscript(), holder.initial);
		}
		
		// An empty level string counts as level 0. A non-empty value that is not a number throws
		// NumberFormatException.
		int flag_type = 0; 
		if(!"".equals(item.getGroup_user_level()))
			flag_type = Integer.parseInt(item.getGroup_user_level());
		
		// Levels 0 to 4 map to group_level_round1 to group_level_round5, so "2" gives
		// group_level_round3. Any other level sets no background in this switch.
		switch (flag_type) {
		case 0:
			holder.levelView.setBackgroundResource(R.drawable.group_level_round1);			
			break;
		case 1:
			holder.levelView.setBackgroundResource(R.drawable.group_level_round2);			
			break;
		case 2:
			holder.levelView.setBackgroundResource(R.drawable.group_level_round3);			
			break;
		case 3:
			holder.levelView.setBackgroundResource(R.drawable.group_level_round4);			
			break;
		case 4:
			holder.levelView.setBackgroundResource(R.drawable.group_level_round5);			
			break;
		}

		return convertView;
	}

	class GroupMemberViewHolder {
		private TextView nameView;
		private ImageView avatar;
		private ImageView initial;
		private TextView levelView;
		private TextView introView;

	}
}
