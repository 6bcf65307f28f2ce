/*
 * Shows selectable labels in a grid, each cell a quarter of the screen wide. Chosen labels are
 * drawn white on the navigation color and the rest use the feedback colors. The adapter keeps its
 * own selection state in vectors parallel to the list and mirrors it into each SelectableItem
 * through setSelected, so callers can read the choices from the items. changeState handles taps,
 * then getView paints each cell from the state vectors.
 */
package com.torbero.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbero.entity.SelectableItem;
import com.torbero.kandongman.R;

import java.util.List;
import java.util.Vector;

/**
 * Grid of selectable labels. At most one label is marked chosen at a time, through changeState.
 * selectedStates and itemIds run parallel to the current list by position.
 */
public class LabelGridAdapter extends BaseAdapter{
	private Context context;
	private List<SelectableItem> items;
	private LayoutInflater inflater;
	private Vector<Boolean> selectedStates = new Vector<Boolean>();
	private Vector<Integer> itemIds = new Vector<Integer>();
	private int screenWidth;
	private int selectedPosition = -1;
	
	LabelHolder holder = null;

	
	/**
	 * An Activity is required because the screen width comes from its window manager. Here the
	 * list must be non-null, and every id must parse as an int.
	 */
	public LabelGridAdapter(Activity context,List<SelectableItem> list_feedback){
		this.context = context;
		inflater = LayoutInflater.from(context);
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		this.items = list_feedback;
		for(int i = 0 ;i < list_feedback.size();i++){
			itemIds.add(Integer.parseInt(list_feedback.get(i).getId()));
			selectedStates.add(false);
		}		
	}
	/**
	 * The two state vectors are rebuilt to the size of the given list, and getView reads them by
	 * position.
	 */
	public void setData(List<SelectableItem> list_feedback){
		items = list_feedback;
		itemIds.clear();
		selectedStates.clear();
		// Resetting to -1 keeps changeState from clearing an index that belonged to the previous
		// list.
		selectedPosition = -1;
		if (list_feedback != null) {
			for (int i = 0; i < list_feedback.size(); i++) {
				itemIds.add(Integer.parseInt(list_feedback.get(i).getId()));
				selectedStates.add(false);
			}
		}
		notifyDataSetChanged();
	}
	public List<SelectableItem> getData(){
		return items;
	}
	@Override
	public int getCount() {
		return items == null ? 0 :items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new LabelHolder();

			convertView = inflater.inflate(R.layout.item_label_grid, null);
			holder.label = (TextView) convertView.findViewById(R.id.item_label_grid);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.label.getLayoutParams();
			// A quarter of the screen width fits four labels across; a 1080-pixel-wide screen
			// gives 270 pixels per label.
			params.width = screenWidth/4;
			holder.label.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (LabelHolder) convertView.getTag();
		}
		// setViewBg styles the label through the holder field, so it must run right after holder
		// is set for this row.
		setViewBg(itemIds.elementAt(position), selectedStates.elementAt(position));
		holder.label.setText(items.get(position).getName());
		
		return convertView;
	}
	
	// 点击的时候变背景
	public void setViewBg(int position, boolean IsChosen) {
		
		
		// Both branches set the text color and the background color, which resets cells that were
		// recycled from a chosen label.
		if (IsChosen) {
			
			holder.label.setTextColor(context.getResources().getColor(
					R.color.white));
			holder.label.setBackgroundColor(context.getResources().getColor(
					R.color.navigation_bg));
			
		} else {
			holder.label.setTextColor(context.getResources().getColor(
					R.color.feedback_text));
			holder.label.setBackgroundColor(context.getResources().getColor(
					R.color.feedback_bg));
		}
	}
	
	/**
	 * First clears any previous choice, then flips the tapped position. Tapping the label that is
	 * already chosen keeps it chosen: the clear sets it false and the flip sets it back to true.
	 */
	public void changeState(int position) {
		
		if(selectedPosition != -1){
			selectedStates.setElementAt(false, selectedPosition);
			items.get(selectedPosition).setSelected(false);
		}		
		items.get(position).setSelected(!selectedStates.elementAt(position));
		selectedStates.setElementAt(!selectedStates.elementAt(position), position);
		selectedPosition = position;
		notifyDataSetChanged();
	}

	private final class LabelHolder{

		private TextView label;
		
	}
}
