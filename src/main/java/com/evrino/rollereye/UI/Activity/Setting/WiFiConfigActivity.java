/*
 * Lets the user pick a Wi-Fi network that the robot reports, enter its password, and then walks
 * the robot and the server through setup. While the screen is resumed, a list request goes out
 * over the shared socket service every 10 seconds. Pressing connect starts a chain of requests.
 * Each socket reply arrives as an IoMessage event on the main thread and, by its numeric id,
 * triggers the next send: SN request, then credentials, then the bind command, then the server
 * bind poll. SN, bindKey, isFirst, tryServerBind and current_config_time are shared between the
 * event handler and the server poll, so the chain must run in that order.
 */
package com.evrino.rollereye.UI.Activity.Setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ServerBean.BindBean;
import com.evrino.rollereye.Bean.WiFListBean;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.DataBase.P2PClientHelper;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.DataBase.UserHelper;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.R;
import com.evrino.rollereye.Services.SocketServices;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.UI.Activity.ScoutActivity;
import com.evrino.rollereye.UI.Adapter.WiFiListAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back and connect buttons, and as the list adapter's row
 * callback, so that a tapped network fills the SSID field.
 */
public class WiFiConfigActivity extends BaseActivity implements View.OnClickListener, WiFiListAdapter.onItemCallback {
    //UI
    private TextView center_title;
    private LinearLayout layout_left;
    private TextView activity_guide_wifi_support_warnning;
    private TextInputLayout activity_guide_wifi_ssid_layout;
    private TextInputEditText et_wifi_ssid, et_wifi_password;
    private WiFiListAdapter wifiListAdapter;
    private SocketServices socketServices;
    private Button btn_connect;
    //SN
    private String SN = "";
    //bind key
    private String bindKey = "";
    //first
    private int isFirst = 0;
    /**
     * Blocking "configuring" dialog, shown from connect until the bind chain ends. It is separate
     * from the inherited loadingDialog, which covers only the first list request.
     */
    private LoadingDialog alertDialog;
    private ProgressBar activity_wifi_pb;
    /**
     * Counts server bind attempts, successful responses and retries alike. It is reset to 0 by
     * sendBind2Server, and at 30 it stops the polling.
     */
    private int tryServerBind = 0;
    private CustomDialog ConfigFailDialog;
    private CustomDialog ConfigSuccessDialog;
    private CustomDialog ConfigNoPermission;
    private String TAG = "WiFiConfigActivity";
    /**
     * Handle to the server bind poll. It is disposed on a bind outcome so the repeat loop stops,
     * and again in onDestroy.
     */
    private Disposable myServerResponseDispose;
    /**
     * Start time of the current server bind. The retry and repeat handlers give up once more than
     * 60000 ms have passed since it.
     */
    private long current_config_time;
    private RecyclerView activity_wifi_rv;
    //wifi ssid wifisBeanList
    private List<WiFListBean.BodyBean.WifisBean> wifisBeanList = new ArrayList<>();
    /**
     * Handle to the 10-second list poll. It is set on every subscribe, so it always refers to the
     * poll started by the latest onResume.
     */
    private Disposable wifiLoadingDispose;

    /**
     * Hides the status bar as soon as the activity is created, before any focus change.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏状态栏
        this.fullScreen();
    }

    /**
     * Applies full screen again whenever the window gains or loses focus, for example after a
     * dialog or the keyboard has taken focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.fullScreen();
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_wi_fi_config);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    /**
     * Wires the two buttons to onClick and makes the keyboard's done action on the password field
     * close the keyboard and restore full screen.
     */
    private void initEvent() {
        layout_left.setOnClickListener(this);
        btn_connect.setOnClickListener(this);
        et_wifi_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action is consumed. Returning false for any other action lets the
                // field handle it as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    et_wifi_password.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });
        et_wifi_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus here usually means the keyboard went away, which can bring back the
                // system bars, so full screen is applied again.
                if (!hasFocus) {
                    fullScreen();
                }
            }
        });
    }

    /**
     * Finds the views, creates both loading dialogs and the three result dialogs, and binds the
     * list to the adapter. The adapter holds the same wifisBeanList instance that Event later
     * refills.
     */
    private void initView() {
        btn_connect = findViewById(R.id.btn_connect);
        center_title = findViewById(R.id.center_title);
        center_title.setVisibility(View.VISIBLE);
        layout_left = findViewById(R.id.layout_left);
        activity_guide_wifi_support_warnning = findViewById(R.id.activity_guide_wifi_support_warnning);
        activity_guide_wifi_ssid_layout = findViewById(R.id.activity_guide_wifi_ssid_layout);
        et_wifi_ssid = findViewById(R.id.activity_guide_wifi_ssid_et);
        et_wifi_password = findViewById(R.id.activity_guide_wifi_pwd_et);
        // Assigns the inherited loadingDialog, which is used only for the first list request of
        // each poll.
        loadingDialog = new LoadingDialog(this);
        alertDialog = new LoadingDialog(this);
        alertDialog.setMessage(getString(R.string.remote_wifi_config_tips));
        alertDialog.setTitle(getString(R.string.Configuring));
        activity_wifi_rv = findViewById(R.id.activity_wifi_rv);
        activity_wifi_pb = findViewById(R.id.activity_wifi_pb);
        // The adapter is given wifisBeanList itself, not a copy. Event therefore clears and
        // refills this list in place and then calls updateUI instead of handing over a new list.
        wifiListAdapter = new WiFiListAdapter(this, wifisBeanList, this);
        activity_wifi_rv.setLayoutManager(new LinearLayoutManager(this));
        activity_wifi_rv.setItemAnimator(new DefaultItemAnimator());
        activity_wifi_rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        activity_wifi_rv.setAdapter(wifiListAdapter);
        initDialog();
    }

    /**
     * Builds the failure, success and no-permission dialogs once, up front, so the bind callbacks
     * only need to show them. All three share one image-and-text layout at 0.55 scale.
     */
    private void initDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        View contentView = View.inflate(this, R.layout.customer_dialog_img_content, null);
        TextView Contectv = contentView.findViewById(R.id.custom_dialog_img_content_tv);
        Contectv.setText(getString(R.string.remote_wifi_config_failed));
        Contectv.setGravity(Gravity.LEFT);
        ImageView imageView = contentView.findViewById(R.id.custom_dialog_img_content_img);
        imageView.setImageResource(R.drawable.ic_img_config_fail);
        builder.setScale(0.55f);
        builder.setContentView(contentView);
        builder.setTitle(getString(R.string.remote_wifi_config_timeout));
        // Failure ends the screen: OK dismisses the dialog and finishes the activity, with no
        // retry.
        builder.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WiFiConfigActivity.this.finish();
                    }
                });
        ConfigFailDialog = builder.create();

        CustomDialog.Builder builder1 = new CustomDialog.Builder(this);
        View contentView1 = View.inflate(this, R.layout.customer_dialog_img_content, null);
        TextView Contectv1 = contentView1.findViewById(R.id.custom_dialog_img_content_tv);
        Contectv1.setText(getString(R.string.remote_wifi_config_success));
        ImageView imageView1 = contentView1.findViewById(R.id.custom_dialog_img_content_img);
        imageView1.setImageResource(R.drawable.ic_img_config_success);
        builder1.setScale(0.55f);
        builder1.setContentView(contentView1);
        builder1.setTitle(getString(R.string.Note));
        // On success, OK opens ScoutActivity and finishes this screen, so that back does not
        // return to setup.
        builder1.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(WiFiConfigActivity.this, ScoutActivity.class);
                        WiFiConfigActivity.this.startActivity(intent);
                        WiFiConfigActivity.this.finish();
                    }
                });
        ConfigSuccessDialog = builder1.create();

        CustomDialog.Builder builder2 = new CustomDialog.Builder(this);
        View contentView2 = View.inflate(this, R.layout.customer_dialog_img_content, null);
        TextView Contectv2 = contentView2.findViewById(R.id.custom_dialog_img_content_tv);
        Contectv2.setText(getString(R.string.remote_wifi_config_no_permission));
        ImageView imageView2 = contentView2.findViewById(R.id.custom_dialog_img_content_img);
        imageView2.setImageResource(R.drawable.ic_img_config_fail);
        builder2.setScale(0.55f);
        builder2.setContentView(contentView2);
        builder2.setTitle(getString(R.string.Note));
        // A bind that succeeded but carried no data ends like a failure: the dialog is dismissed
        // and the activity finishes.
        builder2.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WiFiConfigActivity.this.finish();
                    }
                });
        ConfigNoPermission = builder2.create();
    }

    /**
     * Registers for socket events and starts list polling each time the screen becomes visible.
     * Both are torn down in onPause, so the pairs match the lifecycle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();
        // The guard avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        getWiFiList();
    }

    /**
     * Stops receiving socket events and stops the list poll. Replies that arrive while paused,
     * including bind-chain replies, are therefore not handled.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (wifiLoadingDispose != null) {
            wifiLoadingDispose.dispose();
        }
    }

    /**
     * Gets the shared socket service and puts a warning icon at the start of the support warning
     * text.
     */
    @Override
    protected void setUpData(Bundle savedInstanceState) {
        socketServices = Global.getInstance().getSocketServices();
        center_title.setText(getString(R.string.remote_wifi_config));
        SpannableString spannableString = new SpannableString(activity_guide_wifi_support_warnning.getText().toString());
        Drawable d = getDrawable(R.drawable.ic_img_warnning);
        // The icon is drawn as a square of 80 percent of the text's line height. For example, a 50
        // px line height gives a 40 px icon.
        d.setBounds(0, 0, (int) (activity_guide_wifi_support_warnning.getLineHeight() * 0.8), (int) (activity_guide_wifi_support_warnning.getLineHeight() * 0.8));
        // ImageSpan draws the icon in place of the first three characters of the text, so the text
        // must be at least three characters long or setSpan throws.
        spannableString.setSpan(new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE), 0, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        activity_guide_wifi_support_warnning.setText(spannableString);
    }

    /**
     * First step of the setup chain. It asks the robot for its SN and bind key, tagged with the
     * current user id, and the robot answers with reply id 1001.
     */
    private void GetSnData() {
        RollerEyeApi.Command command = RollerEyeApi.Command.DEVICE_SN;
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("userID", Global.getInstance().getUser_id());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the put fails, the request is still sent, without userID.
        String jsonString = command.to_JSONstring(requestParam);
        socketServices.send(jsonString);
    }


    /**
     * Asks the robot for nearby networks at once and then every 10 seconds. Ticks are numbered 0,
     * 1, 2 and so on, and each tick sends one WIFI_LIST request if the socket is connected.
     */
    private void getWiFiList() {
        Observable.interval(0, 10, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        wifiLoadingDispose = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        Log.i(TAG, "aLong:" + aLong);
                        RollerEyeApi.Command command = RollerEyeApi.Command.WIFI_LIST;
                        // A tick that finds the socket disconnected sends nothing and shows no
                        // indicator, and the next tick tries again.
                        if (socketServices.isConnect()) {
                            // Tick 0 shows the blocking loading dialog. Later ticks show only the
                            // small progress bar, so refreshing does not interrupt the user. Event
                            // hides both when the list arrives.
                            if (aLong == 0) {
                                loadingDialog.autoShow();
                            } else {
                                activity_wifi_pb.setVisibility(View.VISIBLE);
                            }
                            socketServices.send(command.to_JSONstring(null));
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
     * Second step, sent once reply 1001 has been handled. It sends the SSID and password exactly
     * as typed, under the keys sid and passwd, and the password may be empty.
     */
    private void SendWiFiData() {
        RollerEyeApi.Command command = RollerEyeApi.Command.WIFICONFIG_WIFI;
        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("sid", et_wifi_ssid.getText().toString());
            requestParam.put("passwd", et_wifi_password.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = command.to_JSONstring(requestParam);
        socketServices.send(jsonString);
    }

    /**
     * Third step, sent once reply 1002 has been handled. It carries no parameters, and its reply
     * id 1003 starts the server bind.
     */
    private void SendBindCommand() {
        RollerEyeApi.Command command = RollerEyeApi.Command.WIFICONFIG_BIND;
        String jsonString = command.to_JSONstring(null);
        socketServices.send(jsonString);
    }


    /**
     * Dispatches every socket reply by id. Any status of -1 is treated as an error. Otherwise 1009
     * refreshes the list and 1001, 1002 and 1003 each advance the setup chain one step. A missing
     * field throws JSONException, which is only logged, so the chain stops quietly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg.getBody());
            int id = jsonObject.getInt("id");
            Log.i(TAG, "receive msg id:" + id);
            JSONObject body = jsonObject.getJSONObject("body");
            if (body.getInt("status") == -1) {//status error
                loadingDialog.dismiss();
                // Any error status closes the loading dialog, but the configuring dialog closes and
                // the failure dialog appears only for the three setup replies. A failed list poll
                // stays silent and the next poll tries again.
                if (id == 1001 || id == 1002 || id == 1003) {
                    alertDialog.dismiss();
                    this.ConfigFailDialog.show();
                }
            } else {
                // List reply. Both loading indicators are hidden first, and then the shared list
                // is rebuilt from scratch.
                if (id == 1009) {//wifi list
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (activity_wifi_pb != null) {
                        activity_wifi_pb.setVisibility(View.GONE);
                    }
                    WiFListBean wiFListBean = new Gson().fromJson(msg.getBody(), WiFListBean.class);
                    Log.i(TAG, new Gson().toJson(wiFListBean));
                    // The list is cleared before parsing. A reply without a wifis array therefore
                    // empties the shown list instead of keeping the old one.
                    wifisBeanList.clear();
                    if (wiFListBean.getBody().getWifis() != null) {
                        for (int j = 0; j < wiFListBean.getBody().getWifis().size(); j++) {
                            // Entries with a null SSID, or whose SSID contains
                            // CommonConstant.WIFI_DIRECT, are dropped before they reach the
                            // adapter.
                            if (wiFListBean.getBody().getWifis().get(j).getSsid() != null && !wiFListBean.getBody().getWifis().get(j).getSsid().contains(CommonConstant.WIFI_DIRECT)) {
                                wifisBeanList.add(wiFListBean.getBody().getWifis().get(j));
                            }
                        }
                    }
                    wifiListAdapter.updateUI();
                } else if (id == 1001) {//SN and bind key
                    // SN and bindKey are kept in fields because sendBind2Server reads them two
                    // replies later.
                    SN = body.getString("sn");
                    bindKey = body.getString("bindKey");
                    // isFirst becomes 0 when the reply's wifi flag is true and 1 when it is false.
                    // The value is passed unchanged to the server bind.
                    if (body.getBoolean("wifi")) {
                        isFirst = 0;
                    } else {
                        isFirst = 1;
                    }
                    //Send WiFi Data
                    SendWiFiData();
                } else if (id == 1002) {//wifi connect
                    SendBindCommand();
                } else if (id == 1003) {//bind
                    sendBind2Server();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fourth step. It calls the server's bindRobot with the token, SN, bindKey and isFirst,
     * repeating every 2 seconds until the server answers with CODE_SUCCESS, or until 30 attempts
     * or 60 seconds have passed.
     */
    private void sendBind2Server() {

        // The counter and the clock are reset here, so each new bind gets a fresh 30-attempt,
        // 60-second budget.
        tryServerBind = 0;
        current_config_time = System.currentTimeMillis();

        Log.i(TAG, "sn:" + SN + " bindKey:" + bindKey + " isFirst:" + isFirst);


        Global.getInstance().getHttpServices().getServerServiceAPI()
                .bindRobot(
                        Global.getInstance().getToken(this),
                        SN,
                        bindKey,
                        isFirst
                )
                .retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Observable<Throwable> throwableObservable) throws Exception {
                        return throwableObservable.flatMap(new Function<Throwable, ObservableSource<?>>() {
                            @Override
                            public ObservableSource<?> apply(Throwable throwable) throws Exception {
                                Log.i(TAG, "发生异常 = " + throwable.toString());
                                // For example, a server that keeps failing after 40 seconds hits
                                // the 60-second limit first. With 2-second waits, 30 attempts take
                                // at least 60 seconds.
                                if ((tryServerBind > 30) || (System.currentTimeMillis() - current_config_time > 1000 * 60)) {
                                    return Observable.error(new Throwable("Time Out"));
                                }
                                tryServerBind++;
                                Log.i(TAG, "重试次数 = " + tryServerBind);
                                Log.i(TAG, "等待时间 =" + 2000);
                                return Observable.just(1).delay(2000, TimeUnit.MILLISECONDS);
                            }
                        });
                    }
                })
                .repeatWhen(new Function<Observable<Object>, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Observable<Object> objectObservable) throws Exception {
                        return objectObservable.flatMap(new Function<Object, ObservableSource<?>>() {
                            @Override
                            public ObservableSource<?> apply(Object o) throws Exception {
                                if ((tryServerBind >= 30) || (System.currentTimeMillis() - current_config_time > 1000 * 60)) {
                                    Log.i(TAG, "Time OUT");
                                    return Observable.error(new Throwable("Time Out"));
                                } else {
                                    Log.i(TAG, "repeat when :" + tryServerBind);
                                    return Observable.just(1).delay(2000, TimeUnit.MILLISECONDS);
                                }
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BindBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        myServerResponseDispose = d;
                    }

                    @Override
                    public void onNext(BindBean result) {
                        tryServerBind++;
                        Log.i(TAG, "第 " + tryServerBind + " 次轮询");
                        Log.i(TAG, "msg code:" + result.getCode() + " msg result:" + result.getMsg());
                        if (result.getCode() == ServerConstent.CODE_SUCCESS && result.getData() != null) {
                            if (ConfigSuccessDialog != null) {
                                ConfigSuccessDialog.show();
                            }
                            Log.i(TAG, "bind success, sn:" + SN);
                            // Saves the returned P2P credentials under the SN in the local device
                            // table, records the user, and hands a new P2PClient to the P2P
                            // service. It then makes this SN the default device.
                            P2PClientHelper p2PClientHelper = new P2PClientHelper(WiFiConfigActivity.this);
                            p2PClientHelper.InsertDevice(SN, result.getData().getUid(), result.getData().getUser(), result.getData().getPasswd(), result
                                    .getData().getKey());
                            UserHelper userHelper = new UserHelper(WiFiConfigActivity.this);
                            userHelper.InsertUpdataUser(result.getData().getUid(), Global.getInstance().getUsername(), Global.getInstance().getEmail());
                            P2PClient mP2PClient = new P2PClient(SN, result.getData().getUid(), result.getData().getUser(), result.getData().getPasswd(),
                                    result.getData().getKey());
                            Global.getInstance().getP2PService().refreshClient(mP2PClient);
                            SharedPreferenceData.setDefaultP2PClient(WiFiConfigActivity.this, SN);
                            alertDialog.dismiss();
                            // Disposing here ends the repeat loop, so repeatWhen never sends
                            // another request after an outcome.
                            myServerResponseDispose.dispose();
                        } else if (result.getCode() == ServerConstent.CODE_SUCCESS) {
                            if (ConfigNoPermission != null) {
                                ConfigNoPermission.show();
                            }
                            alertDialog.dismiss();
                            myServerResponseDispose.dispose();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        tryServerBind++;
                        Log.d(TAG, "onError:" + e.toString());
                        if (ConfigFailDialog != null && e.getMessage().equals("Time Out")) {
                            alertDialog.dismiss();
                            ConfigFailDialog.show();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Requires a non-empty SSID and shows a short snackbar when it is missing. The password is not
     * checked, so open networks can be sent with an empty one.
     */
    private boolean checkAvailable() {
        if (et_wifi_ssid.getText().toString().equals("")) {
            Snackbar.make(findViewById(R.id.btn_connect), getString(R.string.remote_wifi_config_select), Snackbar.LENGTH_SHORT).show();
        }
        return !et_wifi_ssid.getText().toString().equals("");
    }

    /**
     * Connect first validates the SSID. In P2P mode it only offers to open the system Wi-Fi
     * settings. Otherwise it starts the setup chain and shows the configuring dialog, which stays
     * up until a bind outcome or a failure.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_connect://连接
                if (checkAvailable()) {
                    if (Global.getInstance().getConnectMode() == ConnectMode.P2P) {
                        myCustomerDialog(getString(R.string.guide_connect_device), getString(R.string.OK),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent mIntent = new Intent("android.settings.WIFI_SETTINGS");
                                        startActivity(mIntent);
                                        dialog.dismiss();
                                    }
                                }, null, null).show();
                    } else {
                        GetSnData();//获取SN码和Bindkey
                        alertDialog.show();
                    }
                }
                break;
            case R.id.layout_left://返回
                finish();
                break;
        }
    }

    /**
     * Stops the server bind poll if the screen is destroyed mid-bind. The list poll has already
     * been stopped in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myServerResponseDispose != null) {
            myServerResponseDispose.dispose();
        }
    }

    /**
     * Copies the tapped row's SSID into the field. The position indexes wifisBeanList, the same
     * list the adapter displays, and the password field is left as it was.
     */
    @Override
    public void onItemClick(View view, int position) {
        et_wifi_ssid.requestFocus();
        et_wifi_ssid.setText(wifisBeanList.get(position).getSsid());
    }
}
