// Stand-in for the robot, written for this project: the robot is a device that cannot be had.
// It listens on 127.0.0.1 for the app's two ways in:
//  - P2P: the app's TUTK stand-in (com.tutk.IOTC) connects here instead of through the TUTK
//    servers; the wire protocol is described at the top of P2PSession.java (and of the TUTK
//    stand-in's StandInSession.java). Point the TUTK stand-in here with the system properties
//    tutk.standin.host=127.0.0.1 and tutk.standin.port=p2pPort().
//  - LAN socket (the robot's own hotspot, used for onboarding): newline-delimited UTF-8 JSON on
//    lanPort(), the same commands and replies as over P2P, plus the "V vx vy w" motion text.
package stubs.robot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in robot. {@link #start} makes one with its serial number, bind key and TUTK
 * credentials (uid, user, passwd, key) and opens both listeners (0 = any free port).
 * <p>
 * The robot keeps state and answers from it: settings (3004/3005), status (3001), album (2001-2005),
 * routes and patrols (5001-5010), timer tasks (6001-6004), Wi-Fi and binding (1001-1003,
 * 1007-1010), firmware update (3006-3011), NAS storage (3013-3020), programs (4001/4002 with the
 * 4003-4005 pushes), debug (3003, 9000-9006), reboot (3000), reset (3012), IMU calibration (3021)
 * and root (3022). See Robot, Navigation, Album and Scratch for the rules.
 * <p>
 * Test hooks: {@link #setBattery}, {@link #setParams}, {@link #received}, {@link #ioTypes}, {@link #talkBytes},
 * {@link #p2pSessions}, {@link #dropSessions}, {@link #addWifi}, {@link #setOtaAvailable},
 * {@link #setNas}, {@link #dropDownloadFrameOnce}, {@link #param}, {@link #addRoute},
 * {@link #setOtaStepMillis}, {@link #failOta}, {@link #firmware}, {@link #receivedOnLan},
 * {@link #stallNextDownloadAfter}, {@link #takeSnapshot}, {@link #recordClip}, {@link #albumFiles}, {@link #albumFile}.
 */
public final class RobotServer {

    /** How long the robot stays away after a reboot (3000). */
    final long rebootMillis = 3000;
    final Robot robot;
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4, daemon("robot-timer"));
    final ExecutorService workers = Executors.newCachedThreadPool(daemon("robot-worker"));
    private final ServerSocket p2pServer;
    private final ServerSocket lanServer;
    private final List<P2PSession> sessions = new CopyOnWriteArrayList<>();
    private final List<Socket> lanSockets = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    private RobotServer(int p2pPort, int lanPort, String sn, String bindKey, String uid, String user,
                        String passwd, String key) throws IOException {
        robot = new Robot(this, sn, bindKey, uid, user, passwd, key);
        p2pServer = listen(p2pPort);
        try {
            lanServer = listen(lanPort);
        } catch (IOException e) {
            p2pServer.close();
            throw e;
        }
    }

    /**
     * Starts a robot listening on 127.0.0.1: P2P on p2pPort, the LAN socket on lanPort (0 picks a
     * free port).
     */
    public static RobotServer start(int p2pPort, int lanPort, String sn, String bindKey, String uid,
                                    String user, String passwd, String key) {
        try {
            RobotServer server = new RobotServer(p2pPort, lanPort, sn, bindKey, uid, user, passwd, key);
            server.acceptLoop(server.p2pServer, "robot-p2p-accept", true);
            server.acceptLoop(server.lanServer, "robot-lan-accept", false);
            server.scheduler.scheduleAtFixedRate(() -> {
                for (P2PSession session : server.sessions) {
                    session.alive();
                }
            }, 5, 5, TimeUnit.SECONDS);
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("robot stand-in cannot listen: " + e.getMessage(), e);
        }
    }

    public int p2pPort() {
        return p2pServer.getLocalPort();
    }

    public int lanPort() {
        return lanServer.getLocalPort();
    }

    /** Closes the listeners and every connection. */
    public void stop() {
        stopped = true;
        try {
            p2pServer.close();
        } catch (IOException ignored) {
        }
        try {
            lanServer.close();
        } catch (IOException ignored) {
        }
        dropAll();
        scheduler.shutdownNow();
        workers.shutdownNow();
    }

    // ------------------------------------------------------------------ test hooks

    /** Sets the battery level (percent) and whether the robot sits on its charger. */
    public void setBattery(int percent, boolean charging) {
        synchronized (robot) {
            robot.battery = Math.max(0, Math.min(100, percent));
            robot.charging = charging;
        }
    }

    /** The robot's stored settings group (motion, video, monitor, soundEffect, timeZone) as JSON text, or null. */
    public String param(String group) {
        synchronized (robot) {
            return robot.param(group);
        }
    }

    /**
     * Changes the robot's settings as a set_param (3004) body does, e.g. {"motion":{"track":1}} or
     * {"video":{"width":1920,"height":1080}}; returns the robot's answer status (-1 when refused).
     */
    public int setParams(String json) {
        synchronized (robot) {
            return robot.setParam(com.google.gson.JsonParser.parseString(json).getAsJsonObject()).get("status").getAsInt();
        }
    }

    /** Every command text received so far, both transports, in order (JSON commands and "V" lines). */
    public List<String> received() {
        synchronized (robot) {
            return new ArrayList<>(robot.received);
        }
    }

    /** Every P2P IO control type received so far (0x0900 commands, 0x01FF video start, ...). */
    public List<Integer> ioTypes() {
        synchronized (robot) {
            return new ArrayList<>(robot.ioTypes);
        }
    }

    /** Talk audio bytes received while the speaker was on (0x0350 .. 0x0351). */
    public long talkBytes() {
        synchronized (robot) {
            return robot.talkBytes;
        }
    }

    /** Number of connected P2P sessions. */
    public int p2pSessions() {
        return sessions.size();
    }

    /** Drops every P2P session and LAN connection, as a robot losing its network would. */
    public void dropSessions() {
        dropAll();
    }

    /** Adds (or replaces) a Wi-Fi network the robot sees (signal in dBm; "" for an open network). */
    public void addWifi(String ssid, int signalDbm, String password) {
        synchronized (robot) {
            robot.addNetwork(ssid, signalDbm, password);
        }
    }

    /** The firmware the update server offers (e.g. "fw_020200"); null offers none. */
    public void setOtaAvailable(String swVer) {
        robot.setOtaAvailable(swVer, 31457280L, swVer == null ? "" : "Firmware " + swVer);
    }

    /** How long the firmware download takes for each 10% (1000 ms unless set). */
    public void setOtaStepMillis(long millis) {
        synchronized (robot) {
            robot.otaStepMillis = millis;
        }
    }

    /** The firmware download or install under way fails: the robot reports step -1 with msg (e.g. "9003"). */
    public void failOta(String msg) {
        robot.failOta(msg);
    }

    /** The firmware version the robot runs. */
    public String firmware() {
        return robot.firmware();
    }

    /** Every line received on the LAN socket so far, in order (JSON commands and "V" lines). */
    public List<String> receivedOnLan() {
        synchronized (robot) {
            return new ArrayList<>(robot.lanReceived);
        }
    }

    /** Replaces the NAS the robot finds on its network. */
    public void setNas(String name, String ip, String user, String password, String... directories) {
        robot.setNas(name, ip, user, password, Arrays.asList(directories));
    }

    /**
     * The next download sends this many data frames and then nothing more, no end frame either,
     * as when the robot's link stalls in the middle of a file.
     */
    public void stallNextDownloadAfter(int frames) {
        synchronized (robot) {
            robot.downloadStallAfter = frames;
        }
    }

    /** The robot takes count pictures, as a snapshot (2001 type "snapshot") makes them. */
    public void takeSnapshot(int count) {
        synchronized (robot) {
            robot.album.start("snapshot", 0, count);
        }
    }

    /** The robot records a short clip (2001 type "record", then 2003): a video file with its thumbnail. */
    public void recordClip() {
        synchronized (robot) {
            robot.album.start("record", 0, 0);
            robot.album.stop();
        }
    }

    /** Names of the album's files (snapshots and recordings, not thumbnails), newest first. */
    public List<String> albumFiles() {
        synchronized (robot) {
            return robot.album.names();
        }
    }

    /** The bytes of the album file with this name (thumbnails included), or null. */
    public byte[] albumFile(String name) {
        synchronized (robot) {
            return robot.album.bytesOfName(name);
        }
    }

    /** The next download leaves out its frame with this index once (the app then asks for a retry). */
    public void dropDownloadFrameOnce(int index) {
        synchronized (robot) {
            robot.dropDownloadFrame = index;
        }
    }

    /** Gives the robot a saved route (as if recorded: 1.5 m out from the dock and back) with waypoints. */
    public void addRoute(String name, int waypoints) {
        synchronized (robot) {
            robot.nav.addRoute(name, waypoints);
        }
    }

    // ------------------------------------------------------------------ connections

    void sessionOpened(P2PSession session) {
        sessions.add(session);
    }

    void sessionClosed(P2PSession session) {
        sessions.remove(session);
    }

    int lanClients() {
        return lanSockets.size();
    }

    int videoViewers() {
        int n = 0;
        for (P2PSession session : sessions) {
            if (session.streamingVideo()) {
                n++;
            }
        }
        return n;
    }

    /** Sends an unsolicited message (status, program events) to every P2P session. */
    void push(String json) {
        for (P2PSession session : sessions) {
            session.push(json);
        }
    }

    void dropAll() {
        for (P2PSession session : sessions) {
            session.close();
        }
        for (Socket socket : lanSockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop(ServerSocket server, String name, boolean p2p) {
        Thread thread = new Thread(() -> {
            while (!stopped) {
                try {
                    Socket socket = server.accept();
                    if (p2p) {
                        workers.submit(new P2PSession(this, socket));
                    } else if (robot.rebooting()) {
                        socket.close();
                    } else {
                        workers.submit(() -> lanClient(socket));
                    }
                } catch (IOException e) {
                    if (stopped) {
                        return;
                    }
                } catch (RuntimeException e) {
                    // workers shut down
                    return;
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** One LAN socket client: a reply line for each command line. */
    private void lanClient(Socket socket) {
        lanSockets.add(socket);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            Robot.Link link = json -> {
                synchronized (out) {
                    try {
                        out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    } catch (IOException ignored) {
                    }
                }
            };
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                synchronized (robot) {
                    robot.lanReceived.add(line);
                }
                if (line.startsWith("V ")) {
                    robot.motion(line);
                    continue;
                }
                String reply = robot.handle(line, true, link);
                if (reply != null) {
                    link.reply(reply);
                }
            }
        } catch (IOException e) {
            // closed
        } finally {
            lanSockets.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server;
    }

    private static ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
