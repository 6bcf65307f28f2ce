/*
 * Binds a list of Post items into album-update rows, each showing the poster, the new images in a
 * nested grid, the comments in a nested list, the praise and comment counts, and a row of users
 * who praised the post. Shared click listeners find their data through chains of view tags that
 * getView sets up: praise icon to praise count to Post, comment icon to comment count to comment
 * list to Post, grid or comment list to Post, and row layout or blank area to the row position.
 * Praise and show-comment actions go to the host's OnZanListener and OnCommentListener. Opening
 * comment details, the image browser or a user profile starts an activity directly from the held
 * Activity. Until setData is called, getCount reports zero.
 */
package com.torbero.kandongman.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.torbero.chat.adapter.AlbumImageAdapter;
import com.torbero.chat.adapter.CommentAdapter;
import com.torbero.entity.Album;
import com.torbero.entity.AlbumImage;
import com.torbero.entity.Comment2;
import com.torbero.entity.Post;
import com.torbero.entity.User2;
import com.torbero.kandongman.ImgsBrowseActivity;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.group.AlbumCommentDetailActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConstants;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import unnamed.ToastUtil;

public class AlbumAdapter extends BaseAdapter {

	/**
	 * Used to inflate rows and to start activities, including startActivityForResult for the
	 * comment detail screen.
	 */
	private Activity activity;

	private LayoutInflater inflater;

	private List<Post> albums;

	/**
	 * Replaced on every getView call, so it only refers to the row being built at that moment.
	 */
	private AlbumViewHolder holder;

	/**
	 * Passed on as the "hx_group" extra when the comment detail screen is opened.
	 */
	private String hxGroup;

	private OnZanListener zanListener;

	private OnCommentListener commentListener;

	/**
	 * Stores the caller's list reference itself, so later changes the caller makes to that list
	 * appear after the next notifyDataSetChanged.
	 */
	public void setData(List<Post> list_album) {
		this.albums = list_album;
		notifyDataSetChanged();
	}

	public List<Post> getData() {
		return albums;
	}

	public AlbumAdapter(Activity context, String hx_group) {
		this.activity = context;
		this.hxGroup = hx_group;
		inflater = LayoutInflater.from(context);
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

	/**
	 * Gets the count TextView from the icon's tag and the Post from that TextView's tag. It passes
	 * type 2 when the post is already praised and 1 otherwise, and leaves the toggle and any view
	 * updates to zanListener. Nothing happens if no listener is set.
	 */
	OnClickListener zanClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView txt_count = (TextView) v.getTag();
			Post album_item = (Post) txt_count.getTag();
			ImageView bt_love = ((ImageView) v);
			if (album_item.isIs_praised()) {
				if (zanListener != null)
					zanListener.zan(album_item, bt_love, txt_count, 2);
			} else {
				if (zanListener != null)
					zanListener.zan(album_item, bt_love, txt_count, 1);
			}
		}
	};

	/**
	 * Used by both the row layout and the blank view, whose tags hold the row position. It opens
	 * the comment detail screen with request code 2, so the result arrives in the activity's
	 * onActivityResult.
	 */
	OnClickListener commentClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int location = (Integer) v.getTag();
			Post album_item = albums.get(location);
			Intent intent = new Intent();
			intent.setClass(activity, AlbumCommentDetailActivity.class);
			intent.putExtra("album_id", album_item.getId());
			intent.putExtra("hx_group", hxGroup);
			activity.startActivityForResult(intent, 2);
		}
	};
	/**
	 * Walks the tag chain from the comment icon to the count TextView, then the ListView, then the
	 * Post, and hands all three to commentListener.
	 */
	OnClickListener showCommentClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView txt_count = (TextView) v.getTag();
			ListView list_comment = (ListView) txt_count.getTag();
			Post album_item = (Post) list_comment.getTag();
			if (commentListener != null)
				commentListener.showComment(album_item, txt_count, list_comment);
		}
	};

	/**
	 * The grid's tag is the Post. The big-image URLs of all its images are sent in order, together
	 * with the tapped index, so the browser can open at the tapped picture. For example, tapping
	 * the third cell sends position 2. The creation time is used as the title.
	 */
	private OnItemClickListener imageItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Post album = (Post) parent.getTag();
			Intent intent = new Intent();
			intent.setClass(activity, ImgsBrowseActivity.class);
			intent.putExtra("title", album.getCreate_time());
			intent.putExtra("position", position);
			ArrayList<String> imgs = new ArrayList<String>();
			for (AlbumImage img : album.getImgs()) {
				imgs.add(img.getUrl_big());
			}
			intent.putStringArrayListExtra("urls", imgs);
			activity.startActivity(intent);
		}
	};
	/**
	 * The list's tag is the Post, and position indexes its comment list. That is the same list
	 * given to the row's CommentAdapter, so the index matches the tapped comment.
	 */
	private OnItemClickListener commentItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Post album = (Post) parent.getTag();
			List<Comment2> list_comment = album.getComment_list();
			ListView list = (ListView) parent;

			if (commentListener != null)
				commentListener.showComment(album, list,
						list_comment.get(position));
		}

	};

	/**
	 * Inflates a new row on every call instead of reusing convertView, so each row gets its own
	 * image and comment adapters and an empty praise-user layout for the loop below to fill.
	 */
	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		final Post albumItem = albums.get(position);
		final Album album = albumItem.getAlbum();
		holder = new AlbumViewHolder();
		convertView = inflater.inflate(R.layout.album_lastest_item,
				null);
		holder.userIcon = (ImageView) convertView
				.findViewById(R.id.user_icon);
		holder.userName = (TextView) convertView
				.findViewById(R.id.user_name);
		holder.userUpdate = (TextView) convertView
				.findViewById(R.id.user_update);
		holder.createTime = (TextView) convertView
				.findViewById(R.id.create_time);
		holder.gridView = (GridView) convertView
				.findViewById(R.id.gridView);
		holder.commentList = (ListView) convertView
				.findViewById(R.id.gridview_comment);
		holder.praiseNum = (TextView) convertView
				.findViewById(R.id.praise_num);
		holder.commentNum = (TextView) convertView
				.findViewById(R.id.comment_num);
		holder.photoPraise = (ImageView) convertView
				.findViewById(R.id.photo_praise);
		holder.photoComment = (ImageView) convertView
				.findViewById(R.id.photo_comment);
		holder.itemLayout = (RelativeLayout) convertView
				.findViewById(R.id.linear_item);
		holder.blank = convertView.findViewById(R.id.blank);
		holder.content = (TextView) convertView
				.findViewById(R.id.photo_content);
		// Throws if the post content is null, because trim is called on it directly.
		holder.content.setText(albumItem.getCont().trim());
		holder.praiseLayout = (LinearLayout) convertView
				.findViewById(R.id.linear_praise);
		holder.userPraiseLayout = (LinearLayout) convertView
				.findViewById(R.id.linear_user_praise);
		holder.imageAdapter = new AlbumImageAdapter(activity);
		holder.commentAdapter = new CommentAdapter(activity);
		holder.gridView.setAdapter(holder.imageAdapter);
		holder.gridView.setOnItemClickListener(imageItemClickListener);
		holder.commentList.setAdapter(holder.commentAdapter);
		holder.commentList.setOnItemClickListener(commentItemClickListener);
		holder.photoPraise.setOnClickListener(zanClickListener);
		holder.photoComment.setOnClickListener(showCommentClickListener);
		// The position tags here are read by commentClickListener to look the Post up in albums.
		holder.itemLayout.setTag(position);
		holder.itemLayout.setOnClickListener(commentClickListener);
		holder.blank.setTag(position);
		holder.blank.setOnClickListener(commentClickListener);
		convertView.setTag(holder);
		holder.gridView.setTag(albumItem);

		User2 user = albumItem.getUser();
		// Shows the default drawable until ImageLoader finishes loading the avatar.
		holder.userIcon.setImageResource(R.drawable.item_default);
		ImageLoader.getInstance().displayImage(
				albumItem.getUser().getImage(), holder.userIcon);
		// The user's sex value is used as an index into AppConstants.GENDER_AVATARS, so it must
		// lie within that array's bounds.
		holder.userIcon.setBackgroundResource(AppConstants.GENDER_AVATARS[albumItem
				.getUser().getSex()]);
		holder.userName.setText(user.getName());
		// Builds a line saying that N images were added to the named album. N is the size of the
		// post's image list, so a post with 3 images shows 3.
		holder.userUpdate.setText("新增" + albumItem.getImgs().size() + "张到《"
				+ album.getName() + "》");
		holder.createTime.setText(albumItem.getCreate_time());
		holder.praiseNum.setText(albumItem.getPraise_num());
		holder.commentNum.setText(albumItem.getComment_num());
		// These tags must match the casts in zanClickListener and showCommentClickListener. If one
		// is changed, the matching listener breaks with a ClassCastException.
		holder.photoComment.setTag(holder.commentNum);
		holder.commentNum.setTag(holder.commentList);
		holder.commentList.setTag(albumItem);
		holder.praiseNum.setTag(albumItem);
		holder.photoPraise.setTag(holder.praiseNum);
		// The icon reflects whether the current user has already praised this post, which is the
		// same flag zanClickListener checks.
		holder.photoPraise
				.setImageResource(albumItem.isIs_praised() ? R.drawable.photo_praised
						: R.drawable.photo_praise);
		// The praise section is shown only when there is at least one praising user. A null or
		// empty list hides it.
		if (albumItem.getPraise_users() != null
				&& albumItem.getPraise_users().size() > 0) {
			holder.praiseLayout.setVisibility(View.VISIBLE);

			// One listener serves every praising-user avatar in this row; each avatar's tag holds
			// its User2. Without a data connection it shows the no-network toast and does not open
			// the profile.
			OnClickListener item_praise_user_clickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (NetworkUtil.dataConnected(activity)) {
						User2 user = (User2) v.getTag();
						Intent intent = new Intent();
						intent.putExtra("flag", 1);
						intent.putExtra("user_title", user.getName());
						intent.putExtra("uid", user.getUid());
						intent.setClass(activity, PersonalActivity.class);
						activity.startActivity(intent);
					} else {
						ToastUtil.makeText(activity,
								activity.getResources()
										.getString(R.string.no_network),
								Toast.LENGTH_SHORT).show();
					}
				}
			};

			for (int i = 0; i < albumItem.getPraise_users().size(); i++) {

				View item = inflater
						.inflate(R.layout.item_watch_user, null);
				ImageView img = (ImageView) item
						.findViewById(R.id.item_img);
				ImageView initial = (ImageView) item
						.findViewById(R.id.initial);
				User2 Praise_user = albumItem
						.getPraise_users().get(i);
				ImageLoader.getInstance().displayImage(
						Praise_user.getImage(), img);
				// An empty superscript hides the badge. The value must not be null, because equals
				// is called on it.
				if (Praise_user.getSuperscript().equals("")) {
					initial.setVisibility(View.GONE);
				} else {
					initial.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(
							Praise_user.getSuperscript(), initial);
				}
				img.setBackgroundResource(AppConstants.GENDER_AVATARS[Praise_user
						.getSex()]);
				item.setTag(Praise_user);
				item.setOnClickListener(item_praise_user_clickListener);
				holder.userPraiseLayout.addView(item);

			}
		} else {
			holder.praiseLayout.setVisibility(View.GONE);

		}
		// A post with more than four images gets three columns, so 5 images fill rows of 3 and 2.
		// Four or fewer images get two columns, so 4 images form a 2 by 2 grid.
		if (albumItem.getImgs().size() > 4) {
			holder.gridView.setNumColumns(3);
		} else {
			holder.gridView.setNumColumns(2);
		}

		// Filling the adapters here causes the nested grid and list to render this post's images
		// and comments.
		holder.imageAdapter.setData(albumItem.getImgs());
		holder.commentAdapter.setData(albumItem.getComment_list());
		return convertView;
	}

	private class AlbumViewHolder {
		private ImageView userIcon;// 头像
		private TextView userName;// 用户昵称
		private TextView userUpdate;// 用户更新
		private TextView createTime;// 创建时间
		private GridView gridView;// 图片列表
		private ListView commentList;// 评论列表
		private TextView praiseNum;// 点赞数量
		private TextView commentNum;// 评论数量
		private ImageView photoPraise;// 点赞图标
		private ImageView photoComment;// 评论图标
		private LinearLayout praiseLayout;
		private LinearLayout userPraiseLayout;
		private AlbumImageAdapter imageAdapter;
		private CommentAdapter commentAdapter;
		private RelativeLayout itemLayout;
		private TextView content;
		private View blank;
	}

	public void setOnZanListener(OnZanListener listener) {
		zanListener = listener;
	}

	public void setOnShowCommentListener(OnCommentListener listener) {
		this.commentListener = listener;
	}

	/**
	 * Implemented by the host to praise or withdraw praise. The type is 1 when the post was not
	 * yet praised and 2 when it was. The host is expected to update praiseView and countView
	 * itself.
	 */
	public interface OnZanListener {

		public void zan(Post album, ImageView praiseView,
				TextView countView, int type);

	}

	/**
	 * The first overload comes from the comment icon and receives the count view and the list. The
	 * second comes from tapping a comment and receives the tapped Comment2.
	 */
	public interface OnCommentListener {

		public void showComment(Post album, TextView countView,
				ListView commentList);

		public void showComment(Post album, ListView listView,
				Comment2 comment);
	}
}
