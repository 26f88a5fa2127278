// Stand-in for RxPermissions 2 (com.tbruyelle.rxpermissions2), written for this project. Only the
// members the app calls are here.
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * Asks for runtime permissions and answers with one Boolean: true when every requested
 * permission is granted.
 * <p>
 * How the stand-in answers (simpler than the library, on purpose): when the permissions are
 * already granted it emits true at once. Otherwise it asks the system through
 * ActivityCompat.requestPermissions (or Fragment.requestPermissions) and emits, right after
 * asking, whether all of them are granted at that moment; it does not wait for the user's answer
 * to the system dialog. On a device a first request therefore emits false while the dialog is
 * shown, and a later request emits true once the user has allowed them. Under Robolectric the
 * grant state is what ShadowApplication.grantPermissions set. The check runs on each subscribe,
 * on the subscribing thread (the callers subscribe on the main thread), and the Observable then
 * completes.
 */
public class RxPermissions {

    private static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;

    private final FragmentActivity activity;
    private final Fragment fragment;
    private boolean logging;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    /** Emits true when all the given permissions are granted, false otherwise, then completes. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.fromCallable(() -> check(permissions));
    }

    private boolean check(String[] permissions) {
        Context context = activity != null ? activity : fragment.getContext();
        if (context == null) {
            log("not attached, cannot check permissions");
            return false;
        }
        List<String> missing = missing(context, permissions);
        if (missing.isEmpty()) {
            log("all granted");
            return true;
        }
        String[] toAsk = missing.toArray(new String[0]);
        log("requesting " + missing);
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, toAsk, REQUEST_CODE);
        } else if (fragment.isAdded()) {
            fragment.requestPermissions(toAsk, REQUEST_CODE);
        }
        boolean granted = missing(context, permissions).isEmpty();
        log("granted after request: " + granted);
        return granted;
    }

    private static List<String> missing(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        if (permissions == null) {
            return missing;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    private void log(String message) {
        if (logging) {
            Log.d(TAG, message);
        }
    }
}
