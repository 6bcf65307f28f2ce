/*
 * Lets the user pick up to nine images from the device's image buckets and returns the picks to
 * the caller. The caller passes its current picks in the "imgs_choosed" extra. That same list is
 * edited as cells are tapped and handed back with result code 1 on commit; the back button
 * finishes without setting a result. loadImages flattens every bucket into one sorted list for
 * ImageAdapter, whose setData marks an image selected when its id matches one in chosenImages.
 * Image loading pauses while the grid scrolls and resumes when it stops.
 */
package com.torbero.chat.activity.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;
import com.qualelio.entity.ImageBucket;
import com.qualelio.entity.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.ImageFetcher;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.ScreenUtils;

public class AlbumChooseImagesActivity extends BaseActivity{
	private GridView gridView;
	private Activity activity;
	/**
	 * The caller is expected to supply this list, since setData and the click handler iterate it
	 * directly.
	 */
	private ArrayList<ImageItem> chosenImages;
	private ImageAdapter imageAdapter;
	private String groupId;
   
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_choose_images);
		activity = this;
		groupId = getIntent().getStringExtra("group_id");
		gridView = (GridView) findViewById(R.id.gridView);
		
		chosenImages= (ArrayList<ImageItem>)getIntent().getSerializableExtra("imgs_choosed");

		findViewById(R.id.bt_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		findViewById(R.id.bt_commit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("imgs_choosed", chosenImages);				
				// The caller reads the edited picks back from the same extra key it sent them in.
				AlbumChooseImagesActivity.this.setResult(1,intent);
				finish();
			}
		});

		gridView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// 恢复图片加载
					ImageLoader.getInstance(activity).unlock();
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// 暂停图片加载
					ImageLoader.getInstance(activity).lock();
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					// 暂停图片加载
					ImageLoader.getInstance(activity).lock();
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});

		loadImages();

	}
	

	private void loadImages() {
		ImageFetcher mImageFetcher = ImageFetcher.getHelper();
		mImageFetcher.init(getApplicationContext());
		// init receives the application context before the bucket list is requested.
		List<ImageBucket> contentList = mImageFetcher.getImagesBucketList(true);

		ArrayList<ImageItem> dataList = new ArrayList<ImageItem>();
		for (int i = 0; i < contentList.size(); i++) {
			dataList.addAll(contentList.get(i).imageList);
		}
		// Sorting uses ImageItem's own natural ordering.
		Collections.sort(dataList);
		imageAdapter = new ImageAdapter(this);
		imageAdapter.setData(dataList);
		gridView.setAdapter(imageAdapter);
		
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2,
					long arg3) {
				ImageItem img = imageAdapter.getData().get(arg2);
				// The flag is flipped first, and the branch then acts on the new state: now
				// unselected means remove, now selected means try to add.
				img.setSelected(!img.isSelected());
				if(!img.isSelected()){
					for (ImageItem item_choosed:chosenImages) {
						// Items are matched by id rather than by identity, since the caller's
						// picks may be different objects from these items; the break ends
						// iteration right after the removal.
						if(item_choosed.getId().equals(img.getId())){
							chosenImages.remove(item_choosed);
							break;
						}
					}
					
					// The overlay on the tapped cell is toggled directly, without re-binding the
					// adapter.
					v.findViewById(R.id.layout_select).setVisibility(View.GONE);
				}else{
					// At nine picks the tap is refused and the flag reverted, so a tenth image
					// never enters the list; for example, with 9 chosen, tapping a new cell shows
					// the toast and leaves both the list and the overlay unchanged.
					if(chosenImages.size()>=9){
						Toast.makeText(AlbumChooseImagesActivity.this, "最多只能选9张", Toast.LENGTH_SHORT).show();
						img.setSelected(false);
					}
					else{
						chosenImages.add(img);
						v.findViewById(R.id.layout_select).setVisibility(View.VISIBLE);
					}
				}
			
			}
		});
	}

	private class ImageAdapter extends BaseAdapter {

		private List<ImageItem> images;
		private LayoutInflater inflater;
		private int itemSize;

		public ImageAdapter(Activity context) {
			inflater = LayoutInflater.from(context);
			// The width yields three equal columns after a 32dp total margin: with a 1080px screen
			// and a converted margin of 96px, each cell is (1080 - 96) / 3 = 328px square.
			itemSize = (ScreenUtils.getScreenWidth(context) - ScreenUtils
					.dip2px(context, 32.0F)) / 3;
		}

		public void setData(List<ImageItem> list_img) {
			images = list_img;
			for (int i=0;i<list_img.size();i++) {
				ImageItem item = list_img.get(i);
				
				// Every item is reset first, so selection reflects only what chosenImages holds
				// when setData runs.
				item.setSelected(false);
				for (ImageItem item_choosed:chosenImages) {
					if(item_choosed.getId().equals(item.getId())){
						item.setSelected(true);
						break;
					}
				}
			}
			notifyDataSetChanged();
		}

		public List<ImageItem> getData() {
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

			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.album_image, null);
				holder = new ViewHolder();
				holder.thumb = (ImageView) convertView.findViewById(R.id.img);
				holder.selectLayout = convertView
						.findViewById(R.id.layout_select);
				LayoutParams params = holder.thumb.getLayoutParams();
				params.width = itemSize;
				params.height = itemSize;
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ImageItem img = images.get(position);
			String path = img.getUrl_small();
			// Falls back to the large image's path when the small one is null or its file does not
			// exist.
			if (path == null || !(new File(path)).exists()) {
				path = img.getUrl_big();
			}

			// The placeholder is set first, so a recycled cell does not keep showing its previous
			// image while the loader works.
			holder.thumb.setImageResource(R.drawable.item_default);

			// 路径与图片方向以 "<#>" 连接后交给加载器
			ImageLoader.getInstance(AlbumChooseImagesActivity.this).addTask(
					path + "<#>" + img.getOrientation(), holder.thumb);

			holder.selectLayout.setVisibility(img.isSelected() ? View.VISIBLE
					: View.GONE);

			return convertView;
		}

		/**
		 * The holder is cached in the row's tag so recycled rows skip findViewById, and the
		 * thumbnail size is set only on inflation because a recycled row already has it.
		 */
		class ViewHolder {
			ImageView thumb;
			View selectLayout;
		}
	}

}
