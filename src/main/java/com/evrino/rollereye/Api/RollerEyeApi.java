/*
 * Maps each device command to a numeric id and a command string, and turns a command into a JSON
 * text message. The TAG_ constants repeat, as plain int literals, the ids held by the Command
 * constants. Each TAG_ value equals the id of exactly one Command, but the two are separate
 * literals, so changing one does not change the other. A caller picks a Command and passes an
 * optional body JSONObject to to_JSONstring, which wraps the body with the command's id and cmd.
 */
package com.evrino.rollereye.Api;

import org.json.JSONException;
import org.json.JSONObject;

public class RollerEyeApi {

    /* System*/
    public static final int TAG_SYSTEM_REBOOT = 3000;
    public static final int TAG_SYSTEM_STATUS = 3001;
    public static final int TAG_SYSTEM_CONFIG = 3002;
    public static final int TAG_SYSTEM_DEBUG_IBEACON = 3003;
    public static final int TAG_SYSTEM_SET_PARAM = 3004;
    public static final int TAG_SYSTEM_GET_PARAM = 3005;
    /* OTA*/
    public static final int TAG_OTA_QUERY_NEW_VERSION = 3006;
    public static final int TAG_OTA_DOWNLOAD = 3007;
    public static final int TAG_OTA_UPDATE = 3008;
    /**
     * 3009 is skipped, since no tag and no Command uses it, so ids in this range are not
     * contiguous.
     */
    public static final int TAG_OTA_CACHE_VERSION = 3010;
    public static final int TAG_OTA_STATUS = 3011;
    /* Device Setting */
    public static final int TAG_DEVICE_WIFI = 1008;
    public static final int TAG_WIFI_LIST = 1009;
    public static final int TAG_SWITCH_WIFI = 1010;

    /* Device */
    public static final int TAG_DEVICE_SN = 1001;
    /**
     * Reset is listed under the device group but takes an id in the 3000 range used by the system
     * and OTA tags, not the 1000 range of its neighbours.
     */
    public static final int TAG_RESET = 3012;
    /* Wifi configuration */
    public static final int TAG_WIFICONFIG_WIFI = 1002;
    public static final int TAG_WIFICONFIG_BIND = 1003;
    public static final int TAG_DOWNLOAD_BEGIN = 1004;
    public static final int TAG_DOWNLOAD_END = 1005;
    public static final int TAG_DOWNLOAD_RETRY = 1006;
    public static final int TAG_P2P_INFO = 1007;
    /* Record */
    public static final int TAG_RECORD_START = 2001;
    public static final int TAG_RECORD_STATUS = 2002;
    public static final int TAG_RECORD_STOP = 2003;
    public static final int TAG_RECORD_GET_FILE = 2004;
    public static final int TAG_RECORD_DELETE_FILE = 2005;

    /*Video*/
    public static final int TAG_VIDEO_SET_RESOLUTION = 2006;

    /* Scratch */
    public static final int TAG_SEND_SCRATCH_SCRIPT = 4001;
    public static final int TAG_STOP_SCRATCH_SCRIPT = 4002;
    public static final int TAG_ERROR_SCRATCH_SCRIPT= 4003;
    public static final int TAG_HIGHLIGH_SCRATCH_BLOCK= 4004;
    public static final int TAG_CONSOLE_SCRATCH_MSG = 4005;

    /* NAV */
    public static final int TAG_NAV_QUERY_POSE = 5001;
    public static final int TAG_NAV_START=5002;
    public static final int TAG_NAV_SAVE=5003;
    public static final int TAG_NAV_DELETE=5004;
    public static final int TAG_NAV_LIST=5005;
    public static final int TAG_NAV_PATROL=5006;
    public static final int TAG_NAV_BACK=5007;
    public static final int TAG_NAV_CANCEL=5008;
    public static final int TAG_NAV_OUT=5009;
    public static final int TAG_NAV_WAYPOINT=5010;

    /*Scheduling tasks*/
    public static final int TAG_TIMERTASK_LIST=6001;
    public static final int TAG_TIMERTASK_DELETE=6002;
    public static final int TAG_TIMERTASK_ADD=6003;
    public static final int TAG_TIMERTASK_EDIT=6004;

    /*NAS*/
    public static final int TAG_SCAN_NASLIST = 3013;
    public static final int TAG_CONNECT_NAS = 3014;
    public static final int TAG_GET_NAS_DIRECTORY = 3015;
    public static final int TAG_GET_NAS_CONFIG = 3016;
    public static final int TAG_SET_NAS_CONFIG = 3017;
    public static final int TAG_DELETE_NAS_FILES = 3018;
    public static final int TAG_DELETE_NAS = 3019;
    public static final int TAG_GET_NAS_STATUS = 3020;

    /* IMU */
    public static final int TAG_INIT_IMU = 3021;

    /**
     * TAG_ROOT matches Command.ROOT (3022), whose command string is the upper-case "ROOT".
     */
    public static final int TAG_ROOT = 3022;

    /*Demo*/
    public static final int TAG_DEBUG_FACTORY_TEST = 9000;
    public static final int TAG_DEBUG_DEMO_CES = 9001;
    public static final int TAG_DEBUG_IR = 9002;
    public static final int TAG_DEBUG_GET_WIFI_CONFIG_INFO = 9003;
    public static final int TAG_DEBUG_GET_CONNECT_STATUS = 9004;
    public static final int TAG_DEBUG_BIST = 9005;
    public static final int TAG_DEBUG_GET_LOG = 9006;

    /**
     * Single-method contract for turning a command plus an optional body into JSON text; Command
     * is the one implementer here.
     */
    public interface jsonCommd
    {
        public String to_JSONstring(JSONObject js);
    }

    /**
     * Constants are declared out of id order, for example 2006 after 3005, so ordinal() and
     * declaration position do not follow the id; read ids through getId().
     */
    public enum Command implements  jsonCommd
    {
        DEVICE_SN(1001, "sn"),
        WIFICONFIG_WIFI(1002, "wifi"),
        WIFICONFIG_BIND(1003, "bind"),
        DOWNLOAD_BEGIN(1004, "download_begin"),
        DOWNLOAD_END(1005,"download_end"),
        DOWNLOAD_RETRY(1006, "download_retry"),
        P2P_INFO(1007, "p2p"),

        RECORD_START(2001, "record_start"),
        RECORD_STATUS(2002, "record_status"),
        RECORD_STOP(2003, "record_stop"),
        RECORD_GET_FILE(2004, "record_get_file_list"),
        RECORD_DELETE_FILE(2005, "record_delete_file"),
        DEVICE_WIFI(1008, "wifi_mod"),
        WIFI_LIST(1009, "get_wifi_list"),
        SWITCH_WIFI(1010, "wifi_switch"),


        SYSTEM_REBOOT(3000, "reboot"),
        SYSTEM_STATUS(3001, "status"),
        SYSTEM_CONFIG(3002, "config"),
        SYSTEM_DEBUG_IBEACON(3003, "ibeacon"),
        SYSTEM_SET_PARAM(3004, "set_param"),
        SYSTEM_GET_PARAM(3005, "get_param"),

        VIDEO_SET_RESOLUTION(2006, "set_resolution"),
        SEND_SCRATCH_SCRIPT(4001, "send_scrath_script"),
        STOP_SCRATCH_SCRIPT(4002, "stopProgramming"),
        ERROR_SCRATCH_SCRIPT(4003, "programmingException"),
        HIGHLIGH_SCRATCH_BLOCK(4004, "programmingMeta"),
        CONSOLE_SCRATCH_MSG(4005, "programmingMsg"),

        /*NAV*/
        NAV_QUERY_POSE(5001, "nav_query_pose"),
        NAV_START(5002, "nav_start"),
        NAV_SAVE(5003, "nav_save"),
        NAV_DELETE(5004, "nav_delete"),
        NAV_LIST(5005, "nav_list"),
        NAV_PATROL(5006, "nav_patrol"),
        NAV_BACK(5007, "nav_back"),
        NAV_CANCEL(5008, "nav_cancel"),
        NAV_OUT(5009, "nav_out"),
        NAV_WAYPOINT(5010, "nav_waypoint"),

        /*Scheduling tasks*/
        TIMERTASK_LIST(6001, "timer_task_list"),
        TIMERTASK_DELETE(6002,"timer_task_delete"),
        TIMERTASK_ADD(6003,"timer_task_add"),
        TIMERTASK_EDIT(6004,"timer_task_edit"),

        /*Update*/
        OTA_QUERY_NEW_VERSION(3006,"queryOtaVer"),
        OTA_DOWNLOAD(3007,"startOtaDownload"),
        OTA_UPDATE(3008,"startOtaInstall"),
        OTA_CACHE_VERSION(3010,"getCurrentVer"),
        OTA_STATUS(3011,"getOtaStatus"),
        RESET(3012, "reset"),


        /*Demo*/
        DEMO_CES(9001, "demo_ces"),
        DEMO_IR(9002, "debug_ir"),

        SCAN_NASLIST(3013, "scanNasList"),
        CONNECT_NAS(3014, "connectNas"),
        GET_NAS_DIRECTORY(3015, "getNasDirectory"),
        GET_NAS_CONFIG(3016, "getNasConfig"),
        SET_NAS_CONFIG(3017, "setNasConfig"),
        DELETE_NAS_FILES(3018, "deleteNasFiles"),
        DELETE_NAS(3019, "deleteNas"),
        GET_NAS_STATUS(3020, "getNasStatus"),

        INIT_IMU(3021, "initIMU"),

        ROOT(3022, "ROOT"),

        DEBUG_GET_WIFI_CONFIG_INFO(9003, "getWiFiConfigInfo"),

        DEBUG_FACTORY_TEST(9000, "factoryTest"),
        DEBUG_GET_CONNECT_STATUS(9004, "getConnectServerStatus"),
        DEBUG_BIST(9005, "bist"),
        DEBUG_GET_LOG(9006, "getSystemLog"),
        /**
         * The lone semicolon ends the constant list, so a new constant goes above it with a
         * trailing comma.
         */
        ;

        /**
         * Set only by the constructor and never changed afterwards, although not declared final.
         */
        private int id;
        private String cmd;

        private Command(int _id, String _cmd)
        {
            id = _id;
            cmd = _cmd;
        }

        public  int getId()
        {
            return id;
        }

        public  String getCmd()
        {
            return cmd;
        }

        /**
         * Builds a fresh object on each call with the keys id, cmd and body, and returns it as
         * compact JSON text. For example, RECORD_STATUS.to_JSONstring(null) yields id "2002", cmd
         * "record_status" and body null.
         */
        public String to_JSONstring(JSONObject body)
        {
            JSONObject jsonObject = new JSONObject();

            try
            {
                // The id is stored as a string, so 2002 is written as "2002" in quotes, not as a
                // JSON number.
                jsonObject.put("id", ""+ id);
                jsonObject.put("cmd", cmd);
                // A null body is written as JSONObject.NULL because putting a Java null into a
                // JSONObject removes the key; this way body is always present, as JSON null.
                if (body != null)
                    jsonObject.put("body", body);
                else
                    jsonObject.put("body", JSONObject.NULL);
            } catch (JSONException e)
            {
                // A JSONException is only printed, and the method still returns whatever keys were
                // put before the failure.
                e.printStackTrace();
            }

            // toString() gives single-line JSON with no indentation.
            return jsonObject.toString();
        }
    }



}
