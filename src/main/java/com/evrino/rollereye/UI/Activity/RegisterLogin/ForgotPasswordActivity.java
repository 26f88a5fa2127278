/*
 * Lets a user ask the server to reset their password by entering an email or username. Two
 * listeners on the single input keep mEmailError up to date while the user types or presses
 * next/done. The reset button sends the request only when checkAvailable finds that flag clear.
 * ResetPassword shows a loading dialog and runs the call off the main thread. On success a dialog
 * appears whose OK button closes the screen, and a server refusal or network error is shown in a
 * Snackbar. The subscription is kept in myDisposable so that onDestroy can cancel a request still
 * in flight.
 */
package com.evrino.rollereye.UI.Activity.RegisterLogin;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evrino.rollereye.Bean.ServerBean.ResetPasswordBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.Utils.JCType;
import com.evrino.rollereye.Utils.StatusNavUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Starts true, so the reset button is refused until the watcher has seen a valid entry,
     * whether typed or prefilled by setUpData.
     */
    private boolean mEmailError = true;
    private LinearLayout layout_left;
    private AppCompatButton activity_forget_password_reset_btn;
    private TextInputEditText activity_forget_password_email_et;
    private TextInputLayout activity_forget_password_email_layout;
    private Disposable myDisposable;
    private LoadingDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cancels a reset request still in flight so that its callbacks no longer reach the
        // dialog, the Snackbar or finish() after the activity is gone.
        if (myDisposable != null && !myDisposable.isDisposed()) {
            myDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_forget_password);
    }

    @Override
    protected void setUpView() {
        StatusNavUtils.setNavigationBarColor(this, Color.TRANSPARENT);
        initView();
        initEvents();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        // Needs setUpView to have run first, because initView assigns the edit text. initEvents
        // has already attached InputValidator, so this setText fires it, and a valid stored
        // address clears mEmailError without the user typing anything.
        if (Global.getInstance().getEmail() != null) {
            activity_forget_password_email_et.setText(Global.getInstance().getEmail());
        }
    }

    private void initEvents() {
        layout_left.setOnClickListener(this);
        activity_forget_password_reset_btn.setOnClickListener(this);
        activity_forget_password_email_et.setOnEditorActionListener(new EmptyTextListener(activity_forget_password_email_et));
        activity_forget_password_email_et.addTextChangedListener(new InputValidator(activity_forget_password_email_et));
    }

    private void initView() {
        alertDialog = new LoadingDialog(this);
        layout_left = findViewById(R.id.layout_left);
        activity_forget_password_reset_btn = findViewById(R.id.activity_forget_password_reset_btn);
        activity_forget_password_email_et = findViewById(R.id.activity_forget_password_email_et);
        activity_forget_password_email_layout = findViewById(R.id.activity_forget_password_email_layout);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.activity_forget_password_reset_btn:
                if (checkAvailable()) {
                    ResetPassword();
                }
                break;
        }
    }

    /**
     * Sends the field's text exactly as entered, without trimming. subscribeOn puts the network
     * call on the io scheduler, and observeOn brings the callbacks back to the main thread, which
     * the dialog and Snackbar calls below require.
     */
    private void ResetPassword() {
        alertDialog.show();
        Global.getInstance().getHttpServices().getServerServiceAPI().resetPassword(activity_forget_password_email_et.getText().toString()).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<ResetPasswordBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        myDisposable = d;
                    }

                    @Override
                    public void onNext(ResetPasswordBean resetPasswordBean) {
                        alertDialog.dismiss();
                        // Any code other than CODE_SUCCESS is a refusal from the server, and its
                        // message is shown as is; transport failures arrive in onError instead.
                        if (resetPasswordBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            myCustomerDialog(getString(R.string.forget_check_email), getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing from the OK button returns the user to the screen
                                    // that opened this one, such as LoginActivity, which starts it
                                    // from its forget button.
                                    ForgotPasswordActivity.this.finish();
                                    dialog.dismiss();
                                }
                            }, null, null, 0.8F).show();
                        } else {
                            alertDialog.dismiss();
                            Snackbar.make(findViewById(R.id.activity_forget_password_email_et), resetPasswordBean.getMsg(), Snackbar.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        alertDialog.dismiss();
                        e.printStackTrace();
                        Snackbar.make(findViewById(R.id.activity_forget_password_email_et), getString(R.string.server_request_fail), Snackbar.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Shows the generic fill-all-fields message whenever the flag is set, and returns true only
     * when the last validation passed.
     */
    private boolean checkAvailable() {
        if (this.mEmailError) {
            Snackbar.make(findViewById(R.id.activity_forget_password_email_et), getString(R.string.please_enter_all_fields), Snackbar.LENGTH_SHORT).show();
        }
        return !this.mEmailError;
    }

    private class InputValidator implements TextWatcher {
        private TextInputEditText mTextInputEditText;

        private InputValidator(TextInputEditText editText) {
            mTextInputEditText = editText;
        }

        public void afterTextChanged(Editable editable) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * An empty field always counts as an error but gets no error text. Non-empty text passes
         * if it matches either the email pattern or the username pattern, which clears both the
         * flag and the layout's error text; otherwise both are set.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 0)
                mEmailError = true;
            if (s.length() != 0)
                switch (mTextInputEditText.getId()) {
                    case R.id.activity_forget_password_email_et:
                        if (JCType.MatchEmail(s.toString()) || JCType.MatchUsername(s.toString())) {
                            activity_forget_password_email_layout.setError(null);
                            mEmailError = false;
                        } else {
                            activity_forget_password_email_layout.setError(getString(R.string.login_enter_error_email));
                            mEmailError = true;
                        }
                        break;
                }
        }
    }

    private class EmptyTextListener implements TextView.OnEditorActionListener {
        private TextInputEditText mTextInputEditText;

        public EmptyTextListener(TextInputEditText editText) {
            mTextInputEditText = editText;
        }

        @Override
        public boolean onEditorAction(TextView textView, int keyCode, KeyEvent keyEvent) {
            // The second argument carries the IME action id. Only next and done are handled, and
            // only a completely empty field is flagged here; invalid non-empty text is left to
            // InputValidator.
            if (keyCode == EditorInfo.IME_ACTION_NEXT || keyCode == EditorInfo.IME_ACTION_DONE) {
                if (mTextInputEditText.getText().toString().equals("")) {
                    switch (mTextInputEditText.getId()) {
                        case R.id.activity_forget_password_email_et:
                            activity_forget_password_email_layout.setError(getString(R.string.Oops_empty));
                            mEmailError = true;
                            break;
                    }
                }
            }
            // Returning false leaves the action unconsumed, so the keyboard's default next or done
            // behaviour still takes place.
            return false;
        }
    }
}
