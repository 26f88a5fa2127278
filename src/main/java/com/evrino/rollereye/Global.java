/*
 * Process-wide singleton that holds the logged-in user's fields, device status values, the
 * connection mode and lazily built service objects for socket, HTTP, P2P and RTSP traffic. Each
 * service getter creates its object on first use, and the matching destroy method releases it and
 * clears the field so the next getter call builds a fresh one. The user token and cached login
 * records are not kept in fields but read, written and cleared through SharedPreferenceData. Only
 * getInstance, getContext and the P2P client accessors take a lock; the other fields are accessed
 * unguarded.
 */
package com.evrino.rollereye;

import android.content.Context;

import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.P2P.P2PService;
import com.evrino.rollereye.Services.HttpServices;
import com.evrino.rollereye.Services.RTSPServices;
import com.evrino.rollereye.Services.SocketServices;

public class Global {
    //初始化
    public boolean FirstStartup = false;
    /**
     * Created on the first getInstance call and then returned to every caller.
     */
    private static Global instance;

    //全局上下文
    Context context_ = null;

    //用户信息
    private String username = "";
    private String password = "";
    private String email = "";
    private String user_id = "";
    private String vip_expire_date = "";
    private boolean synServer = false;
    /**
     * Battery, charge and WiFi signal start at -1 and keep that value until a setter stores a
     * reported one.
     */
    private int battery = -1;
    private int batteryCharge = -1;
    private int wifiSignal = -1;
    private String region = "";

    //连接模式
    public ConnectMode connectMode;

    //下载Session计数
    public int downloadSession;

    private String appTime = "";

    public String getAppTime() {
        return appTime;
    }

    public void setAppTime(String appTime) {
        this.appTime = appTime;
    }

    //用户token
    public String getToken(Context context) {
        // Not cached here: every call reads it through SharedPreferenceData, so a setToken or
        // destroyUserInfo is seen on the next read.
        return SharedPreferenceData.getUserToken(context);
    }


    public int getDownloadSession() {
        // Post-increment, so each call returns the current count and then advances it: from the
        // default 0, three calls return 0, 1 and 2. setDownloadSession sets the next value to be
        // returned.
        return downloadSession++;
    }

    public void setDownloadSession(int downloadSession) {
        this.downloadSession = downloadSession;
    }

    public void setToken(Context context, String token) {
        SharedPreferenceData.setUserToken(context, token);
    }

    //socket服务
    public SocketServices socketServices;

    public SocketServices getSocketServices() {
        // Lazy creation with no lock, so two threads calling at once could each build an instance.
        if (socketServices == null) {
            socketServices = new SocketServices();
        }
        return socketServices;
    }

    //http服务
    public HttpServices httpServices;

    public HttpServices getHttpServices() {
        if (httpServices == null) {
            httpServices = new HttpServices();
        }
        return httpServices;
    }

    //p2p服务
    public P2PService p2PService;

    public P2PService getP2PService() {
        if (p2PService == null) {
            p2PService = new P2PService();
        }
        return p2PService;
    }

    /**
     * Replaces the service without releasing the old one; destroyP2PService is what calls release.
     */
    public void setP2PService(P2PService p2PService) {
        this.p2PService = p2PService;
    }

    //电量与信号
    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getBatteryCharge() {
        return batteryCharge;
    }

    public void setBatteryCharge(int batteryCharge) {
        this.batteryCharge = batteryCharge;
    }

    public int getWifiSignal() {
        return wifiSignal;
    }

    public void setWifiSignal(int wifiSignal) {
        this.wifiSignal = wifiSignal;
    }

    //p2p客户端
    public P2PClient p2PClient;

    public P2PClient getP2PClient(Context context) {
        // Locks on this Global, the same lock as setP2PClient and getContext. An explicitly set
        // client wins. Otherwise the default client from the P2P service is returned without being
        // stored in p2PClient, so every call keeps asking getDefaultClient until setP2PClient is
        // called.
        synchronized (this) {
            if (p2PClient != null) {
                return p2PClient;
            }
            return getP2PService().getDefaultClient(context);
        }
    }

    public void setP2PClient(P2PClient p2PClient) {
        synchronized (this) {
            this.p2PClient = p2PClient;
        }
    }

    //rtsp服务
    public RTSPServices rtspServices;

    public RTSPServices getRtspServices() {
        if (rtspServices == null) {
            rtspServices = new RTSPServices();
        }
        return rtspServices;
    }

    //删除缓存
    public void destroyUserInfo(Context context) {
        // Clears only the stored user, P2P client, token and region; in-memory fields such as
        // username, password and user_id keep their values.
        SharedPreferenceData.clearDefaultUser(context);
        SharedPreferenceData.clearDefaultP2PClient(context);
        SharedPreferenceData.clearUserToken(context);
        SharedPreferenceData.clearUserRegion(context);
    }

    //销毁
    public void destroyRTSPServices() {
        // Destroys first, then nulls the field so getRtspServices later creates a new instance
        // instead of returning the destroyed one.
        if (rtspServices != null) {
            rtspServices.destroy();
            rtspServices = null;
        }
    }

    public void destroySocketServices() {
        if (socketServices != null) {
            socketServices.destroy();
            socketServices = null;
        }
    }

    public void destroyHttpServices() {
        if (httpServices != null) {
            httpServices.destroy();
            httpServices = null;
        }
    }

    public void destroyP2PService() {
        if (p2PService != null) {
            p2PService.release();
            p2PService = null;
        }
    }

    /**
     * Tears down the socket, HTTP and P2P services; the RTSP service is not included and is
     * released only by destroyRTSPServices.
     */
    public void destroyGlobal() {
        destroySocketServices();
        destroyHttpServices();
        destroyP2PService();
    }


    /**
     * Static synchronized, so the lock is the class, not the instance lock used by the P2P client
     * methods, and only one Global is ever created.
     */
    public static synchronized Global getInstance() {
        if (instance == null) {
            instance = new Global();
            System.out.println("创建Global");
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context_ = context;
    }

    //返回上下文
    public synchronized Context getContext() {
        return context_;
    }

    public ConnectMode getConnectMode() {
        // An unset mode defaults to P2P and is stored, so later reads of the public field also see
        // P2P.
        if(connectMode==null){
            connectMode = ConnectMode.P2P;
        }
        return connectMode;
    }

    public void setConnectMode(ConnectMode connectMode) {
        this.connectMode = connectMode;
    }

    public boolean isFirstStartup() {
        return FirstStartup;
    }

    public void setFirstStartup(boolean firstStartup) {
        FirstStartup = firstStartup;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getVip_expire_date() {
        return vip_expire_date;
    }

    public void setVip_expire_date(String vip_expire_date) {
        this.vip_expire_date = vip_expire_date;
    }

    public boolean isSynServer() {
        return synServer;
    }

    public void setSynServer(boolean synServer) {
        this.synServer = synServer;
    }
}
