/*
 * Shows gif_emotion_detail_pop as a full-width, content-height, focusable popup that animates with
 * the AnimTop style; it registers no click or touch listeners of its own.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.torbero.kandongman.R;

public class GifEmotionDetailPopup extends PopupWindow {

    private Context context;
    private LayoutInflater inflater;
    private View popupView;
    
    public GifEmotionDetailPopup(Context context) {

        super(context);
    	this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's own layout params are dropped and the window
        // size set below governs.
        popupView = inflater.inflate(R.layout.gif_emotion_detail_pop, null);
        
        setContentView(popupView);
        setWidth(LayoutParams.FILL_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimTop);
        ColorDrawable dw = new ColorDrawable(0xCCCCCC);
        setBackgroundDrawable(dw);
    }
}
