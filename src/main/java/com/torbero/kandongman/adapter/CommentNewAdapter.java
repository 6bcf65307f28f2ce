/*
 * Shows a list of Comment objects as rows with author name, text, time, praise and reply counts,
 * and an avatar image. When the author has a superscript image, an extra icon is shown on the row.
 * Login prompts, opening a user's profile and the praise request all go through the owning
 * CommentNewFragment. setData swaps the list and refreshes the view. The praise click handler is
 * one shared listener that finds its row data through tags: the praise icon's tag is the count
 * TextView, and that view's tag is the row's Comment.
 */
package com.torbero.kandongman.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.torbero.entity.Comment;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.fragment.CommentNewFragment;

import java.util.List;

import unnamed.AppConstants;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CommentNewAdapter extends BaseAdapter {


	private List<Comment> comments;
	private CommentNewFragment fragment;
	private LayoutInflater inflater;
	/**
	 * Set again on every getView call, so it is valid only inside that call.
	 */
	private CommentNewViewHolder holder;

	private int screenWidth ;
	private Context context;



	/**
	 * The context is cast to Activity to read the display metrics, so any other Context type
	 * throws ClassCastException.
	 */
	public CommentNewAdapter(Context context, CommentNewFragment fragment) {
		this.context = context;
		this.fragment = fragment;
		this.inflater = LayoutInflater.from(context);
		

		// 获取屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		screenWidth = dm.widthPixels;
	}



	/**
	 * Stores the caller's list and calls notifyDataSetChanged so the list view redraws its rows
	 * from it.
	 */
	public void setData(List<Comment> comment_list) {
		this.comments = comment_list;		
		this.notifyDataSetChanged();
	}
	
	public List<Comment> getData(){
		return this.comments;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so the view can show the adapter before any data arrives.
		return comments == null ? 0 : comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, so ids change whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only a new row is inflated and wired; a recycled row gets its holder back from its tag.
		if (null == convertView) {
			holder = new CommentNewViewHolder();
			convertView = inflater.inflate(R.layout.item_comment_list, null);
			holder.userName = (TextView) convertView
					.findViewById(R.id.user_name);
			holder.content = (TextView) convertView
					.findViewById(R.id.comment_content);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.icon_user);
			holder.superscriptIcon = (ImageView) convertView
					.findViewById(R.id.initial);
			holder.time = (TextView) convertView
					.findViewById(R.id.comment_time);
			
			holder.replyNum = (TextView) convertView
					.findViewById(R.id.comment_num);
			holder.praiseNum = (TextView) convertView
					.findViewById(R.id.praise_num);
			holder.commentPic = (ImageView) convertView.findViewById(R.id.comment_pic);
			holder.praisePic = (ImageView) convertView.findViewById(R.id.praise_pic);
			
			
			convertView.setTag(holder);
			// Attached once per inflated row; the listener works out which comment it acts on from
			// tags, not from a position.
			holder.praisePic.setOnClickListener(praiseClickListener);
		} else {
			holder = (CommentNewViewHolder) convertView.getTag();
		}

		holder.userName.setText(comments.get(position).getFrom_user().getName());
		holder.content.setText(comments.get(position).getContent());
		holder.time.setText(comments.get(position).getCreate_time());
		holder.praiseNum.setText(comments.get(position).getGood_num());
		holder.replyNum.setText(comments.get(position).getReply_num());
		holder.avatar.setImageResource(R.drawable.item_default);
		// The background drawable is picked by using the author's sex value as an index into
		// GENDER_AVATARS.
		holder.avatar.setBackgroundResource(AppConstants.GENDER_AVATARS[comments
				.get(position).getFrom_user().getSex()]);
		holder.praisePic.setImageResource(comments.get(position).getIs_praise()?R.drawable.content_pro_hover:R.drawable.content_pro_default);
		ImageLoader.getInstance().displayImage(
				comments.get(position).getFrom_user().getImage(), holder.avatar);
		// An empty superscript hides the icon with GONE, so it takes no space; otherwise the icon
		// is shown again and its image loaded. Visibility is set in both branches so a recycled
		// row does not keep the previous row's state.
		if (comments.get(position).getFrom_user().getSuperscript()
				.equals("")) {
			holder.superscriptIcon.setVisibility(View.GONE);
		} else {
			holder.superscriptIcon.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(
					comments.get(position).getFrom_user().getSuperscript(),
					holder.superscriptIcon);
		}

		// Captured as final for the listener, and a new listener is set on every bind so a
		// recycled row opens its current author's profile.
		final String uId = comments.get(position).getFrom_user().getUid();
		holder.avatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logs one avatar-click analytics event before the login check, so clicks by
				// visitors who are not logged in are counted too.
				StatService.onEvent(context, "count_of_comment_head", "点击评论内用户头像的次数", 1);
				if (DongManApplication.currentUser == null) {
					fragment.confirmLogin();
				} else {
					Intent intent = new Intent();
					// PersonalActivity receives flag 1 and the author's uid as extras.
					intent.putExtra("flag", 1);
					intent.putExtra("uid", uId);
					intent.setClass(fragment.getActivity(),
							PersonalActivity.class);
					fragment.getActivity().startActivity(intent);
				}
			}
		});
		
		// Rebinds the tag chain on every call, so the shared praise listener always reaches the
		// Comment currently shown in this row.
		holder.praisePic.setTag(holder.praiseNum);
		holder.praiseNum.setTag(comments.get(position));

		return convertView;
	}



	//点赞事件监听器
	private OnClickListener praiseClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (DongManApplication.currentUser == null) {
				fragment.confirmLogin();
			} else {

				//获取tag点赞数值控件和对应的数据
				TextView txt_count = (TextView) v.getTag();
				Comment comment = (Comment) txt_count.getTag();
				ImageView bt_love = (ImageView) v;

				// Already praised means action 2 is sent with the animation started first;
				// otherwise action 1 is sent, then the animation starts.
				if (comment.getIs_praise()) {//取消点赞
					fragment.anmi_float(bt_love, 2);
					fragment.comment_zan(comment, bt_love, txt_count, 2, "good");
				} else {//点赞
					fragment.comment_zan(comment, bt_love, txt_count, 1, "good");
					fragment.anmi_float(bt_love, 1);

				}
			}
		}
	};


	/**
	 * Caches the row's child views so lookups run once per inflated row.
	 */
	private class CommentNewViewHolder {
		TextView userName;	
		ImageView superscriptIcon;
		TextView time;
		TextView content;
		ImageView avatar;
		TextView  praiseNum;
		TextView replyNum;	
		ImageView  commentPic;
		ImageView  praisePic;
	}
}
