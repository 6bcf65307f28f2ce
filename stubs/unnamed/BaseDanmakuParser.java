// Stand-in for the danmaku library (DanmakuFlameMaster, renamed into this package by the app's build):
// a parser turns its DataSource into Danmakus; the view gives it the clock and the display.
package unnamed;

import android.content.res.Resources;

public abstract class BaseDanmakuParser {
	public static class Displayer {
		public float getDensity() {
			return Resources.getSystem().getDisplayMetrics().density;
		}
	}

	protected DataSource<?> mDataSource;
	protected DanmakuTimer mTimer = new DanmakuTimer();
	protected Displayer mDisp = new Displayer();
	private Danmakus danmakus;

	public BaseDanmakuParser load(DataSource<?> source) {
		mDataSource = source;
		return this;
	}

	public BaseDanmakuParser setTimer(DanmakuTimer timer) {
		mTimer = timer;
		return this;
	}

	public DanmakuTimer getTimer() {
		return mTimer;
	}

	public Displayer getDisplayer() {
		return mDisp;
	}

	public Danmakus getDanmakus() {
		if (danmakus == null) {
			danmakus = parse();
			if (mDataSource != null) {
				mDataSource.release();
			}
		}
		return danmakus;
	}

	protected abstract Danmakus parse();
}
