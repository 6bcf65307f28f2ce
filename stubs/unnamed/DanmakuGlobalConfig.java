// Stand-in for the danmaku library (DanmakuFlameMaster, renamed into this package by the app's build):
// the shared style settings (border style and its width).
package unnamed;

public class DanmakuGlobalConfig {
	public static final DanmakuGlobalConfig instance = new DanmakuGlobalConfig();
	public int danmakuStyle;
	public float styleValue;

	public DanmakuGlobalConfig setDanmakuStyle(int style, float value) {
		danmakuStyle = style;
		styleValue = value;
		return this;
	}
}
