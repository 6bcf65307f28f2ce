package com.torbero.kandongman;

import static com.torbero.kandongman.MediaPlayerActivityTest.find;
import static com.torbero.kandongman.VideoDetailActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;

import apiserver.StubApiServer;

import com.torbero.entity.DownloadItem;
import com.torbero.entity.DownloadTask;
import com.torbero.service.DownloadService;

/** An episode queued on the download picker is fetched by the service into its directory and listed as downloaded. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	@Test
	public void queuedEpisodeIsDownloadedAndListed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a mounted card with room to spare
		ShadowStatFs.registerStats(DongManApplication.sdcardRoot, 100000, 100000, 100000);
		final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
				new Intent().putExtra("id", "1")).setup().get();
		assertTrue(waitFor(() -> find(detail.findViewById(R.id.episode_grid), Button.class) != null));
		detail.findViewById(R.id.bt_download).performClick();
		Intent pick = shadowOf(detail).getNextStartedActivity();
		assertEquals(SelectDownloadActivity.class.getName(), pick.getComponent().getClassName());

		SelectDownloadActivity select = Robolectric.buildActivity(SelectDownloadActivity.class, pick).setup().get();
		find(select.findViewById(R.id.episode_grid), Button.class).performClick();
		select.findViewById(R.id.bt_download).performClick();
		Intent job = shadowOf(select).getNextStartedService();
		assertNotNull(job);
		assertEquals("101", job.getStringExtra("id"));

		Robolectric.buildService(DownloadService.class, job).create().startCommand(0, 1);
		assertTrue(waitFor(() -> {
			DownloadItem v = DongManApplication.downloadDb.getById("101");
			return v != null && v.getStatus() == 2;
		}));
		DownloadItem done = DongManApplication.downloadDb.getById("101");
		File dir = new File(done.getLocal_path());
		for (int i = 0; i < 3; i++) assertEquals(188 * 8, new File(dir, i + ".mp4").length());
		String log = new String(java.nio.file.Files.readAllBytes(new File(dir, "v_download").toPath()), "UTF-8");
		assertTrue(log.endsWith("#finished#"));

		DownloadActivity manager = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		ListView downloaded = find(manager.getWindow().getDecorView().findViewById(R.id.list_downloaded), ListView.class);
		assertEquals(1, downloaded.getAdapter().getCount());
		assertEquals("1", ((DownloadTask) downloaded.getAdapter().getItem(0)).getId());
	}
}
