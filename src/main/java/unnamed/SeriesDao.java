/*
 * Adds no behaviour: a SeriesDao works exactly as a FavoriteStore built from the same context.
 */
package unnamed;

import android.content.Context;

/**
 * 收藏（t_collect）的另一个名字，即 FavoriteStore。
 */
public class SeriesDao extends FavoriteStore {

	public SeriesDao(Context context) {
		super(context);
	}
}
