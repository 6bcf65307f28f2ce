/*
 * Stores one playback position per id in table t_item_history (id, seriesId, position). Rows are
 * read by column index 0–2, so the three columns must keep that order. Each method opens the
 * database from the helper, runs one query or write and closes it again; close() only closes the
 * last handle kept in db.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbero.entity.SeriesPosition;

import java.util.ArrayList;

public class ItemHistoryDao {

	private DatabaseHelper2 helper;
	private SQLiteDatabase db;

	public ItemHistoryDao(Context context)
	{
		helper = new DatabaseHelper2(context);
	}

	public SeriesPosition getById(String id)
	{
		db = helper.getReadableDatabase();
		// String.valueOf turns a null id into the text "null", so the query then looks for that
		// literal value.
		Cursor cursor = db.rawQuery("select * from t_item_history where id=?", new String[] { String.valueOf(id) });
		SeriesPosition history= null;
		// When no row matches, history stays null, and that null is what the caller receives.
		if (cursor.moveToFirst()) {
			String series_id = cursor.getString(1);
			int position = cursor.getInt(2);
			
			history = new SeriesPosition();
			history.setId(id);
			history.setSeries_id(series_id);
			history.setPosition(position);
		}
		cursor.close();
		db.close();
		return history;
	}
	
	public ArrayList<SeriesPosition> list()
	{
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from t_item_history", null);
		ArrayList<SeriesPosition> list_history= new ArrayList<SeriesPosition>();
		fillList(cursor, list_history);
		cursor.close();
		db.close();
		return list_history;
	}
	
	public ArrayList<SeriesPosition> listBySeries(String series_id)
	{
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from t_item_history where seriesId=?", new String[] { String.valueOf(series_id) });
		ArrayList<SeriesPosition> list_history= new ArrayList<SeriesPosition>();
		fillList(cursor, list_history);
		cursor.close();
		db.close();
		return list_history;
	}
	
	private void fillList(Cursor cursor, ArrayList<SeriesPosition> list_history) {
		// The cursor starts before the first row, so moveToNext visits every row, and an empty
		// result leaves the list empty.
		while (cursor.moveToNext()) {
			String id = cursor.getString(0);
			String series_id = cursor.getString(1);
			int position = cursor.getInt(2);
			
			SeriesPosition history = new SeriesPosition();
			history.setId(id);
			history.setSeries_id(series_id);
			history.setPosition(position);
			list_history.add(history);
		}
	}

	public long updateOrInsert(SeriesPosition history) {
		db = helper.getWritableDatabase();
		ContentValues values_item = new ContentValues();
		values_item.put("id", history.getId());
		values_item.put("seriesId", history.getSeries_id());
		values_item.put("position", history.getPosition());
		// replace drops any row that clashes on a unique key and then inserts the new one; it
		// returns the new row id, or -1 on failure.
		long rowid = db.replace("t_item_history", null, values_item);
		db.close();
		return rowid;
	}
	
	public void delete(String id) {
		db = helper.getWritableDatabase();
		String sql = "delete from t_item_history where id=?";
		db.execSQL(sql, new Object[] { id });
		db.close();
	}
	
	public void deleteAll()
	{
		db = helper.getWritableDatabase();
		String sql = "delete from t_item_history";
		db.execSQL(sql);
		db.close();
	}
	
	public void close()
	{
		if (db != null) {
			db.close();
		}
	}
	
	public int countAll()
	{
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from t_item_history", null);
		cursor.moveToFirst();
		// count(*) always yields exactly one row, so moveToFirst needs no check.
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}
}
