/*
 * Streams one file from a device over a P2P session into a local file and keeps the transfer's
 * status on the bean. The constructor registers for event-bus frame messages and opens the output
 * file, and downloadBegin sends the begin command and starts a 20-second watchdog. A data frame
 * for this session is written only when its index is the next in sequence, and a gap sends a retry
 * request from the first missing index. The frame handler, the watchdog, downloadEnd,
 * downloadError and destroy share the lock on this object, and both end paths unregister, stop the
 * watchdog and close the file.
 */
package com.evrino.rollereye.P2P;

import android.util.Log;

import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.DownloadFrameMessage;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.P2PdownloadBean;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class P2PDownload {

    private String TAG = P2PDownload.class.getSimpleName();

    private P2PdownloadBean p2PdownloadBean;
    private P2PClient p2PClient;

    private Disposable mDisposable;
    /**
     * Set to 1 by each data frame and reset to -1 by downloadBegin and by each watchdog tick, so a
     * tick that still sees -1 means no data frame arrived in the last 20 seconds.
     */
    private int recive_data_flag = -1;

    /**
     * Start index of the last retry request sent, so a run of frames behind the same gap sends
     * only one request for it.
     */
    private int drop_index = -1;
    private boolean testRetry = true;
    /**
     * Index of the last frame written; it starts at -1 so the first frame expected is 0.
     */
    private int index = -1;
    /**
     * Counts retry requests sent; once it reaches retry_max (10), the next frame that lands past a
     * gap fails the download.
     */
    private int retry_counts = 0;
    private int retry_max = 10;
    FileOutputStream fileOutputStream = null;

    public P2PDownload(P2PdownloadBean p2PdownloadBean, P2PClient p2PClient) {
        this.p2PdownloadBean = p2PdownloadBean;
        this.p2PClient = p2PClient;
        init();
    }

    public P2PdownloadBean getP2PdownloadBean() {
        return p2PdownloadBean;
    }

    public void init() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        try {
            // This opens the file for writing without append. If opening fails the stream stays
            // null, and the first data frame then fails the transfer.
            fileOutputStream = new FileOutputStream(p2PdownloadBean.getLocal_path());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so teardown cannot interleave with frame handling or a watchdog tick; Java
     * monitors are reentrant, so the calls that reach here from inside Event through downloadError
     * or downloadEnd still proceed.
     */
    public synchronized void destroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mDisposable != null) {
            mDisposable.dispose();
        }

        closeDownloadFile();
    }

    /**
     * Close errors are swallowed and the field is cleared, so a second call finds null and skips
     * closing.
     */
    private void closeDownloadFile() {
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (Exception e) {
            }
            fileOutputStream = null;
        }
    }


    /*开始发送下载命令*/
    public void downloadBegin() {

        Log.i(TAG,"下载开始，SeeionID："+p2PdownloadBean.getSession());

        // Status 1 marks the transfer as running; downloadEnd sets 2 and downloadError sets -1,
        // and getDownloadStatus reports whichever was set last.
        p2PdownloadBean.setDownload_status(1);
        p2PdownloadBean.setDownloadSize(0);

        RollerEyeApi.Command command = RollerEyeApi.Command.DOWNLOAD_BEGIN;
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("session", p2PdownloadBean.getSession());
            if (p2PdownloadBean.getId() != null) {
                jsonObject.put("id", p2PdownloadBean.getId());
            }
            // The block value is fixed at 4096 for every request, while id and path are only sent
            // when the bean has them.
            jsonObject.put("block", 4096);
            if (p2PdownloadBean.getRemote_path() != null) {
                jsonObject.put("path", p2PdownloadBean.getRemote_path());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IoMessage ioMessage = new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(jsonObject), IoMessage.RESEND_ON);
        if (null != p2PClient) {
            p2PClient.sendIOMessage(ioMessage);
        }

        // Reset before the timer starts, so the first tick, 20 seconds after subscribing, fails
        // the download unless a frame has arrived by then.
        recive_data_flag = -1;
        Observable.interval(20, 20, TimeUnit.SECONDS).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                synchronized (P2PDownload.this) {
                    // A tick that waits on the lock while destroy disposes the timer sees the
                    // disposal here and returns instead of failing a finished download.
                    if (mDisposable != null && mDisposable.isDisposed()) {
                        return;
                    }
                    if (recive_data_flag == -1) {
                        downloadError();
                    }
                    recive_data_flag = -1;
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

    public int getDownloadStatus() {
        return p2PdownloadBean.getDownload_status();
    }

    /**
     * Sends the end command for the session, marks status -1 and tears down; it is reached from
     * the watchdog, a failed write, a null stream, exhausted retries and a device-reported failure
     * (par3 2).
     */
    public void downloadError() {

        p2PdownloadBean.setDownload_status(-1);

        RollerEyeApi.Command command = RollerEyeApi.Command.DOWNLOAD_END;
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("session", p2PdownloadBean.getSession());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IoMessage ioMessage = new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(jsonObject), IoMessage.RESEND_ON);
        if (null != p2PClient) {
            p2PClient.sendIOMessage(ioMessage);
        }

        destroy();

    }

    /**
     * Sends the same end command as downloadError but marks status 2; it is reached when a frame
     * carries par3 1.
     */
    public void downloadEnd() {
        p2PdownloadBean.setDownload_status(2);
        RollerEyeApi.Command command = RollerEyeApi.Command.DOWNLOAD_END;
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("session", p2PdownloadBean.getSession());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IoMessage ioMessage = new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(jsonObject), IoMessage.RESEND_ON);
        if (null != p2PClient) {
            p2PClient.sendIOMessage(ioMessage);
        }

        destroy();
    }

    /**
     * Asks the device to resend from the given frame index; index is left unchanged, so frames
     * before the gap stay written and the resent frame is accepted as the next one.
     */
    public void downloadRetry(int start) {

        RollerEyeApi.Command command = RollerEyeApi.Command.DOWNLOAD_RETRY;
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("start", start);
            jsonObject.put("session", p2PdownloadBean.getSession());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IoMessage ioMessage = new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(jsonObject), IoMessage.RESEND_ON);
        if (null != p2PClient) {
            p2PClient.sendIOMessage(ioMessage);
        }

    }

    /**
     * Delivered on a background thread by the event bus; only type-2 messages whose session
     * matches this bean are handled.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void Event(DownloadFrameMessage message) {
        synchronized (this) {//多线程并发冲突
            if (message.getType() != 2) {
                return;
            }
            if (message.getSession() != p2PdownloadBean.getSession()) {
                return;
            }

            // par3 0 carries data, 1 ends the transfer and 2 reports a device-side failure; any
            // other value is ignored.
            if (message.getPar3() == 0) {

                recive_data_flag = 1;
                Log.i(TAG,"SeesionID:"+p2PdownloadBean.getSession()+",index:"+message.getIndex());

                // Example: with index 4, frame 5 is written and index becomes 5; a repeat of frame
                // 5 is only logged; frame 7 then sends one retry from 6, and further frames past
                // that gap are dropped until 6 arrives.
                if (message.getIndex() == index + 1) {
                    index += 1;
                    Log.i(TAG, "正常的数据index:" + index);
                    // The size is added before the write, so a frame whose write fails is still
                    // counted.
                    p2PdownloadBean.setDownloadSize(p2PdownloadBean.getDownloadSize() + message.getData_length());
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.write(message.getData(), 0, message.getData_length());
                        } catch (IOException e) {
                            e.printStackTrace();
                            downloadError();
                        }
                    } else {
                        downloadError();
                    }

                } else if (message.getIndex() == index) {
                    Log.i(TAG, "重复的数据index:" + index);
                } else if (retry_counts < retry_max) {
                    // Only the first frame past a given gap sends a retry and counts toward the
                    // limit; later frames behind the same gap are dropped without a request.
                    if (drop_index != index + 1) {
                        Log.i(TAG, "发送丢包的数据index:" + (index + 1));
                        downloadRetry(index + 1);
                        drop_index = index + 1;
                        retry_counts++;
                    }

                } else {
                    downloadError();
                }

            } else if (message.getPar3() == 1) {
                downloadEnd();
                Log.i(TAG, "下载结束");
            } else if (message.getPar3() == 2) {
                downloadError();
                Log.i(TAG, "嵌入式内部出错");
            }
        }

    }

    //下载文件发送丢包
    private void testRetry() {
        if (index == 20 && testRetry) {
            index -= 1;
            testRetry= false;
        }
    }
}
