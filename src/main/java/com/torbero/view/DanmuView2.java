/*
 * Draws danmu bullets on a transparent SurfaceView placed above other windows, using a background
 * thread. surfaceCreated starts the thread and surfaceDestroyed sets its running flag to false.
 * Each frame, about 30 ms apart, clears the canvas, draws the optional background scaled to the
 * view, and draws four bullets that move left to right. The bullets are built once, at
 * construction, from five built-in sample strings at fixed heights; strings set later only affect
 * which text a bullet picks when it wraps.
 */
package com.torbero.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Random;

import unnamed.ImageUtils;

/**
 * 
 * @ClassName: DanmuView2 
 * @Description: 弹幕效果
 *  
 */
public class DanmuView2 extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Static, so it pauses every instance. A paused thread keeps looping and sleeping without
	 * drawing.
	 */
	public static boolean paused = false;
	
	private SurfaceHolder surfaceHolder;
	private DrawThread drawThread;
	
	private ArrayList<Bullet> bullets;
	
	private ArrayList<String> danmuStrings;
	private Bitmap background;
	private Paint backgroundPaint;

	private int viewWidth;
	private int viewHeight;
	
	private int[] colors;
	
	private Random random;

	public DanmuView2(Context context) {
		super(context);
		
		initView();
	}

	public DanmuView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView();
	}

	public DanmuView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView();
	}
	
	public void setStrs(ArrayList<String> strs){
		danmuStrings = strs;
	}
	public void setDanmuBg(Bitmap bg){
		background = bg;
	}
	
	private void initView(){
		colors = new int[]{Color.parseColor("#f996d7"), Color.parseColor("#07b3f3"), Color.parseColor("#f3a807"), 
				Color.parseColor("#f2f2f2"), Color.parseColor("#30e835"), Color.parseColor("#4883f0"), Color.parseColor("#e7111b")};
		
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		setZOrderOnTop(true);  //设置Surface背景透明
		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);   
		
		// This thread is never started directly; start replaces any thread that is not alive with
		// a new one and starts that.
		drawThread = new DrawThread(surfaceHolder);
		
		random = new Random();

		danmuStrings = new ArrayList<String>();
		danmuStrings.add("这个是弹幕啊！1");
		danmuStrings.add("这个真的是弹幕啊！2");
		danmuStrings.add("这个真的真的是弹幕啊！3");
		danmuStrings.add("这个真的真的真的是弹幕啊！4");
		danmuStrings.add("这个真的真真的的真的是弹幕啊！5");

		setStrs(danmuStrings);   //初始化弹幕模板数据
		// Reads indices 1 to 4, so at least five strings must be in the list at this point.
		createBullets();
	}
	public void setDanmuStrings(ArrayList<String> array){
		danmuStrings = array;
	}
	
	private void createBullets(){
		bullets = new ArrayList<Bullet>();
		// Bullets start at x 0, with y of 100, 200, 400 and 600 px, text sizes 60, 40, 80 and 80,
		// and steps of 6, 4, 8 and 8 px per frame.
		bullets.add(new Bullet(danmuStrings.get(1), 0, 100, colors[random.nextInt(colors.length)], 60, 6));
		bullets.add(new Bullet(danmuStrings.get(2), 0, 200, colors[random.nextInt(colors.length)], 40, 4));
		bullets.add(new Bullet(danmuStrings.get(3), 0, 400, colors[random.nextInt(colors.length)], 80, 8));
		bullets.add(new Bullet(danmuStrings.get(4), 0, 600, colors[random.nextInt(colors.length)], 80, 8));
	}

	class Bullet{
		private Paint paint = new Paint();
		private String text;
		private int posX;
		private int posY;
		private int color;
		private int textSize;
		private int step;
		public Bullet(String str, int x, int y, int color, int textSize, int step){
			paint.setColor(color);
			paint.setTextSize(textSize);

			text = str;
			posX = x;
			posY = y;
			this.color = color;
			this.textSize = textSize;
			this.step = step;
		}
		
		/**
		 * Draws first and then advances. After passing the right edge, a bullet picks a random
		 * string, a size from 40 to 59, a step from 4 to 11, and moves down 0 to 99 px. It then
		 * restarts at minus its text width so it slides in from the left. For example, posY 560
		 * plus 70 gives 630; with a height of 600, posY resets to 100.
		 */
		public void draw(Canvas canvas){
			canvas.drawText(text, posX, posY, paint);
			
			posX += step;
			if(posX > viewWidth){
				text = danmuStrings.get(random.nextInt(danmuStrings.size()));
				textSize = random.nextInt(20) + 40;
				step = random.nextInt(8) + 4;
				posY += random.nextInt(100);
				if(posY > viewHeight)
					posY = 100;
				color = colors[random.nextInt(colors.length)];

				paint.setColor(color);
				paint.setTextSize(textSize);
				int str_length = (int) paint.measureText(text);//得到弹幕长度
				posX = -str_length;
			}
		}
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){

    }

	@Override
	public void surfaceCreated(SurfaceHolder holder){
		start();
    }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder){
		stop();
    }
	
	class DrawThread extends Thread{
		private SurfaceHolder holder;
		public boolean running;
		
		public DrawThread(SurfaceHolder holder){
			this.holder = holder;
			running = true;
		}
		
		public void run(){
			while (running){
				if(!paused){
					Canvas canvas = null;
					try {
						synchronized (holder){
							viewWidth = getWidth();
							viewHeight = getHeight();
							// Draws nothing until the view has a width.
							if(viewWidth > 0){
								canvas = holder.lockCanvas();
								Paint paint = new Paint();
								// The CLEAR mode wipes the transparent surface so earlier frames
								// do not leave trails.
								paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
								canvas.drawPaint(paint);  //清除canvas画布 之前画的内容
								paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
								if(background != null){
									if(backgroundPaint == null)
										backgroundPaint = new Paint();

									// Only the width is compared. The scaled bitmap replaces the
									// field, so it is rescaled only when the width changes.
									if(background.getWidth() != viewWidth)
										background = ImageUtils.zoomBitmap(background, viewWidth, viewHeight);

									canvas.drawBitmap(background, 0, 0, backgroundPaint);
								}
								
								for(Bullet item : bullets){
									item.draw(canvas);
								}
							}
						}
						// The canvas is posted only if lockCanvas actually returned one.
						if (canvas != null) {
							holder.unlockCanvasAndPost(canvas);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				try {
					// Sleeps even while paused, so a paused loop polls every 30 ms.
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Called from surfaceCreated. A thread that is not alive is replaced by a new one, since a
	 * finished thread cannot be started again.
	 */
	public void start(){
		// Setting running before the isAlive check lets a thread that was told to stop, but has
		// not exited yet, keep running instead of being replaced.
		drawThread.running = true;
		if(!drawThread.isAlive()){
			drawThread = new DrawThread(surfaceHolder);
			drawThread.start();
		}
	}
	
	public void stop(){
		// The thread ends after its current frame and sleep; nothing waits for it, so stop returns
		// while a frame may still be drawing.
		drawThread.running = false;
	}
}
