/*
 * Mirrors the contact list in the t_contact table through DatabaseHelper2: saveContactList
 * replaces the whole stored list, and getContactList reads it back as a map keyed by username.
 * Both methods open and close their own database handle.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbero.chat.domain.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通讯录表 t_contact(username, nick, header)
 */
public class ContactDao {
	private DatabaseHelper2 helper;

	public ContactDao(Context context) {
		helper = new DatabaseHelper2(context);
	}

	public void saveContactList(List<User> contactList) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Clearing first makes the table hold exactly the given list; replace then keeps the last
		// entry when two users share a username.
		db.delete("t_contact", null, null);
		for (User user : contactList) {
			ContentValues values = new ContentValues();
			values.put("username", user.getUsername());
			values.put("nick", user.getNick());
			values.put("header", user.getHeader());
			db.replace("t_contact", null, values);
		}
		db.close();
	}

	public Map<String, User> getContactList() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select username, nick, header from t_contact", null);
		// An empty table yields an empty map, not null.
		Map<String, User> users = new HashMap<String, User>();
		while (cursor.moveToNext()) {
			User user = new User();
			user.setUsername(cursor.getString(0));
			user.setNick(cursor.getString(1));
			user.setHeader(cursor.getString(2));
			users.put(user.getUsername(), user);
		}
		cursor.close();
		db.close();
		return users;
	}

	public void close() {
		helper.close();
	}
}
