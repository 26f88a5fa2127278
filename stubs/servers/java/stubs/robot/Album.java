// Part of the robot stand-in written for this project (the robot is a device that cannot be had):
// the robot's album: snapshots and recordings it makes (commands 2001-2005).
package stubs.robot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Album files, newest first in listings. A snapshot (2001 type "snapshot", count n) makes n JPEG
 * pictures at the video size. A recording (2001 type "record") runs until 2003; with a duration
 * (seconds) it is cut into files of that length (loop recording). Each recording file holds the
 * H.264 stream recorded (10 frames a second, at most 30 s kept) and gets a JPEG thumbnail with the
 * same name ending in .jpg, which is listed with it (thumb, thumb_id, thumb_size) and downloaded
 * by its own id.
 */
final class Album {

    private static final int FPS = 10;
    private static final int MAX_FRAMES = 300;

    private static final class Item {
        final String id;
        final String name;
        final String type;
        final byte[] bytes;
        final String createTime;
        final long duration;
        final Item thumb;

        Item(String id, String name, String type, byte[] bytes, String createTime, long duration, Item thumb) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.bytes = bytes;
            this.createTime = createTime;
            this.duration = duration;
            this.thumb = thumb;
        }
    }

    private final Robot robot;
    /** Listed files (snapshots and recordings) in the order made. */
    private final Map<String, Item> files = new LinkedHashMap<>();
    private final Map<String, Item> thumbs = new LinkedHashMap<>();
    private int nextId = 1;
    boolean recording;
    private long segmentStart;
    private ScheduledFuture<?> rotation;

    Album(Robot robot) {
        this.robot = robot;
    }

    JsonObject start(String type, int durationSec, int count) {
        if ("snapshot".equals(type)) {
            String base = uniqueBase("IMG_");
            for (int i = 0; i < Math.max(1, count); i++) {
                String name = base + (count > 1 ? "_" + (i + 1) : "") + ".jpg";
                byte[] jpeg = Media.jpeg(robot.videoWidth(), robot.videoHeight(), nextId * 31L + i);
                add(new Item(String.valueOf(nextId++), name, "snapshot", jpeg, robot.stamp(), 0, null));
            }
            return Robot.status(0);
        }
        if (!"record".equals(type)) {
            return Robot.error("unknown type " + type);
        }
        if (recording) {
            return Robot.error("already recording");
        }
        recording = true;
        segmentStart = System.currentTimeMillis();
        if (durationSec > 0) {
            rotation = robot.server.scheduler.scheduleAtFixedRate(() -> {
                synchronized (robot) {
                    if (recording) {
                        closeSegment();
                        segmentStart = System.currentTimeMillis();
                    }
                }
            }, durationSec, durationSec, TimeUnit.SECONDS);
        }
        return Robot.status(0);
    }

    JsonObject status() {
        JsonObject out = Robot.status(0);
        out.addProperty("running", recording ? 1 : 0);
        return out;
    }

    JsonObject stop() {
        if (!recording) {
            return Robot.error("not recording");
        }
        closeSegment();
        endRecording();
        return Robot.status(0);
    }

    /** Ends a running recording (before a reboot), keeping what was recorded. */
    void stopForShutdown() {
        if (recording) {
            closeSegment();
            endRecording();
        }
    }

    private void endRecording() {
        recording = false;
        if (rotation != null) {
            rotation.cancel(false);
            rotation = null;
        }
    }

    private void closeSegment() {
        long seconds = Math.max(1, (System.currentTimeMillis() - segmentStart + 500) / 1000);
        int width = robot.videoWidth();
        int height = robot.videoHeight();
        int frames = (int) Math.min(MAX_FRAMES, seconds * FPS);
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            byte[] unit = Media.accessUnit(width, height, i % 30 == 0, i % 30, nextId * 1000L + i);
            video.write(unit, 0, unit.length);
        }
        String base = uniqueBase("VID_");
        String created = robot.stamp();
        Item thumb = new Item(String.valueOf(nextId++), base + ".jpg", "thumb",
                Media.jpeg(320, 180, nextId * 17L), created, 0, null);
        thumbs.put(thumb.id, thumb);
        add(new Item(String.valueOf(nextId++), base + ".mp4", "record", video.toByteArray(), created, seconds, thumb));
    }

    private void add(Item item) {
        files.put(item.id, item);
        robot.albumFileCreated();
    }

    /**
     * 2004: files of a type ("all", "record", "snapshot"), newest first. With an id, count &gt; 0
     * gives the files after it (older), count &lt; 0 the files before it (newer); without, the
     * files from position start.
     */
    JsonObject list(String type, int start, String id, int count) {
        List<Item> listed = new ArrayList<>();
        for (Item item : files.values()) {
            if (type == null || type.equals("all") || type.equals(item.type)) {
                listed.add(0, item);
            }
        }
        int from;
        int to;
        if (id != null && !id.isEmpty()) {
            int at = -1;
            for (int i = 0; i < listed.size(); i++) {
                if (listed.get(i).id.equals(id)) {
                    at = i;
                }
            }
            if (at < 0) {
                from = 0;
                to = 0;
            } else if (count >= 0) {
                from = at + 1;
                to = at + 1 + count;
            } else {
                from = at + count;
                to = at;
            }
        } else {
            from = start;
            to = start + Math.abs(count);
        }
        from = Math.max(0, Math.min(from, listed.size()));
        to = Math.max(from, Math.min(to, listed.size()));
        JsonArray out = new JsonArray();
        for (Item item : listed.subList(from, to)) {
            JsonObject f = new JsonObject();
            f.addProperty("id", item.id);
            f.addProperty("size", item.bytes.length);
            f.addProperty("name", item.name);
            f.addProperty("type", item.type);
            f.addProperty("duration", item.duration);
            f.addProperty("create_time", item.createTime);
            f.addProperty("thumb", item.thumb != null ? 1 : 0);
            f.addProperty("thumb_id", item.thumb != null ? item.thumb.id : "");
            f.addProperty("thumb_size", item.thumb != null ? item.thumb.bytes.length : 0);
            out.add(f);
        }
        JsonObject reply = Robot.status(0);
        reply.add("files", out);
        return reply;
    }

    /** 2005 {id:[...]}: deletes those files with their thumbnails. */
    JsonObject delete(JsonArray ids) {
        int removed = 0;
        if (ids != null) {
            for (JsonElement id : ids) {
                Item item = files.remove(id.getAsString());
                if (item != null) {
                    removed++;
                    if (item.thumb != null) {
                        thumbs.remove(item.thumb.id);
                    }
                }
            }
        }
        return removed > 0 ? Robot.status(0) : Robot.error("no such file");
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Item item : files.values()) {
            names.add(0, item.name);
        }
        return names;
    }

    byte[] bytesOfName(String name) {
        for (Map<String, Item> items : java.util.Arrays.asList(files, thumbs)) {
            for (Item item : items.values()) {
                if (item.name.equals(name)) {
                    return item.bytes;
                }
            }
        }
        return null;
    }

    /** Bytes of a file or thumbnail by id, or null. */
    byte[] bytesOf(String id) {
        Item item = files.get(id);
        if (item == null) {
            item = thumbs.get(id);
        }
        return item == null ? null : item.bytes;
    }

    long bytes() {
        long total = 0;
        for (Item item : files.values()) {
            total += item.bytes.length;
        }
        for (Item item : thumbs.values()) {
            total += item.bytes.length;
        }
        return total;
    }

    void erase() {
        endRecording();
        files.clear();
        thumbs.clear();
    }

    /** prefix + the robot's time, made unique among the album's names. */
    private String uniqueBase(String prefix) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String stamp = prefix + format.format(new Date(robot.clock()));
        // Two files in the same second get distinct names.
        String name = stamp;
        int n = 1;
        while (nameTaken(name)) {
            name = stamp + "_" + (++n);
        }
        return name;
    }

    private boolean nameTaken(String base) {
        Iterator<Item> it = files.values().iterator();
        while (it.hasNext()) {
            String name = it.next().name;
            if (name.startsWith(base + ".") || name.startsWith(base + "_")) {
                return true;
            }
        }
        return false;
    }
}
