/*
 * Shows video sheets with cover, name, intro and video count, plus an optional section label and a
 * check overlay used in manage mode. setData supplies the list together with the selected index,
 * the manage-mode switch and a first-load flag, and keeps checkedMap, a position-to-checked map,
 * sized to the list. In manage mode each row's selectable view toggles its check through
 * updateItemCheck, which changes the visible row directly instead of rebinding the whole list.
 * checkedMap is static, so all instances of this adapter share it.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torbero.entity.VideoSheet;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.RoundCornerImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.nostra13.universalimageloader.core.ImageLoader;

public class FilmListAdapter extends BaseAdapter {

	private Context context;
	private ImageLoader imageLoader;
	private List<VideoSheet> films;
	private LayoutInflater inflater;
	private FilmViewHolder viewHolder;
	private int selectedIndex = 0;//标记选中项
	private boolean deletable = false;//管理状态修改
	private PullToRefreshListView listView;//listview实例
	private boolean firstLoad = true;//是否初次加载，用来判断全选的check
	private int loadedCount = 0;//已经加载的个数
	/**
	 * Keyed by adapter position; entries are added as false and flipped only by updateItemCheck.
	 */
	public static Map<Integer,Boolean> checkedMap ;//check状态集合
	
	public FilmListAdapter(Context context, PullToRefreshListView film_listView) {
		this.context = context;
		listView = film_listView;
		imageLoader = ImageLoader.getInstance();
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 设置adapter的数据
	 * @param list 数据集
	 * @param flag_index 选中项
	 * @param is_candelete 是否处于可修改状态
	 */
	public void setData(List<VideoSheet> list,int flag_index,boolean is_candelete,boolean is_first){
    	films = list;
    	selectedIndex = flag_index;
    	deletable = is_candelete;
    	// A first load resets every entry to unchecked; later loads add only the new tail
    	// positions, so checks on rows loaded earlier survive paging. loadedCount then records the
    	// new size for the next append. A null list leaves the map and loadedCount unchanged.
    	firstLoad = is_first;
    	if(list != null){
        	if(firstLoad){
        		initCheckedMap();
        	}else{
        		appendCheckedMap();
        	}
        	loadedCount = list.size();
    	}
    	notifyDataSetChanged();
	}
	
	private void initCheckedMap(){
		checkedMap = new HashMap<Integer,Boolean>();
		for(int i = 0 ; i <films.size() ; i++){
			checkedMap.put(i, false);
		}
	}
	/**
	 * Adds keys from the previous size up to the new size; for example, loadedCount 10 and a
	 * 20-item list add keys 10 to 19 as false. checkedMap must already exist from an earlier first
	 * load.
	 */
	private void appendCheckedMap(){
		for(int i = loadedCount; i < films.size() ; i++){
			checkedMap.put(i, false);
		}
	}
	
	@Override
	public int getCount() {
		return films == null ? 0 : films.size();
	}

	@Override
	public Object getItem(int position) {
		return films.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoSheet item = films.get(position);
		if (convertView == null) {
			viewHolder = new FilmViewHolder();
			convertView = inflater.inflate(R.layout.item_film_list, null);
			viewHolder.coverImage = (RoundCornerImageView) convertView.findViewById(R.id.item_image_filmlist);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.film_name);
			viewHolder.nameText.setSelected(true);
			viewHolder.introText = (TextView) convertView.findViewById(R.id.film_content);
			viewHolder.typeText = (TextView) convertView.findViewById(R.id.film_type);
			viewHolder.userIconLayout = (RelativeLayout) convertView.findViewById(R.id.rl_user_icon);
			viewHolder.chooseView = convertView.findViewById(R.id.view_chose);
			viewHolder.chooseIcon = (ImageView) convertView.findViewById(R.id.icon_chose);
			viewHolder.numText = (TextView) convertView.findViewById(R.id.film_num);
			viewHolder.selectedView = convertView.findViewById(R.id.view_item_selected);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FilmViewHolder) convertView.getTag();
		}
		// Label rule, traced: with selectedIndex 3, row 0 shows "原创片单" and row 3 shows "喜欢的片单";
		// with selectedIndex 0, row 0 shows "喜欢的片单". Every other row hides the label.
		if(position == 0 || selectedIndex == position){
			if(position == 0 && selectedIndex != 0){
				viewHolder.typeText.setVisibility(View.VISIBLE);
				viewHolder.typeText.setText("原创片单");
			}else{
				if(selectedIndex == position && getCount() != 0){ // 当选中项存在
					viewHolder.typeText.setVisibility(View.VISIBLE);
					viewHolder.typeText.setText("喜欢的片单");
				}
			}
		}else{
			viewHolder.typeText.setVisibility(View.GONE);
		}
		if(checkedMap != null){
			// Rebinds the overlay from the map so a recycled view shows the check state of its new
			// position.
			if(checkedMap.get(position)){
				viewHolder.chooseView.setVisibility(View.VISIBLE);
				viewHolder.chooseIcon.setVisibility(View.VISIBLE);
			}else{
				viewHolder.chooseView.setVisibility(View.GONE);
				viewHolder.chooseIcon.setVisibility(View.GONE);
			}
		}
			
		
		// The position tag tells the shared click listener which entry to toggle.
		viewHolder.selectedView.setTag(Integer.valueOf(position));
		viewHolder.selectedView.setOnClickListener(itemClickListener);
		if(deletable){
			viewHolder.selectedView.setVisibility(View.VISIBLE);
		}else{
			viewHolder.selectedView.setVisibility(View.GONE);
		}
		viewHolder.numText.setText("(" + item.getVideo_num() + "部)");
		viewHolder.nameText.setText(item.getName());
		imageLoader.displayImage(item.getCover(), viewHolder.coverImage);
		viewHolder.introText.setText(item.getIntro());
		return convertView;
	}

	private class FilmViewHolder {
		private RoundCornerImageView coverImage;
		private TextView nameText;
		private TextView introText;
		private TextView typeText;
		private TextView numText;
		private RelativeLayout userIconLayout;
		private View chooseView;// 一开始隐藏的选中效果
		private ImageView chooseIcon;//check icon
		private View selectedView; // 可操作效果
	}
	
	//计数和check状态
	View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			if(checkedMap != null ){
				// Passes the state before the click; updateItemCheck flips it.
				updateItemCheck(index, checkedMap.get(index));
			}
		}
	};
	
	/*
	 * 单独修改render UI
	 * index 项
	 * isCheck 该项的check状态
	 */
	private void updateItemCheck(int index,boolean isCheck){
		//listView mRefreshView不是ListView的实例，故为对应的转换
		int visiblePosition = listView.getRefreshableView().getFirstVisiblePosition();
		int lastVisiblePosition = listView.getRefreshableView().getLastVisiblePosition();
		// Uses index + 1, treating the refreshable list as having one row before adapter position
		// 0; for example, first visible 3 and index 5 give child 5 - 3 + 1 = 3. If the row is off
		// screen, nothing changes, not even the map.
		if(index + 1 >= visiblePosition && index + 1 <= lastVisiblePosition){
			//把refreshView看成一般的ListView
			View item = listView.getRefreshableView().getChildAt(index - visiblePosition + 1);
			if(item.getTag() instanceof FilmViewHolder){
				FilmViewHolder viewHolder = (FilmViewHolder)item.getTag();
				// Because isCheck is the old state, false shows the overlay and stores true, and
				// true hides it and stores false.
				if(!isCheck){
					viewHolder.chooseView.setVisibility(View.VISIBLE);
					viewHolder.chooseIcon.setVisibility(View.VISIBLE);
					checkedMap.put(index, true);
				}else{
					viewHolder.chooseView.setVisibility(View.GONE);
					viewHolder.chooseIcon.setVisibility(View.GONE);
					checkedMap.put(index, false);
				}
			}
		}
	}
	
	
}
