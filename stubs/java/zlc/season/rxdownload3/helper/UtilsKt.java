// Stand-in for RxDownload3 (zlc.season.rxdownload3), written for this project. Only the members
// the app calls are here, with the Kotlin-style names (INSTANCE, Companion) the app uses.
package zlc.season.rxdownload3.helper;

import io.reactivex.disposables.Disposable;

public final class UtilsKt {
    private UtilsKt() {
    }

    /** Disposes the given disposable unless it is null or already disposed. */
    public static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
