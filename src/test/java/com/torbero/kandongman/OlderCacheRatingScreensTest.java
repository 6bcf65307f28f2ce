/*
 * Robolectric tests of four older screens, run against StubApiServer started once for the class.
 * They cover a user's comment list opening a comment detail; the cache manager's row taps,
 * start-all and deletion; the rate screen's grid of app stores; and the score screen's face
 * choice. The cache tests seed DongManApplication.downloadDb through storeVideos, then get the
 * list through rowsOf before tapping rows. Service and activity starts are read back from the
 * Robolectric shadows rather than run.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.SocialTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.qualelio.entity.AppStore;
import com.torbero.entity.CachedVideo;
import com.torbero.entity.DownloadItem;
import com.torbero.kandongman.views.DropDownListView;
import com.torbero.service.DownloadService;
import org.robolectric.RobolectricTestRunner;

/** The older own-comment list, cache manager, app-store grid and rating faces. */
@RunWith(RobolectricTestRunner.class)
public class OlderCacheRatingScreensTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	@Test
	public void commentsOfAUserAreListed() throws Exception {
		MyComment page = Robolectric.buildActivity(MyComment.class, new Intent().putExtra("uid", "3").putExtra("uname", "鸣人")).setup().get();
		final DropDownListView list = (DropDownListView) page.findViewById(R.id.list_comment);
		// The comments load after setup, so the test waits for an adapter holding at least one row
		// before counting.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals("鸣人的评论", ((TextView) page.findViewById(R.id.text_title)).getText().toString());
		// Uid 3 is listed with three comment rows.
		assertEquals(3, SocialTesting.rows(list.getAdapter()).size());

		SocialTesting.signIn("1", "小樱"); // another user's comment opens for a signed-in user
		// Measuring and laying out at 480 by 800 gives the list child views, which the shadow's
		// performItemClick needs in order to tap position 0.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		shadowOf(list).performItemClick(0);
		Intent detail = shadowOf(page).getNextStartedActivity();
		assertEquals(CommentDetail.class.getName(), detail.getComponent().getClassName());
		// This class has no per-test sign-out hook, so the test clears the user itself.
		DongManApplication.currentUser = null;
	}

	@Test
	public void cacheRowsResumeOneAndStartAll() throws Exception {
		storeVideos(4, "101", "102");
		MyCacheActivity cache = Robolectric.buildActivity(MyCacheActivity.class).setup().get();
		ListView rows = rowsOf(cache);
		assertEquals(2, rows.getAdapter().getCount());
		// Running the service intent the screen sent when it opened takes that intent off the
		// queue, so the next getNextStartedService returns the one sent by the row tap.
		Robolectric.buildService(DownloadService.class, shadowOf(cache).getNextStartedService()).create().startCommand(0, 1); // the plain start on opening
		shadowOf(rows).performItemClick(0);
		Intent job = shadowOf(cache).getNextStartedService();
		assertEquals(DownloadService.class.getName(), job.getComponent().getClassName());
		// Tapping row 0 sends taskType 2 and the first row's id, 101.
		assertEquals(2, job.getIntExtra("taskType", 0));
		assertEquals("101", job.getStringExtra("id"));

		cache.findViewById(R.id.layout_start_pause_all).performClick(); // start all
		assertEquals("全部暂停", ((TextView) cache.findViewById(R.id.txt_start_pause_all)).getText().toString());
		// The adapter row shows status 3 right after start-all, while the database record for 102
		// reaches status 2 only later, which is why the test waits for it.
		assertEquals(3, ((DownloadItem) rows.getAdapter().getItem(1)).getStatus());
		ArrayList<Intent> sent = new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
		assertEquals("com.dongman.download.start.all", sent.get(sent.size() - 1).getAction());
		await(() -> DongManApplication.downloadDb.getById("102").getStatus() == 2);
		assertEquals(2, DongManApplication.downloadDb.getById("102").getStatus());
	}

	@Test
	public void startAllAfterEachRowWasPaused() throws Exception {
		// A single task stored with status 3, the status the rows show after start-all in the
		// previous test.
		storeVideos(3, "103");
		MyCacheActivity cache = Robolectric.buildActivity(MyCacheActivity.class).setup().get();
		ListView rows = rowsOf(cache);
		shadowOf(rows).performItemClick(0); // the only task paused by its row
		// Once its only task is paused by a tap, the toggle reads 全部开始, and tapping it must still
		// broadcast start-all.
		assertEquals("全部开始", ((TextView) cache.findViewById(R.id.txt_start_pause_all)).getText().toString());
		cache.findViewById(R.id.layout_start_pause_all).performClick();
		ArrayList<Intent> sent = new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
		assertEquals("com.dongman.download.start.all", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void deletingTheLastSelectedCacheRowsLeavesNothingSelected() throws Exception {
		storeVideos(4, "121", "122", "123");
		MyCacheActivity cache = Robolectric.buildActivity(MyCacheActivity.class).setup().get();
		ListView rows = rowsOf(cache);
		cache.findViewById(R.id.bt_edit).performClick();
		// In edit mode, taps select rows 1 and 2 of the three.
		shadowOf(rows).performItemClick(1);
		shadowOf(rows).performItemClick(2);
		cache.findViewById(R.id.bt_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 删除
		// The deletion finishes through the main looper, so the looper is idled before the rows
		// are counted.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the unselected row 0 is left.
		assertEquals(1, rows.getAdapter().getCount());
		cache.findViewById(R.id.bt_edit).performClick();
		cache.findViewById(R.id.bt_delete).performClick(); // the one row left was never selected
		// The second delete shows the no-selection toast, so the removed rows did not stay counted
		// as selected.
		assertEquals("请先选择要删除的记录。", ShadowToast.getTextOfLatestToast());
	}

	/** Stores a video of the series "1" for each id, all with this status. */
	static void storeVideos(int status, String... ids) {
		for (String id : ids) {
			CachedVideo v = new CachedVideo();
			v.setId(id);
			// Every record shares vid and series id "1", so the rows differ only by id and name.
			v.setVid("1");
			v.setSeriesId("1");
			v.setName("星之旅人" + id);
			v.setStatus(status);
			DongManApplication.downloadDb.updateOrInsert(v);
		}
	}

	/** The cache screen's list, laid out at phone size so that its rows can be tapped. */
	static ListView rowsOf(MyCacheActivity cache) {
		// The list is found as the first child of layout_container, not by an id of its own.
		ListView rows = (ListView) ((LinearLayout) cache.findViewById(R.id.layout_container)).getChildAt(0);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		return rows;
	}

	@Test
	public void storeGridOpensTheStorePage() {
		ArrayList<AppStore> stores = new ArrayList<AppStore>();
		for (String name : new String[] { "应用宝", "豌豆荚" }) {
			AppStore s = new AppStore();
			s.setName(name);
			// Each store gets a distinct URL, so the check below shows that the tap on position 1
			// opened the second store's own URL.
			s.setUrl("market://details?id=com.torbero.kandongman&store=" + name);
			stores.add(s);
		}
		RateActivity rate = Robolectric.buildActivity(RateActivity.class, new Intent().putExtra("appStores", stores)).setup().get();
		GridView grid = (GridView) rate.findViewById(R.id.grid_appstores);
		assertEquals(2, grid.getAdapter().getCount());
		shadowOf(grid).performItemClick(1);
		Intent view = shadowOf(rate).getNextStartedActivity();
		// The tap starts a VIEW intent that carries the store URL as its data.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(stores.get(1).getUrl(), view.getDataString());
	}

	@Test
	public void chosenFaceScoreIsSentAndKept() throws Exception {
		final ScoreActivity score = Robolectric.buildActivity(ScoreActivity.class, new Intent().putExtra("id", "2")).setup().get();
		// After face3 is picked, commit posts a score for id "2"; the test waits for the screen to
		// finish before reading the toast.
		score.findViewById(R.id.face3).performClick();
		score.findViewById(R.id.bt_commit).performClick();
		await(() -> score.isFinishing());
		assertEquals("打分成功", ShadowToast.getTextOfLatestToast());
		// The score is kept in the preferences_score file under the id, and face3 is stored as 6.
		assertEquals(6, score.getSharedPreferences("preferences_score", Context.MODE_PRIVATE).getInt("2", 0));
		// The selected mark for face3 stays visible after the commit.
		assertTrue(score.findViewById(R.id.selected3).isShown());
	}
}
