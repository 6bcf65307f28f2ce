/*
 * Shows recommended apps as list rows, each with the app's icon, title and intro. setData swaps
 * the whole backing list, and getView fills either a reused row or a newly inflated one.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualelio.entity.RecommendApp;
import com.torbero.kandongman.R;

import java.util.List;

/**
 * 推荐应用列表：图标、名称、介绍
 */
public class RecAppsAdapter extends ArrayAdapter<RecommendApp> {

	public RecAppsAdapter(Context context) {
		super(context, 0);
	}

	public void setData(List<RecommendApp> apps) {
		// Clearing first makes setData replace the shown apps rather than append to them.
		clear();
		addAll(apps);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row still carries the previous app's values, so every field below is set
			// on each call, not only after inflation.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_rec_app, null);
		}
		// An icon resource id of 0 falls back to the launcher icon.
		RecommendApp app = getItem(position);
		((ImageView) convertView.findViewById(R.id.item_icon)).setImageResource(app.getIcon_src() != 0 ? app.getIcon_src() : R.drawable.ic_launcher);
		((TextView) convertView.findViewById(R.id.item_name)).setText(app.getTitle());
		((TextView) convertView.findViewById(R.id.item_intro)).setText(app.getIntro());
		return convertView;
	}
}
