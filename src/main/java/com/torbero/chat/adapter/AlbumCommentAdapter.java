/*
 * Feeds a list view with album comments. setData swaps in the list and refreshes the view. getView
 * inflates a row only when no recycled view is given, and keeps the row's child views in a holder
 * stored as the view tag. It then binds the author name, time, optional reply target, avatar,
 * badge image and content. The holder field is reassigned on every getView call, so it only refers
 * to the row being bound at that moment.
 */
package com.torbero.chat.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.Comment2;
import com.torbero.kandongman.R;

import java.util.List;

import unnamed.AppConstants;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AlbumCommentAdapter extends BaseAdapter {

    private AlbumCommentHolder holder;
    private Activity activity;
    private LayoutInflater inflater;
    private List<Comment2> comments;

    public AlbumCommentAdapter(Activity context) {
        this.activity = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * 设置数据
     *
     * @param list_album
     */
    public void setData(List<Comment2> list_album) {
        this.comments = list_album;
        notifyDataSetChanged();
    }

    public List<Comment2> getData() {
        return comments;
    }


    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before setData runs. getItem
        // and getView have no such guard and rely on the list view asking only for positions below
        // this count.
        return comments == null ? 0 : comments.size();
    }

    @Override
    public Object getItem(int i) {
        return comments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            holder = new AlbumCommentHolder();
            view = inflater.inflate(R.layout.item_comment_album_detail, null);
            holder.fromUserView = (TextView) view.findViewById(R.id.from_user);
            holder.replyView = (TextView) view.findViewById(R.id.reply);
            holder.toUserView = (TextView) view.findViewById(R.id.to_user);
            holder.contentView = (TextView) view.findViewById(R.id.content);
            holder.avatarView = (ImageView) view.findViewById(R.id.item_img);
            holder.initialView = (ImageView) view.findViewById(R.id.initial);
            holder.createTimeView = (TextView) view.findViewById(R.id.create_time);

            view.setTag(holder);
        } else {
            holder = (AlbumCommentHolder) view.getTag();
        }
        Comment2 comment = comments.get(i);
        holder.fromUserView.setText(comment.getFrom_user().getName());
        holder.createTimeView.setText(comment.getCreate_time());
        // A comment with a target user shows the reply label and the target name. Without one,
        // both views are set to GONE, which also hides them when a recycled row last showed a
        // reply.
        if (comment.getTo_user() != null) {
            holder.replyView.setVisibility(View.VISIBLE);
            holder.toUserView.setVisibility(View.VISIBLE);
            holder.toUserView.setText(comment.getTo_user().getName());
        } else {
            holder.replyView.setVisibility(View.GONE);
            holder.toUserView.setVisibility(View.GONE);
        }
        ImageLoader.getInstance().displayImage(comment.getFrom_user().getImage(), holder.avatarView);
        ImageLoader.getInstance().displayImage(comment.getFrom_user().getSuperscript(), holder.initialView);
        // The author's sex is used directly as an index into GENDER_AVATARS, so it must lie inside
        // that array's bounds.
        holder.avatarView.setBackgroundResource(AppConstants.GENDER_AVATARS[comment.getFrom_user().getSex()]);
        holder.contentView.setText(comment.getContent());
        return view;
    }

    private class AlbumCommentHolder {
        private TextView fromUserView, replyView, toUserView, contentView, createTimeView;
        private ImageView avatarView, initialView;
    }
}
