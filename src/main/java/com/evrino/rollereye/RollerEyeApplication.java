/*
 * Application entry point that, on creation, configures the download library, hands the
 * application context to Global, watches foreground and background switches and registers with the
 * cloud push service. Foreground and background switches do not start or stop services directly;
 * they enqueue ServiceWorker jobs through WorkManager, a start after 500 ms and a release after 10
 * s, and the start cancels any pending release. A crash handler installed in attachBaseContext
 * finishes every activity in a static list that activities add themselves to and remove themselves
 * from.
 */
package com.evrino.rollereye;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.GcmRegister;
import com.evrino.rollereye.MyInterface.AppFrontBackHelper;
import com.evrino.rollereye.WorkerTask.ServiceWorker;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import zlc.season.rxdownload3.core.DownloadConfig;

public class RollerEyeApplication extends MultiDexApplication {
    private static String Tag = "RollerEyeApplication";
    /**
     * Set in onCreate; because getInstance is not static, a caller already needs a reference to
     * this object to use it.
     */
    private RollerEyeApplication _instance;
    private boolean stopServiceSign = true;


    public RollerEyeApplication getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Global gets the context before the listener and push setup run, so code reached from
        // them can use Global.getContext.
        _instance = this;
        stopServiceSign = false;
        Log.e(Tag, "init Application");
        initRxdownload();
        Global.getInstance().setContext(getApplicationContext());
        initListener();
        initCloudChannel(this);
    }

    /**
     * 初始化云推送通道
     *
     * @param applicationContext 用于初始化推送服务的上下文
     */
    private void initCloudChannel(Context applicationContext) {
        // 创建notificationChannel
        createNotificationChannel();
        // Must run before getCloudPushService and register, which use the initialised factory.
        PushServiceFactory.init(applicationContext);
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.setLogLevel(2);
        pushService.setNotificationLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_img_logo));
        pushService.setNotificationSmallIcon(R.drawable.ic_img_logo_transparent);
        // Registration is asynchronous and both callbacks only log, so a failure does not stop
        // startup.
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                Log.i(Tag, "init cloudchannel success");
            }

            @Override
            public void onFailed(String s, String s1) {
                Log.e(Tag, "init cloudchannel failed -- errorcode:" + s + " -- errorMessage:" + s1);
            }
        });
        initOrtherPusth();
    }

    //Android 8.0及以上需要注册NotificationChannel
    private void createNotificationChannel() {
        // Channels exist only from API 26; below that nothing is created and notifications need no
        // channel.
        if (Build.VERSION.SDK_INT >= 26) {
            // 通知渠道的id
            String id = "1";
            // 用户可以看到的通知渠道的名字.
            CharSequence name = "Moorebot Scout";
            // 用户可以看到的通知渠道的描述
            String description = "Notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Notifications must name this same id "1" to be shown through this channel.
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            // 配置通知渠道的属性
            mChannel.setDescription(description);
            // 设置通知出现时的闪灯（如果 android 设备支持的话）
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
            // 设置通知出现时的震动（如果 android 设备支持的话）
            mChannel.enableVibration(true);

            // Per the platform's pattern format, the first entry is the wait before vibrating,
            // then durations alternate on and off, in milliseconds.
            mChannel.setVibrationPattern(new long[] {100, 200, 300, 400, 500, 400, 300, 200, 400});
            //最后在notificationmanager中创建该通知渠道
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }


    //绑定账号
    public void bindAccount() {
        Log.i(Tag, "绑定账号");
        // Binds only when a non-empty user id is already set in Global; otherwise nothing is sent.
        if (Global.getInstance().getUser_id() != null && !Global.getInstance().getUser_id().equals("")) {
            Log.i(Tag, "绑定账号:" + Global.getInstance().getUser_id());
            PushServiceFactory.getCloudPushService().bindAccount(Global.getInstance().getUser_id(), new CommonCallback() {
                @Override
                public void onSuccess(String s) {
                    Log.i(Tag, "绑定账号成功");
                }

                @Override
                public void onFailed(String s, String s1) {
                    Log.i(Tag, "绑定账号失败");
                }
            });
        }

    }

    //解绑账号
    public void unbindAccount() {
        // Unbinds whatever account the push service holds, with no check of Global's user id.
        PushServiceFactory.getCloudPushService().unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                Log.i(Tag, "解绑成功");
            }

            @Override
            public void onFailed(String s, String s1) {
                Log.i(Tag, "解绑失败");
            }
        });
    }

    private void initOrtherPusth() {
        //注册FCM辅助推送通道
        GcmRegister.register(this, "YOUR_FCM_SENDER_ID", "YOUR_FCM_APP_ID");
    }

    private void initListener() {
        AppFrontBackHelper helper = new AppFrontBackHelper();
        helper.register(this, new AppFrontBackHelper.OnAppStatusListener() {
            @Override
            public void onFront() {
                Log.i(Tag, "APP回到前台");
                // Foreground switch schedules the start job; onBack below schedules the release
                // job.
                initService();
            }

            @Override
            public void onBack() {
                Log.i(Tag, "APP切到后台");
                releaseService();
            }
        });
    }

    private void initService() {
        // The string is passed to ServiceWorker as "input_data" and also used as the job tag.
        String initStr = ServiceWorker.INITSERVICE;
        //防止多次切换操作，导致一直启动，需要取消掉正在执行的结束任务
        WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag(ServiceWorker.RELEASESERVICE);
        Data inits = new Data.Builder().putString("input_data", initStr).build();

        //延迟启动服务Worker
        WorkManager.getInstance(getApplicationContext())
                .enqueue(new OneTimeWorkRequest.Builder(ServiceWorker.class)
                        .setInputData(inits)
                        .addTag(ServiceWorker.INITSERVICE)
                        .setInitialDelay(500, TimeUnit.MILLISECONDS)
                        .build());

    }

    private void releaseService() {


        String init = ServiceWorker.RELEASESERVICE;
        Data input = new Data.Builder().putString("input_data", init).build();
        // The 10 s delay and the RELEASESERVICE tag give initService a window in which to cancel
        // this job by tag.
        WorkManager.getInstance(this)
                .enqueue(new OneTimeWorkRequest.Builder(ServiceWorker.class)
                        .setInputData(input)
                        .addTag(ServiceWorker.RELEASESERVICE)
                        .setInitialDelay(10, TimeUnit.SECONDS)
                        .build());
    }

    private void initRxdownload() {
        // The download library is set up without its database, debug output or notifications.
        DownloadConfig.Builder builder = DownloadConfig.Builder.Companion.create(this)
                .enableDb(false)
                .setDebug(false)
                .enableNotification(false);
        DownloadConfig.INSTANCE.init(builder);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext, before onCreate and before classes from
        // secondary dex files are loaded.
        MultiDex.install(this);
        // Installed this early so that uncaught exceptions on any thread, from startup on, go to
        // CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    public class CrashHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
            paramThrowable.printStackTrace();
            finishActivity();
            System.exit(0);
        }
    }

    //activity操作相关
    private static List<Activity> activitiyList = new LinkedList<Activity>();

    /**
     * The list is static, so it is shared across the process; each activity adds itself here and
     * removes itself with removeActivity.
     */
    public static void addActivity(Activity activity) {
        Log.i(Tag, "add:" + activity.getComponentName());
        activitiyList.add(activity);
    }

    public static void finishActivity() {
        if (activitiyList != null) {
            Log.i(Tag, "activitiyList:" + activitiyList.size());
        }
        // Finishing does not remove entries; they stay in the list until removeActivity is called
        // for each one.
        for (Activity activity : activitiyList) {
            Log.i(Tag, "remove:" + activity.getComponentName());
            activity.finish();
        }
        if (activitiyList.size() == 0) {
            activitiyList.clear();
        }
    }

    public static void removeActivity(Activity activity) {
        activitiyList.remove(activity);
    }


}
