/*
 * Reads and writes rows of the message_user table on behalf of the user currently stored by
 * SharedPreferenceData. The constructor opens a writable database. Every public method other than
 * Close shuts the helper and the database through Close before it returns, including the early
 * return of an insert, so an instance serves a single call and the next call needs a new
 * MessageHelper. Writes run in a transaction while holding a lock on the instance. The username
 * column is filled from the default user's name, and the deletes and the notification count filter
 * on it.
 */
package com.evrino.rollereye.DataBase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrino.rollereye.Utils.CommonUtils;
import com.evrino.rollereye.Utils.JCType;

public class MessageHelper {

	private SQLiteDatabase db;
	private DatabaseHelper localDBHelper;
	private Context context;

	public MessageHelper(Context context) {
		localDBHelper = new DatabaseHelper(context, DatabaseUtil.localDB, null, DatabaseUtil.localDBVersion);
		// Opening here runs DatabaseHelper.onCreate when the database file does not exist yet, so
		// the tables are in place before any query below.
		db = localDBHelper.getWritableDatabase();
		this.context = context;
	}

	/**
	 * 插入一条未读信息
	 * @param mid 信息id
	 * @param text 信息内容
	 */
	public void InsertUnreadMessage(final String mid, final String title, final String text, final String createDate, final String ext, int type){

		// 验证message是否存在，存在则返回
		String checksql = "select 1 from message_user where mid = ?;";
		// Duplicate check: if a row already has this mid, the method closes the database and
		// returns without inserting, so a repeated mid keeps its first title, content and status.
		Cursor cursor = db.rawQuery(checksql, new String[]{String.valueOf(mid)});
		if (cursor.moveToNext()){
			cursor.close();
			Close();
			return;
		}
		cursor.close();

		String sql = "insert into message_user ('mid','username','title','content','date','ext','type','status') " +
				"VALUES (?,?,?,?,?,?,?,?)";
		// A default user must be stored when this runs, because getDefaultUser's map is
		// dereferenced directly; String.valueOf turns a missing username entry into the text
		// "null".
		Object[] args = {
				JCType.CheckString(mid),
				String.valueOf(SharedPreferenceData.getDefaultUser(context).get("username")),
				JCType.CheckString(title),
				JCType.CheckString(text),
				JCType.CheckString(createDate),
				JCType.CheckString(ext),
				type,
				0 // 0: unread 1:read
		};

		// The lock orders only calls made on this same instance; separate MessageHelper objects
		// each lock themselves.
		synchronized (this) {
			db.beginTransaction();
			try {
				db.execSQL(sql, args);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			Close();
		}
	}

	/**
	 * Works like InsertUnreadMessage, including the duplicate check, but the new row starts with
	 * status 1 (read).
	 */
	public void InsertReadMessage(final String mid, final String title, final String text, final String createDate, final String ext, int type){

		// 验证message是否存在，存在则返回
		String checksql = "select 1 from message_user where mid = ?;";
		Cursor cursor = db.rawQuery(checksql, new String[]{String.valueOf(mid)});
		if (cursor.moveToNext()){
			cursor.close();
			Close();
			return;
		}
		cursor.close();

		String sql = "insert into message_user ('mid','username','title','content','date','ext','type','status') " +
				"VALUES (?,?,?,?,?,?,?,?)";
		Object[] args = {
				JCType.CheckString(mid),
				String.valueOf(SharedPreferenceData.getDefaultUser(context).get("username")),
				JCType.CheckString(title),
				JCType.CheckString(text),
				JCType.CheckString(createDate),
				JCType.CheckString(ext),
				type,
				1 // 0: unread 1:read
		};

		synchronized (this) {
			db.beginTransaction();
			try {
				db.execSQL(sql, args);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			Close();
		}
	}

	/**
	 * Removes only the current user's type 1 rows; other types and other users' rows stay.
	 */
	public void deleteAllUserNotification(){
		String sql = "delete from message_user where username = ? and type = 1 ;";
		Object[] args = {String.valueOf(SharedPreferenceData.getDefaultUser(context).get("username"))};
		synchronized (this) {
			db.beginTransaction();
			try {
				db.execSQL(sql, args);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			Close();
		}
	}

	public void deleteAllUserMessage(){
		// "like" with the bare username as its pattern matches that name exactly unless it
		// contains % or _, and SQLite's like ignores ASCII case.
		String sql = "delete from message_user where username like ?;";
		Object[] args = {String.valueOf(SharedPreferenceData.getDefaultUser(context).get("username"))};
		synchronized (this) {
			db.beginTransaction();
			try {
				db.execSQL(sql, args);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			Close();
		}
	}

	public void deleteNotificationAfterMid(final String mid){
		// mid is a text column, so "mid < ?" compares strings, not numbers. For example, with "10"
		// passed in, a row with mid "9" is kept because "9" sorts after "10".
		String sql = "delete from message_user where username like ? and  mid < ? and type = 1 ;";
		Object[] args = {String.valueOf(SharedPreferenceData.getDefaultUser(context).get("username")), String.valueOf(mid)};
		synchronized (this) {
			db.beginTransaction();
			try {
				db.execSQL(sql, args);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			Close();
		}
	}

	public void updateMessageStatus(final String mid)	{
		// There is no username filter, so the message is marked read whichever user it was stored
		// for.
		String sql = "update message_user set status = 1 where mid = ? ;";
		Object[] args = {String.valueOf(mid)};
		synchronized (this) {
			db.beginTransaction();
			try {
				db.execSQL(sql, args);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			Close();
		}
	}

	/**
	 * Returns true unless some matching row has status 0, so an unknown mid with no rows also
	 * reports as read.
	 */
	public boolean checkMessageIsRead(String mid){
		String []name = {"status"};
		Cursor cursor = db.query("message_user", name, "mid like ?", new String[]{String.valueOf(mid)}, null, null, null);

		boolean status = true;
		while(cursor.moveToNext()){
			int num = cursor.getInt(cursor.getColumnIndex("status"));
			if(num == 0){
				status = false;
			}
		}
		cursor.close();
		Close();
		return status;
	}

	public int checkUnreadNotification(){
		int count = 0;
		// count(*) always yields one row, so the loop reads it once, and count starts at 0.
		String sql = "select count(*) from message_user where type = 1 and status = 0 and username like ?;";
		String[] args = {String.valueOf(SharedPreferenceData.getDefaultUser(context).get("username"))};
		synchronized (this) {
			Cursor cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()){
				count =  cursor.getInt(0);
			}
			cursor.close();
			Close();
		}
		// The count is handed to a CommonUtils helper after the lock is released and the database
		// is already closed, then returned to the caller.
		CommonUtils.setSamsungNum(context,count);
		return count;
	}

	/**
	 * Counts unread type 2 rows across all users, because this query has no username filter.
	 */
	public int checkUnreadAnnoucement(){
		synchronized (this) {
			int count = 0;
			String sql = "select count(*) from message_user where type = 2 and status = 0 ;";
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()){
				count =  cursor.getInt(0);
			}
			cursor.close();
			Close();
			return count;
		}
	}


	/**
	 * Closes the helper first, then the database handle. Any exception is printed and swallowed,
	 * so callers never see a close failure.
	 */
	public void Close(){
		try {
			if (localDBHelper != null) {
				localDBHelper.close();
			}
			if (db != null) {
				db.close();
			}
		}
		catch (Exception  e) {
			System.out.println("MessageHelper");
			e.printStackTrace();
		}
	}

}
