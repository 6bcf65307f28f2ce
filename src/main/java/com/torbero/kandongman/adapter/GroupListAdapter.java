/*
 * Shows group cards, each with a background picture, a DanmuView fed from the group's danmu
 * strings, title, description and distance, plus either the building text or the member count and
 * level. startDanmu and stopDanmu only flip danmuStopped, which getView reads on each bind to mark
 * a row's DanmuView stopped or to give it fresh strings and start it. Image loads use shared
 * options with bundled placeholder drawables, memory and disk caching, RGB_565 bitmaps and exact
 * scaling.
 */
package com.torbero.kandongman.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbero.entity.GroupInfo;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.DanmuView;

import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import unnamed.DisplayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 群列表adapter
 *
 */
public class GroupListAdapter extends BaseAdapter {
	private Activity activity;
	private List<GroupInfo> groups;//数据源
	private LayoutInflater inflater;
	private int screenWidth;
	private int screenHeight;
	DisplayImageOptions displayOptions;
	private boolean danmuStopped = false;
	
	public GroupListAdapter(Activity context) {
		this.activity = context;
		inflater = LayoutInflater.from(context);
		screenWidth = DisplayUtil.getScreenWidth(context);
		screenHeight = DisplayUtil.getScreenHeight(context);
		// RGB_565 uses two bytes per pixel instead of four, halving bitmap memory for these
		// backgrounds; the loading, empty-URI and failure cases each show a bundled drawable.
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.item_default1)
		.showImageForEmptyUri(R.drawable.item_default)
		.showImageOnFail(R.drawable.item_default)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
	}

	/**
	 * 设置adapter的数据
	 * @param list_group 数据集
	 */
	public void setData(List<GroupInfo> list_group){
    	groups = list_group;
    	notifyDataSetChanged();
	}
	
	public List<GroupInfo> getData(){
		return this.groups;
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
	
	/**
	 * Sets only the flag; rows already on screen are affected only when getView binds them again.
	 */
	public void startDanmu(){
		danmuStopped = false;
	}
	
	public void stopDanmu(){
		danmuStopped = true;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder;
		GroupInfo info = groups.get(position);
		if (convertView == null) {
			viewHolder = new GroupViewHolder();
			convertView = inflater.inflate(R.layout.item_group_layout, null);
			viewHolder.backgroundImage = (ImageView) convertView
					.findViewById(R.id.img_bg);
			viewHolder.positionText = (TextView) convertView
					.findViewById(R.id.tv_item_group_position);
			viewHolder.initialImage = (ImageView) convertView
					.findViewById(R.id.img_initial);
			viewHolder.rateText = (TextView) convertView
					.findViewById(R.id.img_rate);
			viewHolder.danmuView = (DanmuView) convertView.findViewById(R.id.danmu);
			viewHolder.titleText = (TextView) convertView
					.findViewById(R.id.text_title);
			viewHolder.descText = (TextView) convertView
					.findViewById(R.id.text_desc);
			viewHolder.countText = (TextView) convertView
					.findViewById(R.id.text_count);
			viewHolder.buildingText = (TextView) convertView
					.findViewById(R.id.in_building);
			RelativeLayout.LayoutParams params_danmu = (RelativeLayout.LayoutParams) viewHolder.danmuView.getLayoutParams();
			// The danmu area is the screen width minus 16dp wide and 5/9 of the screen width tall;
			// for example, a 1080 px screen gives 1080 * 5 / 9 = 600 px. This sizing runs only
			// when a row is inflated, and recycled rows keep it.
			params_danmu.width = screenWidth - DisplayUtil.dip2px(activity, 16.0f);
			params_danmu.height = screenWidth * 5 /9;
			viewHolder.danmuView.setLayoutParams(params_danmu);
			viewHolder.danmuView.topOffset = DisplayUtil.dip2px(activity, 10.0f);
			viewHolder.danmuView.rowCount= 7;
			viewHolder.danmuView.maxItems = 2;
			viewHolder.builtLayout = (LinearLayout)convertView.findViewById(R.id.layout_builded);
			viewHolder.titleLayout = convertView
					.findViewById(R.id.layout_title);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.titleLayout
					.getLayoutParams();
			convertView.setTag(viewHolder);
			// A new row calls start, while a recycled row gets the strings of the group now bound
			// to it and calls restart, so it does not keep showing the previous group's danmu.
			if(danmuStopped){
				viewHolder.danmuView.stopped = true;
			}else{
				viewHolder.danmuView.setDanmuStrings(info.getDanmu());
				viewHolder.danmuView.start();
			}
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
			if(danmuStopped){
				viewHolder.danmuView.stopped = true;
			}else{
				viewHolder.danmuView.setDanmuStrings(info.getDanmu());
				viewHolder.danmuView.restart();
			}
		}
		Log.i("test", "hashCode:" + viewHolder.danmuView.hashCode());
		viewHolder.titleText.setText(info.getName());
		viewHolder.descText.setText(info.getDesc());
		// An hx_id of "0" shows the building text and hides the count and level; any other value
		// shows them. getHx_id must not return null, since equals is called on it.
		if (info.getHx_id().equals("0")) {
			viewHolder.buildingText.setVisibility(View.VISIBLE);
			viewHolder.builtLayout.setVisibility(View.GONE);
		} else {
			viewHolder.buildingText.setVisibility(View.GONE);
			viewHolder.builtLayout.setVisibility(View.VISIBLE);
			// For example, cur_num 12 and total 50 display as "12/50".
			viewHolder.countText.setText(info.getCur_num() + "/" + info.getTotal()
					);
			// If the level is not an integer, the exception is logged and rateText is cleared.
			try {
				int level = Integer.parseInt(info.getLevel());
				// For example, level "3" displays as "LV.3".
				viewHolder.rateText.setText("LV." + level);
			} catch (Exception e) {
				viewHolder.rateText.setText("");
				e.printStackTrace();
			}
		}
		// A failed image request is printed, and the rest of the row still binds.
		try {
			ImageLoader.getInstance().displayImage(info.getPic(),
					viewHolder.backgroundImage,displayOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A non-empty superscript URL shows the corner image and loads it, while an empty one
		// hides it; like hx_id, it must not be null.
		if (!info.getSuperscript().equals("")) {
			viewHolder.initialImage.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(info.getSuperscript(),
					viewHolder.initialImage);
		} else {
			viewHolder.initialImage.setVisibility(View.GONE);
		}
		viewHolder.positionText.setText(info.getDistance());

		return convertView;
	}

	private class GroupViewHolder {
		ImageView backgroundImage;
		ImageView initialImage;
		TextView rateText;
		DanmuView danmuView;
		TextView titleText;
		TextView descText;
		TextView countText;
		TextView buildingText;
		TextView positionText;
		View titleLayout;
		LinearLayout builtLayout;
	}

}
