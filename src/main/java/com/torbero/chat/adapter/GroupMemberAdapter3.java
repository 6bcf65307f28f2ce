/*
 * Shows group members in a list, one row per User2 with avatar, name and join-request text,
 * inflating chatgroup_item_support_member for new rows and reusing recycled rows through a holder
 * kept in the view's tag. setData replaces the list and refreshes the view; getCount treats a null
 * list as empty.
 */
package com.torbero.chat.adapter;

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

public class GroupMemberAdapter3 extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<User2> members;
	/**
	 * Reassigned on every getView call to the holder of the row being bound, so it carries nothing
	 * from one call to the next.
	 */
	private MemberViewHolder holder;//声明viewholder
	public GroupMemberAdapter3(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	public void setData(List<User2> list_group) {
		members = list_group;
		notifyDataSetChanged();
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
		if(convertView == null){
			holder = new MemberViewHolder();
			convertView =inflater.inflate(R.layout.chatgroup_item_support_member, null);
			/**************初始化控件***********************/
			holder.avatarView = (ImageView) convertView.findViewById(R.id.item_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
			holder.contentView = (TextView) convertView.findViewById(R.id.item_content);
			
			convertView.setTag(holder);
		}else{
			holder = (MemberViewHolder) convertView.getTag();
		}
		//设置数据显示
		User2 user = members.get(position);
		holder.contentView.setText(user.getApplyInContent());
		holder.nameView.setText(user.getName());
		// The default image is set first so a recycled row doesn't show the previous member's
		// avatar while the new one loads.
		holder.avatarView.setImageResource(R.drawable.item_default);
		// The sex value indexes GENDER_AVATARS and must be within its range; for example, sex 1
		// uses GENDER_AVATARS[1] as the background behind the avatar.
		holder.avatarView.setBackgroundResource(AppConstants.GENDER_AVATARS[user.getSex()]);
		ImageLoader.getInstance().displayImage(user.getImage(), holder.avatarView);
		
		return convertView;
	}
	
	private class MemberViewHolder{
		private ImageView avatarView;//头像
		private TextView  nameView;//名字
		private TextView  contentView;//入团说明
		
	}

}
