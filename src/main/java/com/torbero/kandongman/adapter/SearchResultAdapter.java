/*
 * Shows cartoon search results, each row with cover, name, score, update count and a type icon.
 * Every row shares one click listener built in the constructor. The listener finds the clicked
 * entry through the position that getView stores in the row's holder. Without a data connection a
 * click only shows a toast. For type 1 entries a click either hands the entry back to the calling
 * screen when opened from chat, or opens VideoDetailActivity.
 */
package com.torbero.kandongman.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbero.entity.Cartoon;
import com.torbero.kandongman.R;
import com.torbero.kandongman.VideoDetailActivity;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import unnamed.ToastUtil;

public class SearchResultAdapter extends BaseAdapter {
    /**
     * Must be non-null, since getCount reads its size directly.
     */
    private List<Cartoon> videos;
	
    private Activity context;
    /**
     * Set at construction; decides whether a click returns a result or starts a new screen.
     */
    private boolean fromChat;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    private SearchHolder currentHolder;
    private String currentCover;

    public SearchResultAdapter(List<Cartoon> videoModel, final Activity context, final boolean from_chat) {
        this.videos = videoModel;
        this.fromChat=from_chat;
        this.context = context;
        inflater = LayoutInflater.from(context);
        clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(NetworkUtil.dataConnected(context)){
					// The tag is the SearchHolder set in getView. Its position field is rewritten
					// on every bind, so it names the entry the row shows now, not the one the row
					// was first made for.
					SearchHolder holder = (SearchHolder) v.getTag();
					
					  Cartoon serie = videos.get(holder.position);
					  Intent intent = new Intent();
		                	
		                	// Only type 1 entries react; for any other type the click does nothing
		                	// beyond the network check.
		                	if(serie.getType()==1){
		                		 // From chat, the id, name, intro and cover go back in a bundle
		                		 // with result code 1001, and the calling Activity closes.
		                		 if(from_chat){
		                			 Bundle bundle = new Bundle();
		                			 bundle.putString("id",serie.getVideo_id());
		                			 bundle.putString("video_name", serie.getName());
		                			 bundle.putString("video_content", serie.getIntro());
		                			 bundle.putString("video_pic", serie.getCover());
		                			 intent.putExtras(bundle);
		                			 context.setResult(1001, intent);
		                			 context.finish();
		                		 }else{
		                			 // Otherwise VideoDetailActivity opens with the id, the name
		                			 // and a source value of 2.
		                			 intent.putExtra("id",serie.getVideo_id());
		                        	 intent.putExtra("video_name", serie.getName());
		                             intent.putExtra("source", 2);
		                             intent.setClass(context, VideoDetailActivity.class);
		                             context.startActivity(intent);
		                		 }
		                	}
				}else
					ToastUtil.makeText(context,
							context.getResources().getString(R.string.no_network),
							Toast.LENGTH_SHORT).show();
				
			}
		};
    }
    public void refreshList(List<Cartoon>videoModel ){
    	this.videos = videoModel;
    	notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int i) {
        return videos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            currentHolder = new SearchHolder();
            convertView = inflater.inflate(R.layout.item_search_result,null);
            currentHolder.coverView = (ImageView) convertView.findViewById(R.id.item_image);
            currentHolder.titleView = (TextView) convertView.findViewById(R.id.item_name);
            currentHolder.updateView = (TextView) convertView.findViewById(R.id.item_update);
            currentHolder.scoreView = (TextView) convertView.findViewById(R.id.item_score);
            currentHolder.typeView =(ImageView) convertView.findViewById(R.id.item_type);
            convertView.setTag(currentHolder);
        } else {
            currentHolder = (SearchHolder) convertView.getTag();
        }
        // Stored so the shared listener can map a clicked row back to its list index.
        currentHolder.position=position;
        convertView.setOnClickListener(clickListener);
        currentCover =videos.get(position).getCover();
        currentHolder.titleView.setText(videos.get(position).getName());
        // The default image is set first so a recycled row does not keep the previous cover while
        // the new one loads.
        currentHolder.coverView.setImageResource(R.drawable.item_default);
        currentHolder.scoreView.setText(videos.get(position).getScore()+"分");
        // Type 1 adds the episode unit "集" after the update count, so 12 reads "更新到第12集". Other
        // types show the count with no unit and get the book icon.
        if(videos.get(position).getType()==1){
        	currentHolder.updateView.setText("更新到第"+videos.get(position).getUpdate()+"集");
        	currentHolder.typeView.setImageResource(R.drawable.type_video);
        }else{
        	currentHolder.updateView.setText("更新到第"+videos.get(position).getUpdate());
        	currentHolder.typeView.setImageResource(R.drawable.type_book);
        }
        ImageLoader.getInstance().displayImage(currentCover, currentHolder.coverView);
        return convertView;
    }

    private class SearchHolder {
        private ImageView coverView;
        private TextView titleView;
        private TextView updateView;
        private TextView scoreView;
        private int position;
        private ImageView typeView;
    }

    

}
