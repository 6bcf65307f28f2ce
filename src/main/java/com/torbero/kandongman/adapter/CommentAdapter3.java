/*
 * Binds a list of Comment records to rows of the item_comment layout for the MyComment screen and
 * sends taps on a row back to that activity. setData swaps the list and refreshes the rows.
 * getView reuses each row's CommentHolder and fills in the texts, the praise icon and an optional
 * cover, sizing the cover and tab area from the screen width read once in the constructor. getView
 * also stores the row's Comment, and for the praise icon the count view, in view tags. The shared
 * click listener reads those tags to call the activity's praise and animation methods or to start
 * a detail screen.
 */
package com.torbero.kandongman.adapter;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbero.entity.Comment;
import com.torbero.entity.CoserInfo;
import com.torbero.kandongman.CartoonDetailActivity;
import com.torbero.kandongman.CommentDetail;
import com.torbero.kandongman.CoserImgsActivity;
import com.torbero.kandongman.MyComment;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoDetailActivity;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

public class CommentAdapter3 extends BaseAdapter {

    private List<Comment> comments;

    /**
     * Typed as MyComment, not a plain Context, because the click listener calls its anmi_float and
     * comment_zan methods and starts activities from it.
     */
    private MyComment activity;
    private LayoutInflater inflater;
    /**
     * Holds the holder of the row bound most recently; getView reassigns it on every call, and the
     * click listener does not read it.
     */
    private CommentHolder holder;
    //屏幕宽度
    private int screenWidth;

    public CommentAdapter3(MyComment context) {
        activity = context;
        inflater = LayoutInflater.from(context);
        // Screen width in pixels is read once here from the activity's default display; getView
        // derives the cover and tab sizes from it.
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
    }

    /**
     * 设置数据
     *
     * @param comment_list
     */
    public void setData(List<Comment> comment_list) {
        // The given list is stored as is and the rows are redrawn from it.
        comments = comment_list;
        notifyDataSetChanged();
    }

    public List<Comment> getData() {
        return comments;
    }

    @Override
    public int getCount() {
        // A null list, before any setData, counts as zero rows, so the list draws nothing.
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
        // A newly inflated row looks up its views once and registers the shared listener on its
        // three tappable views; recycled rows get both back through the tag.
        if (convertView == null) {
            holder = new CommentHolder();
            convertView = inflater.inflate(R.layout.item_comment, null);
            holder.contentView = (TextView) convertView.findViewById(R.id.content);
            holder.timeView = (TextView) convertView.findViewById(R.id.text_time);
            holder.nameView = (TextView) convertView.findViewById(R.id.text_name);
            holder.keyView = (TextView) convertView.findViewById(R.id.text_key);
            holder.goodNumberView = (TextView) convertView.findViewById(R.id.good_number);
            holder.commentNumView = (TextView) convertView.findViewById(R.id.comment_num);
            holder.itemImage = (ImageView) convertView.findViewById(R.id.item_image);
            holder.commentImageView = (ImageView) convertView.findViewById(R.id.comment_image);
            holder.goodImageView = (ImageView) convertView.findViewById(R.id.goog_image);
            holder.tabBgView = (LinearLayout) convertView.findViewById(R.id.item_tab_bg);
            convertView.setTag(holder);

            holder.goodImageView.setOnClickListener(clickListener);
            holder.commentImageView.setOnClickListener(clickListener);
            holder.tabBgView.setOnClickListener(clickListener);
        } else {
            holder = (CommentHolder) convertView.getTag();
        }

        holder.contentView.setText(comments.get(position).getContent());
        holder.timeView.setText(comments.get(position).getCreate_time());
        holder.nameView.setText(comments.get(position).getMname());

        // Only an empty category hides the keyword line; any other value is shown after the label.
        if (!"".equals(comments.get(position).getMcategory())) {
            holder.keyView.setVisibility(View.VISIBLE);
            holder.keyView.setText("关键字:" + comments.get(position).getMcategory());
        } else {
            holder.keyView.setVisibility(View.GONE);

        }
        holder.goodNumberView.setText(comments.get(position).getGood_num());
        holder.commentNumView.setText(comments.get(position).getReply_num());
        // The filled icon appears when the comment is already praised, and the default icon
        // otherwise.
        holder.goodImageView.setImageResource(comments.get(position).getIs_praise() ? R.drawable.content_pro_hover : R.drawable.content_pro_default);

        ViewGroup.LayoutParams params = holder.itemImage.getLayoutParams();
        // Cover width is a fifth of the screen less 20 pixels, and height is 1.4 times that: on a
        // 1080-pixel screen (1080 - 20) / 5 = 212 wide and (int) 296.8 = 296 high.
        params.width = (screenWidth - 20) / 5;
        params.height = (int) (params.width * 1.40);

        ViewGroup.LayoutParams tab_params = holder.tabBgView.getLayoutParams();
        // Integer division runs first: a 1000-pixel screen gives 1000 / 3 = 333, then 666, so two
        // thirds rounded down.
        tab_params.width = screenWidth / 3 * 2;

        // An empty picture URL hides the cover. Otherwise the placeholder is set before the async
        // load, so a recycled row does not keep showing the previous comment's image.
        if ("".equals(comments.get(position).getMpic())) {
            holder.itemImage.setVisibility(View.GONE);
        } else {
            holder.itemImage.setVisibility(View.VISIBLE);
            holder.itemImage.setImageResource(R.drawable.item_default);
            ImageLoader.getInstance().displayImage(comments.get(position).getMpic(), holder.itemImage);

        }


        // Tags are reset on every bind because recycled rows move between positions. The praise
        // icon points to the count view, whose tag carries the Comment, so one click reaches both.
        holder.goodImageView.setTag(holder.goodNumberView);
        holder.goodNumberView.setTag(comments.get(position));
        holder.commentImageView.setTag(comments.get(position));
        holder.tabBgView.setTag(comments.get(position));
        return convertView;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.goog_image:
                    TextView txt_count = (TextView) v.getTag();
                    Comment comment = (Comment) txt_count.getTag();
                    ImageView bt_love = (ImageView) v;
                    // The icon is made unclickable before the praise call; this listener never
                    // sets it clickable again.
                    bt_love.setClickable(false);
                    // An already praised comment gets action code 2 with animation 2, and a
                    // comment not yet praised gets code 1 with animation 1. Both calls pass the
                    // Comment, the icon, the count view and the "good" key.
                    if (comment.getIs_praise()) {
                        activity.anmi_float(bt_love, 2);
                        activity.comment_zan(comment, bt_love, txt_count, 2, "good");
                    } else {
                        activity.comment_zan(comment, bt_love, txt_count, 1, "good");
                        activity.anmi_float(bt_love, 1);
                    }
                    break;
                case R.id.comment_image: {
                    Comment com = (Comment) v.getTag();
                    Intent intent = new Intent();
                    intent.putExtra("comment_id", com.getId());
                    intent.setClass(activity, CommentDetail.class);
                    activity.startActivity(intent);
                }
                break;
                case R.id.item_tab_bg:
                    Comment com_ = (Comment) v.getTag();
                    Intent intent_ = new Intent();
                    // The module string picks the detail screen and the extra key it expects:
                    // video and book pass the mid under different keys, and coser wraps it in a
                    // CoserInfo holding only that id.
                    if (com_.getModule().equals("video")) {
                        intent_.putExtra("id", com_.getMid());
                        intent_.setClass(activity, VideoDetailActivity.class);
                    } else if (com_.getModule().equals("book")) {
                        intent_.putExtra("cartoon_id", com_.getMid());
                        intent_.setClass(activity, CartoonDetailActivity.class);

                    } else if (com_.getModule().equals("coser")) {
                        CoserInfo coser = new CoserInfo();
                        coser.setId(com_.getMid());
                        intent_.putExtra("coser", coser);
                        intent_.setClass(activity, CoserImgsActivity.class);
                    }
                    // No component is set for any other module, so an unknown module starts
                    // nothing.
                    if (intent_.getComponent() != null) {
                        activity.startActivity(intent_);
                    }
                default:
                    break;
            }
        }
    };

    /**
     * Per-row view cache stored in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    private class CommentHolder {

        TextView contentView;
        TextView timeView;
        TextView nameView;
        TextView keyView;
        TextView goodNumberView;
        TextView commentNumView;
        ImageView goodImageView;
        ImageView commentImageView;
        LinearLayout tabBgView;
        ImageView itemImage;


    }

}
