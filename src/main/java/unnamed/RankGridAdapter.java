/*
 * Fills a grid with cartoon entries from an ArrayAdapter list, reusing recycled cell views. The
 * badges array supplies the rank marks: position i shows badges[i] while i is below its length, so
 * three icons mark the first three cells.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torbero.entity.Cartoon;
import com.torbero.kandongman.R;

import java.util.List;

/**
 * 排行榜网格：封面、名称、评分、集数；前三格带上该榜的名次标志
 */
public class RankGridAdapter extends ArrayAdapter<Cartoon> {
	private int[] badges;

	public RankGridAdapter(Activity activity, List<Cartoon> series, int[] badges) {
		super(activity, 0, series);
		this.badges = badges;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with no parent, so the item layout's own root layout params are not
			// applied.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_rank_grid, null);
		}
		Cartoon item = getItem(position);
		ImageView badge = (ImageView) convertView.findViewById(R.id.item_flag);
		// Visibility is set on every bind because a recycled cell may still show a badge from an
		// earlier top position, e.g. a cell reused for position 5 after 0.
		badge.setVisibility(position < badges.length ? View.VISIBLE : View.GONE);
		if (position < badges.length) {
			badge.setImageResource(badges[position]);
		}
		((TextView) convertView.findViewById(R.id.item_name)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.item_score)).setText(item.getScore() + "分");
		((TextView) convertView.findViewById(R.id.item_update)).setText("至" + item.getCur_num() + "集");
		// ImageLoader loads the cover asynchronously into the cell's image view.
		ImageLoader.getInstance().displayImage(item.getCover(), (ImageView) convertView.findViewById(R.id.item_image));
		return convertView;
	}
}
