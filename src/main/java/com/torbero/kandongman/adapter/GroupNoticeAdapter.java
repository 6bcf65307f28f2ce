/*
 * Lists group notices with title, content, update time, creator nickname and an optional picture.
 * setData also takes a uid and a deputy flag, and the flag decides whether the top marker appears.
 * A row whose notice is null keeps whatever its recycled view last showed.
 */
package com.torbero.kandongman.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.torbero.entity.GroupNotice;
import com.torbero.entity.GroupNoticeUser;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.RoundCornerImageView;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 圈子消息列表adapter
 *
 */
public class GroupNoticeAdapter extends BaseAdapter {
	private Activity activity;
	private List<GroupNotice> notices;	
	private LayoutInflater inflater;
	private String currentUid;
	private boolean isDeputy;
	private GroupNoticeAdapter selfAdapter;
	
	public GroupNoticeAdapter(Activity context) {
		this.activity = context;
		inflater = LayoutInflater.from(context);
		selfAdapter = this;
	}

	/**
	 * 设置adapter的数据
	 * @param list 数据集
	 */
	public void setData(List<GroupNotice> list,String uid,boolean is_deputy){
    	// Stores the references as given; getData returns this same list, so changes made through
    	// it appear after the next notifyDataSetChanged.
    	notices = list;
    	currentUid = uid;
    	isDeputy = is_deputy;
    	notifyDataSetChanged();
	}
	
	public List<GroupNotice> getData(){
		return this.notices;
	}

	@Override
	public int getCount() {
		return notices == null ? 0 : notices.size();
	}

	@Override
	public Object getItem(int position) {
		return notices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoticeViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new NoticeViewHolder();
			convertView = inflater.inflate(R.layout.group_notice_layout, null);
			viewHolder.titleText =(TextView)convertView.findViewById(R.id.tv_title);
			viewHolder.nameText = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.timeText = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.contentText = (TextView) convertView
					.findViewById(R.id.tv_cotent);
			viewHolder.topEdit = (EditText) convertView
					.findViewById(R.id.group_top);
			viewHolder.picView = (RoundCornerImageView) convertView.findViewById(R.id.group_notice_image);
			viewHolder.picView.getLayoutParams();
			
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (NoticeViewHolder) convertView.getTag();
		}
		GroupNotice notice = notices.get(position);
		if (notice != null) {

			viewHolder.titleText.setText(notice.getTitle());
			viewHolder.contentText.setText(notice.getContent());
			viewHolder.timeText.setText(notice.getUpdate_time());
			// For deputies, is_top "1" shows the marker with "置顶", and "0" hides it while setting
			// its text to "取消". Any other value leaves the marker as the recycled view had it, and
			// non-deputies never see it.
			if(isDeputy){
				if("1".equals(notice.getIs_top())){
					viewHolder.topEdit.setVisibility(View.VISIBLE);
					viewHolder.topEdit.setText("置顶");
				}else if("0".equals(notice.getIs_top())){
					viewHolder.topEdit.setVisibility(View.INVISIBLE);
					viewHolder.topEdit.setText("取消");
				}
			}else{
				viewHolder.topEdit.setVisibility(View.INVISIBLE);
			}
				
			// getCreate_user must not return null, since its nickname is read directly.
			GroupNoticeUser create_user = notice.getCreate_user();
			viewHolder.nameText.setText(create_user.getNickname());
			String url_pic = notice.getPic();
			// A null or empty picture URL hides the image with GONE so it takes no space;
			// otherwise the image is shown and loaded.
			if(url_pic != null && !"".equals(url_pic)){
				viewHolder.picView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(url_pic, viewHolder.picView);
			}else{
				viewHolder.picView.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	private class NoticeViewHolder {

        private TextView titleText;
		private TextView nameText;
		private TextView timeText;
		private TextView contentText;
		private int code;
		private RoundCornerImageView picView;
		private EditText topEdit;
		
	}
	
	
}
