/*
 * Feeds a list view with notices for the user, one row per UserNotice showing its content, its
 * update time and the sender's avatar. Callers hand in a list through setData, which triggers a
 * redraw. getCount reports zero until then, so the list asks for rows only once data exists. Rows
 * are inflated from about_to_me_item and recycled through a holder kept in the view's tag. Avatars
 * load asynchronously through the shared ImageLoader.
 */
package com.torbero.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbero.entity.UserNotice;
import com.torbero.entity.UserProfile;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.CircleImageView;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AboutToMeAdapter extends BaseAdapter{
	
	private Context context;
	private LayoutInflater inflater;
	private List<UserNotice> aboutList;
	
	public AboutToMeAdapter(Context context){		
		this.context = context;

		inflater = LayoutInflater.from(context);
	}
	/**
	 * Stores the caller's list reference rather than a copy, so later changes to that list appear
	 * on the next redraw.
	 */
	public void setData(List<UserNotice> about_list){
		this.aboutList = about_list;
		notifyDataSetChanged();
	}
	public List<UserNotice> getData(){
		return aboutList;
	}
	@Override
	public int getCount() {
		return aboutList == null?0:aboutList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return aboutList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AboutHolder viewHolder;

		// Only a fresh row is inflated and has its child lookups cached. A recycled row reuses the
		// holder stored in its tag, which saves the findViewById calls.
		if (convertView == null) {
			viewHolder = new AboutHolder();

			convertView = inflater.inflate(R.layout.about_to_me_item, null);
			
			viewHolder.avatar = (CircleImageView)convertView.findViewById(R.id.item_img);
			viewHolder.content = (TextView)convertView.findViewById(R.id.tv_content);
			viewHolder.time = (TextView)convertView.findViewById(R.id.tv_tiem);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AboutHolder) convertView.getTag();
		}
		UserNotice info = aboutList.get(position);
			
		viewHolder.content.setText(info.getContent());
		viewHolder.time.setText(info.getUpdate_time());
		// The avatar comes from the notice's sender profile, so every notice bound here needs a
		// from_user.
		UserProfile user = info.getFrom_user();
		
		ImageLoader.getInstance().displayImage(user.getHead_pic(),
				viewHolder.avatar);
		
		return convertView;
	}
	
	private final class AboutHolder{
		
		private CircleImageView avatar;
		
		private TextView content;
		private TextView time;
	}

}
