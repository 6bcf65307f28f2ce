/*
 * Shows a content-sized, transparent popup with three buttons and picks one of three layouts from
 * the type and is_top arguments. Every button tap goes to the caller's listener, and a touch
 * released above the rg_group panel dismisses the popup.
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbero.kandongman.R;

public class GroupEditPopup extends PopupWindow {

    private View popupView;
    private TextView firstButton;
    private TextView secondButton;
    private TextView thirdButton;
    private int type =0;
    private String isTop;
    
	public GroupEditPopup(Context context,OnClickListener itemsOnClick,int type,String is_top) {
		
		 super(context);
		 this.type = type;
		 this.isTop = is_top;
	        LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // type 1 wins regardless of is_top; otherwise is_top "1" picks the cancel layout and
	        // "0" picks the edit-notice layout. Each of these layouts must contain rb_btn1,
	        // rb_btn2, rb_btn3 and rg_group, because the same ids are looked up below whichever
	        // one was inflated.
	        if(type == 1){
	        	 popupView = inflater.inflate(R.layout.group_edit_photo_pop, null);
	        }else if("1".equals(is_top))
	        {
	        	 popupView = inflater.inflate(R.layout.group_notice_photo_canclepop, null);
	        }
	        else if("0".equals(is_top))
	        {
	        	 popupView = inflater.inflate(R.layout.group_notic_edit_pop, null);
	        }
	        firstButton = (TextView) popupView.findViewById(R.id.rb_btn1);
	        secondButton = (TextView) popupView.findViewById(R.id.rb_btn2);
	        thirdButton = (TextView) popupView.findViewById(R.id.rb_btn3);
	        firstButton.setOnClickListener(itemsOnClick);
	        secondButton.setOnClickListener(itemsOnClick);
	        thirdButton.setOnClickListener(itemsOnClick);
	        
	        
	        // Width is WRAP_CONTENT here, unlike the full-width popups, so the inflated panel's
	        // own content decides the window size.
	        setContentView(popupView);

	        // 设置弹出窗体的宽
	        this.setWidth(LayoutParams.WRAP_CONTENT);
	        // 设置弹出窗体的高
	        this.setHeight(LayoutParams.WRAP_CONTENT);
	        // 设置弹出窗体可点击
	        this.setFocusable(true);
	        // 实例化一个ColorDrawable颜色为透明
	        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
	        // 设置弹出窗体的背景
	        this.setBackgroundDrawable(dw);
	        // popupView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
	        popupView.setOnTouchListener(new OnTouchListener() {

	            @Override
	            public boolean onTouch(View v, MotionEvent event) {

	                // The panel's top within its parent is compared with the touch's y in
	                // popupView coordinates; only a release above the panel closes the popup, and
	                // touches on or below it are consumed without effect.
	                int height = popupView.findViewById(R.id.rg_group)
	                        .getTop();
	                int y = (int) event.getY();
	                if (event.getAction() == MotionEvent.ACTION_UP) {
	                    if (y < height) {
	                        dismiss();
	                    }
	                }
	                return true;
	            }
	        });

		
	}
	
	
	
}
