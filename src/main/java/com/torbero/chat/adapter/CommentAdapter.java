/*
 * Renders each comment as one HTML-styled line: the author name in colour, then optionally "回复"
 * and the target name, then the content. The list is supplied through setData, and rows reuse a
 * holder stored in the view tag.
 */
package com.torbero.chat.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbero.entity.Comment2;
import com.torbero.kandongman.R;

import java.util.List;

public class CommentAdapter extends BaseAdapter {

    private CommentHolder holder;
    private Activity activity;
    private LayoutInflater inflater;
    private List<Comment2> comments;

    public CommentAdapter(Activity context) {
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
            holder = new CommentHolder();
            view = inflater.inflate(R.layout.item_comment_album, null);
            holder.contentView = (TextView)view.findViewById(R.id.content);
            view.setTag(holder);
        }else{
            holder = (CommentHolder) view.getTag();
        }
        Comment2 comment = comments.get(i);
        if( comment.getTo_user() !=null){
            // The four non-breaking spaces indent the line, because ordinary spaces would be
            // collapsed when the HTML is parsed.
            holder.contentView.setText( Html.fromHtml("<font color=\"#7c9ade\">&nbsp;&nbsp;&nbsp;&nbsp;"+escape(comment.getFrom_user().getName())+"</font> 回复 <font color=\"#7c9ade\">"+escape(comment.getTo_user().getName())+":</font> "+escape(comment.getContent())));
        }else{
            holder.contentView.setText( Html.fromHtml("<font color=\"#7c9ade\">&nbsp;&nbsp;&nbsp;&nbsp;"+escape(comment.getFrom_user().getName())+":</font> "+escape(comment.getContent())));
        }


        return view;
    }

    /**
     * Every user-supplied piece is HTML-encoded before it is embedded. A name like A<b therefore
     * shows literally instead of being read as markup. String.valueOf turns a null value into the
     * text "null".
     */
    private static String escape(Object text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    private class CommentHolder {
        private TextView contentView;
    }
}
