/*
 * Scrolls danmu text views right-to-left across a FrameLayout, driven by a handler that ticks
 * about every 30 ms. Items are built lazily on the first tick that sees a height and a non-empty
 * string list: at most maxItems, one per row. Each tick re-reads the view size and moves every
 * item left by its own speed. An item that passes the left edge takes the next string in
 * round-robin order and restarts at the right edge. start rewinds existing items, restart
 * re-randomizes them, stopped ends the loop, and paused freezes motion while ticks continue.
 */
package com.torbero.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Random;

import unnamed.ScreenUtils;
import com.torbero.kandongman.views.StrokeTextView;

/**
 * 
 * @ClassName: DanmuView 
 * @Description: 弹幕效果
 *  
 */
public class DanmuView extends FrameLayout {
	public boolean paused = false;  
	/**
	 * Checked on the next tick, which drops pending messages and schedules no more; start and
	 * restart clear it.
	 */
	public boolean stopped = false;
	private ArrayList<DanmuItem> items;
	
	private ArrayList<String> danmuStrings;
	
	/**
	 * Caps the item count. With rowCount 6, at most rows 0 to 3 get an item.
	 */
	private int maxItems = 4;
	private int viewWidth;
	private int viewHeight;
	
	/**
	 * Shared by all items, so wrapped items take strings in one common sequence.
	 */
	private int nextIndex;
	
	private int[] colors;
	
	private Random random;
	public int rowCount = 6;  //default 6 line danmu
	private int rowHeight; 
	public int topMargin;
	
	public DanmuView(Context context) {
		super(context);
		
		initView();
	}

	public DanmuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView();
	}

	public DanmuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView();
	}
	
	/**
	 * Replacing the list after the items exist does not change how many items there are; it only
	 * changes the texts picked later.
	 */
	public void setStrs(ArrayList<String> strs){  
		danmuStrings = strs;  
	}
	
	private void initView(){
		colors = new int[]{Color.parseColor("#f996d7"), Color.parseColor("#07b3f3"), Color.parseColor("#f3a807"), 
				Color.parseColor("#f2f2f2"), Color.parseColor("#30e835"), Color.parseColor("#4883f0"), Color.parseColor("#e7111b")};
		
		random = new Random(); 
	}
	
	public void start(){
		stopped = false;
		paused = false;
		
		hideAllItems();
		
		if(viewWidth > 0 && items != null){
			for(int i = 0; i < items.size(); i++){
				DanmuItem item = items.get(i);
				item.resetToStart();
			}
		}
		
		frameHandler.removeMessages(0);
		frameHandler.sendEmptyMessage(0);
	}
	public void setDanmuStrings(ArrayList<String> array){
		danmuStrings = array;
	}
	
	/**
	 * Gives each existing item a random string, row, color, size and speed, and places it at the
	 * right edge. If no tick has built the items yet, this neither creates them nor schedules a
	 * tick.
	 */
	public void restart(){   //弹幕初始化and 启动
		stopped = false;
		paused = false;
		
		hideAllItems();
		
		if(items != null){
			for(int i = 0; i < items.size(); i++){
				DanmuItem item = items.get(i);

				String str;
				if(danmuStrings != null && danmuStrings.size() > 0)
					str = danmuStrings.get(random.nextInt(danmuStrings.size()));
				else
					str = "";
				item.init(str, viewWidth, rowHeight * i + topMargin, colors[random.nextInt(colors.length)], randomFontSize(), randomSpeed());
			}
			
			frameHandler.removeMessages(0);
			frameHandler.sendEmptyMessage(0);
		}
	}
	public void hideAllItems(){
		if (items != null) {
			for(DanmuItem a : items)
				a.setText("");
		}
	}
	/**
	 * The caller must ensure danmuStrings is non-empty. rowHeight is computed only once, for
	 * example height 600 / 6 = 100, putting items at tops 0, 100, 200 and 300 plus topMargin; it
	 * does not change on later resizes.
	 */
	private void createItems(){
		items = new ArrayList<DanmuItem>();
		int size;
		if(danmuStrings.size() > maxItems)
			size = maxItems;
		else
			size = danmuStrings.size();

		if (rowHeight == 0)
			rowHeight = viewHeight/rowCount;//得到每一行的高度
		for(int i = 0; i < size; i++){
			DanmuItem item = new DanmuItem(getContext());
			item.init(danmuStrings.get(i), viewWidth, rowHeight*i + topMargin, colors[random.nextInt(colors.length)], randomFontSize(), randomSpeed());
			items.add(item);
			addView(item);
		}  //danmu size max 4
	}
	
	private int randomFontSize(){
		// nextInt(6) yields 0 to 5, so sizes range from 18 to 23 sp.
		return random.nextInt(6) + 18;
	}
	
	private int randomSpeed(){
		// Gives 3 to 6 dp, converted to pixels, of movement per tick.
		return ScreenUtils.dip2px(getContext(), random.nextInt(4) + 3);
	}
	
	/**
	 * Position is kept in the FrameLayout margins; fillColor and the outline fields are inherited
	 * from StrokeTextView.
	 */
	class DanmuItem extends StrokeTextView{
		
		private int speed;
		private int strokeColor = Color.parseColor("#323232");
		private int strokeWidth = ScreenUtils.dip2px(getContext(), 0.5f);

		public DanmuItem(Context context) {
			super(context);
		}
		
		public void init(String str, int x, int y, int textColor, int textSize, int speed){
			setText(str);
			setTextColor(textColor);
			fillColor = textColor;
			outlineColor = strokeColor;
			outlineWidth = strokeWidth;
			setTextSize(textSize);
			setSingleLine();
			
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = x;
			params.topMargin = y;
			
			this.speed = speed;
			
			setLayoutParams(params);
		}
		
		public void resetToStart(){  //回到右侧起点开始弹幕的滚动
			LayoutParams params = (LayoutParams) getLayoutParams();
			params.leftMargin = viewWidth;
			setLayoutParams(params);
		}

		public void update(){
			LayoutParams params = (LayoutParams) getLayoutParams();
			// Motion is done by shrinking leftMargin and reapplying the params, which triggers a
			// relayout each tick.
			params.leftMargin -= speed;
			params.gravity = Gravity.TOP|Gravity.LEFT;

			// Wraps once the item's right edge is past the left side. For example, with width 200,
			// it wraps when leftMargin drops below -200 and restarts at viewWidth.
			if(params.leftMargin < -getWidth()){
				nextIndex++;
				if(nextIndex >= danmuStrings.size())
					nextIndex = 0;
				
				setText(danmuStrings.get(nextIndex));
				setTextColor(colors[random.nextInt(colors.length)]);
				setTextSize(randomFontSize());
				speed = randomSpeed();
				
				params.leftMargin = viewWidth;
			}
			
			setLayoutParams(params);
		}
	}
	
	/**
	 * Created with no looper argument, so it runs on the thread that built the view. When the view
	 * is not ready, each tick still reschedules, polling until layout gives a height.
	 */
	private Handler frameHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(stopped){
				frameHandler.removeMessages(0);
			}else{
				viewWidth = getWidth();
				viewHeight = getHeight();
				if (viewHeight > 0 && !paused && danmuStrings != null && danmuStrings.size() > 0) {
					if(items == null){
						createItems();
					}
					try {
						for (DanmuItem item : items) {
							item.update();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				frameHandler.sendEmptyMessageDelayed(0, 30);
			}
		};
	};

}
