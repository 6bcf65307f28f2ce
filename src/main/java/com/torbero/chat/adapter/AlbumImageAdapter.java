/*
 * Shows a post's thumbnails as square tiles for a GridView and draws a selection overlay on images
 * whose selected flag is set. Tile size depends on how many images the list holds, matching the
 * parent row's choice of two or three columns.
 */
package com.torbero.chat.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torbero.entity.AlbumImage;
import com.torbero.kandongman.R;

import java.util.List;

import unnamed.DisplayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 相册图片适配器
 *
 */
public class AlbumImageAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<AlbumImage> images;
	private AlbumImageHolder holder;
	private Activity context;
	private int twoColumnSize;
	private int threeColumnSize;
	
	public AlbumImageAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// If the screen is 1080 wide and dip2px(context, 12) returns 36, two-column tiles are
		// (1080 - 36) / 2 = 522 and three-column tiles are (1080 - 36) / 3 = 348 pixels.
		twoColumnSize = (DisplayUtil.getScreenWidth(context)-DisplayUtil.dip2px(context, 12))/2;
		threeColumnSize = (DisplayUtil.getScreenWidth(context)-DisplayUtil.dip2px(context, 12))/3;
	}

	public void setData(List<AlbumImage> list_img) {
		this.images = list_img;
		notifyDataSetChanged();
	}

	public List<AlbumImage> getData() {
		return images;
	}

	@Override
	public int getCount() {
		return images == null ? 0 : images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new AlbumImageHolder();

			convertView = inflater.inflate(R.layout.album_image, null);
			holder.image = (ImageView) convertView.findViewById(R.id.img);
			holder.selectLayer = convertView.findViewById(R.id.layout_select);
			
			convertView.setTag(holder);
		} else {
			holder = (AlbumImageHolder) convertView.getTag();
		}

		ViewGroup.LayoutParams params = holder.image.getLayoutParams();
		// Same more-than-four rule as the parent's setNumColumns, so five images get 348-pixel
		// tiles in three columns.
		if(images.size()>4){
			params.width = threeColumnSize;
			params.height = threeColumnSize;
		}else{
			params.width = twoColumnSize;
			params.height = twoColumnSize;
		}
		AlbumImage img = images.get(position);
		// Resetting to the placeholder first keeps a recycled tile from showing its previous image
		// while the new one loads.
		holder.image.setImageResource(R.drawable.item_default);
		ImageLoader.getInstance().displayImage(img.getUrl_small(),
				holder.image);
	
		holder.selectLayer.setVisibility(img.isSelected()?View.VISIBLE:View.GONE);
		// The tag lets AlbumGroupAdapter's click listener find and toggle this image.
		holder.selectLayer.setTag(img);
		return convertView;
	}

	private class AlbumImageHolder {
		private ImageView image;
		private View selectLayer;
	}
}
