/*
 * Stores and queries uid, username and email rows in the local SQLite table device_user through a
 * DatabaseHelper opened writable in the constructor. Each write runs its one statement inside a
 * transaction, and every public operation ends by calling Close, which closes the helper and the
 * database. A second call on the same instance would therefore hit a closed database, so create a
 * new UserHelper for each operation.
 */
package com.evrino.rollereye.DataBase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class UserHelper {
    private SQLiteDatabase db;
    private DatabaseHelper localDBHelper;
    private Context context;

    public UserHelper(Context context) {
        localDBHelper = new DatabaseHelper(context, DatabaseUtil.localDB, null, DatabaseUtil.localDBVersion);
        db = localDBHelper.getWritableDatabase();
        this.context = context;
    }

    public void deleteUserDevice(String username) {
        // LIKE treats % and _ in username as wildcards and, in SQLite, ignores ASCII case, so
        // "ann%" removes rows for every username starting with ann or Ann.
        String sql = "delete from device_user where username like ?;";
        synchronized (this) {
            db.beginTransaction();
            try {
                db.execSQL(sql, new Object[]{username});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Close();
        }
    }

    public void InsertUpdataUser(String uid, String username, String email) {
        // REPLACE inserts the row, or deletes and reinserts it when it collides with a unique
        // constraint on the table.
        String sql = "replace into device_user ('uid','username','email') VALUES (?,?,?)";
        synchronized (this) {
            db.beginTransaction();
            try {
                db.execSQL(sql, new Object[]{uid, username, email});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Close();
        }
    }

    public void DeleteUser(String uid, String username) {
        String sql = "delete from device_user where uid = ? and username = ?;";
        synchronized (this) {
            db.beginTransaction();
            try {
                db.execSQL(sql, new Object[]{uid, username});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Close();
        }
    }

    public List<String> getDevicesItem(String username) {
        List<String> deviceUidList = new ArrayList<>();
        String[] columns = new String[]{"uid"};
        String[] columnstar = new String[]{"*"};
        Cursor cursor = null;
        try {
            // String.valueOf turns a null username into the text "null", so null matches only rows
            // stored under that literal name; all columns are fetched but only uid is read.
            cursor = db.query("device_user", columnstar, "username = ?", new String[]{String.valueOf(username)}, null, null, null);
            while (cursor.moveToNext()) {
                deviceUidList.add(cursor.getString(cursor.getColumnIndex(columns[0])));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            Close();
        }
        return deviceUidList;
    }

    public void Close() {
        try {
            if (localDBHelper != null) {
                localDBHelper.close();
            }

            if (db != null) {
                db.close();
            }
        } catch (Exception e) {
            System.out.println("UerHelper");
            e.printStackTrace();
        }
    }
}
