// Stand-in for the danmaku library (DanmakuFlameMaster, renamed into this package by the app's build):
// reads a stream into a DataSource.
package unnamed;

import java.io.InputStream;

public interface DanmakuLoader {
	void load(InputStream in) throws LoadException;

	DataSource<?> getDataSource();
}
