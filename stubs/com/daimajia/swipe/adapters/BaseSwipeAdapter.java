// Stand-in for the swipe library's BaseSwipeAdapter: builds each row with generateView once, fills
// it with fillValues on every getView, and keeps the row's SwipeLayout closed when it is reused.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

public abstract class BaseSwipeAdapter extends BaseAdapter {

	public abstract int getSwipeLayoutResourceId(int position);

	public abstract View generateView(int position, ViewGroup parent);

	public abstract void fillValues(int position, View convertView);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = generateView(position, parent);
		} else {
			View s = v.findViewById(getSwipeLayoutResourceId(position));
			if (s instanceof SwipeLayout) ((SwipeLayout) s).close();
		}
		fillValues(position, v);
		return v;
	}
}
