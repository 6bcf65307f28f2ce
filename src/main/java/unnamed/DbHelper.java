/*
 * Creates the download database with one table for comic episodes and one for videos. onUpgrade
 * reruns onCreate, whose create-if-not-exists statements only add tables that are missing.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The download database: comic episodes (DownloadDao) and videos (DownloadDatabase). Rows are read
 * by column position. Status: 1 running, 2 done, 3 waiting, 4 paused, 5 error.
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "download.db";
	private static final int DB_VERSION = 1;

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists t_download_book(id text primary key, book_id text, episode_name text, book_name text, img_url text, downloadTime integer, progress integer, total_size integer, status integer, local_path text, book_clear integer)");
		// DownloadDatabase.read takes columns 0 to 10 by position in this order, so inserting a
		// column before video_clear would shift every later index.
		db.execSQL("create table if not exists t_download_video(id text primary key, vid text, seriesId text, name text, video_from integer, downloadTime integer, progress integer, size integer, status integer, local_path text, video_clear integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
