/*
 * A foreground Android service that watches connectivity and switches the app between a direct
 * Wi-Fi socket link to the device and P2P mode. onCreate takes the shared P2PService and
 * SocketServices from Global, registers on EventBus and with a network callback, and posts a
 * ServiceMessageEvent with tag 1. When a network appears, the Wi-Fi IP decides the mode. If it
 * contains CommonConstant.WIFI_DIRECT_IP, the process is bound to that network, the socket
 * connects, and a P2P_INFO request is sent; the reply comes back as an IoMessage that adds a
 * P2PClient. Otherwise the socket is dropped and P2P clients may be rebuilt from the database.
 * Each switch posts a ConnectMessageEvent, and onDestroy undoes the registrations and calls
 * Global.destroyGlobal.
 */
package com.evrino.rollereye.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ServiceMessageEvent;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.DataBase.P2PClientHelper;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.P2P.P2PService;
import com.evrino.rollereye.R;
import com.evrino.rollereye.RollerEyeApplication;
import com.evrino.rollereye.Utils.JCType;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class NetWorkBacService extends Service {
    private String TAG = "NetWorkBacService";
    /**
     * Serves as both the notification channel id and the builder's channel id, so the two always
     * match.
     */
    private String notificationId = "123";
    private String notificationName = "Moorebot Scout";

    private P2PService p2PService;
    private SocketServices socketServices;
    private String current_connect_wifi_ssid = null;
    /**
     * Last state the broadcast path acted on: null means no network, an empty string means mobile
     * data, and any other value is a Wi-Fi IP, which lets a repeated broadcast for the same state
     * return early.
     */
    private String current_connect_wifi_ip = null;
    /**
     * Pairs the start and stop events: tag 2 is posted in onDestroy only if onCreate posted tag 1.
     */
    private boolean isStart = false;
    /**
     * Holds the pending wait-then-send job, so a new direct connection can dispose the old one
     * before starting another.
     */
    private Disposable socketCommandDisposable;



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //绑定通知,使服务变为前台进程
        startForegroundService();

        Log.i(TAG, "初始化P2P");
        //P2P初始化
        p2PService = Global.getInstance().getP2PService();
        // Both objects are shared instances owned by Global; this service drives them, and
        // onDestroy leaves their teardown to Global.destroyGlobal.
        socketServices = Global.getInstance().getSocketServices();

        // EventBus throws if the same subscriber registers twice, hence the isRegistered check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }


        // 网络监听方式
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The builder's default request has no transport filter, so Wi-Fi and cellular networks
        // both reach the callback and the mode is chosen by IP inside it.
        NetworkRequest request = new NetworkRequest.Builder().build();
        networkCallback = new NetworkCallbackImpl();
        if (connectivityManager != null) {
            // Paired with unregisterNetworkCallback in onDestroy, which is why the same
            // networkCallback instance is kept in a field.
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }


        // A new instance starts with isStart false, so tag 1 is posted once per creation.
        if (!isStart) {
            isStart = true;
            ServiceMessageEvent.Message message = new ServiceMessageEvent.Message();
            message.setTag(1);
            Log.i(TAG, "init service");
            EventBus.getDefault().post(new ServiceMessageEvent(message));
        }
    }

    /**
     * Only logs the active network's state, type and extra info; it changes nothing.
     */
    public void getType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            Log.e(TAG, "yyy-type: " + activeNetworkInfo.isAvailable() + " " + activeNetworkInfo.isConnected() + " " + activeNetworkInfo.toString());
            Log.e(TAG, "yyy-type: " + activeNetworkInfo.getSubtypeName() + " " + activeNetworkInfo.getTypeName() + " " + activeNetworkInfo.getExtraInfo());
        }
    }

    private void startForegroundService() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; creating a channel with an existing id
        // updates it instead of adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(notificationId, notificationName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(false);
            manager.createNotificationChannel(notificationChannel);
        }
        // startForeground needs a non-zero notification id, and 1 meets that.
        startForeground(1, getNotification());
    }

    private android.app.Notification getNotification() {
        // The one-argument Builder is the older form; setChannelId below attaches the channel on
        // API 26 and later.
        android.app.Notification.Builder builder = new android.app.Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(notificationId);
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_img_logo))
                .setSmallIcon(R.drawable.ic_img_logo_transparent)
                .setContentTitle(getString(R.string.network_service))
                .setContentText(getString(R.string.running))
                .setAutoCancel(true);
        return builder.build();
    }

    /**
     * 注册wifi广播接收器
     */
    private NetworkChangeReceiver networkChangeReceive;

    private void RegisterWifiRecever() {
        networkChangeReceive = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // A receiver registered at runtime, as here, still gets CONNECTIVITY_CHANGE on recent
        // Android releases, where receivers declared in the manifest no longer do.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkChangeReceive, intentFilter);
    }

    /**
     * @return true:有已连接的网络
     */
    private boolean wifiIsEnable() {
        // Returns true as soon as any network, of any type, reports CONNECTED; an empty network
        // array gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();
        for (Network network : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * 监听网络变化
     */
    class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * Reads the active NetworkInfo and chooses one of three paths. No network tears down both
         * transports. Connected Wi-Fi picks direct mode or P2P from the IP. Connected mobile data
         * goes to P2P.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //检测网络模式
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            ConnectMessageEvent.Message message = new ConnectMessageEvent.Message();
            if (networkInfo == null) {
                Log.i(TAG, "网络变化，关闭网络");
                // With no active network, the socket and every P2P client are dropped, and the IP
                // is reset to null so the next connection is always acted on.
                socketServices.disConnect();
                p2PService.removeAllClients();
                current_connect_wifi_ip = null;
                message.setTag(34);
                EventBus.getDefault().post(new ConnectMessageEvent(message));
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                //wifi


                ((RollerEyeApplication) getApplication()).bindAccount();
                String new_ip = getWifiIp();

                if (current_connect_wifi_ip != null && current_connect_wifi_ip.equals(new_ip)) {
                    return;
                }
                Log.i(TAG, "ip:" + new_ip);

                //是否为Wifi直连模式
                if (new_ip.contains(CommonConstant.WIFI_DIRECT_IP)) {
                    Log.i(TAG, "网络变化，关闭P2P");
                    //关闭P2P网络
                    p2PService.removeAllClients();

                    //wifi直连模式
                    Log.i(TAG, "wifi直连");
                    //TCP_IP初始化
                    socketServices.connect();
                    Global.getInstance().setSynServer(true);
                    Global.getInstance().setConnectMode(ConnectMode.WIFIDIRECT);
                    message.setTag(33);
                    EventBus.getDefault().post(new ConnectMessageEvent(message));

                    // Started after connect so the background wait can see the socket come up
                    // before it sends.
                    sendSocketCommand();
                } else {
                    //P2P模式
                    socketServices.disConnect();
                    // P2P clients are rebuilt only once a direct session has set the synServer
                    // flag; without it, the existing clients are left as they are.
                    if (Global.getInstance().isSynServer()) {
                        Log.i(TAG, "网络变化，关闭P2P");
                        //关闭P2P网络
                        p2PService.removeAllClients();
                        initP2PClinets();
                    }
                    Log.i(TAG, "P2P模式");
                    Global.getInstance().setConnectMode(ConnectMode.P2P);
                    message.setTag(32);
                    EventBus.getDefault().post(new ConnectMessageEvent(message));
                }
                // Recorded only after a branch has run, so the early return above leaves the
                // previous IP in place.
                current_connect_wifi_ip = new_ip;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnected()) {
                //手机网络

                ((RollerEyeApplication) getApplication()).bindAccount();
                // An empty string means mobile data was already handled, so a second mobile
                // broadcast returns here; null or a Wi-Fi IP lets it through.
                if (current_connect_wifi_ip != null && current_connect_wifi_ip.equals("")) {
                    return;
                }

                //P2P模式
                socketServices.disConnect();
                if (Global.getInstance().isSynServer()) {
                    Log.i(TAG, "网络变化，关闭P2P");
                    //关闭P2P网络
                    p2PService.removeAllClients();
                    initP2PClinets();
                }
                Log.i(TAG, "手机网络P2P模式");
                Global.getInstance().setConnectMode(ConnectMode.P2P);
                message.setTag(32);
                EventBus.getDefault().post(new ConnectMessageEvent(message));


                current_connect_wifi_ip = "";
            }
        }
    }

    /**
     * Waits for the socket on a new thread, polling every 500 ms until it reports connected. It
     * then pauses another 500 ms and emits once, and the consumer sends a single P2P_INFO command.
     * The device's reply arrives later as an IoMessage handled by Event.
     */
    private void sendSocketCommand() {
        // Disposes a wait left from an earlier direct connection before starting a new one.
        if (socketCommandDisposable != null) {
            socketCommandDisposable.dispose();
        }
        socketCommandDisposable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // There is no timeout: the loop polls until the socket connects or the thread is
                // interrupted, and an interrupt in either sleep ends the job without sending.
                while (true) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (socketServices.isConnect()) {
                        break;
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                emitter.onNext("");
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        String command = RollerEyeApi.Command.P2P_INFO.to_JSONstring(null);
                        socketServices.send(command);
                    }
                });
    }

    /**
     * 测试socket通信
     */
    private void testSocketCommand() {
        // Every 500 ms, sends a timestamp over the socket and appends the same text to result.txt
        // in external storage. Any exception in a tick is caught and ignored, so the interval
        // keeps running.
        Observable.interval(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        try {
                            Global.getInstance().getSocketServices().send("当前时间戳：" + System.currentTimeMillis());
                            File file = new File(Environment.getExternalStorageDirectory(), "result.txt");

                            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
                            writer.write("当前时间戳：" + System.currentTimeMillis() + "\r\n");
                            writer.flush();
                        } catch (Exception e) {

                        }

                    }
                });
    }

    /**
     * EventBus delivers this on the main thread. Only socket messages with id 1007 are acted on:
     * the body's sn and its p2p uid, user, passwd and key become a P2PClient added to the shared
     * P2PService. A missing key or malformed JSON throws JSONException, which is printed, and the
     * message is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage messageEvent) {
        if (messageEvent.getType() == IoMessage.SOCKET_TYPE) {
            String result = messageEvent.getBody();
            try {
                JSONObject jsonObject = new JSONObject(result);
                int id = jsonObject.getInt("id");
                Log.i(TAG, "socket message id:" + id);
                if (id == 1007) {
                    JSONObject p2pObject = jsonObject.getJSONObject("body").getJSONObject("p2p");
                    String sn = jsonObject.getJSONObject("body").getString("sn");

                    String uid = p2pObject.getString("uid");
                    String yunwangUser = p2pObject.getString("user");
                    String yunwangPasswd = p2pObject.getString("passwd");
                    String p2pkey = p2pObject.getString("key");

                    P2PClient p2PClient = new P2PClient(sn, uid, yunwangUser, yunwangPasswd, p2pkey);
                    Log.i(TAG, "UID:" + uid);
                    p2PService.addClient(p2PClient);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化P2P
     */
    private void initP2PClinets() {
        //获取数据库中的设备信息
        P2PClientHelper p2PClientHelper = new P2PClientHelper(this);
        // Rebuilds a client for every stored device; an empty list adds none. A map missing a key
        // gives null for that field, and the null is passed to P2PClient as is.
        List<Map<String, String>> devices = p2PClientHelper.getDevices();
        //所有设备上线
        for (Map<String, String> device : devices) {
            String sn = device.get("sn");
            String uid = device.get("uid");
            String yunwangUser = device.get("username");
            String yunwangPasswd = device.get("password");
            String p2pkey = device.get("p2pkey");
            P2PClient p2PClient = new P2PClient(sn, uid, yunwangUser, yunwangPasswd, p2pkey);
            Log.i(TAG, "UID:" + uid);
            p2PService.addClient(p2PClient);
        }
        test();
    }

    /**
     * 测试用，不用管
     */
    private void test() {
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        // Teardown roughly reverses onCreate: leave the foreground, post tag 2, unregister the
        // receiver, clear the process binding, remove the network callback, leave EventBus,
        // dispose the socket job, then let Global destroy the shared services.
        stopForeground(true);
        super.onDestroy();

        Log.i(TAG, "destroy on");

        // Posted only if onCreate posted tag 1, so a stop event always follows a start event.
        if (isStart) {
            isStart = false;
            ServiceMessageEvent.Message message = new ServiceMessageEvent.Message();
            message.setTag(2);
            Log.i(TAG, "stop service");
            EventBus.getDefault().post(new ServiceMessageEvent(message));
        }

        if (null != networkChangeReceive) {
            unregisterReceiver(networkChangeReceive);
        }
        Log.i(TAG, "destroy finish");

        if (connectivityManager != null) {
            // Clearing the binding makes sockets the process opens later use the system default
            // network again.
            connectivityManager.bindProcessToNetwork(null);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (socketCommandDisposable != null) {
            socketCommandDisposable.dispose();
        }

        // destroy all
        Global.getInstance().destroyGlobal();
    }


    /**
     * 获取当前wifi的ip
     */
    public String getWifiIp() {
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return JCType.int2Ip(wm.getConnectionInfo().getIpAddress());
        } catch (Exception e) {
            return "0.0.0.0";
        }

    }

    /**
     * Gets the SSID of the wifi you are connected to
     *
     * @return the SSID without quotes
     */
    public String getWIFISSID() {
        // Only API 27 passes the outer test. There, the SSID comes from the active network's extra
        // info with quotes removed, or "" when there is no connected network or no extra info.
        // Other levels read WifiInfo.getSSID, with quotes stripped from API 19 on.
        if (Build.VERSION.SDK_INT > 26 && Build.VERSION.SDK_INT <= 27) {
            if (Build.VERSION.SDK_INT == 27) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getExtraInfo() != null) {
                        return networkInfo.getExtraInfo().replace("\"", "");
                    }
                }
            }
            return "";
        } else {
            WifiManager mWiFiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo mWifiInfo = mWiFiManager.getConnectionInfo();
            if (Build.VERSION.SDK_INT < 19) {
                return mWifiInfo.getSSID();
            } else {
                return mWifiInfo.getSSID().replace("\"", "");
            }
        }
    }

    public long getTime() {
        // Concatenates year to second into 14 digits in the device's default time zone and parses
        // them as a long; 14 digits fit easily within a long's range.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        return Long.valueOf(df.format(new Date()));
    }

    // Network Monitoring
    private ConnectivityManager connectivityManager;
    /**
     * Kept so the exact instance registered in onCreate can be unregistered in onDestroy.
     */
    private NetworkCallbackImpl networkCallback;

    private class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
        /**
         * One Message instance is reused for every event this callback posts, and its tag is
         * overwritten each time.
         */
        ConnectMessageEvent.Message message = new ConnectMessageEvent.Message();

        // Notified when the system connects to a new network and is ready for connection
        @Override
        public void onAvailable(final Network network) {
            super.onAvailable(network);
            ((RollerEyeApplication) getApplication()).bindAccount();
            // getWifiIp returns the Wi-Fi address even when the network just announced is
            // cellular, so the type check below keeps a cellular arrival from rebinding while on
            // the direct Wi-Fi.
            String new_ip = getWifiIp();
            Log.i(TAG, "ip:" + new_ip);

            //是否为Wifi直连模式
            if (new_ip.contains(CommonConstant.WIFI_DIRECT_IP)) {
                if (connectivityManager.getNetworkInfo(network) != null && connectivityManager.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
                    // Clearing and then binding routes this process's new sockets over this Wi-Fi
                    // network even when the system's default network is another one.
                    connectivityManager.bindProcessToNetwork(null);
                    connectivityManager.bindProcessToNetwork(network);
                    Log.i(TAG, "网络变化，关闭P2P");
                    //关闭P2P网络
                    p2PService.removeAllClients();
                    p2PService.reInit();
                    //wifi直连模式
                    Log.i(TAG, "wifi直连");
                    //TCP_IP初始化
                    socketServices.connect();
                    Global.getInstance().setSynServer(true);
                    Global.getInstance().setConnectMode(ConnectMode.WIFIDIRECT);
                    message.setTag(33);
                    EventBus.getDefault().post(new ConnectMessageEvent(message));
                    sendSocketCommand();
                }

            } else {
                // Clears any direct-mode binding so traffic returns to the system default network
                // before switching to P2P.
                connectivityManager.bindProcessToNetwork(null);
                socketServices.disConnect();
                if (Global.getInstance().isSynServer()) {
                    Log.i(TAG, "网络变化，关闭P2P");
                    //关闭P2P网络
                    p2PService.removeAllClients();
                    p2PService.reInit();
                    initP2PClinets();
                }
                Log.i(TAG, "P2P模式");
                Global.getInstance().setConnectMode(ConnectMode.P2P);
                message.setTag(32);
                EventBus.getDefault().post(new ConnectMessageEvent(message));
            }
        }

        /**
         * 在该网络断开连接前，调用该方法。
         *
         * @param network    网络id
         * @param maxMsToLive 延迟触发{@link #onLost(Network)}的时间。
         */
        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
            Log.e(TAG, "onLosing");
        }

        /**
         * 网络断开
         * @param network 网络id
         */
        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // Losing the bound direct network switches to P2P on the remaining network; losing the
            // last network tears everything down.
            Log.e(TAG, "onLost:");
            // getBoundNetworkForProcess is null when nothing is bound, so equals gives false, and
            // losing an unbound network does nothing unless no network is left.
            boolean wasBound = network.equals(connectivityManager.getBoundNetworkForProcess());
            if (wasBound) {
                connectivityManager.bindProcessToNetwork(null);
            }
            // Checked after unbinding: with no remaining default network, this runs the same full
            // teardown as onUnavailable and posts tag 34.
            if (connectivityManager.getActiveNetwork() == null) {
                onUnavailable();
            } else if (wasBound) {
                socketServices.disConnect();
                if (Global.getInstance().isSynServer()) {
                    p2PService.removeAllClients();
                    p2PService.reInit();
                    initP2PClinets();
                }
                Global.getInstance().setConnectMode(ConnectMode.P2P);
                message.setTag(32);
                EventBus.getDefault().post(new ConnectMessageEvent(message));
            }

        }

        /**
         * 网络的能力发生变化时回调
         */
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            // Only logs the transport and capabilities and never changes the mode; VALIDATED is
            // logged only when INTERNET is absent, since it sits in the else branch.
            super.onCapabilitiesChanged(network, networkCapabilities);
            // 网络类型是否是wifi
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Log.e(TAG, "onCapabilitiesChanged: 网络类型为wifi");
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                Log.e(TAG, "onCapabilitiesChanged: 蜂窝网络");
            } else {
                Log.e(TAG, "onCapabilitiesChanged: 其他网络");
            }

            // 网络是否具备互联网能力
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                Log.e(TAG, "onCapabilitiesChanged: 连接上了");
            } else if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                Log.e(TAG, "onCapabilitiesChanged: 连接上了(互联网可通信)");
            }
        }

        /**
         * 当网络连接的属性被改变，回调该方法
         * 例如：http代理被改变
         */
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            Log.e(TAG, "onLinkPropertiesChanged");

        }

        /**
         * 请求的网络不可用时回调
         */
        @Override
        public void onUnavailable() {
            super.onUnavailable();
            Log.e(TAG, "onUnavailable");
            // Also reached directly from onLost when no active network remains. It drops the
            // socket and all P2P clients and resets the remembered IP to null, so the broadcast
            // path will act on the next network.
            socketServices.disConnect();
            p2PService.removeAllClients();
            current_connect_wifi_ip = null;
            message.setTag(34);
            EventBus.getDefault().post(new ConnectMessageEvent(message));
        }
    }
}
