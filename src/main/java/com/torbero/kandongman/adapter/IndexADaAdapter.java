/*
 * Backs a banner pager whose pages are plain ImageViews that stretch the banner picture to fill
 * the page. A tap starts a different screen depending on the banner's numeric type. When
 * infiniteLoop is on, getCount reports Integer.MAX_VALUE and every pager position is folded back
 * onto the banner list with getRealPosition. Both image loading and the click handler go through
 * that mapping, so the two stay in step. The list passed to the constructor is held by reference
 * and is never replaced.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.torbero.entity.Banner;
import com.torbero.kandongman.GameDetailActivity;
import com.torbero.kandongman.GroupObjectActivity;
import com.torbero.kandongman.PianDanDetailActivity;
import com.torbero.kandongman.VideoDetailActivity;
import com.torbero.kandongman.WebPageActivity;
import com.torbero.kandongman.WebPageNoneJsActivity;
import com.torbero.kandongman.group.GroupDetailNotIn;

import io.vov.vitamio.utils.Log;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

public class IndexADaAdapter extends RecyclingPagerAdapter {

    private Context context;

    private List<Banner> banners;
    /**
     * Captured once in the constructor and used only as the divisor in getRealPosition. getCount
     * reads banners.size() directly in the non-looping case.
     */
    private int bannerCount;
    /**
     * Off by default. setInfiniteLoop returns the adapter so the call can be chained after
     * construction.
     */
    private boolean infiniteLoop;
    public IndexADaAdapter(Context context, List<Banner> banners) {
        this.context = context;
        this.banners = banners;
        bannerCount = banners.size();
        infiniteLoop = false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container)  {
        // Kept in a final local so the click listener created below can use the pager position it
        // was bound with.
        final int current_position=position;
        BannerHolder mHolder;
        // No layout is inflated; the ImageView itself is the page view and carries its own holder
        // as its tag.
        if (convertView == null) {  
            mHolder = new BannerHolder();  
            mHolder.imageView = new ImageView(context);
            mHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            convertView = mHolder.imageView;  
            convertView.setTag(mHolder);  
        } else {  
            mHolder = (BannerHolder) convertView.getTag();  
        }
        // The picture is only loaded when there is at least one banner. The pager position is
        // mapped back to a list index first: with three banners and looping on, position 7 loads
        // banner 7 % 3 = 1.
        if(null != banners && banners.size() != 0){

            Log.d("tag","======list.size():"+banners.size());
            Log.d("tag","======posotion:"+position);
            Log.d("tag","======getPosition(position):"+getRealPosition(position));
            ImageLoader.getInstance().displayImage(banners.get(getRealPosition(position)).getPic(), mHolder.imageView);
        }

        // A fresh listener is set on every bind. A recycled page therefore always opens the banner
        // it currently shows, not the one it showed before.
        mHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(banners.size() != 0){
                    // The banner type is parsed from its string form, so a type that is not
                    // numeric throws NumberFormatException when the banner is tapped.
                    int type=Integer.valueOf(banners.get(getRealPosition(current_position)).getType());
                    Intent intent=new Intent();
                    // Types 1, 2, 3 and 8 pass the banner id under the extra key each target
                    // screen reads. Type 4 treats the id as a URL. Type 5 ignores the banner's
                    // data. Any other type starts nothing. Every case except 8 also sends a Baidu
                    // StatService event under the same event id, with a label naming the banner
                    // kind.
                    switch (type) {
                        case 1:
                            intent.setClass(context,VideoDetailActivity.class);
                            intent.putExtra("id", banners.get(getRealPosition(current_position)).getId());
                            context.startActivity(intent);
                            StatService.onEvent(context,"count_of_banner_item_check","banner剧集位置点击统计",1);
                            break;
                        case 2:
                            intent.setClass(context, GroupDetailNotIn.class);
                            intent.putExtra("our_group_id", banners.get(getRealPosition(current_position)).getId());
                            context.startActivity(intent);
                            StatService.onEvent(context,"count_of_banner_item_check","banner团位置点击统计",1);
                            break;
                        case 3:
                            intent.setClass(context,PianDanDetailActivity.class);
                            intent.putExtra("sheet_id", banners.get(getRealPosition(current_position)).getId());
                            context.startActivity(intent);
                            StatService.onEvent(context,"count_of_banner_item_check","banner片单位置点击统计",1);
                            break;
                        case 4:
                            // Banners that need JavaScript open WebPageActivity. The rest open
                            // WebPageNoneJsActivity, which is also given the load_js flag, always
                            // false on this path.
                            if(banners.get(getRealPosition(current_position)).isLoad_js()){
                                intent.setClass(context, WebPageActivity.class);
                            }else {
                                intent.putExtra("load_js",banners.get(getRealPosition(current_position)).isLoad_js());
                                intent.setClass(context, WebPageNoneJsActivity.class);
                            }
                            intent.putExtra("url", banners.get(getRealPosition(current_position)).getId());
                            context.startActivity(intent);
                            StatService.onEvent(context,"count_of_banner_item_check","bannerH5位置点击统计",1);
                            break;
                        case 5:
                            // Opens GroupObjectActivity with the fixed flag 4 and a fixed title in
                            // place of banner-specific data.
                            intent.setClass(context,GroupObjectActivity.class);
                            intent.putExtra("flag", 4);
                            intent.putExtra("title", "附近团聊");
                            context.startActivity(intent);
                            StatService.onEvent(context,"count_of_banner_item_check","banner附近团聊位置点击统计",1);
                            break;
                        case 8:
                            intent.setClass(context, GameDetailActivity.class);
                            intent.putExtra("game_id", banners.get(getRealPosition(current_position)).getId());
                            context.startActivity(intent);
                            break;
                    }
                }
            }
        });


        return convertView;
    }

    @Override
    public int getCount() {
        // With looping on, the pager sees an effectively endless count, and getRealPosition keeps
        // list access in range.
        return infiniteLoop ? Integer.MAX_VALUE : banners.size();  
    }
    
    /**  
     * get really position   
     */  
    private int getRealPosition(int position) {  
        // Plain modulo by the count taken at construction: position 10 with 4 banners gives 2.
        // With looping off, the position is used unchanged.
        return infiniteLoop ? position % bannerCount : position;  
    }  
  
    /**  
     * @return the infiniteLoop  
     */  
    public boolean isInfiniteLoop() {  
        return infiniteLoop;  
    }  
  
    /**  
     * @param infiniteLoop the infiniteLoop to set  
     */  
    public IndexADaAdapter setInfiniteLoop(boolean infiniteLoop) {  
        this.infiniteLoop = infiniteLoop;  
        return this;  
    }  
	
	private class BannerHolder {  
	    ImageView imageView;  
	}

}
