/*
 * Walks the user through giving a device a Wi-Fi network. The screen lists nearby networks from
 * the system's last scan. On Connect it asks the device for its serial number over the shared
 * socket service, and Event chains the replies: 1001 sends the SSID and password, 1002 sends the
 * bind command, and 1003 starts server binding. sendBind2Server polls an HTTP bind call until the
 * server returns device data, which is stored and made the default device, or until a 60-second
 * timer started on Connect shows the failure dialog. These steps share the loading dialog's
 * visibility, three disposables, and the SN, bindKey and isFirst fields. A separate path joins the
 * phone itself to the typed network through WifiManager and then starts the same server binding.
 */
package com.evrino.rollereye.UI.Activity.Setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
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
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ServerBean.BindBean;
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
import com.evrino.rollereye.UI.Adapter.ScanWiFiResultAdapter;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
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
 * Acts as the click listener for the back layout and the Connect button, and as the adapter's item
 * callback, so a tapped scan result fills the SSID field.
 */
public class WiFiConfigActivityBAC extends BaseActivity implements View.OnClickListener, ScanWiFiResultAdapter.onItemCallback {
    private LinearLayout layout_left;
    private TextView center_title;
    private Button btn_connect;
    private TextView activity_guide_wifi_support_warnning;
    private String TAG="WiFiConfigActivity";
    private TextInputLayout activity_guide_wifi_ssid_layout;
    private LoadingDialog alertDialog;
    private CustomDialog ConfigFailDialog;
    private CustomDialog ConfigSuccessDialog;
    private CustomDialog ConfigNoPermission;
    /**
     * Serial number and bind key come from the device's 1001 reply. Both are passed to the server
     * bind call, so they must be set before sendBind2Server runs.
     */
    private String SN="";
    private String bindKey="";
    /**
     * Set to 0 when the 1001 reply reports wifi as true, otherwise 1. It is sent unchanged as the
     * last argument of the bind request.
     */
    private int isFirst=0;
    /**
     * Counts poll ticks in sendBind2Server. It is reset to 0 on each start, and polling stops once
     * it passes 30.
     */
    private int tryServerBind=0;
    /**
     * Hold the poll interval, the most recent single bind request (each tick overwrites it), and
     * the 60-second timeout started by the Connect button.
     */
    private Disposable myServerRetryDispose;
    private Disposable myServerResponseDispose;
    private Disposable myConfigDispose;
    private TextInputEditText et_wifi_ssid;
    private TextInputEditText et_wifi_password;
    private SocketServices socketServices;
    private RecyclerView activity_wifi_rv;
    private ScanWiFiResultAdapter scanWiFiResultAdapter;
    /**
     * The same list instance the adapter was built with, so scanWifiInfo refills it in place and
     * onItemClick indexes it by adapter position.
     */
    private List<ScanResult> scanWifiList=new ArrayList<>();
    private NetworkChangeReceiver networkChangeReceive;
    /**
     * Set in setUpData through initWifiManage. mWifiInfo is the connection snapshot from that
     * moment, and disconnectWifi takes its network id from it.
     */
    private WifiManager mWifiManager;
    private WifiInfo mWifiInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        fullScreen();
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

    private void initEvent() {
        layout_left.setOnClickListener(this);
        btn_connect.setOnClickListener(this);
        et_wifi_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; returning false for any other action leaves
                // its default handling in place.
                boolean isConsume = false;
                switch (actionId){
                    case EditorInfo.IME_ACTION_DONE:
                        // Clearing focus triggers the focus listener below, which calls
                        // fullScreen, before the keyboard is hidden.
                        et_wifi_password.clearFocus();
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        if(imm != null){
                            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                        }
                        isConsume=true;
                        break;
                }
                return isConsume;
            }
        });
        et_wifi_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    fullScreen();
                }
            }
        });
    }

    /**
     * Must run before setUpData, which reads center_title and the warning text view assigned here.
     * initDialog at the end builds the three result dialogs once, so later callbacks only have to
     * show them.
     */
    private void initView(){
        btn_connect=findViewById(R.id.btn_connect);
        center_title=findViewById(R.id.center_title);
        center_title.setVisibility(View.VISIBLE);
        layout_left=findViewById(R.id.layout_left);
        activity_guide_wifi_support_warnning=findViewById(R.id.activity_guide_wifi_support_warnning);
        activity_guide_wifi_ssid_layout=findViewById(R.id.activity_guide_wifi_ssid_layout);
        et_wifi_ssid=findViewById(R.id.activity_guide_wifi_ssid_et);
        et_wifi_password=findViewById(R.id.activity_guide_wifi_pwd_et);
        alertDialog=new LoadingDialog(this);
        alertDialog.setMessage(getString(R.string.remote_wifi_config_tips));
        alertDialog.setTitle(getString(R.string.Configuring));
        activity_wifi_rv=findViewById(R.id.activity_wifi_rv);
        // The adapter receives scanWifiList itself, together with this activity as its click
        // callback.
        scanWiFiResultAdapter=new ScanWiFiResultAdapter(this,scanWifiList,this);
        activity_wifi_rv.setLayoutManager(new LinearLayoutManager(this));
        activity_wifi_rv.setItemAnimator(new DefaultItemAnimator());
        activity_wifi_rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        activity_wifi_rv.setAdapter(scanWiFiResultAdapter);
        initDialog();
    }

    /**
     * Each dialog inflates its own copy of the content layout because an inflated view can have
     * only one parent. The failure and no-permission dialogs close this screen on OK, while the
     * success dialog opens ScoutActivity before closing it.
     */
    private void initDialog(){
        //configFailDialog
        CustomDialog.Builder builder=new CustomDialog.Builder(this);
        View customerContetView=View.inflate(this,R.layout.customer_dialog_img_content,null);
        TextView customerContetTextView=customerContetView.findViewById(R.id.custom_dialog_img_content_tv);
        customerContetTextView.setText(getString(R.string.remote_wifi_config_failed));
        customerContetTextView.setGravity(Gravity.LEFT);
        ImageView customerImg=customerContetView.findViewById(R.id.custom_dialog_img_content_img);
        customerImg.setImageResource(R.drawable.ic_img_config_fail);
        builder.setScale(0.55F);
        builder.setContentView(customerContetView);
        builder.setTitle(getString(R.string.remote_wifi_config_timeout));
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        ConfigFailDialog = builder.create();

        CustomDialog.Builder successbuilder=new CustomDialog.Builder(this);
        View customerContentSuccessView=View.inflate(this,R.layout.customer_dialog_img_content,null);
        TextView customerContetSuccessTextView=customerContentSuccessView.findViewById(R.id.custom_dialog_img_content_tv);
        customerContetSuccessTextView.setText(getString(R.string.remote_wifi_config_success));
        ImageView customerSuccessImg=customerContentSuccessView.findViewById(R.id.custom_dialog_img_content_img);
        customerSuccessImg.setImageResource(R.drawable.ic_img_config_success);
        successbuilder.setScale(0.55F);
        successbuilder.setContentView(customerContentSuccessView);
        successbuilder.setTitle(getString(R.string.Note));
        successbuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent=new Intent();
                intent.setClass(WiFiConfigActivityBAC.this, ScoutActivity.class);
                startActivity(intent);
                finish();
            }
        });
        ConfigSuccessDialog=successbuilder.create();

        CustomDialog.Builder permissionbuilder=new CustomDialog.Builder(this);
        View permissionCustomerContetView=View.inflate(this,R.layout.customer_dialog_img_content,null);
        TextView permissionCustomerContetTextView=permissionCustomerContetView.findViewById(R.id.custom_dialog_img_content_tv);
        permissionCustomerContetTextView.setText(getString(R.string.remote_wifi_config_no_permission));
        ImageView permissionCustomerImg=permissionCustomerContetView.findViewById(R.id.custom_dialog_img_content_img);
        permissionCustomerImg.setImageResource(R.drawable.ic_img_config_fail);
        permissionbuilder.setScale(0.55F);
        permissionbuilder.setContentView(permissionCustomerContetView);
        permissionbuilder.setTitle(getString(R.string.Note));
        permissionbuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        ConfigNoPermission=permissionbuilder.create();
    }


    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();
        // The guard matters because EventBus rejects a second registration of the same subscriber,
        // and onResume runs again after every pause.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // The list is rebuilt on every resume, so returning from the system Wi-Fi settings shows
        // whatever scan results the system holds at that point.
        scanWifiInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While the screen is paused, device replies are not delivered to Event, so the chain of
        // requests does not advance during that time.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }
    @Override
    protected void setUpData(Bundle savedInstanceState) {
        // Relies on initView having already assigned center_title and the warning text view.
        initWifiManage(this);
        socketServices= Global.getInstance().getSocketServices();
        center_title.setText(getString(R.string.remote_wifi_config));
        SpannableString spannableString=new SpannableString(activity_guide_wifi_support_warnning.getText().toString());
        Drawable drawable=getDrawable(R.drawable.ic_img_warnning);
        // The icon is sized to 80% of the text line height; for example, a 50 px line gives 40 by
        // 40 px bounds.
        drawable.setBounds(0,0,(int)(activity_guide_wifi_support_warnning.getLineHeight()*0.8),(int)(activity_guide_wifi_support_warnning.getLineHeight()*0.8));
        // The image span replaces the first three characters of the warning text with the icon, so
        // that text must be at least three characters long or setSpan throws.
        spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), 0, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        activity_guide_wifi_support_warnning.setText(spannableString);
    }


    /**
     * First step of the device chain: asks the device for its serial number, sending the current
     * user id. The reply is handled as id 1001 in Event.
     */
    private void  GetSnData(){
        RollerEyeApi.Command command= RollerEyeApi.Command.DEVICE_SN;
        JSONObject body=new JSONObject();
        try{
            body.put("userID", Global.getInstance().getUser_id());
        }catch (JSONException e){
            e.printStackTrace();
        }
        String api=command.to_JSONstring(body);
        socketServices.send(api);
    }
    /**
     * Second step, sent after the 1001 reply. It carries the SSID and password exactly as typed,
     * under the keys sid and passwd.
     */
    private void SendWiFiData(){
        RollerEyeApi.Command command= RollerEyeApi.Command.WIFICONFIG_WIFI;
        JSONObject body=new JSONObject();
        try{
            body.put("sid",et_wifi_ssid.getText().toString());
            body.put("passwd",et_wifi_password.getText().toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
        String api=command.to_JSONstring(body);
        socketServices.send(api);
    }
    /**
     * Third step, sent after the 1002 reply with no body. Its reply, 1003, starts server polling.
     */
    private void SendBindCommand(){
        RollerEyeApi.Command command= RollerEyeApi.Command.WIFICONFIG_BIND;
        String api=command.to_JSONstring(null);
        socketServices.send(api);
    }
    /**
     * Runs on the main thread so it can touch dialogs directly. A non-JSON body, or one missing
     * id, body or status, throws JSONException, which is only printed; all state stays unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage ioMessage){
        try {
            JSONObject jobj=new JSONObject(ioMessage.getBody());
            int respondCode=jobj.getInt("id");
            Log.i(TAG,"receive msg id:"+respondCode);
            JSONObject body=jobj.getJSONObject("body");
            // A status of -1 ends the attempt at once with the failure dialog, whichever step it
            // answers. Ids other than 1001, 1002 and 1003 with any other status cause no action.
            if (body.getInt("status")==-1){
                alertDialog.dismiss();
                ConfigFailDialog.show();
            }else {
                // 1001: SN reply, 1002: wifi config reply, 1003: bind reply
                if (respondCode==1001){
                    SN=body.getString("sn");
                    bindKey=body.getString("bindKey");
                    if (body.getBoolean("wifi"))
                        isFirst=0;
                    else
                        isFirst=1;
                    // The Wi-Fi data goes out only after SN, bindKey and isFirst are stored, so
                    // the later bind uses the values from this reply.
                    SendWiFiData();
                }else  if (respondCode==1002){
                    SendBindCommand();
                } else if (respondCode==1003) {
                    sendBind2Server();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * The first tick comes after 1 second and then one every 2 seconds. Each tick fires an HTTP
     * request on the io scheduler whose answer is handled on the main thread. The counting happens
     * downstream of doOnNext, so the tick that pushes the counter to 31 still sends its request:
     * ticks land at 1, 3, 5 ... 61 seconds, 31 requests in all.
     */
    private void sendBind2Server(){
        // Reset so each start of polling gets the full number of ticks.
        tryServerBind=0;
        Log.i(TAG,"sn:"+SN+" isFirst:"+isFirst);
        Observable.interval(1,2, TimeUnit.SECONDS)
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        Log.i(TAG,"第 "+aLong+" 次轮询");
                        // Requests are not chained to one another, so an answer can arrive after
                        // later ticks have fired.
                        Global.getInstance().getHttpServices().getServerServiceAPI().bindRobot(Global.getInstance().getToken(WiFiConfigActivityBAC.this),SN,bindKey,isFirst).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<BindBean>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        myServerResponseDispose=d;
                                    }

                                    @Override
                                    public void onNext(BindBean bindBeanResponseJson) {
                                        // An earlier request answering after the timeout's failure
                                        // dialog is ignored.
                                        if (!alertDialog.isShowing()) return;
                                        Log.d(TAG,"msg code:"+bindBeanResponseJson.getCode()+" msg result:"+bindBeanResponseJson.getMsg());
                                        // Success with data completes binding. The device
                                        // credentials are saved locally, the user record is
                                        // updated, and the P2P service gets a client for this
                                        // device. The serial then becomes the default device
                                        // before the loading dialog closes and all three
                                        // disposables are cancelled.
                                        if (bindBeanResponseJson.getCode()==ServerConstent.CODE_SUCCESS&&null!=bindBeanResponseJson.getData()){
                                            ConfigSuccessDialog.show();
                                            Log.i(TAG,"bind uid:"+bindBeanResponseJson.getData().getUid());
                                            new P2PClientHelper(WiFiConfigActivityBAC.this).InsertDevice(SN,bindBeanResponseJson.getData().getUid(),bindBeanResponseJson.getData().getUser(),bindBeanResponseJson.getData().getPasswd(),bindBeanResponseJson.getData().getKey());
                                            new UserHelper(WiFiConfigActivityBAC.this).InsertUpdataUser(bindBeanResponseJson.getData().getUid(), Global.getInstance().getUsername(),Global.getInstance().getEmail());
                                            P2PClient client=new P2PClient(SN, bindBeanResponseJson.getData().getUid(), bindBeanResponseJson.getData().getUser(),bindBeanResponseJson.getData().getPasswd(), bindBeanResponseJson.getData().getKey());
                                            Global.getInstance().getP2PService().refreshClient(client);
                                            /**
                                             * 设置默认设备
                                             */
                                            SharedPreferenceData.setDefaultP2PClient(WiFiConfigActivityBAC.this,SN);
                                            alertDialog.dismiss();
                                            myConfigDispose.dispose();
                                            myServerRetryDispose.dispose();
                                            myServerResponseDispose.dispose();
                                        }else if (bindBeanResponseJson.getCode()==ServerConstent.CODE_SUCCESS){
                                            ConfigNoPermission.show();
                                            alertDialog.dismiss();
                                            myConfigDispose.dispose();
                                            myServerRetryDispose.dispose();
                                            myServerResponseDispose.dispose();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // Request errors are only logged; the next tick sends a
                                        // fresh request.
                                        Log.d(TAG,"error message:"+e.getMessage());
                                    }

                                    @Override
                                    public void onComplete() {

                                    }

                                });
                    }
                })
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        myServerRetryDispose=d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        tryServerBind++;
                        // Stops the interval on the 31st tick, when the counter first exceeds 30.
                        if (tryServerBind>30) {
                            myServerRetryDispose.dispose();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        tryServerBind++;
                        if (tryServerBind>30)
                            myServerRetryDispose.dispose();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }
    /**
     * Must run before the Wi-Fi helpers below, which read mWifiManager.
     */
    public void initWifiManage(Context context) {
        // 取得WifiManager对象
        mWifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
        // 取得WifiInfo对象
        mWifiInfo = mWifiManager.getConnectionInfo();
    }
    /** 断开当前wifi连接 */
    public void disconnectWifi() {
        // Disables the saved network from the snapshot taken in initWifiManage before
        // disconnecting, so the system does not simply rejoin it.
        mWifiManager.disableNetwork(mWifiInfo.getNetworkId());
        mWifiManager.disconnect();
    }
    /** 连接指定wifi */
    public boolean connectWiFi(){
        // The result is always true; the real outcome reaches connnectResult, which starts server
        // binding.
        connectWifiByNameAndPwd(et_wifi_ssid.getText().toString(),et_wifi_password.getText().toString());

        return true;
    }
    /** 扫描Wifi */
    private void scanWifiInfo(){
        // Clears first so the adapter never shows entries from a previous pass.
        scanWifiList.clear();
        WifiManager wifiManager=(WifiManager)getSystemService(WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        // getScanResults returns the results the system already holds. No new scan is requested
        // here, so the list can be empty right after Wi-Fi is switched on.
        List<ScanResult>list= wifiManager.getScanResults();
        if (null!=list&&list.size()>0){
            for (int i=0;i<list.size();i++){
                Log.i(TAG,list.get(i).SSID);
                // Drops entries with a null or blank SSID and any whose SSID contains
                // CommonConstant.WIFI_DIRECT. Several access points sharing one SSID each stay in
                // the list.
                if (null!=list.get(i).SSID&&!list.get(i).SSID.trim().equals("")&&!list.get(i).SSID.trim().contains(CommonConstant.WIFI_DIRECT)){
                    scanWifiList.add(list.get(i));
                }
            }
        }
        scanWiFiResultAdapter.updateUI();
    }
    /**
     * Takes a frequency in MHz and tests an open interval: 2412 gives true, 5180 gives false, and
     * 2400 or 2500 themselves give false.
     */
    public boolean is24GHz(int freq){
        return freq > 2400 && freq < 2500;
    }
    /** connect wifi, reusing an existing config when present */
    public boolean connectWiFi(String ssid, String password){
        // Returns false when initWifiManage has not run yet.
        if (mWifiManager == null) {
            Log.i(TAG, " ***** init first ***** ");
            return false;
        }
        // Saved configurations keep the SSID inside quote marks, so Home is compared in its quoted
        // form. The bare name is matched too.
        String tmpSSID = "\"" + ssid + "\"";
        // 如果已创建此配置则使用已创建的
        List<WifiConfiguration> existConfigs = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration existConfig : existConfigs) {
            if (tmpSSID.equals(existConfig.SSID) || ssid.equals(existConfig.SSID) ) {
                Log.i(TAG, " set wifi 1 = " + existConfig.SSID);
                // The first matching saved network is reused, and the password argument plays no
                // part in that case.
                return Change2Wifi(existConfig.networkId);
            }
        }
        // 创建wifi配置
        WifiConfiguration wifiConfig = createWifiInfo(ssid, password);
        // 添加配置
        int netID = mWifiManager.addNetwork(wifiConfig);
        // 检查是否添加成功
        if (netID == -1) {
            // addNetwork gives -1 when the system refuses the configuration, and no switch is
            // attempted then.
            Log.e(TAG,"操作失败,需要您到手机wifi列表中取消对设备连接的保存");
            return false;
        }
        return Change2Wifi(netID);
    }
    /**
     * 切换到指定的Wifi
     */
    private boolean Change2Wifi(int netId) {
        // Turns Wi-Fi on first if needed. enableNetwork with true as its second argument also
        // disables other networks so this one is chosen, and its boolean becomes the method's
        // result.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        if (!mWifiManager.enableNetwork(netId, true)) {
            Log.e(TAG,"切换到指定wifi失败");
            return false;
        }else {
            Log.i(TAG,"切换到指定wifi成功");
            return true;
        }
    }
    /**
     * create WifiConfiguration by ssid and password
     * @param ssid  ssid
     * @param password password
     * @return WifiConfiguration
     */
    private WifiConfiguration createWifiInfo(String ssid, String password) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();
        // Configurations store the SSID and pre-shared key inside quote marks; for example, Home
        // becomes the quoted form of Home.
        wifiConfig.SSID = "\"" + ssid + "\"";
        // An empty password gives an open network with key management NONE; any other password
        // gives WPA-PSK.
        if (password.equals("")) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            wifiConfig.preSharedKey = "\"" + password + "\"";
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        // Both cases allow CCMP and TKIP for group and pairwise ciphers, and the RSN protocol
        // only.
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        return wifiConfig;
    }


    /**
     * Starts server polling whatever the flag says; the flag is only logged.
     */
    public void  connnectResult(boolean isSuccess){
        Log.i(TAG,"connectResult:"+isSuccess);
        sendBind2Server();
    }
    /**
     * connect wifi by ssid and password
     * @param ssid ssid
     * @param pwd pwd
     */
    public void  connectWifiByNameAndPwd(String ssid,String pwd){
        if (null==mWifiManager){
            Log.i(TAG,"mWifiManager = null");
            return;
        }
        // Below Android Q the app adds and enables a saved configuration itself. Every branch here
        // ends in connnectResult, so polling starts after success or failure alike.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){//android 低版本  使用wifi configuration connect
            WifiConfiguration tempConfig = createWifiInfo(ssid,pwd);
            int newNetworkId = mWifiManager.addNetwork(tempConfig);
            if (newNetworkId==-1){
                Log.i(TAG,"操作失败,需要您到手机wifi列表中取消对设备连接的保存");
                connnectResult(false);
                return;
            }
            Log.i(TAG,"newNetworkId is:"+newNetworkId);
            //激活并连接wifi前先确保wifi已打开
            if (!mWifiManager.isWifiEnabled()) {
                mWifiManager.setWifiEnabled(true);
            }
            if (!mWifiManager.enableNetwork(newNetworkId, true)) {
                Log.i(TAG,"切换到指定wifi失败");
                connnectResult(false);
            }else {
                Log.i(TAG,"切换到指定wifi成功");
                connnectResult(true);
            }
        }else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){      //android api 29 connect wifi
            // From Q on, the phone is offered a network suggestion instead. Only the WPA2
            // suggestion goes into the list passed to the system.
            WifiNetworkSuggestion openNetworkSuggestion=new WifiNetworkSuggestion.Builder().setSsid(ssid).build();
            WifiNetworkSuggestion wifiNetworkSuggestion=new WifiNetworkSuggestion.Builder().setSsid(ssid)
                    .setWpa2Passphrase(pwd)
                    .setIsAppInteractionRequired(true)
                    .build();
            WifiNetworkSuggestion wifiNetworkSuggestion1=new WifiNetworkSuggestion.Builder().setSsid(ssid).setWpa3Passphrase(pwd).build();
            ArrayList<WifiNetworkSuggestion>networkSuggestions=new ArrayList<WifiNetworkSuggestion>(){
                {
                    add(wifiNetworkSuggestion);
                }
            };
            // A return of 0 means the suggestions were accepted. Any other status calls
            // connnectResult(false), and the receiver below is still registered.
            int i=mWifiManager.addNetworkSuggestions(networkSuggestions);
            Log.i(TAG,"status:"+i);
            if (i!=0)
                connnectResult(false);
            IntentFilter intentFilter =new IntentFilter(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);
            // Polling starts when the system broadcasts that it connected through this app's
            // suggestion. Any other action is ignored.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (! intent.getAction().equals(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)) {
                        return;
                    }
                    connnectResult(true);
                }
            },intentFilter);

        }
    }
    /**
     * Keeps the receiver in networkChangeReceive so onDestroy can unregister it; onDestroy checks
     * for null because this may never have run.
     */
    private void RegisterWifiRecever() {
        networkChangeReceive = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);
        registerReceiver(networkChangeReceive, filter);
    }
    /**
     * Handles the broadcast the same way as the inline receiver in connectWifiByNameAndPwd: only
     * the post-connection broadcast leads to connnectResult(true).
     */
    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (! intent.getAction().equals(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)) {
                return;
            }
            connnectResult(true);
        }
    }

    /**
     * Only an empty SSID is rejected, with a short snackbar. A password is not required, and a
     * whitespace-only SSID passes.
     */
    private boolean checkAvailable(){
        if (et_wifi_ssid.getText().toString().equals(""))
            Snackbar.make(findViewById(R.id.btn_connect), getString(R.string.remote_wifi_config_select), Snackbar.LENGTH_SHORT).show();
        return !et_wifi_ssid.getText().toString().equals("");
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_left:
                finish();
                break;
            case R.id.btn_connect:
                if (checkAvailable()) {
                    // In P2P mode nothing is sent to the device; the user is only taken to the
                    // system Wi-Fi settings screen.
                    if (Global.getInstance().getConnectMode()== ConnectMode.P2P) {
                        myCustomerDialog(getString(R.string.guide_connect_device), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }, null, null).show();
                    }else {
                        // Starts the device chain and, alongside it, a single 60-second timeout
                        // that covers all device steps and server polling together.
                        GetSnData();
                        Observable.timer(60, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<Long>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        myConfigDispose = d;
                                    }

                                    @Override
                                    public void onNext(Long aLong) {
                                        // The null checks cover a timeout that fires before
                                        // polling ever started.
                                        if (null!=myServerRetryDispose)
                                            myServerRetryDispose.dispose();
                                        if (null!=myServerResponseDispose)
                                            myServerResponseDispose.dispose();
                                        // Dismissing the loading dialog also makes any late bind
                                        // answer return early in onNext.
                                        alertDialog.dismiss();
                                        ConfigFailDialog.show();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                    }

                                    @Override
                                    public void onComplete() {
                                    }
                                });
                        alertDialog.show();
                    }
                }
                break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the poll, the last request and the timeout, so none of them shows a dialog for a
        // destroyed activity.
        if (null!=myServerRetryDispose){
            myServerRetryDispose.dispose();
        }
        if (null!=myServerResponseDispose){
            myServerResponseDispose.dispose();
        }
        if (null!=myConfigDispose){
            myConfigDispose.dispose();
        }
        if (null!=networkChangeReceive)
        unregisterReceiver(networkChangeReceive);
    }
    @Override
    public void onItemClick(View view, int position) {
        // Fills the SSID field with the tapped entry's SSID; the password field is left as it is.
        et_wifi_ssid.requestFocus();
        et_wifi_ssid.setText(scanWifiList.get(position).SSID);
    }
}
