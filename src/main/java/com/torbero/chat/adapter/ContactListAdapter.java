/*
 * Array-backed list adapter that shows one username per row, using the item_blacklist layout and
 * its name text view.
 */
package com.torbero.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torbero.kandongman.R;

import java.util.List;

/**
 * 用户名列表（黑名单）
 */
public class ContactListAdapter extends ArrayAdapter<String> {

	private final LayoutInflater inflater;

	public ContactListAdapter(Context context, List<String> usernames) {
		super(context, R.layout.item_blacklist, usernames);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when no recycled view is passed in; the name is set on every
			// call, so a reused row never keeps the previous name.
			convertView = inflater.inflate(R.layout.item_blacklist, parent, false);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(getItem(position));
		return convertView;
	}
}
