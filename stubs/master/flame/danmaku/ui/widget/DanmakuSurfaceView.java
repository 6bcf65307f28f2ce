// Stand-in for DanmakuFlameMaster's DanmakuSurfaceView: it keeps the items it is given, reports them
// prepared and runs their clock (DrawHandler.Callback.updateTimer every 100 ms while started).
// Drawing the items is the renderer's work and is not rebuilt: the surface shows nothing.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseDanmaku;
import unnamed.BaseDanmakuParser;
import unnamed.DanmakuPlayer;
import unnamed.DanmakuTimer;
import unnamed.DrawHandler;

public class DanmakuSurfaceView extends SurfaceView implements DanmakuPlayer {
	private DrawHandler.Callback callback;
	private DanmakuTimer timer = new DanmakuTimer();
	private final List<BaseDanmaku> items = new ArrayList<BaseDanmaku>();
	private boolean prepared;
	private boolean started;
	private long base;

	public DanmakuSurfaceView(Context context) {
		super(context);
	}

	public DanmakuSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<BaseDanmaku> getItems() {
		return items;
	}

	@Override
	public void prepare(BaseDanmakuParser parser) {
		items.clear();
		timer = new DanmakuTimer();
		parser.setTimer(timer);
		items.addAll(parser.getDanmakus().items);
		prepared = true;
		post(new Runnable() {
			@Override
			public void run() {
				if (prepared && callback != null) {
					callback.prepared();
				}
			}
		});
	}

	@Override
	public void setCallback(DrawHandler.Callback callback) {
		this.callback = callback;
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			timer.update(SystemClock.uptimeMillis() - base);
			if (callback != null) {
				callback.updateTimer(timer);
			}
			postDelayed(this, 100);
		}
	};

	@Override
	public void start() {
		if (!prepared || started) {
			return;
		}
		started = true;
		base = SystemClock.uptimeMillis() - timer.currentMillis;
		post(tick);
	}

	@Override
	public void pause() {
		started = false;
		removeCallbacks(tick);
	}

	@Override
	public void seekTo(Long ms) {
		timer.update(ms);
		base = SystemClock.uptimeMillis() - ms;
	}

	@Override
	public void show() {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		setVisibility(View.INVISIBLE);
	}

	@Override
	public void release() {
		pause();
		prepared = false;
		items.clear();
	}

	/**
	 * Empty here, so no frame rate is ever shown; DanmakuFlameMaster's view draws the FPS when
	 * this is true.
	 */
	@Override
	public void showFPS(boolean show) {
	}

	/**
	 * Empty here, so the flag is ignored, while DanmakuFlameMaster uses it to turn its drawing
	 * cache on or off.
	 */
	@Override
	public void enableDanmakuDrawingCache(boolean enable) {
	}

	@Override
	public void addDanmaku(BaseDanmaku item) {
		int i = items.size();
		while (i > 0 && items.get(i - 1).time > item.time) {
			i--;
		}
		items.add(i, item);
	}
}
