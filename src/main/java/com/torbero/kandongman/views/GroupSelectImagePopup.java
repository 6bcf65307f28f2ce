/*
 * Shows a single remote image in a full-screen, transparent popup that closes on any touch. The
 * image URL is handed to the Universal Image Loader singleton, which fills the ImageView after the
 * popup is built.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.torbero.kandongman.R;

import com.nostra13.universalimageloader.core.ImageLoader;

public class GroupSelectImagePopup extends PopupWindow{

	
	private ImageView selectImage;
	private View rootView;
	
	
	
	public GroupSelectImagePopup(Context context,OnClickListener itemsOnClick,String imag_url) {
		super(context);
		 LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        rootView = inflater.inflate(R.layout.group_content_select_image, null);
	        selectImage = (ImageView) rootView.findViewById(R.id.group_select_image);
	        setContentView(rootView);

	        // 设置弹出窗体的宽
	        this.setWidth(LayoutParams.FILL_PARENT);
	        // 设置弹出窗体的高
	        this.setHeight(LayoutParams.FILL_PARENT);
	        // 设置弹出窗体可点击
	        this.setFocusable(true);
	        // 实例化一个ColorDrawable颜色为透明
	        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
	        // 设置弹出窗体的背景
	        this.setBackgroundDrawable(dw);
	        
	        // Dismisses on the first touch event of any kind, ACTION_DOWN included, and returns
	        // true so the event goes no further in this view.
	        rootView.setOnTouchListener(new OnTouchListener() {

	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	dismiss();
	                return true;
	            }
	        });
	        
	        // displayImage starts the load and returns at once; the ImageView is filled when the
	        // library delivers the bitmap, so the popup can show before its image does.
	        ImageLoader.getInstance().displayImage(imag_url, selectImage);
	}
}
