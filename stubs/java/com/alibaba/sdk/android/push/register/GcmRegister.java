// Stand-in for the Alibaba Cloud mobile push SDK (com.alibaba.sdk.android.push), written for this
// project. Only the members the app calls are here.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

/**
 * Registration of the FCM auxiliary push channel. The stand-in has no FCM connection: it only
 * logs the request and reports that nothing was registered.
 */
public final class GcmRegister {

    private GcmRegister() {
    }

    /**
     * @return always false: no auxiliary channel is registered by the stand-in
     */
    public static boolean register(Context context, String sendId, String applicationId) {
        Log.i("GcmRegister", "FCM channel not available (stand-in), sender " + sendId
                + ", app " + applicationId);
        return false;
    }
}
