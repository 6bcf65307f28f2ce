/*
 * Creates the main app database with favourite, channel, history, group message, join request and
 * contact tables. onCreate issues one create-if-not-exists statement per table, and onUpgrade
 * reruns it. An upgrade therefore only adds tables that are missing and leaves existing tables and
 * their columns as they were.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: favourites, channels, play/read history and the group message tables. The
 * DAOs read rows by column position, so the column order below is the one they expect.
 */
public class DatabaseHelper2 extends SQLiteOpenHelper {
	private static final String DB_NAME = "dongman.db";
	/**
	 * Raising this makes installed databases run onUpgrade the next time they are opened.
	 */
	private static final int DB_VERSION = 1;

	public DatabaseHelper2(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 收藏：id长于8位的是漫画
		db.execSQL("create table if not exists t_collect(id text primary key, name text, img text, update_index integer, collectTime integer, lastup text, update_time text)");
		db.execSQL("create table if not exists t_channel(id integer primary key, name text, img text, intro text, order_index integer, ctype integer)");
		// 每集播放位置，-1 表示已看完
		db.execSQL("create table if not exists t_item_history(id text primary key, seriesId text, position integer)");
		// 每部动画一条播放记录
		db.execSQL("create table if not exists t_play_history(id text, vid text, seriesId text unique, vname text, resource_type integer, vfrom integer, url text, playtime integer, position integer, history_index text, play_type integer)");
		db.execSQL("create table if not exists t_book_history(book_id text primary key, book_name text, episode_id text, episode_name text, page_index integer, img_url text, read_time integer, screen_landscape text, history_index text)");
		db.execSQL("create table if not exists t_message_decline(groupId text unique, groupName text, intro text, isBuild integer)");
		db.execSQL("create table if not exists t_message_image(url text unique, groupId text)");
		// 入团申请：团长的和副团长的，status 为 ApplyMessage.InviteStatus 的序号
		db.execSQL("create table if not exists t_apply_message(id integer primary key autoincrement, fromUser text, groupId text, groupName text, time integer, reason text, status integer, ourGroupId text)");
		db.execSQL("create table if not exists t_deputy_message(id integer primary key autoincrement, fromUser text, groupId text, groupName text, time integer, reason text, status integer, ourGroupId text)");
		// ContactDao reads username, nick and header by position, in that order.
		db.execSQL("create table if not exists t_contact(username text primary key, nick text, header text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
