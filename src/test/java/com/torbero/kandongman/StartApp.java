package com.torbero.kandongman;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.StubApiServer;

/**
 * Starts the program under Robolectric: the stand-in API server, then the launcher screen the way Android starts it
 * (the application class first), following the screens it opens to MainActivity and its three tabs. Prints each
 * screen's visible texts and writes a screenshot to target/start-N-NAME.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(StartApp.Runner.class)
public class StartApp {
	private int shot, toasts;

	@Test
	public void start() throws Exception {
		StubApiServer.start();
		System.out.println("== stand-in API server on port 80; application " + RuntimeEnvironment.getApplication().getClass().getName());
		try {
			MainActivity main = toMain(this);
			ViewPager pager = main.getViewPager();
			for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
				pager.setCurrentItem(tab, false);
				show(main, "tab " + tab + " " + pager.getAdapter().getPageTitle(tab));
				Activity opened = next(main, 2);
				if (opened != null) show(opened, null);
			}
		} finally {
			StubApiServer.stop();
		}
	}

	/** Launcher → (intro on a first run: paged to its last image, its button pressed) → MainActivity. */
	static MainActivity toMain(StartApp printer) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(app, launcher.activityInfo.name);
		Activity a = start(launch);
		while (!(a instanceof MainActivity)) {
			if (printer != null) printer.show(a, null);
			if (a instanceof WelcomeIntroActivity) {
				ViewPager intro = (ViewPager) a.findViewById(R.id.viewpager);
				for (int page = 1; page < intro.getAdapter().getCount(); page++) {
					intro.setCurrentItem(page);
					idle(2);
				}
				a.findViewById(R.id.bt_exit).performClick();
			}
			a = next(a, 20);
			if (a == null) throw new AssertionError("no screen followed");
		}
		return (MainActivity) a;
	}

	static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The screen the given one starts within the given seconds, started as Android would, or null. */
	static Activity next(Activity from, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null) return start(intent);
			idle(1);
		}
		return null;
	}

	/** Lets the main looper and the background tasks run for n tenths of a second. */
	static void idle(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** Texts of the shown TextViews under v, only the current page of each ViewPager. */
	static List<String> texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = ((ViewGroup) v).getChildAt(i);
				if (!(v instanceof ViewPager) || c.getLeft() == v.getScrollX()) texts(c, out);
			}
		return out;
	}

	/** The texts of the screen once they stop changing (its data has arrived), at most 15 s. */
	static List<String> settled(Activity a) throws Exception {
		List<String> last = null;
		for (int same = 0, i = 0; same < 20 && i < 150; i++) {
			idle(1);
			List<String> now = texts(a.getWindow().getDecorView(), new ArrayList<String>());
			same = now.equals(last) ? same + 1 : 0;
			last = now;
		}
		return last;
	}

	void show(Activity a, String name) throws Exception {
		List<String> texts = settled(a);
		System.out.println("== " + a.getClass().getSimpleName() + (name == null ? "" : " " + name));
		for (String t : texts) System.out.println("  " + t.replace('\n', ' '));
		if (toasts < (toasts = ShadowToast.shownToastCount())) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		View root = a.getWindow().getDecorView();
		if (!ShadowView.useRealGraphics() || root.getWidth() == 0) {
			System.out.println("  (no screenshot: Robolectric has no native graphics on this machine)");
			return;
		}
		try {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target", "start-" + (++shot) + "-" + a.getClass().getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("  screenshot: " + png);
		} catch (Throwable e) {
			System.out.println("  (no screenshot: " + e + ")");
		}
	}

	/** Robolectric, with native graphics (for the screenshots) where its native library for this machine is at hand. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> c) throws InitializationError {
			super(graphics(c));
		}

		static Class<?> graphics(Class<?> c) {
			String os = System.getProperty("os.name").toLowerCase(), arch = System.getProperty("os.arch").replace("amd64", "x86_64");
			os = os.startsWith("mac") ? "mac" : os.startsWith("windows") ? "windows" : "linux";
			if (c.getClassLoader().getResource("native/" + os + "/" + arch + "/") != null)
				System.setProperty("robolectric.graphicsMode", "NATIVE");
			return c;
		}

		@Override
		public void run(RunNotifier notifier) {
			super.run(notifier);
			System.clearProperty("robolectric.graphicsMode");
		}
	}
}
