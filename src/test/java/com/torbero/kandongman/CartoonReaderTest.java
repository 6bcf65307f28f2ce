/*
 * Tests the comic detail screen, the portrait pager reader and the landscape list reader under
 * Robolectric, and AsyncImageLoader on its own. Reader tests first give the ConnectivityManager
 * shadow a connected Wi-Fi network and open comic 100000001. They wait with waitFor for server
 * data, then build each next activity from the intent the previous one started, so the extras
 * carry through unchanged. The helpers slide and tap feed raw MotionEvents to drive the page
 * slider and the control overlay. The loader tests write PNGs into sdcardRoot, or serve one from a
 * one-shot socket. They check three things: a retry after a failed load, which image a reused view
 * keeps, and that a network load closes its connection.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.VideoDetailActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import apiserver.StubApiServer;
import unnamed.AsyncImageLoader;
import unnamed.FileUtil;

/** A comic's page from the server: kept as a favourite comic, and read from its first episode in both readers. */
@RunWith(RobolectricTestRunner.class)
public class CartoonReaderTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	@Test
	public void comicIsKeptAsFavouriteAndReadInBothReaders() throws Exception {
		// The shadow's active NetworkInfo is set to connected TYPE_WIFI. The other reader tests
		// set the same state before building any activity.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)); // on Wi-Fi: no mobile-data prompt
		final CartoonDetailActivity detail = Robolectric.buildActivity(CartoonDetailActivity.class,
				new Intent().putExtra("cartoon_id", "100000001")).setup().get();
		// The title arrives asynchronously from the server, so the test waits for it before
		// reading any other field.
		assertTrue(waitFor(() -> "魔法学院物语".equals(((TextView) detail.findViewById(R.id.name)).getText().toString())));
		// The update time must render as a date and an hour:minute time.
		assertTrue(((TextView) detail.findViewById(R.id.time_update)).getText().toString().matches("最后更新：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		detail.findViewById(R.id.bt_fav).performClick(); // a favourite comic reopens as a comic
		MyFavActivity fav = Robolectric.buildActivity(MyFavActivity.class).setup().get();
		ListView favs = (ListView) fav.findViewById(R.id.fav_list);
		// Row 0 is bound with getView and clicked as item 0. The asserted cartoon_id shows the
		// favourite just added reopens as this comic.
		favs.performItemClick(favs.getAdapter().getView(0, null, favs), 0, 0);
		assertEquals("100000001", shadowOf(fav).getNextStartedActivity().getStringExtra("cartoon_id"));

		detail.findViewById(R.id.bt_play).performClick();
		Intent read = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImageReaderActivity.class.getName(), read.getComponent().getClassName());
		// The play button starts ImageReaderActivity on the first episode, whose id is 100001001.
		assertEquals("100001001", read.getStringExtra("episode_id"));

		// Building the reader from the started intent gives it exactly the extras the detail
		// screen put in.
		final ImageReaderActivity reader = Robolectric.buildActivity(ImageReaderActivity.class, read).setup().get();
		final ViewPager pager = (ViewPager) reader.findViewById(R.id.viewpager);
		// At least four pages must be in the pager's adapter before the current page view is
		// checked for a visible, loaded image.
		assertTrue(waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 4));
		assertTrue(waitFor(() -> {
			ImageView page = (ImageView) pager.findViewById(R.id.item_image);
			return page != null && page.getVisibility() == View.VISIBLE && page.getDrawable() != null;
		}));

		reader.findViewById(R.id.bt_screen_switch).performClick(); // the same page in the landscape reader
		Intent landscape = shadowOf(reader).getNextStartedActivity();
		// Switching orientation starts a separate ImageReaderActivity_landscape instead of
		// rotating the same activity.
		assertEquals(ImageReaderActivity_landscape.class.getName(), landscape.getComponent().getClassName());
		final ListView list = (ListView) Robolectric.buildActivity(ImageReaderActivity_landscape.class, landscape).setup().get()
				.findViewById(R.id.list_pages);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 4));
		list.setSelection(1); // a page down: the reader wants page 2, bound as on each layout of the list till its loader has it
		// getView(1, null, list) builds a fresh row for position 1 on each poll. Each call asks
		// for page 2 again until a drawable is set.
		assertTrue(waitFor(() -> ((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.item_image)).getDrawable() != null));
	}

	/**
	 * The qualifiers give a 360 by 640 dp screen, so both readers are laid out at phone size.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void readersFillAPhoneAndTheirSlidersMove() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final CartoonDetailActivity detail = Robolectric.buildActivity(CartoonDetailActivity.class,
				new Intent().putExtra("cartoon_id", "100000001")).setup().get();
		// A non-empty title shows the detail has loaded before play is pressed.
		assertTrue(waitFor(() -> ((TextView) detail.findViewById(R.id.name)).length() > 0));
		detail.findViewById(R.id.bt_play).performClick();
		ImageReaderActivity reader = Robolectric.buildActivity(ImageReaderActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		final ViewPager pager = (ViewPager) reader.findViewById(R.id.viewpager);
		assertTrue(waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 4));
		Phone.reaches(pager);
		View controls = reader.findViewById(R.id.layout_controller);
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the controls hide after 4 s
		assertFalse(controls.isShown());
		tap(reader.getWindow().getDecorView()); // a tap on the page brings them back
		assertTrue(controls.isShown());
		// The same slide runs on the portrait reader here and on the landscape reader below, each
		// with its own seek bar and page tip.
		slide(reader.findViewById(R.id.videoSeekBar), reader.findViewById(R.id.tip_progress_index));

		reader.findViewById(R.id.bt_screen_switch).performClick();
		ImageReaderActivity_landscape across = Robolectric.buildActivity(ImageReaderActivity_landscape.class,
				shadowOf(reader).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) across.findViewById(R.id.list_pages);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 4));
		Phone.reaches(list);
		// The landscape reader may open with its controls hidden. switchMenu is called only when
		// they are not shown, because the slide needs the seek bar on screen.
		if (!across.findViewById(R.id.layout_controller).isShown()) across.switchMenu();
		slide(across.findViewById(R.id.videoSeekBar), across.findViewById(R.id.tip_progress_index));
	}

	@Test
	public void aPageImageThatFailedToLoadLoadsWhenAskedAgain() throws Exception {
		File file = new File(DongManApplication.sdcardRoot, "retried_page.png"); // not written yet
		String path = file.getAbsolutePath();
		final ImageView page = new ImageView(RuntimeEnvironment.getApplication());
		page.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
		AsyncImageLoader loader = AsyncImageLoader.getInstance();
		loader.setVisibleImgs(new ArrayList<String>(Arrays.asList(path)));
		// The first load is asked for while no file exists at the path.
		loader.loadImgAsync(RuntimeEnvironment.getApplication(), page, path, 0L);
		Thread.sleep(500); // the load finds no file and gives up
		// The file is written only after the failed attempt. The second load can succeed only if
		// that failure was not remembered for this path.
		assertTrue(FileUtil.saveBitmapToLocal(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), file, Bitmap.CompressFormat.PNG));
		loader.loadImgAsync(RuntimeEnvironment.getApplication(), page, path, 0L); // as the reader asks on its next bind
		// The second load of the same path must end with a drawable on the view.
		assertTrue(waitFor(() -> page.getDrawable() != null));
	}

	@Test
	public void aPageViewReusedForAnotherPageKeepsThatPagesImage() throws Exception {
		// The two images are 40 and 80 pixels wide, so the final bitmap's width tells which page
		// the view ended on.
		File first = new File(DongManApplication.sdcardRoot, "reused_first.png"), second = new File(DongManApplication.sdcardRoot, "reused_second.png");
		assertTrue(FileUtil.saveBitmapToLocal(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), first, Bitmap.CompressFormat.PNG));
		assertTrue(FileUtil.saveBitmapToLocal(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888), second, Bitmap.CompressFormat.PNG));
		final ImageView page = new ImageView(RuntimeEnvironment.getApplication());
		page.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
		AsyncImageLoader loader = AsyncImageLoader.getInstance();
		loader.setVisibleImgs(new ArrayList<String>(Arrays.asList(first.getAbsolutePath(), second.getAbsolutePath())));
		loader.loadImgAsync(RuntimeEnvironment.getApplication(), page, first.getAbsolutePath(), 500L); // still loading when
		loader.loadImgAsync(RuntimeEnvironment.getApplication(), page, second.getAbsolutePath(), 0L); // the view is reused for the next page
		// The first drawable to appear may come from either load. The check that counts comes
		// after the slower load has also finished.
		assertTrue(waitFor(() -> page.getDrawable() != null));
		Thread.sleep(1000); // the first page's load has finished too
		// Idling runs any pending main-looper work, such as a late result of the first load,
		// before the width is read. A width of 80 means the second page's image stayed.
		ShadowLooper.idleMainLooper();
		assertEquals(80, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aPageImageFromTheNetworkReleasesItsConnection() throws Exception {
		// A 40 by 30 PNG is encoded in memory to serve as the response body.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// A ServerSocket on a free loopback port, with a backlog of 1, serves a single connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The load runs on its own thread because accept below blocks the test thread until
			// the loader connects.
			new Thread(() -> AsyncImageLoader.getInstance().loadImageFromUrl("http://127.0.0.1:" + server.getLocalPort() + "/page.png")).start();
			try (Socket page = server.accept()) {
				// The 5 s read timeout makes a loader that keeps its end open fail the test
				// instead of hanging it.
				page.setSoTimeout(5000);
				BufferedReader request = new BufferedReader(new InputStreamReader(page.getInputStream()));
				// Request lines are read and dropped up to the blank line that ends the headers.
				while (!request.readLine().isEmpty()) {
				}
				// Content-Length and Connection: close mark where the body ends. A later read here
				// sees end of stream only once the loader closes its socket.
				page.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size()
						+ "\r\nConnection: close\r\n\r\n").getBytes());
				png.writeTo(page.getOutputStream());
				assertEquals(-1, request.read()); // the loader has closed its end
			}
		}
	}

	@Test
	public void aReaderOpenedAgainShowsItsPagesAfresh() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The intent is built by hand with book and episode ids and names, and the same intent
		// opens the reader twice.
		Intent read = new Intent().putExtra("book_id", "100000001").putExtra("book_name", "魔法学院物语")
				.putExtra("episode_id", "100001001").putExtra("episode_name", "1");
		ActivityController<ImageReaderActivity_landscape> first = Robolectric.buildActivity(ImageReaderActivity_landscape.class, read).setup();
		final ListView list = (ListView) first.get().findViewById(R.id.list_pages);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 4));
		list.setSelection(1); // a page down, as in the first case
		assertTrue(waitFor(() -> pageTwo(list) != null));
		first.pause().stop().destroy(); // leaving the reader recycles its page images

		// The second reader opens after the first was destroyed. Page 2 must come back with a
		// bitmap that is not recycled, so an image released by the first reader is not shown
		// again.
		final ListView again = (ListView) Robolectric.buildActivity(ImageReaderActivity_landscape.class, read).setup().get()
				.findViewById(R.id.list_pages);
		assertTrue(waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() >= 4));
		again.setSelection(1);
		assertTrue(waitFor(() -> pageTwo(again) != null));
		assertFalse(pageTwo(again).getBitmap().isRecycled());
	}

	/** Page 2 of a landscape reader's list, bound as on a layout of the list. */
	private static BitmapDrawable pageTwo(ListView list) {
		// Passing null as the convert view asks the adapter for a row that is not reused from
		// another position, so each call binds page 2 afresh.
		return (BitmapDrawable) ((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.item_image)).getDrawable();
	}

	/** A finger drags the page slider from a quarter to three quarters; the tip names the page. */
	private static void slide(View slider, View tip) {
		Phone.reaches(slider);
		// All events share the down time t, with event times 50 ms apart, so the slider sees one
		// continuous gesture.
		long t = SystemClock.uptimeMillis();
		// The finger stays on the vertical middle while x goes to a quarter, three quarters, then
		// the full width. For a 400 px slider those points are 100, 300 and 400.
		float y = slider.getHeight() / 2f;
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth() / 4f, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth() * 3 / 4f, y, 0));
		// During the drag the tip is shown and reads as two numbers joined by a slash.
		assertTrue(tip.isShown() && ((TextView) tip).getText().toString().matches("\\d+/\\d+"));
		ShadowLooper.idleMainLooper(); // a frame: the tip is laid out
		// The move to the right edge takes the slider to its end before the tip is checked again
		// and the finger lifts.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
		Phone.reaches(tip); // the last page's tip
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
	}

	/** A finger taps the middle of the screen. */
	private static void tap(View screen) {
		long t = SystemClock.uptimeMillis();
		float x = screen.getWidth() / 2f, y = screen.getHeight() / 2f;
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling after the up lets work posted by the touch handling run before the caller checks
		// what is shown.
		ShadowLooper.idleMainLooper();
	}
}
