/*
 * Lists search results as rows with a cover image, a scrolling name, a score and an update line.
 * Each row also has an icon that shows whether the entry is a video or a book. setData stores the
 * result list together with a mode value and refreshes the list. getView fills each row from
 * item_search_animation, or from a recycled row's holder, and sizes the cover to a quarter of the
 * screen width at a fixed aspect ratio. The mode comparisons at the end of getView lead to empty
 * branches, so mode currently has no effect on the rows.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbero.entity.VideoItem2;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.RoundCornerImageView;

import java.util.List;

import unnamed.DisplayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SearchAnimationAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<VideoItem2> items;
    private AnimationHolder holder;
    private ImageLoader imageLoader;

    private String cover;
    /**
     * Set by setData's second argument and compared against modeOne and modeTwo in getView.
     */
    private int mode=0;
    private int modeOne=1;
    private int modeTwo=2;
    private int modeZero=0;

    public SearchAnimationAdapter(Context context){
        this.context=context;
        inflater=LayoutInflater.from(context);
        imageLoader=ImageLoader.getInstance();
    }

    public void setData(List<VideoItem2> list,int i){
        this.items=list;
        // The list is held by reference; a null list yields zero rows.
        this.mode=i;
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

        VideoItem2 info=items.get(position);

        if (convertView==null){
            holder=new AnimationHolder();
            convertView=inflater.inflate(R.layout.item_search_animation,null);
            holder.coverImage= (RoundCornerImageView) convertView.findViewById(R.id.item_image);
            holder.nameView= (TextView) convertView.findViewById(R.id.item_name);
            // Selecting the name TextView is what lets an ellipsize=marquee name scroll. The call
            // is made once, when the row is inflated.
            holder.nameView.setSelected(true);
            holder.updateView= (TextView) convertView.findViewById(R.id.item_update);
            holder.scoreView= (TextView) convertView.findViewById(R.id.item_score);
            holder.typeIcon= (ImageView) convertView.findViewById(R.id.item_type);
            holder.animationIcon= (ImageView) convertView.findViewById(R.id.item_animation);
            holder.filmListIcon= (ImageView) convertView.findViewById(R.id.item_film_list);
            convertView.setTag(holder);
        }else {
            holder= (AnimationHolder) convertView.getTag();
        }

        cover=info.getCover();

        holder.nameView.setText(info.getName());
        // Resets the cover to the default drawable before the async load, so a recycled row never
        // shows a stale cover.
        holder.coverImage.setImageResource(R.drawable.item_default);
        // The score is printed as-is, followed by a unit character.
        holder.scoreView.setText(info.getScore()+"分");
        // Type 1 gets the video icon, and every other type gets the book icon. The update text is
        // built the same way in both branches.
        if (info.getType()==1){
            holder.updateView.setText("更新到第"+info.getUpdate()+"集");
            holder.typeIcon.setImageResource(R.drawable.type_video);
        }else {
            holder.updateView.setText("更新到第"+info.getUpdate()+"集");
            holder.typeIcon.setImageResource(R.drawable.type_book);
        }
        imageLoader.displayImage(cover,holder.coverImage);
        RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) holder.coverImage.getLayoutParams();
        // The width is a quarter of the screen width in pixels after subtracting 15, using integer
        // division; the height is 1.4 times that width, truncated. On a 1080 px screen, the width
        // is (1080 - 15) / 4 = 266 and the height is (int)(266 * 1.4) = 372.
        params.width=(DisplayUtil.getScreenWidth(context)-15)/4;
        params.height= (int) (params.width*1.4);
        // Requires the cover's parent to be a RelativeLayout, because of the cast above.
        holder.coverImage.setLayoutParams(params);
        if(mode==modeOne){

        }else if(mode==modeTwo){

        }

        return convertView;
    }

    class AnimationHolder{

        private RoundCornerImageView coverImage;
        private TextView nameView;
        private TextView updateView;
        private TextView scoreView;
        private ImageView typeIcon;
        private ImageView animationIcon;
        private ImageView filmListIcon;
    }

}
