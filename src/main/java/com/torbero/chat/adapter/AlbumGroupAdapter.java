/*
 * Lists posts as dated groups of photos, each row nesting a GridView backed by its own
 * AlbumImageAdapter. One shared click listener reads the Post stored on the grid's tag. Outside
 * edit mode it opens ImgsBrowseActivity on the tapped photo; in edit mode it toggles that photo in
 * a set of images picked for deletion. Selection lives both in that set and in each AlbumImage's
 * selected flag, which AlbumImageAdapter reads to draw its overlay.
 */
package com.torbero.chat.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.torbero.entity.AlbumImage;
import com.torbero.entity.Post;
import com.torbero.kandongman.ImgsBrowseActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.group.AlbumDetailActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 相册分组列表适配器
 *
 */
public class AlbumGroupAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Post> albums;
	private AlbumGroupHolder holder;
	private Activity context;
	private boolean editMode;//是否处于编辑模式
	/**
	 * Created lazily on the first edit-mode tap, so it stays null until then and getDelete_imgs
	 * can return null.
	 */
	private HashSet<AlbumImage> deleteImgs;//选中删除的图片
	public boolean isEdit() {
		return editMode;
	}

	public void setEdit(boolean edit) {
		this.editMode = edit;
	}

	public HashSet<AlbumImage> getDelete_imgs() {
		return deleteImgs;
	}
	
	/**
	 * Leaves edit mode and unmarks every picked image; the list is only redrawn when a set exists,
	 * since without one no image was marked through this adapter.
	 */
	public void clearDelete(){
		editMode = false;
		if(deleteImgs!=null){
			for(AlbumImage img : deleteImgs){
				img.setSelected(false);
			}
			deleteImgs.clear();
			notifyDataSetChanged();
		}
	}

	public AlbumGroupAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setData(List<Post> list_album) {
		this.albums = list_album;
		notifyDataSetChanged();
		if(deleteImgs!=null) deleteImgs.clear();
	}

	public List<Post> getData() {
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
		if (convertView == null) {
			holder = new AlbumGroupHolder();

			convertView = inflater.inflate(R.layout.album_group_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.gridView = (GridView) convertView
					.findViewById(R.id.gridView);
			
			holder.imageAdapter = new AlbumImageAdapter(context);
			holder.gridView.setAdapter(holder.imageAdapter);
			holder.gridView.setOnItemClickListener(itemClickListener);
			
			convertView.setTag(holder);
		} else {
			holder = (AlbumGroupHolder) convertView.getTag();
		}

		Post album = albums.get(position);
		holder.title.setText(album.getCreate_time());
		// The grid's tag carries the post so the shared click listener can tell which group was
		// tapped.
		holder.gridView.setTag(album);
		// More than four images use three columns, otherwise two; AlbumImageAdapter uses the same
		// threshold to size its tiles, so the two tests must change together.
		if(album.getImgs().size()>4){
			holder.gridView.setNumColumns(3);
		}else{
			holder.gridView.setNumColumns(2);
		}
		holder.imageAdapter.setData(album.getImgs());
		return convertView;
	}

	private class AlbumGroupHolder {
		private TextView title;
		private GridView gridView;
		private AlbumImageAdapter imageAdapter;
	}
	
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Post album = (Post)parent.getTag();
			if(editMode){
				if(deleteImgs==null){
					deleteImgs = new HashSet<AlbumImage>();
				}
				View layout_select = view.findViewById(R.id.layout_select);
				// The selection overlay's tag holds the AlbumImage, set in
				// AlbumImageAdapter.getView; membership in the HashSet relies on AlbumImage's
				// equals and hashCode.
				AlbumImage img = (AlbumImage)layout_select.getTag();
				if(deleteImgs.contains(img)){
					deleteImgs.remove(img);
					img.setSelected(false);
					layout_select.setVisibility(View.GONE);
				}else{
					deleteImgs.add(img);
					layout_select.setVisibility(View.VISIBLE);
					img.setSelected(true);
				}
				// Only an AlbumDetailActivity host is told to refresh its delete count.
				if(context instanceof AlbumDetailActivity){
					((AlbumDetailActivity)context).updateDeleteNum();
				}
			}else{
				Intent intent = new Intent();
				intent.setClass(context, ImgsBrowseActivity.class);
				intent.putExtra("title", album.getCreate_time());
				intent.putExtra("position", position);
				// The viewer receives the large URLs of every image in the post, with the tapped
				// index passed as position.
				ArrayList<String> imgs = new ArrayList<String>();
				for(AlbumImage img : album.getImgs()){
					imgs.add(img.getUrl_big());
				}
				intent.putStringArrayListExtra("urls", imgs);
				context.startActivity(intent);
			}
		}
	};
}
