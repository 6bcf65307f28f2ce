/*
 * Shows a list of strings in a grid, one text cell per string, inflating item_newyanwenzi_grid for
 * each new cell and reusing recycled cells through a holder stored in the view's tag. Callers pass
 * the list to setData, which refreshes the grid; getData returns that same list reference.
 */
package com.torbero.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbero.kandongman.R;

import java.util.List;

public class ExpressionGridAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<String> items;
	public ExpressionGridAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	public void setData(List<String> list_NewExpression) {
		items = list_NewExpression;
		notifyDataSetChanged();
	}
	public List<String> getData(){
		return items;
	}
	@Override
	public int getCount() {
		// Before setData, or after setData(null), the grid reports zero cells; getItem and getView
		// expect a list to have been set.
		return items==null?0:items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ExpressionViewHolder holder;
		if(convertView == null){
			holder = new ExpressionViewHolder();
			convertView = inflater.inflate(R.layout.item_newyanwenzi_grid, null);
			holder.textView = (TextView) convertView.findViewById(R.id.item_text);
			// Keeping the holder in the tag lets a recycled cell skip findViewById on later binds.
			convertView.setTag(holder);
		}else{
			holder = (ExpressionViewHolder) convertView.getTag();
		}
		holder.textView.setText(items.get(position));
		return convertView;
	}
	
	private final class ExpressionViewHolder{
		private TextView textView;
	}

}
