// Stand-in for RxDownload3 (zlc.season.rxdownload3), written for this project. Only the members
// the app calls are here, with the Kotlin-style names (INSTANCE, Companion) the app uses.
package zlc.season.rxdownload3.core;

/** The run ended with an error; the sizes are those reached before it. */
public class Failed extends Status {
    private final Throwable throwable;

    public Failed(long downloadSize, long totalSize, Throwable throwable) {
        super(downloadSize, totalSize);
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        return super.toString() + ": " + throwable;
    }
}
