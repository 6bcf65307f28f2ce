// Stand-in for the danmaku library (DanmakuFlameMaster, renamed into this package by the app's build):
// only its Callback, through which a view reports that it is prepared and where its clock is.
package unnamed;

public class DrawHandler {
	public interface Callback {
		void prepared();

		void updateTimer(DanmakuTimer timer);
	}
}
