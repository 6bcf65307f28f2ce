/*
 * Builds an action sheet with send, delete and cancel entries that animates with AnimBottom, and
 * routes all three entries to the caller's click listener. The flag chooses the text of the two
 * action entries, and a touch released above the pop_layout panel closes the sheet.
 */
package com.torbero.kandongman.views;

import android.app.Activity;
import android.content.Context;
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

public class OperatorPopup extends PopupWindow  {

    private View contentView;
    private TextView cancelView;
    private TextView sendCommentView;
    private TextView deleteCommentView;
    private int flag = 0;
    
	/**
	 * flag 0 labels the entries for comments, 1 labels them for a series list, and any other value
	 * leaves the text the layout defines.
	 */
	public OperatorPopup(Activity context,OnClickListener itemsOnClick,int flag) {
		
		 super(context);
		 this.flag = flag;
	        LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        contentView = inflater.inflate(R.layout.layout_operator, null);
	        sendCommentView = (TextView) contentView.findViewById(R.id.tv_layout_operator_sendcomment);
	        deleteCommentView = (TextView) contentView.findViewById(R.id.tv_layout_operator_deletecomment);
	        cancelView = (TextView) contentView.findViewById(R.id.tv_layout_operator_cancle);
	        
	        // Must follow the findViewById calls above, since setButtonLabels writes to the two
	        // fields they fill.
	        setButtonLabels(flag);
	        
	        cancelView.setOnClickListener(itemsOnClick);
	        sendCommentView.setOnClickListener(itemsOnClick);
	        deleteCommentView.setOnClickListener(itemsOnClick);
	        setContentView(contentView);

	        // 设置弹出窗体的宽
	        this.setWidth(LayoutParams.FILL_PARENT);
	        // 设置弹出窗体的高
	        this.setHeight(LayoutParams.WRAP_CONTENT);
	        // 设置弹出窗体可点击
	        this.setFocusable(true);
	        // 设置弹出窗体动画效果
	        this.setAnimationStyle(R.style.AnimBottom);
	        // 实例化一个ColorDrawable颜色为半透明
	        ColorDrawable dw = new ColorDrawable(0xB0000000);
	        // 设置弹出窗体的背景
	        this.setBackgroundDrawable(dw);
	        // contentView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
	        contentView.setOnTouchListener(new OnTouchListener() {

	            @Override
	            public boolean onTouch(View v, MotionEvent event) {

	                // A release at a y smaller than the panel's top edge dismisses; releases on or
	                // below the panel are consumed and ignored.
	                int height = contentView.findViewById(R.id.pop_layout)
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
	
	/**
	 * Only the text changes and the view ids stay the same, so the listener sees the same views
	 * whatever flag was used.
	 */
	private void setButtonLabels(int flag){
		switch (flag) {
		case 0:
			sendCommentView.setText("发送评论");
			deleteCommentView.setText("删除评论");
			break;
		case 1:
			sendCommentView.setText("编辑片单");
			deleteCommentView.setText("删除剧集");
			break;
		default:
			break;
		}
	}
	
	
}
