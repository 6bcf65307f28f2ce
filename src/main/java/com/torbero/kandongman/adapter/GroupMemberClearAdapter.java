/*
 * Lists group members for a remove-members screen, each row with an avatar, name, level tag, last
 * time and a check box. Every non-null setData starts with all members checked and selectedCount
 * equal to the list size. Tapping a row's select view flips that member's entry in checkedMap and
 * reports the new count to GroupMemberClearFragment through select_num. checkedMap is static,
 * shared by all instances and keyed by adapter position.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbero.entity.GroupMember;
import com.torbero.kandongman.R;
import com.torbero.kandongman.fragment.GroupMemberClearFragment;
import com.torbero.kandongman.views.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 移除圈子成员列表adapter
 *
 */
public class GroupMemberClearAdapter extends BaseAdapter {

	private Context context;
	private ImageLoader imageLoader;
	private List<GroupMember> members;//数据源
	private LayoutInflater inflater;
	private MemberViewHolder viewHolder;
	private ListView listView;
	private List<GroupMember> selectedMembers;
	private int selectedCount = 0;
	public static Map<Integer,Boolean> checkedMap ;//check状态集合
	private GroupMemberClearFragment fragment;
	
	public GroupMemberClearAdapter(Context context,ListView listView,GroupMemberClearFragment clear_fragment) {
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		inflater = LayoutInflater.from(context);
		this.listView = listView;
		selectedMembers = new ArrayList<GroupMember>();
		fragment =clear_fragment;
	}

	private void initCheckedMap(){
		checkedMap = new HashMap<Integer,Boolean>();
		for(int i = 0 ; i <members.size() ; i++){
			checkedMap.put(i, true);
		}
		selectedCount = members.size();
	}
	/**
	 * 设置adapter的数据和状态
	 * @param group_list 数据集
	 */
	public void setData(List<GroupMember> group_list){
    	// A null list keeps the previous checkedMap and selectedCount, while a non-null one
    	// rebuilds both and discards earlier choices; for example, 8 members give keys 0 to 7, all
    	// true, and selectedCount 8.
    	members = group_list;
    	if(group_list != null){
    			initCheckedMap();
    	}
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
		GroupMember info = members.get(position);
		if (convertView == null) {
			viewHolder = new MemberViewHolder();
			convertView = inflater.inflate(R.layout.group_clear_item, null);
			viewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.item_img);
			viewHolder.initialImage = (ImageView) convertView.findViewById(R.id.item_initial);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.member_name);
			viewHolder.levelText = (TextView) convertView.findViewById(R.id.member_level);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.group_clear_check);
			viewHolder.introText = (TextView) convertView.findViewById(R.id.item_intro);
			viewHolder.selectView = convertView.findViewById(R.id.member_clear_select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MemberViewHolder) convertView.getTag();
		}

	
	    // Resets the avatar to the default drawable before the asynchronous load, so a recycled
	    // row does not keep the previous member's image while loading.
	    viewHolder.avatar.setImageResource(R.drawable.item_default);
		imageLoader.displayImage(info.getHead_pic(), viewHolder.avatar);
		viewHolder.nameText.setText(info.getNickname());

		viewHolder.levelText.setText(info.getUser_levle_group_tip());
		viewHolder.introText.setText(info.getLast_time());
		
		viewHolder.selectView.setTag(position);
		// The listener is attached and the box is set only once checkedMap exists; the box is
		// rebound from the map each time because recycled rows carry their last state.
		if(checkedMap != null){
			viewHolder.selectView.setOnClickListener(checkClickListener);
			viewHolder.checkBox.setChecked(checkedMap.get(position));
		}
		
		// A blank superscript hides the corner image with INVISIBLE so the layout keeps its space;
		// this method sets only visibility and loads no image into it.
		if("".equals(info.getSuperscript().trim())) {
			viewHolder.initialImage.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.initialImage.setVisibility(View.VISIBLE);
		}
		// user_level_group must be an integer string, since parseInt throws otherwise; levels 0 to
		// 4 pick five round backgrounds, and other values leave the current background in place.
		switch (Integer.parseInt(info.getUser_level_group())) {
		case 0:
			viewHolder.levelText.setBackgroundResource(R.drawable.group_level_round1);
			break;
		case 1:
			viewHolder.levelText.setBackgroundResource(R.drawable.group_level_round2);
			break;
		case 2:
			viewHolder.levelText.setBackgroundResource(R.drawable.group_level_round3);
			break;
		case 3:
			viewHolder.levelText.setBackgroundResource(R.drawable.group_level_round4);
			break;
		case 4:
			viewHolder.levelText.setBackgroundResource(R.drawable.group_level_round5);
			break;

		default:
			break;
		}
		return convertView;
	}
	
	
	class MemberViewHolder {
		private CircleImageView avatar;
		private ImageView initialImage;
		private TextView nameText;
		private TextView levelText;
		private TextView introText;
		private CheckBox checkBox;
		private View selectView;
	}

	View.OnClickListener checkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int index  = (Integer) v.getTag();
			toggleItem(index);
			
		}
	};

	/**
	 * The adapter index maps straight to the child index here, with no header offset; for example,
	 * first visible 4 and index 6 give child 2. Rows off screen are not toggled.
	 */
	private void toggleItem(int index){
		int visiblePosition = listView.getFirstVisiblePosition();
		int lastVisiblePosition = listView.getLastVisiblePosition();
		if(index >= visiblePosition && index <= lastVisiblePosition){
			View item = listView.getChildAt(index - visiblePosition );
			if(item.getTag() instanceof MemberViewHolder){
				MemberViewHolder viewHolder = (MemberViewHolder)item.getTag();
				// An unchecked row becomes checked and the count rises by one; a checked row
				// becomes unchecked and the count falls by one. Each change is reported to the
				// fragment at once; for example, with 8 selected, tapping a checked row sends 7.
				if(checkedMap.get(index) == false){
					
					viewHolder.checkBox.setChecked(true);
					checkedMap.put(index, true);
					selectedCount++;
					fragment.select_num(selectedCount);
				}else{
					viewHolder.checkBox.setChecked(false);
					checkedMap.put(index, false);
					selectedCount--;
					fragment.select_num(selectedCount);
				}
			}
		}
	}
}
