/*
 * Keeps download records of book episodes in the t_download_book table. Rows are read into
 * BookEpisode objects through fillList, counted or listed by status code, and changed by id. Each
 * method asks helper for a handle and stores it in the shared database field, which close() later
 * closes. Status 2 marks a finished download and 4 a paused one. updateProgress moves a row to 1
 * or 2, and stopAllRunning turns 1 into 4. updateOrInsert and the update methods are synchronized
 * on this instance, and startAll, pauseAll and recoverRecord go through them row by row.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbero.entity.BookEpisode;
import com.torbero.entity.DownloadItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownloadDao {
	private DbHelper helper;
	/**
	 * Last handle obtained from helper. Every method overwrites it, and close() closes only the
	 * one stored here.
	 */
	private SQLiteDatabase database;

	public DownloadDao(Context context) {
		helper = new DbHelper(context);
	}

	/**
	 * 判断是否存在某个字段，如不存在则添加该字段
	 * @param fieldName
	 * @param fieldType
	 */
	public void checkColumns(String tab_name,String fieldName,String fieldType,String value_default){
		// One row is enough because the cursor reports the table's column names even when the
		// table is empty. getColumnIndex returns -1 for a name that is absent.
		database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from "+tab_name+" limit 1", null);
		int index = cursor.getColumnIndex(fieldName);
		cursor.close();
		if(index<0){
			addColumn(tab_name,fieldName,fieldType,value_default);
		}
	}
	/**
	 * 添加某个字段
	 * @param fieldName
	 * @param fieldType
	 */
	private void addColumn(String tab_name,String fieldName,String fieldType,String value_default){
		database = helper.getWritableDatabase();
		// SQLite appends a new column after the existing ones, so the column positions read by
		// fillList and getById stay valid.
		database.execSQL("ALTER TABLE "+tab_name+" ADD COLUMN "+fieldName+" "+fieldType);
		// A non-null default is written into every existing row. With null, no update runs.
		if(value_default!=null){
			database.execSQL("update "+tab_name+" set "+fieldName+"=?", new Object[]{value_default});
		}
	}
	public ArrayList<DownloadItem> list() {
		database = helper.getReadableDatabase();
		// All rows are returned, in no particular order.
		Cursor cursor = database.rawQuery("select * from t_download_book",null);
		ArrayList<DownloadItem> list_book=new ArrayList<DownloadItem>();
		fillList(cursor, list_book);
		return list_book;
	}
	/**
	 * 总缓存数量，包括缓存完成、等待下载、已暂停、下载中
	 */
	public int countAll(){
		database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select count(*) from t_download_book",null);
		// count(*) always yields exactly one row, so moveToFirst succeeds and an empty table
		// returns 0.
		cursor.moveToFirst();
		int count=cursor.getInt(0);
		cursor.close();
		return count;
	}
	/**
	 * 未完成下载的总数量
	 */
	public int countDownloading(){
		database = helper.getReadableDatabase();
		// Every status except the finished code 2 is counted, paused rows included.
		Cursor cursor = database.rawQuery("select count(*) from t_download_book where status!=2",null);
		cursor.moveToFirst();
		int count=cursor.getInt(0);
		cursor.close();
		return count;
	}
	/**
	 * 已下载完成的总数量
	 */
	public int countDownloaded(){
		database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select count(*) from t_download_book where status=2",null);
		cursor.moveToFirst();
		int count=cursor.getInt(0);
		cursor.close();
		return count;
	}
	public int countRunning(){
		database = helper.getReadableDatabase();
		// Only codes 1 and 3 are counted, the same set that listRestart selects.
		Cursor cursor = database.rawQuery("select count(*) from t_download_book where status in(1,3)",null);
		cursor.moveToFirst();
		int count=cursor.getInt(0);
		cursor.close();
		return count;
	}
	public ArrayList<DownloadItem> listByBook(String book_id) {
		database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from t_download_book where book_id=?",new String[]{String.valueOf(book_id)});
		ArrayList<DownloadItem> list_book=new ArrayList<DownloadItem>();
		fillList(cursor, list_book);
		return list_book;
	}
	public ArrayList<DownloadItem> listByBook_downloaded(String book_id) {
		database = helper.getReadableDatabase();
		// Ordered by id, so one book's finished episodes come back in id order. The other queries
		// have no ORDER BY.
		Cursor cursor = database.rawQuery("select * from t_download_book where book_id=? and status=2 order by id",new String[]{String.valueOf(book_id)});
		ArrayList<DownloadItem> list_book=new ArrayList<DownloadItem>();
		fillList(cursor, list_book);
		return list_book;
	}
	public ArrayList<DownloadItem> listDownloading() {
		database = helper.getReadableDatabase();
		Cursor cursor_unDone = database.rawQuery("select * from t_download_book where status!=2",null);
		ArrayList<DownloadItem> list_book=new ArrayList<DownloadItem>();
		fillList(cursor_unDone, list_book);
		return list_book;
	}
	public ArrayList<DownloadItem> listDownloaded() {
		database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from t_download_book where status=2",null);
		ArrayList<DownloadItem> list_book=new ArrayList<DownloadItem>();
		fillList(cursor, list_book);
		return list_book;
	}
	public ArrayList<DownloadItem> listRestart() {
		database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from t_download_book where status in(1,3)",null);
		ArrayList<DownloadItem> list_book=new ArrayList<DownloadItem>();
		fillList(cursor, list_book);
		return list_book;
	}
	public ArrayList<DownloadItem> listStartAll() {
		database = helper.getReadableDatabase();
		// Selects codes 4 and 5, where 4 is the code that pauseAll and stopAllRunning write.
		Cursor cursor_unDone = database.rawQuery("select * from t_download_book where status in(4,5)",null);
		ArrayList<DownloadItem> list_book=new ArrayList<DownloadItem>();
		fillList(cursor_unDone, list_book);
		return list_book;
	}
	public void stopAllRunning(){
		try {
			database = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("status", 4);
			// Only rows at 1 change to 4. Rows at 3 are left alone, even though countRunning
			// counts them.
			database.update("t_download_book", cv, "status=1", null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public ArrayList<DownloadItem> listByStatus(int status) {
		database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from t_download_book where status="+status,null);
		ArrayList<DownloadItem> list_book=new ArrayList<DownloadItem>();
		fillList(cursor, list_book);
		return list_book;
	}
	/**
	 * Reads each row by column position and never reads position 4, so it depends on the table's
	 * column order. It closes the cursor, so callers must not use the cursor afterwards.
	 */
	private void fillList(Cursor cursor,ArrayList<DownloadItem> list_book){
		while (cursor.moveToNext()) {
			String id=cursor.getString(0);
			String book_id=cursor.getString(1);
			String episode_name=cursor.getString(2);
			String book_name=cursor.getString(3);
			long time=cursor.getLong(5);
			int progress=cursor.getInt(6);
			int total_size=cursor.getInt(7);
			int status=cursor.getInt(8);
			String local_path=cursor.getString(9);
			int book_clear=cursor.getInt(10);
			
			// A BookEpisode goes into a DownloadItem list, which compiles only because BookEpisode
			// is a DownloadItem.
			BookEpisode book=new BookEpisode();
			book.setId(id);
			book.setBook_id(book_id);
			book.setEpisode_name(episode_name);
			book.setBook_name(book_name);
			book.setDownloadTime(time);
			book.setProgress(progress);
			book.setTotal_size(total_size);
			book.setStatus(status);
			book.setLocal_path(local_path);
			book.setClear(book_clear);
			list_book.add(book);
		}
		cursor.close();
    }
	public boolean isExisted(String id){
		database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from t_download_book where id=?",new String[]{String.valueOf(id)});
		// Any number of matching rows above zero gives true.
		int count=cursor.getCount();
		cursor.close();
		if(count>0){
			return true;
		}else{
			return false;
		}
		
	}
	public boolean isDownloadCompleted(String id){
		database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from t_download_book where id=? and status=2",new String[]{String.valueOf(id)});
		int count=cursor.getCount();
		cursor.close();
		if(count>0){
			return true;
		}else{
			return false;
		}
	}
	public BookEpisode getById(String id) {
		database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from t_download_book where id=?",new String[]{String.valueOf(id)});
		// Returns null when no row matches. The id is taken from the argument, not from column 0.
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			String book_id=cursor.getString(1);
			String episode_name=cursor.getString(2);
			String book_name=cursor.getString(3);
			long time=cursor.getLong(5);
			int progress=cursor.getInt(6);
			int total_size=cursor.getInt(7);
			int status=cursor.getInt(8);
			String local_path=cursor.getString(9);
			int book_clear=cursor.getInt(10);
			BookEpisode book=new BookEpisode();
			book.setId(id);
			book.setBook_id(book_id);
			book.setEpisode_name(episode_name);
			book.setBook_name(book_name);
			book.setDownloadTime(time);
			book.setProgress(progress);
			book.setTotal_size(total_size);
			book.setStatus(status);
			book.setLocal_path(local_path);
			book.setClear(book_clear);
			cursor.close();
			return book;
		}else{
			cursor.close();
			return null;
		}
	}

	public synchronized boolean updateOrInsert(BookEpisode book){
		boolean isSuccess=false;
		// A null id skips the database entirely and returns false.
		if(book.getId()!=null){
			try {
				database = helper.getWritableDatabase();
				boolean isExisted = false;
				Cursor cursor = database.rawQuery("select * from t_download_book where id=?",new String[]{book.getId()});
				if(cursor.getCount()>0){
					isExisted = true;
				}
				cursor.close();
				ContentValues cv = new ContentValues();
				// status is the only value set before the branch, so an existing row gets just its
				// status changed and the book's other fields are ignored.
				cv.put("status", book.getStatus());
				
				if (isExisted) {
					database.update("t_download_book", cv, "id=?", new String[]{book.getId()});
					isSuccess=true;
				} else {
					cv.put("id", book.getId());
					cv.put("book_id", book.getBook_id());
					cv.put("episode_name", book.getEpisode_name());
					cv.put("book_name", book.getBook_name());
					cv.put("img_url", book.getImg_url());
					// downloadTime is stamped with the current time in milliseconds instead of
					// coming from the book.
					cv.put("downloadTime", new Date().getTime());
					cv.put("progress", book.getProgress());
					cv.put("total_size", book.getTotal_size());
					cv.put("local_path", book.getLocal_path());
					cv.put("book_clear", book.getClear());
					// SQLiteDatabase.insert returns -1 on failure instead of throwing.
					long id = database.insert("t_download_book", null, cv);
					if (id < 0) {
						isSuccess=false;
					}else{
						isSuccess=true;
					}
				}
			} catch (Exception e) {
				// Any exception is printed and the method returns false.
				e.printStackTrace();
			}
		}
		return isSuccess;
	}
	public void recoverRecord(ArrayList<BookEpisode> list){
		// A null or empty list does nothing. Each record goes through updateOrInsert and its
		// result is ignored, so rows already present only take the record's status.
		if (list != null && list.size() >= 1) {
			try {
				database = helper.getWritableDatabase();
				for (BookEpisode book : list) {
					updateOrInsert(book);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	public synchronized void updateProgress(String id,int progress) {
		try {
			database = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("progress", progress);
			// For example, progress 40 sets status 1, while progress 100 sets status 2 and
			// restamps downloadTime as the finish time.
			if (progress == 100) {
				cv.put("status", 2);
				cv.put("downloadTime", new Date().getTime());
			} else {
				cv.put("status", 1);
			}
			database.update("t_download_book", cv, "id=?", new String[]{String.valueOf(id)});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public synchronized void updateStatus(String id,int status) {
		try {
			database = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("status", status);
			database.update("t_download_book", cv, "id=?", new String[]{String.valueOf(id)});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public synchronized void updateDownloadPath(String id,String local_path) {
		try {
			database = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("local_path", local_path);
			// Progress goes back to 0 together with the new path, and status is left unchanged.
			cv.put("progress", 0);
			database.update("t_download_book", cv, "id=?", new String[]{String.valueOf(id)});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void delete(String id){
		try {
			database = helper.getWritableDatabase();
			// An id with no row deletes nothing and raises no error.
			database.execSQL("delete from t_download_book where id=?", new Object[]{String.valueOf(id)});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void deleteAll(){
		try {
			database = helper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Only obtaining the handle is guarded, so a failure of this delete propagates to the
		// caller.
		database.execSQL("delete from t_download_book");
	}
	public void startAll(List<BookEpisode> list_book){
		for(BookEpisode book:list_book){
			// Every item not already at 1 is set to 1, finished ones at 2 included. The change is
			// made both on the passed object and in its row.
			if(book.getStatus()!=1){
				book.setStatus(1);
				updateStatus(book.getId(),book.getStatus());
			}
		}
	}
	public void pauseAll(List<BookEpisode> list_book){
		// The passed objects are changed too, so callers see the new status without reloading.
		// Items already at 4 are written again.
		for(BookEpisode book:list_book){
			if(book.getStatus()!=2){// 已完成(2)的跳过，其余暂停下载(4)
				book.setStatus(4);
				updateStatus(book.getId(),book.getStatus());
			}
		}
	}
	public void close() {
		// Closes only the handle stored last. Later calls ask helper for a handle again.
		if (database != null) {
			database.close();
		}
	}
}
