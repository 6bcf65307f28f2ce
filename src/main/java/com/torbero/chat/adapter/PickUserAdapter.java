/*
 * Lists users with a checkbox each so that several can be picked. The picks are held in the public
 * checked array, indexed by position. setData installs a list and allocates a fresh all-false
 * array of the same length, which drops earlier picks. getView wires each row's checkbox to write
 * its own slot, then shows the stored state, the name and the avatar.
 */
package com.torbero.chat.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.User2;
import com.torbero.kandongman.R;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.ImageLoader;

public class PickUserAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<User2> users;
	private LayoutInflater inflater;
	public boolean []checked;
	public PickUserAdapter(Activity context) {
		this.activity = context;

		inflater = LayoutInflater.from(context);
	}
	/**
	 * Lets callers trigger a redraw, for example after changing entries of checked directly.
	 */
	public void notifydata(){
		notifyDataSetChanged();
	}

	public void setData(ArrayList<User2> list_user) {
		users = list_user;
		notifyDataSetChanged();
		// The array always matches the new list's length, and every entry starts false.
		checked=new boolean[list_user.size()];
	}
	public ArrayList<User2> getData() {
		return users;
	}

	@Override
	public int getCount() {
		return users == null ? 0 : users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PickHolder holder;
		if (convertView == null) {
			holder = new PickHolder();

			convertView = inflater.inflate(R.layout.chatgroup_item_pick_user,
					null);
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.img = (ImageView) convertView.findViewById(R.id.item_img);
			holder.pickBox=(CheckBox) convertView.findViewById(R.id.picked_user);
			convertView.setTag(holder);
		} else {
			holder = (PickHolder) convertView.getTag();
		}
		// The listener is replaced before setChecked runs. Otherwise restoring the stored state
		// would fire the recycled row's old listener and write into its previous position's slot.
		holder.pickBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		                                              @Override
		                                              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			                                              checked[position]=isChecked;
		                                              }
	                                              });
		holder.pickBox.setChecked(checked[position]);
		User2 item = users.get(position);
		holder.name.setText(item.getName());
		// The placeholder is set first so a recycled row does not show the previous user's picture
		// while the new image loads.
		holder.img.setImageResource(R.drawable.item_default);
		ImageLoader.getInstance().displayImage(item.getImage(), holder.img);

		return convertView;
	}

	private final class PickHolder {
		private ImageView img, extraIcon;

		private TextView name;
		private CheckBox pickBox;
	}
}
