/*
 * Opens the app's local SQLite database through the platform open helper. The first time the
 * database file is created, it builds three tables: device connection records keyed by serial
 * number, a link between users and device uids, and messages keyed by message id with a numeric
 * type and read status.
 */
package com.evrino.rollereye.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public Context context;

    /**
     * 
     * @param context
     * @param name 数据库名称
     * @param factory
     * @param version 数据库版本
     */
    public DatabaseHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {

        super(context, name, factory, version);
        this.context = context;

    }


    @Override
    public void onCreate(SQLiteDatabase db) {
    	// sn is the primary key, so a later "replace into" with the same sn overwrites that
    	// device's row instead of adding a second one.
    	String sql1 = "create table if not exists p2p_client (sn text PRIMARY KEY," +
				"uid text," +
				"username text," +
				"password text," +
				"p2pkey text" +
				");";
        db.execSQL(sql1);
        // The composite key lets one uid appear under several usernames and one username hold
        // several uids, but the same pair can be stored only once.
        String sql2 = "create table if not exists device_user (uid text not null, " +
                "username text not null," +
                "email text not null, " +
                "primary key(uid, username));";
        db.execSQL(sql2);
        // MessageHelper writes status 0 for unread and 1 for read, and counts type 1 rows as
        // notifications and type 2 rows as announcements.
        String sql3 = "create table if not exists message_user (mid text not null primary key, " +
                "username text not null," +
                "title text ," +
                "content text, " +
                "date text," +
                "ext text not null," +
                "type integer," +
                "status integer);";
        db.execSQL(sql3);

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
