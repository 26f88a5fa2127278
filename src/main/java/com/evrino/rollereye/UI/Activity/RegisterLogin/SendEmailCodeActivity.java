/*
 * Second step of sign-up: asks the server to email a verification code to the address passed from
 * RegisterActivity, then completes registration when the user finishes typing that code. setUpData
 * reads email, username and password from the intent and calls GetEmailCode, whose success stores
 * the msgNo that emailRegister later sends with the typed code. A successful registration saves
 * the account locally, binds the account and token, and moves on to GuideConDevActivity. Every
 * subscription joins one CompositeDisposable that onDestroy disposes.
 */
package com.evrino.rollereye.UI.Activity.RegisterLogin;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.evrino.rollereye.Bean.ServerBean.EmailCodeBean;
import com.evrino.rollereye.Bean.ServerBean.LoginBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.Controller.CountDownTimerController;
import com.evrino.rollereye.CustomerView.CodeEditText;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.RollerEyeApplication;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.UI.Activity.Guide.GuideConDevActivity;
import com.evrino.rollereye.Utils.CommonUtils;
import com.evrino.rollereye.Utils.StatusNavUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class SendEmailCodeActivity extends BaseActivity implements CodeEditText.OnTextFinishListener, View.OnClickListener {

    private CodeEditText activity_send_email_code_et;
    private String TAG = "SendEmailCodeActivity";
    private TextView activity_send_email_verify,activity_send_email_code_tv;
    private Disposable mDisposable;
    /**
     * Collects every request subscription, including repeated resend calls, so all can be
     * cancelled together when the activity is destroyed.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * The three account values are replaced from the intent in setUpData.
     */
    private String email = "",code="",password="",username = "";
    /**
     * Stays empty until a send-code request succeeds; a code entered before then is submitted with
     * the empty value.
     */
    private String msgNo = "";
    private LinearLayout layout_left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Disposing before the superclass call stops pending callbacks from updating views of a
        // destroyed screen.
        mDisposables.dispose();
        super.onDestroy();
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_send_email_code);
    }

    @Override
    protected void setUpView() {
        StatusNavUtils.setNavigationBarColor(this,Color.TRANSPARENT);
        initView();
        initEvent();
    }

    private void initEvent() {
        activity_send_email_code_et.setOnTextFinishListener(this);
        activity_send_email_code_tv.setOnClickListener(this);
        layout_left.setOnClickListener(this);
    }

    private void initView() {
        activity_send_email_verify = findViewById(R.id.activity_send_email_verify);
        activity_send_email_code_et = findViewById(R.id.activity_send_email_code_et);
        activity_send_email_code_tv = findViewById(R.id.activity_send_email_code_tv);
        layout_left = findViewById(R.id.layout_left);
        // loadingDialog belongs to the superclass; it is created here and shown while a typed code
        // is being checked.
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        // These keys must match the extras RegisterActivity puts on its intent.
        email = getIntent().getStringExtra("email");
        password = getIntent().getStringExtra("password");
        username = getIntent().getStringExtra("username");
		// This line needs initView to have run already, since it writes into the label looked up
		// there.
		activity_send_email_verify.setText(getString(R.string.verify) + email);
        // The first code is requested as soon as the screen has its data; the resend view calls
        // the same method.
        GetEmailCode();
    }

    //获取email验证码
    private void GetEmailCode() {
        // Requests a code for the stored email on an io thread and handles the reply on the main
        // thread. On success only msgNo is kept; the code itself reaches the user by email.
        Global.getInstance().getHttpServices()
                .getServerServiceAPI().sendEmailCode(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<EmailCodeBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                        mDisposables.add(d);
                    }

                    @Override
                    public void onNext(EmailCodeBean mVerifyCodeBean) {
                        if(mVerifyCodeBean.getCode() == ServerConstent.CODE_SUCCESS){
                            msgNo = mVerifyCodeBean.getData().getMsgNo();
                        }else {
                            Snackbar.make(findViewById(R.id.activity_send_email_code_et),mVerifyCodeBean.getMsg(), Snackbar.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport failures show a generic retry message and leave msgNo at its
                        // previous value.
                        Snackbar.make(findViewById(R.id.activity_send_email_code_et),getString(R.string.request_fail_retry), Snackbar.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onComplete() {

                    }
                });
        //倒计时器
        CountDownTimerController countDownTimerController = new CountDownTimerController(activity_send_email_code_tv,1000*60,1000);
        // The timer is given the resend view with a 60,000 ms total and a 1,000 ms step, and
        // starts on every call whatever the request's outcome.
        countDownTimerController.start();
    }


    @Override
    public void onTextFinish(CharSequence text, int lenght) {
        Log.i(TAG," lenght:" + lenght);
        if (loadingDialog!=null)
            loadingDialog.show();

        // The typed code is sent with the msgNo from the last successful send-code reply and the
        // account values from the intent.
        code = text.toString();
        Global.getInstance().getHttpServices()
                .getServerServiceAPI().emailRegister(email,username,password,msgNo,code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LoginBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                        mDisposables.add(d);
                    }

                    @Override
                    public void onNext(LoginBean loginBean) {
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();

                        // On success the default user is saved first, then the account and token
                        // bindings run, and only after that does navigation happen.
                        if(loginBean.getCode() == ServerConstent.CODE_SUCCESS){
                            Log.i(TAG, "code:" + loginBean.getCode() + " msg:" + loginBean.getMsg());
                            Map<String,String> userInfo = new HashMap<>();
                            userInfo.put("username",username);
                            userInfo.put("password",password);
                            userInfo.put("email",email);
                            // id and badge come from the server reply; the other three values come
                            // from the intent.
                            userInfo.put("id",loginBean.getData().getId());
                            userInfo.put("badge",loginBean.getData().getBadge());
                            SharedPreferenceData.setDefaultUser(SendEmailCodeActivity.this,userInfo);
                            //绑定服务器账号
                            ((RollerEyeApplication)getApplication()).bindAccount();
                            //绑定token
                            Global.getInstance().setToken(SendEmailCodeActivity.this,loginBean.getData().getToken());
                            CommonUtils.checkScratchNewUser(SendEmailCodeActivity.this,loginBean.getData().getUsername());
                            //跳转
                            Intent intent = new Intent();
                            intent.setClass(SendEmailCodeActivity.this, GuideConDevActivity.class);
                            startActivity(intent);
                            // finishAffinity closes this activity and the ones below it in the
                            // current task that share its affinity.
                            finishAffinity();
                        }else {
                            // A rejected code is cleared so a new one can be typed, and the
                            // server's message explains the rejection.
                            activity_send_email_code_et.setText("");
                            Snackbar.make(findViewById(R.id.activity_send_email_code_et),loginBean.getMsg(), Snackbar.LENGTH_SHORT).show();

                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();

                        // Unlike the send-code path, failures here show the exception's own
                        // message.
                        Snackbar.make(findViewById(R.id.activity_send_email_code_et),e.getMessage(), Snackbar.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Tapping the code text view requests a new code and starts the countdown again.
            case R.id.activity_send_email_code_tv:
                GetEmailCode();
                break;
            case R.id.layout_left:
                finish();
                break;

        }
    }
}
