// Stand-in for the danmaku library (DanmakuFlameMaster, renamed into this package by the app's build):
// the loaded data that a parser reads.
package unnamed;

public interface DataSource<T> {
	T data();

	void release();
}
