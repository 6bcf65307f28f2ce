/*
 * Builds rows for a news feed where each NewsItem's type string picks one of several layouts
 * inside a single item view: a large picture with four text lines, a small picture with two, or an
 * avatar with two or three. setData swaps the list and refreshes. getView inflates or reuses a
 * row, fills the holder through bindViews, then toggles visibility and texts for the item's type.
 * The row being drawn is kept in the currentHolder field, which bindViews writes into, so
 * bindViews only works right after getView has set a new holder. Images load through the shared
 * ImageLoader instance.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbero.entity.NewsItem;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.CircleImageView;
import com.torbero.kandongman.views.RoundCornerImageView;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Description: 消息列表adapter
 */
public class FeedAdapter extends BaseAdapter {
    private Context context;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * Holder of the row being drawn; getView sets it before bindViews fills it, and each later
     * call replaces it.
     */
    private FeedHolder currentHolder;
    private List<NewsItem> items;

    public FeedAdapter(Context context) {
        this.context = context;
        // The loader is the process-wide singleton, so it has to be configured before any row
        // shows an image.
        imageLoader = ImageLoader.getInstance();
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<NewsItem> list){
        items = list;
        notifyDataSetChanged();
    }



    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A null list never reaches this call, because getCount then returns 0 and no row is
        // requested.
        NewsItem item = items.get(position);
        if(convertView == null){
            // A fresh holder is stored in the field first, because bindViews fills whatever
            // currentHolder points to.
            currentHolder = new FeedHolder();
            convertView = inflater.inflate(R.layout.item_feed, null);
            bindViews(convertView);
            convertView.setTag(currentHolder);
        }else{
            currentHolder = (FeedHolder) convertView.getTag();
        }
        // Time and title are filled for every type; all other views depend on the branch below.
        currentHolder.timeView.setText(item.getTime());
        currentHolder.titleView.setText(item.getTitle());
        // Each branch sets visibility on all four image views and all three text blocks, because a
        // recycled row may still show the layout of an item of another type. A type outside "1" to
        // "5" matches no branch, so only time and title change.
        if("1".equals(item.getType())){ //有大图 显示四条信息
            currentHolder.pictureSmall.setVisibility(View.GONE);
            currentHolder.coverIcon.setVisibility(View.GONE);
            currentHolder.pictureLarge.setVisibility(View.VISIBLE);
            currentHolder.avatar.setVisibility(View.GONE);
            // The large picture loads from the item's pic address, and only layoutOne shows, with
            // all four descriptions.
            imageLoader.displayImage(item.getPic(), currentHolder.pictureLarge);
            currentHolder.layoutOne.setVisibility(View.VISIBLE);
            currentHolder.layoutTwo.setVisibility(View.GONE);
            currentHolder.layoutThree.setVisibility(View.GONE);
            currentHolder.desc1One.setText(item.getDesc1());
            currentHolder.desc2One.setText(item.getDesc2());
            currentHolder.desc3One.setText(item.getDesc3());
            currentHolder.desc4One.setText(item.getDesc4());
        } else if("2".equals(item.getType())){ //有小图 显示两条信息
            // Type "2" shows the small picture with the cover icon on top of it, plus the two-line
            // block.
            currentHolder.pictureSmall.setVisibility(View.VISIBLE);
            currentHolder.coverIcon.setVisibility(View.VISIBLE);
            currentHolder.pictureLarge.setVisibility(View.GONE);
            currentHolder.avatar.setVisibility(View.GONE);
            imageLoader.displayImage(item.getPic(), currentHolder.pictureSmall);
            currentHolder.layoutOne.setVisibility(View.GONE);
            currentHolder.layoutTwo.setVisibility(View.VISIBLE);
            currentHolder.layoutThree.setVisibility(View.GONE);
            currentHolder.desc1Two.setText(item.getDesc1());
            currentHolder.desc2Two.setText(item.getDesc2());
        } else if("3".equals(item.getType())){ //显示头像 显示两条信息
            currentHolder.pictureSmall.setVisibility(View.GONE);
            currentHolder.coverIcon.setVisibility(View.GONE);
            currentHolder.pictureLarge.setVisibility(View.GONE);
            currentHolder.avatar.setVisibility(View.VISIBLE);
            imageLoader.displayImage(item.getPic(), currentHolder.avatar);
            currentHolder.layoutOne.setVisibility(View.GONE);
            currentHolder.layoutTwo.setVisibility(View.VISIBLE);
            currentHolder.layoutThree.setVisibility(View.GONE);
            currentHolder.desc1Two.setText(item.getDesc1());
            currentHolder.desc2Two.setText(item.getDesc2());
        }else if("4".equals(item.getType())){ //显示头像 显示三条信息
            currentHolder.pictureSmall.setVisibility(View.GONE);
            currentHolder.coverIcon.setVisibility(View.GONE);
            currentHolder.pictureLarge.setVisibility(View.GONE);
            currentHolder.avatar.setVisibility(View.VISIBLE);
            imageLoader.displayImage(item.getPic(), currentHolder.avatar);
            currentHolder.layoutOne.setVisibility(View.GONE);
            currentHolder.layoutTwo.setVisibility(View.GONE);
            currentHolder.layoutThree.setVisibility(View.VISIBLE);
            currentHolder.desc1Three.setText(item.getDesc1());
            currentHolder.desc2Three.setText(item.getDesc2());
            currentHolder.desc3Three.setText(item.getDesc3());
        } else if("5".equals(item.getType())){ //显示头像 显示两条信息
            currentHolder.pictureSmall.setVisibility(View.GONE);
            currentHolder.coverIcon.setVisibility(View.GONE);
            currentHolder.pictureLarge.setVisibility(View.GONE);
            currentHolder.avatar.setVisibility(View.VISIBLE);
            imageLoader.displayImage(item.getPic(), currentHolder.avatar);
            currentHolder.layoutOne.setVisibility(View.GONE);
            currentHolder.layoutTwo.setVisibility(View.VISIBLE);
            currentHolder.layoutThree.setVisibility(View.GONE);
            currentHolder.desc1Two.setText(item.getDesc1());
            currentHolder.desc2Two.setText(item.getDesc2());
        }
        return convertView;
    }

    /**
     * 绑定列表项中的控件
     */
    private void bindViews(View convertView) {
        currentHolder.timeView = (TextView) convertView.findViewById(R.id.item_time);
        currentHolder.titleView = (TextView) convertView.findViewById(R.id.item_title);
        currentHolder.pictureLarge = (RoundCornerImageView) convertView.findViewById(R.id.item_cover_large);
        currentHolder.pictureSmall = (RoundCornerImageView) convertView.findViewById(R.id.item_cover_small);
        currentHolder.avatar = (CircleImageView) convertView.findViewById(R.id.item_avatar);
        currentHolder.layoutOne = (LinearLayout) convertView.findViewById(R.id.layout_one);
        currentHolder.desc1One = (TextView) convertView.findViewById(R.id.item_desc_one_one);
        currentHolder.desc1One.setSelected(true);
        currentHolder.desc2One = (TextView) convertView.findViewById(R.id.item_desc_one_two);
        currentHolder.desc3One = (TextView) convertView.findViewById(R.id.item_desc_one_three);
        currentHolder.desc4One = (TextView) convertView.findViewById(R.id.item_desc_one_four);
        currentHolder.layoutTwo = (LinearLayout) convertView.findViewById(R.id.layout_two);
        currentHolder.desc1Two = (TextView) convertView.findViewById(R.id.item_desc_two_one);
        currentHolder.desc1Two.setSelected(true);
        currentHolder.desc2Two = (TextView) convertView.findViewById(R.id.item_desc_two_two);
        currentHolder.layoutThree = (LinearLayout) convertView.findViewById(R.id.layout_three);
        currentHolder.desc1Three = (TextView) convertView.findViewById(R.id.item_desc_three_one);
        currentHolder.desc1Three.setSelected(true);
        currentHolder.desc2Three = (TextView) convertView.findViewById(R.id.item_desc_three_two);
        currentHolder.desc4Three = (TextView) convertView.findViewById(R.id.item_desc_three_four);
        currentHolder.desc3Three = (TextView) convertView.findViewById(R.id.item_desc_three_three);
        currentHolder.coverIcon=(ImageView)convertView.findViewById(R.id.item_cover_icon);

    }

    /**
     * One holder per inflated row, kept in the row's tag; the text fields are grouped by the three
     * blocks One, Two and Three.
     */
    private class FeedHolder {
        private CircleImageView avatar;
        private RoundCornerImageView pictureLarge;
        private RoundCornerImageView pictureSmall;
        private TextView titleView;
        private TextView timeView;

        private LinearLayout layoutOne;
        private TextView desc1One;
        private TextView desc2One;
        private TextView desc3One;
        private TextView desc4One;

        private LinearLayout layoutTwo;
        private TextView desc1Two;
        private TextView desc2Two;

        private LinearLayout layoutThree;
        private TextView desc1Three;
        private TextView desc2Three;
        private TextView desc4Three;
        private TextView desc3Three;
        private ImageView coverIcon;
    }
}
