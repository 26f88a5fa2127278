package com.evrino.rollereye.Common;

/**
 * App-wide constants: broadcast actions, third-party link types, cloud expiry windows and the markers of the
 * robot's own hotspot. The hotspot markers and the LAN socket address are settings (public static, not final).
 */
public class CommonConstant {
    /* App-internal broadcast actions */
    public static final String PATROL_SAVE = "com.evrino.rollereye.PATROL_SAVE";
    public static final String RECORD_LOCAL_DATA_CHANGE = "com.evrino.rollereye.RECORD_LOCAL_DATA_CHANGE";
    public static final String RECORD_CLOUD_DATA_CHANGE = "com.evrino.rollereye.RECORD_CLOUD_DATA_CHANGE";
    public static final String RECORD_CLOUD_DATA_DOWNLOAD = "com.evrino.rollereye.RECORD_CLOUD_DATA_DOWNLOAD";
    public static final String SCRATCH_CHANGE = "com.evrino.rollereye.SCRATCH_CHANGE";

    /* Voice assistants, passed as the "param_type" extra */
    public static final String GOOGLE_HOME = "google_home";
    public static final String AMAZON_ALEXA_CUSTOM = "amazon_alexa_custom";
    public static final String AMAZON_ALEXA_VIDEO = "amazon_alexa_video";

    /* Cloud: days before a membership ends that show the renew entry, and before a record expires that mark it */
    public static final int CLOUDY_SERVICE_EXPIRE_DAY = 7;
    public static final int CLOUDY_RECORD_EXPIRE_DAY = 3;

    /* Name (without extension) of the program file the Scratch editor saves when none is given */
    public static final String SCRATCH_DEFAULT_NAME = "default";

    /* Robot hotspot: a substring of its SSID, and a substring of the phone's IP while it is on that hotspot */
    public static String WIFI_DIRECT = "RollerEye";
    public static String WIFI_DIRECT_IP = "192.168.8.";

    /* LAN socket to the robot while on its hotspot: a null host means the hotspot's gateway */
    public static String SOCKET_HOST = null;
    public static int SOCKET_PORT = 8888;
}
