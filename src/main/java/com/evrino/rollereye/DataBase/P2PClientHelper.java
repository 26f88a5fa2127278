/*
 * Stores device connection records in p2p_client and lists the ones linked to the current user.
 * InsertDevice first prepares a per-device path through FilePathController, then upserts the row.
 * getDevices asks UserHelper for the uids linked to the stored default user's name and loads the
 * p2p_client rows for each of those uids. As in MessageHelper, the constructor opens the database
 * and each of those two methods closes it at the end, so an instance is used for a single call.
 */
package com.evrino.rollereye.DataBase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrino.rollereye.Controller.FilePathController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class P2PClientHelper {

	private SQLiteDatabase db;
	private DatabaseHelper localDBHelper;
	private Context context;
	
	public P2PClientHelper(Context context) {
		localDBHelper = new DatabaseHelper(context, DatabaseUtil.localDB, null, DatabaseUtil.localDBVersion);
		db = localDBHelper.getWritableDatabase();
		this.context = context;
	}
	
	/**
	 * 导入直播设备消息
	 * @param sn
	 * @param uid
	 * @param username
	 * @param password
	 * @param p2pKey
	 */
	public void InsertDevice(String sn, String uid, String username, String password, String p2pKey){
		// 创建设备目录
		FilePathController.getInstance().initUsrPath(sn);
		// "replace into" deletes any row with the same sn, the primary key, and inserts the new
		// one, so adding a known device overwrites its uid, credentials and key.
		String sql = "replace into p2p_client ('sn','uid','username','password','p2pkey') " +
				"VALUES (?,?,?,?,?)";
		Object[] args = {sn, uid, username, password, p2pKey};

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

	public List<Map<String, String>> getDevices(){
		synchronized (this){
			List<Map<String, String>> devices = new ArrayList<Map<String, String>>();
			String []name = {"sn","uid","username","password","p2pkey"};
			String []miniName = {"*"};
			Cursor cursor;
			List<String> uids = new ArrayList<String>();
			// With no stored default user the uid list stays empty, and an empty device list is
			// returned.
			if(SharedPreferenceData.getDefaultUser(context) != null){
				UserHelper userHelper = new UserHelper(context);
				uids = userHelper.getDevicesItem(SharedPreferenceData.getDefaultUser(context).get("username"));
			}
			
			for(int i = 0; i < uids.size(); i++){
				// uid is not unique in p2p_client, so one uid can add several device maps to the
				// result.
				cursor = db.query("p2p_client", miniName, "uid = ?", new String[]{uids.get(i)}, null, null, null);

				while(cursor.moveToNext()){
					Map<String, String> map = new HashMap<String, String>();
					// Copies the five columns listed in name into a map keyed by column name; a
					// new column has to be added to both the array and this bound.
					for(int j = 0; j < 5; j++){
						map.put(name[j], cursor.getString(cursor.getColumnIndex(name[j])));
					}
					devices.add(map);
				}

				cursor.close();
			}

			Close();
			
			return devices;
		}
	}
	
	/**
	 * Same close-then-swallow behaviour as MessageHelper.Close.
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
			System.out.println("P2PHelper");
			e.printStackTrace();
		}
	}
}
