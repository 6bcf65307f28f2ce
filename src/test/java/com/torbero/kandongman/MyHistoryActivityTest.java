/*
 * Robolectric tests of MyHistoryActivity against StubApiServer, which is started and stopped once
 * for the class, while the signed-in user is cleared after each test. One test writes video plays
 * and a comic page straight into PlayHistoryDao and HistoryDao at chosen times, then checks that
 * the screen builds one labelled section per day, each holding a single row. The other test signs
 * in, stores local plays, a deletion and a comic page, and opens the screen. It waits for the
 * history-changed flag to clear, then reads back what the local stores hold after the sync.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.MediaPlayerActivityTest.find;
import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.torbero.entity.ComicPage;
import com.torbero.entity.PlayHistory;
import com.torbero.entity.TimedItem;

import unnamed.HistoryDao;
import unnamed.PlayHistoryDao;

/** History keeps one entry per series and files videos and comics under today, yesterday and earlier; it syncs with the server. */
@RunWith(RobolectricTestRunner.class)
public class MyHistoryActivityTest {
	/**
	 * Milliseconds in one day; the tests subtract whole multiples of it from the current time so
	 * that entries land in the today, yesterday or earlier sections.
	 */
	static final long DAY = 24L * 3600 * 1000;

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	@After
	public void logOut() {
		// signIn sets this static field, so it is reset after every test; otherwise the user would
		// carry over into the next test run in the same process.
		DongManApplication.currentUser = null;
	}

	/**
	 * Builds a play record whose name joins the series id and the entry id, so played("102", "1",
	 * t) is named "1-102".
	 */
	static PlayHistory played(String id, String seriesId, long time) {
		PlayHistory h = new PlayHistory();
		h.setId(id);
		h.setSeriesId(seriesId);
		h.setVname(seriesId + "-" + id);
		h.setPlaytime(time);
		return h;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void oneEntryPerSeriesGroupedByDay() {
		long now = System.currentTimeMillis();
		PlayHistoryDao videos = new PlayHistoryDao(RuntimeEnvironment.getApplication());
		videos.updateOrInsert(played("101", "1", now - 3 * DAY));
		videos.updateOrInsert(played("102", "1", now)); // the same series again: replaces its entry
		videos.updateOrInsert(played("201", "2", now - 3 * DAY));
		ComicPage page = new ComicPage();
		page.setBook_id("1");
		page.setBook_name("魔法学院物语");
		page.setEpisode_id("1001");
		page.setEpisode_name("1");
		page.setPlaytime(now - DAY);
		new HistoryDao(RuntimeEnvironment.getApplication()).updateOrInsert(page);

		MyHistoryActivity screen = Robolectric.buildActivity(MyHistoryActivity.class).setup().get();
		ViewGroup sections = (ViewGroup) screen.findViewById(R.id.layout_list_history);
		// There are three sections rather than four: series 1's play from three days back is
		// replaced by entry 102 from today, and episode 1001 from yesterday and entry 201 from
		// three days back make up the other two.
		assertEquals(3, sections.getChildCount());
		String[] labels = { "今天", "昨天", "两天前" };
		String[] ids = { "102", "1001", "201" };
		for (int i = 0; i < 3; i++) {
			assertEquals(labels[i], ((TextView) sections.getChildAt(i).findViewById(R.id.txt_title)).getText().toString());
			ListView list = find(sections.getChildAt(i), ListView.class);
			assertEquals(1, list.getAdapter().getCount());
			Phone.reaches(list);
			assertEquals("the day's list spans the screen", sections.getRootView().getWidth(), list.getWidth());
			Object item = list.getAdapter().getItem(0);
			// A section's rows may be video plays or comic pages, so the id is read according to
			// the item's own type.
			assertEquals(ids[i], item instanceof PlayHistory ? ((PlayHistory) item).getId() : ((ComicPage) item).getEpisode_id());
		}
	}

	@Test
	public void syncSendsPlaysAndDeletionsAndKeepsTheServersList() throws Exception {
		SocialTesting.signIn("4", "雏田"); // the server has her watching series 1 and 5
		long now = System.currentTimeMillis();
		PlayHistoryDao videos = new PlayHistoryDao(RuntimeEnvironment.getApplication());
		videos.updateOrInsert(played("1003", "1", now));
		// Series 1 is deleted locally after being played, and that deletion is what keeps it out
		// of the synced result checked below.
		videos.delete("1");
		videos.updateOrInsert(played("2002", "2", now));
		ComicPage page = new ComicPage();
		page.setBook_id("100000001");
		page.setEpisode_id("100001002");
		page.setPage_index(3);
		page.setPlaytime(now);
		HistoryDao comics = new HistoryDao(RuntimeEnvironment.getApplication());
		comics.updateOrInsert(page);

		Robolectric.buildActivity(MyHistoryActivity.class).setup();
		// The screen's sync is taken as finished once DongManApplication.historyChanged reads
		// false.
		SocialTesting.await(() -> !DongManApplication.historyChanged);
		Map<String, String> played = new TreeMap<String, String>();
		for (TimedItem item : videos.list()) played.put(((PlayHistory) item).getSeriesId(), ((PlayHistory) item).getId());
		// The TreeMap sorts by series id. Series 2 keeps its local entry 2002, series 5 arrives
		// from the server as entry 501, and series 1 is gone because its deletion was sent.
		assertEquals("{2=2002, 5=501}", played.toString());
		ComicPage read = (ComicPage) comics.list().get(0);
		assertEquals("100001002", read.getEpisode_id());
		// The comic entry still has the episode and page index that were stored locally before the
		// sync.
		assertEquals(3, read.getPage_index());
	}
}
