// Stand-in for the danmaku library (DanmakuFlameMaster, renamed into this package by the app's build):
// one danmaku item, with the fields the player sets.
package unnamed;

public class BaseDanmaku {
	public int type;
	public String text;
	public long time;
	public float textSize;
	public int textColor;
	public int borderColor;
	public int priority;
	public int flags;
	public float paintWidth;
}
