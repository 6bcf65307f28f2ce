// Stand-in for the danmaku library (DanmakuFlameMaster, renamed into this package by the app's build):
// the default loader reads the stream as JSON text (a JSONArray source).
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DanmakuLoaderFactory {
	public static final String TYPE_DEFAULT = "default";

	public static DanmakuLoader create(String type) {
		return new DanmakuLoader() {
			private DataSource<JSONArray> source;

			@Override
			public void load(InputStream in) throws LoadException {
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
					final JSONArray array = new JSONArray(out.toString("UTF-8"));
					source = new DataSource<JSONArray>() {
						@Override
						public JSONArray data() {
							return array;
						}

						@Override
						public void release() {
						}
					};
				} catch (IOException e) {
					throw new LoadException(e);
				} catch (JSONException e) {
					throw new LoadException(e);
				}
			}

			@Override
			public DataSource<?> getDataSource() {
				return source;
			}
		};
	}
}
