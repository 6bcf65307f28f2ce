/*
 * Robolectric tests drive the download pickers end to end against the stub API server. Each
 * download test picks an episode or a whole comic and checks the Intent the picker hands to
 * DownloadService. It then starts the service on that Intent and polls until the download database
 * or store marks the items done, checks the files on disk and opens them again through the
 * downloaded lists, the player and the image reader. Other tests run the segment downloaders
 * against a local server that ignores Range, call DownloadTaskManager's finish handling from two
 * threads at once, and open the pickers at phone size. The stores are static fields on
 * DongManApplication, read directly by the assertions.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.MediaPlayerActivityTest.find;
import static com.torbero.kandongman.VideoDetailActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.VideoView;

import apiserver.StubApiServer;
import unnamed.FileUtil;

import com.torbero.entity.BookEpisode;
import com.torbero.entity.CachedVideo;
import com.torbero.entity.Cartoon;
import com.torbero.entity.DownloadItem;
import com.torbero.entity.DownloadTask;
import com.torbero.service.BaseTask;
import com.torbero.service.DownloadService;
import com.torbero.service.DownloadTaskManager;
import com.torbero.service.SplitDownloadTask;

/** Episodes queued on the download pickers are fetched by the service into their directory, listed, and played or read from there. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {

	@Before // the comic test stops the server midway
	public void setUp() throws Exception {
		// Runs before every test, so a test that stops the server does not leave the next one
		// without it.
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		// Runs once after the last test of the class and leaves the server down.
		StubApiServer.stop();
	}

	@Test
	public void queuedEpisodeIsDownloadedAndListed() throws Exception {
		final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
				new Intent().putExtra("id", "1")).setup().get();
		// The episode grid is filled asynchronously, so waitFor polls until a Button exists before
		// the download button is tapped.
		assertTrue(waitFor(() -> find(detail.findViewById(R.id.episode_grid), Button.class) != null));
		detail.findViewById(R.id.bt_download).performClick();
		// The picker is built from the Intent the detail screen started, so it gets exactly the
		// extras that screen put there.
		SelectDownloadActivity select = Robolectric.buildActivity(SelectDownloadActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		// Tapping the first episode button selects it before the download button is pressed.
		find(select.findViewById(R.id.episode_grid), Button.class).performClick();
		select.findViewById(R.id.bt_download).performClick();
		Intent job = shadowOf(select).getNextStartedService();
		// The service Intent names the picked episode, "101", not the series "1".
		assertEquals("101", job.getStringExtra("id"));

		DownloadActivity manager = Robolectric.buildActivity(DownloadActivity.class).setup().get(); // open while it downloads
		// Flags 0 and start id 1 are what the system passes on a first start.
		Robolectric.buildService(DownloadService.class, job).create().startCommand(0, 1);
		assertTrue(waitFor(() -> {
			DownloadItem v = DongManApplication.downloadDb.getById("101");
			// Status 2 is the value this test treats as finished.
			return v != null && v.getStatus() == 2;
		}));
		File dir = new File(DongManApplication.downloadDb.getById("101").getLocal_path());
		// All three segments, 0.mp4 to 2.mp4, must be the full 188 * 8 = 1504 bytes.
		for (int i = 0; i < 3; i++) assertEquals(188 * 8, new File(dir, i + ".mp4").length());
		String log = new String(java.nio.file.Files.readAllBytes(new File(dir, "v_download").toPath()), "UTF-8");
		// The v_download log in the episode directory is read as UTF-8 and must end with the
		// #finished# marker.
		assertTrue(log.endsWith("#finished#"));

		((ViewPager) manager.findViewById(R.id.viewpager)).setCurrentItem(1);
		// find searches below the decor view because the list sits inside a pager page, not
		// directly in the activity layout.
		ListView downloaded = find(manager.getWindow().getDecorView().findViewById(R.id.list_downloaded), ListView.class);
		assertEquals(1, downloaded.getAdapter().getCount());
		// The downloaded tab holds one row per series: a DownloadTask carrying the series id "1",
		// not the episode id.
		assertEquals("1", ((DownloadTask) downloaded.getAdapter().getItem(0)).getId());

		// the series' downloaded episodes, and one played from its files
		downloaded.performItemClick(downloaded.getAdapter().getView(0, null, downloaded), 0, 0);
		// The series screen is built from the Intent the manager started when the row was clicked.
		DownloadedListActivity series = Robolectric.buildActivity(DownloadedListActivity.class,
				shadowOf(manager).getNextStartedActivity()).setup().get();
		ListView episodes = (ListView) series.findViewById(R.id.list_downloaded);
		assertEquals(1, episodes.getAdapter().getCount());
		episodes.performItemClick(episodes.getAdapter().getView(0, null, episodes), 0, 0);
		MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class,
				shadowOf(series).getNextStartedActivity()).setup().get();
		final VideoView video = find(player.getWindow().getDecorView(), VideoView.class);
		// The player sets its path asynchronously; both paths are made absolute so that different
		// spellings of the same file still compare equal.
		assertTrue(waitFor(() -> shadowOf(video).getVideoPath() != null));
		assertEquals(new File(dir, "0.mp4").getAbsolutePath(), new File(shadowOf(video).getVideoPath()).getAbsolutePath());
	}

	@Test
	public void queuedComicIsDownloadedAndReadOffline() throws Exception {
		SelectDownloadCartoonActivity select = downloadAllEpisodes();
		Intent job = shadowOf(select).getNextStartedService();
		// Select all picked every one of the comic's six episodes.
		assertEquals(6, job.getStringArrayExtra("episode_ids").length);

		Robolectric.buildService(DownloadService.class, job).create().startCommand(0, 1);
		// The store listing six downloaded entries means the service finished every episode.
		assertTrue(waitFor(() -> DongManApplication.downloadStore.listDownloaded().size() == 6));
		// two episodes finishing at once start the waiting one once, its status set before its thread runs
		final List<Integer> runs = new Vector<>();
		class Task extends BaseTask {
			int status;
			Task(int status) { this.status = status; }
			public String getTaskId() { return "t" + status; }
			public int getStatus() { return status; }
			public void setStatus(int s) { if (s == 1) try { Thread.sleep(300); } catch (InterruptedException e) {} status = s; }
			public void cancelTask() {}
			public void deleteTask() {}
			public void run() { runs.add(status); }
		}
		// Two tasks at status 4 finish at the same time; the third, at status 2, is the one the
		// test expects the manager to start.
		final Task one = new Task(4), two = new Task(4);
		final DownloadTaskManager queue = new DownloadTaskManager();
		queue.init(new LinkedList<BaseTask>(Arrays.asList(one, two, new Task(2))));
		Thread a = new Thread(() -> queue.onTaskFinished(one)), b = new Thread(() -> queue.onTaskFinished(two));
		a.start(); b.start(); a.join(); b.join();
		// Gives the started thread time to call run before runs is read.
		Thread.sleep(100);
		// Exactly one run, and it saw status 1. The manager stored the new status before starting
		// the thread, and the second finish did not start the task again.
		assertEquals(Arrays.asList(1), runs);
		StubApiServer.stop(); // from here on only the downloaded files can show pages

		DownloadedListActivity book = Robolectric.buildActivity(DownloadedListActivity.class, new Intent()
				.putExtra("seriesId", "100000001").putExtra("seriesName", "魔法学院物语").putExtra("type", "book")).setup().get();
		ListView episodes = (ListView) book.findViewById(R.id.list_downloaded);
		assertEquals(6, episodes.getAdapter().getCount());
		int first = 0;
		while (!"100001001".equals(((DownloadItem) episodes.getAdapter().getItem(first)).getId())) first++;
		episodes.performItemClick(episodes.getAdapter().getView(first, null, episodes), first, 0);
		ImageReaderActivity reader = Robolectric.buildActivity(ImageReaderActivity.class,
				shadowOf(book).getNextStartedActivity()).setup().get();
		final ViewPager pager = (ViewPager) reader.findViewById(R.id.viewpager);
		// The reader loads its pages asynchronously; this episode has four.
		assertTrue(waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4));
		// With the server stopped, a visible page holding a drawable can only have come from the
		// downloaded files.
		assertTrue(waitFor(() -> {
			ImageView page = (ImageView) pager.findViewById(R.id.item_image);
			return page != null && page.getVisibility() == View.VISIBLE && page.getDrawable() != null;
		}));
	}

	@Test
	public void aResumedSegmentFromAServerThatIgnoresRangeIsWrittenWhole() throws Exception {
		// 1504 bytes of 'a', the size of one full segment.
		final byte[] body = new byte[188 * 8];
		Arrays.fill(body, (byte) 'a');
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		com.sun.net.httpserver.HttpServer plain = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		// Every request, whatever its headers, gets 200 with the full body.
		plain.createContext("/", x -> { x.sendResponseHeaders(200, body.length); x.getResponseBody().write(body); x.close(); }); // no Range support
		plain.start();
		try {
			String url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/seg0.ts";
			CachedVideo video = new CachedVideo();
			video.setId("103");
			File part = new File(DongManApplication.sdcardRoot, "cache_0.mp4");
			java.nio.file.Files.write(part.toPath(), Arrays.copyOf(body, 100)); // a download cut off after 100 bytes
			// downloadFile is asked to resume at byte 100. Because the reply is a full 200 body,
			// the file must end up as exactly the 1504 bytes, not 100 + 1504 = 1604.
			new com.torbero.service.DownloadTask(DongManApplication.getInstance(), video, new DownloadTaskManager()).downloadFile(url, part, 100);
			assertArrayEquals(body, java.nio.file.Files.readAllBytes(part.toPath()));

			// The same resume through SplitDownloadTask for video "104", segment 0. It starts from
			// the player's buffer file cache_0.mp4 in that video's directory and must leave the
			// whole body in 0.mp4.
			File buffered = new File(FileUtil.getVideoDir("104"));
			java.nio.file.Files.write(new File(buffered, "cache_0.mp4").toPath(), Arrays.copyOf(body, 100)); // the player's buffer, cut off
			new SplitDownloadTask(DongManApplication.getInstance(), "104", url, 0).run();
			assertArrayEquals(body, java.nio.file.Files.readAllBytes(new File(buffered, "0.mp4").toPath()));
		} finally {
			// Stops the local server at once, even when an assertion failed.
			plain.stop(0);
		}
	}

	/** From the comic page: 下载, then 全选 and 下载 on its episode picker. */
	private SelectDownloadCartoonActivity downloadAllEpisodes() throws Exception {
		final CartoonDetailActivity detail = Robolectric.buildActivity(CartoonDetailActivity.class,
				new Intent().putExtra("cartoon_id", "100000001")).setup().get();
		// The detail screen loads asynchronously; its name showing means the series data has
		// arrived.
		assertTrue(waitFor(() -> "魔法学院物语".equals(((TextView) detail.findViewById(R.id.name)).getText().toString())));
		detail.findViewById(R.id.bt_download).performClick();
		SelectDownloadCartoonActivity select = Robolectric.buildActivity(SelectDownloadCartoonActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		// The picker's episode grid gets its adapter asynchronously, and select all needs it in
		// place.
		assertTrue(waitFor(() -> ((GridView) select.findViewById(R.id.grid_hua)).getAdapter() != null));
		select.findViewById(R.id.bt_select_all).performClick();
		select.findViewById(R.id.bt_download).performClick();
		return select;
	}

	@Test
	public void selectAllLeavesOutADownloadedEpisode() throws Exception {
		// A status 2 record for the first episode, stored before the picker opens, must leave it
		// out of select all, so only 5 of the 6 ids are sent.
		BookEpisode done = new BookEpisode();
		done.setId("100001001");
		done.setBook_id("100000001");
		done.setStatus(2);
		DongManApplication.downloadStore.updateOrInsert(done);
		SelectDownloadCartoonActivity select = downloadAllEpisodes();
		assertEquals(5, shadowOf(select).getNextStartedService().getStringArrayExtra("episode_ids").length);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void pickersOfALongSeriesScrollOnAPhone() throws Exception {
		final CartoonDetailActivity comic = Robolectric.buildActivity(CartoonDetailActivity.class,
				new Intent().putExtra("cartoon_id", "100000001")).setup().get();
		// The grid has children only once the series has loaded and been laid out.
		assertTrue(waitFor(() -> ((GridView) comic.findViewById(R.id.grid_hua)).getChildCount() > 0));
		Phone.opensAtItsTop(comic);
		Phone.reaches(((GridView) comic.findViewById(R.id.grid_hua)).getChildAt(0));
		comic.findViewById(R.id.bt_download).performClick();
		Intent open = shadowOf(comic).getNextStartedActivity();
		Cartoon book = (Cartoon) open.getSerializableExtra("series");
		while (book.getHua_list().size() < 60) book.getHua_list().add(book.getHua_list().get(0)); // a long series: the grids run past the window
		SelectDownloadCartoonActivity pick = Robolectric.buildActivity(SelectDownloadCartoonActivity.class, open.putExtra("series", book)).setup().get();
		GridView hua = (GridView) pick.findViewById(R.id.grid_hua);
		assertTrue(waitFor(() -> hua.getChildCount() > 0));
		Phone.opensAtItsTop(pick); // 全选, 下载, 下载管理 and 返回 in sight
		View first = hua.getChildAt(0);
		Phone.reaches(first);
		hua.performItemClick(first, 0, 0); // one episode picked
		// The download button's label counts the selected episodes, here one.
		assertEquals("开始下载(1)", ((Button) pick.findViewById(R.id.bt_download)).getText().toString());
		Phone.reaches(pick.findViewById(R.id.grid_juan));

		final VideoDetailActivity video = Robolectric.buildActivity(VideoDetailActivity.class, new Intent().putExtra("id", "1")).setup().get();
		assertTrue(waitFor(() -> find(video.findViewById(R.id.episode_grid), Button.class) != null));
		video.findViewById(R.id.bt_download).performClick();
		Intent select = shadowOf(video).getNextStartedActivity();
		Cartoon series = (Cartoon) select.getSerializableExtra("series");
		while (series.getEpisode().size() < 50) series.getEpisode().add(series.getEpisode().get(0));
		SelectDownloadActivity episodes = Robolectric.buildActivity(SelectDownloadActivity.class, select.putExtra("series", series)).setup().get();
		Phone.opensAtItsTop(episodes);
		Phone.reaches(episodes.findViewById(R.id.tab_clear_3));
	}
}
