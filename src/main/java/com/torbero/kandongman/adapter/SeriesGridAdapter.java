/*
 * Shows cartoons in a grid. Each cell has a cover a third of the screen wide and 6/5 as tall, plus
 * the name. The status text depends on searchType: type 2 shows the last-update text, and any
 * other type shows the score and an episode line. The holder and cover fields are overwritten on
 * every getView call and are used only within that call.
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

public class SeriesGridAdapter extends BaseAdapter {

	private List<Cartoon> series;
	/**
	 * Rebound on each getView call to the holder of the row being drawn, so it refers to the
	 * current row only during that call.
	 */
	private SeriesGridViewHolder holder;
	private LayoutInflater inflater;
	private Context context;
	private String cover;
	private int screenWidth;
	private int searchType;

	public SeriesGridAdapter(Context context, int choice_search_type,
			int screen_width) {

		this.context = context;
		this.searchType = choice_search_type;
		inflater = LayoutInflater.from(context);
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
			holder = new SeriesGridViewHolder();
			convertView = inflater.inflate(
					R.layout.item_channel_grid_detail, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.item_image);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.item_name);
			holder.updateView = (TextView) convertView
					.findViewById(R.id.item_update);
			holder.scoreView = (TextView) convertView
					.findViewById(R.id.item_score);

			convertView.setTag(holder);

			// A 1080 px screen gives a 360 px wide, 432 px high cover. The size is set only when a
			// cell is inflated.
			LayoutParams params = holder.imageView.getLayoutParams();
			params.width = screenWidth / 3;
			params.height = params.width * 6 / 5;

			holder.imageView.setLayoutParams(params);
		} else {
			holder = (SeriesGridViewHolder) convertView.getTag();
		}
		holder.position = position;
		cover = series.get(position).getCover();
		holder.nameView.setText(series.get(position).getName());

		boolean is_over = series.get(position).isOver();
		// With searchType 2, both branches show getLastup, and scoreView is not written, so it
		// keeps whatever it last held.
		if (searchType == 2) {
			if (is_over) {
				holder.updateView.setText(series.get(position).getLastup());
			} else {
				holder.updateView.setText(series.get(position).getLastup());
			}
		} else {
			holder.scoreView.setText(series.get(position).getScore() + "分");
			// A finished series shows "全" plus total_num plus "集", so 24 gives "全24集". Otherwise
			// it shows "更至" plus cur_num plus "集".
			if (is_over) {
				holder.updateView.setText("全" + series.get(position).getTotal_num()
						+ "集");
			} else {
				holder.updateView.setText("更至" + series.get(position).getCur_num()
						+ "集");
			}
		}

		// The placeholder is set first so that a recycled cell does not show the previous cover
		// while the new one loads.
		holder.imageView.setImageResource(R.drawable.item_default);
		ImageLoader.getInstance().displayImage(cover, holder.imageView);

		return convertView;
	}

	private class SeriesGridViewHolder {
		private ImageView imageView;
		private TextView nameView;
		private TextView updateView;
		private TextView scoreView;
		private int position;
	}

}
