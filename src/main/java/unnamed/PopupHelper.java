/*
 * Builds focusable popups with wrap-content height that close on an outside touch, shown either at
 * a point in the parent's window or dropped below an anchor at its width.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 弹出窗口：可点外部关闭
 */
public class PopupHelper {

	private static PopupWindow create(View contentView, int width) {
		PopupWindow popup = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A non-null background together with setOutsideTouchable lets an outside touch dismiss
		// the popup on older Android versions.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		return popup;
	}

	/** 在parent所在窗口的(x, y)处显示 */
	public static PopupWindow show(View contentView, View parent, int x, int y) {
		PopupWindow popup = create(contentView, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
		return popup;
	}

	/** 与parent同宽，显示在parent下方 */
	public static PopupWindow show(Context context, View contentView, View parent) {
		// Before layout the anchor's width is 0, so the popup then wraps its content instead.
		PopupWindow popup = create(contentView, parent.getWidth() > 0 ? parent.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.showAsDropDown(parent);
		return popup;
	}
}
