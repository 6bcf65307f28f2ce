/*
 * Reads the screen size and converts dp to pixels from the context's display metrics.
 */
package unnamed;

import android.content.Context;

/**
 * 屏幕尺寸与dp/px换算
 */
public class DisplayUtil {

	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds the result: 9dp at density 1.5 is 13.5, which gives 14.
		return (int) (dipValue * scale + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
