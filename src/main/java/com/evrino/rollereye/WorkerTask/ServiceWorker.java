package com.evrino.rollereye.WorkerTask;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evrino.rollereye.Global;
import com.evrino.rollereye.Services.NetWorkBacService;
import com.evrino.rollereye.Utils.CommonUtils;

/**
 * 前后台切换时启动或释放连接服务
 * RollerEyeApplication enqueues it with "input_data" set to INITSERVICE when the app comes to the
 * front and to RELEASESERVICE when it goes to the back; the same strings are the work tags.
 * <ul>
 * <li>INITSERVICE starts NetWorkBacService when it is not running. Its network callback then
 * picks the mode again and reconnects the socket or the P2P clients.</li>
 * <li>RELEASESERVICE stops NetWorkBacService, whose onDestroy releases the socket, HTTP and P2P
 * services held by Global. Without a running service those are released here directly.</li>
 * </ul>
 */
public class ServiceWorker extends Worker {
    private static final String TAG = "ServiceWorker";

    public static final String INITSERVICE = "INITSERVICE";
    public static final String RELEASESERVICE = "RELEASESERVICE";

    private static final String SERVICE_NAME = "com.evrino.rollereye.Services.NetWorkBacService";

    public ServiceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String input = getInputData().getString("input_data");
        Log.i(TAG, "doWork:" + input);
        if (INITSERVICE.equals(input)) {
            return initService();
        } else if (RELEASESERVICE.equals(input)) {
            return releaseService();
        }
        // Unknown or missing input: nothing to do.
        return Result.failure();
    }

    /**
     * 启动网络服务
     */
    private Result initService() {
        Context context = getApplicationContext();
        if (CommonUtils.isServiceExisted(context, SERVICE_NAME)) {
            Log.i(TAG, "NetWorkBacService is running");
            return Result.success();
        }
        Intent intent = new Intent(context, NetWorkBacService.class);
        try {
            // Same start as HelloActivity: from Android O on, a foreground service must be
            // started with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            // The system refuses a service start once the app is in the background again; the
            // next switch to the front enqueues a new init.
            Log.e(TAG, "start NetWorkBacService failed", e);
            return Result.failure();
        }
        Log.i(TAG, "start NetWorkBacService");
        return Result.success();
    }

    /**
     * 释放网络服务
     */
    private Result releaseService() {
        Context context = getApplicationContext();
        if (CommonUtils.isServiceExisted(context, SERVICE_NAME)) {
            // The P2P clients are dropped with the service. The restarted service reloads them from
            // the database only while the sync flag set at login or after a robot query is still
            // on (logout clears it).
            context.stopService(new Intent(context, NetWorkBacService.class));
            Log.i(TAG, "stop NetWorkBacService");
        } else {
            Global.getInstance().destroyGlobal();
            Log.i(TAG, "release Global services");
        }
        return Result.success();
    }
}
