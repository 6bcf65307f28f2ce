/*
 * Lists series for the episode-update view. Each row has a name, an update time shown only for
 * updated items, and a cover image. The cover is resized on every bind to a quarter of the current
 * screen width and 1.2 times as tall, then loaded through ImageLoader. The list reference passed
 * to setData is kept and returned by getData, and a null list counts as zero items.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.Cartoon;
import com.torbero.kandongman.R;

import java.util.ArrayList;

import unnamed.DisplayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 【分集更新】适配器
 * 
 */
public class SeriesUpdateAdapter extends BaseAdapter {
	private ArrayList<Cartoon> series;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Overwritten on every getView call, so it holds the current row's holder only during that
	 * call.
	 */
	private SeriesUpdateViewHolder holder;
	public SeriesUpdateAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public ArrayList<Cartoon> getData() {
		return series;
	}

	public void setData(ArrayList<Cartoon> list_series) {
		series = list_series;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return series == null ? 0 : series.size();
	}

	@Override
	public Object getItem(int position) {
		return series.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new SeriesUpdateViewHolder();
			convertView = inflater.inflate(R.layout.item_series_update3,
					null);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.title);
			holder.updateView = (TextView) convertView
					.findViewById(R.id.update);
			holder.coverView = (ImageView) convertView
					.findViewById(R.id.item_image);
			
			convertView.setTag(holder);
		} else {
			holder = (SeriesUpdateViewHolder) convertView.getTag();
		}

		Cartoon item = series.get(position);
		holder.titleView.setText(item.getName());
		
		// Visibility is set in both branches because a recycled row may still have the previous
		// item's state.
		if (!item.isUpdated()) {
			holder.updateView.setVisibility(View.GONE);
		}else {
			holder.updateView.setVisibility(View.VISIBLE);
			holder.updateView.setText(item.getUpdateTime());
		}
		
		LayoutParams params = holder.coverView.getLayoutParams();
		// The screen width is queried on each bind, and the height is truncated to an int: 1080 px
		// gives 270 × 324 px.
		params.width = DisplayUtil.getScreenWidth(context) / 4;
		params.height = (int) (params.width * 1.2);
		holder.coverView.setLayoutParams(params);
		
		ImageLoader.getInstance().displayImage(item.getCover(), holder.coverView);

		return convertView;
	}

	private class SeriesUpdateViewHolder {
		private TextView titleView;
		private TextView updateView;
		private ImageView coverView;
	}
}
