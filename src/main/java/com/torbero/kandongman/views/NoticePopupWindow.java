/*
 * Shows a full-width pop-up holding a ViewPager of notice pages, a row of page-indicator dots and
 * an area above the notice body that closes the window when tapped. The constructor inflates the
 * layout, attaches the caller's adapter and sizes the pager to the given height. It builds dots
 * only when there are two or more page views and puts one shared click listener on every page
 * view. The page-change listener records the current page index. The click listener uses that
 * index to pick the matching entry in items, opens a detail screen chosen by the entry's type,
 * then dismisses.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torbero.chat.adapter.ChartNoticeAdapter;
import com.torbero.entity.GroupEntity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.group.AlbumDetailActivity;
import com.torbero.kandongman.group.GroupNoticeContextActivity;

import java.util.List;

/**
 * 群公告PopupWindow
 */
public class NoticePopupWindow extends PopupWindow {

    /**
     * createPoints adds one dot here for each page view.
     */
    private LinearLayout pointContainer;//底部焦点

    private LayoutInflater inflater;
    private View contentView;
    private Context context;
    private ViewPager viewPager;
    /**
     * Stays null when the caller passes a null or empty list, so createPoints and
     * setClickListeners then do nothing.
     */
    private List<View> views;
    private RelativeLayout popLayout;
    /**
     * Read by position using currentPage, so entries must line up one-to-one with the pager pages
     * and be GroupEntity objects.
     */
    private List<Object> items;
    private int popupHeight;
    private ImageView pointImage;//小圆点
    private LinearLayout layoutContainer;
    /**
     * Starts at 0, matching the first dot, which is drawn as selected.
     */
    private int currentPage = 0;
    private int defaultPage = 1;
    private ImageView [] pointImages;

    public NoticePopupWindow(Context context, List<View> views, ChartNoticeAdapter adapter, int popupHeight, List<Object> items) {
        super(context);
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.alert_popwindow_layout, null);
        viewPager = (ViewPager) contentView.findViewById(R.id.vp_content);
        pointContainer = (LinearLayout) contentView.findViewById(R.id.ll_point);
        popLayout = (RelativeLayout) contentView.findViewById(R.id.pop_layout);
        layoutContainer = (LinearLayout)contentView.findViewById(R.id.ll_layout);
        // Empty branch: a null or empty list simply leaves this.views null.
        if (views == null || views.size() == 0) {
        } else {
            this.views = views;
        }
        this.popupHeight = popupHeight;
        if (items != null)
            this.items = items;
        // The pager's pages come from the caller's adapter; the views list here is only used for
        // the dots and the click listeners.
        viewPager.setAdapter(adapter);
        this.setContentView(contentView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);

        this.setAnimationStyle(R.style.AnimTop);
        // The int has no alpha byte, so this colour is fully transparent.
        ColorDrawable dw = new ColorDrawable(0xcccccc);
        this.setBackgroundDrawable(dw);
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The top edge of pop_layout within contentView; a finger released above it counts
                // as a tap outside the notice body and dismisses the window.
                int height = contentView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Every touch on contentView is consumed, not only the ones that dismiss.
                return true;
            }
        });
        // With a single page no dots are made and pointImages stays null.
        if(views != null && views.size() > 1){//少于2页则不显示焦点
            createPoints();//创建底部焦点
        }
        viewPager.setOnPageChangeListener(new PointPageChangeListener());
        adjustLayout(popupHeight);
        setClickListeners();
    }

    /**
     * 创建底部小焦点
     */
    private void createPoints(){
        if(views != null){
            //点
            pointImages = new ImageView[views.size()];
            for(int i=0;i<views.size();i++){
                pointImage = new ImageView(context);
                // Each dot is 20x20 px with 5 px of side padding; only index 0 starts selected, to
                // match currentPage 0.
                pointImage.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
                pointImage.setPadding(5, 0, 5, 0);
                pointImages[i] = pointImage;
                if(i == 0){
                    pointImages[i].setImageDrawable(context.getResources().getDrawable(R.drawable.chat_notice_pointselected));
                }else {
                    pointImages[i].setImageDrawable(context.getResources().getDrawable(R.drawable.chat_notice_point));
                }
                pointContainer.addView(pointImages[i]);
            }
        }
    }

    /**
     * Gives the pager exactly the requested height and pop_layout 50 px more, e.g. 300 gives a 300
     * px pager inside a 350 px container, leaving room for the dot row.
     */
    private void adjustLayout(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutContainer.getLayoutParams();

        popLayout.getLayoutParams().height = height + 50;
        popLayout.requestLayout();

        viewPager.getLayoutParams().height = height;
        viewPager.requestLayout();
    }

    /**
     * 绑定监听
     */
    private void setClickListeners() {
        if (views == null) {
            return;
        }
        // One listener serves all pages; it ignores which view was clicked and relies on
        // currentPage instead.
        NoticeClickListener clickListener = new NoticeClickListener();
        for (int i = 0; i < views.size(); i++) {
            views.get(i).setOnClickListener(clickListener);
        }
    }

    class NoticeClickListener implements View.OnClickListener {
        private Intent intent;

        @Override
        public void onClick(View v) {
            if (items == null || items.size() == 0) {
                return;
            }
            GroupEntity objGroup = (GroupEntity) items.get(currentPage);
            if (objGroup != null) {
                int type = objGroup.getType();
                // Type 1 opens GroupNoticeContextActivity with tag 1 and the id; type 2 opens
                // AlbumDetailActivity with album_id; any other type does nothing and the window
                // stays open.
                if (type == 1) {
                    intent = new Intent();
                    intent.setClass(context, GroupNoticeContextActivity.class);
                    intent.putExtra("tag", 1);
                    intent.putExtra("id", objGroup.getId());
                    context.startActivity(intent);
                    dismiss();
                } else if (type == 2) {
                    intent = new Intent();
                    intent.setClass(context, AlbumDetailActivity.class);
                    intent.putExtra("album_id", objGroup.getId());
                    context.startActivity(intent);
                    dismiss();
                }
            }
        }
    }

    class PointPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Saved for NoticeClickListener, which maps it to an entry in items.
            currentPage = position;
            //循环图片
            for(int i2=0;i2<pointImages.length;i2++){
                // Every dot is first set to selected, then each one except position is reset, so
                // exactly the dot at position ends up highlighted.
                pointImages[i2].setImageDrawable(context.getResources().getDrawable(R.drawable.chat_notice_pointselected));
                if(position != i2){
                    pointImages[i2].setImageDrawable(context.getResources().getDrawable(R.drawable.chat_notice_point));
                }
            }
        }
    }
 	
}
