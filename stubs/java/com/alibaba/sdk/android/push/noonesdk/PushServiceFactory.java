// Stand-in for the Alibaba Cloud mobile push SDK (com.alibaba.sdk.android.push), written for this
// project. Only the members the app calls are here.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

/**
 * Entry point of the push service: {@link #init(Context)} once, then
 * {@link #getCloudPushService()} for the single service object. The stand-in talks to no server:
 * register/bind/unbind only change in-memory state and answer at once on the calling thread.
 */
public final class PushServiceFactory {

    private static final String TAG = "PushService";

    private static final InMemoryPushService SERVICE = new InMemoryPushService();

    private PushServiceFactory() {
    }

    /** Marks the service as initialised; further calls keep the first context. */
    public static void init(Context context) {
        SERVICE.init(context);
    }

    /** The one service object; usable before init, but its calls fail until init. */
    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }

    private static final class InMemoryPushService implements CloudPushService {
        private Context context;
        private int logLevel = 1;
        private Bitmap largeIcon;
        private int smallIconResId;
        private String deviceId;
        private String account;

        synchronized void init(Context ctx) {
            if (context == null && ctx != null) {
                context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            }
        }

        @Override
        public synchronized void setLogLevel(int level) {
            logLevel = level;
        }

        @Override
        public synchronized void setNotificationLargeIcon(Bitmap icon) {
            largeIcon = icon;
        }

        @Override
        public synchronized void setNotificationSmallIcon(int iconResId) {
            smallIconResId = iconResId;
        }

        @Override
        public void register(Context ctx, CommonCallback callback) {
            String id;
            synchronized (this) {
                if (context == null) {
                    id = null;
                } else {
                    if (deviceId == null) {
                        // The device id is a random UUID without dashes, made on the first
                        // register after init and reused afterwards; the real SDK gets its device
                        // id from Alibaba Cloud's push service and answers register
                        // asynchronously, whereas here onSuccess or onFailed runs at once on the
                        // caller's thread.
                        deviceId = UUID.randomUUID().toString().replace("-", "");
                    }
                    id = deviceId;
                }
            }
            if (id == null) {
                fail(callback, ERROR_NOT_INITIALIZED, "PushServiceFactory.init was not called");
            } else {
                log("register: device id " + id);
                succeed(callback, id);
            }
        }

        @Override
        public void bindAccount(String newAccount, CommonCallback callback) {
            boolean ready;
            synchronized (this) {
                ready = context != null;
                if (ready && newAccount != null && !newAccount.isEmpty()) {
                    account = newAccount;
                }
            }
            if (!ready) {
                fail(callback, ERROR_NOT_INITIALIZED, "PushServiceFactory.init was not called");
            } else if (newAccount == null || newAccount.isEmpty()) {
                fail(callback, ERROR_INVALID_ARGUMENT, "account is empty");
            } else {
                log("bindAccount: " + newAccount);
                succeed(callback, newAccount);
            }
        }

        @Override
        public void unbindAccount(CommonCallback callback) {
            boolean ready;
            String old;
            synchronized (this) {
                ready = context != null;
                old = account;
                if (ready) {
                    account = null;
                }
            }
            if (!ready) {
                fail(callback, ERROR_NOT_INITIALIZED, "PushServiceFactory.init was not called");
            } else {
                log("unbindAccount: " + old);
                succeed(callback, old == null ? "" : old);
            }
        }

        private void log(String msg) {
            int level;
            synchronized (this) {
                level = logLevel;
            }
            if (level > 0) {
                Log.i(TAG, msg);
            }
        }

        private static void succeed(CommonCallback callback, String response) {
            if (callback != null) {
                callback.onSuccess(response);
            }
        }

        private static void fail(CommonCallback callback, String code, String message) {
            Log.w(TAG, code + ": " + message);
            if (callback != null) {
                callback.onFailed(code, message);
            }
        }
    }
}
