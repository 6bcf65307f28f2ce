/*
 * Shows Label names in quarter-screen-width grid cells and highlights selected labels with their
 * own text and background colours. The screen width is measured once in the constructor, and cells
 * are recycled through a holder kept in the view tag.
 */
package com.torbero.kandongman.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbero.entity.Label;
import com.torbero.kandongman.R;

import java.util.List;

public class LabelGridAdapter extends BaseAdapter{
	
	private Context context;
	private LayoutInflater inflater;
	private List<Label> labels;
	private int screenWidth;
	/**
	 * Needs an Activity to reach the window manager. The width read here applies to every cell the
	 * adapter creates.
	 */
	public LabelGridAdapter(Activity context) {
		this.context=context;
		inflater= LayoutInflater.from(context);
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels; 
	}
	
	
	public void setData(List<Label> list_label){
		labels=list_label;
		notifyDataSetChanged();
	}
	
	public List<Label> getData(){
		return labels;
	}
	@Override
	public int getCount() {
		return labels==null?0:labels.size();
	}

	@Override
	public Object getItem(int position) {
		return labels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LabelGridViewHolder holder;
		if(convertView==null){
			holder=new LabelGridViewHolder();
			convertView=inflater.inflate(R.layout.item_label_grid, null);
			holder.labelView=(TextView) convertView.findViewById(R.id.item_label_grid);
			// The cast requires item_label_grid's text view to sit inside a LinearLayout. The
			// width is set only on first inflation, because recycled cells keep their params.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.labelView.getLayoutParams();
			// A quarter of the width in pixels, using integer division, so 720 pixels gives 180.
			layoutParams.width=screenWidth/4;
			holder.labelView.setLayoutParams(layoutParams);
			convertView.setTag(holder);
		} else {
			holder=(LabelGridViewHolder) convertView.getTag();
		}
		// A selected label gets the selected text colour and background. There is no else branch,
		// so an unselected label keeps whatever colours its view already has.
		if(labels.get(position).isSelected()){
			holder.labelView.setTextColor(context.getResources().getColor(R.color.label_selected_textcolor));
			holder.labelView.setBackgroundColor(context.getResources().getColor(R.color.label_selected_bg_anim));
		}
		holder.labelView.setText(labels.get(position).getName());
		return convertView;
	}

	
	private final class LabelGridViewHolder {
		private TextView labelView;
	}

}
