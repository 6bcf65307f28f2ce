/*
 * Shows labels as text cells, each a quarter of the screen width, reading names from the list
 * passed to setData. The screen width comes from the Activity's display metrics once, in the
 * constructor, and every inflated cell reuses it.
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

/**
 * Description: 显示标签的列表
 */
public class LabelAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Label> labels;
	private int screenWidth;

	/**
	 * Takes an Activity rather than any Context because the window manager supplies the screen
	 * width in pixels.
	 */
	public LabelAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
	}

	public void setData(List<Label> list_label){
		labels = list_label;
		notifyDataSetChanged();
	}

	public List<Label> getData(){
		return labels;
	}

	@Override
	public int getCount() {
		return labels == null ? 0 : labels.size();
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
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		LabelHolder mHolder = null;
		if (convertView == null) {
			mHolder = new LabelHolder();
			convertView = inflater.inflate(R.layout.item_tips, null);
			mHolder.tipView = (TextView) convertView.findViewById(R.id.tv_item_tips);
			// The width is set only when a cell is inflated, and recycled cells keep it. On a
			// 1080-pixel-wide screen each label is 1080 / 4 = 270 pixels. The cast requires the
			// label's parent in item_tips to be a LinearLayout.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHolder.tipView.getLayoutParams();
			params.width = screenWidth / 4;
			mHolder.tipView.setLayoutParams(params);
			convertView.setTag(mHolder);
		} else {
			mHolder = (LabelHolder) convertView.getTag();
		}
		// Only the text changes per position; a null list is never read here, since getCount then
		// returns 0.
		mHolder.tipView.setText(labels.get(position).getName());
		return convertView;
	}

	private final class LabelHolder {
		private TextView tipView;
	}

}
