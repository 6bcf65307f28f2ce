/*
 * Shows cartoons as a grid of covers with names only, using the item_grid_series_black layout.
 * Each cover is a third of the given screen width wide and 6/5 as tall, set when a cell is
 * inflated. Covers load through ImageLoader after a placeholder is set. A null list counts as zero
 * items.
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

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SeriesGridBlackAdapter extends BaseAdapter {

	private List<Cartoon> series;
	/**
	 * Overwritten on every getView call with the holder of the row being bound.
	 */
	private SeriesGridBlackViewHolder holder;
	private LayoutInflater inflater;
	private Context context;
	private String cover;
	private int screenWidth;

	public SeriesGridBlackAdapter(Context context, int screen_width) {

		this.context = context;
		inflater = LayoutInflater.from(context);
		// The width is supplied by the caller in pixels and used only for sizing newly inflated
		// covers.
		screenWidth = screen_width;
	}

	public void setData(List<Cartoon> list_series) {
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
			holder = new SeriesGridBlackViewHolder();
			convertView = inflater.inflate(
					R.layout.item_grid_series_black, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.item_image);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.item_name);
			convertView.setTag(holder);

			// A 1080 px width gives 360 × 432 px. Recycled cells keep the size set here.
			LayoutParams params = holder.imageView.getLayoutParams();
			params.width = screenWidth / 3;
			params.height = params.width * 6 / 5;

			holder.imageView.setLayoutParams(params);
		} else {
			holder = (SeriesGridBlackViewHolder) convertView.getTag();
		}
		cover = series.get(position).getCover();
		holder.nameView.setText(series.get(position).getName());

		// Resetting to the placeholder first stops a recycled cell from showing another series'
		// cover until the load finishes.
		holder.imageView.setImageResource(R.drawable.item_default);
		ImageLoader.getInstance().displayImage(cover, holder.imageView);
		
		return convertView;
	}

	private class SeriesGridBlackViewHolder {
		private ImageView imageView;
		private TextView nameView;
	}

}
