/*
 * Shows a grid of image URLs, each cell a square about one sixth of the screen width, loaded
 * through ImageLoader. A null list counts as zero items. The screen width is read once in the
 * constructor and used whenever a new cell is inflated.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torbero.kandongman.R;

import java.util.List;

import unnamed.DisplayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class IconAdapter extends BaseAdapter {

	private List<String> icons;
	private LayoutInflater inflater;
	private Context context;
	private ImageLoader imageLoader;
	private int screenWidth;

	public IconAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		screenWidth = DisplayUtil.getScreenWidth(context);
	}

	/**
	 * Keeps the given list reference instead of copying it, then redraws the grid.
	 */
	public void setData(List<String> list_icons) {
		icons = list_icons;
		notifyDataSetChanged();
	}
	
	public List<String> getData(){
		return icons;
	}

	@Override
	public int getCount() {
		return icons == null ? 0 : icons.size();
	}

	@Override
	public Object getItem(int position) {
		return icons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IconViewHolder mHolder;

		if (convertView == null) {
			mHolder = new IconViewHolder();
			convertView = inflater.inflate(R.layout.item_icons, null);
			mHolder.iconView = (ImageView) convertView
					.findViewById(R.id.item_icon);
			
			convertView.setTag(mHolder);

			// The square's side is (screen width - 40) / 6, so 1080 px gives 1040 / 6 = 173 px. It
			// is set only when a cell is inflated, and recycled cells keep their size.
			int width = (screenWidth - 40) / 6;
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					width, width);
			convertView.setLayoutParams(params);

		} else {
			mHolder = (IconViewHolder) convertView.getTag();
		}
		// The placeholder goes in first so that a recycled cell does not keep showing the previous
		// icon while the new one loads.
		mHolder.iconView.setImageResource(R.drawable.item_default);
		imageLoader.displayImage(icons.get(position), mHolder.iconView);
		
		return convertView;
	}

	private final class IconViewHolder {
		private ImageView iconView;
	}
}
