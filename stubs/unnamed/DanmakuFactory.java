// Stand-in for the danmaku library (DanmakuFlameMaster, renamed into this package by the app's build):
// makes an empty item of a type (1 = scrolling right to left, 4 bottom, 5 top, ...).
package unnamed;

public class DanmakuFactory {
	public static BaseDanmaku createDanmaku(int type, float viewportWidth) {
		BaseDanmaku item = new BaseDanmaku();
		item.type = type;
		item.paintWidth = viewportWidth;
		return item;
	}
}
