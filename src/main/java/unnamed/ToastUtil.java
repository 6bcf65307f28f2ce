package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast提示工具类
 */
public class ToastUtil {

	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	public static void showShortToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
