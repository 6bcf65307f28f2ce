/*
 * Lets the user pick up to nine local images from the device media store and hands the selection
 * back to the caller. The current selection arrives in the imgs_choosed extra or the saved bundle,
 * is marked on the grid by matching ids, and is edited in place by item taps. The commit button
 * returns it under the same key with result code 1, while back finishes without setting a result.
 * ImagesAdapter draws each image as a square thumbnail sized for three per row.
 */
package com.torbero.kandongman.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.torbero.entity.AlbumImage;
import com.torbero.entity.ImageSet;
import com.torbero.kandongman.BaseActivity;
import com.torbero.kandongman.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.DisplayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.MediaStoreHelper;

public class AlbumChooseImagesActivity extends BaseActivity {

	private Activity activity;
	private GridView gridView;
	private ImagesAdapter adapter;


	private String groupId;

	private ArrayList<AlbumImage> chosenImages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_choose_images);

		activity = this;
		if (savedInstanceState == null ) {
			groupId = getIntent().getStringExtra("group_id");
			// chosenImages is the single list that taps edit and commit returns. setData reads it
			// to mark selections, so it must be set before loadImages runs.
			chosenImages = (ArrayList<AlbumImage>) getIntent().getSerializableExtra("imgs_choosed");
		}else {
			groupId = savedInstanceState.getString("group_id");
			chosenImages = (ArrayList<AlbumImage>)savedInstanceState.getSerializable("imgs_choosed");
		}
		gridView = (GridView) findViewById(R.id.gridView);

		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.bt_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("imgs_choosed", chosenImages);
				setResult(1, intent);
				finish();
			}
		});

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		loadImages();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("group_id", groupId);
		outState.putSerializable("imgs_choosed", chosenImages);
	}

	private void loadImages() {
		MediaStoreHelper helper = MediaStoreHelper.getHelper();
		helper.init(getApplicationContext());
		// Flattens all image buckets into one list, then sorts it by AlbumImage's own ordering.
		List<ImageSet> contentList = helper.getImagesBucketList(true);

		ArrayList<AlbumImage> dataList = new ArrayList<AlbumImage>();
		for(int i=0;i<contentList.size();i++){
			dataList.addAll(contentList.get(i).imgList);
		}

		Collections.sort(dataList);

		adapter = new ImagesAdapter(this);
		adapter.setData(dataList);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AlbumImage img = adapter.getData().get(position);
				// The flag is flipped first and the branch below reads the new state; a refused
				// selection flips it back.
				img.setSelected(!img.isSelected());
				if (!img.isSelected()) {
					//移除图片
					for (AlbumImage item_choosed : chosenImages) {
						if (item_choosed.getId().equals(img.getId())) {
							// Breaking right after the removal ends the for-each before it would
							// advance over the changed list.
							chosenImages.remove(item_choosed);
							break;
						}
					}
					view.findViewById(R.id.layout_select).setVisibility(View.GONE);

				}else {
					// 选中 不能超过9张 加入列表
					if (chosenImages.size() >= 9 ) {
						Toast.makeText(AlbumChooseImagesActivity.this,"最多只能选9张",Toast.LENGTH_SHORT).show();
						img.setSelected(false);
					}else {
						chosenImages.add(img);
						view.findViewById(R.id.layout_select).setVisibility(View.VISIBLE);
					}

				}
			}
		});
	}

	private class ImagesAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<AlbumImage> images;
		private int itemWidth;

		public ImagesAdapter(Activity context) {
			inflater = LayoutInflater.from(context);
			// Splits the screen width minus 32 dp into three columns. For a 1080 px screen where
			// 32 dp is 96 px, each cell is (1080 - 96) / 3 = 328 px.
			itemWidth = (DisplayUtil.getScreenWidth(context) - DisplayUtil.dip2px(context,32.0F)) / 3;
		}

		public void setData(List<AlbumImage> list_img) {
			images = list_img;
			//处理图片是否选中的判断
			for (int i = 0; i < list_img.size(); i++) {
				AlbumImage item = list_img.get(i);
				item.setSelected(false);
				for (AlbumImage item_choosed : chosenImages) {
					if (item_choosed.getId().equals(item.getId())) {
						item.setSelected(true);
						break;
					}
				}

			}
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
			// The position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Views are inflated once and then reused. The holder caches the image and the
			// overlay, and the square size is applied only at inflation.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.album_image, null);
				holder = new ViewHolder();
				holder.thumb = (ImageView) convertView.findViewById(R.id.img);
				holder.selectLayer = convertView.findViewById(R.id.layout_select);
				ViewGroup.LayoutParams params = holder.thumb.getLayoutParams();
				params.width = itemWidth;
				params.height = itemWidth;
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			AlbumImage img = images.get(position);
			String path = img.getUrl_small();
			// 缩略图不存在时使用原图
			if (path == null || !new File(path).exists()) {
				path = img.getUrl_big();
			}
			// The placeholder is set before the asynchronous load so a recycled view does not
			// briefly show its previous item's image.
			holder.thumb.setImageResource(R.drawable.item_default);
			ImageLoader.getInstance().displayImage("file://"+path, holder.thumb);
			holder.selectLayer.setVisibility(img.isSelected() ? View.VISIBLE : View.GONE);
			return convertView;
		}

		class ViewHolder {
			ImageView thumb;
			View selectLayer;
		}
	}

}
