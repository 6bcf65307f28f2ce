/*
 * Turns a JSON array of danmaku entries, nested to any depth, into a Danmakus collection. parse
 * returns an empty collection when the data source is missing or is not a JSONArray. parseArray
 * recurses into inner arrays and skips entries that are not objects, have fewer than four fields
 * in c, or fail JSON or number parsing.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析接口返回的弹幕：[[{"c":"时间(秒),颜色,类型,字号","m":"内容"}, ...], ...]（外层也可以直接是对象数组）。
 */
public class DefaultDanmakuParser extends BaseDanmakuParser {

	@Override
	protected Danmakus parse() {
		Danmakus result = new Danmakus();
		if (mDataSource != null && mDataSource.data() instanceof JSONArray) {
			parseArray((JSONArray) mDataSource.data(), result);
		}
		return result;
	}

	private void parseArray(JSONArray array, Danmakus result) {
		for (int i = 0; i < array.length(); i++) {
			JSONArray inner = array.optJSONArray(i);
			if (inner != null) {
				parseArray(inner, result);
				continue;
			}
			JSONObject obj = array.optJSONObject(i);
			if (obj == null) {
				continue;
			}
			try {
				String[] c = obj.getString("c").split(",");
				if (c.length < 4) {
					continue;
				}
				BaseDanmaku item = DanmakuFactory.createDanmaku(Integer.parseInt(c[2].trim()), 0);
				// Seconds become milliseconds, e.g. 12.5 gives 12500; OR-ing 0xFF000000 makes the
				// color fully opaque.
				item.time = (long) (Float.parseFloat(c[0].trim()) * 1000);
				item.textColor = Integer.parseInt(c[1].trim()) | 0xFF000000;
				// A size of 25 at density 2.0 becomes 25 × 1.4 = 35.
				item.textSize = Float.parseFloat(c[3].trim()) * (mDisp.getDensity() - 0.6f);
				item.text = obj.getString("m");
				result.addItem(item);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
}
