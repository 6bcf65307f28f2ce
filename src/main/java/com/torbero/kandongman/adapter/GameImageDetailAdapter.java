/*
 * Feeds a pager with one full-image page per URL string. setData swaps in a new URL list and
 * refreshes the pager. getView builds a page from item_image_detail, or reuses a page handed back
 * for recycling. It then asks the shared ImageLoader singleton to load that position's URL into
 * the page's ImageView, using the display options fixed in the constructor. The load callbacks are
 * attached but take no action.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbero.kandongman.R;

import java.util.List;

import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class GameImageDetailAdapter extends RecyclingPagerAdapter {


    private Context context;

    /**
     * Reassigned on every getView call to the holder of the page being bound, so it only refers to
     * the current page during that call.
     */
    private ImageHolder holder;
    private List<String> imageUrls;
    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;


    public GameImageDetailAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Images are cached in memory and on disk, scaled exactly to the view, honour EXIF
        // orientation and decode as ARGB_8888. With resetViewBeforeLoading(false), a recycled page
        // keeps showing its old bitmap until the new URL finishes loading.
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }
    /**
     * Replaces the list by reference, not by copy. Passing null empties the pager, because
     * getCount then reports zero.
     */
    public void setData(List<String> list){
        this.imageUrls=list;
        this.notifyDataSetChanged();

    }
    @Override
    public int getCount() {
        return imageUrls==null ? 0 : imageUrls.size();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        // Only reached for positions below getCount, so imageUrls is non-null here.
        final String temp_url=imageUrls.get(position);

        // A new page is inflated without a parent root, and its holder is stored as the view tag.
        // A recycled page recovers its ImageView from that tag instead of looking it up again.
        if(convertView==null){
            holder=new ImageHolder();
            convertView=inflater.inflate(R.layout.item_image_detail,null);
            holder.albumIcon= (ImageView) convertView.findViewById(R.id.album_icon);
            convertView.setTag(holder);
        }else{
            holder= (ImageHolder) convertView.getTag();
        }
        ImageLoader.getInstance().displayImage(temp_url, holder.albumIcon,displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });


        return convertView;
    }

    class ImageHolder{
        private ImageView albumIcon;
    }
}
