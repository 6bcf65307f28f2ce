/*
 * Keeps reading history in t_book_history, one row per book, and records in private
 * SharedPreferences which books were removed and when. Saving a book through updateOrInsert
 * replaces its row and clears its removal mark. delete and clearOldData remove rows and add marks,
 * and getDeleted and clearDeleted read and reset those marks. Each database method opens its own
 * handle into the shared db field and closes it before returning.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torbero.entity.ComicPage;
import com.torbero.entity.TimedItem;
import com.torbero.kandongman.DongManApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class HistoryDao {

	private DatabaseHelper2 helper;
	private SQLiteDatabase db;
	private SharedPreferences historyPrefs;

	public HistoryDao(Context context) {
		helper = new DatabaseHelper2(context);
		historyPrefs = context.getSharedPreferences("preferences_book_history_remember", Context.MODE_PRIVATE);
	}

	/**
	 * Same check as in the channel store: a one-row query exposes the column names, and a missing
	 * name gets ALTER TABLE plus an optional default value.
	 */
	public void checkColumn(String tableName, String columnName, String columnType, String defaultValue) {
		db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from " + tableName + " limit 1", null);
		int index = cursor.getColumnIndex(columnName);
		cursor.close();
		if (index < 0) {
			addColumn(db, tableName, columnName, columnType, defaultValue);
		}
		db.close();
	}

	private void addColumn(SQLiteDatabase db, String tableName, String columnName, String columnType, String value_default) {
		db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType);
		if (value_default != null) {
			db.execSQL("update " + tableName + " set " + columnName + "=?", new Object[] { value_default });
		}
	}

	public ArrayList<TimedItem> list() {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from t_book_history", null);
		ArrayList<TimedItem> list_history = new ArrayList<TimedItem>();
		readHistory(cursor, list_history);
		db.close();
		return list_history;
	}

	/**
	 * Positional reads assume the column order book_id, book_name, episode_id, episode_name,
	 * page_index, img_url, read_time, screen_landscape, history_index. The cursor is closed here,
	 * which is why list() does not close it itself.
	 */
	private void readHistory(Cursor cursor, ArrayList<TimedItem> list_history) {
		while (cursor.moveToNext()) {
			String book_id = cursor.getString(0);
			String book_name = cursor.getString(1);
			String episode_id = cursor.getString(2);
			String episode_name = cursor.getString(3);
			int page_index = cursor.getInt(4);
			String img_url = cursor.getString(5);
			long read_time = cursor.getLong(6);
			String screen_landscape = cursor.getString(7);
			String history_index = cursor.getString(8);
			ComicPage history = new ComicPage();
			history.setBook_id(book_id);
			history.setBook_name(book_name);
			history.setEpisode_id(episode_id);
			history.setEpisode_name(episode_name);
			history.setPage_index(page_index);
			history.setImg_url(img_url);
			history.setPlaytime(read_time);
			// screen_landscape is stored as the text "1" or "0"; anything other than "1",
			// including NULL, reads as portrait.
			history.setScreen_landscape("1".equals(screen_landscape));
			history.setHistory_index(history_index);
			list_history.add(history);
		}
		cursor.close();
	}

	/**
	 * Returns 0 both for page zero and when no history row has this episode; if several rows
	 * match, the first returned wins.
	 */
	public int getPageIndex(String episode_id) {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select page_index from t_book_history where episode_id=?", new String[] { String.valueOf(episode_id) });
		int page_index = 0;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			page_index = cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return page_index;
	}

	/**
	 * Returns null when the book has no history row. book_id comes from the argument rather than
	 * from column 0.
	 */
	public ComicPage getByBookId(String book_id) {
		ComicPage history = null;
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from t_book_history where book_id=?", new String[] { String.valueOf(book_id) });
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			String book_name = cursor.getString(1);
			String episode_id = cursor.getString(2);
			String episode_name = cursor.getString(3);
			int page_index = cursor.getInt(4);
			String img_url = cursor.getString(5);
			long read_time = cursor.getLong(6);
			String screen_landscape = cursor.getString(7);
			String history_index = cursor.getString(8);
			history = new ComicPage();
			history.setBook_id(book_id);
			history.setBook_name(book_name);
			history.setEpisode_id(episode_id);
			history.setEpisode_name(episode_name);
			history.setPage_index(page_index);
			history.setImg_url(img_url);
			history.setPlaytime(read_time);
			history.setScreen_landscape("1".equals(screen_landscape));
			history.setHistory_index(history_index);
			cursor.close();
			db.close();
		} else {
			cursor.close();
			db.close();
		}
		return history;
	}

	public long updateOrInsert(ComicPage history) {
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("book_id", history.getBook_id());
		values.put("book_name", history.getBook_name());
		values.put("episode_id", history.getEpisode_id());
		values.put("episode_name", history.getEpisode_name());
		values.put("page_index", history.getPage_index());
		values.put("img_url", history.getImg_url());
		values.put("read_time", history.getPlaytime());
		values.put("screen_landscape", history.isScreen_landscape() ? "1" : "0");
		values.put("history_index", history.getHistory_index());
		// replace returns the new row id, or -1 on failure, and that value is passed back
		// unchanged.
		long rowid = db.replace("t_book_history", null, values);
		db.close();
		// Called after the database is closed; saving a book again removes its deletion mark, so
		// getDeleted no longer reports it.
		unmarkDeleted(history.getBook_id());
		DongManApplication.historyChanged = true;
		return rowid;
	}

	public void clearOldData() {
		db = helper.getWritableDatabase();
		Cursor cursor_count = db.rawQuery("select count(*) from t_book_history", null);
		cursor_count.moveToFirst();
		int count = cursor_count.getInt(0);
		cursor_count.close();
		// Trimming starts only at 20 rows and then keeps the 10 most recently read. With 25 rows,
		// rows 11 to 25 by descending read_time are deleted and marked, leaving 10; with 19 rows
		// nothing happens.
		if (count >= 20) {
			Cursor cursor = db.rawQuery("select * from t_book_history order by read_time desc", null);
			int i = 0;
			while (cursor.moveToNext()) {
				i++;
				if (i > 10) {
					String book_id = cursor.getString(0);
					String book_name = cursor.getString(1);
					Log.w("test", "delete book:" + book_name);
					db.execSQL("delete from t_book_history where book_id=?", new Object[] { String.valueOf(book_id) });
					markDeleted(book_id);
				}
			}
			cursor.close();
		}
		db.close();
	}

	public void delete(String book_id) {
		db = helper.getWritableDatabase();
		db.execSQL("delete from t_book_history where book_id=?", new Object[] { String.valueOf(book_id) });
		db.close();
		DongManApplication.historyChanged = true;
		markDeleted(book_id);
	}

	/**
	 * Clears all rows without setting historyChanged or marking any book as deleted.
	 */
	public void deleteAll() {
		db = helper.getWritableDatabase();
		db.execSQL("delete from t_book_history");
		db.close();
	}

	// remembers when a book was removed from the history, only while a user is set
	private void markDeleted(String id) {
		if (DongManApplication.currentUser != null) {
			SharedPreferences.Editor editor = historyPrefs.edit();
			// The value is the deletion time in epoch milliseconds, keyed by book_id; a later
			// deletion overwrites the earlier time.
			editor.putLong(id, new Date().getTime());
			editor.commit();
		}
	}

	/**
	 * Unlike markDeleted, this runs whether or not a user is set.
	 */
	private void unmarkDeleted(String id) {
		SharedPreferences.Editor editor = historyPrefs.edit();
		editor.remove(id);
		editor.commit();
	}

	/**
	 * Each key is a book id and each value the Long deletion time written by markDeleted.
	 */
	public Map<String, ?> getDeleted() {
		return historyPrefs.getAll();
	}

	public void clearDeleted() {
		SharedPreferences.Editor editor = historyPrefs.edit();
		editor.clear();
		editor.commit();
	}

	public void close() {
		if (db != null) {
			db.close();
		}
	}

	public int countAll() {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from t_book_history", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}
}
