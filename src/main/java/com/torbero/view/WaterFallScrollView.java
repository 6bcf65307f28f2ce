/*
 * Lays out item views in a fixed number of vertical columns inside a scroll view. Each new item
 * goes into the column with the lowest recorded height. Images are loaded for items near the
 * visible area and reset to a default drawable for items far from it. init must run before any
 * other method, because it finds the child with id container and adds the column layouts to it.
 * Each item must carry tags for its height, image view, image URL and loaded flag: addItem reads
 * the height, and loadImage reads the others.
 */
package com.torbero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torbero.kandongman.R;

import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.ScreenUtils;

public class WaterFallScrollView extends ScrollView {
    private int columnNum = 2;
    private int columnMargin;
    private int itemMargin;
    private LinearLayout[] columns;
    private LinearLayout container;
    private int[] columnHeights;
    private List<View> items = new ArrayList<View>();

    public WaterFallScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Margins are given in dp and converted to pixels. Each column gets zero width and weight 1,
     * so all columns share the width equally, plus a left margin; the last column also gets a
     * right margin, so n columns have n+1 gaps.
     */
    public void init(int columnNum, int columnMargin, int itemMargin) {
        this.columnNum = columnNum;
        this.itemMargin = ScreenUtils.dip2px(this.getContext(), itemMargin);
        this.columnMargin = ScreenUtils.dip2px(this.getContext(), columnMargin);
        container = (LinearLayout) this.findViewById(R.id.container);
        columns = new LinearLayout[this.columnNum];
        columnHeights = new int[this.columnNum];
        for (int i = 0; i < this.columnNum; i++) {
            LinearLayout layout = new LinearLayout(this.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.leftMargin = this.columnMargin;
            if (i == this.columnNum - 1)
                params.rightMargin = this.columnMargin;
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(params);
            columns[i] = layout;
            container.addView(layout);
        }
    }

    public int getItemWidth() {
        // Reads the first column's laid-out width, so the result is 0 until layout has run. All
        // columns have the same weight, so any column would give the same value.
        return columns[0].getWidth();
    }

    public void clearItems() {
        // Clears the views and resets the running heights together, so the next addItem starts
        // every column at zero.
        items.clear();
        for (int i = 0; i < columns.length; i++) {
            columns[i].removeAllViews();
            columnHeights[i] = 0;
        }
    }

    /**
     * Scans items in insertion order and returns the first whose bottom lies below the visible
     * top, measured as scrollY minus the container's top. Items are always added to the shortest
     * column, so insertion order roughly follows vertical position. Returns items.size() when no
     * item qualifies.
     */
    public int getFirstVisibleItem() {
        int index = 0;
        for (; index < items.size(); index++) {
            View item = items.get(index);
            int bottom = item.getBottom();
            if (bottom > this.getScrollY() - container.getTop()) {
                break;
            }
        }
        return index;
    }

    /**
     * Stops at the first item whose top lies more than one view height below the visible top, that
     * is, past the bottom edge. Example: scrollY 1000, container top 0, height 800, item top 1900
     * gives 1100 > 1000, so the scan stops there.
     */
    public int getLastVisibleItem() {
        int index = 0;
        for (; index < items.size(); index++) {
            View item = items.get(index);
            int top = item.getTop();
            if (top - this.getHeight() > this.getScrollY() - container.getTop()) {
                break;
            }
        }
        // An index of 0 with a non-empty list means the first item already starts below the
        // screen; the last index is returned in that case.
        if (index == 0 && items.size() > 0)
            index = items.size() - 1;
        return index;
    }

    /**
     * Clamps the range, then sorts every item into one of three bands. Example: range 20–30 loads
     * 20 to 30, leaves 10 to 19 and 31 to 40 as they are, and resets items below 10 or above 40.
     * With an empty list, last becomes -1 and nothing happens.
     */
    public void loadImage(int first, int last) {
        if (first < 0)
            first = 0;
        if (last > items.size() - 1)
            last = items.size() - 1;
        Log.i("test", "加载图片：" + first + "-" + last);
        int first_recycle = first - 10;
        int last_recycle = last + 10;
        for (int index = 0; index < items.size(); index++) {
            View item = items.get(index);
            ImageView imageView = (ImageView) item.getTag(R.id.imageView);
            // Each item needs a Boolean is_img_loaded tag, because unboxing a missing tag throws.
            boolean is_img_loaded = (Boolean) item.getTag(R.id.is_img_loaded);
            if (index >= first && index <= last) {
                if (imageView != null && !is_img_loaded) {
                    String url = (String) item.getTag(R.id.imgUrl);
                    ImageLoader.getInstance(getContext()).addTask(url, imageView);
                    // The item is marked loaded as soon as it is queued, not when the image
                    // arrives, so calling this again does not queue it twice.
                    item.setTag(R.id.is_img_loaded, true);
                }
            } else if (index < first_recycle || index > last_recycle) {
                if (imageView != null && is_img_loaded) {
                    imageView.setImageResource(R.drawable.item_default);
                    item.setTag(R.id.is_img_loaded, false);
                }
            }

        }
        // Asks the runtime for a collection after image references were reset; the runtime treats
        // it as a hint only.
        System.gc();
    }

    public void loadVisibleImage() {
        // Widens the visible range by 5 items on each side. loadImage clamps the ends, so a first
        // visible index of 2 becomes -3 and then 0.
        int first = this.getFirstVisibleItem() - 5;
        int last = this.getLastVisibleItem() + 5;
        loadImage(first, last);
    }

    public void addItem(View item) {
        // Each item gets a top margin, including the first item in every column. That margin is
        // not added to columnHeights.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = this.itemMargin;
        // The Integer itemHeight tag, not the measured height, is added to the column's running
        // total.
        int item_height = (Integer) item.getTag(R.id.itemHeight);
        LinearLayout column = getShortestColumn(item_height);
        column.addView(item, params);
        items.add(item);
    }

    /**
     * Picks the lowest running height and adds item_height to it in the same step. Ties go to the
     * lower index because only a strictly smaller height replaces the minimum. Example: heights
     * [300, 250, 250] with an item of 100 picks column 1, which becomes 350.
     */
    private LinearLayout getShortestColumn(int item_height) {
        int min_index = 0;
        int min_height = columnHeights[0];
        for (int i = 1; i < columns.length; i++) {
            int columnHeight = columnHeights[i];
            if (columnHeight < min_height) {
                min_height = columnHeight;
                min_index = i;
            }
        }
        columnHeights[min_index] += item_height;
        return columns[min_index];
    }
}
