/*
 * Shows the signed-in account and offers logout and a link to AccoutPwdActivity. In P2P connect
 * mode the details come from a server query made with the stored token; otherwise they are rebuilt
 * from the default-user map in SharedPreferenceData. Both paths end in bindData2View, which fills
 * the three labels and writes the fetched fields back to that map. Logout tears down the account,
 * user data and P2P clients before starting LaunchActivity.
 */
package com.evrino.rollereye.UI.Activity.Setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.ServerBean.UserBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.RollerEyeApplication;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.UI.Activity.RegisterLogin.LaunchActivity;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout layout_left;

    private TextView center_title;

    private TextView right_title;

    private TextView activity_user_username, activity_user_email, activity_user_create_time;

    private Button activity_user_info_btn;

    /**
     * Holds the server query so onDestroy can cancel it before its callbacks touch the views.
     */
    private Disposable myDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fullScreen is applied here and again on every resume and focus change, so the mode is
        // restored each time the window comes back.
        fullScreen();
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_user_info_2);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        right_title.setOnClickListener(this);
        activity_user_info_btn.setOnClickListener(this);
    }

    private void initView() {
        center_title = findViewById(R.id.center_title);
        center_title.setText(getString(R.string.Account));
        center_title.setVisibility(View.VISIBLE);

        layout_left = findViewById(R.id.layout_left);

        right_title = findViewById(R.id.right_title);
        right_title.setVisibility(View.VISIBLE);
        right_title.setText(R.string.logout);
        right_title.setTextColor(getColor(R.color.blue_light));

        activity_user_create_time = findViewById(R.id.activity_user_create_time);
        activity_user_email = findViewById(R.id.activity_user_email);
        activity_user_username = findViewById(R.id.activity_user_username);

        activity_user_info_btn = findViewById(R.id.activity_user_info_btn);

        // Created here and shown by initData, so setUpView must run before setUpData.
        loadingDialog = new LoadingDialog(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        fullScreen();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        initData();
    }

    /**
     * The choice depends only on the global connect mode; no network call is made outside P2P
     * mode.
     */
    private void initData() {
        if (Global.getInstance().getConnectMode() == ConnectMode.P2P) {
            loadingDialog.show();
            Global.getInstance().getHttpServices().getServerServiceAPI().queryInfo(Global.getInstance().getToken(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers
                            .mainThread())
                    .subscribe(new Observer<UserBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            myDisposable = d;
                        }

                        @Override
                        public void onNext(UserBean userBean) {
                            loadingDialog.dismiss();
                            // Only a success code binds data. Other codes and errors just close
                            // the dialog and leave the labels as laid out.
                            if (userBean.getCode() == ServerConstent.CODE_SUCCESS) {
                                bindData2View(userBean);
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            // Offline path: every field is read from the cached map under the same keys that
            // bindData2View writes.
            Map<String, String> stringMap = SharedPreferenceData.getDefaultUser(this);
            UserBean userBean = new UserBean();
            UserBean.DataBean dataBean = new UserBean.DataBean();
            dataBean.setUsername(stringMap.get("username"));
            dataBean.setEmail(stringMap.get("email"));
            dataBean.setCreate_time(stringMap.get("create_time"));
            dataBean.setId(stringMap.get("id"));
            dataBean.setMonitoring_num(stringMap.get("monitor"));
            dataBean.setScratch_star(stringMap.get("star"));
            dataBean.setScratch_num(stringMap.get("scratch"));
            dataBean.setLevel(stringMap.get("level"));

            userBean.setData(dataBean);

            bindData2View(userBean);
        }
    }

    /**
     * Each label is a string resource prefix followed by the value. Username and email are
     * displayed but not written back; create_time, level, scratch, star, monitor and id are
     * refreshed in the cached map, and on the offline path this rewrites the values just read.
     */
    private void bindData2View(UserBean userBean) {
        activity_user_email.setText(getString(R.string.account_register_email) + userBean.getData().getEmail());
        activity_user_username.setText(getString(R.string.account_register_username) + userBean.getData().getUsername());

        activity_user_create_time.setText(getString(R.string.account_register_date) + userBean.getData().getCreate_time());

        Map<String, String> stringMap = SharedPreferenceData.getDefaultUser(this);
        stringMap.put("create_time", userBean.getData().getCreate_time());
        stringMap.put("level", userBean.getData().getLevel());
        stringMap.put("scratch", userBean.getData().getScratch_num());
        stringMap.put("star", userBean.getData().getScratch_star());
        stringMap.put("monitor", userBean.getData().getMonitoring_num());
        stringMap.put("id", userBean.getData().getId());
        SharedPreferenceData.setDefaultUser(this, stringMap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myDisposable != null) {
            myDisposable.dispose();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left: {
                finish();
            }
            break;

            case R.id.right_title: {
                // Yes goes straight to logout; No only closes the dialog.
                myCustomerDialog(getString(R.string.account_logout_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                }, getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

            }
            break;

            // Opens AccoutPwdActivity on top, leaving this screen in the back stack.
            case R.id.activity_user_info_btn: {
                Intent intent = new Intent();
                intent.setClass(this, AccoutPwdActivity.class);
                startActivity(intent);
            }
            break;
        }
    }

    /**
     * Order: unbind the account in the application, clear the stored user info, turn off server
     * sync, and drop all P2P clients. Then it starts LaunchActivity and calls finishAffinity,
     * which finishes this activity and those below it in the task that share its affinity.
     */
    private void logout() {
        Intent intent = new Intent();
        ((RollerEyeApplication) getApplication()).unbindAccount();
        Global.getInstance().destroyUserInfo(this);
        Global.getInstance().setSynServer(false);
        Global.getInstance().getP2PService().removeAllClients();
        intent.setClass(UserInfoActivity.this, LaunchActivity.class);
        startActivity(intent);
        finishAffinity();
    }
}
