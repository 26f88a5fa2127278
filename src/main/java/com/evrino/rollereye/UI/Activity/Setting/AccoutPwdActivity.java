/*
 * Runs the change-password screen. InputValidator checks the old, new and confirm fields as the
 * user types and keeps one error flag per field. EmptyTextListener sets a flag and shows an
 * empty-field message when Next or Done is pressed on an empty field. The submit button reads the
 * three flags through checkAvailable and, only when all are clear, changePwd sends the old and new
 * passwords with the stored token. The reply comes back through the request observer or through a
 * P2P event with id 1008, and both share myDisposable and the loading dialog.
 */
package com.evrino.rollereye.UI.Activity.Setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ServerBean.NormalBean;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.Utils.JCType;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class AccoutPwdActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "AccoutPwdActivity";


    private LinearLayout layout_left;
    private TextView center_title;
    /**
     * Holds the subscription of the latest password request. It is replaced in onSubscribe and
     * disposed when a 1008 event arrives or the activity is destroyed.
     */
    private Disposable myDisposable;
    private LoadingDialog alertDialog;
    private TextInputEditText activity_account_pwd_old_et;
    private TextInputEditText activity_account_pwd_pwd_et;
    private TextInputEditText activity_account_pwd_confirm_et;
    /**
     * The three flags start true, so submitting is refused until each field has passed validation
     * at least once. True means empty or invalid: mPasswordError is the old field,
     * mNewPasswordError the new one, mConfirmPasswordError the confirmation.
     */
    private boolean mConfirmPasswordError = true;
    private boolean mPasswordError = true;
    private boolean mNewPasswordError = true;
    private TextInputLayout activity_account_pwd_old_layout;
    private TextInputLayout activity_account_pwd_pwd_layout;
    private TextInputLayout activity_account_pwd_confirm_layout;
    private Button activity_account_pwd_btn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fullScreen is applied again in onResume and onWindowFocusChanged, so the mode is
        // restored each time the screen returns or regains focus.
        fullScreen();
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_account_pwd);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        fullScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops an unfinished request from calling back into the dialog and views after
        // the activity is gone.
        if(myDisposable!=null){
            myDisposable.dispose();
        }
    }

    @Override
    protected void setUpView() {
        // initView must come first, because initEvent attaches listeners to the views that
        // initView looks up.
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        // Uses center_title, which initView assigns, so setUpView has to have run before this.
        center_title.setText(R.string.Change_password);
        center_title.setVisibility(View.VISIBLE);
    }

    /**
     * Each field gets its own EmptyTextListener and InputValidator that remember that field. The
     * shared listener classes then switch on its id to pick the matching layout and flag.
     */
    private void initEvent() {
        layout_left.setOnClickListener(this);
        activity_account_pwd_btn.setOnClickListener(this);


        activity_account_pwd_old_et.setOnEditorActionListener(new EmptyTextListener(activity_account_pwd_old_et));
        activity_account_pwd_pwd_et.setOnEditorActionListener(new EmptyTextListener(activity_account_pwd_pwd_et));
        activity_account_pwd_confirm_et.setOnEditorActionListener(new EmptyTextListener(activity_account_pwd_confirm_et));

        activity_account_pwd_old_et.addTextChangedListener(new InputValidator(activity_account_pwd_old_et));
        activity_account_pwd_pwd_et.addTextChangedListener(new InputValidator(activity_account_pwd_pwd_et));
        activity_account_pwd_confirm_et.addTextChangedListener(new InputValidator(activity_account_pwd_confirm_et));


    }

    private void initView() {
        alertDialog = new LoadingDialog(this);
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        activity_account_pwd_old_et = findViewById(R.id.activity_account_pwd_old_et);
        activity_account_pwd_pwd_et = findViewById(R.id.activity_account_pwd_pwd_et);
        activity_account_pwd_confirm_et = findViewById(R.id.activity_account_pwd_confirm_et);
        activity_account_pwd_old_layout = findViewById(R.id.activity_account_pwd_old_layout);
        activity_account_pwd_pwd_layout = findViewById(R.id.activity_account_pwd_pwd_layout);
        activity_account_pwd_confirm_layout = findViewById(R.id.activity_account_pwd_confirm_layout);
        activity_account_pwd_btn = findViewById(R.id.activity_account_pwd_btn);
    }

    /**
     * Runs on the main thread through EventBus. Only P2P messages whose JSON id is 1008 are
     * handled. A body status of 0 shows a success dialog whose OK finishes the activity, and any
     * other status shows a retry snackbar. If id, body or status is missing, the JSONException is
     * printed and the loading dialog is left as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage ioMessage) {
        if (ioMessage.getType() == IoMessage.P2P_TYPE) {
            String JSON = ioMessage.getBody();
            Log.i(TAG, JSON);
            try {
                JSONObject jsonBody = new JSONObject(JSON);
                if(jsonBody.getInt("id") == 1008) {
                    // Cancels the pending HTTP observer so it cannot also dismiss the dialog and
                    // show a second result for the same change.
                    if(myDisposable!=null){
                        myDisposable.dispose();
                    }
                    JSONObject body = jsonBody.getJSONObject("body");
                    int status = body.getInt("status");
                    alertDialog.dismiss();
                    if(status == 0){
                        myCustomerDialog(getString(R.string.setting_connect_connect_change_wifi_pwd_success), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AccoutPwdActivity.this.finish();
                            }
                        },null,null).show();
                    }else{
                        Snackbar.make(findViewById(R.id.activity_account_pwd_btn), getString(R.string.request_fail_retry), Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // The back area closes the screen without sending anything. The submit button sends only
        // when checkAvailable passes.
        int i = v.getId();
        if (i == R.id.layout_left) {
            this.finish();

        } else if (i == R.id.activity_account_pwd_btn) {
            if(checkAvailable()){
                changePwd();
            }

        }
    }

    /**
     * Shows the loading dialog, then reads both fields as plain strings. subscribeOn(io) keeps the
     * network call off the main thread, and observeOn(mainThread) lets the callbacks touch views.
     * The confirmation text is not sent; it is enforced only through mConfirmPasswordError before
     * this is called.
     */
    private void changePwd() {
        alertDialog.show();
        String oldPsd = activity_account_pwd_old_et.getText().toString();
        String newPsd = activity_account_pwd_pwd_et.getText().toString();
        Global.getInstance().getHttpServices().getServerServiceAPI().changePassword(
                Global.getInstance().getToken(this),
                oldPsd,
                newPsd
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NormalBean>() {
                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                        // Kept so that onDestroy or a 1008 event can cancel this request.
                        AccoutPwdActivity.this.myDisposable = d;
                    }

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull NormalBean normalBean) {
                        // Only the message text of NormalBean is read. Any reply that arrives
                        // without an error therefore shows that text, and its OK finishes the
                        // activity.
                        alertDialog.dismiss();
                        myCustomerDialog(normalBean.getMsg(), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AccoutPwdActivity.this.finish();
                            }
                        },null,null).show();

                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {

                        // On failure the loading dialog is closed and a retry message is shown; the
                        // fields keep their values.
                        alertDialog.dismiss();
                        Snackbar.make(findViewById(R.id.activity_account_pwd_btn), getString(R.string.request_fail_retry), Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Any set flag triggers the same "enter all fields" snackbar, including a field that has text
     * but failed its format check. For example, with old and new valid but confirm still empty,
     * mConfirmPasswordError is true, so the snackbar shows and false is returned.
     */
    private boolean checkAvailable() {
        if (mPasswordError || mConfirmPasswordError || mNewPasswordError) {
            Snackbar.make(findViewById(R.id.activity_account_pwd_btn), getString(R.string.please_enter_all_fields), Snackbar.LENGTH_SHORT).show();
        }

        return !mPasswordError && !mConfirmPasswordError && !mNewPasswordError;

    }

    /**
     * Shared TextWatcher that only acts in onTextChanged, where getText() already holds the edited
     * text. It updates the layout error and flag of the field it was built for.
     */
    private class InputValidator implements TextWatcher {
        private TextInputEditText mTextInputEditText;
        private InputValidator(TextInputEditText mTextInputEditText) {
            this.mTextInputEditText = mTextInputEditText;

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An emptied field has its flag set but keeps whatever error text it had last. The empty
            // message is shown only by EmptyTextListener when Next or Done is pressed.
            if (s.length() == 0) {
                switch (mTextInputEditText.getId()) {
                    case R.id.activity_account_pwd_old_et:
                        mPasswordError = true;
                        break;
                    case R.id.activity_account_pwd_pwd_et:
                        mNewPasswordError = true;
                        break;
                    case R.id.activity_account_pwd_confirm_et:
                        mConfirmPasswordError = true;
                        break;
                    default:
                        break;
                }
                return;
            }
            // For non-empty text, the old field is checked with JCType.MatchWiFiPwd and the new
            // field with JCType.MatchPwd. Each one sets or clears its own layout error and flag.
            switch (mTextInputEditText.getId()) {
                case R.id.activity_account_pwd_old_et:
                    if (!JCType.MatchWiFiPwd(s.toString())) {
                        activity_account_pwd_old_layout.setError(getString(R.string.login_enter_error_password));
                        mPasswordError = true;
                    } else {
                        activity_account_pwd_old_layout.setError(null);
                        mPasswordError = false;
                    }

                    break;
                case R.id.activity_account_pwd_pwd_et:
                    if (!JCType.MatchPwd(s.toString())) {
                        activity_account_pwd_pwd_layout.setError(getString(R.string.login_enter_error_password));
                        mNewPasswordError = true;
                    } else {
                        activity_account_pwd_pwd_layout.setError(null);
                        mNewPasswordError = false;
                    }
                    // Rechecks the match after the new password changes, but only if confirm has
                    // text, so the confirm flag stays accurate when the new field is edited
                    // second. Example: new and confirm both "abc12345" clears the flag; typing a
                    // "6" into new makes "abc123456", so the confirm error shows and the flag
                    // becomes true.
                    if (!activity_account_pwd_confirm_et.getText().toString().equals("")) {
                        if (!activity_account_pwd_pwd_et.getText().toString().equals(activity_account_pwd_confirm_et.getText().toString())) {
                            activity_account_pwd_confirm_layout.setError(getString(R.string.register_enter_error_match));
                            mConfirmPasswordError = true;
                        } else {
                            activity_account_pwd_confirm_layout.setError(null);
                            mConfirmPasswordError =   false;
                        }
                    }

                    break;
                case R.id.activity_account_pwd_confirm_et:
                    // The confirmation is only compared with the current new text and has no
                    // format check of its own. It relies on mNewPasswordError for the format.
                    if (!activity_account_pwd_pwd_et.getText().toString().equals(activity_account_pwd_confirm_et.getText().toString())) {
                        activity_account_pwd_confirm_layout.setError(getString(R.string.register_enter_error_match));
                        mConfirmPasswordError = true;
                    } else {
                        activity_account_pwd_confirm_layout.setError(null);
                        mConfirmPasswordError =   false;
                    }
                    break;


                default:
                    break;
            }


        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Reports empty fields when the keyboard's Next or Done action is used. Text changes alone
     * never set the "empty" message.
     */
    private class EmptyTextListener implements TextView.OnEditorActionListener {
        private TextInputEditText mTextInputEditText;

        public EmptyTextListener(TextInputEditText mTextInputEditText) {
            this.mTextInputEditText = mTextInputEditText;
        }


        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Reacts only to Next or Done on a field with no text. Any other action, or a
            // non-empty field, changes nothing here.
            if (((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)) && mTextInputEditText.getText().toString().equals("")) {
                switch (mTextInputEditText.getId()) {
                    case R.id.activity_account_pwd_old_et:
                        activity_account_pwd_old_layout.setError(getString(R.string.Oops_empty));
                        mPasswordError = true;
                        break;
                    case R.id.activity_account_pwd_pwd_et:
                        activity_account_pwd_pwd_layout.setError(getString(R.string.Oops_empty));
                        mNewPasswordError = true;
                        break;
                    case R.id.activity_account_pwd_confirm_et:
                        activity_account_pwd_confirm_layout.setError(getString(R.string.Oops_empty));
                        mConfirmPasswordError =   true;
                        break;

                    default:
                        break;
                }
            }
            // Returning false leaves the action unconsumed, so the keyboard's default handling
            // still runs, such as moving focus to the next field.
            return false;
        }
    }
}
