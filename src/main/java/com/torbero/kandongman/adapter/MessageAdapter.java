/*
 * Lists system messages, each with a time, a text, an icon and an optional wide image. The screen
 * width is measured once from the activity's display and used on every bind to size the image at
 * two thirds of the screen width, with a 2:1 width-to-height ratio. Images load through
 * ImageLoader, and the wide image is hidden when the message's image is an empty string. A null
 * list counts as zero items.
 */
package com.torbero.kandongman.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.SystemMessage;
import com.torbero.kandongman.R;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MessageAdapter extends BaseAdapter {
	private List<SystemMessage> messages;
	private LayoutInflater inflater;
	private int screenWidth;
	private Activity activity;

	public MessageAdapter(Activity context) {
		this.activity=context;
		inflater = LayoutInflater.from(context);
		// Measured only once at construction, so this width stays the same for the adapter's whole
		// lifetime.
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
	}

	public void setData(List<SystemMessage> list_message) {
		messages = list_message;
		notifyDataSetChanged();
	}

	public List<SystemMessage> getData() {
		return messages;
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder mHolder;
		if (convertView == null) {
			mHolder = new MessageViewHolder();
			convertView = inflater.inflate(R.layout.item_my_message, null);
			mHolder.timeView = (TextView) convertView
					.findViewById(R.id.item_time);
			mHolder.iconView = (ImageView) convertView
					.findViewById(R.id.item_icon);
			mHolder.imageView = (ImageView) convertView
					.findViewById(R.id.item_image);
			mHolder.messageView = (TextView) convertView
					.findViewById(R.id.item_message);
			convertView.setTag(mHolder);
		} else {
			mHolder = (MessageViewHolder) convertView.getTag();
		}

		SystemMessage item = messages.get(position);
		mHolder.timeView.setText(item.getTime());
		mHolder.messageView.setText(item.getMessage());

		LayoutParams params = mHolder.imageView.getLayoutParams();
		// 1080 px of screen gives a 720 px wide, 360 px high image. The size is applied on every
		// bind, not just when a row is inflated.
		params.width = screenWidth * 2 / 3;
		params.height = params.width / 2;
		mHolder.imageView.setLayoutParams(params);

		ImageLoader.getInstance().displayImage(item.getIcon(), mHolder.iconView);
		// Only the exact empty string hides the image; a null value also goes to the visible
		// branch and is passed on to the loader. Visibility is set both ways because recycled rows
		// keep their last state.
		if (!"".equals(item.getImage())) {
			mHolder.imageView.setVisibility(View.VISIBLE);

			ImageLoader.getInstance().displayImage(item.getImage(),
					mHolder.imageView);
		} else {
			mHolder.imageView.setVisibility(View.GONE);
		}

		return convertView;
	}

	private final class MessageViewHolder {
		private TextView timeView;
		private ImageView iconView;
		private ImageView imageView;
		private TextView messageView;
	}
}
