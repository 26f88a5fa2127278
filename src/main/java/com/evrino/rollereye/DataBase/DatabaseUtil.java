/*
 * Holds the database file name and schema version that MessageHelper and P2PClientHelper pass to
 * DatabaseHelper, so both open the same database file.
 */
package com.evrino.rollereye.DataBase;

import android.content.Context;

public class DatabaseUtil {

	private static String tag = "DatabaseUitl";
	private Context context;
	private static String DATABASE_PATH = "/data/data/com.evrino.rollereye/databases/";
	public static String localDB = "rollereye.db";
	public static int localDBVersion = 1;

	public DatabaseUtil(Context context) {
		this.context = context;
	}
}
