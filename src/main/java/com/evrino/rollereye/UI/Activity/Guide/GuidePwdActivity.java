/*
 * Lets the user set a new Wi-Fi password on the device and then routes them on to the next screen.
 * Two text watchers keep one error flag per field, and the Next button only sends the password
 * once both flags are clear. The password goes out over the shared socket service as a DEVICE_WIFI
 * command. The reply comes back through EventBus as message id 1008, while a one-second interval
 * timer gives up after about twelve seconds. When the reply reports success, the user either gets
 * a choice dialog or goes straight to ScoutActivity, depending on the isFirst extra.
 */
package com.evrino.rollereye.UI.Activity.Guide;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.rollereye.UI.Activity.Setting.WiFiConfigActivity;
import com.evrino.rollereye.Utils.JCType;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class GuidePwdActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "GuidePwdActivity";

    private LinearLayout layout_left;
    private TextView center_title;
    /**
     * Both flags start true, so Next is refused until the user has typed into both fields and each
     * has passed validation; the text watchers and EmptyTextListener are the only writers.
     */
    private boolean mConfirmPasswordError = true;
    private boolean mPasswordError = true;
    private TextInputEditText activity_guide_pwd_pwd_et;
    private TextInputEditText activity_guide_pwd_confirm_et;
    private TextInputLayout activity_guide_pwd_pwd_layout;
    private TextInputLayout activity_guide_pwd_confirm_layout;
    private Button activity_guide_pwd_next_btn;
    /**
     * Holds the timeout subscription from changePwd. It is disposed when a reply arrives, on
     * timeout, before a new send and in onDestroy, so at most one timer is live.
     */
    private Disposable myDisposable;
    private LoadingDialog alertDialog;
    private boolean isWaitChangePWD = false;
    /**
     * Assigned only in checkGPS and read in onActivityResult, so the 4884 result path relies on
     * checkGPS having run first.
     */
    private LocationManager lm;
    /**
     * Read from the launching intent, defaulting to true when the extra is absent. It decides
     * whether a successful change shows the choice dialog or jumps to ScoutActivity.
     */
    private boolean isFirst = true;
    private TextView activity_guide_pwd_warnning;
    private TextView activity_guide_pwd_warnning_2;
    /**
     * Kept so a previous choice dialog can be dismissed before a new one is built and on destroy,
     * avoiding a window leaked from a finished activity.
     */
    private CustomDialog greenDialog;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_guide_pwd);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen mode is applied here, again on resume and again whenever the window regains
        // focus.
        fullScreen();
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
        // Stops a pending timeout so its onNext cannot dismiss dialogs or show a Snackbar after
        // the activity is gone.
        if (myDisposable != null) {
            myDisposable.dispose();
        }
        // Pairs with the registration in setUpData so the destroyed activity no longer receives
        // socket messages.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if(greenDialog != null){
            greenDialog.dismiss();
        }
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        isFirst = getIntent().getBooleanExtra("isFirst",true);
        center_title.setText(R.string.init_wifi_password);
        center_title.setVisibility(View.VISIBLE);
        // The guard matters because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        SpannableString spanString = new SpannableString(activity_guide_pwd_warnning.getText().toString());
        SpannableString spanString_2 = new SpannableString(activity_guide_pwd_warnning_2.getText().toString());
        Drawable dr = getDrawable(R.drawable.ic_img_warnning);
        // The icon is scaled to 80% of the text line height, cast down to int; with a 50 px line
        // height it becomes a 40 px square.
        dr.setBounds(0, 0, (int) (activity_guide_pwd_warnning.getLineHeight() * 0.8), (int) (activity_guide_pwd_warnning.getLineHeight()*0.8));
        ImageSpan span = new ImageSpan(dr, ImageSpan.ALIGN_BASELINE);
        // The image span covers the first three characters of the warning text, so the icon is
        // drawn in place of those characters rather than inserted before them.
        spanString.setSpan(span, 0, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        activity_guide_pwd_warnning.setText(spanString);
        spanString_2.setSpan(span, 0, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        activity_guide_pwd_warnning_2.setText(spanString_2);
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        activity_guide_pwd_next_btn.setOnClickListener(this);
        // Editor actions show the empty-field error; the text watchers below set the flag.
        activity_guide_pwd_pwd_et.setOnEditorActionListener(new EmptyTextListener(activity_guide_pwd_pwd_et));
        activity_guide_pwd_confirm_et.setOnEditorActionListener(new EmptyTextListener(activity_guide_pwd_confirm_et));
        activity_guide_pwd_pwd_et.addTextChangedListener(new InputValidator(activity_guide_pwd_pwd_et));
        activity_guide_pwd_confirm_et.addTextChangedListener(new InputValidator(activity_guide_pwd_confirm_et));
    }

    private void initView() {
        alertDialog = new LoadingDialog(GuidePwdActivity.this);
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        activity_guide_pwd_pwd_et = findViewById(R.id.activity_guide_pwd_pwd_et);
        activity_guide_pwd_confirm_et = findViewById(R.id.activity_guide_pwd_confirm_et);
        activity_guide_pwd_pwd_layout = findViewById(R.id.activity_guide_pwd_pwd_layout);
        activity_guide_pwd_confirm_layout = findViewById(R.id.activity_guide_pwd_confirm_layout);
        activity_guide_pwd_next_btn = findViewById(R.id.activity_guide_pwd_next_btn);
        activity_guide_pwd_warnning = findViewById(R.id.activity_guide_pwd_warnning);
        activity_guide_pwd_warnning_2 = findViewById(R.id.activity_guide_pwd_warnning_2);
    }

    //接受消息处理消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage msg) {
        // Only socket messages are handled, and within those only id 1008; every other id is
        // ignored. A body that is not valid JSON or lacks id, body or status is logged and
        // dropped.
        if (msg.getType() == IoMessage.SOCKET_TYPE) {
            String message=msg.getBody();
            Log.i(TAG, message);
            try {
                JSONObject json = new JSONObject(message);
                int id = json.getInt("id");
                // 1008: reply to the Wi-Fi password change
                if (id == 1008) {
                    // The timer is cancelled before anything else so the timeout branch cannot
                    // also fire a failure message after a real reply.
                    if (myDisposable != null) {
                        myDisposable.dispose();
                    }
                    JSONObject body = json.getJSONObject("body");
                    int status = body.getInt("status");
                    alertDialog.dismiss();
                    // A status of 0 counts as success; any other value leaves the user on this
                    // screen with a retry hint.
                    if (status == 0) {
                        if(isFirst){
                            showChoise();
                        }else{
                            Intent intent = new Intent();
                            intent.setClass(GuidePwdActivity.this, ScoutActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }else{
                        Snackbar.make(findViewById(R.id.activity_guide_pwd_next_btn), getString(R.string.request_fail_retry), Snackbar.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.activity_guide_pwd_next_btn:
                if (checkAvailable()) {
                    changePwd();
                }
                break;
        }
    }

    private void changePwd() {
        // Repeated taps cancel the earlier timer, so each send gets its own fresh timeout window.
        if (myDisposable != null) {
            myDisposable.dispose();
        }
        alertDialog.show();
        RollerEyeApi.Command command = RollerEyeApi.Command.DEVICE_WIFI;
        JSONObject body = new JSONObject();
        try {
            // Only the first field's text is sent; by this point checkAvailable has confirmed it
            // matches the confirmation field. A JSONException here is only printed, and the
            // command is still sent.
            body.put("passwd",activity_guide_pwd_pwd_et.getText().toString());
            body.put("ssid","");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String instance = command.to_JSONstring(body);
        // The send is fire-and-forget; the outcome arrives later through Event, not as a return
        // value.
        Global.getInstance().getSocketServices().send(instance);
        // interval emits 0, 1, 2 … once per second, starting one second after subscribing. The
        // check value > 10 first passes on 11, so the failure Snackbar appears about 12 seconds
        // after sending if no 1008 reply has come.
        Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The disposable is stored at subscription time so Event, onDestroy and a
                        // later changePwd can all cancel this timer.
                        myDisposable = d;
                    }

                    @Override
                    public void onNext(Long value) {
                        if(value > 10){
                            myDisposable.dispose();
                            alertDialog.dismiss();
                            Snackbar.make(findViewById(R.id.activity_guide_pwd_next_btn), getString(R.string.request_fail_retry), Snackbar.LENGTH_SHORT).show();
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

    private boolean checkAvailable() {
        // Either flag being set blocks the send and shows a generic fill-in-all-fields message,
        // whatever the actual field error is.
        if (mPasswordError || mConfirmPasswordError) {
            Snackbar.make(findViewById(R.id.activity_guide_pwd_next_btn), getString(R.string.please_enter_all_fields), Snackbar.LENGTH_SHORT).show();
        }
        if (mPasswordError || mConfirmPasswordError) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs on every edit of its field and keeps the two error flags and the layout error texts
     * current. One instance is attached per field, and the field's id decides which branch runs.
     */
    private class InputValidator implements TextWatcher {

        private TextInputEditText mTextInputEditText;

        private InputValidator(TextInputEditText textInputEditText) {
            mTextInputEditText = textInputEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // Empty text sets the flag of the emptied field. The empty error message is shown only
            // by EmptyTextListener on Done or Next.
            if (sequence.length() == 0) {
                if (mTextInputEditText.getId() == R.id.activity_guide_pwd_pwd_et) {
                    mPasswordError = true;
                } else {
                    mConfirmPasswordError = true;
                }
            }
            if (sequence.length() != 0) {
                switch (mTextInputEditText.getId()) {
                    case R.id.activity_guide_pwd_pwd_et:
                        // Checks run in order: first the Wi-Fi password format, then whether the
                        // text equals a default password. Only text that passes the format check
                        // and is not a default clears mPasswordError.
                        if(!JCType.MatchWiFiPwd(sequence.toString())){
                            activity_guide_pwd_pwd_layout.setError(getString(R.string.init_wifi_enter_error_pwd));
                            mPasswordError = true;
                        }else if(JCType.MatchDefaultPwd(sequence.toString())){
                            activity_guide_pwd_pwd_layout.setError(getString(R.string.init_wifi_enter_defalut_pwd));
                            mPasswordError = true;
                        } else {
                            activity_guide_pwd_pwd_layout.setError(null);
                            mPasswordError = false;
                        }
                        // Editing the password also re-checks the confirmation once that field has
                        // text. Typing the confirmation first and then changing the password still
                        // updates the mismatch error.
                        if(!activity_guide_pwd_confirm_et.getText().toString().equals("")){
                            if(!activity_guide_pwd_pwd_et.getText().toString().equals(activity_guide_pwd_confirm_et.getText().toString())) {
                                activity_guide_pwd_confirm_layout.setError(getString(R.string.register_enter_error_match));
                                mConfirmPasswordError = true;
                            } else {
                                activity_guide_pwd_confirm_layout.setError(null);
                                mConfirmPasswordError = false;
                            }
                        }
                        break;
                    case R.id.activity_guide_pwd_confirm_et:
                        // The confirmation is valid only when it exactly equals the password text;
                        // whether the password itself passes the format rules is tracked
                        // separately by mPasswordError.
                        if(!activity_guide_pwd_pwd_et.getText().toString().equals(activity_guide_pwd_confirm_et.getText().toString())) {
                            activity_guide_pwd_confirm_layout.setError(getString(R.string.register_enter_error_match));
                            mConfirmPasswordError = true;
                        } else {
                            activity_guide_pwd_confirm_layout.setError(null);
                            mConfirmPasswordError = false;
                        }
                        break;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Runs on the keyboard's Done or Next action and shows the empty-field error that the text
     * watcher leaves out.
     */
    private class EmptyTextListener implements TextView.OnEditorActionListener {
        private TextInputEditText mTextInputEditText;

        public EmptyTextListener(TextInputEditText textInputEditText) {
            mTextInputEditText = textInputEditText;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Other IME actions, and fields that are not empty, pass through unchanged.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                if (mTextInputEditText.getText().toString().equals("")) {
                    switch (mTextInputEditText.getId()) {
                        case R.id.activity_guide_pwd_confirm_et:
                            activity_guide_pwd_confirm_layout.setError(getString(R.string.Oops_empty));
                            mConfirmPasswordError = true;
                            break;
                        case R.id.activity_guide_pwd_pwd_et:
                            activity_guide_pwd_pwd_layout.setError(getString(R.string.Oops_empty));
                            mPasswordError = true;
                            break;
                    }
                }
            }
            // Returning false leaves the action unconsumed, so the keyboard's default Done or Next
            // behaviour still happens.
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4884 is the request code used by checkGPS when it opens the location settings screen. On
        // return, GPS is checked again; if it is still off, the user is told and sent to
        // ScoutActivity.
        if (requestCode == 4884) {
            if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                Intent intent = new Intent();
                intent.setClass(this, WiFiConfigActivity.class);
                startActivity(intent);
                finish();
            }else{
                myCustomerDialog(getString(R.string.setting_close_gps), getString(R.string.OK),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(GuidePwdActivity.this, ScoutActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, null, null).show();
            }
        }
    }

    /**
     * Asks for coarse and fine location together; RxPermissions emits true only when every
     * requested permission is granted. If one is denied, the user is told and sent to
     * ScoutActivity.
     */
    private void initPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.setLogging(true);
        rxPermissions.request(android.Manifest.permission.ACCESS_COARSE_LOCATION,android.Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if(aBoolean) {
                            // From API 25 (N_MR1) on, a granted permission also requires the GPS
                            // provider to be on. Older versions go straight to Wi-Fi
                            // configuration.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                checkGPS();
                            }else{
                                Intent intent = new Intent();
                                intent.setClass(GuidePwdActivity.this, WiFiConfigActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }else{
                            myCustomerDialog(getString(R.string.setting_close_location), getString(R.string.OK),  new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.setClass(GuidePwdActivity.this, ScoutActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, null, null).show();
                        }
                    }
                });
    }

    private void checkGPS(){
        // Refreshes the lm field so that onActivityResult can query the same manager after the
        // settings screen returns.
        lm = (LocationManager) getSystemService(this.LOCATION_SERVICE);
        boolean ok = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (ok) {
            Intent intent = new Intent();
            intent.setClass(this, WiFiConfigActivity.class);
            startActivity(intent);
            finish();
        } else {
            myCustomerDialog(getString(R.string.setting_open_gps), getString(R.string.OK),  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // This screen is started for a result so that onActivityResult re-checks GPS
                    // once the user comes back.
                    startActivityForResult(intent, 4884);
                }
            }, null, null).show();
        }
    }

    /**
     * Offered after a successful change on a first run. Yes leads to WiFiConfigActivity, No to
     * ScoutActivity, and both buttons finish this activity.
     */
    private void showChoise(){
        if(greenDialog != null){
            greenDialog.dismiss();
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        View view = View.inflate(this, R.layout.customer_dialog_content_img, null);
        builder.setTitle(getString(R.string.guide_config_p2p));
        ((TextView)view.findViewById(R.id.custom_dialog_content_img_tv)).setText(getString(R.string.guide_pwd_connect_to_remote_wifi));
        builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(GuidePwdActivity.this, WiFiConfigActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(GuidePwdActivity.this, ScoutActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setScale(0.5f);
        builder.setContentView(view);
        greenDialog = builder.createGreenButton();
        greenDialog.show();
    }
}
