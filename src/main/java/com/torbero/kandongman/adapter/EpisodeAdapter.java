/*
 * Supplies numbered episode cells, each showing its 1-based position. The text color marks whether
 * the episode can be played, and the background marks the current index. Callers hand over the
 * list with setData and mark the chosen position with setCurrentIndex, and getView reads both each
 * time a cell is drawn.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbero.entity.Episode2;
import com.torbero.kandongman.R;

import java.util.List;

public class EpisodeAdapter extends BaseAdapter {
	private List<Episode2> episodes;
	/**
	 * -1 matches no position, so no cell gets the selected background until an index is set.
	 */
	private int currentIndex=-1;
	private Context context;
	private int playableColor;
	private int unplayableColor;
	private int selectedBgColor;
	private int normalBgColor;

	public EpisodeAdapter(Context context) {
		this.context = context;
		this.playableColor = Color.WHITE;
		this.unplayableColor = context.getResources().getColor(R.color.bt_txt_gray);
		this.selectedBgColor = context.getResources().getColor(R.color.navigation_bg);
		this.normalBgColor = context.getResources().getColor(R.color.transparent);
	}
	public void setData(List<Episode2> list_video) {
		episodes = list_video;
		notifyDataSetChanged();
	}
	
	/**
	 * Only stores the index; a cell picks up the new background the next time getView runs for it,
	 * for example after setData calls notifyDataSetChanged.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}
	@Override
	public int getCount() {
		return episodes == null ? 0 : episodes.size();
	}

	@Override
	public Object getItem(int position) {
		return episodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {

		EpisodeHolder viewHolder = null;
		// The holder is made once per inflated view and kept in the view's tag, so recycled views
		// skip the findViewById lookup.
		if(contentView == null){
			viewHolder = new EpisodeHolder();
			contentView = LayoutInflater.from(context).inflate(R.layout.pop_video_list_item, null);
			viewHolder.numberView = (TextView) contentView.findViewById(R.id.video_item_name);
			contentView.setTag(viewHolder);
		}else{
			viewHolder = (EpisodeHolder) contentView.getTag();
		}
		Episode2 episode = episodes.get(position);
		// Both colors are set on every bind because a recycled cell may still carry the colors of
		// another episode.
		viewHolder.numberView.setTextColor( episode.isCanPlay() ? this.playableColor : this.unplayableColor);
		viewHolder.numberView.setBackgroundColor(position == currentIndex ? this.selectedBgColor : this.normalBgColor);
		// Shows position plus one, so position 0 reads "1"; concatenating with the empty string
		// turns the int into text.
		viewHolder.numberView.setText("" + (position + 1));
		


		return contentView;

	}
	private class EpisodeHolder{
		TextView numberView;
	}

}
