// Stand-in for RxDownload3 (zlc.season.rxdownload3), written for this project. Only the members
// the app calls are here, with the Kotlin-style names (INSTANCE, Companion) the app uses.
package zlc.season.rxdownload3.core;

/**
 * State of a download mission as emitted by RxDownload.create: bytes downloaded so far and the
 * total size (0 or below while the size is not known). A plain Status is a progress report; the
 * subclasses {@link Succeed} and {@link Failed} end a run.
 */
public class Status {
    private final long downloadSize;
    private final long totalSize;

    public Status() {
        this(0L, 0L);
    }

    public Status(long downloadSize, long totalSize) {
        this.downloadSize = downloadSize;
        this.totalSize = totalSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + downloadSize + "/" + totalSize + ")";
    }
}
