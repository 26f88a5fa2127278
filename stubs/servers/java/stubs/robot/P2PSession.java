// Part of the robot stand-in written for this project (the robot is a device that cannot be had):
// the robot's end of one P2P session made by the app's TUTK stand-in (com.tutk.IOTC).
//
// Wire protocol (both ends: this file and stubs/java/com/tutk/IOTC/StandInSession.java).
// One TCP connection per IOTC session, on RobotServer.p2pPort().
//   record = u32 length (big-endian; counts the bytes after it) | u8 kind | u8 channel | payload
//   string = u16 byte count (big-endian) | UTF-8 bytes
//   info   = the 34-byte frame info exactly as the app builds and reads it (little-endian fields:
//            index u32@0, timestamp i64@4, session i32@12, type u8@16, format u8@17,
//            par1..par4 i32@18/22/26/30)
// kinds:
//   0x01 HELLO         client -> robot  channel 0  string uid, string authKey
//   0x02 HELLO_ACK     robot -> client  channel 0  u8 result
//   0x03 AV_START      client -> robot  channel n  string account, string password
//   0x04 AV_START_ACK  robot -> client  channel n  u8 result
//   0x05 AV_STOP       client -> robot  channel n  (no payload)
//   0x06 IOCTRL        both ways        channel n  i32 ioType (big-endian), body bytes
//   0x07 FRAME         robot -> client  channel n  info, frame bytes (live video on channel 0,
//                                                  file downloads on channel 1)
//   0x08 AUDIO         both ways        channel 0  info, audio bytes (robot sound to the app,
//                                                  talk sound to the robot)
//   0x09 ALIVE         robot -> client  channel 0  (no payload) sent every few seconds
// results: 0 ok, 1 no such device here (other uid, or the robot is rebooting), 2 wrong auth key,
//          3 wrong account or password.
package stubs.robot;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One P2P session. IO control type 0x0900 carries the JSON commands (answered on the channel they
 * came on) and the "V vx vy w" motion text; 0x01FF/0x02FF start/stop video on channel 0 (10
 * frames a second, a key frame with SPS+PPS every 30 frames and after each start or size change),
 * 0x0300/0x0301 robot audio (20 ms PCM frames), 0x0350/0x0351 the robot's speaker for talk audio.
 * Downloads (1004 begin, 1006 retry, 1005 end) send the file on channel 1 as frames of type 2
 * with the request's session: par3 0 data (index 0, 1, ... in order), 1 end, 2 error. End and
 * error frames carry a short text, since the app skips frames without bytes; the end frame waits
 * END_DELAY_MS after the data so that a retry for a gap arrives before it.
 */
final class P2PSession implements Runnable {

    static final int KIND_HELLO = 0x01;
    static final int KIND_HELLO_ACK = 0x02;
    static final int KIND_AV_START = 0x03;
    static final int KIND_AV_START_ACK = 0x04;
    static final int KIND_AV_STOP = 0x05;
    static final int KIND_IOCTRL = 0x06;
    static final int KIND_FRAME = 0x07;
    static final int KIND_AUDIO = 0x08;
    static final int KIND_ALIVE = 0x09;

    static final int RESULT_OK = 0;
    static final int RESULT_NO_DEVICE = 1;
    static final int RESULT_WRONG_KEY = 2;
    static final int RESULT_WRONG_ACCOUNT = 3;

    static final int IO_JSON = 0x0900;
    static final int IO_VIDEO_START = 0x01FF;
    static final int IO_VIDEO_STOP = 0x02FF;
    static final int IO_AUDIO_START = 0x0300;
    static final int IO_AUDIO_STOP = 0x0301;
    static final int IO_SPEAKER_START = 0x0350;
    static final int IO_SPEAKER_STOP = 0x0351;

    private static final int FRAME_VIDEO = 0;
    private static final int FRAME_AUDIO = 1;
    private static final int FRAME_DOWNLOAD = 2;
    private static final int LIVE = 0;
    private static final int DOWNLOAD = 1;
    private static final int MAX_RECORD = 8 * 1024 * 1024;
    /** Wait after the last data frame for a retry request before the end frame goes out. */
    private static final long END_DELAY_MS = 300;

    /** A file being sent for one download session number. */
    private static final class Download {
        final byte[] bytes;
        final int block;
        /** Data frames sent before the transfer stalls for good, or -1 (test hook). */
        int stallAfter = -1;
        volatile Future<?> sender;
        volatile boolean cancelled;

        Download(byte[] bytes, int block) {
            this.bytes = bytes;
            this.block = block;
        }
    }

    private final RobotServer server;
    private final Robot robot;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final boolean[] started = new boolean[2];
    private final Map<Integer, Download> downloads = new HashMap<>();
    private ScheduledFuture<?> video;
    private ScheduledFuture<?> audio;
    private volatile boolean speaker;
    private volatile boolean forceKey;
    private long videoIndex;
    private int sinceKey;
    private int lastWidth;
    private int lastHeight;
    private long audioIndex;
    private final AtomicBoolean closed = new AtomicBoolean();

    P2PSession(RobotServer server, Socket socket) throws IOException {
        this.server = server;
        this.robot = server.robot;
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    @Override
    public void run() {
        try {
            if (!hello()) {
                return;
            }
            server.sessionOpened(this);
            while (!closed.get()) {
                int length = in.readInt();
                if (length < 2 || length > MAX_RECORD) {
                    break;
                }
                int kind = in.readUnsignedByte();
                int channel = in.readUnsignedByte();
                byte[] payload = new byte[length - 2];
                in.readFully(payload);
                record(kind, channel, payload);
            }
        } catch (IOException e) {
            // the app closed the session, or the robot dropped it
        } finally {
            close();
        }
    }

    private boolean hello() throws IOException {
        int length = in.readInt();
        if (length < 2 || length > MAX_RECORD) {
            return false;
        }
        int kind = in.readUnsignedByte();
        in.readUnsignedByte();
        byte[] payload = new byte[length - 2];
        in.readFully(payload);
        if (kind != KIND_HELLO) {
            return false;
        }
        int[] at = {0};
        String uid = string(payload, at);
        String key = string(payload, at);
        int result;
        if (robot.rebooting() || !Objects.equals(robot.uid, uid)) {
            result = RESULT_NO_DEVICE;
        } else if (!Objects.equals(robot.key, key)) {
            result = RESULT_WRONG_KEY;
        } else {
            result = RESULT_OK;
        }
        send(KIND_HELLO_ACK, 0, new byte[]{(byte) result}, null, 0);
        return result == RESULT_OK;
    }

    private void record(int kind, int channel, byte[] payload) {
        switch (kind) {
            case KIND_AV_START: {
                int[] at = {0};
                String account = string(payload, at);
                String password = string(payload, at);
                boolean ok = Objects.equals(robot.user, account) && Objects.equals(robot.passwd, password)
                        && channel < started.length;
                if (ok) {
                    synchronized (this) {
                        started[channel] = true;
                    }
                }
                send(KIND_AV_START_ACK, channel, new byte[]{(byte) (ok ? RESULT_OK : RESULT_WRONG_ACCOUNT)}, null, 0);
                break;
            }
            case KIND_AV_STOP:
                stopChannel(channel);
                break;
            case KIND_IOCTRL:
                if (payload.length >= 4 && isStarted(channel)) {
                    int type = ((payload[0] & 0xFF) << 24) | ((payload[1] & 0xFF) << 16)
                            | ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
                    ioCtrl(channel, type, new String(payload, 4, payload.length - 4, StandardCharsets.UTF_8));
                }
                break;
            case KIND_AUDIO:
                if (speaker && payload.length >= 34) {
                    synchronized (robot) {
                        robot.talkBytes += payload.length - 34;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void ioCtrl(int channel, int type, String body) {
        synchronized (robot) {
            robot.ioTypes.add(type);
        }
        switch (type) {
            case IO_JSON:
                if (body.trim().startsWith("V ")) {
                    robot.motion(body);
                    return;
                }
                int id = commandId(body);
                String reply;
                if (id == 1004 || id == 1005 || id == 1006) {
                    synchronized (robot) {
                        robot.received.add(body);
                    }
                    JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                    reply = download(id, request.has("body") && request.get("body").isJsonObject()
                            ? request.getAsJsonObject("body") : new JsonObject());
                } else {
                    reply = robot.handle(body, false, json -> sendIo(channel, json));
                }
                if (reply != null) {
                    sendIo(channel, reply);
                }
                break;
            case IO_VIDEO_START:
                startVideo();
                break;
            case IO_VIDEO_STOP:
                stopVideo();
                break;
            case IO_AUDIO_START:
                startAudio();
                break;
            case IO_AUDIO_STOP:
                stopAudio();
                break;
            case IO_SPEAKER_START:
                speaker = true;
                break;
            case IO_SPEAKER_STOP:
                speaker = false;
                break;
            default:
                break;
        }
    }

    // ------------------------------------------------------------------ live video and audio

    private synchronized void startVideo() {
        forceKey = true;
        if (video != null) {
            return;
        }
        video = server.scheduler.scheduleAtFixedRate(this::videoFrame, 0, 100, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopVideo() {
        if (video != null) {
            video.cancel(false);
            video = null;
        }
    }

    boolean streamingVideo() {
        synchronized (this) {
            return video != null;
        }
    }

    private void videoFrame() {
        int width;
        int height;
        synchronized (robot) {
            width = robot.videoWidth();
            height = robot.videoHeight();
        }
        boolean key = forceKey || sinceKey >= 29 || width != lastWidth || height != lastHeight;
        forceKey = false;
        sinceKey = key ? 0 : sinceKey + 1;
        lastWidth = width;
        lastHeight = height;
        long index = videoIndex++;
        byte[] unit = Media.accessUnit(width, height, key, sinceKey, index);
        byte[] info = Media.frameInfo(index, System.currentTimeMillis(), 0, FRAME_VIDEO, 0, width, height, key ? 1 : 0, 0);
        send(KIND_FRAME, LIVE, info, unit, unit.length);
    }

    private synchronized void startAudio() {
        if (audio == null) {
            audio = server.scheduler.scheduleAtFixedRate(() -> {
                long index = audioIndex++;
                byte[] pcm = Media.tone(index * (Media.AUDIO_FRAME_BYTES / 2));
                byte[] info = Media.frameInfo(index, System.currentTimeMillis(), 0, FRAME_AUDIO, 0,
                        Media.SAMPLE_RATE, 1, 0, 0);
                send(KIND_AUDIO, LIVE, info, pcm, pcm.length);
            }, 0, 20, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void stopAudio() {
        if (audio != null) {
            audio.cancel(false);
            audio = null;
        }
    }

    // ------------------------------------------------------------------ downloads

    private String download(int id, JsonObject body) {
        int session = Robot.num(body, "session", -1);
        JsonObject status;
        if (id == 1004) {
            byte[] bytes = robot.fileForDownload(Robot.str(body, "id"), Robot.str(body, "path"));
            cancelDownload(session);
            if (bytes == null) {
                sendDownloadFrame(session, 0, 2, 0, 0, "no such file".getBytes(StandardCharsets.UTF_8));
                status = Robot.error("no such file");
            } else {
                Download d = new Download(bytes, Math.max(256, Robot.num(body, "block", 4096)));
                synchronized (this) {
                    downloads.put(session, d);
                }
                int stallAfter;
                synchronized (robot) {
                    stallAfter = robot.downloadStallAfter;
                    robot.downloadStallAfter = -1;
                }
                d.stallAfter = stallAfter;
                sendFrom(session, d, 0);
                status = Robot.status(0);
            }
        } else if (id == 1006) {
            Download d;
            synchronized (this) {
                d = downloads.get(session);
            }
            if (d == null) {
                status = Robot.error("no such download");
            } else {
                d.cancelled = true;
                Download again = new Download(d.bytes, d.block);
                synchronized (this) {
                    downloads.put(session, again);
                }
                sendFrom(session, again, Math.max(0, Robot.num(body, "start", 0)));
                status = Robot.status(0);
            }
        } else {
            cancelDownload(session);
            status = Robot.status(0);
        }
        return Robot.reply(id, status);
    }

    private void sendFrom(int session, Download d, int first) {
        d.sender = server.workers.submit(() -> {
            int blocks = (d.bytes.length + d.block - 1) / d.block;
            for (int index = first; index < blocks; index++) {
                if (d.cancelled || closed.get()) {
                    return;
                }
                if (d.stallAfter >= 0 && index - first >= d.stallAfter) {
                    return;
                }
                if (skip(index)) {
                    continue;
                }
                int from = index * d.block;
                int length = Math.min(d.block, d.bytes.length - from);
                byte[] data = new byte[length];
                System.arraycopy(d.bytes, from, data, 0, length);
                sendDownloadFrame(session, index, 0, d.bytes.length, d.block, data);
            }
            // The app ends a transfer at the end frame; a retry for a gap it saw must come first.
            try {
                Thread.sleep(END_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (!d.cancelled && !closed.get()) {
                sendDownloadFrame(session, blocks, 1, d.bytes.length, d.block, "end".getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** The test hook's one lost frame. */
    private boolean skip(int index) {
        synchronized (robot) {
            if (robot.dropDownloadFrame == index) {
                robot.dropDownloadFrame = -1;
                return true;
            }
            return false;
        }
    }

    private void sendDownloadFrame(int session, int index, int par3, int size, int block, byte[] data) {
        if (!isStarted(DOWNLOAD)) {
            return;
        }
        byte[] info = Media.frameInfo(index, System.currentTimeMillis(), session, FRAME_DOWNLOAD, 0, size, block, par3, 0);
        send(KIND_FRAME, DOWNLOAD, info, data, data.length);
    }

    private void cancelDownload(int session) {
        Download d;
        synchronized (this) {
            d = downloads.remove(session);
        }
        if (d != null) {
            d.cancelled = true;
        }
    }

    // ------------------------------------------------------------------ channels and sending

    private synchronized boolean isStarted(int channel) {
        return channel < started.length && started[channel];
    }

    private void stopChannel(int channel) {
        synchronized (this) {
            if (channel < started.length) {
                started[channel] = false;
            }
        }
        if (channel == LIVE) {
            stopVideo();
            stopAudio();
            speaker = false;
        } else if (channel == DOWNLOAD) {
            synchronized (this) {
                for (Download d : downloads.values()) {
                    d.cancelled = true;
                }
                downloads.clear();
            }
        }
    }

    /** Sends a JSON text on a channel as IO control type 0x0900 (replies and pushes). */
    void sendIo(int channel, String json) {
        byte[] type = {0, 0, (byte) (IO_JSON >> 8), (byte) IO_JSON};
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        send(KIND_IOCTRL, channel, type, body, body.length);
    }

    /** A push to the app's live channel, when it is started. */
    void push(String json) {
        if (isStarted(LIVE)) {
            sendIo(LIVE, json);
        }
    }

    void alive() {
        send(KIND_ALIVE, 0, new byte[0], null, 0);
    }

    private void send(int kind, int channel, byte[] a, byte[] b, int bLength) {
        if (closed.get()) {
            return;
        }
        synchronized (out) {
            try {
                out.writeInt(2 + a.length + bLength);
                out.writeByte(kind);
                out.writeByte(channel);
                out.write(a);
                if (b != null && bLength > 0) {
                    out.write(b, 0, bLength);
                }
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    /** Drops the session (the app sees it closed by the robot). */
    void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        stopChannel(LIVE);
        stopChannel(DOWNLOAD);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        server.sessionClosed(this);
    }

    private static int commandId(String body) {
        try {
            return Integer.parseInt(JsonParser.parseString(body).getAsJsonObject().get("id").getAsString().trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String string(byte[] payload, int[] at) {
        if (at[0] + 2 > payload.length) {
            return "";
        }
        int length = ((payload[at[0]] & 0xFF) << 8) | (payload[at[0] + 1] & 0xFF);
        at[0] += 2;
        length = Math.min(length, payload.length - at[0]);
        String text = new String(payload, at[0], length, StandardCharsets.UTF_8);
        at[0] += length;
        return text;
    }
}
