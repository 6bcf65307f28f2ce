/*
 * Binds a list of Cartoon series to search-result rows, one row per item. setData replaces the
 * list and refreshes the view, and a null list shows as empty. Each getView sets every field of a
 * reused or new row, so a recycled row keeps nothing from the series it showed before.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torbero.entity.Cartoon;
import com.torbero.kandongman.R;

import java.util.List;

/**
 * One row per series: cover, name, score and its progress. A comic (it has lastup) shows its last
 * chapter; an anime shows "全N集" when over, else "更至N集".
 */
public class SeriesListAdapter extends BaseAdapter {
	private List<Cartoon> series;
	private LayoutInflater inflater;

	public SeriesListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setData(List<Cartoon> list_series) {
		series = list_series;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return series == null ? 0 : series.size();
	}

	@Override
	public Object getItem(int position) {
		return series.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_search_animation, null);
		}
		Cartoon serie = series.get(position);
		((TextView) convertView.findViewById(R.id.item_name)).setText(serie.getName());
		((TextView) convertView.findViewById(R.id.item_score)).setText(serie.getScore() == null ? "" : serie.getScore() + "分");
		// The progress text is chosen in order: lastup when present, then the total when the
		// series is over, else the current count. For example, a series that is not over with
		// cur_num 12 gives 更至12集.
		TextView update = (TextView) convertView.findViewById(R.id.item_update);
		if (serie.getLastup() != null) {
			update.setText(serie.getLastup());
		} else if (serie.isOver()) {
			update.setText("全" + serie.getTotal_num() + "集");
		} else {
			update.setText("更至" + serie.getCur_num() + "集");
		}
		ImageView cover = (ImageView) convertView.findViewById(R.id.item_image);
		// The placeholder is set before the load starts, so a recycled row does not keep showing
		// the previous series' cover while the new one downloads.
		cover.setImageResource(R.drawable.item_default);
		ImageLoader.getInstance().displayImage(serie.getCover(), cover);
		return convertView;
	}
}
