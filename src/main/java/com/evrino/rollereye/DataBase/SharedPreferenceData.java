/*
 * Keeps the app's small settings and session values in one private SharedPreferences file named by
 * PERFERENCE_NAME, each under one of the key constants below. Simple values are stored directly.
 * The user, control settings, device serial lists and motion tracking parameters are stored as
 * JSON text, which each getter parses and each setter rebuilds and writes back with a synchronous
 * commit. getDefaultUser supplies the current username used by the per-user read list and by the
 * database helpers, and it also refreshes the user fields in Global. JSON parse errors are caught
 * and printed rather than passed to the caller.
 */
package com.evrino.rollereye.DataBase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.Utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferenceData {

	public static final String PERFERENCE_NAME = "RollerEye";
	
	public static final String FIRST_START = "first_start";
	public static final String USER_TOKEN = "user_token";
	public static final String USER_INFO = "user_info";
	public static final String DEFAULT_CLIENT = "default_client";
	/**
	 * SCRATCH_INIT holds one serial list shared by all users, while SCRATCH_READ_LIST holds a
	 * separate serial list for each username.
	 */
	public static final String SCRATCH_INIT ="scratch_init";
	public static final String SCRATCH_READ_LIST ="scratch_list";
	public static final String CONTROL_CONFIG = "control_config";
	public static final String RECORD_DURATION = "record_duration";
	public static final String BIT_RATE = "bit_rate";
	public static final String BASE_LINE = "base_line";
	public static final String BASE_LINE_COLOR = "base_line_color";
	public static final String USER_LANGUAGE = "user_language";
	public static final String QUESTION_NAIRE = "question_naire";
	public static final String FIVE_STAR_TIME = "five_star_time";
	public static final String REGION = "user_region";
	public static final String MOTION_TRACK = "motion_track";


	/**
	 * Returns true the first time it runs for this preferences file and stores false at once, so
	 * later calls, even in the same session, return false unless the key is reset.
	 */
	public static boolean isFirstStart(Context context){
		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);
		boolean isfirst = sp.getBoolean(FIRST_START, true);
		if (isfirst) {
			Editor editor = sp.edit();
			editor.putBoolean(FIRST_START, false);
			editor.commit();
			}
		return isfirst;
		}
	
	public static void setUserToken(Context context, String token){
		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(USER_TOKEN, token);
		editor.commit();
		}
	
	/**
	 * An empty string, not null, means no token is stored.
	 */
	public static String getUserToken(Context context){
	SharedPreferences sp = context.getSharedPreferences(
			PERFERENCE_NAME, Context.MODE_PRIVATE);
	return sp.getString(USER_TOKEN, "");
		}
	
	public static void clearUserToken(Context context){
	SharedPreferences sp = context.getSharedPreferences(
			PERFERENCE_NAME, Context.MODE_PRIVATE);
	Editor editor = sp.edit();
	editor.remove(USER_TOKEN);
	editor.commit();
		}

	/**
	 * 保存的是默认用户的信息
	 * @param context
	 * @return
     */
	public static Map<String, String> getDefaultUser(Context context){
		// Returns null when no user is stored or the stored JSON does not parse. A successful read
		// also copies username, password, email and id into Global; setDefaultUser stores no
		// password, so the map and Global get none.
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		String current_user = sp.getString(USER_INFO, null);
		if (current_user != null) {
			Map<String, String> userMap = new HashMap<String, String>();
			JSONObject userJSON;
			try {
				userJSON = new JSONObject(current_user);
			
				// Every value is read back with getString, which coerces non-string values to
				// text; for example, a stored id of 42 comes back as "42".
				Iterator it  = userJSON.keys();
				while(it.hasNext()){
					String key = (String) it.next();
					userMap.put(key, userJSON.getString(key));
				}

				Global.getInstance().setUsername(userMap.get("username"));
				Global.getInstance().setPassword(userMap.get("password"));
				Global.getInstance().setEmail(userMap.get("email"));
				Global.getInstance().setUser_id(userMap.get("id"));
				
				return userMap;
				
				} catch (JSONException e) {
					e.printStackTrace();
					}
		} else {
			return null;
		}
		// Reached only when parsing failed, so callers cannot tell a corrupt entry from no stored
		// user.
		return null;
		}
	

	/**
	 * Stores the map as one JSON object string and mirrors username, password, email and id into
	 * Global. The password is not stored, and a map entry with a null value is left out of the
	 * stored JSON.
	 */
	public static void setDefaultUser(Context context, Map<String, String> map){
		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sp.edit();

		JSONObject userJSON = new JSONObject();
		try {
			for(String key : map.keySet()){
				if (!key.equals("password")) {
					userJSON.put(key, map.get(key));
				}
			}

			Global.getInstance().setUsername(map.get("username"));
			Global.getInstance().setPassword(map.get("password"));
			Global.getInstance().setEmail(map.get("email"));
			Global.getInstance().setUser_id(map.get("id"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putString(USER_INFO, userJSON.toString());
		editor.commit();
		}
	
	/**
	 * Removes the stored user and sets the Global fields to empty strings rather than null; the
	 * removal takes effect at the commit below.
	 */
	public static void clearDefaultUser(Context context){
		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.remove(USER_INFO);
		Global.getInstance().setUsername("");
		Global.getInstance().setPassword("");
		Global.getInstance().setEmail("");
		Global.getInstance().setUser_id("");
		
		editor.commit();
		}
	
	/**
	 * null means no default device serial has been chosen.
	 */
	public static String getDefaultP2PClient(Context context){
	SharedPreferences sp = context.getSharedPreferences(
			PERFERENCE_NAME, Context.MODE_PRIVATE);
	return sp.getString(DEFAULT_CLIENT, null);
		}
	
	public static void setDefaultP2PClient(Context context, String serial_number){
		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(DEFAULT_CLIENT, serial_number);
		editor.commit();
		}
	
	public static void clearDefaultP2PClient(Context context){
		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.remove(DEFAULT_CLIENT);
		editor.commit();
		}
	
	
	/**
	 * Adds serial_number to the JSON array stored under SCRATCH_INIT, keeping each serial at most
	 * once; getScratchInit then returns false for that serial.
	 */
	public static void setScratchInit(Context context, String serial_number){
		
		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);
		
		JSONArray scratchList = null;
		String scratchjs = sp.getString(SCRATCH_INIT, null);
		if (scratchjs != null) {
			try {
				scratchList = new JSONArray(scratchjs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			scratchList = new JSONArray();
		}
		
		Editor editor = sp.edit();
		
		if (scratchList != null) {
			try {
				List<String> scratchArray = new ArrayList<String>();
				for(int i = 0; i < scratchList.length(); i++){
					// Each element is cast to String, so a non-string element throws a
					// ClassCastException. The catch below prints it, and the array is written back
					// without the new serial.
					scratchArray.add((String)scratchList.get(i));
				}
				if(!scratchArray.contains(serial_number)){
					scratchList.put(serial_number);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
				
		editor.putString(SCRATCH_INIT, scratchList.toString());
		editor.commit();
		}
	
	/**
	 * Returns false when serial_number is already in the SCRATCH_INIT list. Returns true when it
	 * is absent, when nothing is stored, or when the stored text fails to parse.
	 */
	public static boolean getScratchInit(Context context, String serial_number){
	SharedPreferences sp = context.getSharedPreferences(
			PERFERENCE_NAME, Context.MODE_PRIVATE);
	String scratchjs = sp.getString(SCRATCH_INIT, null);
	if (scratchjs != null) {
		try {
			JSONArray JA = new JSONArray(scratchjs);
			for(int i = 0; i < JA.length(); i++){
				String temSN = (String)JA.get(i);
				if(temSN.equals(serial_number)){
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	} 
	return true;
		}
	
	// current user's list of read scratch names
	public static void setScratchReadName(Context context, String SerialNumber){
		
		// The stored value is one JSON object that maps each username to its array of serials, for
		// example {"user1":["A1","B2"]}.
		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);
		
		JSONArray scratchList = null;
		JSONObject userJS = null;
		String scratchjs = sp.getString(SCRATCH_READ_LIST, null);
		Editor editor = sp.edit();
		Map<String, String> user = getDefaultUser(context);
		// The list is keyed by username, so with no default user nothing is written.
		if (user == null) {
			return;
		}
		String username = (String) user.get("username");

		
		if (scratchjs != null) {
			try {
				userJS = new JSONObject(scratchjs);
				// getJSONArray throws when this user has no entry yet. The catch leaves
				// scratchList null, so the check below starts an empty array, while userJS still
				// holds the other users' lists.
				scratchList = userJS.getJSONArray(username);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}else{
			userJS = new JSONObject();
		}

		if(scratchList == null){
			scratchList = new JSONArray();
		}
		
		try {

			if (scratchList != null) {
				List<String> scratchArray = new ArrayList<String>();
				for(int i = 0; i < scratchList.length(); i++){
					scratchArray.add((String)scratchList.get(i));
				}
				// Appending only when absent keeps each serial once per user; calling again with
				// "A1" leaves ["A1","B2"] unchanged.
				if(!scratchArray.contains(SerialNumber)){
					scratchList.put(SerialNumber);
				}
			}

			if (userJS != null) {
				userJS.put(username, scratchList);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

				
		editor.putString(SCRATCH_READ_LIST, userJS.toString());
		editor.commit();
		}
	
	/**
	 * Removes serial_number from the current user's array through
	 * CommonUtils.jsonArrayDeleteString and writes the object back; when nothing is stored yet it
	 * writes nothing.
	 */
	public static void clearScratchReadName(Context context, String serial_number){

		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);

		String scratchjs = sp.getString(SCRATCH_READ_LIST, null);
		Map<String, String> user = getDefaultUser(context);
		if (user == null) {
			return;
		}
		String username = (String) user.get("username");
		JSONObject userJS = null;

		if (scratchjs != null) {
			try {
				userJS = new JSONObject(scratchjs);
				// If this user has no entry, getJSONArray throws and the catch skips the change,
				// so the object is written back as it was.
				JSONArray scratchJA = userJS.getJSONArray(username);
				if(scratchJA != null){
					userJS.put(username, CommonUtils.jsonArrayDeleteString(scratchJA, serial_number));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(scratchjs != null){
			Editor editor = sp.edit();
			editor.putString(SCRATCH_READ_LIST, userJS.toString());
			editor.commit();
		}
		}

	
	/**
	 * Returns the current user's read serials in stored order. Returns an empty array when there
	 * is no default user, nothing is stored, the user has no entry, or the stored text fails to
	 * parse.
	 */
	public static String[] getScratchReadName(Context context){
		SharedPreferences sp = context.getSharedPreferences(
			PERFERENCE_NAME, Context.MODE_PRIVATE);
		String scratchjs = sp.getString(SCRATCH_READ_LIST, null);
		Map<String, String> user = getDefaultUser(context);
		if (user == null) {
			return new String[]{};
		}
		String username = (String) user.get("username");
		JSONObject userJS = null;
		JSONArray scratchJA = null;
		String[] scratchArray = new String[]{};
		if (scratchjs != null) {
			try {
				userJS = new JSONObject(scratchjs);
				scratchJA = userJS.getJSONArray(username);
				if(scratchJA != null){
					scratchArray = new String[scratchJA.length()];
					for(int i = 0; i < scratchJA.length(); i++){
						scratchArray[i] = (String)scratchJA.get(i);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return scratchArray;
	}


	/**
	 * Returns the stored control settings as strings. When nothing is stored, it saves and returns
	 * the defaults, Left_Sensitivity "7" and Right_Sensitivity "3". It returns null only when the
	 * stored text fails to parse.
	 */
	public static Map<String, String> getControlConfig(Context context){
		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);
		String config = sp.getString(CONTROL_CONFIG, null);
		if (config != null) {
			Map<String, String> configMap = new HashMap<String, String>();
			JSONObject configJSON;
			try {
				configJSON = new JSONObject(config);
				Iterator it  = configJSON.keys();
				while(it.hasNext()){
					String key = (String) it.next();
					configMap.put(key, configJSON.getString(key));
				}
				return configMap;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// The returned map and the saved JSON hold the same two values, so the next call reads
			// back {"Left_Sensitivity":"7","Right_Sensitivity":"3"} from storage.
			Map<String, String> configMap = new HashMap<String, String>();
			configMap.put("Left_Sensitivity", "" + 7);
			configMap.put("Right_Sensitivity", "" + 3);
			try {
				JSONObject leftConfig = new JSONObject();
				leftConfig.put("Left_Sensitivity" , "" + 7);
				leftConfig.put("Right_Sensitivity", "" + 3);
				SharedPreferences sp2 = context.getSharedPreferences(
						PERFERENCE_NAME, Context.MODE_PRIVATE);
				Editor editor = sp2.edit();
				editor.putString(CONTROL_CONFIG, leftConfig.toString());
				editor.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return configMap;
		}
		return null;
	}

	/**
	 * Merges configMap into the stored object, overwriting matching keys and keeping the rest. If
	 * nothing is stored yet, or the stored text fails to parse, the commit below writes nothing,
	 * so the defaults must first be seeded by getControlConfig.
	 */
	public static void setControlConfig(Context context, Map<String, String> configMap){
		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);
		String config = sp.getString(CONTROL_CONFIG, null);
		Editor editor = sp.edit();
		if (config != null) {
			try {
				JSONObject configJSON = new JSONObject(config);
				for(String key : configMap.keySet()){
					configJSON.put(key, configMap.get(key));
				}
				editor.putString(CONTROL_CONFIG, configJSON.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		editor.commit();
	}

	public static int getRecordDuration(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		// Defaults to 5 when never set.
		return sp.getInt(RECORD_DURATION, 5);
	}

	public static void setRecordDuration(Context context, int duration) {
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt(RECORD_DURATION, duration);
		editor.commit();
	}

	public static void setShowBitRate(Context context, boolean isShow) {
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean(BIT_RATE, isShow);
		editor.commit();
	}

	/**
	 * Both display toggles, bit rate and base line, default to true when never set.
	 */
	public static boolean getShowBitRate(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(BIT_RATE, true);
	}

	public static void setShowBaseLine(Context context, boolean isShow) {
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean(BASE_LINE, isShow);
		editor.commit();
	}

	public static boolean getShowBaseLine(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(BASE_LINE, true);
	}

	public static void setBaseLineColor(Context context, String baseLineColor) {
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(BASE_LINE_COLOR, baseLineColor);
		editor.commit();
	}

	public static String getBaseLineColor(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		// The default is the fourth entry (index 3) of the color_arrays resource, read only when
		// no color has been stored.
		return sp.getString(BASE_LINE_COLOR, context.getResources().getStringArray(R.array.color_arrays)[3]);
	}

	public static void setUserLanguage(Context context, String language) {
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(USER_LANGUAGE, language);
		editor.commit();
	}

	public static String getUserLanguage(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		// Defaults to "en" when no language has been stored.
		return sp.getString(USER_LANGUAGE ,"en");
	}

	/**
	 * Same one-shot pattern as isFirstStart: returns true once, then stores false.
	 */
	public static boolean isQuestionNaire(Context context){
		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);
		boolean isQuestionNaire= sp.getBoolean(QUESTION_NAIRE, true);
		if (isQuestionNaire) {
			Editor editor = sp.edit();
			editor.putBoolean(QUESTION_NAIRE, false);
			editor.commit();
		}
		return isQuestionNaire;
	}

	public static long get5StarQNTime(Context context){
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		// -1 means no time has been stored yet.
		return sp.getLong(FIVE_STAR_TIME, -1);
	}

	public static void set5StarQNTime(Context context, long time){
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putLong(FIVE_STAR_TIME, time);
		editor.commit();
	}

	public static void setUserRegion(Context context, String region){
		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(REGION, region);
		editor.commit();
	}

	public static String getUserRegion(Context context){
		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);
		// An empty string means no region is stored.
		return sp.getString(REGION, "");
	}

	public static void clearUserRegion(Context context){
		SharedPreferences sp = context.getSharedPreferences(
				PERFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.remove(REGION);
		editor.commit();
	}

	/**
	 * Scans the keys of the MOTION_TRACK object for an exact match to param and returns its int
	 * value. Returns 0 when the key is missing, nothing is stored, the text fails to parse, or the
	 * value is not an int.
	 */
	public static int getTrackParam(Context context, String param){
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		int result = 0;
		String trackParam = sp.getString(MOTION_TRACK, null);
		if(trackParam != null){
			try {
				JSONObject jsonObject = new JSONObject(trackParam);
				Iterator it = jsonObject.keys();
				while(it.hasNext()){
					String name = (String) it.next();
					if(name.equals(param)){
						result = jsonObject.getInt(name);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Adds or replaces one int entry and keeps the other parameters; for example, stored {"a":1}
	 * with param "b" and val 2 becomes {"a":1,"b":2}. If the stored text fails to parse, nothing
	 * is written.
	 */
	public static void setTrackParam(Context context, String param, int val){
		SharedPreferences sp = context.getSharedPreferences(PERFERENCE_NAME, Context.MODE_PRIVATE);
		JSONObject jsonObject = null;
		String trackParam = sp.getString(MOTION_TRACK, null);
		Editor editor = sp.edit();
		if(trackParam != null){
			try {
				jsonObject = new JSONObject(trackParam);
				jsonObject.put(param, val);
				editor.putString(MOTION_TRACK, jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			jsonObject = new JSONObject();
			try {
				jsonObject.put(param, val);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.putString(MOTION_TRACK, jsonObject.toString());
		}
		editor.commit();
	}

}
