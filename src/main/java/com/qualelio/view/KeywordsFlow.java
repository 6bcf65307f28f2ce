/*
 * Lays out queued keywords as TextViews in a FrameLayout. feedKeyword appends to the queue and
 * rubKeywords empties it. go2Show replaces all child views with one TextView per queued word. Each
 * word gets its own row, a random horizontal alignment, a random size and a cycling color, and
 * fades in while scaling to full size. Every TextView shares the single click listener, which
 * receives that TextView as its View.
 */
package com.qualelio.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 随机关键字：feedKeyword 把词排进队列，go2Show 把队列里的词以 TextView 随机摆放出来
 * （1 由大到小飞入，2 由小到大弹出），rubKeywords 清空队列。点击某个词时回调
 * setOnItemClickListener 设置的监听，传入的 View 即该词的 TextView。
 */
public class KeywordsFlow extends FrameLayout {
	public static final int ANIMATION_IN = 1;
	/**
	 * Any type other than ANIMATION_IN, including this one, makes words grow from scale 0.
	 */
	public static final int ANIMATION_OUT = 2;
	private static final int[] COLORS = { Color.rgb(0xE9, 0x1E, 0x63), Color.rgb(0x21, 0x96, 0xF3),
			Color.rgb(0x4C, 0xAF, 0x50), Color.rgb(0xFF, 0x98, 0x00), Color.rgb(0x9C, 0x27, 0xB0) };
	private final List<String> keywords = new ArrayList<String>();
	private final Random random = new Random();
	private View.OnClickListener itemClickListener;

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
	}

	public void feedKeyword(String keyword) {
		keywords.add(keyword);
	}

	public void rubKeywords() {
		keywords.clear();
	}

	public void go2Show(int animType) {
		// The queue is not cleared here, so calling go2Show again shows the same words in new
		// positions.
		removeAllViews();
		// Converts a 40dp row into pixels, for example 120 px at density 3. The padding is derived
		// from the same value.
		int rowHeight = (int) (40 * getResources().getDisplayMetrics().density);
		int[] gravities = { Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT };
		for (int i = 0; i < keywords.size(); i++) {
			TextView text = new TextView(getContext());
			text.setText(keywords.get(i));
			// Gives a text size of 14 to 21 sp.
			text.setTextSize(14 + random.nextInt(8));
			// The colors cycle by index, so the sixth word reuses the first color.
			text.setTextColor(COLORS[i % COLORS.length]);
			text.setPadding(rowHeight / 3, rowHeight / 6, rowHeight / 3, rowHeight / 6);
			text.setOnClickListener(itemClickListener);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.TOP | gravities[random.nextInt(gravities.length)]);
			// Word i sits i rows below the top, so each word has its own row.
			params.topMargin = i * rowHeight;
			// A start scale of 2 shrinks the word into place; a start scale of 0 grows it.
			float from = animType == ANIMATION_IN ? 2f : 0f;
			AnimationSet animation = new AnimationSet(true);
			animation.addAnimation(new AlphaAnimation(0f, 1f));
			animation.addAnimation(new ScaleAnimation(from, 1f, from, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
			animation.setDuration(600);
			addView(text, params);
			text.startAnimation(animation);
		}
	}
}
