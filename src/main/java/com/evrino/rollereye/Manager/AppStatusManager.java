package com.evrino.rollereye.Manager;

/**
 * 记录App的运行状态
 * HelloActivity sets 2 when the app starts through its launcher screen. Until something sets
 * it, the status is -1, which tells a screen that the process was started some other way (for
 * example restored by the system after being killed).
 */
public class AppStatusManager {
    private static AppStatusManager instance;

    private int appStatus = -1;

    private AppStatusManager() {
    }

    public static synchronized AppStatusManager getInstance() {
        if (instance == null) {
            instance = new AppStatusManager();
        }
        return instance;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }
}
