/*
 * Binds group members to list rows. Each row shows a name, an avatar, an optional superscript
 * overlay image, a level label with a colored badge, and the time the member last spoke. setData
 * swaps in the member list and redraws, and getData(position) and getItem both return the member
 * at that index. getView recycles rows through a holder kept in the view's tag and also in a field
 * that each call overwrites.
 */
package com.torbero.chat.adapter;

import android.content.Context;
import android.os.Build;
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
	private List<User2> members;
	private LayoutInflater inflater;
	/**
	 * This field is reassigned at the start of every getView call, so it refers to the current
	 * row's holder only while that call runs.
	 */
	private MemberHolder holder;

	public GroupMemberAdapter(Context context) {
		this.context = context;

		inflater = LayoutInflater.from(context);
	}

	public void setData(List<User2> list_group) {
		members = list_group;
		notifyDataSetChanged();
	}

	public User2 getData(int position) {
		return members.get(position);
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new MemberHolder();

			convertView = inflater.inflate(R.layout.chatgroup_item_member, null);

			holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
			holder.initial = (ImageView) convertView.findViewById(R.id.initial);
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.level = (TextView) convertView.findViewById(R.id.item_level);
			holder.lastSpeakTime = (TextView) convertView
					.findViewById(R.id.last_time);

			convertView.setTag(holder);
		} else {
			holder = (MemberHolder) convertView.getTag();
		}

		User2 user = members.get(position);

		holder.name.setText(user.getName());

		// The default drawable and a gender background show until the remote image arrives. The
		// background is chosen by using getSex() directly as an index into GENDER_AVATARS, so the
		// value must be a valid index.
		holder.icon.setImageResource(R.drawable.item_default);
		holder.icon.setBackgroundResource(AppConstants.GENDER_AVATARS[user
				.getSex()]);
		ImageLoader.getInstance().displayImage(user.getImage(), holder.icon);
		
		// An empty superscript hides the overlay. Any other value goes to the image loader as the
		// overlay's image URI. Visibility is set in both branches because recycled rows keep their
		// earlier state.
		if(user.getSuperscript().equals("")){
			holder.initial.setVisibility(View.GONE);
		}else{
			holder.initial.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(user.getSuperscript(),holder.initial);
		}
		// level grade 0-4 selects the badge background
		int temp_level_grade = 0;
		// A null level counts as grade 0. A non-null level must parse as an int.
		if (user.getGroup_user_level() != null) {
			temp_level_grade = Integer.parseInt(user.getGroup_user_level());
		}
		holder.level.setText(user.getGroup_user_level_des());
		// Grades 0 to 4 map to group_level_round1 through round5; for example, level "2" gives
		// round3. Any other grade sets no background here, so the label keeps whatever its
		// recycled view had.
		switch (temp_level_grade) {
		case 0:
			// setBackground exists only from API 16, so older devices set the same drawable
			// through setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				holder.level.setBackground(context.getResources().getDrawable(
						R.drawable.group_level_round1));
			} else {
				holder.level.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.group_level_round1));
			}
			break;
		case 1:
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				holder.level.setBackground(context.getResources().getDrawable(
						R.drawable.group_level_round2));
			} else {
				holder.level.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.group_level_round2));
			}
			break;
		case 2:
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				holder.level.setBackground(context.getResources().getDrawable(
						R.drawable.group_level_round3));
			} else {
				holder.level.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.group_level_round3));
			}
			break;
		case 3:
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				holder.level.setBackground(context.getResources().getDrawable(
						R.drawable.group_level_round4));
			} else {
				holder.level.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.group_level_round4));
			}
			break;
		case 4:
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				holder.level.setBackground(context.getResources().getDrawable(
						R.drawable.group_level_round5));
			} else {
				holder.level.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.group_level_round5));
			}
			break;
		default:
			break;
		}

		holder.lastSpeakTime.setText(user.getLast_speak_time());

		return convertView;
	}

	private class MemberHolder {
		private ImageView icon,initial;
		private TextView name, level, lastSpeakTime;
	}
}
