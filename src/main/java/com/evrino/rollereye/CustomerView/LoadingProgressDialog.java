/*
 * Shows a full-screen loading dialog with a title and a message from its own layout and no
 * auto-close. show() applies the immersive flags and shows the dialog without taking focus, and
 * dismiss() closes it only while it is showing.
 */
package com.evrino.rollereye.CustomerView;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrino.rollereye.R;

public class LoadingProgressDialog extends Dialog {
    public LoadingProgressDialog(Context context){
        super(context, R.style.MyLoadingDialogStyle);
        setContentView(R.layout.customer_loading_progress_alert);
        setCancelable(false);
    }

    /**
     * The flag controls cancelling with the back key; a touch outside never cancels.
     */
    public LoadingProgressDialog(Context context, boolean isCanceledOnTouchOutside) {
        super(context, R.style.MyLoadingDialogStyle);
        setContentView(R.layout.customer_loading_progress_alert);
        setCanceledOnTouchOutside(false);
        setCancelable(isCanceledOnTouchOutside);
    }

    /**
     * Always makes the message view visible; a null string shows as empty text, since TextView
     * treats null as empty.
     */
    public void setMessage(String message){
        this.findViewById(R.id.loading_progress_message).setVisibility(View.VISIBLE);
        TextView message_femtocell_id = this.findViewById(R.id.loading_progress_message);
        message_femtocell_id.setText(message);
    }

    /**
     * Overloads Dialog.setTitle(CharSequence) for String arguments, writing the layout's title
     * view rather than the window title.
     */
    public void setTitle(String title){
        this.findViewById(R.id.loading_progress_title).setVisibility(View.VISIBLE);
        TextView message_femtocell_id = this.findViewById(R.id.loading_progress_title);
        message_femtocell_id.setText(title);
    }

    @Override
    public void show(){
        // There is no isShowing() check here, so each call reapplies the flags and calls
        // super.show(). Being non-focusable during the show keeps the hidden system bars from
        // coming back.
        fullScreen();
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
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
    }

}
