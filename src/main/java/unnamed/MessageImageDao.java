/*
 * Records image URLs per chat group in table t_message_image, with url in column 0 and groupId in
 * column 1. list() returns every pair as GroupLink objects, and list_url returns only the URLs of
 * one group. Both hand the cursor to a fill helper that walks it and closes it, and each method
 * opens and closes its own handle.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbero.entity.GroupLink;

import java.util.ArrayList;

public class MessageImageDao {

	private DatabaseHelper2 helper;
	private SQLiteDatabase db;

	public MessageImageDao(Context context)
	{
		helper = new DatabaseHelper2(context);
	}
	
	public ArrayList<GroupLink> list()
	{
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from t_message_image", null);
		ArrayList<GroupLink> links= new ArrayList<GroupLink>();
		fillList(cursor, links);
		db.close();
		return links;
	}
	
	
	public ArrayList<String> list_url(String group_id)
	{
		db = helper.getReadableDatabase();
		// Because only url is selected, it becomes column 0 of this cursor, which is the column
		// fillUrls reads.
		Cursor cursor = db.rawQuery("select url from t_message_image where groupId=?", new String[] { String.valueOf(group_id) });
		ArrayList<String> urls= new ArrayList<String>();
		fillUrls(cursor, urls);
		db.close();
		return urls;
	}

	private void fillUrls(Cursor cursor, ArrayList<String> urls) {
		
		while (cursor.moveToNext()) {
			String url= cursor.getString(0);
			urls.add(url);
		}
		cursor.close();
	}
	
	private void fillList(Cursor cursor, ArrayList<GroupLink> links) {
		while (cursor.moveToNext()) {
			String url= cursor.getString(0);
			String group_id = cursor.getString(1);
			
			GroupLink message_image = new GroupLink();
			message_image.setUrl(url);
			message_image.setGroupId(group_id);
			links.add(message_image);
		}
		cursor.close();
	}

	public long updateOrInsert(GroupLink msg_image) {
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("groupId", msg_image.getGroupId());
		values.put("url", msg_image.getUrl());
		// replace inserts a new row unless it clashes on a unique key, in which case the old row
		// is dropped first; it returns the row id, or -1 on failure.
		long rowid = db.replace("t_message_image", null, values);
		db.close();
		return rowid;
	}
	
	public void delete(String group_id)
	{
		db = helper.getWritableDatabase();
		String sql = "delete from t_message_image where groupId=?";
		// Removes every URL recorded for the group in one statement.
		db.execSQL(sql, new Object[] { group_id });
		db.close();
	}
	
	public void deleteAll()
	{
		db = helper.getWritableDatabase();
		String sql = "delete from t_message_image";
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
		Cursor cursor = db.rawQuery("select count(*) from t_message_image", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}
}
