/*
 * Lets the user enter and confirm a new Wi-Fi password and send it to the device through the P2P
 * client. Two text watchers and two editor-action listeners keep the flags mPasswordError and
 * mConfirmPasswordError current, and the Next button sends only when both are false. Sending shows
 * a loading dialog and starts a one-second interval timer held in myDisposable. Whichever comes
 * first, an EventBus reply with id 1008 or the timer passing its limit, disposes the timer,
 * dismisses the dialog and reports the result. The activity registers with EventBus in setUpData
 * and unregisters in onDestroy.
 */
package com.evrino.rollereye.UI.Activity.Setting;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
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
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.Utils.JCType;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WiFiPwdActivity extends BaseActivity implements View.OnClickListener {

    // UI references
    private LinearLayout layout_left;
    private TextView center_title;
    private TextInputEditText activity_wifi_pwd_pwd_et, activity_wifi_pwd_confirm_et;
    private TextInputLayout activity_wifi_pwd_pwd_layout, activity_wifi_pwd_confirm_layout;
    private Button activity_wifi_pwd_next_btn;
    private TextView activity_wifi_pwd_warnning, activity_wifi_pwd_warnning_2;

    /**
     * Loading dialog that stays open from changePwd until a reply or the timeout; both paths
     * dismiss it.
     */
    private LoadingDialog alertDialog;

    private String TAG = "WiFiPwdActivity";

    /**
     * Both flags start true, so Next is refused until each field has had valid text through
     * InputValidator. A field that is never typed into never clears its flag.
     */
    private boolean mConfirmPasswordError = true;
    private boolean mPasswordError = true;
    private boolean isWaitChangePWD = false;

    /**
     * Subscription of the timeout timer. changePwd replaces it, and the reply handler and
     * onDestroy dispose it, so a finished or abandoned request cannot later show the retry
     * message.
     */
    private Disposable myDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_wifi_pwd);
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
        // Disposing the timer stops its callbacks from touching the dialog and views after the
        // activity is gone. The isRegistered guard skips unregister when registration never
        // happened.
        super.onDestroy();
        if (myDisposable != null) {
            myDisposable.dispose();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * initView must run before initEvent, because initEvent attaches listeners to the views that
     * initView looks up.
     */
    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        center_title.setText(R.string.setting_connect_connect_change_wifi_pwd);
        center_title.setVisibility(View.VISIBLE);

        // The guard keeps a second setUpData call from registering twice, which EventBus rejects
        // with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // The icon replaces the first three characters of each warning text and is sized to 80
        // percent of the line height, so a 50 px line gives a 40 by 40 px icon. Each warning
        // string must have at least three characters, or setSpan throws. The same ImageSpan object
        // is attached to both strings.
        SpannableString spannableString = new SpannableString(activity_wifi_pwd_warnning.getText().toString());
        Drawable drawable = getDrawable(R.drawable.ic_img_warnning);
        drawable.setBounds(0, 0, (int) (activity_wifi_pwd_warnning.getLineHeight() * 0.8), (int) (activity_wifi_pwd_warnning.getLineHeight() * 0.8));
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        spannableString.setSpan(imageSpan,
                0,
                3,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        activity_wifi_pwd_warnning.setText(spannableString);

        SpannableString spannableString2 = new SpannableString(activity_wifi_pwd_warnning_2.getText().toString());
        spannableString2.setSpan(imageSpan,
                0,
                3,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        activity_wifi_pwd_warnning_2.setText(spannableString2);
    }

    /**
     * Each text field gets both kinds of listener, each bound to its own field, so the shared
     * classes can tell which flag and error text to update.
     */
    private void initEvent() {
        layout_left.setOnClickListener(this);
        activity_wifi_pwd_next_btn.setOnClickListener(this);
        activity_wifi_pwd_pwd_et.setOnEditorActionListener(new EmptyTextListener(activity_wifi_pwd_pwd_et));
        activity_wifi_pwd_confirm_et.setOnEditorActionListener(new EmptyTextListener(activity_wifi_pwd_confirm_et));
        activity_wifi_pwd_pwd_et.addTextChangedListener(new InputValidator(activity_wifi_pwd_pwd_et));
        activity_wifi_pwd_confirm_et.addTextChangedListener(new InputValidator(activity_wifi_pwd_confirm_et));
    }

    private void initView() {
        alertDialog = new LoadingDialog(this);
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);

        activity_wifi_pwd_pwd_et = findViewById(R.id.activity_wifi_pwd_pwd_et);
        activity_wifi_pwd_confirm_et = findViewById(R.id.activity_wifi_pwd_confirm_et);
        activity_wifi_pwd_pwd_layout = findViewById(R.id.activity_wifi_pwd_pwd_layout);
        activity_wifi_pwd_confirm_layout = findViewById(R.id.activity_wifi_pwd_confirm_layout);

        activity_wifi_pwd_next_btn = findViewById(R.id.activity_wifi_pwd_next_btn);

        activity_wifi_pwd_warnning = findViewById(R.id.activity_wifi_pwd_warnning);
        activity_wifi_pwd_warnning_2 = findViewById(R.id.activity_wifi_pwd_warnning_2);
    }

    /**
     * Runs on the main thread for every IoMessage posted. Only P2P messages with id 1008 are acted
     * on; other P2P messages are just logged. A body that is not JSON, or lacks id, is caught
     * below and leaves the dialog open until the timer expires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(final IoMessage msg) {
        if (msg.getType() == IoMessage.P2P_TYPE) {
            String message = msg.getBody();
            Log.i(TAG, message);
            try {
                JSONObject jsonObject = new JSONObject(message);
                int id = jsonObject.getInt("id");
                // 1008: reply to the Wi-Fi password change command
                if (id == 1008) {
                    // Stopping the timer first keeps it from also reporting failure after this
                    // reply has been handled.
                    if (myDisposable != null)
                        myDisposable.dispose();

                    int status = jsonObject.getJSONObject("body").getInt("status");
                    alertDialog.dismiss();
                    // Status 0 counts as success, and the dialog's OK button closes this screen.
                    // Any other status keeps the form filled so the user can try again.
                    if (status == 0) {
                        myCustomerDialog(getString(R.string.setting_connect_connect_change_wifi_pwd_success),
                                getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }, null, null).show();
                    } else {
                        Snackbar.make(findViewById(R.id.activity_wifi_pwd_next_btn), getString(R.string.request_fail_retry), Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_left:
                finish();
                break;
            // When checkAvailable refuses, it shows its own message, so nothing more is needed
            // here.
            case R.id.activity_wifi_pwd_next_btn:
                if (checkAvailable()) {
                    changePwd();
                }
                break;
        }
    }

    private void changePwd() {
        // Each call disposes the previous timer, so repeated taps never leave two timers running.
        if (myDisposable != null)
            myDisposable.dispose();
        alertDialog.show();
        RollerEyeApi.Command command = RollerEyeApi.Command.DEVICE_WIFI;
        JSONObject object = new JSONObject();
        try {
            // Only the password field is sent, and ssid goes out empty; the confirm field only has
            // to match the password.
            object.put("passwd", activity_wifi_pwd_pwd_et.getText().toString());
            object.put("ssid", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        P2PClient client = Global.getInstance().getP2PClient(this);
        // With no client the command is skipped, but the timer below still starts, so the user
        // gets the retry message after the timeout.
        if (client != null)
            client.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(object)));
        // Time out the request after about 10 seconds without a reply
        Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stores the subscription as soon as it starts, so Event and onDestroy can
                        // cancel it before the first tick.
                        myDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // interval emits 0 one second after subscribing and counts up by one each
                        // second. The first value above 10 is therefore 11, which arrives about 12
                        // seconds after the command was sent.
                        if (aLong > 10) {
                            myDisposable.dispose();
                            alertDialog.dismiss();
                            Snackbar.make(findViewById(R.id.activity_wifi_pwd_next_btn), getString(R.string.request_fail_retry), Snackbar.LENGTH_SHORT).show();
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
     * Returns true only when both flags are clear. Otherwise it shows one generic message and
     * leaves the per-field error texts as they are.
     */
    private boolean checkAvailable() {
        if (mPasswordError || mConfirmPasswordError) {
            Snackbar.make(findViewById(R.id.activity_wifi_pwd_next_btn), getString(R.string.please_enter_all_fields), Snackbar.LENGTH_SHORT).show();
        }

        return !mPasswordError && !mConfirmPasswordError;
    }

    /**
     * Covers a field that was never typed into, which InputValidator never sees: pressing Next or
     * Done on an empty field shows the empty-field error and sets that field's flag.
     */
    private class EmptyTextListener implements TextView.OnEditorActionListener {

        private TextInputEditText mTextInputEditText;

        public EmptyTextListener(TextInputEditText textInputEditText) {
            mTextInputEditText = textInputEditText;
        }

        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if (i == EditorInfo.IME_ACTION_NEXT || i == EditorInfo.IME_ACTION_DONE) {
                // empty field tooltips
                if (mTextInputEditText.getText().toString().equals("")) {
                    switch (mTextInputEditText.getId()) {
                        case R.id.activity_wifi_pwd_confirm_et:
                            activity_wifi_pwd_confirm_layout.setError(getString(R.string.Oops_empty));
                            mConfirmPasswordError = true;
                            break;
                        case R.id.activity_wifi_pwd_pwd_et:
                            activity_wifi_pwd_pwd_layout.setError(getString(R.string.Oops_empty));
                            mPasswordError = true;
                            break;
                    }
                }
            }
            // Returning false lets the keyboard action run normally, moving focus or closing the
            // keyboard.
            return false;
        }
    }

    /**
     * Revalidates one field on every change and sets its error text and flag. Changes to the
     * password field also recheck the confirmation.
     */
    private class InputValidator implements TextWatcher {

        private TextInputEditText mTextInputEditText;

        private InputValidator(TextInputEditText theEditText) {
            mTextInputEditText = theEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text only marks that field invalid here; the empty-field message is shown by
            // EmptyTextListener on Next or Done.
            if (s.length() != 0) {
                switch (mTextInputEditText.getId()) {
                    case R.id.activity_wifi_pwd_confirm_et:
                        // Compares the current texts of both fields, which already include this
                        // change. For example, "abc12345" against "abc1234" is a mismatch until
                        // the last character is typed.
                        if (!activity_wifi_pwd_pwd_et.getText().toString().equals(activity_wifi_pwd_confirm_et.getText().toString())) {
                            activity_wifi_pwd_confirm_layout.setError(getString(R.string.register_enter_error_match));
                            mConfirmPasswordError = true;
                        } else {
                            activity_wifi_pwd_confirm_layout.setError(null);
                            mConfirmPasswordError = false;
                        }
                        break;
                    case R.id.activity_wifi_pwd_pwd_et:
                        // A password that fails MatchWiFiPwd gets the format error. One that
                        // passes it but matches MatchDefaultPwd gets the default-password error.
                        // Only a password passing both tests clears the flag.
                        if (!JCType.MatchWiFiPwd(s.toString())) {
                            activity_wifi_pwd_pwd_layout.setError(getString(R.string.init_wifi_enter_error_pwd));
                            mPasswordError = true;
                        } else if (JCType.MatchDefaultPwd(s.toString())) {
                            activity_wifi_pwd_pwd_layout.setError(getString(R.string.init_wifi_enter_defalut_pwd));
                            mPasswordError = true;
                        } else {
                            activity_wifi_pwd_pwd_layout.setError(null);
                            mPasswordError = false;
                        }
                        // Editing the password after the confirmation was entered rechecks the
                        // match, so changing "abc12345" to "abc123456" flags a confirmation that
                        // used to match. An empty confirmation is left to EmptyTextListener.
                        if (!activity_wifi_pwd_confirm_et.getText().toString().equals("")) {
                            if (!activity_wifi_pwd_pwd_et.getText().toString().equals(activity_wifi_pwd_confirm_et.getText().toString())) {
                                activity_wifi_pwd_confirm_layout.setError(getString(R.string.register_enter_error_match));
                                mConfirmPasswordError = true;
                            } else {
                                activity_wifi_pwd_confirm_layout.setError(null);
                                mConfirmPasswordError = false;
                            }
                        }
                        break;
                }
            } else if (mTextInputEditText.getId() == R.id.activity_wifi_pwd_confirm_et) {
                // Clearing a field sets its flag without showing an error. Clearing the password
                // does not recheck the confirmation.
                mConfirmPasswordError = true;
            } else {
                mPasswordError = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
