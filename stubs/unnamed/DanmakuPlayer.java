// Stand-in for the danmaku library (DanmakuFlameMaster, renamed into this package by the app's build):
// the danmaku view's interface.
package unnamed;

public interface DanmakuPlayer {
	void prepare(BaseDanmakuParser parser);

	void setCallback(DrawHandler.Callback callback);

	void start();

	void pause();

	void seekTo(Long ms);

	void show();

	void hide();

	void release();

	void showFPS(boolean show);

	void enableDanmakuDrawingCache(boolean enable);

	void addDanmaku(BaseDanmaku item);

	int getWidth();
}
