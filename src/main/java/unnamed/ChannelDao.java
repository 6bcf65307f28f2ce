/*
 * Stores channel records in the t_channel table through a DatabaseHelper2 connection. It reads
 * them in order_index order, rewrites order values, replaces all channels of one ctype and deletes
 * them by id. Each public method opens its own handle into the shared db field and closes it
 * before returning. checkColumn lets callers add a missing column before later queries depend on
 * it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbero.entity.ChannelInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChannelDao {

	private DatabaseHelper2 helper;
	private SQLiteDatabase db;

	public ChannelDao(Context context) {
		helper = new DatabaseHelper2(context);
	}

	/**
	 * Reads at most one row only to learn the table's column set, so it also works on an empty
	 * table. getColumnIndex returns -1 for an absent name, and that triggers the ALTER.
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
		// With a null default, existing rows keep NULL in the new column; otherwise every existing
		// row gets the given value.
		if (value_default != null) {
			db.execSQL("update " + tableName + " set " + columnName + "=?", new Object[] { value_default });
		}
	}

	public ArrayList<ChannelInfo> list() {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from t_channel order by order_index", null);
		ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
		readChannels(cursor, channels);
		cursor.close();
		db.close();
		return channels;
	}

	public ArrayList<ChannelInfo> listByType(int ctype) {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from t_channel where ctype="+ctype+" order by order_index", null);
		ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
		readChannels(cursor, channels);
		cursor.close();
		db.close();
		return channels;
	}
	
	/**
	 * Reads by position, so it relies on t_channel's columns being in the order id, name, picture
	 * URL, intro, order_index, ctype.
	 */
	private void readChannels(Cursor cursor, ArrayList<ChannelInfo> channels) {
		while (cursor.moveToNext()) {
			int id = cursor.getInt(0);
			String name = cursor.getString(1);
			String url = cursor.getString(2);
			String intro = cursor.getString(3);
			int order_index = cursor.getInt(4);
			int ctype = cursor.getInt(5);
			ChannelInfo channel = new ChannelInfo();
			channel.setId(id);
			channel.setName(name);
			channel.setPicture(url);
			channel.setIntro(intro);
			channel.setOrder_index(order_index);
			channel.setCtype(ctype);
			channels.add(channel);
		}
	}

	/**
	 * Each entry moves one channel: the key is the channel id and the value its new order_index,
	 * so {7=0, 3=1} puts channel 7 first. Ids with no row change nothing.
	 */
	public void updateOrder(HashMap<Integer, Integer> ids_update) {
		db = helper.getWritableDatabase();
		int id;
		int index;
		for (Integer integer : ids_update.keySet()) {
			id = integer;
			index = ids_update.get(id);
			db.execSQL("update t_channel set order_index=" + index + " where id=" + id);
		}
		db.close();
	}

	public boolean saveCollectedChannels(List<ChannelInfo> channel_selected, int ctype) {
		if (channel_selected == null) {
			return false;
		} else {
			db = helper.getWritableDatabase();
			// Clearing the whole ctype first makes the list the complete new set for that type, so
			// channels missing from it are dropped. replace then overwrites any remaining row that
			// shares a unique key with a new one.
			String sql_clear = "delete from t_channel where ctype="+ctype;
			db.execSQL(sql_clear);
			for (ChannelInfo channel : channel_selected) {
				ContentValues values = new ContentValues();
				values.put("id", channel.getId());
				values.put("name", channel.getName());
				values.put("img", channel.getPicture());
				values.put("intro", channel.getIntro());
				values.put("order_index", channel.getOrder_index());
				values.put("ctype", channel.getCtype());
				db.replace("t_channel", null, values);
			}
			db.close();
			return true;
		}
	}

	public boolean delete(int id) {
		db = helper.getWritableDatabase();
		db.execSQL("delete from t_channel where id=" + id);
		db.close();
		return true;
	}

	public void close() {
		if (db != null) {
			db.close();
		}
	}
}
