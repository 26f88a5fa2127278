/*
 * Keeps a pool of P2P device clients on top of the IOTC and AV libraries and runs a reconnect loop
 * for each one. The constructor sets the license, region and session timeout, then initializes
 * both libraries; m_nInit records whether IOTC came up, and the add and remove methods do nothing
 * until it has. addClient starts one thread per client that adds it to the list unless its UID is
 * already present, then reconnects whenever it is disconnected, starting its worker threads and
 * posting a connect event on success or a failure event otherwise, until the client reports exit.
 * The add step and the removal methods lock the same monitor, and every removal destroys the
 * client it takes out.
 */
package com.evrino.rollereye.P2P;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.Utils.CommonUtils;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Region;
import com.tutk.IOTC.TUTKGlobalAPIs;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class P2PService {

    private String TAG = P2PService.class.getSimpleName();

    /**
     * Stays -1 until IOTC_Initialize2 returns 0 or -3; it is only ever set in init.
     */
    private int m_nInit = -1;

    /**
     * Shared by the per-client threads and by callers; additions and removals lock this service,
     * but getList_client returns the list itself, which is why getDefaultClient copies it before
     * iterating.
     */
    private List<P2PClient> list_client = new ArrayList<>();

    private Disposable myDisposable;

    public List<P2PClient> getList_client() {
        return list_client;
    }

    public void setList_client(List<P2PClient> list_client) {
        this.list_client = list_client;
    }

    public P2PService() {
        init();
    }

    public void init() {

        TUTKGlobalAPIs.TUTK_SDK_Set_License_Key(ServerConstent.P2PkeyLicense);
        // Region code "AS" selects Asia and "EU" Europe; null or any other value falls back to US.
        String region = CommonUtils.getDefaultRegion(Global.getInstance().getContext());
        if (region == null) {
            TUTKGlobalAPIs.TUTK_Set_Region(Region.REGION_US);
        } else if (region.equals("AS")) {
            TUTKGlobalAPIs.TUTK_Set_Region(Region.REGION_ASIA);
        } else if (region.equals("EU")) {
            TUTKGlobalAPIs.TUTK_Set_Region(Region.REGION_EU);
        } else {
            TUTKGlobalAPIs.TUTK_Set_Region(Region.REGION_US);
        }

        IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(15);

        int returnCode = IOTCAPIs.IOTC_Initialize2(0);
        Log.i(TAG, "IOTC_Initialize2() returnCode = " + returnCode);
        // -3: already initialized
        if (returnCode == -3 || returnCode == 0)
            m_nInit = 0;
        // initialize avAPIs
        returnCode = AVAPIs.avInitialize(256);
        Log.i(TAG, "初始化AV模块 returnCode = " + returnCode);
    }

    /**
     * Removing by serial first destroys any pooled client with that serial, so the new client is
     * not turned away by the UID check in addClient when it shares the old one's UID.
     */
    public void refreshClient(P2PClient client) {
        removeClientBySN(client.getSn());
        this.addClient(client);
    }


    /**
     * Returns at once; the null, init and duplicate checks run on the new thread, so a rejected
     * client is dropped without any signal to the caller.
     */
    public void addClient(P2PClient r2PClient){

        Thread myTask=new Thread(){
            @Override
            public void run() {
                super.run();

                if (r2PClient == null) {
                    return;
                }

                if (m_nInit < 0) {
                    return;
                }

                // The duplicate scan and the add run under one lock, so two threads adding the
                // same UID cannot both insert it.
                synchronized (P2PService.this) {
                    for (int i = 0; i < list_client.size(); i++) {
                        if (list_client.get(i).getUID().equals(r2PClient.getUID())) {
                            return;
                        }
                    }
                    list_client.add(r2PClient);
                }

                Log.i(TAG, "添加Client,连接池容量：" + list_client.size());
                Log.i(TAG, "添加Client, isExit = " + r2PClient.isExit());
                Log.i(TAG, "添加Clinet:" + r2PClient.getSn());

                // Polls every 500 ms, and a connection attempt adds another 500 ms, so a device
                // that keeps failing is retried about once a second.
                while (!r2PClient.isExit()) {

                    if (!r2PClient.isConnected()) {
                        ConnectMessageEvent.Message messageEvent = new ConnectMessageEvent.Message();
                        int avIndex;
                        // Each attempt takes a fresh session id from the library and passes it to
                        // connect; only a connect result of 1 counts as success.
                        int sessionId = IOTCAPIs.IOTC_Get_SessionID();
                        Log.i(TAG, r2PClient.getSn() + "," + "UID：" + r2PClient.getUID() + "," + "分配Seeion id：" + sessionId);
                        Log.i(TAG, Thread.currentThread().getId() + "---" + r2PClient.toString() + "连接");
                        avIndex = r2PClient.connect(sessionId);

                        if (m_nInit >= 0 && avIndex == 1) {
                            //连接成功，开启服务
                            Log.i(TAG, "开启服务");
                            r2PClient.startVideoThread();
                            r2PClient.startAudioThread();
                            r2PClient.startMicThread();
                            r2PClient.startIOSendThread();
                            r2PClient.startIORecvThread();
                            r2PClient.startDownloadThread();
                            r2PClient.startDownloadIORecvThread();

                            //服务器同步时间
                            CommonUtils.symTimeAndZone(r2PClient  , false, null);
                            // Success posts tag 35 and failure tag 34, both with the client's
                            // serial as the body.
                            messageEvent.setTag(35);
                            messageEvent.setBody(r2PClient.getSn());
                        } else {
                            //连接未成功
                            Log.i(TAG, r2PClient.getSn() + "关闭Seeion id：" + sessionId);
                            // A session id of -12 re-runs init and a connect result of -20016
                            // reinitializes the socket; in every failure case the event is posted
                            // and the loop tries again.
                            if(sessionId==-12){
                                init();
                            }
                            if(avIndex==-20016){
                                Log.i(TAG, "IOTC_ReInitSocket(0):" + IOTCAPIs.IOTC_ReInitSocket(0));
                            }
                            messageEvent.setTag(34);
                            messageEvent.setBody(r2PClient.getSn());
                        }
                        EventBus.getDefault().post(new ConnectMessageEvent(messageEvent));
                        delayms(500);
                    }
                    delayms(500);
                }
            }
        };
        myTask.start();

    }


    /**
     * Does nothing if IOTC never initialized; otherwise destroys all clients and deinitializes
     * only the AV library.
     */
    public void release() {
        if (m_nInit < 0) {
            return;
        }
        removeAllClients();
        int returnCode =AVAPIs.avDeInitialize();
        Log.i(TAG, "释放P2P AVAPI:"+returnCode);
    }

    /**
     * In P2P mode returns the pooled client whose serial matches the stored default, searching a
     * copy of the list; in Wi-Fi Direct mode returns the first pooled client; with no match, an
     * empty pool or another mode it returns null.
     */
    public P2PClient getDefaultClient(Context context) {
        //从持久化存储获取默认数据
        if (Global.getInstance().getConnectMode() == ConnectMode.P2P) {
            String sn=SharedPreferenceData.getDefaultP2PClient(context);
            if (getList_client().size() > 0 && sn!=null) {
                for (P2PClient client : new ArrayList<>(getList_client())) {
                    if (sn.equals(client.getSn())) {
                        return client;
                    }
                }
            }
        } else if (Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
            if (getList_client().size() > 0) {
                return getList_client().get(0);
            }
        }
        return null;
    }

    /**
     * 移除P2P的Client
     *
     * @param uid client UID
     */
    public void removeClientByUid(String uid) {

        // Every client with the UID is removed, not just the first, and each is taken out of the
        // list before destroy is called.
        if (m_nInit < 0) {
            return;
        }

        synchronized (this) {
            Iterator<P2PClient> iterable = list_client.iterator();
            while (iterable.hasNext()) {
                P2PClient client = iterable.next();
                if (client.getUID().equals(uid)) {
                    iterable.remove();
                    client.destroy();
                }
            }
        }
    }

    public void removeClientBySN(String sn) {

        if (m_nInit < 0) {
            return;
        }

        synchronized (this) {
            Iterator<P2PClient> iterable = list_client.iterator();
            while (iterable.hasNext()) {
                P2PClient client = iterable.next();
                // TextUtils.equals treats two nulls as equal, so a null sn matches clients that
                // have no serial.
                if (TextUtils.equals(client.getSn(), sn)) {
                    iterable.remove();
                    client.destroy();
                }
            }
        }
    }

    public void removeAllClients() {

        if (m_nInit < 0) {
            return;
        }

        synchronized (this) {
            // Here destroy runs before remove, so a client whose destroy throws stays in the list
            // while the loop moves on; the global client is cleared afterwards either way.
            Iterator<P2PClient> iterable = list_client.iterator();
            while (iterable.hasNext()) {
                try {
                    iterable.next().destroy();
                    iterable.remove();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Global.getInstance().setP2PClient(null);
        }
    }

    private void delayms(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reinitializes only the IOTC socket, leaving the pool and m_nInit unchanged.
     */
    public void reInit() {
        // reinitialize IOTC socket
        int returnCode = IOTCAPIs.IOTC_ReInitSocket(0);
        Log.i(TAG, "IOTC_ReInitSocket = " + returnCode);
    }

}
