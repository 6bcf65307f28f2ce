// Stand-in for the danmaku library (DanmakuFlameMaster, renamed into this package by the app's build):
// the list of items a parser gives, kept in time order.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class Danmakus {
	public final List<BaseDanmaku> items = new ArrayList<BaseDanmaku>();

	public void addItem(BaseDanmaku item) {
		int i = items.size();
		while (i > 0 && items.get(i - 1).time > item.time) {
			i--;
		}
		items.add(i, item);
	}

	public int size() {
		return items.size();
	}
}
