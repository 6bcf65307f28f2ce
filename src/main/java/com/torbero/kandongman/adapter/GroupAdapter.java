/*
 * Shows GroupInfo entries as rows with an icon, name, distance, level, member count, city and
 * description. Rows are recycled through a holder stored in each view's tag, and ImageLoader loads
 * the icons. A group whose hx id is "0" gets an extra label marking it as still being created.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.GroupInfo;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.CircleImageView;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

public class GroupAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private List<GroupInfo> groups;
	private ImageLoader imageLoader;
	/**
	 * Kept as a field and reassigned on every getView call. It only points at the row currently
	 * being bound.
	 */
	private GroupViewHolder holder;
	
	public GroupAdapter(Context context) {
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		inflater = LayoutInflater.from(context);
	}
	
	
	public void setData(List< com.torbero.entity.GroupInfo> group_list){
		groups=group_list;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return groups==null?0:groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Read before any view work, so a null list or an out-of-range position fails here.
		GroupInfo info = groups.get(position);
	    // The views are looked up only when a row is first inflated. Recycled rows reuse the
	    // holder stored in the tag.
	    if (convertView == null) {
	        holder = new GroupViewHolder();
	        convertView = inflater.inflate(R.layout.group_item, null);
	        holder.userIcon = (CircleImageView) convertView.findViewById(R.id.item_img);
	        holder.initial = (ImageView) convertView.findViewById(R.id.initial);
	        holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
	        holder.distance = (TextView) convertView.findViewById(R.id.distance);
	        holder.notPass = (TextView) convertView.findViewById(R.id.not_pass);
	        holder.grade=(TextView) convertView.findViewById(R.id.item_grade);
	        holder.num=(TextView) convertView.findViewById(R.id.item_num);
	        holder.location=(TextView) convertView.findViewById(R.id.item_location);
	        holder.intro=(TextView) convertView.findViewById(R.id.item_intro);
	        convertView.setTag(holder);
	    } else {
	        holder = (GroupViewHolder) convertView.getTag();
	    }
	    imageLoader.displayImage(info.getIcon(), holder.userIcon);
	    holder.itemName.setText(info.getName());
	    holder.distance.setText(info.getDistance());
	    // Level 3 is shown as "LV.3".
	    holder.grade.setText("LV."+info.getLevel());
	    // Shows current members over the total, so 12 and 50 display as "12/50".
	    holder.num.setText(info.getCur_num()+"/"+info.getTotal());
	    holder.location.setText(info.getCity());
	    holder.intro.setText(info.getDesc());
	    // Both branches set the text and visibility so a recycled row never keeps a previous
	    // group's label. INVISIBLE keeps the label's space in the layout, whereas GONE would not.
	    // getHx_id must not be null.
	    if(info.getHx_id().equals("0")){
	    	holder.notPass.setText("正在创建");
	    	holder.notPass.setVisibility(View.VISIBLE);
	    }else {
			holder.notPass.setText("");
			holder.notPass.setVisibility(View.INVISIBLE);
		}
	    return convertView;
	}

	class GroupViewHolder {
        private CircleImageView userIcon;
        private ImageView initial;
        private TextView itemName;
        private TextView distance;
        private TextView notPass;
        private TextView grade;
        private TextView num;
        private TextView location;
        private TextView intro;
    }

}
