package com.torbero.kandongman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
	}

	static boolean waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (done.call()) return true;
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		return done.call();
	}

	static int countButtons(View v) {
		if (v instanceof Button) return 1;
		int n = 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += countButtons(((ViewGroup) v).getChildAt(i));
		return n;
	}

	@Test
	public void showsSeriesAndFavouriteReachesMyFav() throws Exception {
		final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
				new Intent().putExtra("id", "1")).setup().get();
		assertTrue(waitFor(() -> "星之旅人".equals(((TextView) detail.findViewById(R.id.video_name)).getText().toString())));
		assertEquals(6, countButtons(detail.findViewById(R.id.episode_grid)));

		detail.findViewById(R.id.layout_fav).performClick();

		MyFavActivity fav = Robolectric.buildActivity(MyFavActivity.class).setup().get();
		ListView list = (ListView) fav.findViewById(R.id.fav_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("星之旅人", ((Cartoon) list.getAdapter().getItem(0)).getName());
	}

	@Test
	public void changedRatingReplacesTheFirst() throws Exception {
		Intent series = new Intent().putExtra("id", "3");
		final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, series).setup().get();
		final TextView score = (TextView) detail.findViewById(R.id.txt_score);
		assertTrue(waitFor(() -> score.getText().toString().endsWith("分")));
		for (final int[] rating : new int[][] { { R.id.score_eight, 8 }, { R.id.score_ten, 10 } }) { // the change is sent as 2
			score.performClick();
			shadowOf(detail.getApplication()).getLatestPopupWindow().getContentView().findViewById(rating[0]).performClick();
			assertTrue(waitFor(() -> detail.getSharedPreferences("preferences_score", 0).getInt("3", 0) == rating[1]));
		}
		final TextView shown = (TextView) Robolectric.buildActivity(VideoDetailActivity.class, series).setup().get().findViewById(R.id.txt_score);
		assertTrue(waitFor(() -> "10.0分".equals(shown.getText().toString())));
	}
}
