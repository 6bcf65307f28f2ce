/*
 * Shows a list of LevelGroup items, one row per group with only its name in a TextView. The list
 * comes in through the constructor and is never replaced, and rows are recycled through a holder
 * stored in each row's tag.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbero.entity.LevelGroup;
import com.torbero.kandongman.R;

import java.util.List;

public class LevelTemplateAdapter extends BaseAdapter{
	private Context context;
	private List<LevelGroup> items;

	public LevelTemplateAdapter(Context mContext, List<LevelGroup> list) {
		this.context = mContext;
		this.items = list;
	}

	@Override
	public int getCount() {
		// A null list gives an empty list view instead of a crash.
		return items == null ? 0 : items.size();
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
		LevelTemplateViewHolder mHolder;
		// Inflates and looks up the name view only for new rows; recycled rows reuse the cached
		// holder.
		if (convertView == null) {
			mHolder = new LevelTemplateViewHolder();

			convertView = LayoutInflater.from(context).inflate(R.layout.item_leveltemplate, null);

			mHolder.nameText = (TextView) convertView.findViewById(R.id.tv_item_leveltemplate_name);

			convertView.setTag(mHolder);
		} else {
			mHolder = (LevelTemplateViewHolder) convertView.getTag();
		}
		
		// Runs for both new and recycled rows so the name always matches this position.
		mHolder.nameText.setText(items.get(position).getName());

		return convertView;
	}

	class LevelTemplateViewHolder {
		TextView nameText;
	}

}
