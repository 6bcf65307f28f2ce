/*
 * Lays out items in a staggered multi-column grid inside a scroll view, and loads or releases
 * their images by scroll position. init must run first: it builds equal-weight vertical columns
 * inside the child with id container and sizes the per-column height totals. addItem puts each
 * item in the column with the smallest tagged height total. The items list keeps insertion order,
 * which the visibility and image-loading methods use as their index space.
 */
package com.torbero.kandongman.views;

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

import unnamed.DisplayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class WaterFallScrollView extends ScrollView {
	private List<View> items;// 保存所有加到此ScrollView的子控件;
	private int columnCount = 2;// 总列数;
	private LinearLayout[] columns;// 每列的容器;
	/**
	 * Sum of the itemHeight tags placed in each column, not measured heights; item margins are not
	 * included.
	 */
	private int[] columnHeights;
	private LinearLayout container;
	private int columnMargin;
	private int itemMargin;

	public WaterFallScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		items = new ArrayList<View>();
	}

	/**
	 * 
	 * @param columnNum
	 *            总列数
	 * @param columnMargin
	 *            列与列之间的间隔
	 * @param itemMargin
	 *            子控件之间的间隔
	 */
	public void init(int columnNum, int columnMargin, int itemMargin) {

		this.columnCount = columnNum;
		// Both margins arrive in dp and are stored in pixels.
		this.itemMargin = DisplayUtil.dip2px(getContext(), itemMargin);
		this.columnMargin = DisplayUtil.dip2px(getContext(), columnMargin);

		// Looked up on this view, so the layout holding R.id.container must already be inflated as
		// a child when init runs.
		container = (LinearLayout) findViewById(R.id.container);
		columns = new LinearLayout[columnCount];
		columnHeights = new int[columnCount];

		for (int i = 0; i < columnCount; i++) {
			LinearLayout ll = new LinearLayout(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			params.leftMargin = this.columnMargin;
			
			// Every column gets a left margin and only the last also gets a right margin, so with
			// 2 columns and margin m the row has three gaps of m.
			if(i == columnCount - 1){
				params.rightMargin = this.columnMargin;
				
			}
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(params);
			columns[i] = ll;
			container.addView(ll);

		}

	}

	public int getItemWidth(){
		// Returns 0 until the columns have been laid out.
		return columns[0].getWidth();
	}

	/**
	 * 清空所有item
	 */
	public void clearItems() {
		items.clear();
		for (int i = 0; i < columns.length; i++) {
			columns[i].removeAllViews();
			columnHeights[i] = 0;
		}
	}

	/**
	 * 返回第一个（最上面）可见item
	 * 
	 * @return
	 */
	public int getFirstVisibleItem() {
		int i;
		for (i = 0; i < items.size(); i++) {
			View item = items.get(i);
			int bottom = item.getBottom();
			// getBottom is relative to the item's column; the first item in list order whose
			// bottom lies below the scrolled top is returned, or items.size() when there is none.
			if (bottom > getScrollY() - container.getTop()) {
				break;
			}
		}
		return i;
	}

	/**
	 * 返回最后一个（最下面）可见item
	 * 
	 * @return
	 */
	public int getLastVisibleItem() {
		int i;
		for (i = 0; i < items.size(); i++) {
			View item = items.get(i);
			int top = item.getTop();
			// Stops at the first item whose top lies past the viewport bottom, that is, past
			// scrollY minus the container top plus this view's height.
			if (top - getHeight() > getScrollY() - container.getTop()) {
				break;
			}
		}
		// A break at index 0 is widened to the last index; a loop with no break returns
		// items.size(), which loadImage clamps.
		if (i == 0 && items.size() > 0) {
			i = items.size() - 1;
		}
		return i;
	}

	/**
	 * 加载这些图
	 * 
	 * @param first
	 *            第一张图
	 * @param last
	 *            倒数最后一张图
	 */
	public void loadImage(int first, int last) {
		// Out-of-range bounds are clamped to the list; for example, first -3 becomes 0, and last
		// 40 with 30 items becomes 29.
		if (first < 0) {
			first = 0;
		}
		if (last > items.size() - 1) {
			last = items.size() - 1;
		}
		Log.i("test", "加载图片：" + first + "-" + last);
		// Items up to 10 positions outside the load range keep their images; those further out are
		// reset to item_default and marked unloaded, so a later call loads them again.
		int first_recycle = first - 10;
		int last_recycle = last + 10;
		for (int i = 0; i < items.size(); i++) {
			View item = items.get(i);
			ImageView imageView = (ImageView) item.getTag(R.id.imageView);
			// Every item needs a Boolean is_img_loaded tag, an ImageView imageView tag and a
			// String imgUrl tag; the cast to boolean unboxes, so the is_img_loaded tag has to be
			// present.
			boolean is_img_loaded = (boolean) item.getTag(R.id.is_img_loaded);
			if (i >= first && i <= last) {// 显示的imageview
				if (imageView != null && !is_img_loaded) {
					String url = (String) item.getTag(R.id.imgUrl);
					ImageLoader.getInstance().displayImage(url,imageView);
					item.setTag(R.id.is_img_loaded, true);
				}
			} else {// 不显示的imageView
				if (i >= first_recycle && i <= last_recycle) {

				} else {
					if (imageView != null && is_img_loaded) {
						imageView.setImageResource(R.drawable.item_default);
						item.setTag(R.id.is_img_loaded, false);
					}
				}

			}
		}

		System.gc();
	}

	/**
	 * 加载可见范围（前后各多5个）的图
	 */
	public void loadVisibleImage() {
		// Widens the visible range by 5 on each side, and loadImage clamps any negative or
		// past-end result; first visible 2 gives -3, which becomes 0.
		int first = getFirstVisibleItem() - 5;
		int last = getLastVisibleItem() + 5;
		loadImage(first, last);
	}

	/**
	 * 添加一个item；
	 * 
	 * @param item
	 */
	public void addItem(View item) {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.topMargin = itemMargin;
		// The itemHeight tag must hold an Integer height, which balances the columns before the
		// item has been measured.
		int item_height = (int) item.getTag(R.id.itemHeight);

		LinearLayout container = pickShortestColumn(item_height);
		container.addView(item, params);

		items.add(item);

	}

	/**
	 * 根据[实际]的高度，选择容器; 保存所有列的当前高度，选择高度相对较少的返回。
	 * 
	 * @param itemHeight
	 * @return
	 */
	private LinearLayout pickShortestColumn(int itemHeight) {
		// Ties go to the lowest index; with totals [300, 250], column 1 is chosen and its total
		// becomes 250 plus itemHeight.
		int minHeight = columnHeights[0];
		int minIndex = 0;
		for (int i = 1; i < columns.length; i++) {
			int h = columnHeights[i];
			if (h < minHeight) {
				minHeight = h;
				minIndex = i;
			}
		}

		columnHeights[minIndex] += itemHeight;
		return columns[minIndex];
	}

}
