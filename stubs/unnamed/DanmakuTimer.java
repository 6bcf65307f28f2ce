// Stand-in for the danmaku library (DanmakuFlameMaster, renamed into this package by the app's build):
// the danmaku clock in milliseconds.
package unnamed;

public class DanmakuTimer {
	public long currentMillis;

	public long update(long curr) {
		long d = curr - currentMillis;
		currentMillis = curr;
		return d;
	}
}
