/*
 * Binds a list of comments into list rows showing the author's avatar, name, text, time, reply
 * count and like count. The adapter has two modes: normal mode shows the reply and like controls,
 * and edit mode hides them and shows a checkbox on each row. selectedMap holds each position's
 * checkbox state and is rebuilt as all false whenever the mode or the data changes. praisedMap is
 * rewritten from each comment's praise flag every time its row is bound. Reply and like clicks go
 * to the OperatorListener set through setOnOperatorListener, and each click also records a
 * StatService event.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.torbero.entity.Comment;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.CircleImageView;

import java.util.HashMap;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

public class CommentAdapter extends BaseAdapter {
	private List<Comment> comments;
	private Context context;
	private OperatorListener listener;
	private Drawable supportDrawable;
	private Drawable supportDrawableGray;
	private boolean editMode = false;
	// 用来控制CheckBox的选中状况
	private HashMap<Integer, Boolean> selectedMap;// 列表是否被选中标志
	/**
	 * Keyed by list position, and each entry is written in getView just before the row's like
	 * listener is attached, so a click always finds a value for its own position.
	 */
	private HashMap<Integer, Boolean> praisedMap;// 是否点赞标志

	public HashMap<Integer, Boolean> getIsSelectedMap() {
		return selectedMap;
	}

	public HashMap<Integer, Boolean> getIsPraised() {
		return praisedMap;
	}

	/**
	 * getView overwrites each position's entry from the comment's own flag on every bind, so
	 * values put in through this map only last until that row is redrawn.
	 */
	public void setIsPraised(HashMap<Integer, Boolean> isPraised) {
		this.praisedMap = isPraised;
	}

	public CommentAdapter(Context context, List<Comment> comments) {
		this.comments = comments;
		this.context = context;
		selectedMap = new HashMap<Integer, Boolean>();
		praisedMap = new HashMap<Integer, Boolean>();
		resetSelection();
	}

	/**
	 * Builds a new map instead of clearing the old one, so a map fetched earlier through
	 * getIsSelectedMap stops tracking the adapter after a reset. Keys run from 0 to size-1, so 3
	 * comments give {0:false, 1:false, 2:false}. getView unboxes selectedMap.get(position), so
	 * every position that can be bound needs an entry here.
	 */
	private void resetSelection() {
		selectedMap = new HashMap<Integer, Boolean>();
		for (int i = 0; i < comments.size(); i++) {
			selectedMap.put(i, false);// 初始化时，全不选

		}
	}

	/**
	 * Changing mode unchecks every row and redraws, so each row switches between the reply/like
	 * controls and the checkbox.
	 */
	public void setMode(boolean edit) {
		editMode = edit;
		resetSelection();
		notifyDataSetChanged();
	}

	public boolean getMode() {
		return editMode;
	}

	@Override
	public int getCount() {
		return comments.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		CommentViewHolder mHolder;
		// Standard holder reuse: the views are looked up once when a row is inflated, and recycled
		// rows fetch the holder back from the tag.
		if (convertView == null) {
			mHolder = new CommentViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_piandandetail_comments, null);
			mHolder.headImage = (CircleImageView) convertView
					.findViewById(R.id.civ_item_piandandetail_coment_icon);
			mHolder.nameView = (TextView) convertView
					.findViewById(R.id.tv_item_piandandetail_comment_name);
			mHolder.descriptionView = (TextView) convertView
					.findViewById(R.id.tv_item_piandandetail_comment_description);
			mHolder.createTimeView = (TextView) convertView
					.findViewById(R.id.tv_item_piandandetail_comment_createtime);
			mHolder.goodNumView = (TextView) convertView
					.findViewById(R.id.tv_piandandetail_comment_goodnum);
			mHolder.replyLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_piandandetail_comment_headpic);
			mHolder.replyView = (TextView) convertView
					.findViewById(R.id.tv_piandandetail_comment_comment);

			mHolder.checkLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_piandandetail_comment_cb);
			mHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.cb_item_check);
			convertView.setTag(mHolder);
		} else {
			mHolder = (CommentViewHolder) convertView.getTag();
		}
		Comment item = comments.get(position);
		mHolder.descriptionView.setText(item.getContent());
		mHolder.nameView.setText(item.getFrom_user().getName());
		mHolder.createTimeView.setText(item.getCreate_time());
		mHolder.replyView.setText(item.getReply_num());
		mHolder.goodNumView.setText(item.getGood_num());

		// 点赞状态
		loadSupportDrawables();
		// Only the exact string "1" counts as praised; any other value, including null, stores
		// false.
		if ("1".equals(item.getIsPraise())) {
			praisedMap.put(position, true);
		} else {
			praisedMap.put(position, false);
		}

		if (praisedMap.get(position)) {
			mHolder.goodNumView.setCompoundDrawables(supportDrawable, null,
					null, null);
		} else {
			mHolder.goodNumView.setCompoundDrawables(supportDrawableGray, null,
					null, null);
		}
		// A new listener is made on every bind and captures this position; the Comment comes from
		// the view's tag, which is set further down before any click can happen.
		mHolder.replyView
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Comment comment = (Comment) view.getTag();
						if (listener != null) {
							listener.comment(comment, position);
							StatService.onEvent(context,
									"count_comment_like_replay_spea", "评论中的回复点击统计", 1);
						}

					}
				});

		mHolder.goodNumView.setOnClickListener(new View.OnClickListener() {
			// lastTime belongs to this listener instance, and a new instance replaces it on each
			// bind, so the throttle restarts whenever the row is redrawn. A click is accepted only
			// if more than 1000 ms have passed since the last accepted click: clicks at 1500 ms
			// and then 2200 ms let through only the first.
			long lastTime = 0;
			@Override
			public void onClick(View view) {
				long time = System.currentTimeMillis();
				if (time - lastTime > 1000) {
					lastTime = time;
					Comment comment = (Comment) view.getTag();
					// Sends status 2 when the row was praised at its last bind and 1 otherwise,
					// each time with the tag "good".
					if (praisedMap.get(position)) {
						if (listener != null) {
							listener.zan(context, comment, position, view,
									(TextView) view, 2, "good");
						}
					} else {
						if (listener != null) {
							listener.zan(context, comment, position, view,
									(TextView) view, 1, "good");
						}

					}
					StatService.onEvent(context, "count_comment_like_replay_spea",
							"评论中的点赞点击统计", 1);
				}
			}
		});

		// The tags are refreshed on each bind so that a recycled view carries the comment at its
		// current position, not the one it showed before.
		mHolder.goodNumView.setTag(comments.get(position));
		mHolder.replyView.setTag(comments.get(position));
		ImageLoader.getInstance().displayImage(
				item.getFrom_user().getImage(), mHolder.headImage);

		if (!editMode) {// 普通模式

			mHolder.replyLayout.setVisibility(View.VISIBLE);
			mHolder.checkLayout.setVisibility(View.GONE);
		} else {
			mHolder.replyLayout.setVisibility(View.GONE);
			mHolder.checkLayout.setVisibility(View.VISIBLE);
		}

		// 复选框是否勾选
		mHolder.checkBox.setChecked(selectedMap.get(position));

		// In edit mode the reply and like views are made unclickable, so only the checkbox takes
		// input.
		setCommentClickable(mHolder, editMode);

		return convertView;

	}

	/*
	 * 作用：点赞标志
	 */
	private void loadSupportDrawables() {

		supportDrawable = context.getResources().getDrawable(
				R.drawable.image_button_support);
		supportDrawable.setBounds(0, 0, supportDrawable.getMinimumWidth(),
				supportDrawable.getMinimumHeight());

		supportDrawableGray = context.getResources().getDrawable(
				R.drawable.image_button_support_d);
		supportDrawableGray.setBounds(0, 0,
				supportDrawableGray.getMinimumWidth(),
				supportDrawableGray.getMinimumHeight());

	}

	public class CommentViewHolder {
		private TextView nameView;
		private TextView descriptionView;
		private TextView createTimeView;
		private TextView goodNumView;
		private TextView replyView;
		private RelativeLayout replyLayout;
		private CircleImageView headImage;

		private RelativeLayout checkLayout;
		private CheckBox checkBox;
	}

	private void setCommentClickable(CommentViewHolder mHolder, boolean isEdit) {
		mHolder.replyView.setClickable(!isEdit);
		mHolder.goodNumView.setClickable(!isEdit);

	}

	/*
	 * 作用：数据更新，并设置map全不选
	 */
	public void setData(List<Comment> comments) {
		// Selection is reset after the swap so that selectedMap has one false entry for each
		// position of the new list.
		this.comments = comments;
		this.resetSelection();
		notifyDataSetChanged();
	}

	/**
	 * Unchecks every row and redraws without changing the data or the mode.
	 */
	public void clearMap() {
		resetSelection();
		notifyDataSetChanged();
	}

	public void setOnOperatorListener(OperatorListener listener) {
		this.listener = listener;
	}

	/**
	 * comment is called on a reply click. zan is called on a like click, with the same clicked
	 * view passed both as View and as TextView, status 1 or 2, and the string "good".
	 */
	public interface OperatorListener {
		public void comment(Comment comment, int position);

		public void zan(Context context, Comment comment, int position,
				View view, TextView textview, int status, String images);

	}

}
