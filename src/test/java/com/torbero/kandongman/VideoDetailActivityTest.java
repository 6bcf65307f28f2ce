/*
 * Drives VideoDetailActivity under Robolectric against the API server that the class starts once.
 * The first test waits for series "1" to load, then checks its episode buttons, its 详情/剧集 switch
 * and what can be reached at phone size. It taps favourite and reads the result back through a
 * freshly built MyFavActivity, then opens the sheet panel as a signed-in user. The second test
 * rates series "3" twice and checks that a rebuilt page shows the last rating. Both tests poll
 * with waitFor, because the page fills in only after background work posts back to the main
 * looper.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.MediaPlayerActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.torbero.entity.Cartoon;

/** The series page loads from the server, its favourite button puts it on the user's list, a changed rating replaces the first. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		// The first test's SocialTesting.signIn leaves a user in the static currentUser, so it is
		// cleared here to keep it from reaching other test classes run in the same JVM.
		DongManApplication.currentUser = null;
	}

	/**
	 * Polls done up to 600 times, each round sleeping 50 ms and then running the main looper's
	 * tasks due in that time, so it waits about 30 s at most. It returns true as soon as done
	 * holds, otherwise the result of one last check, so callers can assert the outcome.
	 */
	static boolean waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (done.call()) return true;
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		return done.call();
	}

	/**
	 * Counts Button views in the tree under v: a Button counts as 1 and its own children are not
	 * searched; any other ViewGroup sums its children, and any other view counts 0.
	 */
	static int countButtons(View v) {
		if (v instanceof Button) return 1;
		int n = 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += countButtons(((ViewGroup) v).getChildAt(i));
		return n;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void showsSeriesAndFavouriteReachesMyFav() throws Exception {
		final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
				new Intent().putExtra("id", "1")).setup().get();
		// The name is only set once the series answer has been bound, so this wait also guards
		// every step below that reads the loaded page.
		assertTrue(waitFor(() -> "星之旅人".equals(((TextView) detail.findViewById(R.id.video_name)).getText().toString())));
		// Six Button views under the grid, found by countButtons's recursive walk, whatever rows
		// or wrappers hold them.
		assertEquals(6, countButtons(detail.findViewById(R.id.episode_grid)));
		// at phone size the page opens at its top and scrolls to the cover, 播放, 下载, a source and an episode
		Phone.opensAtItsTop(detail);
		for (int id : new int[] { R.id.video_pic, R.id.bt_play, R.id.bt_download }) Phone.reaches(detail.findViewById(id));
		Phone.reaches(((ViewGroup) detail.findViewById(R.id.layout_froms)).getChildAt(0));
		Phone.reaches(find(detail.findViewById(R.id.episode_grid), Button.class));
		detail.findViewById(R.id.video_detail).performClick(); // 详情 shows the intro in place of the episodes
		Phone.reaches(detail.findViewById(R.id.district));
		assertFalse(detail.findViewById(R.id.episode_grid).isShown());
		detail.findViewById(R.id.video_juji).performClick();
		Phone.reaches(find(detail.findViewById(R.id.episode_grid), Button.class));
		assertFalse(detail.findViewById(R.id.district).isShown());

		// MyFavActivity's count is read straight after its setup with no wait, so the favourite
		// must already be stored by the time this click returns.
		detail.findViewById(R.id.layout_fav).performClick();

		MyFavActivity fav = Robolectric.buildActivity(MyFavActivity.class).setup().get();
		ListView list = (ListView) fav.findViewById(R.id.fav_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("星之旅人", ((Cartoon) list.getAdapter().getItem(0)).getName());

		// 加入片单 opens the sheet panel; its 创建新片单 row opens the sheet editor and closes it
		View panel = detail.findViewById(R.id.pop_select_sheet);
		assertFalse(panel.isShown());
		// From here on the static currentUser is user "4"; it stays set until stopServer clears it
		// after the class.
		SocialTesting.signIn("4", "雏田");
		detail.findViewById(R.id.layout_sheet).performClick();
		final ListView sheets = (ListView) detail.findViewById(R.id.sheet_list);
		// The sheet list has rows only after the signed-in user's sheets have come back, so the
		// panel's reachability is checked on a filled list.
		assertTrue(waitFor(() -> sheets.getAdapter().getCount() > 0));
		for (int id : new int[] { R.id.pop_layout_create, R.id.sheet_list, R.id.dismiss_pop }) Phone.reaches(detail.findViewById(id));
		detail.findViewById(R.id.pop_layout_create).performClick();
		// Drains every start queued on the page and keeps the last one, since earlier taps may
		// also have queued starts; if none was queued, create stays null and the next line fails
		// with a NullPointerException instead of an assertion.
		Intent next, create = null;
		while ((next = shadowOf(detail).getNextStartedActivity()) != null) create = next;
		assertEquals(EditSheetAcitivity.class.getName(), create.getComponent().getClassName());
		assertFalse(panel.isShown());
	}

	@Test
	public void changedRatingReplacesTheFirst() throws Exception {
		// One intent serves both pages, so the page rebuilt after the ratings reads the same
		// series id "3".
		Intent series = new Intent().putExtra("id", "3");
		final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, series).setup().get();
		final TextView score = (TextView) detail.findViewById(R.id.txt_score);
		assertTrue(waitFor(() -> score.getText().toString().endsWith("分")));
		// Each pair holds the popup button to tap and the value expected under key "3" in
		// preferences_score: first 8, then 10, which changes the earlier rating.
		for (final int[] rating : new int[][] { { R.id.score_eight, 8 }, { R.id.score_ten, 10 } }) { // the change is sent as 2
			score.performClick();
			shadowOf(detail.getApplication()).getLatestPopupWindow().getContentView().findViewById(rating[0]).performClick();
			// The value is stored only after the tap has been handled, so the next round's popup
			// opens on the page as it is after the first rating.
			assertTrue(waitFor(() -> detail.getSharedPreferences("preferences_score", Context.MODE_PRIVATE).getInt("3", 0) == rating[1]));
		}
		final TextView shown = (TextView) Robolectric.buildActivity(VideoDetailActivity.class, series).setup().get().findViewById(R.id.txt_score);
		// A new page shows "10.0分", the second rating, rather than the first rating of 8.
		assertTrue(waitFor(() -> "10.0分".equals(shown.getText().toString())));
	}
}
