/*
 * Caches a row's child views by id. getViewHolder returns the holder already set as the view's
 * tag, or creates one and tags the view with it. getView then looks each id up with findViewById
 * once.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * 通用的列表行 ViewHolder：挂在行视图的 tag 上，按 id 缓存 findViewById 的结果。
 */
public class ViewHolder {

	private final SparseArray<View> views = new SparseArray<View>();
	private final View convertView;

	private ViewHolder(View convertView) {
		this.convertView = convertView;
		convertView.setTag(this);
	}

	public static ViewHolder getViewHolder(View convertView) {
		Object tag = convertView.getTag();
		// Any other kind of tag on the view is replaced by the new holder.
		if (tag instanceof ViewHolder) {
			return (ViewHolder) tag;
		}
		return new ViewHolder(convertView);
	}

	public View getView(int id) {
		View v = views.get(id);
		if (v == null) {
			v = convertView.findViewById(id);
			views.put(id, v);
		}
		return v;
	}

	public TextView getTextView(int id) {
		return (TextView) getView(id);
	}
}
