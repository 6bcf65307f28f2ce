/*
 * Keeps the playback history in table t_play_history and records, in a private preferences file,
 * which series were removed and when. updateOrInsert writes a row and clears that series' removal
 * mark, while delete and clearOldData remove rows and set the mark. getDeleted therefore lists
 * series removed since their last write, until clearDeleted wipes the marks. Rows are read by
 * column position 0–10, in the same order as the keys in updateOrInsert. Each method opens and
 * closes its own database handle; updateOrInsert and delete also raise the application-wide
 * historyChanged flag.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torbero.entity.PlayHistory;
import com.torbero.entity.TimedItem;
import com.torbero.kandongman.DongManApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class PlayHistoryDao {
	private DatabaseHelper2 helper;
	private SQLiteDatabase db;
	/**
	 * Preference keys are seriesIds, and each value is the removal time in milliseconds.
	 */
	private SharedPreferences prefs;

	public PlayHistoryDao(Context context) {
		helper = new DatabaseHelper2(context);
		prefs = context.getSharedPreferences("preferences_history_remember", Context.MODE_PRIVATE);
	}
	
	/**
	 * 检查字段是否存在，如果不存在则向表格中添加上这个字段
	 */
	public void checkColumn(String table_name, String column_name, String column_type, String value_default)
	{
		db = helper.getReadableDatabase();
		// Reading one row is enough to learn the table's column names; getColumnIndex returns -1
		// when the column is absent.
		Cursor cursor = db.rawQuery("select * from " + table_name + " limit 1", null);
		int col = cursor.getColumnIndex(column_name);
		cursor.close();
		if (col < 0) {
			addColumn(table_name, column_name, column_type, value_default);
		}
		// When a column was added, db now holds the handle addColumn opened, so this call closes
		// that one.
		db.close();
	}
	
	/**
	 * 向表格中添加上这个字段
	 */
	private void addColumn(String table_name, String column_name, String column_type, String value_default)
	{
		db = helper.getWritableDatabase();
		// Table, column and type are pasted into the SQL text unquoted, so they must be plain
		// identifiers.
		db.execSQL("ALTER TABLE " + table_name + " ADD COLUMN " + column_name + " " + column_type);
		if (value_default != null) {
			// Every existing row gets the default, wrapped in single quotes, so the value must not
			// contain a quote; a null value_default leaves the new column NULL in old rows.
			db.execSQL("update " + table_name + " set " + column_name + "='" + value_default + "'");
		}
	}
	
	public ArrayList<TimedItem> list() {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from t_play_history", null);
		ArrayList<TimedItem> list_history = new ArrayList<TimedItem>();
		fillList(cursor, list_history);
		db.close();
		return list_history;
	}

	private void fillList(Cursor cursor, ArrayList<TimedItem> list_history) {
		while (cursor.moveToNext()) {
			String id = cursor.getString(0);
			String vid = cursor.getString(1);
			String seriesId = cursor.getString(2);
			String vname = cursor.getString(3);
			int resource_type = cursor.getInt(4);
			int vfrom = cursor.getInt(5);
			String url = cursor.getString(6);
			long time = cursor.getLong(7);
			int position = cursor.getInt(8);
			// history_index is read as text, while the other numeric fields use getInt or getLong.
			String history_index = cursor.getString(9);
			int play_type = cursor.getInt(10);

			PlayHistory history = new PlayHistory();
			history.setId(id);
			history.setVid(vid);
			history.setSeriesId(seriesId);
			history.setVname(vname);
			history.setResource_type(resource_type);
			history.setVfrom(vfrom);
			history.setUrl(url);
			history.setPlaytime(time);
			history.setPosition(position);
			history.setHistory_index(history_index);
			history.setPlayType(play_type);
			list_history.add(history);
		}
		cursor.close();
	}

	public PlayHistory getBySeriesId(String seriesId) {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from t_play_history where seriesId=?", new String[] { String.valueOf(seriesId) });
		PlayHistory history = null;
		// When several rows share the series, only the first returned is used.
		if (cursor.getCount() > 0) {
			try {
				cursor.moveToFirst();
				String id = cursor.getString(0);
				String vid = cursor.getString(1);
				String vname = cursor.getString(3);
				int resource_type = cursor.getInt(4);
				int vfrom = cursor.getInt(5);
				String url = cursor.getString(6);
				long time = cursor.getLong(7);
				int position = cursor.getInt(8);
				String history_index = cursor.getString(9);
				int play_type = cursor.getInt(10);

				history = new PlayHistory();
				history.setId(id);
				history.setVid(vid);
				history.setSeriesId(seriesId);
				history.setVname(vname);
				history.setResource_type(resource_type);
				history.setVfrom(vfrom);
				history.setUrl(url);
				history.setPlaytime(time);
				history.setPosition(position);
				history.setHistory_index(history_index);
				history.setPlayType(play_type);
				cursor.close();
				db.close();
			} catch (IllegalStateException e) {
				history = null;
			}
		} else {
			cursor.close();
			db.close();
		}
		return history;
	}

	public PlayHistory getById(String seriesId, String id) {
		// A null id returns null without opening the database.
		if (id == null) {
			return null;
		}
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from t_play_history where seriesId=? and id=?", new String[] { String.valueOf(seriesId), id });
		PlayHistory history = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			String vid = cursor.getString(1);
			String vname = cursor.getString(3);
			int resource_type = cursor.getInt(4);
			int vfrom = cursor.getInt(5);
			String url = cursor.getString(6);
			long time = cursor.getLong(7);
			int position = cursor.getInt(8);
			String history_index = cursor.getString(9);
			int play_type = cursor.getInt(10);

			history = new PlayHistory();
			history.setId(id);
			history.setVid(vid);
			history.setSeriesId(seriesId);
			history.setVname(vname);
			history.setResource_type(resource_type);
			history.setVfrom(vfrom);
			history.setUrl(url);
			history.setPlaytime(time);
			history.setPosition(position);
			history.setHistory_index(history_index);
			history.setPlayType(play_type);
			cursor.close();
			db.close();
		}
		else
		{
			cursor.close();
			db.close();
		}

		return history;
	}

	public long updateOrInsert(PlayHistory history) {
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", history.getId());
		values.put("vid", history.getVid());
		values.put("seriesId", history.getSeriesId());
		values.put("vname", history.getVname());
		values.put("resource_type", history.getResource_type());
		values.put("vfrom", history.getVfrom());
		values.put("url", history.getUrl());
		values.put("playtime", history.getPlaytime());
		values.put("position", history.getPosition());
		values.put("history_index", history.getHistory_index());
		values.put("play_type", history.getPlayType());
		// replace drops any row clashing on a unique key before inserting, and returns the row id
		// or -1.
		long rowid = db.replace("t_play_history", null, values);
		db.close();

		// Writing a series again removes its removal mark, so it no longer appears in getDeleted.
		unmarkDeleted(history.getSeriesId());
		DongManApplication.historyChanged = true;
		return rowid;
	}

	public void clearOldData() {
		db = helper.getWritableDatabase();
		Cursor cursor_count = db.rawQuery("select count(*) from t_play_history", null);
		cursor_count.moveToFirst();
		int count = cursor_count.getInt(0);
		cursor_count.close();
		// Pruning only starts at 50 rows and keeps the 30 most recently played. For example, with
		// 52 rows, those ranked 31 to 52 are pruned. Because the delete is by seriesId, a series
		// with any row ranked past 30 loses all its rows, including any in the top 30.
		if (count >= 50) {
			Cursor cursor = db.rawQuery("select * from t_play_history order by playtime desc", null);
			int i = 0;
			while (cursor.moveToNext()) {
				i++;
				if (i > 30) {
					String seriesId = cursor.getString(2);
					String vname = cursor.getString(3);

					Log.w("test", "delete video:" + vname);
					String sql = "delete from t_play_history where seriesId=?";
					db.execSQL(sql, new Object[] { seriesId });

					// Each pruned series is marked as removed, but historyChanged is not set here.
					markDeleted(seriesId);
				}
			}
			cursor.close();
		}
		db.close();
	}
	
	public void delete(String seriesId) {
		db = helper.getWritableDatabase();
		String sql = "delete from t_play_history where seriesId=?";
		db.execSQL(sql, new Object[] { seriesId });
		db.close();

		DongManApplication.historyChanged = true;
		// The mark is written only when a user is logged in, as markDeleted checks.
		markDeleted(seriesId);
	}
	
	/**
	 * Unlike delete(), this neither marks ids nor sets historyChanged.
	 */
	public void deleteAll() {
		db = helper.getWritableDatabase();
		String sql = "delete from t_play_history";
		db.execSQL(sql);
		db.close();
	}
		
	private void markDeleted(String id) {
		// With no current user nothing is recorded, so removals made while logged out never appear
		// in getDeleted.
		if (DongManApplication.currentUser == null) {
			return;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(id, new Date().getTime());
		// commit writes to storage synchronously before returning.
		editor.commit();
	}

	private void unmarkDeleted(String id) {
		// Unlike markDeleted, this runs even when no user is logged in.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(id);
		editor.commit();
	}

	public Map<String, ?> getDeleted() {
		// Returns every mark as a seriesId mapped to its Long timestamp.
		return prefs.getAll();
	}

	public void clearDeleted() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}
	
	public void close() {
		// Closes only the last handle stored in db; the other methods already close the handles
		// they open.
		if (db != null) {
			db.close();
		}
	}
	
	public int countAll()
	{
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from t_play_history", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}
}
