/*
 * Stores join applications in one SQLite table, chosen by the protected constructor or defaulting
 * to t_apply_message. Each method opens the database from DatabaseHelper2, runs a single insert,
 * query, update or delete, and closes it, so no connection is held between calls. Status is saved
 * as its enum ordinal and restored by indexing InviteStatus.values().
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbero.chat.domain.ApplyMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 团长收到的入团申请（表 t_apply_message）；副团长的见 DatabaseHelper
 */
public class InviteMessageDao {
	private DatabaseHelper2 helper;
	private final String table;

	public InviteMessageDao(Context context) {
		this(context, "t_apply_message");
	}

	/**
	 * Protected so a subclass can reuse the same columns on a different table name.
	 */
	protected InviteMessageDao(Context context, String table) {
		helper = new DatabaseHelper2(context);
		this.table = table;
	}

	/** 保存申请，返回新行的id */
	public int saveMessage(ApplyMessage message) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fromUser", message.getFrom());
		values.put("groupId", message.getGroupId());
		values.put("groupName", message.getGroupName());
		values.put("time", message.getTime());
		values.put("reason", message.getReason());
		// Because only the ordinal is stored, reordering or inserting InviteStatus constants
		// changes how existing rows read back.
		values.put("status", message.getStatus().ordinal());
		values.put("ourGroupId", message.getOurGroupId());
		// SQLiteDatabase.insert returns -1 when the row could not be written, and that value is
		// then set on the message and returned.
		int id = (int) db.insert(table, null, values);
		message.setId(id);
		db.close();
		return id;
	}

	/** 按保存顺序返回全部申请 */
	public List<ApplyMessage> getMessagesList() {
		SQLiteDatabase db = helper.getReadableDatabase();
		// Ordering by id gives save order as long as ids grow with each insert.
		Cursor cursor = db.rawQuery("select id, fromUser, groupId, groupName, time, reason, status, ourGroupId from "
				+ table + " order by id", null);
		List<ApplyMessage> messages = new ArrayList<ApplyMessage>();
		while (cursor.moveToNext()) {
			ApplyMessage message = new ApplyMessage();
			message.setId(cursor.getInt(0));
			message.setFrom(cursor.getString(1));
			message.setGroupId(cursor.getString(2));
			message.setGroupName(cursor.getString(3));
			message.setTime(cursor.getLong(4));
			message.setReason(cursor.getString(5));
			// A stored number outside the enum's range would throw ArrayIndexOutOfBoundsException
			// here.
			message.setStatus(ApplyMessage.InviteStatus.values()[cursor.getInt(6)]);
			message.setOurGroupId(cursor.getString(7));
			messages.add(message);
		}
		cursor.close();
		db.close();
		return messages;
	}

	public void updateMessage(int id, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The keys in values must be column names; only the row with this id is changed.
		db.update(table, values, "id = ?", new String[] { String.valueOf(id) });
		db.close();
	}

	/** 删除某人的全部申请 */
	public void deleteMessage(String from) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Deletes every row from this user, whatever group it was for.
		db.delete(table, "fromUser = ?", new String[] { from });
		db.close();
	}
}
