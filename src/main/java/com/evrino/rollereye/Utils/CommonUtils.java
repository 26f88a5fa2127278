package com.evrino.rollereye.Utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.Services.SocketServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers: service and Wi-Fi checks, robot time/zone sync, P2P region, date and size text,
 * schedule repeat days, small file/JSON helpers and the launcher badge.
 */
public class CommonUtils {

    private static final String TAG = "CommonUtils";

    private static final long ONE_DAY_MS = 24L * 60 * 60 * 1000;

    /*------------------------------ 系统 ------------------------------*/

    /**
     * True when a service with this class name (e.g.
     * "com.evrino.rollereye.Services.NetWorkBacService") is running.
     */
    public static boolean isServiceExisted(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (serviceList == null || serviceList.size() <= 0) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : serviceList) {
            if (info.service != null && info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The phone's IP on the current Wi-Fi as dotted text; "0.0.0.0" when there is none or it cannot
     * be read (never null, callers test it with contains()).
     */
    public static String getWifiIp(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return JCType.int2Ip(wifiManager.getConnectionInfo().getIpAddress());
        } catch (Exception e) {
            return "0.0.0.0";
        }
    }

    /**
     * versionName of the app ("" when it cannot be read).
     */
    public static String getVersionName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName == null ? "" : packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Shows count on the launcher icon of Samsung (and compatible) launchers through their badge
     * broadcast. 0 clears the badge.
     */
    public static void setSamsungNum(Context context, int count) {
        if (context == null) {
            return;
        }
        try {
            String launcherClassName = null;
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                ComponentName componentName = launchIntent.getComponent();
                if (componentName != null) {
                    launcherClassName = componentName.getClassName();
                }
            }
            if (launcherClassName == null) {
                return;
            }
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", Math.max(count, 0));
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClassName);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*------------------------------ 机器人时间同步 ------------------------------*/

    /**
     * Sends the phone's current time, with a time zone, to the robot as set_param (3004):
     * {"timeZone":{"GMT":"GMT+08:00","time":ms,"area":"Asia/Shanghai","type":1,"continent":"Asia"}}.
     * <ul>
     * <li>client: the P2P client to send through; null sends over the LAN socket (direct mode,
     * during set-up) when it is connected.</li>
     * <li>setZone: true asks the robot to take the time zone as well (type 1: user choice or
     * first set-up); false is the clock sync done on every P2P connect (type 0), which keeps the
     * zone the robot already has.</li>
     * <li>areaID: a TimeZone id (e.g. "Europe/Paris"); null means the phone's own zone.</li>
     * </ul>
     * The robot answers 3004 {status}.
     */
    public static void symTimeAndZone(P2PClient client, boolean setZone, String areaID) {
        TimeZone timeZone = (areaID == null || areaID.trim().length() == 0)
                ? TimeZone.getDefault() : TimeZone.getTimeZone(areaID.trim());
        String area = timeZone.getID();
        Date now = new Date();

        JSONObject payload = new JSONObject();
        try {
            JSONObject zone = new JSONObject();
            zone.put("GMT", createGmtOffsetString(timeZone.inDaylightTime(now), true, true, timeZone.getRawOffset()));
            zone.put("time", now.getTime());
            zone.put("area", area);
            zone.put("type", setZone ? 1 : 0);
            int slash = area.indexOf('/');
            zone.put("continent", slash > 0 ? area.substring(0, slash) : "");
            payload.put("timeZone", zone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String content = RollerEyeApi.Command.SYSTEM_SET_PARAM.to_JSONstring(payload);
        Log.i(TAG, "symTimeAndZone:" + content);
        if (client != null) {
            client.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, content));
        } else {
            SocketServices socketServices = Global.getInstance().getSocketServices();
            if (socketServices != null && socketServices.isConnect()) {
                socketServices.send(content);
            }
        }
    }

    /**
     * UTC offset text, e.g. "GMT+08:00" (includeGmt, includeMinuteSeparator), "+0530" (neither).
     * inDaylightTime adds one hour of daylight saving to the raw offset.
     */
    public static String createGmtOffsetString(boolean inDaylightTime, boolean includeGmt,
                                               boolean includeMinuteSeparator, int rawOffsetMillis) {
        int offsetMillis = rawOffsetMillis + (inDaylightTime ? 60 * 60 * 1000 : 0);
        int offsetMinutes = offsetMillis / 60000;
        char sign = '+';
        if (offsetMinutes < 0) {
            sign = '-';
            offsetMinutes = -offsetMinutes;
        }
        StringBuilder builder = new StringBuilder(9);
        if (includeGmt) {
            builder.append("GMT");
        }
        builder.append(sign);
        appendNumber(builder, 2, offsetMinutes / 60);
        if (includeMinuteSeparator) {
            builder.append(':');
        }
        appendNumber(builder, 2, offsetMinutes % 60);
        return builder.toString();
    }

    private static void appendNumber(StringBuilder builder, int count, int value) {
        String string = Integer.toString(value);
        for (int i = 0; i < count - string.length(); i++) {
            builder.append('0');
        }
        builder.append(string);
    }

    /**
     * P2P server region: the stored user region when there is one, otherwise from the phone's time
     * zone: "AS" (Asia, Australia, Indian Ocean), "EU" (Europe, Africa), else "US".
     */
    public static String getDefaultRegion(Context context) {
        if (context != null) {
            String stored = SharedPreferenceData.getUserRegion(context);
            if (stored != null && stored.length() > 0) {
                return stored;
            }
        }
        String id = TimeZone.getDefault().getID();
        if (id.startsWith("Asia/") || id.startsWith("Australia/") || id.startsWith("Indian/")) {
            return "AS";
        }
        if (id.startsWith("Europe/") || id.startsWith("Africa/")) {
            return "EU";
        }
        return "US";
    }

    /*------------------------------ 用户 ------------------------------*/

    /**
     * Records that this user has signed in on this phone (SharedPreferenceData scratch_init list).
     * Returns true the first time for a user, false afterwards.
     */
    public static boolean checkScratchNewUser(Context context, String username) {
        if (context == null || username == null) {
            return false;
        }
        if (SharedPreferenceData.getScratchInit(context, username)) {
            SharedPreferenceData.setScratchInit(context, username);
            return true;
        }
        return false;
    }

    /*------------------------------ 时间 / 大小 ------------------------------*/

    /**
     * Whole calendar days from d2 to d1 (d1 - d2): tomorrow vs now gives 1, today gives 0, a past d1
     * gives a negative number.
     */
    public static long compareDateDistance(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        long t1 = startOfDayUtcMillis(c1);
        long t2 = startOfDayUtcMillis(c2);
        return (t1 - t2) / ONE_DAY_MS;
    }

    // Date fields as a UTC midnight, so daylight-saving changes do not shift the day count.
    private static long startOfDayUtcMillis(Calendar c) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }

    /**
     * Seconds as "mm:ss", or "hh:mm:ss" from one hour on (75 gives "01:15", 3725 gives "01:02:05").
     */
    public static String durationFormLong2Text(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /**
     * Bytes as text in B/KB/MB/GB/TB (1024 steps, one decimal above bytes): 512 gives "512 B",
     * 1258291 gives "1.2 MB".
     */
    public static String sizeFromLong2Text(long size) {
        if (size < 0) {
            size = 0;
        }
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * Re-formats a time from one pattern to another ("2020-05-01 08:30:00", "yyyy-MM-dd HH:mm:ss",
     * "HH:mm" gives "08:30"). When the source pattern has no date (e.g. "HH:mm" to
     * "yyyy-MM-dd HH:mm:ss") today's date is used. Text that does not parse is returned unchanged.
     */
    public static String timeTranslate(String time, String fromPattern, String toPattern) {
        if (time == null) {
            return null;
        }
        SimpleDateFormat from = new SimpleDateFormat(fromPattern, Locale.US);
        SimpleDateFormat to = new SimpleDateFormat(toPattern, Locale.US);
        try {
            Date date = from.parse(time);
            if (date == null) {
                return time;
            }
            String datePart = fromPattern.replaceAll("'[^']*'", "");
            if (datePart.indexOf('y') < 0 && datePart.indexOf('M') < 0 && datePart.indexOf('d') < 0) {
                Calendar parsed = Calendar.getInstance();
                parsed.setTime(date);
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
                today.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
                today.set(Calendar.SECOND, parsed.get(Calendar.SECOND));
                today.set(Calendar.MILLISECOND, 0);
                date = today.getTime();
            }
            return to.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return time;
        }
    }

    /**
     * Compares two time texts ("yyyy-MM-dd HH:mm:ss", also "yyyy-MM-dd HH:mm", "yyyy-MM-dd" or
     * epoch numbers): 1 when time2 is earlier than time1, 2 when equal, 3 when time2 is later,
     * 0 when either cannot be read.
     */
    public static int timeCompare(String time1, String time2) {
        Long t1 = parseTime(time1);
        Long t2 = parseTime(time2);
        if (t1 == null || t2 == null) {
            return 0;
        }
        if (t2 < t1) {
            return 1;
        } else if (t2.equals(t1)) {
            return 2;
        }
        return 3;
    }

    private static Long parseTime(String time) {
        if (time == null) {
            return null;
        }
        String text = time.trim();
        if (text.length() == 0) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                Date date = format.parse(text);
                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException ignored) {
            }
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /*------------------------------ 定时任务重复日 ------------------------------*/

    /**
     * App repeat text to the robot's repeatDays array. The app keeps seven flags from Sunday on
     * ("0,1,0,1,0,0,0" = Monday and Wednesday); the robot takes the day numbers ISO style, 1 Monday
     * .. 7 Sunday, in that order ([1,3]). No day set gives [].
     */
    public static JSONArray repeatTranslate(String repeat) {
        JSONArray days = new JSONArray();
        if (repeat == null) {
            return days;
        }
        String[] flags = repeat.split(",");
        // Monday (app index 1) .. Saturday (6), then Sunday (0)
        for (int robotDay = 1; robotDay <= 7; robotDay++) {
            int appIndex = robotDay % 7;
            if (appIndex < flags.length && flags[appIndex].trim().equals("1")) {
                days.put(robotDay);
            }
        }
        return days;
    }

    /**
     * The robot's repeatDays array (1 Monday .. 7 Sunday; 0 is also read as Sunday) to the app's
     * seven flags from Sunday on: [1,3] gives "0,1,0,1,0,0,0". null or empty gives
     * "0,0,0,0,0,0,0".
     */
    public static String repeatDateTranslate(JSONArray repeatDays) {
        int[] flags = new int[7];
        if (repeatDays != null) {
            for (int i = 0; i < repeatDays.length(); i++) {
                int day = repeatDays.optInt(i, -1);
                if (day >= 0 && day <= 7) {
                    flags[day % 7] = 1;
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(flags[i]);
        }
        return builder.toString();
    }

    /*------------------------------ 文件 / JSON ------------------------------*/

    /**
     * Whole text of a UTF-8 file, lines joined with "\n"; "" when it cannot be read.
     */
    public static String readTxtFile(File file) {
        StringBuilder builder = new StringBuilder();
        if (file == null || !file.isFile()) {
            return "";
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    /**
     * A copy of the array without the entries equal to value (all of them); other entries keep
     * their order.
     */
    public static JSONArray jsonArrayDeleteString(JSONArray array, String value) {
        JSONArray result = new JSONArray();
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (item != null && item.toString().equals(value)) {
                continue;
            }
            result.put(item);
        }
        return result;
    }
}
