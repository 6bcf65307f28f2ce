/*
 * Feeds a list of comments into rows for GameDetailActivity, which supplies the list through
 * setData and receives praise taps back through niceComment. Each row shows the commenter's
 * avatar, name, time, text, praise count and reply count, with the praise icon chosen by whether
 * the comment is already praised. Tapping the avatar opens PersonalActivity for that commenter and
 * passes a flag saying whether the commenter is the logged-in user.
 */
package com.torbero.kandongman.adapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbero.entity.Comment;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GameDetailActivity;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.CircleImageView;

import java.util.List;

import unnamed.AppConstants;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.ViewHolder;

/**
 * 游戏详情评论
 * 
 */
public class CommentListAdapter extends BaseAdapter {
	private GameDetailActivity activity;
	private int code = 113;
	private List<Comment> comments;

	public CommentListAdapter(GameDetailActivity gameDetailActivity) {
		this.activity = gameDetailActivity;
	}

	/**
	 * Replaces the list reference and redraws; passing null makes getCount return 0, so the list
	 * shows no rows.
	 */
	public void setData(List<Comment> list_data){
		comments = list_data;
    	notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return comments == null ? 0 : comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = View.inflate(activity,
					R.layout.item_game_detail_comments, null);
		final Comment comment = comments.get(position);
		ViewHolder holder = ViewHolder.getViewHolder(convertView);
		CircleImageView iv_user_icon = (CircleImageView) holder
				.getView(R.id.civ_user_icon);
		// The gender drawable becomes the background under the remote avatar loaded on the next
		// line; getSex must be a valid index into GENDER_AVATARS.
		iv_user_icon
				.setBackgroundResource(AppConstants.GENDER_AVATARS[comment.getFrom_user().getSex()]);
		ImageLoader.getInstance().displayImage(comment.getFrom_user().getImage(),iv_user_icon);
		holder.getTextView(R.id.tv_username).setText(comment.getFrom_user().getName());
		holder.getTextView(R.id.tv_time).setText(comment.getCreate_time());
		holder.getTextView(R.id.tv_comment_content).setText(comment.getContent());
		holder.getTextView(R.id.tv_praise).setText(comment.getGood_num());
		TextView tv_comment = holder.getTextView(R.id.tv_comment);
		tv_comment.setText(comment.getReply_num());
		TextView tv_praise = holder.getTextView(R.id.tv_praise);
		tv_praise.setTag(position);
		// Starts from the unpraised icon and swaps in the praised one only when isIs_praise is
		// true.
		Drawable drawable = activity.getResources().getDrawable(R.drawable.image_button_support_d);
		if (comment.isIs_praise()) {
			drawable = activity.getResources().getDrawable(R.drawable.image_button_support);
		}
		// setCompoundDrawables draws a drawable at its existing bounds, so they are set to its
		// minimum size first; without this the icon would not appear at its proper size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		tv_praise.setCompoundDrawables(drawable, null, null, null);
		tv_praise.setText(comment.getGood_num());
		// The divider under the last row is made INVISIBLE, which keeps its space; other rows set
		// it VISIBLE explicitly because a recycled view may still carry the hidden state.
		if (position == comments.size() - 1) {
			holder.getView(R.id.v_line).setVisibility(View.INVISIBLE);
		} else {
			holder.getView(R.id.v_line).setVisibility(View.VISIBLE);
		}
		tv_praise.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// comment is captured at bind time, so the click acts on the comment this row shows
				// now.
				activity.niceComment(comment);
			}
		});
		iv_user_icon.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(comment!=null&&comment.getFrom_user()!=null){  
	            Intent intent = new Intent();
	            intent.setClass(activity, PersonalActivity.class);
	              // flag is 2 only when a user is logged in and their uid equals the commenter's
	              // uid; otherwise it is 1, including when nobody is logged in.
	              if(DongManApplication.currentUser!=null){
		              if(comment.getFrom_user().getUid().equals(DongManApplication.currentUser.getUid())){
		            	  intent.putExtra("flag", 2);
		              }
		              else{
		            	  intent.putExtra("flag", 1);
		              }
	              	}
					else {
						intent.putExtra("flag", 1);
					}
	            intent.putExtra("uid", comment.getFrom_user().getUid());
	            activity.startActivity(intent);
	         }
		}
		});
		return convertView;

	}

}
