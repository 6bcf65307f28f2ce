/*
 * Wraps one inflated list row: get either inflates a new row and tags it with its holder, or
 * returns the holder already in a recycled row's tag. getView finds a child view by id once and
 * caches it in a SparseArray, and the setters use it to change text, images, visibility or
 * background, each returning the holder for chaining.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class CommonViewHolder {
	private final SparseArray<View> views;
	private int position;
	private View convertView;
	
	private CommonViewHolder(Context context, ViewGroup parent,int layoutId ,int position) {
		this.views = new SparseArray<View>();
		this.position = position;
		// Inflates against parent without attaching, so the parent's layout parameters apply while
		// the list adds the row itself.
		convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		convertView.setTag(this);
		
	}

	public static CommonViewHolder get(Context context, View convertView,
			ViewGroup parent,int layoutId, int position){
		
		if(convertView == null){
			// A reused holder keeps the position it was created with, so getPosition may not match
			// the row being bound now.
			return new CommonViewHolder(context, parent, layoutId, position);
		}else{
			return (CommonViewHolder)convertView.getTag();
		}
	}
	/**
	 * 通过viewId获取控件
	 */
	public <T extends View> T getView(int viewId){
		View view = views.get(viewId);
		if(view == null ){
			
			view = convertView.findViewById(viewId);
			views.put(viewId, view);
		
		}
		
		return (T)view;
	}
	
	public View getConvertView(){
		
		return convertView;
	}
	public CommonViewHolder setText(int viewId,String text){
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}
	
	public CommonViewHolder setImageResourceId(int viewId,int drawableId){
		ImageView view = getView(viewId);
		view.setImageResource(drawableId);
		return this;
	}
	
	public CommonViewHolder setImageBitmap(int viewId,Bitmap bm){
		ImageView view = getView(viewId);
		view.setImageBitmap(bm);
		return this;
	}
	//利用ImageLoader获取网络的图片的bitmap
	public CommonViewHolder setImageUri(int viewId,String uri){
		ImageView view = getView(viewId);
		// ImageLoader loads the image for the uri into the view asynchronously.
		ImageLoader.getInstance().displayImage(uri, view);
		return this;
	}
	public CommonViewHolder setVisiblility(int viewId,int visibility){
		View view = getView(viewId);
		view.setVisibility(visibility);
		
		return this;
	}
	//设置背景资源
	public CommonViewHolder setBackgroundResource(int viewId, int drawable) {

		View view = getView(viewId);
		view.setBackgroundResource(drawable);
		
		return this;
	}

	
	public int getPosition() {
		return this.position;
	}
}
