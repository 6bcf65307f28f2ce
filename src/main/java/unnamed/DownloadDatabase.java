/*
 * Stores video download records in the t_download_video table of DbHelper's database. The count
 * and list helpers build their queries by appending a where clause to a fixed select, and read
 * maps each row by column position into a CachedVideo. Each query or write fetches a handle from
 * helper into the shared database field, and close acts on that field. Status, progress, path and
 * clarity writes are synchronized; stopAllRunning and delete are not. recoverRecord feeds records
 * scanned from disk through updateOrInsert.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbero.entity.CachedVideo;
import com.torbero.entity.DownloadItem;

import java.util.ArrayList;
import java.util.Date;

/**
 * 视频下载记录 (t_download_video)，与漫画的 DownloadDao 同样的用法。
 * Status: 1 running, 2 done, 3 waiting, 4 paused, 5 error.
 */
public class DownloadDatabase {
	private DbHelper helper;
	private SQLiteDatabase database;

	public DownloadDatabase(Context context) {
		helper = new DbHelper(context);
	}

	/**
	 * where is appended raw after the table name, so it must begin with a space or be empty;
	 * count(*) always yields one row, so moveToFirst needs no check.
	 */
	private int count(String where) {
		database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select count(*) from t_download_video" + where, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * 总缓存数量，包括缓存完成、等待下载、已暂停、下载中
	 */
	public int countAll() {
		return count("");
	}

	/**
	 * 未完成下载的总数量
	 */
	public int countDownloading() {
		return count(" where status!=2");
	}

	public int countRunning() {
		// Counts running (1) and waiting (3) tasks.
		return count(" where status in(1,3)");
	}

	/**
	 * Rows come back in no specified order unless where adds an order by; no match gives an empty
	 * list.
	 */
	private ArrayList<DownloadItem> list(String where, String[] args) {
		database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from t_download_video" + where, args);
		ArrayList<DownloadItem> list_video = new ArrayList<DownloadItem>();
		while (cursor.moveToNext()) {
			list_video.add(read(cursor));
		}
		cursor.close();
		return list_video;
	}

	public ArrayList<DownloadItem> listDownloading() {
		return list(" where status!=2", null);
	}

	public ArrayList<DownloadItem> listDownloaded() {
		return list(" where status=2", null);
	}

	public ArrayList<DownloadItem> listBySeries(String seriesId) {
		return list(" where seriesId=?", new String[] { String.valueOf(seriesId) });
	}

	public ArrayList<DownloadItem> listBySeries_downloaded(String seriesId) {
		return list(" where seriesId=? and status=2 order by id", new String[] { String.valueOf(seriesId) });
	}

	/**
	 * Expects the select * column order from DbHelper; index 10 is video_clear, stored via
	 * setClear.
	 */
	private CachedVideo read(Cursor cursor) {
		CachedVideo video = new CachedVideo();
		video.setId(cursor.getString(0));
		video.setVid(cursor.getString(1));
		video.setSeriesId(cursor.getString(2));
		video.setName(cursor.getString(3));
		video.setVideo_from(cursor.getInt(4));
		video.setDownloadTime(cursor.getLong(5));
		video.setProgress(cursor.getInt(6));
		video.setSize(cursor.getLong(7));
		video.setStatus(cursor.getInt(8));
		video.setLocal_path(cursor.getString(9));
		video.setClear(cursor.getInt(10));
		return video;
	}

	/**
	 * Returns null when no row matches.
	 */
	public CachedVideo getById(String id) {
		database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from t_download_video where id=?", new String[] { String.valueOf(id) });
		CachedVideo video = cursor.moveToFirst() ? read(cursor) : null;
		cursor.close();
		return video;
	}

	/**
	 * An existing row gets only its status overwritten; a new row is stamped with the current time.
	 */
	public synchronized boolean updateOrInsert(CachedVideo video) {
		// Stays false for a null id, a thrown exception, or an insert that returns -1.
		boolean isSuccess = false;
		if (video.getId() != null) {
			try {
				database = helper.getWritableDatabase();
				Cursor cursor = database.rawQuery("select id from t_download_video where id=?", new String[] { video.getId() });
				// Within one instance, the lock keeps two calls for the same id from both taking
				// the insert branch.
				boolean isExisted = cursor.getCount() > 0;
				cursor.close();
				ContentValues cv = new ContentValues();
				// Status is put before the branch, so both the update and the insert carry it.
				cv.put("status", video.getStatus());
				if (isExisted) {
					database.update("t_download_video", cv, "id=?", new String[] { video.getId() });
					isSuccess = true;
				} else {
					cv.put("id", video.getId());
					cv.put("vid", video.getVid());
					cv.put("seriesId", video.getSeriesId());
					cv.put("name", video.getName());
					cv.put("video_from", video.getVideo_from());
					cv.put("downloadTime", new Date().getTime());
					cv.put("progress", video.getProgress());
					cv.put("size", video.getSize());
					cv.put("local_path", video.getLocal_path());
					cv.put("video_clear", video.getClear());
					isSuccess = database.insert("t_download_video", null, cv) >= 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	/**
	 * 根据扫描到的缓存文件恢复下载记录
	 */
	public void recoverRecord(ArrayList<CachedVideo> list) {
		if (list != null) {
			for (CachedVideo video : list) {
				// Existing rows keep their stored progress and path; only their status takes the
				// scanned value, e.g. a partly downloaded video becomes paused (4).
				updateOrInsert(video);
			}
		}
	}

	/**
	 * Exceptions are printed and swallowed, so callers get no signal when an update fails or
	 * matches no row.
	 */
	private void update(String id, ContentValues cv) {
		try {
			database = helper.getWritableDatabase();
			database.update("t_download_video", cv, "id=?", new String[] { String.valueOf(id) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 100 marks the row done (2) and restamps downloadTime; any other value sets status 1.
	 */
	public synchronized void updateProgress(String id, int progress) {
		ContentValues cv = new ContentValues();
		cv.put("progress", progress);
		// updateProgress(id, 100) marks the row done (2); 99 sets it to running (1), even if it
		// was paused.
		if (progress == 100) {
			cv.put("status", 2);
			cv.put("downloadTime", new Date().getTime());
		} else {
			cv.put("status", 1);
		}
		update(id, cv);
	}

	public synchronized void updateStatus(String id, int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		update(id, cv);
	}

	/**
	 * A new path resets progress to 0 but leaves status unchanged.
	 */
	public synchronized void updateDownloadPath(String id, String local_path) {
		ContentValues cv = new ContentValues();
		cv.put("local_path", local_path);
		cv.put("progress", 0);
		update(id, cv);
	}

	/**
	 * 下载时清晰度被替换
	 */
	public synchronized void changeVideoClear(String id, int clear) {
		ContentValues cv = new ContentValues();
		cv.put("video_clear", clear);
		update(id, cv);
	}

	/**
	 * Only status 1 rows become paused (4).
	 */
	public void stopAllRunning() {
		try {
			database = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("status", 4);
			// Waiting (3) tasks keep their status.
			database.update("t_download_video", cv, "status=1", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void delete(String id) {
		try {
			database = helper.getWritableDatabase();
			// Only the record is removed; the files under local_path stay on disk.
			database.execSQL("delete from t_download_video where id=?", new Object[] { String.valueOf(id) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		// Closes only the handle held in database; any later query or write fetches a new one
		// through helper.
		if (database != null) {
			database.close();
		}
	}
}
