// Stand-in for the Alibaba Cloud mobile push SDK (com.alibaba.sdk.android.push), written for this
// project. Only the members the app calls are here.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Push channel of the app. The stand-in keeps its state (registration, bound account, icons, log
 * level) in memory only and never receives a push, so the broadcast action the app's screens
 * listen for ("com.alibaba.sdk.android.push.RECEIVE") is never sent by it.
 * <p>
 * Calls made before {@code PushServiceFactory.init(Context)} fail with
 * {@link #ERROR_NOT_INITIALIZED}; a bind with an empty account fails with
 * {@link #ERROR_INVALID_ARGUMENT}.
 */
public interface CloudPushService {

    /** onFailed code: PushServiceFactory.init(Context) has not been called. */
    String ERROR_NOT_INITIALIZED = "NOT_INITIALIZED";
    /** onFailed code: a required argument is null or empty. */
    String ERROR_INVALID_ARGUMENT = "INVALID_ARGUMENT";

    /** Sets how much the service writes to the log (0 = nothing, higher = more). */
    void setLogLevel(int level);

    /** Large icon for push notifications (kept; the stand-in shows no notification). */
    void setNotificationLargeIcon(Bitmap icon);

    /** Small icon resource for push notifications (kept; the stand-in shows no notification). */
    void setNotificationSmallIcon(int iconResId);

    /** Registers this installation; onSuccess gets its device id. */
    void register(Context context, CommonCallback callback);

    /** Binds the push alias to an account. */
    void bindAccount(String account, CommonCallback callback);

    /** Removes the bound account. */
    void unbindAccount(CommonCallback callback);
}
