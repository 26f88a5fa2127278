package com.evrino.rollereye.UI.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.R;
import com.evrino.rollereye.RollerEyeApplication;
import com.evrino.rollereye.Utils.MultiLanguageUtils;

/**
 * Base of every screen: builds the screen in three steps (content view, views, data) in the user's chosen
 * language, keeps the screen in the application's activity list, and offers the app's styled dialogs.
 */
public abstract class BaseActivity extends AppCompatActivity {
    public LoadingDialog loadingDialog;
    /* The custom dialog shown last; a new one replaces it */
    public CustomDialog customDialog;

    protected abstract void setUpContentView();

    protected abstract void setUpView();

    protected abstract void setUpData(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MultiLanguageUtils.applyLanguage(this);
        super.onCreate(savedInstanceState);
        RollerEyeApplication.addActivity(this);
        setUpContentView();
        setUpView();
        setUpData(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (customDialog != null) {
            customDialog.dismiss();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        RollerEyeApplication.removeActivity(this);
    }

    /**
     * Immersive full screen: status and navigation bars hidden until swiped in.
     */
    public void fullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Builds the app's dialog. A button is added only when both its text and its listener are given.
     *
     * @param title      the title, the "Note" title when null
     * @param greenButton true for the green confirm button
     * @param scale      the dialog's width as a part of the screen's, 0 for the default
     */
    public CustomDialog myCustomerDialog(String title, String msg, String conformBtnText,
                                         DialogInterface.OnClickListener dialogConformListener,
                                         String cancelBtnText, DialogInterface.OnClickListener dialogCancelListener,
                                         boolean greenButton, float scale) {
        if (customDialog != null) {
            customDialog.dismiss();
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(title != null ? title : getString(R.string.Note));
        builder.setMessage(msg);
        if (conformBtnText != null && dialogConformListener != null) {
            builder.setPositiveButton(conformBtnText, dialogConformListener);
        }
        if (cancelBtnText != null && dialogCancelListener != null) {
            builder.setNegativeButton(cancelBtnText, dialogCancelListener);
        }
        if (scale > 0) {
            builder.setScale(scale);
        }
        customDialog = greenButton ? builder.createGreenButton() : builder.create();
        return customDialog;
    }

    public CustomDialog myCustomerDialog(String msg, String conformBtnText, DialogInterface.OnClickListener dialogConformListener,
                                         String cancelBtnText, DialogInterface.OnClickListener dialogCancelListener) {
        return myCustomerDialog(null, msg, conformBtnText, dialogConformListener, cancelBtnText, dialogCancelListener, false, 0);
    }

    public CustomDialog myCustomerDialog(String msg, String conformBtnText, DialogInterface.OnClickListener dialogConformListener,
                                         String cancelBtnText, DialogInterface.OnClickListener dialogCancelListener, boolean greenButton) {
        return myCustomerDialog(null, msg, conformBtnText, dialogConformListener, cancelBtnText, dialogCancelListener, greenButton, 0);
    }

    public CustomDialog myCustomerDialog(String msg, String conformBtnText, DialogInterface.OnClickListener dialogConformListener,
                                         String cancelBtnText, DialogInterface.OnClickListener dialogCancelListener, float scale) {
        return myCustomerDialog(null, msg, conformBtnText, dialogConformListener, cancelBtnText, dialogCancelListener, false, scale);
    }

    public CustomDialog myCustomerDialog(String title, String msg, String conformBtnText, DialogInterface.OnClickListener dialogConformListener,
                                         String cancelBtnText, DialogInterface.OnClickListener dialogCancelListener) {
        return myCustomerDialog(title, msg, conformBtnText, dialogConformListener, cancelBtnText, dialogCancelListener, false, 0);
    }
}
