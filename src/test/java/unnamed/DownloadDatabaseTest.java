/*
 * Builds two cache directories by hand, one finished and one cut off, and marks the second as
 * running in DownloadDatabase. It then runs recoverRecord over FileUtil.scanVideoCache() and
 * checks the statuses, the local path and the counts that recovery restores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torbero.entity.CachedVideo;
import com.torbero.entity.DownloadItem;
import com.torbero.kandongman.DongManApplication;

/** On start the records of the download directories come back: finished ones as downloaded, cut-off ones as paused. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDatabaseTest {

	/**
	 * Writes the v_download log text as given and creates each named split as an empty file.
	 */
	static File cacheDir(String name, String log, String... splits) throws Exception {
		File dir = new File(DongManApplication.sdcardRoot + "/DongMan/videoCache/" + name);
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "v_download"));
		w.write(log);
		w.close();
		for (String s : splits) new FileWriter(new File(dir, s)).close();
		return dir;
	}

	@Test
	public void recoverRecordRestoresScannedDownloads() throws Exception {
		// This log ends in #finished# and all three of its listed splits exist; the second log has
		// no marker, and only 0.mp4 of its two listed splits exists.
		File done = cacheDir("101_星之旅人 第1集", "101\t101\t30.0\t3\t1\t星之旅人 第1集\t0\t1\r\n"
				+ "0\t10.0\t0.mp4\r\n1\t10.0\t1.mp4\r\n2\t10.0\t2.mp4\r\n#finished#", "0.mp4", "1.mp4", "2.mp4");
		cacheDir("102_星之旅人 第2集", "102\t102\t30.0\t3\t1\t星之旅人 第2集\t0\t2\r\n"
				+ "0\t10.0\t0.mp4\r\n1\t10.0\t1.mp4\r\n", "0.mp4");
		DownloadDatabase db = DongManApplication.downloadDb;
		CachedVideo running = new CachedVideo();
		running.setId("102");
		running.setSeriesId("1");
		running.setStatus(1); // was running when the app died
		db.updateOrInsert(running);

		db.recoverRecord(FileUtil.scanVideoCache());

		DownloadItem finished = db.getById("101");
		assertEquals(2, finished.getStatus());
		assertEquals(done.getAbsolutePath(), finished.getLocal_path());
		assertEquals(1, db.listBySeries_downloaded("1").size());
		assertEquals("101", db.listBySeries_downloaded("1").get(0).getId());
		// The status was 1 before recovery and is expected to be 4 afterwards; 2 is what the
		// finished record is expected to hold.
		assertEquals(4, db.getById("102").getStatus());
		assertEquals(1, db.countDownloading());
		assertEquals(0, db.countRunning());
	}
}
