/*
 * Keeps group records (groupId, groupName, intro, isBuild) in table t_message_decline and maps
 * rows to GroupInfo2 by column position 0–3. Each call opens and closes its own database handle.
 * fillList also closes the cursor it walks, which is why list() does not close it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbero.entity.GroupInfo2;

import java.util.ArrayList;

public class MessageDeclineDao {

	private DatabaseHelper2 helper;
	private SQLiteDatabase db;

	public MessageDeclineDao(Context context)
	{
		helper = new DatabaseHelper2(context);
	}
	
	public ArrayList<GroupInfo2> list()
	{
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from t_message_decline", null);
		ArrayList<GroupInfo2> list_msg_decline= new ArrayList<GroupInfo2>();
		fillList(cursor, list_msg_decline);
		db.close();
		return list_msg_decline;
	}
	
	private void fillList(Cursor cursor, ArrayList<GroupInfo2> list_msg_decline) {
		while (cursor.moveToNext()) {
			String group_id = cursor.getString(0);
			String group_name = cursor.getString(1);
			String intro = cursor.getString(2);
			// isBuild is read back as an int, so whatever getIs_build stored returns as a number.
			int is_build=cursor.getInt(3);
			
			GroupInfo2 message_decline = new GroupInfo2();
			message_decline.setGroupId(group_id);
			message_decline.setGroupName(group_name);
			message_decline.setIntro(intro);
			message_decline.setIs_build(is_build);
			list_msg_decline.add(message_decline);
		}
		cursor.close();
	}

	public long updateOrInsert(GroupInfo2 msg_decline) {
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("groupId", msg_decline.getGroupId());
		values.put("groupName", msg_decline.getGroupName());
		values.put("intro", msg_decline.getIntro());
		values.put("isBuild", msg_decline.getIs_build());
		
		// replace drops any existing row that clashes on a unique key before inserting, so writing
		// the same key again overwrites instead of duplicating; it returns the row id, or -1 on
		// failure.
		long rowid = db.replace("t_message_decline", null, values);
		db.close();
		return rowid;
	}
	
	public void delete(String group_id)
	{
		db = helper.getWritableDatabase();
		String sql = "delete from t_message_decline where groupId=?";
		// Deletes every row with this groupId; an unknown id removes nothing.
		db.execSQL(sql, new Object[] { group_id });
		db.close();
	}
	
	public void deleteAll()
	{
		db = helper.getWritableDatabase();
		String sql = "delete from t_message_decline";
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
		Cursor cursor = db.rawQuery("select count(*) from t_message_decline", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}
}
