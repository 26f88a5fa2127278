// Stand-in for RxDownload3 (zlc.season.rxdownload3), written for this project. Only the members
// the app calls are here, with the Kotlin-style names (INSTANCE, Companion) the app uses.
package zlc.season.rxdownload3.core;

/** The file is complete at the mission's save path under its save name. */
public class Succeed extends Status {
    public Succeed(long downloadSize, long totalSize) {
        super(downloadSize, totalSize);
    }
}
