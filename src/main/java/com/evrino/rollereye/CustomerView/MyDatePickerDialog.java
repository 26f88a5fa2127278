package com.evrino.rollereye.CustomerView;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * DatePickerDialog for the record/cloud lists of an immersive (full-screen) activity: it is shown
 * without bringing back the status and navigation bars, like the other dialogs of this package.
 * The date is reported only through the OK button.
 */
public class MyDatePickerDialog extends DatePickerDialog {

    public MyDatePickerDialog(Context context, int themeResId, OnDateSetListener listener,
                              int year, int monthOfYear, int dayOfMonth) {
        super(context, themeResId, listener, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void show() {
        if (isShowing()) {
            return;
        }
        Window window = getWindow();
        fullScreen();
        // Shown unfocusable so adding the window keeps the activity's immersive flags; focus is
        // given back right after so the picker and its buttons take input. A caller that set
        // FLAG_NOT_FOCUSABLE itself before show() gets the same result.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void fullScreen() {
        getWindow().getDecorView().setSystemUiVisibility
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void dismiss() {
        // The activities dismiss it in onDestroy whether or not it is showing.
        if (isShowing()) {
            super.dismiss();
        }
    }
}
