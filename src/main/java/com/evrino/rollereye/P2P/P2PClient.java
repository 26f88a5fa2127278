/*
 * Connects to a device over a peer-to-peer IOTC session and carries its live media, IO control
 * messages and download data to and from the app. connect must succeed before any start*Thread
 * method is called. It opens channel 0 for live traffic and channel 1 for download, then sets
 * isConnected. Each worker thread loops while isConnected is true: receive threads post frames or
 * messages on the default EventBus, and send threads drain the IO and voice queues that callers
 * fill. disConnect clears the flag and stops both channels, which ends every loop. Both IO receive
 * threads call disConnect themselves when the remote side closes or times out.
 */
package com.evrino.rollereye.P2P;

import android.util.Log;

import com.evrino.rollereye.Bean.AudioFrameMessage;
import com.evrino.rollereye.Bean.DownloadFrameMessage;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.VideoFrameMessage;
import com.evrino.rollereye.Bean.VoipFrameMessage;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_AVClientStartInConfig;
import com.tutk.IOTC.St_AVClientStartOutConfig;
import com.tutk.IOTC.St_IOTCConnectInput;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class P2PClient {
    private String TAG = "P2PClient";
    /**
     * Set only through setExit, which destroy calls. connect checks it after both channels start,
     * so a destroy that lands during connect makes connect tear the channels down and fail.
     */
    private volatile boolean isExit = false;
    private String sn;
    /**
     * IOTC session id given to connect. It stays -1 until connect receives a non-negative one, and
     * disConnect passes it to the stop and close calls.
     */
    private int id = -1;
    private String UID;
    private String username;
    private String password;
    private String authKey;
    /**
     * Index of channel 0. The video, audio, IO receive and mic threads use it, and so do IO sends
     * marked RESEND_OFF.
     */
    private int avIndex = -1;
    /**
     * Index of channel 1. The download and download-IO threads use it, and so do IO sends marked
     * RESEND_ON.
     */
    private int downloadIndex = -1;
    public Packet packet;
    /**
     * Every worker loop reads this flag, so clearing it in disConnect stops each thread once its
     * current blocking receive or sleep returns.
     */
    private volatile boolean isConnected = false;
    /**
     * Stays false while IOTC_Connect_ByUIDEx_2 is blocking. disConnect reads it to choose
     * IOTC_Connect_Stop_BySID_2 over IOTC_Session_Close_2.
     */
    private boolean canRelease = true;
    public ViedwoStream videoStream;
    public AudioStream audioStream;
    public DownloadStream downloadStream;
    /**
     * Concurrent queue filled by sendIOMessage on callers' threads and drained by the IO send
     * thread.
     */
    private Queue<IoMessage> ioCotrol_list = new ConcurrentLinkedQueue<>();
    /**
     * Unbounded queue that sendVoipMessage fills and the mic thread drains with a 30 ms timed
     * poll.
     */
    private BlockingQueue<VoipFrameMessage> voip_data = new LinkedBlockingQueue<>();
    /**
     * Trim threshold for the IO queue. Each add removes at most one head message, and only when
     * the size is already above 5 and that head is not necessary. With 6 queued and an unnecessary
     * head, the head is dropped and the size stays 6. With a necessary head, the size grows to 7.
     */
    private int MAX_QUEUE_SIZE = 5;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public int getAvIndex() {
        return avIndex;
    }

    public void setAvIndex(int avIndex) {
        this.avIndex = avIndex;
    }

    public int getDownloadIndex() {
        return downloadIndex;
    }

    public void setDownloadIndex(int downloadIndex) {
        this.downloadIndex = downloadIndex;
    }

    public boolean isExit() {
        return isExit;
    }

    public void setExit(boolean exit) {
        isExit = exit;
    }

    public boolean isCanRelease() {
        return canRelease;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public P2PClient(String sn, String uid, String username, String password, String authKey) {
        // toString is not overridden, so this logs the object identity, which matches the identity
        // logged later by connect and disConnect.
        Log.i(TAG, "初始化P2PClinet," + toString() + "isExit:" + isExit);
        // 初始化参数
        this.sn = sn;
        this.UID = uid;
        this.username = username;
        this.password = password;
        this.authKey = authKey;


        // Each stream class has a private constructor, so only this client creates them. Their
        // buffers are allocated once here and reused by the worker threads on every receive.
        packet = new Packet();
        videoStream = new ViedwoStream();
        audioStream = new AudioStream();
        downloadStream = new DownloadStream();
    }

    /**
     * Takes a session id obtained elsewhere. A negative id returns -1 without calling the library.
     * Returns 1 on success and -1 on an IOTC failure or an exception. If channel setup fails, it
     * returns the negative video index when that channel failed, otherwise -1. For example,
     * avIndex -20 with downloadIndex 3 returns -20, and avIndex 2 with downloadIndex -5 returns
     * -1.
     */
    public int connect(int i) {
        try {
            if (i >= 0) {
                setId(i);
            } else {
                Log.i(TAG, getSn() + "连接失败sid:" + i);
                Log.i(TAG, "isExit:" + isExit);
                Log.i(TAG, "isConnect:" + isConnected);
                return -1;
            }
            St_IOTCConnectInput in = new St_IOTCConnectInput();
            in.authKey = getAuthKey();  // assign "authentication key" for device
            in.timeout = 20;  // set timeout to 20 seconds
            // The flag is cleared around the blocking connect so that a concurrent disConnect can
            // stop a connect that is still in progress.
            canRelease = false;
            Log.i(TAG, getSn() + "---调用IOTC_Connect_ByUIDEx_2");
            int ret = IOTCAPIs.IOTC_Connect_ByUIDEx_2(getUID(), i, in);
            canRelease = true;
            Log.i(TAG, getSn() + "---iot connect:" + ret);
            if (ret < 0) {
                Log.i(TAG, Thread.currentThread().getId() + "---" + toString() + "--" + getSn() + ":连接失败sid:" + i);
                Log.i(TAG, Thread.currentThread().getId() + "---" + toString() + "--isExit:" + isExit);
                Log.i(TAG, Thread.currentThread().getId() + "---" + toString() + "--isConnect:" + isConnected);
                return -1;
            } else {
                Log.i(TAG, Thread.currentThread().getId() + "---" + toString() + getSn() + "iot连接成功sid:" + i);
            }

            St_AVClientStartInConfig avClientStartInConfig = new St_AVClientStartInConfig();
            St_AVClientStartOutConfig avClientStartOutConfig = new St_AVClientStartOutConfig();

            // AV client start for Video
            avClientStartInConfig.iotc_session_id = i;
            // Both channel starts share one in/out config pair. Only the channel id and resend are
            // reassigned before the second start, so the session, credentials, timeout and auth
            // settings carry over.
            avClientStartInConfig.iotc_channel_id = 0;
            avClientStartInConfig.timeout_sec = 20;   // 20 seconds
            avClientStartInConfig.account_or_identity = getUsername();
            avClientStartInConfig.password_or_token = getPassword();
            avClientStartInConfig.resend = 1;
            avClientStartInConfig.security_mode = 0;
            avClientStartInConfig.auth_type = 0;
            int avIndex = AVAPIs.avClientStartEx(avClientStartInConfig, avClientStartOutConfig);

            // AV client start for Download
            avClientStartInConfig.iotc_channel_id = 1;
            avClientStartInConfig.resend = 1;
            int downloadIndex = AVAPIs.avClientStartEx(avClientStartInConfig, avClientStartOutConfig);

            // Success needs both channels and no pending destroy. Otherwise both indices are
            // stopped, including one that failed, and the session is closed before returning.
            if (avIndex >= 0 && downloadIndex >= 0 && !isExit) {
                setAvIndex(avIndex);
                setDownloadIndex(downloadIndex);
                setConnected(true);
                Log.i(TAG, getSn() + "AV连接成功avIndex:" + avIndex);
                Log.i(TAG, getSn() + "Download连接成功downloadIndex:" + downloadIndex);
                return 1;
            } else {
                AVAPIs.avClientStop(avIndex);
                AVAPIs.avClientStop(downloadIndex);
                Log.i(TAG, getSn() + "AV连接失败avIndex:" + avIndex);
                Log.i(TAG, getSn() + "download连接失败download:" + downloadIndex);
                IOTCAPIs.IOTC_Session_Close_2(i);

                return avIndex < 0 ? avIndex : -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * isExit is set before disConnect so that a connect running on another thread sees it after
     * its channel starts.
     */
    public void destroy() {
        Log.i(TAG, "有人设置Exit");
        setExit(true);
        disConnect();
    }

    /**
     * Synchronized so that destroy and both IO receive threads cannot run teardown at the same
     * time. Clearing isConnected first makes a second call skip the channel stops. When not
     * connected, it only stops a connect still blocked in the library, and otherwise it only logs.
     */
    public synchronized void disConnect() {
        if (isConnected) {
            setConnected(false);
            AVAPIs.avClientStop(getAvIndex());
            AVAPIs.avClientStop(getDownloadIndex());
            AVAPIs.avClientExit(getId(), getAvIndex());
            AVAPIs.avClientExit(getId(), getDownloadIndex());

            if (!isCanRelease()) {
                Log.i(TAG, getSn() + "Connect后，调用退出连接函数");
                IOTCAPIs.IOTC_Connect_Stop_BySID_2(getId());
                Log.i(TAG, getSn() + "退出连接");
            } else {
                IOTCAPIs.IOTC_Session_Close_2(getId());
            }
            Log.i(TAG, toString() + ":disConnect:" + getSn());
        } else {
            if (!isCanRelease()) {
                Log.i(TAG, getSn() + "没Connect上，调用退出连接函数,id:" + getId());
                int ret = IOTCAPIs.IOTC_Connect_Stop_BySID_2(getId());
                Log.i(TAG, getSn() + "退出连接:" + ret);
            } else {
                Log.i(TAG, getSn() + "直接释放" + getId());
            }
        }
    }

    /**
     * Messages passed while disconnected are dropped silently. peek cannot return null here
     * because the size check guarantees at least six entries.
     */
    public void sendIOMessage(IoMessage ioMessage) {
        if (isConnected) {
            // 队列过长时丢弃队首的非必要消息
            if (ioCotrol_list.size() > MAX_QUEUE_SIZE && !ioCotrol_list.peek().isNecessary()) {
                ioCotrol_list.poll();
            }
            ioCotrol_list.add(ioMessage);
        }
    }

    /**
     * offer on an unbounded LinkedBlockingQueue always accepts, so the only drop is when
     * disconnected.
     */
    public void sendVoipMessage(VoipFrameMessage voipmessage) {
        if (isConnected) {
            voip_data.offer(voipmessage);
        }
    }

    /**
     * 下载数据接收线程
     */
    public void startDownloadThread() {
        // Rebuilds whole frames from chunks on channel 1. Each avRecvFrameData2 call writes one
        // chunk into the 8 KB buffer and fills the one-element arrays with the chunk size, full
        // frame size and frame index. With an expected size of 20000 and chunks of 8192, 8192 and
        // 3616, the offset goes 8192, 16384, 20000 and the frame is posted.
        new Thread() {
            public void run() {
                super.run();

                try {
                    AVAPIs videoAPIs = new AVAPIs();
                    while (isConnected) {
                        int ret = AVAPIs.avRecvFrameData2(downloadIndex,
                                downloadStream.recvFrameData, downloadStream.recvFrameData.length,
                                downloadStream.actualFrameSize, downloadStream.expectedFrameSize,
                                downloadStream.frameInfo, downloadStream.frameInfo.length,
                                downloadStream.actualFrameInfoSize, downloadStream.frameIdx);

                        if (ret > 0) {
                            // 刚开始先拿一次，看是否出现大包

                            int offset = 0;
                            offset += downloadStream.actualFrameSize[0];

                            // A first chunk larger than the announced frame size is skipped, which
                            // keeps the copy below within the target array.
                            if (offset > downloadStream.expectedFrameSize[0])
                                continue;

                            int videoIdx = downloadStream.frameIdx[0];


                            // A fresh array each frame, so a posted message keeps its own data
                            // when the next frame overwrites this field.
                            downloadStream.actFrameData = new byte[downloadStream.expectedFrameSize[0]];
                            System.arraycopy(downloadStream.recvFrameData, 0, downloadStream.actFrameData, 0, downloadStream.actualFrameSize[0]);
                            boolean badFrame = false;

                            // 直到收完
                            while (offset < downloadStream.expectedFrameSize[0]) {
                                ret = AVAPIs.avRecvFrameData2(downloadIndex,
                                        downloadStream.recvFrameData, downloadStream.recvFrameData.length,
                                        downloadStream.actualFrameSize, downloadStream.expectedFrameSize,
                                        downloadStream.frameInfo, downloadStream.frameInfo.length,
                                        downloadStream.actualFrameInfoSize, downloadStream.frameIdx);

                                // The frame is dropped on a receive error, on a chunk from a
                                // different frame index, or on a chunk that would overflow the
                                // target. The next outer pass starts a new frame.
                                if (ret < 0 || videoIdx != downloadStream.frameIdx[0] || (offset + downloadStream.actualFrameSize[0]) > downloadStream.actFrameData.length) {
                                    badFrame = true;
                                    break;
                                }
                                System.arraycopy(downloadStream.recvFrameData, 0, downloadStream.actFrameData, offset, downloadStream.actualFrameSize[0]);

                                offset = offset + downloadStream.actualFrameSize[0];
                            }
                            if (!badFrame) {
                                DownloadFrameMessage downloadMessage = new DownloadFrameMessage(downloadStream.actFrameData, downloadStream.actFrameData.length, downloadStream.frameInfo);
                                EventBus.getDefault().post(downloadMessage);
                                Log.i(TAG, "download index :" + downloadMessage.getIndex());

                            }
                        } else {
                            // No data or an error waits 5 ms so the loop does not spin.
                            delayms(5);
                        }

                    }

                    // The receive calls are static. The instance created at the start is only
                    // released here once the loop ends.
                    videoAPIs.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }



    /**
     * 下载通道IO接收线程
     */
    public void startDownloadIORecvThread() {
        // Reads IO control packets on channel 1 only to detect the link ending. Their contents are
        // never posted. Its own Packet keeps it from sharing a buffer with startIORecvThread.
        new Thread() {
            public void run() {
                super.run();

                try {
                    AVAPIs videoAPIs = new AVAPIs();
                    Packet downloadPacket = new Packet();
                    int ret = 0;
                    while (isConnected) {
                        ret = AVAPIs.avRecvIOCtrl(downloadIndex, downloadPacket.type, downloadPacket.buffer, downloadPacket.buffer.length, 5000);
                        Log.i(TAG, "接收收到Download线程收到数据:" + ret);
                        Log.i(TAG, "接收收到Download线程收到数据Max Length:" + downloadPacket.buffer.length);
                        // A remote close or a remote timeout disconnects the whole client, which
                        // also ends this loop. Other negative results pause 100 ms and retry.
                        if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE || ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
                            if (isConnected) {
                                disConnect();
                            }
                        } else if (ret < 0) {
                            delayms(100);
                        }
                    }

                    videoAPIs.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 取视图线程
     */
    public void startVideoThread() {
        // Uses the same reassembly as the download thread, on channel 0 with a 256 KB chunk
        // buffer. The posted message carries the whole expected-size array.
        new Thread() {
            public void run() {
                super.run();

                try {
                    AVAPIs videoAPIs = new AVAPIs();
                    while (isConnected) {
                        int ret = AVAPIs.avRecvFrameData2(avIndex,
                                videoStream.recvFrameData, videoStream.recvFrameData.length,
                                videoStream.actualFrameSize, videoStream.expectedFrameSize,
                                videoStream.frameInfo, videoStream.frameInfo.length,
                                videoStream.actualFrameInfoSize, videoStream.frameIdx);

                        if (ret > 0) {
                            // 刚开始先拿一次，看是否出现大包

                            int offset = 0;
                            offset += videoStream.actualFrameSize[0];

                            if (offset > videoStream.expectedFrameSize[0])
                                continue;

                            int videoIdx = videoStream.frameIdx[0];


                            videoStream.actFrameData = new byte[videoStream.expectedFrameSize[0]];
                            System.arraycopy(videoStream.recvFrameData, 0, videoStream.actFrameData, 0, videoStream.actualFrameSize[0]);
                            boolean badFrame = false;

                            // 直到收完
                            while (offset < videoStream.expectedFrameSize[0]) {
                                ret = AVAPIs.avRecvFrameData2(avIndex,
                                        videoStream.recvFrameData, videoStream.recvFrameData.length,
                                        videoStream.actualFrameSize, videoStream.expectedFrameSize,
                                        videoStream.frameInfo, videoStream.frameInfo.length,
                                        videoStream.actualFrameInfoSize, videoStream.frameIdx);

                                if (ret < 0 || videoIdx != videoStream.frameIdx[0] || (offset + videoStream.actualFrameSize[0]) > videoStream.actFrameData.length) {
                                    badFrame = true;
                                    break;
                                }
                                System.arraycopy(videoStream.recvFrameData, 0, videoStream.actFrameData, offset, videoStream.actualFrameSize[0]);

                                offset = offset + videoStream.actualFrameSize[0];
                            }
                            if (!badFrame) {
                                VideoFrameMessage videoMessage = new VideoFrameMessage(videoStream.actFrameData, videoStream.actFrameData.length, videoStream.frameInfo);
                                EventBus.getDefault().post(videoMessage);
                            } else {
                                // A bad frame is only logged, and the loop continues with the next
                                // chunk as a new first chunk.
                                Log.i(TAG, "badFrame");
                            }
                        } else {
                            delayms(5);
                        }
                    }

                    videoAPIs.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Receives audio on channel 0. Each positive result is the byte count of one audio frame,
     * which is copied into an array of exactly that length before it is posted.
     */
    public void startAudioThread() {
        new Thread() {
            public void run() {
                super.run();
                int ret = 0;

                try {

                    AVAPIs audioAPIs = new AVAPIs();
                    while (isConnected) {
                        ret = AVAPIs.avRecvAudioData(avIndex,
                                audioStream.recvAudioData, audioStream.recvAudioData.length,
                                audioStream.audioInfo, audioStream.audioInfo.length, audioStream.audioIdx);
                        if (ret > 0) {
                            audioStream.actAudioData = new byte[ret];
                            System.arraycopy(audioStream.recvAudioData, 0, audioStream.actAudioData, 0, ret);
                            AudioFrameMessage audioMessage = new AudioFrameMessage(audioStream.actAudioData, audioStream.actAudioData.length, audioStream.audioInfo);
                            EventBus.getDefault().post(audioMessage);

                        } else {
                            delayms(5);
                        }
                    }

                    audioAPIs.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * When the queue is empty it sleeps 30 ms. Otherwise it sends one message per pass, choosing
     * the channel from the resend setting.
     */
    public void startIOSendThread() {
        new Thread() {
            public void run() {
                super.run();
                try {
                    AVAPIs ioSendAPIs = new AVAPIs(true);
                    while (isConnected) {
                        IoMessage ioMessage = ioCotrol_list.poll();
                        if (ioMessage == null) {
                            delayms(30);

                        } else {
                            // A resend value other than RESEND_OFF or RESEND_ON sends nothing, and
                            // the message is logged as a failure with -1.
                            int m = -1;
                            if (ioMessage.getResend() == IoMessage.RESEND_OFF) {
                                m = ioSendAPIs.avSendIOCtrl_2(avIndex, ioMessage.getType(), ioMessage.getData(), ioMessage.getData_length());
                            } else if (ioMessage.getResend() == IoMessage.RESEND_ON) {
                                m = ioSendAPIs.avSendIOCtrl_2(downloadIndex, ioMessage.getType(), ioMessage.getData(), ioMessage.getData_length());
                            }
                            if (m < 0) {
                                Log.i(TAG, "start_ipcam_stream failed:" + m);
                            } else {
                                Log.i(TAG, "start_ipcam_stream success:" + m);
                            }

                            Log.i(TAG, "ioMessage:" + ioMessage.getBody());
                            Log.i(TAG, "ioCotrol_list size" + ioCotrol_list.size());

                        }
                    }

                    ioSendAPIs.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Waits up to 5000 ms per packet on channel 0. A positive length is copied out of the shared
     * packet buffer and posted with its type. Zero or other negative results pause 100 ms.
     */
    public void startIORecvThread() {
        new Thread() {
            public void run() {
                super.run();

                try {
                    AVAPIs videoAPIs = new AVAPIs();
                    int ret = 0;
                    while (isConnected) {
                        // packet is a public field, so code elsewhere that reads it while this
                        // thread runs sees its buffer being overwritten.
                        ret = AVAPIs.avRecvIOCtrl(avIndex, packet.type, packet.buffer, packet.buffer.length, 5000);
                        Log.i(TAG, "接收收到数据长度:" + ret);
                        Log.i(TAG, "接收收到数据Max Length:" + packet.buffer.length);
                        if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE || ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
                            if (isConnected) {
                                disConnect();
                            }
                        } else if (ret > 0) {
                            byte[] buf = new byte[ret];
                            System.arraycopy(packet.buffer, 0, buf, 0, ret);
                            IoMessage ioControlMessage = new IoMessage(packet.type[0], buf);
                            EventBus.getDefault().post(ioControlMessage);

                        } else {
                            delayms(100);
                        }
                    }

                    videoAPIs.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Sends queued voice frames to the device on channel 0. The 30 ms timed poll makes the loop
     * check isConnected at least that often, even when the queue is empty.
     */
    public void startMicThread() {
        new Thread() {
            public void run() {
                super.run();

                try {
                    AVAPIs voipAPIs = new AVAPIs(true);
                    while (isConnected) {
                        VoipFrameMessage voipFrameMessage = null;
                        try {
                            voipFrameMessage = voip_data.poll(30, TimeUnit.MILLISECONDS);
                            if (voipFrameMessage != null) {
                                Log.i(TAG, voipFrameMessage.getData_length() + "--voip");
                                AVAPIs.avSendAudioData(avIndex, voipFrameMessage.getData(), voipFrameMessage.getData_length(), voipFrameMessage.getInfo(), voipFrameMessage.getInfo_length());

                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }

                    voipAPIs.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }




    /**
     * An interrupt during the sleep is swallowed, so callers continue as if the full delay had
     * passed.
     */
    private void delayms(int duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Output holder for avRecvIOCtrl. type[0] receives the IO type, and buffer caps a packet at
     * 4096 bytes.
     */
    public class Packet {
        public int[] type = new int[1];
        public byte[] buffer = new byte[4096];
        public int length = 0;

        private Packet() {

        }

    }

    /**
     * Output holders for avRecvAudioData. Each receive fills up to 1024 bytes of audio and 34
     * bytes of info.
     */
    public class AudioStream {
        public byte[] actAudioData;
        public byte[] recvAudioData = new byte[1024];
        public byte[] audioInfo = new byte[34];
        public int[] audioIdx = new int[1];

        private AudioStream() {

        }
    }

    /**
     * Output holders for avRecvFrameData2 on channel 0. Each call writes into the one-element
     * arrays, and actFrameData is replaced for every frame.
     */
    public class ViedwoStream {
        public byte[] actFrameData;
        public byte[] recvFrameData = new byte[1024 * 256];
        public byte[] frameInfo = new byte[34];
        public int[] actualFrameSize = new int[1];
        public int[] expectedFrameSize = new int[1];
        public int[] actualFrameInfoSize = new int[1];
        public int[] frameIdx = new int[1];

        private ViedwoStream() {

        }
    }

    /**
     * Same layout as the video holders, with an 8 KB chunk buffer for channel 1.
     */
    public class DownloadStream {
        public byte[] actFrameData;
        public byte[] recvFrameData = new byte[1024 * 8];
        public byte[] frameInfo = new byte[34];
        public int[] actualFrameSize = new int[1];
        public int[] expectedFrameSize = new int[1];
        public int[] actualFrameInfoSize = new int[1];
        public int[] frameIdx = new int[1];

        private DownloadStream() {

        }
    }
}
