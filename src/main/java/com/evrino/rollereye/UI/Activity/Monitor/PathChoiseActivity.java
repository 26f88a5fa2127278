/*
 * Lets the user choose between local recordings and cloud storage in the media library, and routes
 * a cloud choice according to an isVIP flag. During data setup the activity registers with
 * EventBus and, only in P2P connect mode, asks the server for the user's info, which sets or
 * clears the flag. EventBus events tagged 257 or 258 can also change the flag later. A cloud click
 * opens CloudActivity when the flag is set, CloudSubscriptionActivity when it is not, and a tip
 * dialog outside P2P mode. onDestroy cancels any pending query and unregisters from EventBus.
 */
package com.evrino.rollereye.UI.Activity.Monitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.NormalMessageEvent;
import com.evrino.rollereye.Bean.ServerBean.UserBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Activity.CloudService.CloudSubscriptionActivity;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PathChoiseActivity extends BaseStateActivity implements View.OnClickListener {

    private TextView center_title;
    private LinearLayout layout_left;
    private LinearLayout activity_path_local;
    private LinearLayout activity_path_cloud;
    /**
     * Built from the runtime class's simple name and used as the log tag for the query's results
     * and errors.
     */
    private String TAG = PathChoiseActivity.this.getClass().getSimpleName();
    /**
     * Captured in onSubscribe so onDestroy can cancel a query still in flight, and its callbacks
     * don't then run against a finished activity.
     */
    private Disposable mDisposable;
    /**
     * Starts false, so until a successful query or a 257 event arrives, a cloud click leads to the
     * subscription screen.
     */
    private boolean isVIP = false;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_path_choise);
    }

    @Override
    protected void setUpView() {
        super.setUpView();
        initView();
        initEvent();
    }

    @Override
    protected void initView() {
        super.initView();
        layout_left = findViewById(R.id.layout_left);
        activity_path_local = findViewById(R.id.activity_path_local);
        activity_path_cloud = findViewById(R.id.activity_path_cloud);
        center_title = findViewById(R.id.center_title);
        center_title.setText(R.string.Media_Library);
        center_title.setVisibility(View.VISIBLE);
        // querUserInfo shows this dialog, so it has to exist before that query runs.
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        layout_left.setOnClickListener(this);
        activity_path_local.setOnClickListener(this);
        activity_path_cloud.setOnClickListener(this);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);
        //注册EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Only P2P mode queries membership; in any other mode the cloud click shows the tip
        // dialog, so the flag is never read there.
        if (Global.getInstance().getConnectMode() == ConnectMode.P2P) {
            querUserInfo();
        }

    }

    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy stops the io request from delivering onNext or onError
        // after teardown.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * MAIN delivery means the flag is written on the UI thread, the same thread onClick reads it
     * from.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(NormalMessageEvent messageEvent) {
        // Tag 257 sets the flag and 258 clears it; any other tag leaves it unchanged.
        switch (messageEvent.getMessage().getTag()) {

            case 257:
                isVIP = true;
                break;

            case 258:
                isVIP = false;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();

                break;
            case R.id.activity_path_local:
                Intent localIntent = new Intent();
                localIntent.setClass(PathChoiseActivity.this, RecordActivity.class);
                startActivity(localIntent);
                break;
            case R.id.activity_path_cloud:
                // Membership routing applies only in P2P mode, matching the only mode in which
                // setUpData queries the server.
                if (Global.getInstance().getConnectMode() == ConnectMode.P2P) {
                    Intent cloudIntent = new Intent();
                    if (isVIP) {
                        cloudIntent.setClass(PathChoiseActivity.this, CloudActivity.class);
                    } else {
                        cloudIntent.setClass(PathChoiseActivity.this, CloudSubscriptionActivity.class);
                    }
                    startActivity(cloudIntent);
                } else {
                    myCustomerDialog(getString(R.string.setting_only_support_p2p_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }, null, null).show();
                }
                break;
        }
    }

    /**
     * 查询用户信息
     */
    private void querUserInfo(){
        // The dialog is dismissed in onNext or onError; onComplete does nothing with it.
        loadingDialog.show();
        // The request runs on the io scheduler and is observed on the main thread, so the dialog
        // and the flag are only touched on the UI thread.
        Global.getInstance().getHttpServices().getServerServiceAPI().queryInfo(Global.getInstance().getToken(PathChoiseActivity.this))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(UserBean userBean) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Log.i(TAG, new Gson().toJson(userBean));
                        // A response whose code is not CODE_SUCCESS leaves the flag at its
                        // previous value; on success a member value of 1 sets it, and any other
                        // value, such as 0 or 2, clears it.
                        if (userBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            if (userBean.getData().getMember() == 1) {
                                isVIP = true;
                            } else {
                                isVIP = false;
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Log.i(TAG, String.valueOf(e.getMessage()));
                        // The error's message becomes the dialog text, with a single OK button
                        // that only closes it.
                        myCustomerDialog(e.getMessage(), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, null).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
