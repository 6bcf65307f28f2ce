/*
 * Shows app stores as grid cells, each with a name and an icon loaded by ImageLoader. setData
 * replaces the list and redraws the grid, and getData returns the very list the grid shows.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualelio.entity.AppStore;
import com.torbero.kandongman.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用市场网格：图标与名称
 */
public class StoreAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Starts as an empty list so getCount works before setData is ever called.
	 */
	private List<AppStore> stores = new ArrayList<AppStore>();

	public StoreAdapter(Activity activity) {
		this.activity = activity;
	}

	public void setData(List<AppStore> stores) {
		this.stores = stores;
		notifyDataSetChanged();
	}

	/**
	 * Callers get the live list, so any change they make to it shows only after
	 * notifyDataSetChanged.
	 */
	public List<AppStore> getData() {
		return stores;
	}

	@Override
	public int getCount() {
		return stores.size();
	}

	@Override
	public Object getItem(int position) {
		return stores.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent but without attaching gives the cell layout params from
			// the grid.
			convertView = activity.getLayoutInflater().inflate(R.layout.item_icon_name, parent, false);
		}
		AppStore store = stores.get(position);
		((TextView) convertView.findViewById(R.id.item_name)).setText(store.getName());
		ImageLoader.getInstance().displayImage(store.getIcon(), (ImageView) convertView.findViewById(R.id.item_img));
		return convertView;
	}
}
