// Part of the robot stand-in written for this project (the robot is a device that cannot be had):
// the robot's state and its answers to the JSON commands, for both transports (P2P IO control
// type 0x0900 and the LAN socket).
package stubs.robot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * State of the stand-in robot and its command handler. Requests are
 * {"id":"&lt;num&gt;","cmd":"&lt;name&gt;","body":{...}|null}; replies are
 * {"id":&lt;num&gt;,"body":{"status":0|-1|...,...}}. Every method runs under this object's lock;
 * the navigation, album and scratch parts are called only under it.
 */
final class Robot {

    /** Below this battery level a patrol is refused with status -2. */
    static final int LOW_BATTERY = 20;
    /**
     * Storage in this stub is a fixed total, not measured. Free space (3005 "system" and the 9005
     * self test) is this total minus the album and route bytes, so nothing else the robot might
     * store counts against it.
     */
    private static final long STORAGE_BYTES = 8L * 1024 * 1024 * 1024;
    static final String LOG_SYSTEM = "/var/log/robot/system.log";
    static final String LOG_BOOT = "/var/log/robot/boot.log";

    /** Answers a command on the transport it came from (used for late replies). */
    interface Link {
        void reply(String json);
    }

    private static final class Network {
        final int signal;
        final String password;

        Network(int signal, String password) {
            this.signal = signal;
            this.password = password;
        }
    }

    private static final class Nas {
        final String name;
        final String ip;
        final String user;
        final String password;
        final List<String> directories;

        Nas(String name, String ip, String user, String password, List<String> directories) {
            this.name = name;
            this.ip = ip;
            this.user = user;
            this.password = password;
            this.directories = directories;
        }
    }

    final RobotServer server;
    final String sn;
    final String bindKey;
    final String uid;
    final String user;
    final String passwd;
    final String key;
    final Navigation nav = new Navigation(this);
    final Album album = new Album(this);
    final Scratch scratch = new Scratch(this);

    // Power
    int battery = 80;
    boolean charging = true;

    // Network and binding
    private String hotspotSsid;
    private String hotspotPassword = "12345678";
    private boolean hotspotDefault = true;
    private final Map<String, Network> networks = new LinkedHashMap<>();
    private String homeSsid;
    private String ownerUserId = "";
    private String lastUserId = "";

    // Settings (get_param / set_param groups)
    private final Map<String, JsonObject> params = new LinkedHashMap<>();
    private long clockOffsetMs;

    // Versions and OTA
    private String swVer = "fw_020108";
    private final String hwVer = "HW_1_00";
    private String otaVer = "fw_020130";
    private long otaSize = 31457280L;
    private String otaTime = "2024-03-01 10:00:00";
    private String otaNotes = "Smoother patrols and faster video start.";
    private int otaStep;
    private int otaProgress;
    /** Time the download takes for each 10% (test hook). */
    volatile long otaStepMillis = 1000;
    private boolean otaDownloaded;
    private String otaMsg = "";

    // NAS
    private final List<Nas> knownNas = new ArrayList<>();
    private Nas connectedNas;
    private JsonObject nasConfig;
    private String nasLastUpdate;
    private int nasFiles;

    // Debug
    private int irValue;
    private int demoType;
    private boolean root;

    // Timer tasks
    private final TreeMap<Integer, JsonObject> tasks = new TreeMap<>();
    private int nextTaskId = 1;

    // Start-up and test records
    private long rebootUntil;
    private final List<String> bootLog = new ArrayList<>();
    final List<String> received = new ArrayList<>();
    final List<Integer> ioTypes = new ArrayList<>();
    long talkBytes;
    /** The lines received on the LAN socket, in order. */
    final List<String> lanReceived = new ArrayList<>();
    /** Index of a download frame to leave out once (test hook), or -1. */
    int dropDownloadFrame = -1;
    /** Data frames the next download sends before it stalls (test hook), or -1. */
    int downloadStallAfter = -1;

    Robot(RobotServer server, String sn, String bindKey, String uid, String user, String passwd, String key) {
        this.server = server;
        this.sn = sn;
        this.bindKey = bindKey;
        this.uid = uid;
        this.user = user;
        this.passwd = passwd;
        this.key = key;
        String tail = sn.length() > 4 ? sn.substring(sn.length() - 4) : sn;
        hotspotSsid = "Robot-" + tail;
        // The Wi-Fi networks are a fixed list with fixed signal levels and passwords, which
        // addNetwork can extend. This stub does no radio scan, so 1009 lists exactly these
        // entries, and 1002/1010 can only join one of them with its stored password.
        networks.put("HomeNet", new Network(-45, "home-pass-1"));
        networks.put("Office-2G", new Network(-68, "office-pass"));
        networks.put("Cafe-Guest", new Network(-83, ""));
        List<String> dirs = new ArrayList<>();
        dirs.add("/public");
        dirs.add("/public/robot");
        dirs.add("/backup");
        // The NAS is a fixed entry (replaceable through setNas). 3013 returns this list without
        // looking on the network, and 3014 only compares the given name or IP and credentials
        // against it.
        knownNas.add(new Nas("StoreBox", "192.0.2.20", "admin", "nas-pass", dirs));
        defaultParams();
        bootLog.add(stamp() + " boot sw " + swVer + " hw " + hwVer);
    }

    private void defaultParams() {
        params.clear();
        params.put("motion", parse("{\"VIO\":1,\"track\":0}"));
        params.put("video", parse("{\"width\":1280,\"height\":720,\"antiFlicker\":50,\"nightVision\":2,"
                + "\"wideDynamic\":0,\"wideDynamicRange\":3,\"bitRate\":1,\"nightVisionSensitivity\":0,"
                + "\"cameraLight\":0}"));
        params.put("monitor", parse("{\"motion\":true,\"person\":false,\"cat\":false,\"dog\":false,"
                + "\"zone\":{\"active\":false,\"motion\":true,\"areas\":[{\"inside\":true,\"contour\":["
                + "{\"x\":0.2,\"y\":0.2},{\"x\":0.8,\"y\":0.2},{\"x\":0.8,\"y\":0.8},{\"x\":0.2,\"y\":0.8}]}]}}"));
        params.put("soundEffect", parse("{\"activate\":1,\"effectValue\":50,\"patrolEffect\":1,\"detectEffect\":1}"));
        String area = TimeZone.getDefault().getID();
        JsonObject zone = new JsonObject();
        zone.addProperty("GMT", gmt(TimeZone.getDefault()));
        zone.addProperty("area", area);
        zone.addProperty("type", 0);
        zone.addProperty("continent", area.indexOf('/') > 0 ? area.substring(0, area.indexOf('/')) : "");
        params.put("timeZone", zone);
    }

    // ------------------------------------------------------------------ dispatch

    /**
     * Handles one JSON command. Returns the reply, or null when there is none now (a late reply
     * goes through link). lan tells the transport: 1007 is answered on the LAN socket only.
     */
    synchronized String handle(String text, boolean lan, Link link) {
        received.add(text);
        JsonObject request;
        int id;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
            id = Integer.parseInt(request.get("id").getAsString().trim());
        } catch (RuntimeException e) {
            return null;
        }
        JsonObject body = request.has("body") && request.get("body").isJsonObject()
                ? request.getAsJsonObject("body") : new JsonObject();
        JsonObject out;
        try {
            out = command(id, body, lan, link);
        } catch (RuntimeException e) {
            out = status(-1);
            out.addProperty("msg", "bad request: " + e.getMessage());
        }
        return out == null ? null : reply(id, out);
    }

    private JsonObject command(int id, JsonObject body, boolean lan, Link link) {
        switch (id) {
            // Onboarding and Wi-Fi
            case 1001:
                return deviceSn(body);
            case 1002:
                return joinWifi(str(body, "sid"), str(body, "passwd"));
            case 1003:
                return bind();
            case 1007:
                return lan ? p2pInfo() : error("LAN only");
            case 1008:
                return setHotspot(str(body, "passwd"), str(body, "ssid"));
            case 1009:
                return wifiList();
            case 1010:
                return joinWifi(str(body, "ssid"), str(body, "passwd"));
            // Album and recording
            case 2001:
                return album.start(str(body, "type"), num(body, "duration", 0), num(body, "count", 1));
            case 2002:
                return album.status();
            case 2003:
                return album.stop();
            case 2004:
                return album.list(str(body, "type"), num(body, "start", 0),
                        body.has("id") ? body.get("id").getAsString() : null, num(body, "count", 12));
            case 2005:
                return album.delete(body.getAsJsonArray("id"));
            case 2006:
                return setResolution(num(body, "width", 0), num(body, "height", 0));
            // System
            case 3000:
                return reboot();
            case 3001:
                return statusBody();
            case 3003:
                return ibeacon();
            case 3004:
                return setParam(body);
            case 3005:
                return getParam(body.getAsJsonArray("groups"));
            case 3006:
                return otaQuery();
            case 3007:
                return otaDownload();
            case 3008:
                return otaInstall();
            case 3010:
                return currentVersion();
            case 3011:
                return otaStatus();
            case 3012:
                return reset();
            case 3013:
                return nasScan();
            case 3014:
                return nasConnect(str(body, "name"), str(body, "ip"), str(body, "username"), str(body, "password"));
            case 3015:
                return nasDirectory();
            case 3016:
                return nasGetConfig();
            case 3017:
                return nasSetConfig(body);
            case 3018:
                return nasDeleteFiles();
            case 3019:
                return nasDelete();
            case 3020:
                return nasStatus();
            case 3021:
                return nav.calibrate(link);
            case 3022:
                root = true;
                return status(0);
            // Programming
            case 4001:
                return scratch.segment(body);
            case 4002:
                return scratch.stop();
            // Navigation
            case 5001:
                return nav.pose();
            case 5002:
                return nav.start(str(body, "pathName"));
            case 5003:
                return nav.save();
            case 5004:
                return nav.delete(body.getAsJsonArray("name"));
            case 5005:
                return nav.list();
            case 5006:
                return nav.patrol(str(body, "path"));
            case 5007:
                return nav.back();
            case 5008:
                return nav.cancel();
            case 5009:
                return nav.out();
            case 5010:
                return nav.waypoint();
            // Timer tasks
            case 6001:
                return taskList(num(body, "startId", 0), str(body, "type"), num(body, "count", 10));
            case 6002:
                return taskDelete(body.getAsJsonArray("ids"));
            case 6003:
                return taskSave(body, true);
            case 6004:
                return taskSave(body, false);
            // Debug
            case 9000:
                return msg(String.format(Locale.US, "battery:%d%% charging:%d imu:%s camera:%dx%d ir:%d demo:%d",
                        battery, charging ? 1 : 0, nav.calibration == 1 ? "calibrating" : "ok",
                        videoWidth(), videoHeight(), irValue, demoType));
            case 9001:
                demoType = num(body, "type", 0);
                return status(0);
            case 9002:
                irValue = num(body, "value", 0);
                return status(0);
            case 9003:
                return msg("mode:" + (homeSsid != null ? "station" : "hotspot") + " ssid:"
                        + (homeSsid != null ? homeSsid : "") + " signal:" + wifiSignal()
                        + " hotspot:" + hotspotSsid + " hotspot_password:" + hotspotPassword
                        + " default_password:" + hotspotDefault);
            case 9004:
                return serverList();
            case 9005:
                return bist();
            case 9006:
                return systemLogs();
            default:
                return error("unknown command " + id);
        }
    }

    // ------------------------------------------------------------------ onboarding and Wi-Fi

    private JsonObject deviceSn(JsonObject body) {
        if (body.has("userID") && !body.get("userID").isJsonNull()) {
            lastUserId = body.get("userID").getAsString();
        }
        JsonObject out = status(0);
        out.addProperty("sn", sn);
        out.addProperty("init", hotspotDefault);
        out.addProperty("wifi", homeSsid != null);
        out.addProperty("bindKey", bindKey);
        out.addProperty("userID", ownerUserId);
        return out;
    }

    private JsonObject joinWifi(String ssid, String password) {
        Network network = ssid == null ? null : networks.get(ssid);
        if (network == null) {
            return error("network not found");
        }
        if (!network.password.equals(password == null ? "" : password)) {
            return error("wrong password");
        }
        homeSsid = ssid;
        return status(0);
    }

    /** 1003: the robot takes the user of the last 1001 as its owner; it needs home Wi-Fi first. */
    private JsonObject bind() {
        if (homeSsid == null) {
            return error("no home Wi-Fi");
        }
        ownerUserId = lastUserId;
        return status(0);
    }

    private JsonObject p2pInfo() {
        JsonObject out = status(0);
        out.addProperty("sn", sn);
        JsonObject p2p = new JsonObject();
        p2p.addProperty("uid", uid);
        p2p.addProperty("user", user);
        p2p.addProperty("passwd", passwd);
        p2p.addProperty("key", key);
        out.add("p2p", p2p);
        return out;
    }

    /** 1008: a new hotspot password (WPA: 8 to 63 characters); an empty ssid keeps the name. */
    private JsonObject setHotspot(String password, String ssid) {
        if (password == null || password.length() < 8 || password.length() > 63) {
            return error("password must have 8 to 63 characters");
        }
        hotspotPassword = password;
        hotspotDefault = false;
        if (ssid != null && !ssid.trim().isEmpty()) {
            hotspotSsid = ssid.trim();
        }
        return status(0);
    }

    private JsonObject wifiList() {
        JsonObject out = status(0);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Network> e : networks.entrySet()) {
            JsonObject w = new JsonObject();
            w.addProperty("ssid", e.getKey());
            w.addProperty("signal", e.getValue().signal);
            list.add(w);
        }
        out.add("wifis", list);
        return out;
    }

    int wifiSignal() {
        return homeSsid != null ? networks.get(homeSsid).signal : -40;
    }

    void addNetwork(String ssid, int signal, String password) {
        networks.put(ssid, new Network(signal, password == null ? "" : password));
    }

    // ------------------------------------------------------------------ status and settings

    JsonObject statusBody() {
        JsonObject out = status(0);
        JsonObject navigate = new JsonObject();
        navigate.addProperty("estimate", nav.estimate);
        navigate.addProperty("patrol", nav.patrol);
        navigate.addProperty("reverse", nav.reverse);
        navigate.addProperty("editPath", nav.editPath);
        navigate.addProperty("patrolName", nav.patrolName);
        navigate.addProperty("calibration", nav.calibration);
        navigate.addProperty("waypoint", nav.waypoint);
        out.add("navigate", navigate);
        JsonObject camera = new JsonObject();
        camera.addProperty("open", server.videoViewers() > 0 ? 1 : 0);
        camera.addProperty("record", album.recording ? 1 : 0);
        camera.addProperty("night", params.get("video").get("nightVision").getAsInt() == 1 ? 1 : 0);
        out.add("camera", camera);
        JsonObject connect = new JsonObject();
        connect.addProperty("p2p", server.p2pSessions() > 0 ? 1 : 0);
        connect.addProperty("sock", server.lanClients() > 0 ? 1 : 0);
        connect.addProperty("cloud", homeSsid != null ? 1 : 0);
        out.add("connect", connect);
        JsonObject wifi = new JsonObject();
        wifi.addProperty("mode", homeSsid != null ? 1 : 0);
        wifi.addProperty("signal", wifiSignal());
        out.add("wifi", wifi);
        JsonObject power = new JsonObject();
        power.addProperty("charging", charging ? 1 : 0);
        power.addProperty("percentage", battery);
        out.add("battary", power);
        JsonObject programming = new JsonObject();
        programming.addProperty("goRunning", scratch.running ? 1 : 0);
        out.add("programming", programming);
        JsonObject version = new JsonObject();
        version.addProperty("swVer", swVer);
        version.addProperty("hwVer", hwVer);
        out.add("systemVer", version);
        return out;
    }

    /** 3004: each group given is merged into the stored one. */
    JsonObject setParam(JsonObject body) {
        boolean any = false;
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            JsonObject stored = params.get(e.getKey());
            if (stored == null || !e.getValue().isJsonObject()) {
                return error("unknown group " + e.getKey());
            }
            JsonObject given = e.getValue().getAsJsonObject();
            if (e.getKey().equals("timeZone")) {
                setTimeZone(stored, given);
            } else if (e.getKey().equals("video")) {
                JsonObject merged = stored.deepCopy();
                merge(merged, given);
                if (!validSize(merged.get("width").getAsInt(), merged.get("height").getAsInt())) {
                    return error("unsupported resolution");
                }
                params.put("video", merged);
            } else {
                merge(stored, given);
            }
            any = true;
        }
        return any ? status(0) : error("no group");
    }

    /** type 1 takes the zone; type 0 only sets the clock. */
    private void setTimeZone(JsonObject stored, JsonObject given) {
        if (given.has("time")) {
            clockOffsetMs = given.get("time").getAsLong() - System.currentTimeMillis();
        }
        if (given.has("type") && given.get("type").getAsInt() == 1) {
            for (String field : new String[]{"GMT", "area", "continent", "type"}) {
                if (given.has(field)) {
                    stored.add(field, given.get(field).deepCopy());
                }
            }
        }
    }

    private JsonObject getParam(JsonArray groups) {
        JsonObject out = status(0);
        if (groups == null) {
            return error("no groups");
        }
        for (JsonElement g : groups) {
            String name = g.getAsString();
            if (name.equals("system")) {
                JsonObject system = new JsonObject();
                system.addProperty("swVer", swVer);
                system.addProperty("hwVer", hwVer);
                system.addProperty("mac", mac());
                system.addProperty("freeSpace", String.valueOf(STORAGE_BYTES - album.bytes() - nav.bytes()));
                out.add("system", system);
            } else if (name.equals("timeZone")) {
                JsonObject zone = params.get("timeZone").deepCopy();
                zone.addProperty("time", clock());
                out.add("timeZone", zone);
            } else if (params.containsKey(name)) {
                out.add(name, params.get(name).deepCopy());
            } else {
                return error("unknown group " + name);
            }
        }
        return out;
    }

    String param(String group) {
        JsonObject stored = params.get(group);
        return stored == null ? null : stored.toString();
    }

    private JsonObject setResolution(int width, int height) {
        if (!validSize(width, height)) {
            return error("unsupported resolution");
        }
        JsonObject video = params.get("video");
        video.addProperty("width", width);
        video.addProperty("height", height);
        return status(0);
    }

    private static boolean validSize(int width, int height) {
        return (width == 1280 && height == 720) || (width == 1920 && height == 1080) || (width == 640 && height == 360);
    }

    int videoWidth() {
        return params.get("video").get("width").getAsInt();
    }

    int videoHeight() {
        return params.get("video").get("height").getAsInt();
    }

    private String mac() {
        // The MAC in this stub is not read from any hardware. It is built from the serial number's
        // hash under a fixed 02:00 prefix, so one sn always gives the same address.
        int h = sn.hashCode();
        return String.format(Locale.US, "02:00:%02x:%02x:%02x:%02x", (h >> 24) & 0xFF, (h >> 16) & 0xFF, (h >> 8) & 0xFF, h & 0xFF);
    }

    // ------------------------------------------------------------------ system

    /** 3000: answers, then closes every connection and stays away for a few seconds. */
    private JsonObject reboot() {
        album.stopForShutdown();
        scratch.halt();
        // A reboot here restarts nothing and keeps all settings, routes and tasks. It only stops
        // recording and programs, drops every connection after 200 ms, and makes rebooting() true
        // for rebootMillis, so P2P hellos get RESULT_NO_DEVICE until then.
        rebootUntil = System.currentTimeMillis() + server.rebootMillis;
        bootLog.add(stamp() + " reboot requested");
        server.scheduler.schedule(() -> {
            server.dropAll();
            synchronized (Robot.this) {
                bootLog.add(stamp() + " boot sw " + swVer + " hw " + hwVer);
            }
        }, 200, TimeUnit.MILLISECONDS);
        return status(0);
    }

    synchronized boolean rebooting() {
        return System.currentTimeMillis() < rebootUntil;
    }

    /** 3012: settings back to their defaults; album, routes, timer tasks and NAS set-up erased. */
    private JsonObject reset() {
        album.erase();
        nav.erase();
        tasks.clear();
        nasConfig = null;
        connectedNas = null;
        nasFiles = 0;
        nasLastUpdate = null;
        defaultParams();
        bootLog.add(stamp() + " reset");
        return status(0);
    }

    private JsonObject ibeacon() {
        JsonObject out = status(0);
        double distance = charging ? 0 : nav.distanceFromDock();
        // The range is not a measured beacon signal. It is a straight-line formula of the distance
        // from the dock, and 0 while charging. For example, 2.0 m gives -32 - 18 = -50.0, rounded
        // to one decimal.
        out.addProperty("range", Math.round((-32 - 9 * distance) * 10) / 10.0);
        return out;
    }

    private JsonObject serverList() {
        JsonObject out = status(0);
        JsonArray list = new JsonArray();
        JsonObject p2p = new JsonObject();
        p2p.addProperty("server", "p2p");
        p2p.addProperty("ip", "127.0.0.1:" + server.p2pPort());
        p2p.addProperty("status", server.p2pSessions() > 0 ? 0 : -1);
        p2p.addProperty("ping", "1");
        list.add(p2p);
        JsonObject lan = new JsonObject();
        lan.addProperty("server", "lan");
        lan.addProperty("ip", "127.0.0.1:" + server.lanPort());
        lan.addProperty("status", server.lanClients() > 0 ? 0 : -1);
        lan.addProperty("ping", "1");
        list.add(lan);
        out.add("serverList", list);
        return out;
    }

    /** 9005: self test, on the charger only. */
    private JsonObject bist() {
        if (!charging) {
            JsonObject out = error("put the robot on its charger");
            out.addProperty("log", "bist refused: not charging");
            return out;
        }
        JsonObject out = status(0);
        out.addProperty("log", "battery " + battery + "% ok\nmotors ok\ncamera " + videoWidth() + "x" + videoHeight()
                + " ok\nimu " + (nav.calibration == 1 ? "calibrating" : "ok") + "\nwifi "
                + (homeSsid != null ? homeSsid + " " + wifiSignal() + "dBm" : "hotspot only") + "\nstorage "
                + (STORAGE_BYTES - album.bytes() - nav.bytes()) + " bytes free");
        return out;
    }

    private JsonObject systemLogs() {
        JsonObject out = status(0);
        JsonArray logs = new JsonArray();
        logs.add(LOG_SYSTEM);
        logs.add(LOG_BOOT);
        out.add("log", logs);
        return out;
    }

    /** Bytes of a file the robot can send: album file by id, or map / log by path; else null. */
    synchronized byte[] fileForDownload(String id, String path) {
        if (id != null && !id.isEmpty()) {
            return album.bytesOf(id);
        }
        if (path == null) {
            return null;
        }
        if (path.equals(LOG_SYSTEM)) {
            // The "system log" in this stub is no device log file. It is every command and motion
            // text held in received, one per line, in the order they arrived.
            StringBuilder text = new StringBuilder();
            for (String line : received) {
                text.append(line).append('\n');
            }
            return text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        if (path.equals(LOG_BOOT)) {
            return String.join("\n", bootLog).concat("\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        return nav.mapFile(path);
    }

    // ------------------------------------------------------------------ OTA

    private boolean otaNewer() {
        return otaVer != null && compareVersions(otaVer, swVer) > 0;
    }

    private JsonObject otaQuery() {
        JsonObject out = status(0);
        boolean hasNew = otaNewer();
        out.addProperty("hasNew", hasNew ? 1 : 0);
        out.addProperty("hasDownload", hasNew && otaDownloaded ? 1 : 0);
        out.addProperty("swVer", hasNew ? otaVer : swVer);
        out.addProperty("size", hasNew ? otaSize : 0);
        out.addProperty("time", hasNew ? otaTime : "");
        out.addProperty("update", hasNew ? otaNotes : "");
        return out;
    }

    /** 3007: the package comes down in steps of 10% (one a second unless set), then is ready (step 4). */
    private JsonObject otaDownload() {
        if (!otaNewer()) {
            return error("no new firmware");
        }
        if (otaDownloaded || otaStep == 3) {
            return status(0);
        }
        otaStep = 3;
        otaProgress = 0;
        otaMsg = "";
        final String version = otaVer;
        // No package is fetched in this stub. A self-rescheduling timer adds 10% every
        // otaStepMillis, so ten ticks reach step 4. It stops early if the step leaves 3 or otaVer
        // changes.
        server.scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (Robot.this) {
                    if (otaStep != 3 || !version.equals(otaVer)) {
                        return;
                    }
                    otaProgress = Math.min(100, otaProgress + 10);
                    if (otaProgress == 100) {
                        otaStep = 4;
                        otaDownloaded = true;
                        return;
                    }
                }
                server.scheduler.schedule(this, otaStepMillis, TimeUnit.MILLISECONDS);
            }
        }, otaStepMillis, TimeUnit.MILLISECONDS);
        return status(0);
    }

    /** 3008: installs a downloaded package (step 7 for 3 s, then 8); without one: step -1, msg 9003. */
    private JsonObject otaInstall() {
        if (!otaNewer() || !otaDownloaded) {
            otaStep = -1;
            otaMsg = "9003";
            return error("no firmware package");
        }
        otaStep = 7;
        otaProgress = 0;
        final String version = otaVer;
        // Install flashes nothing and does not reboot or drop connections in this stub. After 3 s
        // it only sets swVer to the package version, moves to step 8 and logs a boot line,
        // provided the step is still 7 and otaVer is unchanged.
        server.scheduler.schedule(() -> {
            synchronized (Robot.this) {
                if (otaStep == 7 && version.equals(otaVer)) {
                    swVer = version;
                    otaStep = 8;
                    otaProgress = 100;
                    otaDownloaded = false;
                    bootLog.add(stamp() + " firmware " + version + " installed");
                }
            }
        }, 3, TimeUnit.SECONDS);
        return status(0);
    }

    /** The download or install under way stops: step -1 with msg, and the package is gone. */
    synchronized void failOta(String msg) {
        if (otaStep == 3 || otaStep == 7) {
            otaStep = -1;
            otaMsg = msg;
            otaDownloaded = false;
        }
    }

    synchronized String firmware() {
        return swVer;
    }

    private JsonObject otaStatus() {
        JsonObject out = status(0);
        out.addProperty("step", otaStep);
        out.addProperty("progress", otaProgress);
        out.addProperty("ver", otaVer != null ? otaVer : swVer);
        out.addProperty("msg", otaMsg);
        return out;
    }

    private JsonObject currentVersion() {
        JsonObject out = status(0);
        out.addProperty("swVer", swVer);
        out.addProperty("hwVer", hwVer);
        return out;
    }

    synchronized void setOtaAvailable(String version, long size, String notes) {
        otaVer = version;
        otaSize = size;
        otaNotes = notes == null ? "" : notes;
        otaTime = stamp();
        otaStep = 0;
        otaProgress = 0;
        otaDownloaded = false;
        otaMsg = "";
    }

    /** Compares the dotted numbers after the last "_" (fw_020108 &lt; fw_020130). */
    static int compareVersions(String a, String b) {
        String[] x = a.substring(a.lastIndexOf('_') + 1).split("\\.");
        String[] y = b.substring(b.lastIndexOf('_') + 1).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseIntOr(x[i]) : 0;
            int q = i < y.length ? parseIntOr(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parseIntOr(String text) {
        try {
            return Integer.parseInt(text.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ NAS

    private JsonObject nasScan() {
        JsonObject out = status(0);
        JsonArray list = new JsonArray();
        for (Nas nas : knownNas) {
            JsonObject n = new JsonObject();
            n.addProperty("name", nas.name);
            n.addProperty("ip", nas.ip);
            list.add(n);
        }
        out.add("nas", list);
        return out;
    }

    private JsonObject nasConnect(String name, String ip, String username, String password) {
        for (Nas nas : knownNas) {
            if (nas.ip.equals(ip) || nas.name.equals(name)) {
                if (nas.user.equals(username) && nas.password.equals(password)) {
                    connectedNas = nas;
                    return status(0);
                }
                return error("wrong user name or password");
            }
        }
        return error("NAS not found at " + ip);
    }

    private Nas configuredNas() {
        if (nasConfig == null) {
            return null;
        }
        for (Nas nas : knownNas) {
            if (nas.name.equals(nasConfig.get("name").getAsString())) {
                return nas;
            }
        }
        return null;
    }

    private JsonObject nasDirectory() {
        Nas nas = connectedNas != null ? connectedNas : configuredNas();
        if (nas == null) {
            return error("no NAS connected");
        }
        JsonObject out = status(0);
        JsonArray dirs = new JsonArray();
        for (String d : nas.directories) {
            dirs.add(d);
        }
        out.add("allDirectory", dirs);
        out.addProperty("saveDirectory", nasConfig != null ? nasConfig.get("saveDirectory").getAsString() : "");
        return out;
    }

    private JsonObject nasGetConfig() {
        if (nasConfig == null) {
            return error("no NAS set up");
        }
        JsonObject out = nasConfig.deepCopy();
        out.addProperty("status", 0);
        return out;
    }

    private JsonObject nasSetConfig(JsonObject body) {
        String name = str(body, "name");
        Nas nas = null;
        for (Nas n : knownNas) {
            if (n.name.equals(name) && (n == connectedNas || (nasConfig != null && name.equals(nasConfig.get("name").getAsString())))) {
                nas = n;
            }
        }
        if (nas == null) {
            return error("NAS not connected");
        }
        String dir = str(body, "saveDirectory");
        if (dir == null || !nas.directories.contains(dir)) {
            return error("no such directory");
        }
        JsonObject config = new JsonObject();
        config.addProperty("name", name);
        config.addProperty("type", num(body, "type", 1));
        config.addProperty("activate", num(body, "activate", 1));
        config.addProperty("saveDirectory", dir);
        config.addProperty("storageTime", num(body, "storageTime", 7));
        config.addProperty("uploadGap", num(body, "uploadGap", 0));
        if (nasConfig == null) {
            nasLastUpdate = stamp();
        }
        nasConfig = config;
        return status(0);
    }

    private JsonObject nasStatus() {
        if (nasConfig == null || nasConfig.get("activate").getAsInt() != 1) {
            return error("NAS storage off");
        }
        JsonObject out = status(0);
        out.addProperty("lastUpdate", nasLastUpdate);
        out.addProperty("files", nasFiles);
        return out;
    }

    private JsonObject nasDeleteFiles() {
        if (nasConfig == null) {
            return error("no NAS set up");
        }
        nasFiles = 0;
        return status(0);
    }

    private JsonObject nasDelete() {
        if (nasConfig == null) {
            return error("no NAS set up");
        }
        nasConfig = null;
        connectedNas = null;
        nasFiles = 0;
        nasLastUpdate = null;
        return status(0);
    }

    /** A new album file goes to the NAS too while NAS storage is on. */
    void albumFileCreated() {
        if (nasConfig != null && nasConfig.get("activate").getAsInt() == 1) {
            nasFiles++;
            nasLastUpdate = stamp();
        }
    }

    synchronized void setNas(String name, String ip, String user, String password, List<String> directories) {
        knownNas.clear();
        knownNas.add(new Nas(name, ip, user, password, new ArrayList<>(directories)));
        connectedNas = null;
    }

    // ------------------------------------------------------------------ timer tasks

    private JsonObject taskList(int start, String type, int count) {
        JsonObject out = status(0);
        JsonArray list = new JsonArray();
        int index = 0;
        for (JsonObject task : tasks.values()) {
            if (type != null && !type.isEmpty() && !type.equals(task.get("type").getAsString())) {
                continue;
            }
            if (index++ < start) {
                continue;
            }
            if (list.size() >= count) {
                break;
            }
            list.add(task.deepCopy());
        }
        out.add("tasks", list);
        return out;
    }

    private JsonObject taskDelete(JsonArray ids) {
        int removed = 0;
        if (ids != null) {
            for (JsonElement id : ids) {
                if (tasks.remove(id.getAsInt()) != null) {
                    removed++;
                }
            }
        }
        return removed > 0 ? status(0) : error("no such task");
    }

    /** 6003 adds (the robot gives the id), 6004 replaces task body.id; the route must exist. */
    private JsonObject taskSave(JsonObject body, boolean add) {
        String name = str(body, "name");
        JsonObject param = body.getAsJsonObject("param");
        if (name == null || name.trim().isEmpty() || param == null || !nav.hasRoute(str(param, "route"))) {
            return error("name and an existing route are needed");
        }
        int id;
        if (add) {
            id = nextTaskId++;
        } else {
            id = num(body, "id", -1);
            if (!tasks.containsKey(id)) {
                return error("no such task");
            }
        }
        JsonObject task = new JsonObject();
        task.addProperty("id", id);
        task.addProperty("name", name);
        task.addProperty("type", str(body, "type") != null ? str(body, "type") : "patrol");
        task.addProperty("startTime", str(body, "startTime"));
        task.addProperty("repeatType", num(body, "repeatType", 0));
        task.add("repeatDays", body.has("repeatDays") ? body.get("repeatDays").deepCopy() : new JsonArray());
        task.addProperty("expire", num(body, "expire", 0));
        task.addProperty("active", num(body, "active", 1));
        JsonObject p = new JsonObject();
        p.addProperty("notice", num(param, "notice", 0));
        p.addProperty("record", num(param, "record", 0));
        p.addProperty("route", str(param, "route"));
        task.add("param", p);
        tasks.put(id, task);
        JsonObject out = status(0);
        out.addProperty("id", id);
        return out;
    }

    // ------------------------------------------------------------------ motion text

    /** "V vx vy w" (lateral, forward, turn), from either transport. */
    synchronized void motion(String text) {
        received.add(text);
        String[] parts = text.trim().split("\\s+");
        if (parts.length != 4) {
            return;
        }
        try {
            nav.drive(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
        } catch (NumberFormatException ignored) {
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The robot's clock (set by the app's time sync), in ms. */
    long clock() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    /** The robot's local time as yyyy-MM-dd HH:mm:ss. */
    String stamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JsonObject zone = params.get("timeZone");
        if (zone != null && zone.has("area")) {
            format.setTimeZone(TimeZone.getTimeZone(zone.get("area").getAsString()));
        }
        return format.format(new Date(clock()));
    }

    private static String gmt(TimeZone zone) {
        int minutes = zone.getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    static String reply(int id, JsonObject body) {
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.add("body", body);
        return out.toString();
    }

    static JsonObject status(int status) {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        return out;
    }

    static JsonObject error(String msg) {
        JsonObject out = status(-1);
        out.addProperty("msg", msg);
        return out;
    }

    private static JsonObject msg(String msg) {
        JsonObject out = status(0);
        out.addProperty("msg", msg);
        return out;
    }

    static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    static int num(JsonObject o, String name, int fallback) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsInt() : fallback;
    }

    private static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            into.add(e.getKey(), e.getValue().deepCopy());
        }
    }
}
