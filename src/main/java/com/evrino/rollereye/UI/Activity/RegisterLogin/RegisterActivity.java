/*
 * Collects email, username, password, confirmation and terms acceptance for a new account, then
 * asks the server to check them before moving to email-code entry. Each text field has an
 * InputValidator that re-checks it on every change and an EmptyTextListener that flags it when the
 * keyboard's next or done action fires on an empty box. Both listeners write the shared boolean
 * error flags, and the checkbox listener writes the terms flag. The register button reads those
 * flags through checkAvailable and only then calls Register. Register sends the four values and,
 * on a success code, hands email, username and password to SendEmailCodeActivity.
 */
package com.evrino.rollereye.UI.Activity.RegisterLogin;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evrino.rollereye.Bean.ServerBean.VerifyEmailBean;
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

/**
 * The screen's setup happens in the BaseActivity hooks overridden below; onCreate only delegates
 * to the superclass.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    public String tag = "RegisterActivity";
    private LoadingDialog alertDialog;
    /**
     * Holds the subscription of the most recent verifyEmail call so onDestroy can cancel it; each
     * Register call replaces the previous one.
     */
    private Disposable mDisposable;

    private AppCompatButton activity_register_register_btn;
    private TextInputEditText activity_register_email_et,activity_register_pwd_et,activity_register_re_pwd_et,activity_register_username_et;
    private CheckBox activity_register_terms_n_condition_checkbox;
    private TextInputLayout activity_register_email_layout,activity_register_username_layout,activity_register_pwd_layout,activity_register_re_pwd_layout;
    private TextView  activity_tv_terms_conditions;
    private LinearLayout layout_left;

    /**
     * Each flag stays true while its input is not yet acceptable, so a fresh screen fails
     * checkAvailable until every field has been typed into and passed its check. Only
     * InputValidator clears the four field flags, and only the checkbox listener clears the terms
     * flag.
     */
    private boolean mNameError = true;
    private boolean mConfirmPasswordError = true;
    private boolean mPasswordError = true;
    private boolean mEmailError = true;
    private boolean mTermsAndCondiionCheckError = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_register);
    }

    @Override
    protected void setUpView() {
        StatusNavUtils.setNavigationBarColor(this,Color.TRANSPARENT);

        // initView must run before initEvent, because initEvent attaches listeners to the views
        // that initView looks up and would meet null references otherwise.
        initView();
        initEvent();
    }

    private void initView() {

        // The loading dialog is created once here and reused for every Register call; onDestroy
        // dismisses it.
        alertDialog = new LoadingDialog(this);
        activity_register_email_layout = findViewById(R.id.activity_register_email_layout);
        layout_left = findViewById(R.id.layout_left);
        activity_register_username_layout  = findViewById(R.id.activity_register_username_layout);
        activity_register_pwd_layout = findViewById(R.id.activity_register_pwd_layout);
        activity_register_re_pwd_layout = findViewById(R.id.activity_register_re_pwd_layout);

        activity_register_email_et = findViewById(R.id.activity_register_email_et);
        activity_register_username_et = findViewById(R.id.activity_register_username_et);
        activity_register_pwd_et = findViewById(R.id.activity_register_pwd_et);
        activity_register_re_pwd_et = findViewById(R.id.activity_register_re_pwd_et);
        activity_register_terms_n_condition_checkbox = findViewById(R.id.activity_register_terms_n_condition_checkbox);
        activity_register_register_btn = findViewById(R.id.activity_register_register_btn);
        activity_tv_terms_conditions = findViewById(R.id.activity_tv_terms_conditions);
        activity_register_terms_n_condition_checkbox = findViewById(R.id.activity_register_terms_n_condition_checkbox);
    }


    private void initEvent() {
        activity_tv_terms_conditions.setOnClickListener(this);
        activity_register_register_btn.setOnClickListener(this);
        layout_left.setOnClickListener(this);
        // One InputValidator per field; it switches on the field's id, so the same class serves
        // all four inputs.
        activity_register_email_et.addTextChangedListener(new InputValidator(activity_register_email_et));
        activity_register_username_et.addTextChangedListener(new InputValidator(activity_register_username_et));
        activity_register_pwd_et.addTextChangedListener(new InputValidator(activity_register_pwd_et));
        activity_register_re_pwd_et.addTextChangedListener(new InputValidator(activity_register_re_pwd_et));
        // Editor actions only catch a field left empty when the user presses next or done; content
        // errors are caught by the watchers above.
        activity_register_email_et.setOnEditorActionListener(new EmptyTextListener(activity_register_email_et));
        activity_register_username_et.setOnEditorActionListener(new EmptyTextListener(activity_register_username_et));
        activity_register_pwd_et.setOnEditorActionListener(new EmptyTextListener(activity_register_pwd_et));
        activity_register_re_pwd_et.setOnEditorActionListener(new EmptyTextListener(activity_register_re_pwd_et));

        activity_register_terms_n_condition_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecking sets the terms flag back to true, so the box must still be ticked
                // when register is tapped.
                mTermsAndCondiionCheckError = !b;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Routes the three click sources registered in initEvent by view id.
        switch (view.getId()){
            case R.id.activity_register_register_btn:
                // The request is sent only when checkAvailable finds every flag cleared; otherwise
                // checkAvailable has already shown the reason.
                if(checkAvailable())
                    Register();
                break;
            case R.id.activity_tv_terms_conditions:
                // Opens the terms page with the generic view intent, leaving the choice of app to
                // the system.
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.vendor.example/policies/terms-of-service")));
                break;
            case R.id.layout_left:
                finish();
                break;
        }
    }

    /**
     * Shows the loading dialog, reads the four fields as typed and sends them to the verifyEmail
     * endpoint on an io thread, handling the reply on the main thread so views can be updated. The
     * dialog is dismissed in onNext or onError, whichever ends the call.
     */
    private void Register() {
        alertDialog.show();
        // email, username and password are final because the observer below reads them to build
        // the next intent after the reply arrives.
        final String email = activity_register_email_et.getText().toString();
        final String username = activity_register_username_et.getText().toString();
        final String password = activity_register_pwd_et.getText().toString();
        String rePassword = activity_register_re_pwd_et.getText().toString();

        Global.getInstance().getHttpServices()
                .getServerServiceAPI().verifyEmail(email,username,password,rePassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<VerifyEmailBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(VerifyEmailBean verifyEmailBean) {
                        Log.i(tag, verifyEmailBean.getMsg() + "--" + verifyEmailBean);
                        alertDialog.dismiss();
                        // Only the server's success code moves on; the extra keys email, username
                        // and password must match the ones SendEmailCodeActivity reads in
                        // setUpData. This screen is not finished, so going back returns to the
                        // filled form.
                        if(verifyEmailBean.getCode() == ServerConstent.CODE_SUCCESS){
                            Intent intent = new Intent();
                            intent.setClass(RegisterActivity.this, SendEmailCodeActivity.class);
                            intent.putExtra("email", email);
                            intent.putExtra("username", username);
                            intent.putExtra("password", password);
                            startActivity(intent);
                        }else {
                            // Any other code shows the server's own message and leaves the form as
                            // it is.
                            Snackbar.make(activity_register_register_btn,verifyEmailBean.getMsg(), Snackbar.LENGTH_SHORT).show();
                        }


                    }

                    @Override
                    public void onError(Throwable e) {
                        alertDialog.dismiss();
                        e.printStackTrace();
                        // Network or parsing failures show a generic request-failed message rather
                        // than the exception text.
                        Snackbar.make(findViewById(R.id.activity_register_register_btn),getString(R.string.server_request_fail), Snackbar.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the latest request stops its callbacks from reaching views or the dialog after
        // the activity is gone.
        if (mDisposable != null)
            mDisposable.dispose();
        // Dismissing here keeps the dialog from staying attached to the destroyed activity's
        // window.
        if(alertDialog!=null)
            alertDialog.dismiss();
    }



    //检查信息
    private boolean checkAvailable() {
        // Field flags are checked before the terms flag, so with both a bad field and an unchecked
        // box only the fill-in message shows. Example: all four fields valid and the box unchecked
        // gives the accept-terms message and returns false.
        if(mNameError || mEmailError || mPasswordError || mConfirmPasswordError){
            Snackbar.make(findViewById(R.id.activity_register_register_btn),getString(R.string.please_enter_all_fields), Snackbar.LENGTH_SHORT).show();
        }
        else if(mTermsAndCondiionCheckError){
            Snackbar.make(findViewById(R.id.activity_register_register_btn),getString(R.string.register_accept_terms), Snackbar.LENGTH_SHORT).show();
        }
        // The result re-evaluates all five flags instead of reusing the branches above; it is true
        // only when none is set.
        return !(mNameError || mEmailError || mPasswordError || mConfirmPasswordError  || mTermsAndCondiionCheckError);
    }



    /**
     * Marks a field as erroneous when the keyboard's next or done action is pressed while it is
     * empty, showing the empty message on the matching TextInputLayout and setting that field's
     * flag.
     */
    private class EmptyTextListener implements TextView.OnEditorActionListener {
        private TextInputEditText mTextInputEditText;

        public EmptyTextListener(TextInputEditText textInputEditText) {
            mTextInputEditText = textInputEditText;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Other actions, and any non-empty text, are ignored here; content rules belong to
            // InputValidator.
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (mTextInputEditText.getText().toString().equals("")) {
                    switch (mTextInputEditText.getId()) {
                        case R.id.activity_register_email_et:
                            activity_register_email_layout.setError(getString(R.string.Oops_empty));
                            mEmailError = true;
                            break;
                        case R.id.activity_register_username_et:
                            activity_register_username_layout.setError(getString(R.string.Oops_empty));
                            mNameError = true;
                            break;
                        case R.id.activity_register_pwd_et:
                            activity_register_pwd_layout.setError(getString(R.string.Oops_empty));
                            mPasswordError = true;
                            break;
                        case R.id.activity_register_re_pwd_et:
                            activity_register_re_pwd_layout.setError(getString(R.string.Oops_empty));
                            mConfirmPasswordError = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            // Returning false leaves the action unconsumed, so the keyboard still performs its
            // default next or done behaviour.
            return false;
        }
    }

    /**
     * Re-validates one field on each text change, updating both its layout's error text and the
     * shared flag. The password case also re-checks the confirmation, so the match state stays
     * right whichever of the two is edited last.
     */
    private class InputValidator implements TextWatcher {
        private TextInputEditText mTextInputEditText;

        private InputValidator(TextInputEditText textInputEditText) {
            this.mTextInputEditText = textInputEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Non-empty text is checked against the JCType matchers; text that has just been
            // emptied is handled in the else branch.
            if (s.length() != 0) {
                switch (mTextInputEditText.getId()) {
                    case R.id.activity_register_email_et:
                        if (!JCType.MatchEmail(s.toString())) {
                            activity_register_email_layout.setError(getString(R.string.register_enter_error_email));
                            mEmailError = true;
                        } else {
                            activity_register_email_layout.setError(null);  // Clear the error
                            mEmailError = false;
                        }
                        break;
                    case R.id.activity_register_username_et:
                        if (!JCType.MatchUsername(s.toString())) {
                            activity_register_username_layout.setError(getString(R.string.register_enter_error_name));
                            mNameError = true;
                        } else {
                            activity_register_username_layout.setError(null); // Clear the error
                            mNameError = false;
                        }
                        break;
                    case R.id.activity_register_pwd_et:
                        if (!JCType.MatchPwd(s.toString())) {
                            activity_register_pwd_layout.setError(getString(R.string.login_enter_error_password));
                            mPasswordError = true;
                        } else {
                            activity_register_pwd_layout.setError(null);
                            mPasswordError = false;
                        }
                        // The match check is skipped while the confirmation is still empty, so
                        // typing the first password does not flag a field not yet touched.
                        // Example: the confirmation holds abc123 and the password changes from
                        // abc123 to abc1234, so the confirmation gets the mismatch error and its
                        // flag turns true.
                        if (!activity_register_re_pwd_et.getText().toString().equals("")) { // make sure both match
                            if (!activity_register_pwd_et.getText().toString().equals(activity_register_re_pwd_et.getText().toString())) {
                                activity_register_re_pwd_layout.setError(getString(R.string.register_enter_error_match));
                                mConfirmPasswordError = true;
                            } else {
                                activity_register_re_pwd_layout.setError(null);
                                mConfirmPasswordError = false;
                            }
                        }
                        break;
                    case R.id.activity_register_re_pwd_et:
                        // The confirmation is only compared for equality with the password field;
                        // the password rules are applied to the password field alone.
                        if (!activity_register_pwd_et.getText().toString().equals(activity_register_re_pwd_et.getText().toString())) {
                            activity_register_re_pwd_layout.setError(getString(R.string.register_enter_error_match));
                            mConfirmPasswordError = true;
                        } else {
                            activity_register_re_pwd_layout.setError(null);
                            mConfirmPasswordError = false;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Emptying a field sets its flag again but leaves any earlier error text on the
                // layout unchanged; the empty message comes only from EmptyTextListener.
                switch (mTextInputEditText.getId()) {
                    case R.id.activity_register_email_et:
                        mEmailError = true;
                        break;
                    case R.id.activity_register_username_et:
                        mNameError = true;
                        break;
                    case R.id.activity_register_pwd_et:
                        mPasswordError = true;
                        break;
                    case R.id.activity_register_re_pwd_et:
                        mConfirmPasswordError = true;
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }


}
