/*
 * Gives robot screens a shared link to the robot, filled in during the setUpData step of
 * BaseActivity's build order. While the screen is resumed, an Rx interval on the main thread
 * refreshes the connection view and asks a connected robot for its status. Replies come back
 * through EventBus as IoMessage events, which store the battery and Wi-Fi figures in Global and on
 * the view. ConnectMessageEvent posts swap in the client that Global currently hands out.
 */
package com.evrino.rollereye.UI.Activity;

import android.os.Bundle;

import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.SystemStatus;
import com.evrino.rollereye.CustomerView.ConnectView;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.R;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of the screens that talk to the robot: holds the current P2P client, polls the robot's status (3001)
 * while the screen is shown, keeps the last status in systemStatus and shows the link on the connection view.
 */
public abstract class BaseStateActivity extends BaseActivity {
    /* Status poll period */
    private static final long STATUS_PERIOD_MS = 2000;

    /**
     * Replaced on every ConnectMessageEvent and fetched again by a poll tick while null, so a
     * subclass should read it fresh rather than keep its own copy.
     */
    public P2PClient p2PClient;
    public SystemStatus systemStatus;
    /**
     * Handle of the running status poll, set in onSubscribe; holds one poll at most, because
     * getConnectStatus disposes the old one first.
     */
    public Disposable myWiFiDisposable;
    /**
     * Stays null until a subclass calls initView, and showConnect does nothing while it is null.
     */
    public ConnectView customer_connectview;
    public boolean videoNeedBuffer = false;

    @Override
    protected void setUpContentView() {
    }

    @Override
    protected void setUpView() {
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        // Registration happens here rather than in onCreate, so a subclass that overrides
        // setUpData without calling super gets no client and no events.
        p2PClient = Global.getInstance().getP2PClient(this);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    protected void initView() {
        customer_connectview = findViewById(R.id.customer_connectview);
    }

    protected void initEvent() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts polling on every return to the screen; onPause stops it, so a hidden screen sends
        // no status requests.
        getConnectStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (myWiFiDisposable != null) {
            myWiFiDisposable.dispose();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myWiFiDisposable != null) {
            myWiFiDisposable.dispose();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public boolean isConnected() {
        return p2PClient != null && p2PClient.isConnected();
    }

    /**
     * (Re)starts the poll: every period the connection view follows the link, and a connected robot is asked
     * for its status.
     */
    public void getConnectStatus() {
        if (myWiFiDisposable != null) {
            myWiFiDisposable.dispose();
        }
        // An initial delay of 0 makes the first tick run at once, with the next ones at 2000 ms,
        // 4000 ms and so on.
        Observable.interval(0, STATUS_PERIOD_MS, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        myWiFiDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (p2PClient == null) {
                            p2PClient = Global.getInstance().getP2PClient(BaseStateActivity.this);
                        }
                        showConnect();
                        // The request is only sent here; the robot's reply arrives separately as
                        // an IoMessage handled by Event(IoMessage).
                        if (isConnected()) {
                            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE,
                                    RollerEyeApi.Command.SYSTEM_STATUS.to_JSONstring(null), false));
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

    private void showConnect() {
        if (customer_connectview == null) {
            return;
        }
        if (isConnected()) {
            // Connect() is called only on the change from disconnected, while the Wi-Fi mode is
            // pushed on every tick because Global's mode can change without the link dropping.
            if (!customer_connectview.isConnect()) {
                customer_connectview.Connect();
            }
            customer_connectview.setWiFiMode(Global.getInstance().getConnectMode());
        } else if (customer_connectview.isConnect()) {
            customer_connectview.DisConnect();
        }
    }

    /**
     * A client connecting, dropping or being chosen changes which client the screen talks to.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectMessageEvent event) {
        p2PClient = Global.getInstance().getP2PClient(this);
        showConnect();
    }

    /**
     * Keeps the robot's last status (3001) and shows its battery, charge and Wi-Fi signal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage ioMessage) {
        if (ioMessage.getType() != IoMessage.P2P_TYPE || ioMessage.getBody() == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(ioMessage.getBody());
            // Other P2P replies share this event type, so anything that is not a status reply is
            // ignored here.
            if (jsonObject.optInt("id") != RollerEyeApi.TAG_SYSTEM_STATUS) {
                return;
            }
            SystemStatus status = new Gson().fromJson(ioMessage.getBody(), SystemStatus.class);
            if (status == null || status.getBody() == null) {
                return;
            }
            systemStatus = status;
            SystemStatus.BodyBean body = status.getBody();
            if (body.getBattary() != null) {
                // Kept in Global, so these values stay readable after this screen is gone.
                Global.getInstance().setBattery(body.getBattary().getPercentage());
                Global.getInstance().setBatteryCharge(body.getBattary().getCharging());
            }
            if (body.getWifi() != null) {
                Global.getInstance().setWifiSignal(body.getWifi().getSignal());
            }
            // A view that shows disconnected is left untouched, so stale figures never appear
            // beside a dropped link.
            if (customer_connectview != null && customer_connectview.isConnect()) {
                customer_connectview.setBattery(Global.getInstance().getBattery());
                customer_connectview.setBatteryCharge(Global.getInstance().getBatteryCharge());
                customer_connectview.setWiFi(Global.getInstance().getWifiSignal());
            }
        } catch (Exception e) {
            // Bad JSON or a failed Gson parse only gets logged, and systemStatus keeps its last
            // good value.
            e.printStackTrace();
        }
    }
}
