/*
 * Lists Sheet entries, each with a name, a cover image and a count line built from the sheet's
 * video number. setData replaces the list and refreshes, and a null list shows no rows.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.Sheet;
import com.torbero.kandongman.R;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SheetAdapter extends BaseAdapter {
	
	private Context context;
	private List<Sheet> sheets;
	
	public SheetAdapter(Context context) {
		this.context = context;
	}
	
	public void setData(List<Sheet> list){
		sheets = list;
		notifyDataSetChanged();
	}
	
	
	

	@Override
	public int getCount() {
		return sheets == null ? 0 : sheets.size();
	}

	@Override
	public Object getItem(int position) {
		return sheets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {

		SheetHolder mHolder = null;
		// The holder with all three views is built once per inflated row and kept in the view's
		// tag.
		if(contentView == null){
			mHolder = new SheetHolder();
			contentView = LayoutInflater.from(context).inflate(R.layout.item_videodetail_sheet, null);
			mHolder.nameView = (TextView) contentView.findViewById(R.id.item_name);
			mHolder.introView = (TextView) contentView.findViewById(R.id.item_intro);
			mHolder.coverView = (ImageView) contentView.findViewById(R.id.item_img);
			contentView.setTag(mHolder);
		}else{
			mHolder = (SheetHolder) contentView.getTag();
		}
		
		Sheet sheet = sheets.get(position);
		mHolder.nameView.setText(sheet.getName());
		// The count is wrapped in fixed text, so 5 videos read "已有5部".
		mHolder.introView.setText("已有"+sheet.getVideo_num()+"部");
		// The cover loads through the shared ImageLoader instance, which has to be configured
		// before rows show.
		ImageLoader.getInstance().displayImage(sheet.getCover(), mHolder.coverView);
		
		return contentView;

	}
	
	class SheetHolder{
		private TextView nameView;
		private TextView introView;
		private ImageView coverView;
	}

}
