/*
 * Runs a two-step verification screen backed by TOTP. When data is set up, it fetches a secret key
 * from the server with the stored token and shows it, and tapping the key copies it to the
 * clipboard. Verify sends that key with a six-character code the user types and shows the result
 * in a dialog; success closes the screen. A loading dialog covers each request, and mDisposable
 * keeps the latest subscription so onDestroy can dispose it. Full-screen mode is reapplied on
 * create, resume, any window focus change and when the input loses focus.
 */
package com.evrino.rollereye.UI.Activity.Setting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.evrino.rollereye.Bean.ServerBean.NormalBean;
import com.evrino.rollereye.Bean.ServerBean.TFAkeyBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class TwoSetpAuthActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout layout_left;
    private TextView center_title;
    private TextInputEditText activity_two_step_auth_et;
    private TextView activity_two_step_auth_key;
    private Button activity_two_step_auth_btn;

    /**
     * Set in onSubscribe by each request, so it holds whichever request subscribed last.
     */
    private Disposable mDisposable;

    // 验证码密钥
    private String authKey = null;

    // 验证码
    private String code = "";

    // Log Tag
    private String TAG = "TwoSetpAuthActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_two_setp_auth);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    private void initView() {
        // initData and Verify call show() on this dialog without a null check, so it must already
        // exist when they run.
        loadingDialog = new LoadingDialog(this);

        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        center_title.setText(R.string.Two_Step_Verification);
        center_title.setVisibility(View.VISIBLE);
        activity_two_step_auth_et = findViewById(R.id.activity_two_step_auth_et);
        activity_two_step_auth_key = findViewById(R.id.activity_two_step_auth_key);
        activity_two_step_auth_btn = findViewById(R.id.activity_two_step_auth_btn);
    }

    protected void initEvent() {
        layout_left.setOnClickListener(this);
        activity_two_step_auth_key.setOnClickListener(this);
        activity_two_step_auth_btn.setOnClickListener(this);

        // 软键盘完成按钮
        activity_two_step_auth_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // On the keyboard's done action, clearing focus triggers the focus listener, which
                // reapplies full screen. The keyboard is then hidden through the decor view's
                // window token. Returning true consumes the action, while other actions return
                // false so the system handles them.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activity_two_step_auth_et.clearFocus();
                    // 隐藏系统键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });

        // 失去焦点后
        activity_two_step_auth_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Acts only when focus is lost (b false); gaining focus changes nothing.
                if (!b) {
                    fullScreen();
                }
            }
        });
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        initData();
    }

    private void initData() {
        loadingDialog.show();
        // The request runs on the io scheduler and its result is observed on the main thread, so
        // the callbacks can update views directly.
        Global.getInstance().getHttpServices().getServerServiceAPI().TOTPKey(Global.getInstance().getToken(TwoSetpAuthActivity.this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TFAkeyBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(TFAkeyBean tfAkeyBean) {
                        // The loading dialog is dismissed before the response is checked, so it
                        // closes on failure codes too.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Log.i(TAG, "TOTPKey code: " + tfAkeyBean.getCode());
                        if (tfAkeyBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            // A non-success code leaves authKey null and the key text unchanged. A
                            // null key from a successful response is stored but never displayed.
                            authKey = tfAkeyBean.getData().getSecretKey();
                            if (authKey != null) {
                                activity_two_step_auth_key.setText(tfAkeyBean.getData().getSecretKey());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed fetch is only logged; authKey stays null, so a later Verify
                        // shows a snackbar instead of sending.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Log.i(TAG, String.valueOf(e.getMessage()));
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing window focus, such as when a dialog opens or closes over
        // the screen.
        fullScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.activity_two_step_auth_key:
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies whatever text the key view holds, which is the server key only after a
                // successful fetch.
                ClipData clipData = ClipData.newPlainText("Label", activity_two_step_auth_key.getText().toString());
                clipboardManager.setPrimaryClip(clipData);
                Snackbar.make(activity_two_step_auth_key, getString(R.string.setting_secrecy_2_step_auth_copy_key), Snackbar.LENGTH_SHORT).show();
                break;
            case R.id.activity_two_step_auth_btn:
                // 启动验证码验证
                Verify();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDisposable != null) {
            // Disposing stops results being delivered to this destroyed activity.
            mDisposable.dispose();
        }
    }

    // 关于TOTP的验证码验证
    private void Verify() {
        code = activity_two_step_auth_et.getText().toString();
        // Only the length is checked, not whether the code is digits. Example: "12345" shows a
        // snackbar and sends nothing, while "123456" goes on to the key check.
        if (code.length() != 6) {
            Snackbar.make(activity_two_step_auth_btn, getString(R.string.setting_secrecy_2_step_auth_code_increet), Snackbar.LENGTH_SHORT).show();
            return;
        }

        if (authKey != null) {
            loadingDialog.show();
            // Sends the token, the fetched secret key and the typed code; the server decides
            // whether the code is valid.
            Global.getInstance().getHttpServices().getServerServiceAPI().verifyTOTP(Global.getInstance().getToken(TwoSetpAuthActivity.this), authKey, code)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<NormalBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            mDisposable = d;
                        }

                        @Override
                        public void onNext(NormalBean normalBean) {
                            // The message is logged as JSON before the dialog is dismissed and the
                            // code is checked.
                            Log.i(TAG, new Gson().toJson(normalBean.getMsg()));
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            // On success, the dialog's OK button closes the screen. On failure,
                            // the dialog only dismisses, so the user stays here to try another
                            // code.
                            if (normalBean.getCode() == ServerConstent.CODE_SUCCESS) {
                                myCustomerDialog(getString(R.string.Verification_successful),
                                        getString(R.string.OK),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                finish();
                                            }
                                        },
                                        null, null).show();
                            } else {
                                myCustomerDialog(getString(R.string.Verification_fail),
                                        getString(R.string.OK),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        },
                                        null, null).show();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A network error only closes the loading dialog and logs; no message
                            // is shown to the user.
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            Log.i(TAG, String.valueOf(e.getMessage()));
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } else {
            // Reached when the key was never loaded, so no verification request is made.
            Snackbar.make(activity_two_step_auth_btn, getString(R.string.setting_subscription_video_cloud_purchase_fail), Snackbar.LENGTH_SHORT).show();
        }

    }
}
