/*
 * Keeps favorite Cartoon entries in the SQLite table t_collect through DatabaseHelper2, and
 * records removals in private SharedPreferences. Each database method opens a connection, does its
 * query or write, and closes it before returning. Each also stores that connection in the shared
 * database field, which close() closes again. updateOrInsert and delete set
 * DongManApplication.collectChanged and keep the removal marks in step: saving clears an id's
 * mark, and deleting adds one.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbero.entity.Cartoon;
import com.torbero.kandongman.DongManApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class FavoriteStore {
	private Context context;
	private DatabaseHelper2 dbHelper;
	private SQLiteDatabase database;

	// ids of removed favorites mapped to the time of removal
	private SharedPreferences preferences;

	public FavoriteStore(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences("preferences_fav_remember", Context.MODE_PRIVATE);
		dbHelper = new DatabaseHelper2(context);
	}

	/**
	 * Finds the column through the cursor's metadata, which is there even when the table has no
	 * rows. getColumnIndex returns -1 for a missing column, so the column is added only in that
	 * case.
	 */
	public void checkColumn(String tableName, String columnName,
			String columnType, String value_default) {
		database = dbHelper.getWritableDatabase();
		Cursor c = database.rawQuery("select * from " + tableName + " limit 1",
				null);
		int columnIndex = c.getColumnIndex(columnName);
		c.close();
		if (columnIndex < 0) {
			addColumn(database, tableName, columnName, columnType, value_default);
		}
		database.close();
	}

	// 为指定的表增加一个列
	private void addColumn(SQLiteDatabase db, String tableName,
			String columnName, String columnType, String value_default) {
		db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName
				+ " " + columnType);
		// A given default is written to every row that exists now. Rows inserted later get no
		// value from this call.
		if (value_default != null)
			db.execSQL("update " + tableName + " set " + columnName + "=?",
					new Object[] { value_default });
	}

	public ArrayList<Cartoon> list() {
		database = dbHelper.getReadableDatabase();
		Cursor c = database.rawQuery("select * from t_collect", null);

		ArrayList<Cartoon> list_series = new ArrayList<Cartoon>();

		fillSeriesList(c, list_series);

		c.close();
		database.close();
		return list_series;
	}

	/**
	 * Returns only the name column, in the order the query yields the rows.
	 */
	public ArrayList<String> list_name() {

		database = dbHelper.getReadableDatabase();
		Cursor c = database.rawQuery("select name from t_collect", null);

		ArrayList<String> list_name = new ArrayList<String>();
		while (c.moveToNext()) {
			String name = c.getString(0);

			list_name.add(name);
		}
		c.close();

		database.close();
		return list_name;
	}

	/**
	 * On an empty table count(*) still returns one row holding 0, so moveToFirst and getInt(0)
	 * always have a value to read.
	 */
	public int countAll() {
		database = dbHelper.getReadableDatabase();
		Cursor c = database.rawQuery("select count(*) from t_collect", null);
		c.moveToFirst();
		int ret = c.getInt(0);
		c.close();
		database.close();
		return ret;
	}

	/**
	 * Reads columns by position, so t_collect must be ordered id, name, img, update_index,
	 * collectTime, lastup, update_time. A change to that layout shifts every field.
	 */
	private void fillSeriesList(Cursor c, ArrayList<Cartoon> list_series) {
		while (c.moveToNext()) {
			String id = c.getString(0);
			String name = c.getString(1);
			String img = c.getString(2);
			int update_index = c.getInt(3);
			long collectTime = c.getLong(4);
			String lastup = c.getString(5);
			String updateTime = c.getString(6);

			Cartoon series = new Cartoon();
			// longer ids belong to cartoons, shorter ones to videos
			if (id.length() > 8) {
				// For example, a 9-character id becomes the cartoon id and an 8-character id
				// becomes the video id.
				series.setCartoon_id(id);
			} else {
				series.setVideo_id(id);
			}
			series.setName(name);
			series.setCover(img);
			series.setCur_num(update_index);
			series.setCollectTime(collectTime);
			series.setLastup(lastup);
			series.setUpdateTime(updateTime);
			list_series.add(series);
		}
	}

	/**
	 * Returns null when no row matches. The cartoon or video id is chosen from the id argument's
	 * length, not from column 0.
	 */
	public synchronized Cartoon getById(String id) {
		Cartoon series = null;
		database = dbHelper.getReadableDatabase();
		Cursor c = database.rawQuery(
				"select * from t_collect where id=?", new String[] { String.valueOf(id) });
		if (c.getCount() > 0) {
			c.moveToFirst();
			String name = c.getString(1);
			String img = c.getString(2);
			int update_index = c.getInt(3);
			long collectTime = c.getLong(4);
			String lastup = c.getString(5);
			String updateTime = c.getString(6);

			series = new Cartoon();
			// longer ids belong to cartoons, shorter ones to videos
			if (id.length() > 8) {
				series.setCartoon_id(id);
			} else {
				series.setVideo_id(id);
			}
			series.setName(name);
			series.setCover(img);
			series.setCur_num(update_index);
			series.setCollectTime(collectTime);
			series.setLastup(lastup);
			series.setUpdateTime(updateTime);

			c.close();
			database.close();
		} else {
			c.close();
			database.close();
		}

		return series;
	}

	public synchronized long updateOrInsert(Cartoon series) {
		database = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		String id = null;
		// A non-null video id wins; the cartoon id is used only when the video id is null.
		if (series.getVideo_id() == null) {
			id = series.getCartoon_id();
		} else {
			id = series.getVideo_id();
		}
		values.put("id", id);
		values.put("name", series.getName());
		values.put("img", series.getCover());

		// Only one of the two fields is written. When lastup is set, update_index is not part of
		// the values.
		if (series.getLastup() == null)
			values.put("update_index", series.getCur_num());
		else
			values.put("lastup", series.getLastup());

		values.put("update_time", series.getUpdateTime());
		// Every save stamps the current time, so saving an existing favorite again moves its
		// collectTime.
		values.put("collectTime", new Date().getTime());

		// Inserts the row, or replaces the existing row on a uniqueness conflict. Returns the row
		// id, or -1 on error.
		long rowid = database.replace("t_collect", null, values);
		database.close();

		// Clears any removal mark, so an id that is favorited again is no longer reported by
		// getDeleted.
		removeDeletedMark(id);

		DongManApplication.collectChanged = true;
		return rowid;
	}

	public synchronized void delete(String id) {
		database = dbHelper.getWritableDatabase();
		database.execSQL("delete from t_collect where id=?", new Object[] { String.valueOf(id) });
		database.close();
		DongManApplication.collectChanged = true;

		markDeleted(id);
	}

	/**
	 * Unlike delete, this sets no collectChanged flag and records no removal marks.
	 */
	public void deleteAll() {
		database = dbHelper.getWritableDatabase();
		database.execSQL("delete from t_collect");
		database.close();
	}

	/**
	 * Records a removal only while currentUser is non-null. The value is the removal time in
	 * milliseconds.
	 */
	private void markDeleted(String id) {
		if (DongManApplication.currentUser != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(id, new Date().getTime());
			editor.commit();
		}
	}

	private void removeDeletedMark(String id) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(id);
		editor.commit();
	}

	/**
	 * Maps each removed id to the Long millisecond time stored by markDeleted.
	 */
	public Map<String, ?> getDeleted() {
		return preferences.getAll();
	}

	public void clearDeleted() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Closes only the connection most recently assigned by any method.
	 */
	public void close() {
		if (database != null) {
			database.close();
		}
	}
}
