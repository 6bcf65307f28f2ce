/*
 * Shows recommended items in a list or grid as a square cover image with a name underneath.
 * setData replaces the list of VideoItem2 entries and triggers a redraw. getView fills a recycled
 * or newly inflated row from item_rec_content. Each cover is sized so that three squares fit
 * across the screen width held in AppConstants.screenWidth.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbero.entity.VideoItem2;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.RoundCornerImageView;

import java.util.List;

import unnamed.AppConstants;
import unnamed.DisplayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RecGroupAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<VideoItem2> items;
    /**
     * Reassigned on every getView call to the holder of the row being bound.
     */
    private RecGroupHolder holder;
    private ImageLoader imageLoader;

    /**
     * Scratch value written in getView just before it is passed to the image loader.
     */
    private String cover;
    private int flag=0;

    public RecGroupAdapter(Context context){
        this.context=context;
        inflater=LayoutInflater.from(context);
        imageLoader=ImageLoader.getInstance();
    }

    /**
     * Only the list is stored here; the int argument is not kept. The list is held by reference.
     */
    public void setData(List<VideoItem2> list,int i){
        this.items=list;
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return items==null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getView is only called for positions below getCount, so items is non-null here.
        VideoItem2 info=items.get(position);

        if (convertView==null){
            holder=new RecGroupHolder();
            convertView=inflater.inflate(R.layout.item_rec_content,null);
            holder.coverImage= (RoundCornerImageView) convertView.findViewById(R.id.rec_group_cover);
            holder.titleView= (TextView) convertView.findViewById(R.id.rec_group_title);
            convertView.setTag(holder);
        }else {
            holder= (RecGroupHolder) convertView.getTag();
        }

        cover=info.getCover();

        holder.titleView.setText(info.getName());
        // The placeholder drawable is set before the async load, so a recycled row does not keep
        // showing the previous item's cover while the new one downloads.
        holder.coverImage.setImageResource(R.drawable.item_default);

        imageLoader.displayImage(cover,holder.coverImage);
        // The cast requires the cover view's parent in item_rec_content to be a RelativeLayout, or
        // it throws ClassCastException.
        RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) holder.coverImage.getLayoutParams();
        // Three square cells: (AppConstants.screenWidth − 30dp in px) / 3. For example, 1080 at
        // density 3.0 gives (1080 − 90) / 3 = 330 px per side.
        int width=(AppConstants.screenWidth- DisplayUtil.dip2px(context,30.0F))/3;
        params.width=width;
        // Height equals width, which keeps the cover square.
        params.height=width;

        holder.coverImage.setLayoutParams(params);
        return convertView;
    }

    class RecGroupHolder{

        private RoundCornerImageView coverImage;
        private TextView titleView;
    }

}
