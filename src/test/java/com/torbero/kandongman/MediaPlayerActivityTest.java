/*
 * Robolectric tests follow the playback path against StubApiServer, polling with
 * VideoDetailActivityTest.waitFor. The first test clicks the first episode Button on
 * VideoDetailActivity, picks the MediaPlayerActivity Intent among those started and builds the
 * player from it. It then checks the source path, the lock controls and three panels. Last, it
 * destroys the player and expects MyHistoryActivity to list exactly one entry. The second test
 * starts the player with unresolvable ids and follows a suggested series back to a detail page.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.VideoDetailActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import apiserver.StubApiServer;

import com.torbero.entity.PlayHistory;

/** An episode picked on the series page plays the server's source; leaving the player leaves a history entry. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	/**
	 * Depth-first search returning the first view that is an instance of the given class, checking
	 * a view before its children; returns null if none is found. It is used where the test has no
	 * id for the view.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		return null;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void playsEpisodeAndKeepsHistory() throws Exception {
		final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
				new Intent().putExtra("id", "1")).setup().get();
		assertTrue(waitFor(() -> find(detail.findViewById(R.id.episode_grid), Button.class) != null));
		find(detail.findViewById(R.id.episode_grid), Button.class).performClick();
		// Idling the main looper two seconds runs delayed work from the click, so its started
		// activities are recorded before the loop drains them.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent play = null;
		// The detail may start several activities; the loop drains them all and keeps the last
		// MediaPlayerActivity Intent.
		for (Intent i; (i = shadowOf(detail).getNextStartedActivity()) != null; )
			if (MediaPlayerActivity.class.getName().equals(i.getComponent().getClassName())) play = i;
		assertNotNull(play);

		ActivityController<MediaPlayerActivity> player = Robolectric.buildActivity(MediaPlayerActivity.class, play).setup();
		final VideoView video = find(player.get().getWindow().getDecorView(), VideoView.class);
		// The video path is set asynchronously once the source is resolved.
		assertTrue(waitFor(() -> shadowOf(video).getVideoPath() != null));
		assertEquals("http://cdn.comicsite.example/video/1/seg0.ts", shadowOf(video).getVideoPath());
		// unlock shows only while locked; lock, unlock and lock again
		MediaPlayerActivity p = player.get();
		// Two rounds, each checking that bt_unlock is hidden before locking, so it must hide again
		// after every unlock.
		for (int i = 0; i < 2; i++) {
			assertFalse(p.findViewById(R.id.bt_unlock).isShown());
			Phone.reaches(p.findViewById(R.id.bt_lock));
			p.findViewById(R.id.bt_lock).performClick();
			assertFalse(p.findViewById(R.id.bt_lock).isShown());
			Phone.reaches(p.findViewById(R.id.bt_unlock));
			p.findViewById(R.id.bt_unlock).performClick();
		}
		// 画面, 清晰度 and 选集 each open their panel with its size
		int[][] opens = { { R.id.text_screen_size, R.id.screen_size_lists }, { R.id.text_video_clear, R.id.select_clear_lists },
				{ R.id.bt_choice, R.id.episode_lists } };
		for (int[] o : opens) {
			player.get().findViewById(o[0]).performClick();
			// Idling one second lets the panel's delayed work run before it is checked.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Phone.reaches(player.get().findViewById(o[1]));
		}
		// Tearing down the player is what leaves the history entry the next screen reads.
		player.pause().stop().destroy();

		MyHistoryActivity history = Robolectric.buildActivity(MyHistoryActivity.class).setup().get();
		ListView list = find(history.findViewById(R.id.layout_list_history), ListView.class);
		assertEquals(1, list.getAdapter().getCount());
		PlayHistory h = (PlayHistory) list.getAdapter().getItem(0);
		assertEquals("1", h.getSeriesId());
		// The single entry records series "1" and episode id "101".
		assertEquals("101", h.getId());
	}

	@Test
	public void sourceThatCannotBeResolvedOffersOtherSeries() throws Exception {
		// None of these ids resolve on the server, so the source lookup fails and the failure
		// frame with suggestions is shown.
		Intent play = new Intent().putExtra("id", "9999").putExtra("vid", "9999").putExtra("seriesId", "999")
				.putExtra("resource_type", 3).putExtra("vname", "?").putExtra("current_vid", "1");
		final MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, play).setup().get();
		final GridView recs = (GridView) player.findViewById(R.id.change_recs);
		// The suggestion grid gets its adapter only after the failure is handled.
		assertTrue(waitFor(() -> recs.getAdapter() != null));
		assertEquals(View.VISIBLE, player.findViewById(R.id.frame_fail).getVisibility());
		assertEquals(3, recs.getAdapter().getCount());
		// Row 0 is inflated through getView to pass a real view to performItemClick.
		recs.performItemClick(recs.getAdapter().getView(0, null, recs), 0, 0);
		Intent detail = shadowOf(player).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertNotNull(detail.getStringExtra("id"));
	}
}
