/*
 * Builds a full-width popup from activity_album_photo_popwindow whose two option rows both report
 * to one click listener supplied by the caller. The constructor does all the setup, and a touch
 * released above the ll_parent_top panel dismisses the popup.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torbero.kandongman.R;

public class AlbumPhotoPopup extends PopupWindow{

	private View popupView;
	private LinearLayout shangchuanLayout;
	private LinearLayout createPhotoLayout;
	private LinearLayout listLayout;
	private Context context;
	private int height;
	private RelativeLayout parentLayout;
	private ImageView photoImage;
	
	
	
	
	/**
	 * itemsOnClick is shared by both option rows, so it receives the tapped row view and has to
	 * tell the rows apart itself; height is only stored.
	 */
	public AlbumPhotoPopup(Context context,OnClickListener itemsOnClick,int height) {
		
		super(context);
		 LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
		 popupView= inflater.inflate(R.layout.activity_album_photo_popwindow, null);
		 shangchuanLayout = (LinearLayout) popupView.findViewById(R.id.ll_shangchuan_photo);
		 createPhotoLayout = (LinearLayout) popupView.findViewById(R.id.ll_create_photo);
		 shangchuanLayout.setOnClickListener(itemsOnClick);
		 createPhotoLayout.setOnClickListener(itemsOnClick);
		 this.context = context;
		 this.height = height;
		 setContentView(popupView);

	        // 设置弹出窗体的宽
	        this.setWidth(LayoutParams.FILL_PARENT);
	        // 设置弹出窗体的高
	        this.setHeight(LayoutParams.WRAP_CONTENT);
	        // 设置弹出窗体可点击
	        this.setFocusable(true);
	        // 设置弹出窗体动画效果
	        this.setAnimationStyle(R.style.AnimTop);
	        // 实例化一个ColorDrawable作为背景
	        ColorDrawable dw = new ColorDrawable(0xCCCCCC);
	        // 设置弹出窗体的背景
	        this.setBackgroundDrawable(dw);
	        // popupView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
	        popupView.setOnTouchListener(new OnTouchListener() {

	            @Override
	            public boolean onTouch(View v, MotionEvent event) {

	                // getTop gives the panel's top edge within its parent, and event.getY is in
	                // popupView's coordinates; with the panel top at 400, a release at y=120
	                // dismisses and a release at y=500 does not.
	                int height = popupView.findViewById(R.id.ll_parent_top)
	                        .getTop();
	                int y = (int) event.getY();
	                if (event.getAction() == MotionEvent.ACTION_UP) {
	                    if (y < height) {
	                        dismiss();
	                    }
	                }
	                // Returning true consumes every event, ACTION_DOWN included, so this listener
	                // keeps receiving the gesture through to ACTION_UP.
	                return true;
	            }
	        });
		
		
	}
	/**
	 * Sets parentLayout's layout height to the argument plus 50 pixels, then requests a layout
	 * pass so the change takes effect; 300 gives 350.
	 */
	private void adjustHeight(int height){
		LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams) listLayout.getLayoutParams();
		parentLayout.getLayoutParams().height = height+50;
		parentLayout.requestLayout();
	}
	
	
	

	
	
	
}
