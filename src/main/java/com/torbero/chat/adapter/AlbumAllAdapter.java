/*
 * Supplies album rows for an adapter view, each showing an album name, a picture count and a cover
 * image loaded through ImageLoader. The caller hands in the list with setData, which triggers a
 * redraw. getView reuses recycled rows through a holder stored in the row's tag, and sizes every
 * cover to a square of half the screen width minus a margin.
 */
package com.torbero.chat.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.Album;
import com.torbero.kandongman.R;

import java.util.List;

import unnamed.DisplayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 相册列表适配器
 *
 */
public class AlbumAllAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Album> albums;
	private AlbumAllHolder holder;
	private Activity context;
	private int itemSize;
	
	public AlbumAllAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Square cover edge in pixels: if the screen is 1080 wide and dip2px(context, 24) returns
		// 72, each side is (1080 - 72) / 2 = 504.
		itemSize = (DisplayUtil.getScreenWidth(context)-DisplayUtil.dip2px(context, 24))/2;
	}

	public void setData(List<Album> list_album) {
		this.albums = list_album;
		notifyDataSetChanged();
	}

	public List<Album> getData() {
		return albums;
	}

	@Override
	public int getCount() {
		return albums == null ? 0 : albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only freshly inflated rows get a new holder and the cover size; recycled rows keep both
		// from their first bind.
		if (convertView == null) {

			holder = new AlbumAllHolder();
			convertView = inflater.inflate(R.layout.album_all_item, null);

			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.count = (TextView) convertView
					.findViewById(R.id.item_count);
			holder.image = (ImageView) convertView.findViewById(R.id.item_img);
			ViewGroup.LayoutParams params = holder.image.getLayoutParams();
			params.width = itemSize;
			params.height = itemSize;
			convertView.setTag(holder);
		} else {
			holder = (AlbumAllHolder) convertView.getTag();
		}

		Album album = albums.get(position);
		holder.name.setText(album.getName());
		// Albums of type 2 hide the count; any other type shows it as text with a one-pixel shadow
		// in the bt_txt_dark color.
		if(album.getType()==2){
			holder.count.setVisibility(View.GONE);
		}else{
			holder.count.setVisibility(View.VISIBLE);
			holder.count.setShadowLayer(1, 1, 1, context.getResources().getColor(R.color.bt_txt_dark));
			holder.count.setText(""+album.getPic_num());
		}
		ImageLoader.getInstance().displayImage(album.getCover(),
				holder.image);
		
		return convertView;
	}

	private class AlbumAllHolder {
		private TextView name;
		private TextView count;
		private ImageView image;
	}
}
