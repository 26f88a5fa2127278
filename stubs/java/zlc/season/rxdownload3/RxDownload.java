// Stand-in for RxDownload3 (zlc.season.rxdownload3), written for this project. Only the members
// the app calls are here, with the Kotlin-style names (INSTANCE, Companion) the app uses.
package zlc.season.rxdownload3;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import zlc.season.rxdownload3.core.DownloadConfig;
import zlc.season.rxdownload3.core.Failed;
import zlc.season.rxdownload3.core.Mission;
import zlc.season.rxdownload3.core.Status;
import zlc.season.rxdownload3.core.Succeed;

/**
 * Downloads files with an OkHttp GET of the mission's url into savePath/saveName.
 * <p>
 * Missions are kept in memory, keyed by url. {@link #create} returns the mission's status stream:
 * it starts with the last known Status (a new mission starts at 0/0), then progress Statuses
 * (at most about five per second), and a run ends with {@link Succeed} or {@link Failed}. A
 * {@link #stop}ped run emits a plain Status with the sizes reached. The stream does not
 * complete, so a later {@link #start} reports on it again; subscribers dispose it when done.
 * <p>
 * Bytes go to "saveName.download" in the save folder and are renamed to saveName only when the
 * whole body has arrived, so a file under the save name is always complete. Runs happen on the
 * io scheduler. Before {@code DownloadConfig.INSTANCE.init(...)} every run ends with Failed.
 */
public final class RxDownload {

    public static final RxDownload INSTANCE = new RxDownload();

    private static final String TAG = "RxDownload";
    private static final String PART_SUFFIX = ".download";
    private static final long PROGRESS_INTERVAL_MS = 200;

    private final Map<String, MissionTask> missions = new ConcurrentHashMap<>();
    private OkHttpClient client;

    private RxDownload() {
    }

    /**
     * Registers the mission (or finds the one already registered for its url) and returns its
     * status stream; autoStart starts a run unless one is going.
     */
    public Flowable<Status> create(Mission mission, boolean autoStart) {
        MissionTask task = missions.get(mission.getUrl());
        if (task == null) {
            task = new MissionTask(mission);
            MissionTask existing = missions.putIfAbsent(mission.getUrl(), task);
            if (existing != null) {
                task = existing;
            }
        }
        if (autoStart) {
            task.start();
        }
        return task.statuses.onBackpressureLatest();
    }

    /** Starts a run of the mission registered for this url; nothing happens for an unknown url. */
    public Maybe<Object> start(final String url) {
        return Maybe.fromAction(() -> {
            MissionTask task = missions.get(url);
            if (task == null) {
                debug("start: no mission for " + url);
            } else {
                task.start();
            }
        });
    }

    /** Stops a running download of this url; the partial file stays for a later resume. */
    public Maybe<Object> stop(final String url) {
        return Maybe.fromAction(() -> {
            MissionTask task = missions.get(url);
            if (task == null) {
                debug("stop: no mission for " + url);
            } else {
                task.stop();
            }
        });
    }

    /**
     * Stops the mission, forgets it and deletes its partial file. A complete file under the save
     * name is left in place.
     */
    public Maybe<Object> clear(final Mission mission) {
        return Maybe.fromAction(() -> {
            MissionTask task = missions.remove(mission.getUrl());
            if (task != null) {
                task.stop();
            }
            File part = partFile(mission);
            if (part.exists() && !part.delete()) {
                debug("clear: could not delete " + part);
            }
        });
    }

    private synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder().build();
        }
        return client;
    }

    private static File targetFile(Mission mission) {
        return new File(mission.getSavePath(), mission.getSaveName());
    }

    private static File partFile(Mission mission) {
        return new File(mission.getSavePath(), mission.getSaveName() + PART_SUFFIX);
    }

    private static void debug(String message) {
        if (DownloadConfig.INSTANCE.isDebug()) {
            Log.d(TAG, message);
        }
    }

    /** One mission: its status stream and at most one running download. */
    private final class MissionTask {
        final Mission mission;
        final BehaviorProcessor<Status> statuses = BehaviorProcessor.createDefault(new Status());
        private boolean running;
        private boolean stopped;
        private Call call;

        MissionTask(Mission mission) {
            this.mission = mission;
        }

        synchronized void start() {
            if (running) {
                return;
            }
            running = true;
            stopped = false;
            Schedulers.io().scheduleDirect(this::run);
        }

        synchronized void stop() {
            stopped = true;
            if (call != null) {
                call.cancel();
            }
        }

        private synchronized boolean isStopped() {
            return stopped;
        }

        private void run() {
            Status end;
            try {
                end = download();
            } catch (Throwable e) {
                Status last = statuses.getValue();
                long done = last == null ? 0 : last.getDownloadSize();
                long total = last == null ? 0 : last.getTotalSize();
                if (isStopped()) {
                    end = new Status(done, total);
                } else {
                    Log.w(TAG, "download failed: " + mission.getUrl(), e);
                    end = new Failed(done, total, e);
                }
            }
            synchronized (this) {
                running = false;
                call = null;
            }
            debug(mission.getUrl() + " -> " + end);
            statuses.onNext(end);
        }

        private Status download() throws IOException {
            if (!DownloadConfig.INSTANCE.isInitialized()) {
                throw new IllegalStateException("DownloadConfig.INSTANCE.init was not called");
            }
            if (mission.getUrl() == null || mission.getSaveName() == null || mission.getSavePath() == null) {
                throw new IllegalArgumentException("mission needs url, saveName and savePath");
            }
            File target = targetFile(mission);
            File part = partFile(mission);
            if (!mission.getOverwrite() && target.isFile()) {
                debug("kept existing " + target);
                return new Succeed(target.length(), target.length());
            }
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            boolean resume = Boolean.TRUE.equals(mission.getRangeFlag());
            if (!resume && part.exists() && !part.delete()) {
                throw new IOException("cannot delete " + part);
            }

            long have = part.isFile() ? part.length() : 0;
            Request.Builder request = new Request.Builder().url(mission.getUrl());
            if (have > 0) {
                request.header("Range", "bytes=" + have + "-");
            }
            Call newCall = client().newCall(request.build());
            synchronized (this) {
                if (stopped) {
                    return new Status(have, 0);
                }
                call = newCall;
            }
            debug("GET " + mission.getUrl() + (have > 0 ? " from byte " + have : ""));
            try (Response response = newCall.execute()) {
                ResponseBody body = response.body();
                if (response.code() == 416 && have > 0) {
                    // The partial file is not a prefix the server can continue: start over next run.
                    part.delete();
                    throw new IOException("HTTP 416 for resumed download, partial file dropped");
                }
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code());
                }
                boolean append = have > 0 && response.code() == 206;
                if (!append) {
                    have = 0;
                }
                long length = body.contentLength();
                long total = length < 0 ? 0 : have + length;
                long done = have;
                statuses.onNext(new Status(done, total));
                long lastReport = System.currentTimeMillis();
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream();
                     OutputStream out = new FileOutputStream(part, append)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            statuses.onNext(new Status(done, total));
                        }
                    }
                }
                if (total > 0 && done != total) {
                    throw new IOException("body ended at " + done + " of " + total + " bytes");
                }
                if (target.exists() && !target.delete()) {
                    throw new IOException("cannot replace " + target);
                }
                if (!part.renameTo(target)) {
                    throw new IOException("cannot rename " + part + " to " + target);
                }
                return new Succeed(done, total > 0 ? total : done);
            }
        }
    }
}
