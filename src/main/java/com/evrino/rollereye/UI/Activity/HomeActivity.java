/*
 * Acts as a home screen with buttons that open the camera, Wi-Fi setup and scratch screens. It can
 * log out, which clears stored user and P2P client data and restarts at the launch screen, and it
 * can start a file download from the first P2P client. While resumed, it is registered on EventBus
 * and polls the P2P client every second to show ON or OFF. The connection mode label is set on
 * resume and changed by ConnectMessageEvent. A separate 100 ms timer, started in setUpData and
 * disposed in onDestroy, logs the status of the current download bean.
 */
package com.evrino.rollereye.UI.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.P2PdownloadBean;
import com.evrino.rollereye.Bean.VideoFrameMessage;
import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.P2P.P2PDownload;
import com.evrino.rollereye.R;
import com.evrino.rollereye.Services.SocketServices;
import com.evrino.rollereye.UI.Activity.Monitor.Camera2Activity;
import com.evrino.rollereye.UI.Activity.RegisterLogin.LaunchActivity;
import com.evrino.rollereye.UI.Activity.Scratch.ScratchActivity;
import com.evrino.rollereye.UI.Activity.Setting.WiFiConfigActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import q.rorbin.badgeview.QBadgeView;

public class HomeActivity extends BaseActivity {

    private String tag = "HomeActivity";

    private RelativeLayout ly_container;
    private Button btn_video;
    private Button btn_wifi;

    private TextView tv_connect_mode;
    private TextView tv_connect_on_off;

    private Button btn_logout;
    private Button btn_download;
    private Button btn_scratch;

    /**
     * myDisposable covers the status poll only from onResume to onPause; downloadLogDisposable
     * covers the logging timer from setUpData until onDestroy.
     */
    private Disposable myDisposable;
    private Disposable downloadLogDisposable;
    private SocketServices socketServices;

    /**
     * Stays null until the download button is pressed and is replaced on each press; the logging
     * timer reads whichever bean is current.
     */
    private P2PdownloadBean p2PdownloadBean;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_home);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    private void initEvent() {
        btn_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, Camera2Activity.class);
                startActivity(intent);

            }
        });

        btn_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, WiFiConfigActivity.class);
                startActivity(intent);
            }
        });

        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored user and P2P client data are cleared and the sync flag and client list
                // reset before LaunchActivity starts. finishAffinity then closes every activity in
                // this task, so back cannot return to a logged-out screen.
                SharedPreferenceData.clearDefaultUser(HomeActivity.this);
                SharedPreferenceData.clearDefaultP2PClient(HomeActivity.this);
                Global.getInstance().setSynServer(false);
                Global.getInstance().getP2PService().removeAllClients();
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, LaunchActivity.class);
                startActivity(intent);
                finishAffinity();
            }
        });

        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no P2P client in the list, the tap does nothing; otherwise the first client
                // in the list is used for both the target folder and the transfer.
                if (Global.getInstance().getP2PService().getList_client().isEmpty()) {
                    return;
                }
                p2PdownloadBean = new P2PdownloadBean();
                p2PdownloadBean.setId("ABCDEFG");

                // The local file goes into the camera video folder keyed by that client's sn,
                // under the fixed name test.mpg.
                String camVideoPath = FilePathController.getInstance().getCamVideoPath(((P2PClient) Global.getInstance().getP2PService().getList_client().get(0)).getSn());
                String s = camVideoPath + File.separator + "test.mpg";
                p2PdownloadBean.setLocal_path(s);

                P2PDownload p2PDownload = new P2PDownload(p2PdownloadBean, (P2PClient) Global.getInstance().getP2PService().getList_client().get(0));
                p2PDownload.downloadBegin();
            }
        });


        btn_scratch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, ScratchActivity.class);
                startActivity(intent);

            }
        });
    }

    private void initPermission() {

    }

    private void initView() {
        ly_container = findViewById(R.id.ly_container);
        btn_video = findViewById(R.id.btn_video);
        btn_wifi = findViewById(R.id.btn_wifi);

        tv_connect_mode = findViewById(R.id.tv_connect_mode);
        tv_connect_on_off = findViewById(R.id.tv_connect_on_off);

        btn_logout = findViewById(R.id.btn_logout);
        btn_download = findViewById(R.id.btn_download);
        btn_scratch = findViewById(R.id.btn_scratch);
        QBadgeView badgeActionView = new QBadgeView(this);
        // Attaches a badge with empty text to the video button.
        badgeActionView.bindTarget(btn_video).setBadgeText("");


    }

    @Override
    protected void onResume() {
        super.onResume();

        // EventBus throws if the same subscriber is registered twice, so registration is guarded;
        // onPause unregisters with the matching check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Modes other than P2P and WIFIDIRECT leave the label's previous text unchanged.
        if (Global.getInstance().getConnectMode() == ConnectMode.P2P) {
            tv_connect_mode.setText("P2P_INFO 连接");
        } else if (Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
            tv_connect_mode.setText("WIFICONFIG_WIFI 直连");
        }
        // A new poll starts on each resume; onPause disposes it, so one poll runs per resumed
        // period.
        getStatus();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (myDisposable != null) {
            myDisposable.dispose();
        }

    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

        // Observable.interval ticks on a background scheduler by default. This logger keeps
        // running while paused and stops only in onDestroy.
        downloadLogDisposable = Observable.interval(100, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (p2PdownloadBean != null) {
                            Log.i(tag, "下载状态" + p2PdownloadBean.getDownload_status());
                        }
                    }
                });

    }

    private void getStatus() {

        // Ticks first after 500 ms and then every 1000 ms, at 0.5 s, 1.5 s, 2.5 s and so on;
        // observeOn moves each tick to the main thread so the TextView can be updated.
        Observable.interval(500, 1000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                myDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                // A missing client blanks the label; otherwise the label shows ON or OFF from the
                // client's connection state at each tick.
                if (Global.getInstance().getP2PClient(HomeActivity.this) != null) {
                    if (Global.getInstance().getP2PClient(HomeActivity.this).isConnected()) {
                        tv_connect_on_off.setText("ON");
                    } else {
                        tv_connect_on_off.setText("OFF");
                    }
                } else {
                    tv_connect_on_off.setText("");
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

    @Override
    protected void onDestroy() {
        // The logging timer is disposed here, not in onPause, matching its start in setUpData.
        if (downloadLogDisposable != null) {
            downloadLogDisposable.dispose();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage message) {
        if (message.getType() == IoMessage.P2P_TYPE) {
            Snackbar.make(ly_container, message.getBody(), Snackbar.LENGTH_SHORT).show();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(VideoFrameMessage message) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectMessageEvent message) {

        // Tags other than these two cases leave the label unchanged.
        switch (message.getMessage().getTag()) {
            case 32:
                tv_connect_mode.setText("P2P_INFO 连接");
                break;
            case 33:
                tv_connect_mode.setText("WIFICONFIG_WIFI 直连");
                break;
            default:
                break;
        }
    }
}
