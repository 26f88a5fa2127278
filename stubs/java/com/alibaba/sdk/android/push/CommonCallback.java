// Stand-in for the Alibaba Cloud mobile push SDK (com.alibaba.sdk.android.push), written for this
// project. Only the members the app calls are here.
package com.alibaba.sdk.android.push;

/**
 * Result of a push-service call. The stand-in calls exactly one of the two methods, on the thread
 * that made the call.
 */
public interface CommonCallback {

    /**
     * @param response register: the device id given to this installation; bindAccount: the bound
     *                 account; unbindAccount: the account that was unbound ("" when none was).
     */
    void onSuccess(String response);

    /**
     * @param errorCode    short code, see {@link CloudPushService}
     * @param errorMessage human readable reason
     */
    void onFailed(String errorCode, String errorMessage);
}
