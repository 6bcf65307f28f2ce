/*
 * Shows past search terms as rows with a title and a delete icon. setData replaces the list of
 * strings and records a mode value. getView binds each term to its row and tags the delete icon
 * with the row position. One listener shared by all rows reads that tag and asks the owning
 * GroupSearchFragment to delete the entry at that position.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.kandongman.R;
import com.torbero.kandongman.fragment.GroupSearchFragment;

import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<String> history;
    private HistoryHolder holder;
    /**
     * Written by setData; the shown code does not read it anywhere.
     */
    private int mode=0;
    private int modeOne=1;
    private int modeTwo=2;
    private int modeThree=3;
    private int modeFour=4;
    /**
     * The fragment whose delete_history_search receives the row position when a delete icon is
     * tapped.
     */
    private GroupSearchFragment searchFragment;
    public SearchHistoryAdapter(Context context, GroupSearchFragment fragment) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.searchFragment=fragment;
    }

    /**
     * Holds the list by reference; a null list gives zero rows.
     */
    public void setData(List<String> list, int i) {
        this.history = list;
        this.mode = i;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return history == null ? 0 : history.size();
    }

    @Override
    public Object getItem(int position) {
        return history.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            holder = new HistoryHolder();
            convertView = inflater.inflate(R.layout.item_search_history, null);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.search_history_delete);
            holder.titleView = (TextView) convertView.findViewById(R.id.search_histroy_title);
            convertView.setTag(holder);
        } else {
            holder = (HistoryHolder) convertView.getTag();
        }
        holder.titleView.setText(history.get(position));
        // The position tag is rewritten on every bind. A recycled row therefore always reports the
        // term it currently shows.
        holder.deleteIcon.setTag(position);
        // The same listener instance is attached to every row; it tells rows apart only by the tag
        // set just above.
        holder.deleteIcon.setOnClickListener(clickListener);
        return convertView;
    }
    
    View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Unboxes the Integer tag set in getView; a view without that tag would fail here.
			int position=(Integer) v.getTag();
			searchFragment.delete_history_search(position);
		}
	};

    private class HistoryHolder {

        private TextView titleView;
        private ImageView deleteIcon;
    }

}
