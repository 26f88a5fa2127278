package com.evrino.rollereye.MyInterface;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 前后台切换监听
 * Counts started activities: the app comes to the front when the count goes from 0 to 1 and
 * goes to the back when it drops from 1 to 0.
 */
public class AppFrontBackHelper {

    private OnAppStatusListener mOnAppStatusListener;

    /**
     * 注册监听
     */
    public void register(Application application, OnAppStatusListener listener) {
        mOnAppStatusListener = listener;
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // 打开的Activity数量统计
        private int activityStartCount = 0;
        // 因旋转等配置变化而重建Activity时不算切换前后台
        private boolean isChangingConfigurations = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            activityStartCount++;
            // 数值从0变到1说明是从后台切到前台
            if (activityStartCount == 1 && !isChangingConfigurations) {
                if (mOnAppStatusListener != null) {
                    mOnAppStatusListener.onFront();
                }
            }
            isChangingConfigurations = false;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Never goes below 0, so a stop without a counted start cannot report a second onBack.
            if (activityStartCount == 0) {
                return;
            }
            activityStartCount--;
            isChangingConfigurations = activity.isChangingConfigurations();
            // 数值从1到0说明是从前台切到后台
            if (activityStartCount == 0 && !isChangingConfigurations) {
                if (mOnAppStatusListener != null) {
                    mOnAppStatusListener.onBack();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public interface OnAppStatusListener {
        void onFront();

        void onBack();
    }
}
