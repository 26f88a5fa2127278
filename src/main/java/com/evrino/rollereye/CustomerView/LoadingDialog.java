/*
 * Shows a full-screen loading dialog with an optional title and message, and can close itself
 * after a delay. autoShow() shows the dialog and starts an RxJava timer whose single tick,
 * delivered on the main thread, dismisses it. The timer's Disposable is kept in mDisposable, so a
 * newer autoShow() or an earlier dismiss() cancels the pending close. show() enters immersive mode
 * and shows the dialog without taking focus.
 */
package com.evrino.rollereye.CustomerView;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrino.rollereye.R;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class LoadingDialog extends Dialog {
    /**
     * Handle of the pending auto-close timer; null until the first autoShow().
     */
    private Disposable mDisposable;
    public LoadingDialog(Context context){
        super(context, R.style.MyLoadingDialogStyle);
        setContentView(R.layout.customer_loading_alert);
        setCancelable(false);
    }

    /**
     * The flag is passed to setCancelable(), so it controls cancelling with the back key; a touch
     * outside never cancels.
     */
    public LoadingDialog(Context context, boolean isCanceledOnTouchOutside) {
        super(context, R.style.MyLoadingDialogStyle);
        setContentView(R.layout.customer_loading_alert);
        setCanceledOnTouchOutside(false);
        setCancelable(isCanceledOnTouchOutside);
    }

    /**
     * A null message hides the message view rather than showing empty text; any non-null string,
     * even an empty one, makes the view visible.
     */
    public void setMessage(String message){
        if (message != null){
            this.findViewById(R.id.loading_alert_message).setVisibility(View.VISIBLE);
            TextView message_femtocell_id = this.findViewById(R.id.loading_alert_message);
            message_femtocell_id.setText(message);
        }else{
            this.findViewById(R.id.loading_alert_message).setVisibility(View.GONE);
        }
    }

    /**
     * This overloads Dialog.setTitle(CharSequence) rather than overriding it. A String argument
     * binds here and writes the layout's title view, while a CharSequence argument still reaches
     * the window title; a null String hides the view.
     */
    public void setTitle(String title){
        if (title != null){
            this.findViewById(R.id.loading_alert_title).setVisibility(View.VISIBLE);
            TextView message_femtocell_id = this.findViewById(R.id.loading_alert_title);
            message_femtocell_id.setText(title);
        }else{
            this.findViewById(R.id.loading_alert_title).setVisibility(View.GONE);
        }

    }

    @Override
    public void show(){
        // The guard makes a repeat call while visible do nothing, so autoShow() on an open dialog
        // only restarts the timer.
        if (!this.isShowing()){
            fullScreen();
            // The window is non-focusable during super.show() so that showing it does not take
            // focus and bring back the bars hidden by fullScreen(); focus is allowed again right
            // after.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            super.show();
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public void autoShow(){
        show();
        // Cancelling the old timer first means only the latest call's delay counts: autoShow()
        // followed one second later by autoShow(10) closes at about 11 seconds, not 5.
        if (mDisposable != null){
            mDisposable.dispose();
        }
        // The timer emits one value after the delay. mDisposable is set in onSubscribe during
        // subscribe(), before the delay runs, so a dismiss() in the meantime can cancel it.
        Observable.timer(5,TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (isShowing()){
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
     * Same as autoShow() with a delay of t seconds instead of 5; a t of 0 closes the dialog on the
     * next main-thread turn.
     */
    public void autoShow(int t){
        show();
        if (mDisposable != null){
            mDisposable.dispose();
        }
        Observable.timer(t,TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (isShowing()){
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

    public void fullScreen() {
        this.getWindow().getDecorView().setSystemUiVisibility
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void dismiss() {
        if (this.isShowing()){
            super.dismiss();
        }

        // Cancels any pending auto-close, so a dialog closed by hand and shown again is not closed
        // by the old timer.
        if (mDisposable != null){
            mDisposable.dispose();
        }
    }

}
