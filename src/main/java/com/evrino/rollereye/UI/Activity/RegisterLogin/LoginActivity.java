/*
 * Signs a user in with an email or username and a password, then prepares the account's devices
 * before opening the main screen. Per-field InputValidator and EmptyTextListener instances keep
 * the mEmailError and mPasswordError flags current, and checkAvailable lets Login run only when
 * both are clear. Depending on the server's reply, Login either hands off to a two-step email-code
 * screen or stores the user and token and chains into QueryRobot. QueryRobot mirrors the server's
 * device list into local storage and the P2P service, picks a default device, and opens the next
 * screen. Both requests store their subscription in myDisposable, which onDestroy cancels.
 */
package com.evrino.rollereye.UI.Activity.RegisterLogin;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evrino.rollereye.Bean.ServerBean.LoginBean;
import com.evrino.rollereye.Bean.ServerBean.QuerRobotBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.DataBase.P2PClientHelper;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.DataBase.UserHelper;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.R;
import com.evrino.rollereye.RollerEyeApplication;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.UI.Activity.Guide.GuideConDevActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.rollereye.Utils.CommonUtils;
import com.evrino.rollereye.Utils.JCType;
import com.evrino.rollereye.Utils.StatusNavUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    public String tag = "LoginActivity";
    /**
     * Both flags start true, so login is refused until each field has passed validation at least
     * once.
     */
    private boolean mEmailError = true;
    private boolean mPasswordError = true;

    private TextInputLayout activity_login_pwd_layout;
    private TextInputEditText activity_login_pwd_et;
    private TextInputLayout activity_login_email_layout;
    private TextInputEditText activity_login_email_et;
    private AppCompatButton activity_login_login_btn, activity_login_forget_btn;
    private Disposable myDisposable;
    private LoadingDialog alertDialog;
    private LinearLayout layout_left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        // Cancels whichever request last stored its Disposable here, either Login or QueryRobot.
        if (myDisposable != null && !myDisposable.isDisposed()) {
            myDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void setUpView() {
        StatusNavUtils.setNavigationBarColor(this, Color.TRANSPARENT);
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        // setText fires the already attached email watcher, so a valid stored address clears
        // mEmailError. The password is never prefilled, so mPasswordError stays true until the
        // user types one.
        if (Global.getInstance().getEmail() != null) {
            activity_login_email_et.setText(Global.getInstance().getEmail());
        }
    }

    private void initView() {
        alertDialog = new LoadingDialog(this);
        activity_login_pwd_layout = findViewById(R.id.activity_login_pwd_layout);
        activity_login_pwd_et = findViewById(R.id.activity_login_pwd_et);
        activity_login_email_layout = findViewById(R.id.activity_login_email_layout);
        activity_login_email_et = findViewById(R.id.activity_login_email_et);
        activity_login_login_btn = findViewById(R.id.activity_login_login_btn);
        activity_login_forget_btn = findViewById(R.id.activity_login_forget_btn);
        layout_left = findViewById(R.id.layout_left);
    }


    private void initEvent() {
        activity_login_email_et.addTextChangedListener(new InputValidator(activity_login_email_et));
        activity_login_pwd_et.addTextChangedListener(new InputValidator(activity_login_pwd_et));
        activity_login_email_et.setOnEditorActionListener(new EmptyTextListener(activity_login_email_et));
        activity_login_pwd_et.setOnEditorActionListener(new EmptyTextListener(activity_login_pwd_et));
        activity_login_login_btn.setOnClickListener(this);
        layout_left.setOnClickListener(this);
        activity_login_forget_btn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_login_btn:
                // Both values are read before the check so that the same strings reach Login; the
                // password string is also what is later saved or forwarded.
                String email = activity_login_email_et.getText().toString();
                String password = activity_login_pwd_et.getText().toString();
                if (checkAvailable()) {
                    Login(email, password);
                }
                break;
            case R.id.layout_left:
                finish();
                break;
            case R.id.activity_login_forget_btn:
                // This screen is not finished, so backing out of the reset screen returns here
                // with the typed fields still in place.
                Intent intent = new Intent();
                intent.setClass(this, ForgotPasswordActivity.class);
                startActivity(intent);
                break;
        }
    }


    private void Login(String email, String password) {
        alertDialog.show();
        // The request runs on the io scheduler and its callbacks run on the main thread. In the
        // token branch the loading dialog stays up through the follow-up QueryRobot call and is
        // dismissed there.
        Global.getInstance().getHttpServices().getServerServiceAPI().login(email, password).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<LoginBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        myDisposable = d;
                    }

                    @Override
                    public void onNext(LoginBean loginBean) {
                        if (loginBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            // The response carries the session token, so only the status is logged
                            Log.i(tag, "login code:" + loginBean.getCode());
                            // A msgNo together with an email means a second step is required. The
                            // email, msgNo and typed password go to TwoStepEmailCodeActivity, and
                            // finishAffinity clears the task, so the back button cannot return to
                            // login.
                            if (loginBean.getData().getMsgNo() != null && loginBean.getData().getEmail() != null) {
                                alertDialog.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(LoginActivity.this, TwoStepEmailCodeActivity.class);
                                intent.putExtra("email", loginBean.getData().getEmail());
                                intent.putExtra("msgNo", loginBean.getData().getMsgNo());
                                intent.putExtra("password", password);
                                startActivity(intent);
                                finishAffinity();
                            } else if (loginBean.getData().getId() != null && loginBean.getData().getToken() != null) {
                                // Full sign-in: the user details and the password are saved as the
                                // default user, and then the token is stored in Global. That order
                                // matters, because QueryRobot reads the token back from Global.
                                Map<String, String> map = new HashMap<>();
                                map.put("username", loginBean.getData().getUsername());
                                map.put("password", password);
                                map.put("email", loginBean.getData().getEmail());
                                map.put("id", loginBean.getData().getId());
                                map.put("badge", loginBean.getData().getBadge());
                                SharedPreferenceData.setDefaultUser(LoginActivity.this, map);
                                ((RollerEyeApplication) getApplication()).bindAccount();
                                Global.getInstance().setToken(LoginActivity.this, loginBean.getData().getToken());
                                CommonUtils.checkScratchNewUser(LoginActivity.this, loginBean.getData().getUsername());
                                QueryRobot();
                            }
                        } else {
                            // Refusal from the server: the dialog is closed and the server's own
                            // message is shown.
                            alertDialog.dismiss();
                            Snackbar.make(findViewById(R.id.activity_login_email_et), loginBean.getMsg(), Snackbar.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        alertDialog.dismiss();
                        e.printStackTrace();
                        Snackbar.make(findViewById(R.id.activity_login_email_et), getString(R.string.server_request_fail), Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }


    private void QueryRobot() {
        // Reads the token that Login stored just before calling this method.
        String token = Global.getInstance().getToken(this);
        Global.getInstance().getHttpServices().getServerServiceAPI().queryRobot(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QuerRobotBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        myDisposable = d;
                    }

                    @Override
                    public void onNext(QuerRobotBean querRobotBean) {
                        // Dismissed first, so every outcome below, including a non-success code,
                        // leaves the dialog closed.
                        alertDialog.dismiss();
                        if (querRobotBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            List<QuerRobotBean.DataBean> data = querRobotBean.getData();
                            UserHelper userHelper = new UserHelper(LoginActivity.this);
                            // Removes this username's local device records before the loop inserts
                            // one record for each device in the server's list.
                            userHelper.deleteUserDevice(Global.getInstance().getUsername());
                            Log.i(tag, "data.size():" + data.size());
                            boolean exit = false;
                            // For each device, the loop stores its credentials locally, links its
                            // uid to the current username and email, and registers a P2PClient
                            // with the P2P service.
                            for (int i = 0; i < data.size(); i++) {
                                //将获取的设备插入本地数据库
                                P2PClientHelper p2PClientHelper = new P2PClientHelper(LoginActivity.this);
                                p2PClientHelper.InsertDevice(data.get(i).getSn(), data.get(i).getUid(), data.get(i).getUser(), data.get(i).getPasswd(), data.get(i).getKey());
                                //向本地数据库添加账号与设备的对应信息
                                new UserHelper(LoginActivity.this).InsertUpdataUser(data.get(i).getUid(), Global.getInstance().getUsername(), Global.getInstance().getEmail());
                                //添加P2PClient对象
                                P2PClient p2PClient = new P2PClient(data.get(i).getSn(), data.get(i).getUid(), data.get(i).getUser(), data.get(i).getPasswd(), data.get(i).getKey());
                                Global.getInstance().getP2PService().addClient(p2PClient);
                                // A device becomes the default only when none is stored, and exit
                                // becomes true only when a later pass finds the stored default
                                // among the returned serials. With serials A, B, C and nothing
                                // stored, A is stored on the first pass, B and C don't match it,
                                // exit stays false, and the step after the loop replaces A with C.
                                // With B already stored, the second pass sets exit, and B is kept.
                                if (SharedPreferenceData.getDefaultP2PClient(LoginActivity.this) == null) {
                                    SharedPreferenceData.setDefaultP2PClient(LoginActivity.this, data.get(i).getSn());
                                } else if (SharedPreferenceData.getDefaultP2PClient(LoginActivity.this).equals(data.get(i).getSn())) {
                                    exit = true;
                                }
                            }
                            // Sets Global's sync flag once every returned device has been
                            // processed.
                            Global.getInstance().setSynServer(true);
                            Intent intent = new Intent();
                            // A non-empty list opens ScoutActivity and an empty one opens
                            // GuideConDevActivity. Either way finishAffinity removes the login
                            // screens beneath.
                            if (data.size() > 0) {
                                if (exit == false) {
                                    SharedPreferenceData.setDefaultP2PClient(LoginActivity.this, data.get(data.size() - 1).getSn());
                                }
                                intent.setClass(LoginActivity.this, ScoutActivity.class);
                            } else {
                                intent.setClass(LoginActivity.this, GuideConDevActivity.class);
                            }
                            startActivity(intent);
                            finishAffinity();
                        } else {
                            // A non-success code leaves the user on this screen with the server's
                            // message, even though Login has already saved the user and the token.
                            Snackbar.make(findViewById(R.id.activity_login_email_et), querRobotBean.getMsg(), Snackbar.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        alertDialog.dismiss();
                        e.printStackTrace();
                        Snackbar.make(findViewById(R.id.activity_login_email_et), getString(R.string.server_request_fail), Snackbar.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Shows the generic message if either flag is set, and allows login only when both are clear.
     */
    private boolean checkAvailable() {
        if (this.mEmailError || this.mPasswordError) {
            Snackbar.make(findViewById(R.id.activity_login_email_et), getString(R.string.please_enter_all_fields), Snackbar.LENGTH_SHORT).show();
        }
        return !this.mEmailError && !this.mPasswordError;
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
         * Non-empty text is checked against the email-or-username rule or the password rule,
         * depending on which field fired. Empty text sets that field's flag without showing error
         * text, so clearing a field blocks login until it is filled again.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() != 0)
                switch (mTextInputEditText.getId()) {
                    case R.id.activity_login_email_et:
                        if (JCType.MatchEmail(s.toString()) || JCType.MatchUsername(s.toString())) {
                            activity_login_email_layout.setError(null);
                            mEmailError = false;
                        } else {
                            activity_login_email_layout.setError(getString(R.string.login_enter_error_email));
                            mEmailError = true;
                        }
                        break;
                    case R.id.activity_login_pwd_et:
                        if (JCType.MatchPwd(s.toString())) {
                            activity_login_pwd_layout.setError(null);
                            mPasswordError = false;
                        } else {
                            activity_login_pwd_layout.setError(getString(R.string.login_enter_error_password));
                            mPasswordError = true;
                        }
                        break;
                }
            else if (mTextInputEditText.getId() == R.id.activity_login_email_et)
                mEmailError = true;
            else
                mPasswordError = true;
        }
    }

    private class EmptyTextListener implements TextView.OnEditorActionListener {
        private TextInputEditText mTextInputEditText;

        public EmptyTextListener(TextInputEditText editText) {
            mTextInputEditText = editText;
        }

        @Override
        public boolean onEditorAction(TextView textView, int keyCode, KeyEvent keyEvent) {
            // The second argument carries the IME action id. On next or done, an empty field gets
            // the empty-field error text and its flag set, while non-empty text is left to
            // InputValidator.
            if (keyCode == EditorInfo.IME_ACTION_NEXT || keyCode == EditorInfo.IME_ACTION_DONE) {
                if (mTextInputEditText.getText().toString().equals("")) {
                    switch (mTextInputEditText.getId()) {
                        case R.id.activity_login_email_et:
                            activity_login_email_layout.setError(getString(R.string.Oops_empty));
                            mEmailError = true;
                            break;
                        case R.id.activity_login_pwd_et:
                            activity_login_pwd_layout.setError(getString(R.string.Oops_empty));
                            mPasswordError = true;
                            break;
                    }
                }
            }
            // Returning false leaves the action unconsumed, so focus still moves on next and the
            // keyboard still reacts to done.
            return false;
        }
    }
}
