// Stand-in for RxDownload3 (zlc.season.rxdownload3), written for this project. Only the members
// the app calls are here, with the Kotlin-style names (INSTANCE, Companion) the app uses.
package zlc.season.rxdownload3.core;

import android.content.Context;

/**
 * Global download settings, set once with {@code DownloadConfig.INSTANCE.init(builder)}.
 * The stand-in keeps missions in memory only (enableDb has no effect) and shows no notification
 * (enableNotification has no effect); debug makes RxDownload log each step.
 */
public final class DownloadConfig {

    public static final DownloadConfig INSTANCE = new DownloadConfig();

    private volatile Builder settings;

    private DownloadConfig() {
    }

    public void init(Builder builder) {
        settings = builder;
    }

    /** True once init has been called (RxDownload fails missions before that). */
    public boolean isInitialized() {
        return settings != null;
    }

    public boolean isDebug() {
        Builder current = settings;
        return current != null && current.debug;
    }

    public static final class Builder {

        /** Kotlin-style companion: {@code Builder.Companion.create(context)}. */
        public static final Companion Companion = new Companion();

        private final Context context;
        private boolean enableDb;
        private boolean debug;
        private boolean enableNotification;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enableDb(boolean enable) {
            this.enableDb = enable;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder enableNotification(boolean enable) {
            this.enableNotification = enable;
            return this;
        }

        public static final class Companion {
            private Companion() {
            }

            public Builder create(Context context) {
                return new Builder(context);
            }
        }
    }
}
