/*
 * Shows Episode items as bordered text cells, each displaying the episode's name. The border
 * drawable is chosen from the episode's selected flag, and rows are recycled through a holder kept
 * in the view tag. A constructor flag left-aligns the names.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbero.entity.Episode;
import com.torbero.kandongman.R;

import java.util.List;

public class EpisodeAdapter2 extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private List<Episode> episodes;
	private EpisodeViewHolder holder;
	private boolean isLeft;
	
	public EpisodeAdapter2(Context context, boolean is_left) {
		this.context = context;
		isLeft = is_left;
		inflater = LayoutInflater.from(context);
	}

	public void setData(List<Episode> list_hjf) {
		episodes = list_hjf;
		notifyDataSetChanged();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new cell is inflated only when there is no view to recycle. Otherwise the holder is
		// read back from the tag.
		if(convertView==null){
			holder=new EpisodeViewHolder();
			convertView=inflater.inflate(R.layout.item_hjf, null);
			holder.nameView=(TextView) convertView.findViewById(R.id.item_name);
			convertView.setTag(holder);
		} else {
			holder=(EpisodeViewHolder) convertView.getTag();
		}
		Episode episode = episodes.get(position);
		holder.nameView.setText(episode.getName());
		// Only sets left gravity. When isLeft is false, the layout's own gravity stays in effect.
		if(isLeft){
			holder.nameView.setGravity(Gravity.LEFT);
		}
		// The background is set on every bind, so a recycled cell always shows the selected state
		// of the episode it now displays.
		convertView.setBackgroundResource(episode.isSelected()?R.drawable.border_button_selected:R.drawable.border_button_unselected);
		return convertView;
	}
private class EpisodeViewHolder{
	TextView nameView;
}
}
