/*
 * The second step of a two-step login: the user types the code sent by email, the server checks
 * it, and the app then stores the account and syncs its robot list. setUpData reads email, msgNo
 * and password from the launching intent. The resend view calls GetEmailCode, which can replace
 * msgNo. When the code box reports a finished entry, onTextFinish sends email, msgNo and code to
 * tfa, stores the returned user and token, then calls QueryRobot, which rebuilds the local device
 * tables and opens ScoutActivity or GuideConDevActivity. Back and the left header both return to
 * LaunchActivity.
 */
package com.evrino.rollereye.UI.Activity.RegisterLogin;

import android.content.DialogInterface;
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
import com.evrino.rollereye.Bean.ServerBean.QuerRobotBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.Controller.CountDownTimerController;
import com.evrino.rollereye.CustomerView.CodeEditText;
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
import com.evrino.rollereye.Utils.StatusNavUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//双重验证登录的邮箱验证码
public class TwoStepEmailCodeActivity extends BaseActivity
        implements CodeEditText.OnTextFinishListener, View.OnClickListener {
    /**
     * Code entry box whose OnTextFinishListener is this activity; every Snackbar on this screen is
     * anchored to it.
     */
    private CodeEditText activity_send_email_code_et;
    /**
     * Resend view: clicking it calls GetEmailCode, and it is the view each
     * CountDownTimerController is built on.
     */
    private TextView activity_send_email_code_tv;
    private TextView activity_send_email_verify;
    private LinearLayout layout_left;

    /**
     * Holds whichever subscription started last, since every onSubscribe overwrites it; onDestroy
     * disposes only that one.
     */
    private Disposable mDisposable;
    private String TAG="TwoStepEmailCodeActivity";

    /**
     * Address that codes are sent to; it is also passed to tfa with the code.
     */
    private String email="";
    private String code="";
    /**
     * Id of the code sending, first taken from the intent and replaced only when a resend
     * succeeds; tfa sends it together with the typed code.
     */
    private String msgNo="";
    /**
     * Comes from the intent and is only written into the default user map after tfa succeeds; no
     * request here sends it.
     */
    private String password="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpData(final Bundle savedInstanceState)
    {
        // The intent extras replace the empty-string defaults set on the fields.
        email=getIntent().getStringExtra("email");
        msgNo=getIntent().getStringExtra("msgNo");
        password=getIntent().getStringExtra("password");
        activity_send_email_verify.setText(getString(R.string.verify)+email);

        // Starts a 60000 ms countdown with 1000 ms ticks on the resend view as soon as the data is
        // set up, before any resend has been asked for.
        new CountDownTimerController( activity_send_email_code_tv,60000,1000).start();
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

        activity_send_email_verify=findViewById(R.id.activity_send_email_verify);
        activity_send_email_code_et=findViewById(R.id.activity_send_email_code_et);
        activity_send_email_code_tv=findViewById(R.id.activity_send_email_code_tv);
        layout_left=findViewById(R.id.layout_left);

        // loadingDialog is not declared here, so it comes from BaseActivity; creating it in
        // initView is what lets the later null checks pass.
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_send_email_code);
    }

    /**
     *
     * 获取Email验证码
     */
    private void GetEmailCode() {
        // The request runs on the io scheduler and its callbacks on the main thread, so the
        // Snackbar and msgNo are touched on the UI thread.
        Global.getInstance().getHttpServices().getServerServiceAPI().sendEmailCode(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<EmailCodeBean>() {
                    @Override
                    public void onError(Throwable e) {
                        Snackbar.make(findViewById(R.id.activity_send_email_code_et),
                                getString(R.string.request_fail_retry), Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(EmailCodeBean bean) {
                        // Only a success code changes msgNo; on any other code the old msgNo stays
                        // and the server's message is shown.
                        if(bean.getCode()==ServerConstent.CODE_SUCCESS) {
                            msgNo=bean.getData().getMsgNo();
                        }
                        else {
                            Snackbar.make(findViewById(R.id.activity_send_email_code_et), bean.getMsg(),
                                    Snackbar.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable=d;
                    }
                });

        // The countdown restarts when the request is sent, not when it answers, so it runs even if
        // the send fails.
        new CountDownTimerController( activity_send_email_code_tv,60000,1000).start();

    }



    @Override
    public void onTextFinish(CharSequence text, int lenght) {
        // Called by CodeEditText when an entry is finished; on the success path the loading dialog
        // stays up until QueryRobot's callbacks dismiss it.
        Log.i(TAG,"lenght:"+lenght);
        if(loadingDialog!=null)
            loadingDialog.show();
        code=text.toString();

        Global.getInstance().getHttpServices().getServerServiceAPI().tfa(email,msgNo,code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LoginBean>() {
                    @Override
                    public void onError(Throwable e) {
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();
                        // A network or parse failure shows the throwable's own message rather than
                        // the generic retry string.
                        Snackbar.make(findViewById(R.id.activity_send_email_code_et),
                                e.getMessage(), Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(LoginBean bean) {

                        if(bean.getCode()==ServerConstent.CODE_SUCCESS) {
                            Log.i(TAG,"tfa code:"+bean.getCode());

                            // These keys form the default user record: username, email, id and
                            // badge come from the server reply, and password from the intent.
                            Map<String, String > map = new HashMap<>();
                            map.put("username", bean.getData().getUsername());
                            map.put("password", password );
                            map.put("email", bean.getData().getEmail());
                            map.put("id", bean.getData().getId());
                            map.put("badge", bean.getData().getBadge());
                            SharedPreferenceData.setDefaultUser( TwoStepEmailCodeActivity.this, map);

                            ((RollerEyeApplication) getApplication()).bindAccount();
                            // The token must be stored before QueryRobot runs, because QueryRobot
                            // reads it back through getToken.
                            Global.getInstance().setToken(TwoStepEmailCodeActivity.this,bean.getData().getToken());
                            CommonUtils.checkScratchNewUser(TwoStepEmailCodeActivity.this,bean.getData().getUsername());
                            QueryRobot();

                        }
                        else {
                            if(loadingDialog!=null)
                                loadingDialog.dismiss();
                            // Clearing the box lets the user type a fresh code, which fires
                            // onTextFinish again with the same msgNo.
                            activity_send_email_code_et.setText("");
                            Snackbar.make(findViewById(R.id.activity_send_email_code_et),
                                    bean.getMsg(), Snackbar.LENGTH_SHORT).show();
                        }


                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable=d;
                    }
                });

    }

    /**
     * 查询账号下的设备并同步到本地
     */
    private void QueryRobot( ) {
        // The token is read from Global instead of being passed in, so it is the one tfa just
        // stored.
        final String token = Global.getInstance().getToken(this);

        Global.getInstance().getHttpServices().getServerServiceAPI().queryRobot(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QuerRobotBean>() {
                    @Override
                    public void onError(Throwable e) {
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();
                        e.printStackTrace();
                        showQueryFailed();
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(QuerRobotBean bean) {
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();
                        if(bean.getCode()==ServerConstent.CODE_SUCCESS) {
                            boolean havedefault=false;
                            List<QuerRobotBean.DataBean> data = bean.getData();
                            //删除旧用户信息
                            new UserHelper(TwoStepEmailCodeActivity.this).deleteUserDevice(Global.getInstance().getUsername());
                            // The server list is taken as the whole device set for this user: each
                            // entry is inserted below after the old rows are deleted.
                            Log.i(TAG,"data.size():"+ data.size());
                            //添加用户列表
                            for (int i=0;i< data.size();i++) {
                                // For each device, the helpers are given sn, uid, user, passwd and
                                // key, the uid is linked to the current username and email, and a
                                // P2PClient with the same fields is added to the P2P service.
                                new P2PClientHelper(TwoStepEmailCodeActivity.this).InsertDevice(data.get(i).getSn(), data.get(i).getUid(),
                                        data.get(i).getUser(), data.get(i).getPasswd(), data.get(i).getKey());
                                new UserHelper(TwoStepEmailCodeActivity.this).InsertUpdataUser(data.get(i).getUid(),
                                        Global.getInstance().getUsername(),Global.getInstance().getEmail());
                                final P2PClient client = new P2PClient(
                                        data.get(i).getSn(),
                                        data.get(i).getUid(),
                                        data.get(i).getUser(),
                                        data.get(i).getPasswd(),
                                        data.get(i).getKey());

                                // The client is added to the running service here, so it exists
                                // before any screen opened below.
                                Global.getInstance().getP2PService().addClient(client);
                                //设置默认设备

                                if (SharedPreferenceData.getDefaultP2PClient(TwoStepEmailCodeActivity.this) == null) {
                                    // With no stored default, the first device's sn becomes the
                                    // default during the loop; the loop never sets havedefault in
                                    // that case.
                                    SharedPreferenceData.setDefaultP2PClient(TwoStepEmailCodeActivity.this,data.get(i).getSn());
                                }
                                else if (SharedPreferenceData.getDefaultP2PClient(TwoStepEmailCodeActivity.this).equals(data.get(i).getSn()))
                                {
                                    // A stored default is kept only if it matches an sn in the new
                                    // list.
                                    havedefault=true;
                                }
                            }
                            // The sync flag is set before navigation, whether or not any device
                            // came back.
                            Global.getInstance().setSynServer(true);
                            Intent intent = new Intent();
                            //打开ScoutActivity
                            if (data.size() > 0) {
                                // Worked case: devices A, B, C with no stored default makes A the
                                // default at index 0, havedefault stays false, and C is stored
                                // here. With B stored, havedefault is true and B stays. With a
                                // stored X that is not listed, C replaces it.
                                if(havedefault==false){
                                    SharedPreferenceData.setDefaultP2PClient(TwoStepEmailCodeActivity.this,
                                            data.get(data.size() - 1).getSn());
                                }
                                intent.setClass(TwoStepEmailCodeActivity.this, ScoutActivity.class);
                            }
                            //打开GuideConDevActivity
                            else {
                                intent.setClass(TwoStepEmailCodeActivity.this, GuideConDevActivity.class);
                            }
                            startActivity(intent);
                            // finishAffinity removes this screen and the activities beneath it in
                            // the task, so Back from the next screen does not return to login.
                            finishAffinity();
                        }
                        else {
                            // The loading dialog was already dismissed at the top of onNext, so
                            // only the failure dialog is needed here.
                            showQueryFailed();
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable=d;
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Disposing on destroy keeps the last pending callback from touching views of a destroyed
        // activity.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always starts LaunchActivity and finishes this screen, instead of popping to the
        // previous screen.
        Intent intent = new Intent();
        intent.setClass(this, LaunchActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // The left header acts the same as Back.
            case R.id.layout_left:
                Intent intent = new Intent();
                intent.setClass(this, LaunchActivity.class);
                startActivity(intent);
                finish();
                break;
            // A resend replaces msgNo only if it succeeds, so a code typed after a failed resend
            // is still checked against the earlier msgNo.
            case R.id.activity_send_email_code_tv:
                GetEmailCode();
                break;
        }
    }


    /**
     * The robot list could not be had: the user is told to retry and goes back to the launch screen.
     */
    private void showQueryFailed() {
        // At this point the token and default user are already stored by onTextFinish, and the OK
        // button still sends the user to LaunchActivity and finishes this screen.
        myCustomerDialog(getString(R.string.request_fail_retry), getString(R.string.OK),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        Intent intent=new Intent();
                        intent.setClass(TwoStepEmailCodeActivity.this, LaunchActivity.class);
                        startActivity(intent);
                        finish();

                    }
                },null,null,0.8f).show();
    }
}
