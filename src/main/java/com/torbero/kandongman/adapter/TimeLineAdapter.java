package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torbero.entity.NewsItem;
import com.torbero.kandongman.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 时间线列表：时间、标题、图片和说明（desc1-4 中非空的依次分行）。
 */
public class TimeLineAdapter extends BaseAdapter {
	private final Context context;
	private List<NewsItem> data = new ArrayList<NewsItem>();

	public TimeLineAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<NewsItem> data) {
		this.data = data == null ? new ArrayList<NewsItem>() : data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_time_line, parent, false);
			holder = new Holder();
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.title = (TextView) convertView.findViewById(R.id.item_title);
			holder.pic = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.desc = (TextView) convertView.findViewById(R.id.text_desc);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		NewsItem item = data.get(position);
		holder.time.setText(item.getTime());
		holder.title.setText(item.getTitle());
		StringBuilder desc = new StringBuilder();
		for (String d : new String[] { item.getDesc1(), item.getDesc2(), item.getDesc3(), item.getDesc4() }) {
			if (d != null && d.length() > 0) {
				if (desc.length() > 0) {
					desc.append('\n');
				}
				desc.append(d);
			}
		}
		holder.desc.setText(desc);
		holder.desc.setVisibility(desc.length() > 0 ? View.VISIBLE : View.GONE);
		if (item.getPic() != null && item.getPic().length() > 0) {
			holder.pic.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(item.getPic(), holder.pic);
		} else {
			holder.pic.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class Holder {
		TextView time;
		TextView title;
		ImageView pic;
		TextView desc;
	}
}
