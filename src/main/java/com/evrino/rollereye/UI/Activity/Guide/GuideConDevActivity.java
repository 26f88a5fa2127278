/*
 * Walks the user through connecting the phone to the device over Wi-Fi during setup. The Next
 * button either starts polling the socket service, when the connect mode is WIFIDIRECT and the
 * last read Wi-Fi address contains CommonConstant.WIFI_DIRECT_IP, or opens a wheel dialog that
 * stores a track choice in isTrack and sends the user to the system Wi-Fi settings. When the user
 * comes back, onResume re-checks the Wi-Fi state after a delay, or sooner if a ConnectMessageEvent
 * with tag 33 arrives. Once the socket is connected, polling sends a DEVICE_SN request. The socket
 * reply whose id is 1001 sends the track setting and routes to ScoutActivity, GuidePwdActivity or
 * a choice dialog. EventBus events reach this activity only between onResume and onPause.
 */
package com.evrino.rollereye.UI.Activity.Guide;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ParamBean;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.CustomerView.WheelSwitchDialog;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.rollereye.UI.Activity.Setting.WiFiConfigActivity;
import com.evrino.rollereye.Utils.CommonUtils;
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

public class GuideConDevActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "GuideConDevActivity";

    private TextView center_title;
    private LinearLayout layout_left;

    private ImageButton right_img_btn;

    private TextView activity_guide_con_dev_forget_tv;
    private Button activity_guide_con_dev_next_btn;

    /**
     * Handle for the delayed Wi-Fi re-check started in onResume; Event(ConnectMessageEvent) and
     * onDestroy dispose it.
     */
    private Disposable mCheckWifiDisposable;
    /**
     * Handle for the once-a-second poll in getInitState; the poll disposes it itself when it sends
     * the request or gives up.
     */
    private Disposable myDisposable;

    private CustomDialog myImgDialog;
    private CustomDialog myWifiTipsDialog;

    private LocationManager lm;
    private CustomDialog greenDialog;
    /**
     * Address read by initWiFiStatus; onClick tests it again, so the Next button acts on the
     * address from the last check, not the current one.
     */
    private String connectedIP = "";
    /**
     * Set when the user leaves for the system Wi-Fi settings from the wheel dialog, so the next
     * onResume knows to re-check the connection.
     */
    private boolean configSettingWiFi = false;
    private WheelSwitchDialog wheelSwitchDialog;
    /**
     * Track choice from the wheel dialog, 0 for the dialog_wheel_m option and 1 for
     * dialog_wheel_t; it is sent to the device by setTrackParam once the serial number is known.
     */
    private int isTrack = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_guide_con_dev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();
        // Registration is checked first because onResume can run many times and EventBus does not
        // accept registering the same subscriber twice.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        // In any mode other than WIFIDIRECT the label is reset here; in WIFIDIRECT mode only
        // initWiFiStatus changes it.
        if(Global.getInstance().getConnectMode() != ConnectMode.WIFIDIRECT) {
            activity_guide_con_dev_next_btn.setText(R.string.guide_connect_device);
        }

        if(configSettingWiFi) {
            // Cleared before use so that later resumes, such as returning from a dialog or another
            // activity, do not start the re-check again.
            configSettingWiFi = false;
            loadingDialog.autoShow();
            // The re-check runs 5000 ms later on the main thread; if a tag 33 ConnectMessageEvent
            // arrives first, its handler disposes this timer and runs initWiFiStatus at once.
            Observable.timer(5000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Long>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                mCheckWifiDisposable = d;
                            }

                            @Override
                            public void onNext(Long value) {
                                if(loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                initWiFiStatus();
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
        }
    }

    /**
     * Reads the phone's Wi-Fi address and updates the Next button to match. In WIFIDIRECT mode
     * with a matching address, the button reads Next. In P2P mode with a matching address, a tips
     * dialog is shown instead. In every other case, the button keeps the guide_connect_device
     * text.
     */
    private void initWiFiStatus() {
        connectedIP = CommonUtils.getWifiIp(this);
        if(Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT
                && connectedIP.contains(CommonConstant.WIFI_DIRECT_IP) ) {
            activity_guide_con_dev_next_btn.setText(R.string.Next);
        }
        else  if(Global.getInstance().getConnectMode() == ConnectMode.P2P
                && connectedIP.contains(CommonConstant.WIFI_DIRECT_IP) ) {
            // Skips the dialog while one is already showing, so repeated checks do not stack
            // copies of it.
            if(myWifiTipsDialog != null && myWifiTipsDialog.isShowing())  return;
            myWifiTipsDialog = myCustomerDialog(getString(R.string.guide_connect_wifi_4g),
                    getString(R.string.OK),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null);
            myWifiTipsDialog.show();
        }  else {
            activity_guide_con_dev_next_btn.setText(R.string.guide_connect_device);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here means socket replies and connect events that arrive while the
        // activity is paused are not handled by it.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        if(loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        fullScreen();
    }

    @Override
    protected void setUpView() {
        // initView must run before initEvent, because initEvent attaches listeners to
        // wheelSwitchDialog, which initView creates.
        initView();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The poll and the Wi-Fi re-check are stopped and the dialogs closed here so they never
        // outlive the activity window.
        if(myDisposable != null)myDisposable.dispose();
        if(mCheckWifiDisposable != null) mCheckWifiDisposable.dispose();
        if(myImgDialog != null)  myImgDialog.dismiss();
        if(myWifiTipsDialog != null)  myWifiTipsDialog.dismiss();
    }

    /**
     * Sends the title bar button, the Next button, the forget link and the four wheel dialog
     * buttons all to the one onClick below, which tells them apart by view id.
     */
    private void initEvent() {
        right_img_btn.setOnClickListener(this);

        activity_guide_con_dev_next_btn.setOnClickListener(this);
        activity_guide_con_dev_forget_tv.setOnClickListener(this);

        wheelSwitchDialog.findViewById(R.id.dialog_wheel_cancel).setOnClickListener(this);
        wheelSwitchDialog.findViewById(R.id.dialog_wheel_ok).setOnClickListener(this);
        wheelSwitchDialog.findViewById(R.id.dialog_wheel_m).setOnClickListener(this);
        wheelSwitchDialog.findViewById(R.id.dialog_wheel_t).setOnClickListener(this);
    }

    private void initView() {
        // The dialog is built once and reused on every Next tap; the m option starts selected so
        // the view matches the initial isTrack of 0.
        wheelSwitchDialog = new WheelSwitchDialog(this, true);
        wheelSwitchDialog.findViewById(R.id.dialog_wheel_m).setSelected(true);
        wheelSwitchDialog.findViewById(R.id.dialog_wheel_t).setSelected(false);

        loadingDialog = new LoadingDialog(this);

        layout_left = findViewById(R.id.layout_left);
        layout_left.setVisibility(View.INVISIBLE);
        center_title = findViewById(R.id.center_title);
        right_img_btn = findViewById(R.id.right_img_btn);
        right_img_btn.setVisibility(View.VISIBLE);
        activity_guide_con_dev_forget_tv = findViewById(R.id.activity_guide_con_dev_forget_tv);
        activity_guide_con_dev_next_btn = findViewById(R.id.activity_guide_con_dev_next_btn);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        center_title.setText(R.string.connection_via_wifi);
        center_title.setVisibility(View.VISIBLE);
    }

    /**
     * Polls once a second until the socket service reports a connection, then sends a single
     * DEVICE_SN request carrying the user id. The reply is handled in Event(IoMessage), which also
     * dismisses the loading dialog this method shows.
     */
    private void getInitState() {
        // Any earlier poll is stopped first, so repeated Next taps never leave two polls sending
        // requests.
        if (myDisposable != null) {
            myDisposable.dispose();
        }
        if(!loadingDialog.isShowing()) loadingDialog.autoShow();

        Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        myDisposable = d;
                    }

                    @Override
                    public void onNext(Long value) {
                        if (Global.getInstance().getSocketServices().isConnect()) {
                            RollerEyeApi.Command command = RollerEyeApi.Command.DEVICE_SN;
                            // The JSONObject is an anonymous subclass filled in its initializer;
                            // if put throws, the error is only printed and the request goes out
                            // without userID.
                            String content = command.to_JSONstring(new JSONObject() {
                                {
                                    try {
                                        put("userID", Global.getInstance().getUser_id());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            Global.getInstance().getSocketServices().send(content);
                            // The poll stops after the first send, so each Next tap sends at most
                            // one request.
                            myDisposable.dispose();
                        } else {
                            //防止查询时间太长, 先关闭请等待.
                            if(value > 5) {
                                loadingDialog.dismiss();
                                myCustomerDialog(getString(R.string.request_fail_retry),
                                        getString(R.string.OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        }, null, null).show();
                                myDisposable.dispose();
                            }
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
     * 监听连接事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectMessageEvent messageEvent) {
        // Only tag 33 is acted on: it cancels the pending five-second re-check, closes the loading
        // dialog and checks the Wi-Fi state at once; every other tag is ignored.
        switch (messageEvent.getMessage().getTag()) {
            case 33:
                if(mCheckWifiDisposable != null) mCheckWifiDisposable.dispose();
                if(loadingDialog != null) loadingDialog.dismiss();
                initWiFiStatus();
                break;
            default:
                break;
        }
    }

    /**
     * 监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage message) {
        // Only socket messages whose JSON id is 1001 are handled. Other ids pass through
        // untouched, and a body that fails to parse, or lacks a field, is caught and printed.
        switch (message.getType()) {
            case IoMessage.SOCKET_TYPE:
                String body = message.getBody();
                Log.i(TAG, body);
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    if (jsonObject.getInt("id") == 1001) {
                        loadingDialog.dismiss();
                        CommonUtils.symTimeAndZone(null,true, null);
                        // The track setting is stored and sent before init and wifi are read, so a
                        // reply missing either of those fields still sends it before the
                        // JSONException stops the routing.
                        setTrackParam(jsonObject.getJSONObject("body").getString("sn"), isTrack);
                        boolean init = jsonObject.getJSONObject("body").getBoolean("init");
                        // isFirst is true when the reply's wifi flag is false.
                        boolean isFirst = !jsonObject.getJSONObject("body").getBoolean("wifi");
                        Intent intent = new Intent();
                        // init false with wifi false shows the choice dialog; init false with wifi
                        // true opens ScoutActivity and closes this screen; init true opens
                        // GuidePwdActivity with isFirst and leaves this activity on the back
                        // stack.
                        if (!init) {
                            if (isFirst) {
                                showChoise();
                            } else {
                                intent.setClass(GuideConDevActivity.this, ScoutActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            intent.setClass(GuideConDevActivity.this, GuidePwdActivity.class);
                            intent.putExtra("isFirst", isFirst);
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the track value under the device serial number in shared preferences, then sends it to
     * the device as the motion object of a SYSTEM_SET_PARAM command. The motion JSON is made by
     * Gson from a MotionBean that has only its track set.
     */
    private void setTrackParam(String sn, int track) {
        SharedPreferenceData.setTrackParam(this, sn, track);

        ParamBean.BodyBean.MotionBean bodyBean = new ParamBean.BodyBean.MotionBean();
        bodyBean.setTrack(track);

        RollerEyeApi.Command command = RollerEyeApi.Command.SYSTEM_SET_PARAM;
        String content = command.to_JSONstring(
                new JSONObject() {
                    {
                        try {
                            put("motion", new JSONObject(new Gson().toJson(bodyBean)));
                            // Logs the JSONObject being built, which at this point already holds
                            // the motion entry.
                            Log.i(TAG, this.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

        Global.getInstance().getSocketServices().send(content);
    }

    @SuppressLint("MissingPermission")
    private void checkGPS() {
        // lm is kept in the field because onActivityResult reads it again when the settings screen
        // returns.
        lm = (LocationManager) 	getSystemService(Context.LOCATION_SERVICE);
        boolean ok = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (ok) {
            Intent intent = new Intent();
            intent.setClass(GuideConDevActivity.this, WiFiConfigActivity.class);
            startActivity(intent);
        } else {
            myCustomerDialog(getString(R.string.setting_open_gps),
                    getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                            startActivityForResult(intent, 4885);
                        }
                    }, null, null).show();
        }
    }

    /**
     * 获取权限, 进入下一步 配置wi-fi
     */
    private void initPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.setLogging(true);
        rxPermissions.request(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if(aBoolean) {
                    // From SDK 25 up, the GPS provider must also be on before Wi-Fi setup, so
                    // checkGPS decides; below that the Wi-Fi configuration screen opens directly
                    // and this activity finishes.
                    if(Build.VERSION.SDK_INT >= 25) {
                        checkGPS();
                    }else {
                        Intent intent = new Intent();
                        intent.setClass(GuideConDevActivity.this, WiFiConfigActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }else {
                    // When permission is refused, the only button leads to ScoutActivity and
                    // closes this screen.
                    myCustomerDialog(getString(R.string.setting_close_location),
                            getString(R.string.OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.setClass(GuideConDevActivity.this, ScoutActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, null, null).show();
                }
            }
        });
    }

    private void showChoise() {
        // Any earlier choice dialog is dismissed first, so a repeated 1001 reply does not leave
        // two on screen.
        if (greenDialog != null) {
            greenDialog.dismiss();
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        View view = View.inflate(this, R.layout.customer_dialog_content_img, null);
        builder.setTitle(getString(R.string.guide_config_p2p));
        TextView tv = view.findViewById(R.id.custom_dialog_content_img_tv);
        tv.setText(getString(R.string.guide_pwd_connect_to_remote_wifi));
        // Yes opens the Wi-Fi configuration screen and keeps this activity open; No goes to
        // ScoutActivity and finishes this one.
        builder.setPositiveButton(getString(R.string.Yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(GuideConDevActivity.this, WiFiConfigActivity.class);
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton(getString(R.string.No),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(GuideConDevActivity.this, ScoutActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
        builder.setScale(0.5f);
        builder.setContentView(view);
        greenDialog = builder.createGreenButton();
        greenDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.right_img_btn:
                myCustomerDialog(getString(R.string.guide_connect_device_skip),
                        getString(R.string.Yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(GuideConDevActivity.this, ScoutActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }, getString(R.string.No), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            case R.id.activity_guide_con_dev_next_btn:
                // Uses the same condition as initWiFiStatus: only a WIFIDIRECT connection whose
                // address contains WIFI_DIRECT_IP starts polling, otherwise the wheel dialog lets
                // the user pick a track option and go to the Wi-Fi settings.
                if(Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT
                        && connectedIP.contains(CommonConstant.WIFI_DIRECT_IP)) {
                    getInitState();
                } else{
                    wheelSwitchDialog.show();
                }
                break;
            case R.id.activity_guide_con_dev_forget_tv:
                // A new dialog is built on each tap; its back button dismisses it through the
                // myImgDialog field, which always holds the latest one.
                CustomDialog.Builder builder6 = new CustomDialog.Builder(this);
                View view6 = View.inflate(this, R.layout.customer_dialog_forget_wifi_password, null);
                view6.findViewById(R.id.customer_dialog_btn_bac).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (myImgDialog != null) {
                            myImgDialog.dismiss();
                        }
                    }
                });

                builder6.setScale(0.55f);
                builder6.setContentView(view6);
                myImgDialog = builder6.create();
                myImgDialog.show();
                break;
            case R.id.layout_left:
                finish();
                break;
            case R.id.dialog_wheel_cancel:
                wheelSwitchDialog.dismiss();
                break;
            case R.id.dialog_wheel_ok:
                wheelSwitchDialog.dismiss();
                // The flag is set before leaving, so that onResume, when the user returns from the
                // system Wi-Fi settings, starts the delayed re-check.
                configSettingWiFi = true;
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                break;
            case R.id.dialog_wheel_m:
                // The m and t options are kept mutually exclusive: each tap sets isTrack and flips
                // both selected states, so the dialog always shows the value setTrackParam will
                // send.
                isTrack = 0;
                wheelSwitchDialog.findViewById(R.id.dialog_wheel_m).setSelected(true);
                wheelSwitchDialog.findViewById(R.id.dialog_wheel_t).setSelected(false);
                break;
            case R.id.dialog_wheel_t:
                isTrack = 1;
                wheelSwitchDialog.findViewById(R.id.dialog_wheel_t).setSelected(true);
                wheelSwitchDialog.findViewById(R.id.dialog_wheel_m).setSelected(false);
                break;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4885 is the request code used by checkGPS; the GPS provider is read again because the
        // user may or may not have turned it on in the settings screen.
        if(requestCode == 4885) {
            boolean ok = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // If GPS is on, the Wi-Fi configuration screen opens and this activity finishes; if it
            // is still off, the dialog's only button sends the user to ScoutActivity instead.
            if(ok) {
                Intent intent = new Intent();
                intent.setClass(GuideConDevActivity.this, WiFiConfigActivity.class);
                startActivity(intent);
                finish();
            } else {
                myCustomerDialog(getString(R.string.setting_close_gps),
                        getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(GuideConDevActivity.this, ScoutActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }, null, null).show();
            }
        }
    }
}
