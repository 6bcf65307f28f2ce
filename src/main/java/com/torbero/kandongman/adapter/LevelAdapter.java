/*
 * Lists LevelItem entries as rows with a level text and a name text. The list is fixed at
 * construction and there is no setter, so callers who change it in place must call
 * notifyDataSetChanged themselves.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbero.entity.LevelItem;
import com.torbero.kandongman.R;

import java.util.List;

public class LevelAdapter extends BaseAdapter {
	
	private List<LevelItem> levels;
	private Context context;
	/**
	 * A null list is allowed: getCount returns 0, so getItem and getView are never asked for a
	 * row.
	 */
	public LevelAdapter(List<LevelItem> list,Context context){
		this.levels=list;
		this.context=context;
	}
	@Override
	public int getCount() {
		return levels==null?0:levels.size();
	}

	@Override
	public Object getItem(int position) {
		return levels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		LevelHolder mHolder = null;
		// A holder with both text views is built once per inflated row and reused through the
		// view's tag.
		if(contentView == null){
			mHolder = new LevelHolder();
			contentView = LayoutInflater.from(context).inflate(R.layout.item_setgrouplevel, null);
			mHolder.levelView = (TextView) contentView.findViewById(R.id.tv_item_setgrouplevel_level);
			mHolder.nameView = (TextView) contentView.findViewById(R.id.tv_item_setgrouplevel_name);
			contentView.setTag(mHolder);
		}else{
			mHolder = (LevelHolder) contentView.getTag();
		}
		
		LevelItem levelName = levels.get(position);
		mHolder.levelView.setText(levelName.getLevel());
		mHolder.nameView.setText(levelName.getName());
		
		return contentView;
	}
	
	class LevelHolder{
		private TextView levelView;
		private TextView nameView;
	}
}
