/*
 * Builds the feed of recent album updates. Each row shows the poster, a line saying how many
 * images went into which album, a thumbnail grid, the comment list, praise and comment counts, and
 * avatars of users who praised it. Clicks go to shared listeners that find their data through
 * chains of view tags set during binding. Most actions are passed back to the AlbumLatestActivity
 * given in the constructor. Opening a post's detail records the row index on that activity before
 * starting AlbumCommentDetailActivity for a result.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.Album;
import com.torbero.entity.AlbumImage;
import com.torbero.entity.Comment2;
import com.torbero.entity.Post;
import com.torbero.entity.User2;
import com.torbero.kandongman.ImgsBrowseActivity;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.group.AlbumCommentDetailActivity;
import com.torbero.kandongman.group.AlbumLatestActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConstants;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import unnamed.ToastUtil;

public class AlbumLatestAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Post> feeds;
	private AlbumLatestHolder holder;
	private Activity context;
	private AlbumLatestActivity activity;
	private String hxGroup;
	/**
	 * context inflates views and starts plain activities; activity receives praise, comment and
	 * detail callbacks; hxGroup is passed through unchanged to the detail screen.
	 */
	public AlbumLatestAdapter(Activity context,AlbumLatestActivity activity,String hxGroup) {
		this.context = context;
		this.activity = activity;
		this.hxGroup = hxGroup;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Only swaps the list reference and redraws; rows read from feeds again when clicked.
	 */
	public void setData(List<Post> list_album) {
		this.feeds = list_album;
		notifyDataSetChanged();
	}

	public List<Post> getData() {
		return feeds;
	}

	@Override
	public int getCount() {
		return feeds == null ? 0 : feeds.size();
	}

	@Override
	public Object getItem(int position) {
		return feeds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Post albumItem = feeds.get(position);
		Album album = albumItem.getAlbum();
			// Every call inflates a new row and ignores convertView, so the praise avatars added
			// below always go into an empty layout and each row gets fresh nested adapters.
			holder = new AlbumLatestHolder();
			convertView = inflater.inflate(R.layout.album_lastest_item, null);
			holder.userIcon = (ImageView) convertView
					.findViewById(R.id.user_icon);
			holder.userName = (TextView) convertView.findViewById(R.id.user_name);
			holder.updateText = (TextView) convertView.findViewById(R.id.user_update);
			holder.createTime = (TextView) convertView.findViewById(R.id.create_time);
			holder.gridView = (GridView) convertView
					.findViewById(R.id.gridView);
			holder.commentList = (ListView) convertView.findViewById(R.id.gridview_comment);
			
			holder.praiseNum = (TextView) convertView.findViewById(R.id.praise_num);
			holder.commentNum = (TextView) convertView.findViewById(R.id.comment_num);
			
			holder.praiseIcon = (ImageView) convertView.findViewById(R.id.photo_praise);
			holder.commentIcon = (ImageView) convertView.findViewById(R.id.photo_comment);
			
			holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.linear_item);
			
			holder.blank = convertView.findViewById(R.id.blank);
			
			holder.content = (TextView) convertView.findViewById(R.id.photo_content);
			// Post text is trimmed and set only here, which works because every bind builds a new
			// row.
			holder.content.setText(albumItem.getCont().trim());
			
			holder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.linear_praise);
			holder.userPraiseLayout = (LinearLayout) convertView.findViewById(R.id.linear_user_praise);
			
			holder.imageAdapter = new AlbumImageAdapter(context);
			holder.commentAdapter = new CommentAdapter(context);
			
			holder.gridView.setAdapter(holder.imageAdapter);
			holder.gridView.setOnItemClickListener(onPhotoItemClick);
			
			holder.commentList.setAdapter(holder.commentAdapter);
			holder.commentList.setOnItemClickListener(onCommentItemClick);
			
			holder.praiseIcon.setOnClickListener(onLikeClick);
			holder.commentIcon.setOnClickListener(onCommentClick);
			
			// Both the row body and the blank area carry the position, which onDetailClick uses to
			// look the post up again in feeds.
			holder.itemLayout.setTag( position);
			holder.itemLayout.setOnClickListener(onDetailClick);
			
			holder.blank.setTag( position);
			holder.blank.setOnClickListener(onDetailClick);
			
			convertView.setTag(holder);
	
		
		
		// 绑定数据

		holder.gridView.setTag(albumItem);
		User2 user = albumItem.getUser();
		holder.userIcon.setImageResource(R.drawable.item_default);
		ImageLoader.getInstance().displayImage(albumItem.getUser().getImage(),
				holder.userIcon);
		// GENDER_AVATARS is indexed by the user's sex value, so that value must lie within the
		// array's bounds.
		holder.userIcon.setBackgroundResource(AppConstants.GENDER_AVATARS[albumItem.getUser().getSex()]);
		holder.userName.setText(user.getName());
		// For example, three images added to an album named Trip give 新增3张到《Trip》.
		holder.updateText.setText("新增"+albumItem.getImgs().size()+"张到《"+album.getName()+"》");
		holder.createTime.setText(albumItem.getCreate_time());
		
		holder.praiseNum.setText(albumItem.getPraise_num());
		holder.commentNum.setText(albumItem.getComment_num());
		
		 //评论点击事件tag
		holder.commentIcon.setTag(holder.commentNum);
		holder.commentNum.setTag(holder.commentList);
		holder.commentList.setTag(albumItem);
		//赞点击事件tag
		holder.praiseNum.setTag(albumItem);
		holder.praiseIcon.setTag(holder.praiseNum);
		
		
		holder.praiseIcon.setImageResource(albumItem.isIs_praised()?R.drawable.photo_praised:R.drawable.photo_praise);
		if (albumItem.getPraise_users() != null && albumItem.getPraise_users().size() > 0) {
			holder.praiseLayout.setVisibility(View.VISIBLE);
			// One listener per bind serves every avatar in this row, reading the tapped user from
			// the avatar's tag. With no data connection it shows a no-network toast instead of
			// opening PersonalActivity.
			View.OnClickListener item_praise_user_clickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (NetworkUtil.dataConnected(context)) {
						User2 user = (User2) v.getTag();
						Intent intent = new Intent();
						intent.putExtra("flag", 1);
						intent.putExtra("user_title", user.getName());
						intent.putExtra("uid", user.getUid());
						intent.setClass(context, PersonalActivity.class);
						context.startActivity(intent);
					} else {
						ToastUtil.makeText(
								context,
								context.getResources().getString(R.string.no_network),
								Toast.LENGTH_SHORT).show();
					}

				}
			};
			for (int i = 0; i < albumItem.getPraise_users().size(); i++) {
				View item = inflater
						.inflate(R.layout.item_watch_user, null);
				ImageView img = (ImageView) item.findViewById(R.id.item_img);
				ImageView initial = (ImageView)item.findViewById(R.id.initial);
				User2 Praise_user = albumItem.getPraise_users().get(i);
				ImageLoader.getInstance().displayImage(
						Praise_user.getImage(), img);
				// An empty superscript hides the badge; otherwise the superscript is loaded into
				// the badge through ImageLoader.
				if(Praise_user.getSuperscript().equals("")){
					initial.setVisibility(View.GONE);
				}else{
					initial.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(
							Praise_user.getSuperscript(), initial);
				}
				img.setBackgroundResource(AppConstants.GENDER_AVATARS[Praise_user.getSex()]);
				item.setTag(Praise_user);
				item.setOnClickListener(item_praise_user_clickListener);
				holder.userPraiseLayout.addView(item);
			}
		}else{
			holder.praiseLayout.setVisibility(View.GONE);
		}
		// Three columns above four images, two otherwise, matching the tile sizes
		// AlbumImageAdapter picks with the same test.
		if(albumItem.getImgs().size()>4){
			holder.gridView.setNumColumns(3);
		}else{
			holder.gridView.setNumColumns(2);
		}
		holder.imageAdapter.setData(albumItem.getImgs());
		holder.commentAdapter.setData(albumItem.getComment_list());
		return convertView;
	}

	private class AlbumLatestHolder {
		private ImageView userIcon;
		private TextView userName;
		private TextView updateText;
		private TextView createTime;
		private GridView gridView;
		private ListView commentList;
		private TextView praiseNum;
		private TextView commentNum;
		private ImageView praiseIcon;
		private ImageView commentIcon;
		private LinearLayout praiseLayout;
		private LinearLayout userPraiseLayout;
		private AlbumImageAdapter imageAdapter;
		private CommentAdapter commentAdapter;
		private RelativeLayout itemLayout;
		private TextView content;
		private View blank;
	}
	View.OnClickListener onLikeClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The post comes from the count view's tag. Action code 2 is sent when the post is
			// already praised and 1 when it is not, together with the icon and count view.
			TextView txt_count = (TextView)v.getTag();
			Post album_item = (Post)txt_count.getTag();
		
			ImageView bt_love = (ImageView)v;
			if(album_item.isIs_praised()){
				activity.comment_zan(album_item,bt_love,txt_count,2);
			}else{
				activity.comment_zan(album_item,bt_love,txt_count,1);
			}
		}
	};
	
	View.OnClickListener onDetailClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The stored position is read back; setLocation runs before the detail activity starts
			// with request code 2.
			int location = (Integer)v.getTag();
			Post album_item = feeds.get(location);
			Intent intent = new Intent();
			intent.setClass(context, AlbumCommentDetailActivity.class);
			intent.putExtra("album_id",album_item.getId());
			intent.putExtra("hx_group",hxGroup);
			activity.setLocation(location);
			activity.startActivityForResult(intent,2);
		}
	};
	
	View.OnClickListener onCommentClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			TextView txt_count = (TextView)v.getTag();
			// Walks the comment tag chain from the tapped icon to its post and hands the post,
			// count view and list to the activity.
			ListView list_comment = (ListView) txt_count.getTag();
			Post album_item = (Post) list_comment.getTag();
			activity.show_comment(album_item,txt_count,list_comment);
		}
	};
	private OnItemClickListener onPhotoItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Sends the large URL of every image in the post with the tapped index, in the same
			// way as AlbumGroupAdapter.
			Post album = (Post)parent.getTag();
			Intent intent = new Intent();
			intent.setClass(context, ImgsBrowseActivity.class);
			intent.putExtra("title", album.getCreate_time());
			intent.putExtra("position", position);
			ArrayList<String> imgs = new ArrayList<String>();
			for(AlbumImage img : album.getImgs()){
				imgs.add(img.getUrl_big());
			}
			intent.putStringArrayListExtra("urls", imgs);
			context.startActivity(intent);
		}
	};
	private OnItemClickListener onCommentItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The post comes from the comment list's tag, and the tapped comment is taken from the
			// post's comment list by row index.
			Post album = (Post)parent.getTag();
			List<Comment2> list_comment = album.getComment_list();
			ListView list = (ListView) parent;
			activity.show_comment(album,list,list_comment.get(position));
			
		}
	};

}
