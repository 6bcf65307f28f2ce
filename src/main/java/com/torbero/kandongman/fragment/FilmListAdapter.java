/*
 * Feeds a ListView with video-sheet rows, each showing a cover, a name and an intro line. Callers
 * hand over the whole list through setData, and getView binds one entry per row, reusing recycled
 * rows through a holder kept in each view's tag.
 */
package com.torbero.kandongman.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbero.entity.VideoSheet;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.RoundCornerImageView;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

public class FilmListAdapter extends BaseAdapter {

	private Context context;
	private ImageLoader imageLoader;
	private List<VideoSheet> films;
	private LayoutInflater inflater;
	/**
	 * Holder of whichever row was bound last; getView reassigns it on every call, so it carries
	 * nothing from one row to the next.
	 */
	private ViewHolder holder;

	public FilmListAdapter(Context context) {
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		inflater = LayoutInflater.from(context);

	}

	/**
	 * Keeps the caller's list object itself, so later changes to it appear on the next redraw;
	 * null makes getCount report 0.
	 */
	public  void setData(List<VideoSheet> film_list){
		this.films = film_list;
		notifyDataSetChanged();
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
		VideoSheet film = films.get(position);
		// With no recycled row, inflate one, look up its children once and cache them in a holder
		// on the tag; a recycled row just reads that holder back.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_search_film_list, null);
			holder.coverImage = (RoundCornerImageView) convertView.findViewById(R.id.item_image);
			holder.updateText = (TextView) convertView.findViewById(R.id.item_update);
			holder.nameText = (TextView) convertView.findViewById(R.id.item_name);
			// Selected state is what lets a marquee-ellipsized TextView scroll long names.
			holder.nameText.setSelected(true);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		imageLoader.displayImage(film.getCover(), holder.coverImage);
		holder.nameText.setText(film.getName());
		holder.updateText.setText(film.getIntro());
		return convertView;
	}

	private class ViewHolder {
		private RoundCornerImageView coverImage;
		private TextView updateText;
		private TextView nameText;
	}

}
