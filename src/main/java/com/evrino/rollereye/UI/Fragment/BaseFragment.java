/*
 * Gives subclasses shared dialog helpers, with the dialogs kept in public fields. myDialog builds
 * a platform AlertDialog and myCustomerDialog builds a CustomDialog. Both are non-cancelable,
 * titled with R.string.Note, add each button only when both its text and its listener are given,
 * and return the dialog without showing it. onDestroyView dismisses whichever of the three dialogs
 * are non-null, so none stays on screen after the view is gone. loadingDialog is never created
 * here and is left for subclasses to assign.
 */
package com.evrino.rollereye.UI.Fragment;

import android.content.DialogInterface;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.R;

public class BaseFragment extends Fragment {
    /*
     * 系统默认的 一个AlertDialog对象
     */
    public AlertDialog mAlertDialog;
    /*
     * 可以自定义样式的 自定义的CustomDialog对象
     */
    public CustomDialog customDialog;
    public LoadingDialog loadingDialog;
    public String tag = "BaseFragment";

    /*
     * 默认系统样式的 Dialog（AlertDialog）
     */
    public AlertDialog myDialog(String msg, String conformBtnText, DialogInterface.OnClickListener dialogConformListener, String cancelBtnText, DialogInterface.OnClickListener dialogCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(msg);
        // With both pairs null the dialog has no buttons. Because it is not cancelable, the back
        // key cannot close it either, so the caller must dismiss it.
        if (conformBtnText != null && dialogConformListener != null) {
            builder.setPositiveButton(conformBtnText, dialogConformListener);
        }
        if (cancelBtnText != null && dialogCancelListener != null) {
            builder.setNegativeButton(cancelBtnText, dialogCancelListener);
        }
        mAlertDialog = builder.create();
        // The flag makes the dialog window non-focusable, so it does not take key input focus from
        // the window behind it.
        mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return mAlertDialog;
    }

    /*
     * 自定定样式的 Dialog
     */
    public CustomDialog myCustomerDialog(String msg, String conformBtnText, DialogInterface.OnClickListener dialogConformListener, String cancelBtnText, DialogInterface.OnClickListener dialogCancelListener) {
        // Any earlier custom dialog is dismissed before the field is replaced, so only the latest
        // one is referenced and closed later in onDestroyView.
        if (customDialog != null) {
            customDialog.dismiss();
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Note));
        builder.setMessage(msg);
        if (conformBtnText != null && dialogConformListener != null) {
            builder.setPositiveButton(conformBtnText, dialogConformListener);
        }
        if (cancelBtnText != null && dialogCancelListener != null) {
            builder.setNegativeButton(cancelBtnText, dialogCancelListener);
        }
        customDialog = builder.create();
        return customDialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each dialog is checked for null because a subclass may never have created it.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        if (customDialog != null) {
            customDialog.dismiss();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
