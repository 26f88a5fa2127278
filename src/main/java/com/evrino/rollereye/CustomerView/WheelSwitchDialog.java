/*
 * Shows a full-screen, immersive dialog with the wheel layout and can close it on its own after a
 * delay. show sizes the window and hides the system bars before displaying it. The autoShow
 * variants start an RxJava timer whose Disposable is kept in mDisposable, so a newer timer or
 * dismiss cancels the pending one.
 */
package com.evrino.rollereye.CustomerView;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evrino.rollereye.R;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/* The switch dialog for wheel settings menu
 */
public class WheelSwitchDialog extends Dialog {

    private Context mContext;
    private Disposable mDisposable;

    /**
     * Neither the back key nor outside touches can close this dialog.
     */
    public WheelSwitchDialog(Context context) {
        super(context, R.style.MyFullScreenDialogStyle);
        this.mContext = context;
        setContentView(R.layout.customer_dialog_wheel);
        setCancelable(false);
    }

    /**
     * flag decides whether the back key can cancel; touches outside never do.
     */
    public WheelSwitchDialog(Context context, boolean flag) {
        super(context, R.style.MyFullScreenDialogStyle);
        this.mContext = context;
        setContentView(R.layout.customer_dialog_wheel);
        setCanceledOnTouchOutside(false);
        setCancelable(flag);
    }

    /*
          Dialog 全屏实现
       */
    @Override
    public void show() {
        // Calling show while visible does nothing, so the window setup runs once per showing.
        if (!isShowing()) {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // The window spans the full display size in pixels.
            params.width = 1 * mContext.getResources().getDisplayMetrics().widthPixels;
            params.height = 1 * mContext.getResources().getDisplayMetrics().heightPixels;
            window.setAttributes(params);
            fullScreen();
            // The window is shown without focus so that showing it does not bring the system bars
            // back over fullScreen's flags; focus is allowed again right after.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            super.show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /* 自动显示并在5s后自动消失
             */
    public void autoShow() {
        show();
        // Calling this again while visible cancels the earlier timer and starts a new one.
        Observable.timer(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (mDisposable != null) {
                            mDisposable.dispose();
                        }
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Runs on the main thread once the delay has passed; dismiss also disposes
                        // this timer.
                        if (isShowing()) {
                            dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /* 自动显示并在seconds后自动消失
             */
    public void autoShow(int seconds) {
        show();
        // seconds is the delay before dismissal; 0 fires without waiting.
        Observable.timer(seconds, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Cancels a timer left by either autoShow variant, so only the latest one
                        // can dismiss.
                        if (mDisposable != null) {
                            mDisposable.dispose();
                        }
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (isShowing()) {
                            dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * To full screen display
     */
    public void fullScreen() {
        // Lays content out under the bars and hides the navigation and status bars;
        // IMMERSIVE_STICKY lets a swipe show them only briefly.
        int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOption);
    }

    @Override
    public void dismiss() {
        // Guarded so that calling dismiss on a hidden dialog still reaches the timer disposal
        // below.
        if (isShowing()) {
            super.dismiss();
        }
        // Stops a pending auto-dismiss timer so it does not fire after the dialog has closed.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

}
