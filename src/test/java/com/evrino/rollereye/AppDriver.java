package com.evrino.rollereye;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import com.evrino.rollereye.UI.Activity.HelloActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part for tests and the start command: runs the main looper while the app's background work
 * finishes, starts the services and activities the app asks for, as the system would.
 */
public class AppDriver {
    public final Application app = RuntimeEnvironment.getApplication();
    public Activity current;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final java.util.Set<ConnectivityManager.NetworkCallback> told = new java.util.HashSet<>();
    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services =
            new java.util.HashMap<>();
    private int startId;
    /** For a screen started for a result: the screen that asked and its request code. */
    private final java.util.Map<Activity, Object[]> resultTo = new java.util.HashMap<>();

    /** Creates the content providers the manifest declares, as the system does when the process starts. */
    public AppDriver() {
        resetProcess();
        // What RollerEyeApplication.onCreate handed to the process holder before the reset.
        Global.getInstance().setContext(app.getApplicationContext());
        try {
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers) {
                Class<? extends ContentProvider> cls = Class.forName(info.name).asSubclass(ContentProvider.class);
                Robolectric.buildContentProvider(cls).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tests of one class share a process: forget what the process held, as a fresh start of the app would.
     */
    private static void resetProcess() {
        try {
            // The previous run's process ends: the robot connections it still held close with it.
            java.lang.reflect.Field global = Global.class.getDeclaredField("instance");
            global.setAccessible(true);
            if (global.get(null) != null) {
                ((Global) global.get(null)).destroyGlobal();
            }
            setStatic(Global.class, "instance", null);
            setStatic(com.evrino.rollereye.Controller.FilePathController.class, "instance", null);
            setStatic(EventBus.class, "defaultInstance", null);
            setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
            setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
            setStatic(androidx.startup.AppInitializer.class, "sInstance", null);
            java.lang.reflect.Field list = RollerEyeApplication.class.getDeclaredField("activitiyList");
            list.setAccessible(true);
            ((java.util.List<?>) list.get(null)).clear();
            // The file provider keeps the last test's storage folders.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Idles the main looper for about ms milliseconds of real time, starting any service the app asked for. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            announceNetwork();
            destroyFinished();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system tells each newly registered network callback about the network that is up. */
    private void announceNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return;
        }
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (told.add(callback)) {
                callback.onAvailable(network);
            }
        }
    }

    /** Waits up to ms for the app's current robot to be connected over P2P. */
    public boolean waitForRobot(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            run(100);
            com.evrino.rollereye.P2P.P2PClient client = Global.getInstance().getP2PClient(app);
            if (client != null && client.isConnected()) {
                return true;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Logs an existing account in from the app's start and returns the screen the login routes to. */
    public Activity logIn(String username, String password) {
        startApp();
        tap(R.id.btn_login);
        type(R.id.activity_login_email_et, username);
        type(R.id.activity_login_pwd_et, password);
        return tap(R.id.activity_login_login_btn);
    }

    /** The system destroys a screen that finished, handing its result to the screen that asked for one. */
    private void destroyFinished() {
        for (java.util.Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> screen = it.next();
            if (screen.get().isFinishing()) {
                it.remove();
                Object[] to = resultTo.remove(screen.get());
                if (to != null && !((Activity) to[0]).isDestroyed()) {
                    shadowOf((Activity) to[0]).callOnActivityResult((Integer) to[1],
                            shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
                }
                screen.pause().stop().destroy();
            }
        }
    }

    /**
     * A service the app stops is destroyed; one it starts is created once and then only told each start, as
     * long as it runs (and the activity manager lists it as running).
     */
    public void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            org.robolectric.android.controller.ServiceController<?> running =
                    services.remove(intent.getComponent().getClassName());
            if (running != null) {
                running.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                String name = intent.getComponent().getClassName();
                org.robolectric.android.controller.ServiceController<?> running = services.get(name);
                if (running == null) {
                    running = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent)
                            .create();
                    services.put(name, running);
                }
                running.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        List<android.app.ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : services.keySet()) {
            android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
            info.service = new android.content.ComponentName(app, name);
            infos.add(info);
        }
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setServices(infos);
    }

    /** The user leaves the app for the launcher: its screens stop. */
    public void leaveApp() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop();
        }
    }

    /** The user comes back to the app: the current screen starts again. */
    public void returnToApp() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() == current) {
                screen.restart().resume();
            }
        }
    }

    /**
     * The phone joins a Wi-Fi network and gets this IP address: it becomes the active network and the system tells
     * every network callback.
     */
    public void joinWifi(String ip) {
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(java.net.InetAddress.getByName(ip));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException(ip, e);
        }
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        told.clear();
        run(100);
    }

    /** Launches a screen as the system would and makes it the current one. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        current = controller.get();
        return controller.get();
    }

    /**
     * The user comes back to a screen still open below (the screen over it finished, or the user returns from another
     * app): the system stops and restarts it, and it becomes the current one.
     */
    public <T extends Activity> T back(T screen) {
        for (ActivityController<? extends Activity> controller : screens) {
            if (controller.get() == screen) {
                controller.pause().stop().restart().resume();
            }
        }
        current = screen;
        run(100);
        return screen;
    }

    /**
     * Waits up to ms for the current screen to start another activity and launches it; returns the new screen
     * or null when none was started.
     */
    public Activity follow(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            run(50);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<?> cls = Class.forName(next.getComponent().getClassName());
                    Activity from = current;
                    int requestCode = requestCodeOf(next);
                    Activity screen = launch(cls.asSubclass(Activity.class), next);
                    if (from != null && requestCode >= 0) {
                        resultTo.put(screen, new Object[]{from, requestCode});
                    }
                    return screen;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** The request code the started intent was sent with (-1 for a plain start). */
    private int requestCodeOf(Intent started) {
        if (current == null) {
            return -1;
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult logged;
        while ((logged = shadowOf(current).getNextStartedActivityForResult()) != null) {
            if (logged.intent == started) {
                return logged.requestCode;
            }
        }
        return -1;
    }

    /** The texts a user sees in the screen's own window (snackbars included), in layout order. */
    public static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** The shown text view under view holding exactly this text, or null. */
    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the app from its launcher screen, the user accepting the storage permission; returns the screen it routes to. */
    public Activity startApp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(HelloActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return follow(8000);
    }

    /** Taps a view of the current screen and returns the screen it opens, or null. */
    public Activity tap(int id) {
        current.findViewById(id).performClick();
        return follow(8000);
    }

    public void type(int id, String text) {
        ((TextView) current.findViewById(id)).setText(text);
    }

    /** Runs the app until done holds, up to ms; returns whether it does. */
    public boolean waitFor(java.util.function.BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            run(50);
            if (done.getAsBoolean()) {
                return true;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Waits up to ms for a text to show on the current screen, alone or within a longer text. */
    public boolean waitForText(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            run(50);
            for (String shown : texts(current)) {
                if (shown.contains(text)) {
                    return true;
                }
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The texts of the dialog shown last, or an empty list when none is showing. */
    public static List<String> dialogTexts() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }
}
