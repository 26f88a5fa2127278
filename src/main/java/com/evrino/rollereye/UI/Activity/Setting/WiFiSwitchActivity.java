/*
 * Lets the user pick a Wi-Fi network reported by a connected device and ask the device to switch
 * to it over the inherited P2P client. onResume registers with EventBus and starts a loop that
 * sends a Wi-Fi list command every ten seconds, and onPause stops that loop. Replies arrive in
 * Event: id 1009 refills the list shown by the adapter, and id 1010 ends a pending switch. The
 * switchPending flag links switchWiFi, the list handler and onPause, so a list reply that arrives
 * during a switch does not close the loading dialog.
 */
package com.evrino.rollereye.UI.Activity.Setting;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import com.evrino.rollereye.Bean.WiFListBean;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Adapter.WiFiListAdapter;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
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
 * The activity is its own click listener and list-row callback, so onClick dispatches on the view
 * id and onItemClick receives a row position.
 */
public class WiFiSwitchActivity extends BaseStateActivity implements View.OnClickListener, WiFiListAdapter.onItemCallback {

    private Button btn_connect;
    private TextView activity_guide_wifi_support_warnning;
    private TextInputLayout activity_guide_wifi_ssid_layout;
    private TextInputEditText et_wifi_ssid;
    private TextInputEditText et_wifi_password;
    private LoadingDialog alertDialog;
    private RecyclerView activity_wifi_rv;
    private WiFiListAdapter wifiListAdapter;
    /**
     * Event clears and refills this same list object before calling updateUI, and onItemClick
     * indexes it by row position, so rows map to positions in this list.
     */
    private List<WiFListBean.BodyBean.WifisBean> wifisBeanList = new ArrayList<>();
    private Disposable myConfigDispose;
    private TextView center_title;
    private LinearLayout layout_left;
    private String TAG = "WiFiSwitchActivity";
    private ProgressBar activity_wifi_pb;
    /**
     * Set in onSubscribe and disposed in onPause; each onResume replaces it with a new polling
     * subscription.
     */
    private Disposable wifiLoadingDispose;
    /**
     * True from sending the switch command until a 1010 reply or onPause; while it is set, list
     * replies leave the loading dialog open.
     */
    private boolean switchPending;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_wifi_switch);
    }

    @Override
    protected void setUpView() {
        super.setUpView();
        initView();
        initEvent();
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        layout_left.setOnClickListener(this);
        btn_connect.setOnClickListener(this);
        et_wifi_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The Done key drops focus, which also triggers the focus listener below and
                // restores full screen, then hides the keyboard; returning true consumes the
                // action.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    et_wifi_password.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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
                // Restore full screen once the password field loses focus
                if (!hasFocus) {
                    fullScreen();
                }
            }
        });
    }

    @Override
    protected void initView() {
        super.initView();
        btn_connect = findViewById(R.id.btn_connect);
        center_title = findViewById(R.id.center_title);
        center_title.setVisibility(View.VISIBLE);
        layout_left = findViewById(R.id.layout_left);
        activity_guide_wifi_support_warnning = findViewById(R.id.activity_guide_wifi_support_warnning);
        activity_guide_wifi_ssid_layout = findViewById(R.id.activity_guide_wifi_ssid_layout);
        et_wifi_ssid = findViewById(R.id.activity_guide_wifi_ssid_et);
        et_wifi_password = findViewById(R.id.activity_guide_wifi_pwd_et);
        alertDialog = new LoadingDialog(WiFiSwitchActivity.this);
        alertDialog.setMessage(getString(R.string.remote_wifi_config_tips));
        alertDialog.setTitle(getString(R.string.Configuring));
        activity_wifi_rv = findViewById(R.id.activity_wifi_rv);
        wifiListAdapter = new WiFiListAdapter(this, wifisBeanList, this);
        activity_wifi_rv.setLayoutManager(new LinearLayoutManager(this));
        activity_wifi_rv.setItemAnimator(new DefaultItemAnimator());
        activity_wifi_rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        activity_wifi_rv.setAdapter(wifiListAdapter);
        loadingDialog = new LoadingDialog(this, true);
        activity_wifi_pb = findViewById(R.id.activity_wifi_pb);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to the screen, and EventBus rejects a second registration
        // of the same subscriber, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // Each resume starts a fresh polling loop, matching the disposal in onPause.
        getWiFiList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        if (wifiLoadingDispose != null)
            wifiLoadingDispose.dispose();
        // Cleared so that after returning to the screen, a list reply can close the dialog even if
        // no switch reply ever came.
        switchPending = false;
    }

    private void getWiFiList() {
        // Ticks 0, 1, 2 fire at 0 s, 10 s and 20 s on a new thread, and are delivered on the main
        // thread because onNext touches views.
        Observable.interval(0L, 10L, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                wifiLoadingDispose = disposable;
            }

            @Override
            public void onNext(Long aLong) {
                Log.i(TAG, "aLong:" + aLong);
                RollerEyeApi.Command wifi_list = RollerEyeApi.Command.WIFI_LIST;
                if (p2PClient != null && p2PClient.isConnected()) {
                    // Only tick 0 shows the blocking dialog; later refreshes show just the small
                    // progress bar. If the client was not connected at tick 0, the counter still
                    // advances, so the first list request sent later shows only the progress bar.
                    if (aLong == 0L) {
                        loadingDialog.autoShow();
                    } else {
                        activity_wifi_pb.setVisibility(View.VISIBLE);
                    }

                    p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, wifi_list.to_JSONstring(null)));
                }
            }

            // Errors and completion are ignored; the interval keeps running until it is disposed.
            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void switchWiFi() {
        RollerEyeApi.Command connect_wifi = RollerEyeApi.Command.SWITCH_WIFI;
        JSONObject jsonObject = new JSONObject();
        try {
            // The device's switch command expects the keys "ssid" and "passwd" inside the command
            // body.
            jsonObject.put("ssid", et_wifi_ssid.getText().toString());
            jsonObject.put("passwd", et_wifi_password.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The flag is set and the dialog shown only when the command is actually sent; if the
        // client is not connected, nothing happens and the user gets no feedback.
        if (p2PClient != null && p2PClient.isConnected()) {
            switchPending = true;
            loadingDialog.autoShow();
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, connect_wifi.to_JSONstring(jsonObject)));
        }
    }

    @Override
    protected void setUpData(Bundle bundle) {
        super.setUpData(bundle);
        center_title.setText(getString(R.string.remote_wifi_switch));
        SpannableString spannableString = new SpannableString(activity_guide_wifi_support_warnning.getText().toString());
        Drawable warning = getDrawable(R.drawable.ic_img_warnning);
        // The icon is sized to 80% of the text's line height; with a 50 px line height, the bounds
        // are 40 × 40 px.
        warning.setBounds(0, 0, (int) (activity_guide_wifi_support_warnning.getLineHeight() * 0.8), (int) (activity_guide_wifi_support_warnning.getLineHeight() * 0.8));
        ImageSpan imageSpan = new ImageSpan(warning, ImageSpan.ALIGN_BASELINE);
        // The icon replaces the first three characters of the warning text, so that text must be
        // at least three characters long or setSpan throws.
        spannableString.setSpan(imageSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        activity_guide_wifi_support_warnning.setText(spannableString);
    }

    /**
     * Builds the Wi-Fi config command without sending it.
     */
    private void SendWiFiData() {
        RollerEyeApi.Command wifi_command = RollerEyeApi.Command.WIFICONFIG_WIFI;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", et_wifi_ssid.getText().toString());
            jsonObject.put("passwd", et_wifi_password.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        wifi_command.to_JSONstring(jsonObject);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(final IoMessage msg) {
        // The base class handles the message first. A body without an integer "id" or an object
        // "body" throws JSONException, which is caught below and leaves all state unchanged.
        super.Event(msg);
        Log.i(TAG, "receive msg:" + msg.getBody());
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(msg.getBody());
            int id = jsonObject.getInt("id");
            JSONObject bodyjson = jsonObject.getJSONObject("body");
            // 1009: Wi-Fi list reply
            if (id == 1009) {
                // Both indicators are hidden on any list reply, even a failed one, so a failed
                // poll never leaves them showing; the dialog stays while a switch is pending.
                if (loadingDialog != null && !switchPending)
                    loadingDialog.dismiss();
                if (activity_wifi_pb != null)
                    activity_wifi_pb.setVisibility(View.GONE);
                // A non-zero status leaves the previous list on screen.
                if (bodyjson.getInt("status") == 0) {
                    // The whole message body is parsed again with Gson into the typed bean for the
                    // list entries.
                    WiFListBean wiFListBean = new Gson().fromJson(msg.getBody(), WiFListBean.class);
                    Log.i(TAG, new Gson().toJson(wiFListBean));
                    // The list is cleared before refilling, so a reply with a null wifis array
                    // shows an empty list.
                    wifisBeanList.clear();
                    if (wiFListBean.getBody().getWifis() != null) {
                        for (int i = 0; i < wiFListBean.getBody().getWifis().size(); i++) {
                            if (wiFListBean.getBody().getWifis().get(i).getSsid() != null)
                                if (!wiFListBean.getBody().getWifis().get(i).getSsid().contains(CommonConstant.WIFI_DIRECT)) {
                                    wifisBeanList.add(wiFListBean.getBody().getWifis().get(i));
                                }
                        }
                    }
                    wifiListAdapter.updateUI();
                }
            // 1010: Wi-Fi switch reply
            } else if (id == 1010) {
                // The dialog closes on either outcome, but only status 0 shows a confirmation; a
                // failed switch closes silently.
                switchPending = false;
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                if (bodyjson.getInt("status") == 0) {
                    myCustomerDialog(getString(R.string.setting_connect_switch_wifi_success), getString(R.string.OK), (dialog, which) -> dialog.dismiss(), null, null).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean checkAvailable() {
        // An empty SSID shows a snackbar anchored on the connect button, and the method returns
        // false.
        if (et_wifi_ssid.getText().toString().equals("")) {
            Snackbar.make(findViewById(R.id.btn_connect), getString(R.string.remote_wifi_config_select), Snackbar.LENGTH_SHORT).show();
        }
        return !et_wifi_ssid.getText().toString().equals("");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_connect:
                // If the SSID is filled but the client is not connected, the tap does nothing. A
                // connection in any mode other than P2P shows a tip dialog instead of switching.
                if (checkAvailable())
                    if (p2PClient != null && p2PClient.isConnected()) {
                        if (Global.getInstance().getConnectMode() == ConnectMode.P2P) {
                            switchWiFi();
                        } else {
                            myCustomerDialog(getString(R.string.setting_connect_switch_wifi_p2p_tips), getString(R.string.OK), (dialog, which) -> dialog.dismiss(), null, null).show();
                        }
                    }
                break;
            case R.id.layout_left:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int i) {
        // Copies the tapped row's SSID into the SSID field; the password is left for the user to
        // type.
        et_wifi_ssid.requestFocus();
        et_wifi_ssid.setText(wifisBeanList.get(i).getSsid());
    }

}
