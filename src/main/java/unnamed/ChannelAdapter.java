/*
 * Backs a list of channel check boxes. setData replaces the channel list and rebuilds the set of
 * ticked channel ids from the subscribed list, each row's box edits that set, and getSelected
 * filters the full list by it. Because selection is held by id rather than in the views, it
 * survives row recycling and scrolling.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.torbero.entity.ChannelInfo;
import com.torbero.kandongman.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One check box a channel, named after it; those already subscribed (same id) start checked.
 * getSelected returns the ticked channels in list order.
 */
public class ChannelAdapter extends BaseAdapter {
	private List<ChannelInfo> channels;
	/**
	 * Holds ids, not positions, so a channel stays ticked however rows are recycled, and a
	 * duplicate in the subscribed list counts once.
	 */
	private Set<Integer> selectedIds = new HashSet<Integer>();
	private LayoutInflater inflater;

	public ChannelAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setData(List<ChannelInfo> all, List<ChannelInfo> selected) {
		channels = all;
		selectedIds.clear();
		for (ChannelInfo channel : selected) {
			selectedIds.add(channel.getId());
		}
		notifyDataSetChanged();
	}

	public List<ChannelInfo> getSelected() {
		List<ChannelInfo> list = new ArrayList<ChannelInfo>();
		// Requires setData to have run first; the result follows the full list's order, whatever
		// order the boxes were ticked in.
		for (ChannelInfo channel : channels) {
			if (selectedIds.contains(channel.getId())) {
				list.add(channel);
			}
		}
		return list;
	}

	@Override
	public int getCount() {
		// Before setData the list is empty rather than failing.
		return channels == null ? 0 : channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_select_channel, null);
		}
		final ChannelInfo channel = channels.get(position);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.channel_check);
		check.setText(channel.getName());
		// The recycled box still carries the previous row's listener; without removing it,
		// setChecked would add or remove the previous channel's id.
		check.setOnCheckedChangeListener(null);
		check.setChecked(selectedIds.contains(channel.getId()));
		// Each bind captures this row's channel, so a tick always updates the channel currently
		// shown.
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (checked) {
					selectedIds.add(channel.getId());
				} else {
					selectedIds.remove(channel.getId());
				}
			}
		});
		return convertView;
	}
}
