/*
 * A FrameLayout that scrolls text items from right to left as bullet comments. A Handler loop
 * re-posts message 0 every 30 ms. On each tick where the view has height, is not paused and has
 * strings, it lazily creates up to maxItems DanmuItem children, one per row, and shifts each left
 * by its speed through its leftMargin. An item that has fully left the view takes the next string
 * and a new random color, size and speed, then re-enters at the right edge. start and restart
 * reset the items and restart the loop; setting stopped ends it at the next tick.
 */
package com.torbero.kandongman.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.torbero.kandongman.R;

import java.util.ArrayList;
import java.util.Random;

import unnamed.DisplayUtil;

//弹幕控件
public class DanmuView extends FrameLayout {
	
	public Context context;
	private ArrayList<String> danmuStrings;
	private ArrayList<DanmuItem> danmuItems;
	private Random random;
	private int viewWidth;
	private int viewHeight;
	private int[] colors;
	private int lineHeight;
	/**
	 * This index is shared by all items, so strings are handed out in the order items leave the
	 * screen, wrapping to 0 past the list end.
	 */
	private int currentIndex;

	public boolean paused=false;	//暂停弹幕
	public boolean stopped=false;  //停止弹幕
	
	public int maxItems=4; // 最大弹幕条数
	public int topOffset=10;
	public int rowCount=6;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the view.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Pending ticks are removed and none is re-posted, so only start or restart can resume
			// scrolling.
			if(stopped){
				handler.removeMessages(0);
				return;
			}
			
			viewWidth=getWidth();
			viewHeight=getHeight();
			//视图未初始化、已暂停或弹幕数据为空时不更新
			if(viewHeight>0&&!paused&&danmuStrings!=null&&danmuStrings.size()>0){
				if(danmuItems==null){
					createItems();
				}

				try {
					//更新弹幕
					for (DanmuItem item : danmuItems){
						item.update();
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}

			// The tick is re-posted even while paused, before layout or while empty. Scrolling
			// therefore resumes by itself when those conditions change.
			handler.sendEmptyMessageDelayed(0,30);
		}
	};
	public DanmuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	public DanmuView(Context context,AttributeSet attrs){
		super(context,attrs);
		initView();
	}
	public DanmuView(Context context){
		super(context);
		this.context = context;
		initView();
	}
	/**
	 * The list reference itself is stored, and items read it on every wrap, so later changes to
	 * that list affect the scrolling text.
	 */
	public void setStrs(ArrayList<String> strs){
		this.danmuStrings = strs;
	}
	private void initView() {
		//颜色集合
		colors=new int[]{
				Color.parseColor("#f996d7"),
				Color.parseColor("#07b3f3"),
				Color.parseColor("#f3a807"),
				Color.parseColor("#f2f2f2"),
				Color.parseColor("#30e835"),
				Color.parseColor("#4883f0"),
				Color.parseColor("#e7111b")
		};
		random=new Random();
	}


    //开始弹幕

	public void start(){
		stopped=false;
		paused=false;
		//隐藏所有现在的弹幕
		hideAllItems();
		//重置之前的弹幕
		if(viewWidth>0&&danmuItems!=null){
			for(int i=0;i<danmuItems.size();i++){
				DanmuItem item=danmuItems.get(i);
				item.resetToStart();
			}
		}
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
	}

    // 弹幕数据源

	public void setDanmuStrings(ArrayList<String> danmuStrings) {
		this.danmuStrings = danmuStrings;
	}

	public void restart(){
		stopped=false;
		paused=false;
		hideAllItems();

		// Until items have been created, restart neither resets anything nor starts the loop.
		if(danmuItems!=null){
			for(int i=0;i<danmuItems.size();i++){
				DanmuItem item=danmuItems.get(i);
				String str="";
				if(danmuStrings!=null&&danmuStrings.size()>0)
					str=danmuStrings.get(random.nextInt(danmuStrings.size()));
				// Item i stays in row i at lineHeight·i + topOffset. It gets an empty string when
				// there is no data.
				item.init(str,viewWidth, lineHeight *i+ topOffset,colors[random.nextInt(colors.length)],randomTextSize(),randomSpeed());
			}
			handler.removeMessages(0);
			handler.sendEmptyMessage(0);
		}
	}

	public void hideAllItems(){
		if(danmuItems!=null){
			for(DanmuItem item:danmuItems){
				item.setText("");
			}
		}
	}
	private void createItems() {
		danmuItems=new ArrayList<>();
		//最大数量
		int count=danmuStrings.size()>maxItems?maxItems:danmuStrings.size();
		// lineHeight is fixed the first time items are created and is not recomputed if the height
		// later changes.
		if(lineHeight==0)
			lineHeight=viewHeight/rowCount;
		for (int i=0;i<count;i++){
			DanmuItem item=new DanmuItem(getContext());
			item.init(danmuStrings.get(i),viewWidth, lineHeight *i+ topOffset,colors[random.nextInt(colors.length)],randomTextSize(),randomSpeed());
			danmuItems.add(item);
			addView(item);
		}
	}
	//随机文字大小:14-19
	private int randomTextSize(){
		// nextInt(6) yields 0 to 5, giving 14 to 19 in setTextSize's default sp units.
		return random.nextInt(6)+14;
	}
	//随机每次移动的距离:3-6dp
	private int randomSpeed(){
		// 3 to 6 dp, converted to pixels, is moved on every 30 ms tick.
		return DisplayUtil.dip2px(getContext(), random.nextInt(4) + 3);
	}
	//弹幕View
	class DanmuItem extends StrokeTextView{
		private int speed;//弹幕移动速度
		private int strokeColor=Color.parseColor("#323232"); //描边颜色
		private Drawable background=getContext().getResources().getDrawable(R.drawable.bg_item_danmu);
		private int strokeWidth= DisplayUtil.dip2px(getContext(),0.5f);
		public DanmuItem(Context context) {
			super(context);
		}

		/**
		 * 初始化
		 * */
		@SuppressLint("NewApi")
		public void init(String str,int startX,int startY,int color,int textSize,int speed){
			setText(str);
			setTextColor(color);
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
				setBackground(background);
			else
				setBackgroundDrawable(background);
			fillColor=color;
			outlineColor=strokeColor;
			outlineWidth=strokeWidth;
			setTextSize(textSize);
			setSingleLine();
			LayoutParams params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			params.leftMargin=startX;
			params.topMargin=startY;

			this.speed=speed;
			setLayoutParams(params);
		}
		/**
		 * 回到起点
		 * */
		public void resetToStart(){
			LayoutParams params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			// The item keeps its row and only moves back to the right edge.
			params.leftMargin=viewWidth;
			params.topMargin=((LayoutParams) getLayoutParams()).topMargin;
			setLayoutParams(params);
		}
		/**
		 * 更新位置
		 * */
		public void update(){
			LayoutParams params=(LayoutParams) getLayoutParams();
			params.leftMargin-=speed;
			params.gravity=Gravity.LEFT | Gravity.TOP;
			// The item has fully left the view once its left edge is further left than its own
			// width. Example: a 120px item wraps when leftMargin drops below −120.
			if(params.leftMargin<-getWidth()){
				currentIndex++;
				if(currentIndex>=danmuStrings.size())
					currentIndex=0;
				setText(danmuStrings.get(currentIndex));
				setTextColor(colors[random.nextInt(colors.length)]);
				setTextSize(randomTextSize());
				this.speed=randomSpeed();
				params.leftMargin=viewWidth;
			}
			setLayoutParams(params);
		}
	}
}
