/*
 * Debug screen for a connected device: buttons, switches and radio groups send JSON commands
 * through the P2P client, and replies arrive in the EventBus handler Event, which branches on the
 * message id and appends text to a scrolling info view through refreshAlarmView. Log retrieval
 * runs in stages: getErrorLog sends the request, the reply with id 9006 lists remote files, each
 * becomes a P2PDownload, checkSystemDownloadStatus polls until none remain, and sendMailByIntent
 * offers the files as attachments. Several RxJava interval timers keep their Disposable in fields
 * that onDestroy disposes. EventBus registration follows onResume and onPause, so replies are
 * handled only while the screen is in front.
 */
package com.evrino.rollereye.UI.Activity.Setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ServerBean.FileBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.CustomerView.LoadingProgressDialog;
import com.evrino.rollereye.CustomerView.RoundProgressBar;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PDownload;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.Utils.FileUtil;
import com.evrino.rollereye.Utils.JCType;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfoEx;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the base activity's setup hooks and routes every clickable row through the single
 * onClick switch; p2PClient, loadingDialog and systemStatus are not declared here and come from
 * the base class.
 */
public class DebugActivity extends BaseStateActivity implements View.OnClickListener {

    private String TAG = "DebugActivity";

    private LinearLayout layout_left;
    private TextView center_title;

    private Button activity_debug_image_quality_btn;

    private RelativeLayout activity_debug_reboot;       // 重启
    private Button activity_debug_server_switch_btn;    // 切换服务器

    private RelativeLayout activity_debug_wifi;         // WiFi
    private Button activity_debug_test_btn;

    private RelativeLayout activity_debug_network;      // 网络检测
    private TextView activity_debug_info_tv;            // 状态
    private RelativeLayout activity_debug_iotc;         // 检测IOTID
    private RelativeLayout activity_debug_bist;         // BIST
    private RelativeLayout activity_debug_wifi_signal;      // wifi信号
    private RelativeLayout activity_debug_get_log;      // Errlog

    /**
     * Set once by the factory test timer and never reset, so a non-null value means that timer has
     * already been started.
     */
    private Disposable mDisposable;
    /**
     * Holds the subscription of the ibeacon timer most recently started by the switch; turning the
     * switch off disposes it.
     */
    private Disposable ibeaconDisposable;

    private Switch activity_debug_ibeacon_switch;
    private Switch activity_debug_ces_switch;
    private RadioGroup activity_debug_resolution_rg;
    private RadioButton activity_debug_resolution_720;
    private RadioButton activity_debug_resolution_1080;
    private RadioGroup activity_debug_ir_rg;
    private RadioButton activity_debug_ir_low;
    private RadioButton activity_debug_ir_middle;
    private RadioButton activity_debug_ir_high;

    /**
     * Kept apart from loadingDialog so that the self-test reply (id 9005) dismisses only this
     * dialog.
     */
    public LoadingDialog bistLoadingDialog;
    /**
     * Subscription of the 500 ms pruning timer that setUpData starts; it runs until onDestroy.
     */
    private Disposable checkDownloadDisposable;

    /**
     * Null means no receiver is registered; initBroadcast and onPause both rely on this to avoid
     * registering or unregistering twice.
     */
    private MyDataBroadCastReceiver rssiReceiver;
    /**
     * Every download started from a log reply; the pruning timer drops finished ones and onPause
     * calls downloadEnd on whatever is left.
     */
    private List<P2PDownload> p2PdownloadList = new ArrayList<>();  // 下载任务
    private LoadingProgressDialog loadingProgressDialog;
    private Disposable checkSystemLogDownloadDisposable;
    /**
     * systemLogDownloadStatus takes one of these two values; it starts at end, switches to begin
     * when polling starts, and goes back to end when polling finishes or a new log reply arrives,
     * so the finishing block runs only once per batch.
     */
    private int systemLogDownloadBegin = 0;
    private int systemLogDownloadEnd = 1;
    private int systemLogDownloadStatus = systemLogDownloadEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_debug);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);

        // Starts pruning p2PdownloadList here, so the list stays short for the rest of the
        // screen's life.
        checkDownloadProgress();
    }

    @Override
    protected void setUpView() {
        // initView must run first, because initEvent attaches listeners to the views that initView
        // looks up.
        initView();
        initEvent();
    }

    private void snedData() {
        // Sends the ibeacon debug command once per second, the first after one second. The
        // disposable goes into ibeaconDisposable, which the switch disposes when turned off.
        Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread()) // 设置发射数据所在线程
                .observeOn(AndroidSchedulers.mainThread()) // 设置接收线程
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        ibeaconDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        RollerEyeApi.Command cmd = RollerEyeApi.Command.SYSTEM_DEBUG_IBEACON;
                        // With no client yet the tick sends nothing, but the timer keeps running.
                        if (p2PClient != null) {
                            // Passes null where other commands pass a JSONObject of parameters.
                            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(null)));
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

    // 监听wifi信号
    private void obtainWifiInfo() {
        // The WifiManager is taken from the application context rather than from the activity.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Android reports a null BSSID when no network is associated; in that case nothing is
        // printed.
        if (wifiInfo.getBSSID() == null) {
            return;
        }
        int rssi = wifiInfo.getRssi();
        // calculateSignalLevel with 4 levels returns 0 to 3; adding 1 gives the 1 to 4 range named
        // in the printed label.
        int level = WifiManager.calculateSignalLevel(rssi, 4) + 1 ;
        int d = wifiInfo.getLinkSpeed();
        // The address comes back packed in an int and is turned into text by JCType.int2Ip.
        int ip = wifiInfo.getIpAddress();
        refreshAlarmView(activity_debug_info_tv, "ip : " + JCType.int2Ip(ip) + ", Signal(1-4) : " + level + ", Speed : " + d + "Mbps");
    }

    /**
     * Runs on the main thread. Each body is expected as an object with an integer "id" and a
     * nested "body" object. A missing key throws JSONException, which the catch at the end only
     * logs, so the rest of that message is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void Event(IoMessage msg) {
        super.Event(msg);
        Log.i(TAG, "receive msg:" + msg.getBody());
        try {
            String body = msg.getBody();
            JSONObject jb1 = new JSONObject(body);
            int id = jb1.getInt("id");
            JSONObject jo = jb1.getJSONObject("body");
            if (id == 3003) {
                double db = jo.getDouble("range");
                // Only readings above -50 are printed: a range of -42.5 appears, and -63 is
                // ignored.
                if(db > -50){
                    // The timestamp prefix ends in two spaces, so the value follows it directly.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss  ");//设置日期格式
                    String str= df.format(new Date(System.currentTimeMillis()));
                    refreshAlarmView(activity_debug_info_tv, str + db);
                }
            } else if (id == 9003) {
                String msg1 = jo.getString("msg");
                if (msg1 != null) {
                    refreshAlarmView(activity_debug_info_tv, msg1);
                }
            } else if (id == 9000) {
                String msg1 = jo.getString("msg");
                if (msg1 != null) {
                    refreshAlarmView(activity_debug_info_tv, msg1);
                }

            } else if (id == 9004) {
                // Reply to checkNetWork, which showed loadingDialog before sending.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                JSONArray ja1 = jo.getJSONArray("serverList");
                // Each server entry prints four lines. If a field is missing, the loop ends with a
                // JSONException and the lines already printed stay.
                for (int i = 0; i < ja1.length(); i++) {
                    JSONObject jb = ja1.getJSONObject(i);
                    String server = jb.getString("server");
                    refreshAlarmView(activity_debug_info_tv, "server: " + server);
                    String ip = jb.getString("ip");
                    refreshAlarmView(activity_debug_info_tv, "ip: " + ip);
                    int status = jb.getInt("status");
                    refreshAlarmView(activity_debug_info_tv, "status: " + status + " (0 connect, -1 disconnect)");
                    String ping = jb.getString("ping");
                    refreshAlarmView(activity_debug_info_tv, "ping: " + ping + "ms");
                }
            } else if (id == 9005) {
                // Reply to bist, which showed bistLoadingDialog.
                if (bistLoadingDialog != null && bistLoadingDialog.isShowing()) {
                    bistLoadingDialog.dismiss();
                }
                String log = jo.getString("log");
                if (log != null) {
                    refreshAlarmView(activity_debug_info_tv, log);
                }
            } else if (id == 9006) {
                // Reply to getErrorLog. Any earlier poll is stopped and the status reset first, so
                // an older batch cannot finish after this one has started.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (checkSystemLogDownloadDisposable != null) {
                    checkSystemLogDownloadDisposable.dispose();
                }
                systemLogDownloadStatus = systemLogDownloadEnd;
                int status = jo.getInt("status");
                // A status of -1 shows the "not supported" snackbar instead of downloading.
                if (status != -1) {
                    JSONArray ja = jo.getJSONArray("log");
                    if (ja != null && ja.length() > 0) {
                        List<P2PDownload> list = new ArrayList<>();
                        List<String> donwloadFileName = new ArrayList<>();
                        for (int i = 0; i < ja.length(); i++) {
                            FileBean fileBean = new FileBean();
                            String file = ja.getString(i);
                            // The local name is the last path segment: "/var/log/sys.log" gives
                            // "sys.log". Because split drops trailing empty strings, "a/b/" gives
                            // "b".
                            String[] split = file.split("/");
                            String fileName = split[split.length - 1];
                            fileBean.setFileName(fileName);
                            fileBean.setSession(Global.getInstance().getDownloadSession());
                            fileBean.setRemote_path(file);
                            // The local path is the document folder for the device serial plus the
                            // file name; sendMailByIntent rebuilds the same path from the name
                            // alone, so the two must stay consistent.
                            fileBean.setLocal_path(FilePathController.getInstance().getDocumentPath(p2PClient.getSn()) + File.separator + fileBean.getFileName());
                            // Entries met while disconnected are skipped, so list and
                            // donwloadFileName can be shorter than the reply's array.
                            if (p2PClient != null && p2PClient.isConnected()) {
                                P2PDownload p2PDownload = new P2PDownload(fileBean, p2PClient);
                                p2PDownload.downloadBegin();
                                // Added to the shared list so onPause can end it, and to the local
                                // list so this batch's progress can be counted.
                                p2PdownloadList.add(p2PDownload);
                                list.add(p2PDownload);
                                donwloadFileName.add(fileName);
                            }
                        }
                        // The size check means fileCounts is never zero, so the percentage below
                        // never divides by zero.
                        if (list.size() > 0) {
                            checkSystemDownloadStatus(list, list.size(), donwloadFileName);
                        }
                    }
                } else {
                    Snackbar.make(activity_debug_get_log, getString(R.string.debug_not_support), Snackbar.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every 100 ms, removes downloads whose status is 2 or -1, then sets progress to (fileCounts -
     * remaining) / fileCounts * 100. With 3 files and 1 still running, (3 - 1) / 3 * 100 = 66.67,
     * shown as 66. A download with status -1 also counts toward the total, and when the list is
     * empty the mail intent starts.
     */
    private void checkSystemDownloadStatus(List<P2PDownload> list, final int fileCounts, final List<String> donwloadFileName) {
        loadingProgressDialog.show();
        // Set before subscribing so that the first tick able to see an empty list can finish the
        // batch.
        systemLogDownloadStatus = systemLogDownloadBegin;
        Observable.interval(100, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io()) // 设置发射数据所在线程
                .observeOn(AndroidSchedulers.mainThread()) // 设置接收线程
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // 添加订阅
                        checkSystemLogDownloadDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while the list is being walked.
                        for(Iterator<P2PDownload> ite = list.iterator();ite.hasNext();){
                            P2PDownload p2PDownload = ite.next();
                            if (p2PDownload.getDownloadStatus() == 2 || p2PDownload.getDownloadStatus() == -1) {
                                ite.remove();
                            }
                        }
                        RoundProgressBar loadingDialogProgress = loadingProgressDialog.findViewById(R.id.loading_progress_progressbar);
                        Log.i(TAG, "download system log progress:" + (int)((fileCounts - list.size()) / (float)fileCounts * 100));
                        loadingDialogProgress.setProgress((int)((fileCounts - list.size()) / (float)fileCounts * 100));
                        // The status test together with resetting it before dispose keeps the
                        // dismiss and mail steps from running twice for one batch.
                        if (list.size() == 0 && systemLogDownloadStatus == systemLogDownloadBegin) {
                            systemLogDownloadStatus = systemLogDownloadEnd;
                            loadingProgressDialog.dismiss();
                            checkSystemLogDownloadDisposable.dispose();
                            sendMailByIntent(donwloadFileName);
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
     * Logs every file in the device's document folder, then builds an ACTION_SEND_MULTIPLE intent
     * whose attachments are the downloaded names resolved against that same folder.
     */
    public void sendMailByIntent(List<String> donwloadFileName) {
        for (File file : new File(FilePathController.getInstance().getDocumentPath(p2PClient.getSn())).listFiles()) {
            Log.i(TAG, file.getName());
        }
        Intent intent=new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> imageUris = new ArrayList<>();
        for (String fileName : donwloadFileName) {
            File file = new File(FilePathController.getInstance().getDocumentPath(p2PClient.getSn()) + File.separator + fileName);
            Log.i(TAG, file.getAbsolutePath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUris.add(FileUtil.getFileUri(this, file));
            } else {
                imageUris.add(Uri.fromFile(file));
            }
        }
        // A fixed list with one recipient address.
        String[] receiver = new String[]{"service@vendor.example"};
        intent.putExtra(Intent.EXTRA_EMAIL, receiver);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Scout System Logs");
        // The body names the device serial and the current time, so the mails from different
        // devices can be told apart.
        intent.putExtra(Intent.EXTRA_TEXT, p2PClient.getSn() + "--" + new Date().toString() + "--System Logs");
        intent.setType("application/octet-stream");  //发送普通文体的邮件，也包含附件 不可用于发手机消息
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        startActivity(intent);
    }

    /**
     * Prunes finished (status 2) and failed (status -1) downloads every 500 ms, so onPause only
     * ends downloads that are still running.
     */
    private void checkDownloadProgress() {
        Observable.interval(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io()) // 设置发射数据所在线程
                .observeOn(AndroidSchedulers.mainThread()) // 设置接收线程
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        checkDownloadDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // 将不需要接收数据的线程移除出列表
                        for(Iterator<P2PDownload> ite = p2PdownloadList.iterator();ite.hasNext();){
                            P2PDownload p2PDownload = ite.next();
                            if (p2PDownload.getDownloadStatus() == 2 || p2PDownload.getDownloadStatus() == -1) {
                                ite.remove();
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
     * Appends the line, then rebuilds the whole text so that every "fail" is drawn in red. Because
     * of that rebuild, each call costs more as the log grows. For scrolling: 30 lines of 40 px
     * give scrollAmount 1200; in a 400 px view 1200 > 360, so it scrolls to 1200 - 400 + 40 = 840,
     * keeping the last line visible.
     */
    private void refreshAlarmView(TextView tv, String message) {
        tv.append(message + "\n");
        tv.setText(matcherSearchText(getResources().getColor(R.color.red_cicle),tv.getText().toString(),"fail"));
        final int scrollAmount = tv.getLineCount() * tv.getLineHeight();
        // 内容超出可见区域时滚动到底部
        if (scrollAmount > tv.getHeight() - tv.getLineHeight())
            tv.scrollTo(0, scrollAmount - tv.getHeight() + tv.getLineHeight());
    }

    @Override
    protected void initView() {
        super.initView();
        // Created here for the base class's loadingDialog field; checkNetWork, getErrorLog and the
        // replies with ids 9004 and 9006 use it.
        loadingDialog = new LoadingDialog(this, true);
        bistLoadingDialog = new LoadingDialog(this, true);
        // Shown by checkSystemDownloadStatus, whose progress bar is looked up inside this dialog
        // on every tick.
        loadingProgressDialog = new LoadingProgressDialog(this, true);
        loadingProgressDialog.setTitle(getString(R.string.Downloading));
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        center_title.setText(R.string.setting_connect_debug);
        center_title.setVisibility(View.VISIBLE);
        activity_debug_info_tv = findViewById(R.id.activity_debug_info_tv);
        activity_debug_info_tv.setVisibility(View.VISIBLE);
        activity_debug_ibeacon_switch = findViewById(R.id.activity_debug_ibeacon_switch);
        activity_debug_ces_switch = findViewById(R.id.activity_debug_ces_switch);
        activity_debug_resolution_rg = findViewById(R.id.activity_debug_resolution_rg);
        activity_debug_resolution_720 = findViewById(R.id.activity_debug_resolution_720);
        activity_debug_resolution_1080 = findViewById(R.id.activity_debug_resolution_1080);
        activity_debug_ir_rg = findViewById(R.id.activity_debug_ir_rg);
        activity_debug_ir_low = findViewById(R.id.activity_debug_ir_low);
        activity_debug_ir_middle = findViewById(R.id.activity_debug_ir_middle);
        activity_debug_ir_high = findViewById(R.id.activity_debug_ir_high);
        activity_debug_image_quality_btn = findViewById(R.id.activity_debug_image_quality_btn);
        activity_debug_reboot = findViewById(R.id.activity_debug_reboot);
        activity_debug_server_switch_btn = findViewById(R.id.activity_debug_server_switch_btn);
        activity_debug_wifi = findViewById(R.id.activity_debug_wifi);
        activity_debug_test_btn = findViewById(R.id.activity_debug_test_btn);
        activity_debug_iotc =  findViewById(R.id.activity_debug_iotc);
        activity_debug_network = findViewById(R.id.activity_debug_network);
        activity_debug_bist = findViewById(R.id.activity_debug_bist);
        activity_debug_wifi_signal = findViewById(R.id.activity_debug_wifi_signal);
        activity_debug_get_log = findViewById(R.id.activity_debug_get_log);
    }

    /**
     * On a new thread, reads every non-directory file in the testImg folder on external storage
     * and sums R, G, B and luminance (0.299R + 0.587G + 0.114B) over a 1280 by 720 pixel area.
     * From the second image on, it emits the previous brightness divided by the current one, and
     * the running absolute brightness difference divided by the current one. listFiles gives no
     * guaranteed order, so each image is compared with whichever file came just before it.
     */
    private void imageQuality() {
        // 计算帧之间相似度测试
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                String imgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "testImg" + File.separator;
                File fileFolder =new File(imgPath);
                Log.i(TAG, fileFolder.listFiles() == null ? "aaa" : "bbbb");
                if(fileFolder.listFiles() != null && fileFolder.listFiles().length > 0) {
                    Log.i(TAG, "aaaaaaaaaaaaa");
                    long brightLast = -1 ;
                    long brightDval = 0;
                    long rGrayCur = -1, gGrayCur = -1, bGrayCur = -1 ;
                    File[] files = fileFolder.listFiles();
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            Log.i(TAG, file.getName());
                            long rGray = 0, gGray = 0, bGray = 0, rSrc, gSrc, bSrc, bright = 0 ;
                            // The pixel area is fixed; a smaller image makes getPixel throw, and a
                            // file that does not decode leaves bitmap null. Either error ends the
                            // run in the error consumer.
                            int width = 1280, height = 720;
                            for (int i = 0 ; i < width ; i++) {
                                for (int j = 0 ; j < height ; j++) {
                                    int color = bitmap.getPixel(i, j) ;
                                    rSrc = (color >> 16) & 0xFF ;
                                    gSrc = (color >> 8) & 0xFF ;
                                    bSrc = color & 0xFF ;
                                    rGray += rSrc ;
                                    gGray += gSrc ;
                                    bGray += bSrc ;
                                    int c = (int) (0.299 * rSrc + 0.587 * gSrc + 0.114 * bSrc);
                                    bright += c;
                                }
                            }
                            // The -1 values mark that no previous image exists yet, so the first
                            // image only sets the baseline.
                            if (rGrayCur != -1 && bGrayCur != -1 && gGrayCur != -1 && brightLast != -1) {
                                long rDeff = 0, gDeff = 0, bDeff = 0 ;
                                rDeff = Math.abs(rGray - rGrayCur) ;
                                gDeff = Math.abs(gGray - gGrayCur) ;
                                bDeff = Math.abs(bGray - bGrayCur) ;
                                brightDval += Math.abs(bright - brightLast);
                                // Float division: previous sum 100 and current 80 give 1.25. A
                                // current sum of zero gives Infinity or NaN rather than an
                                // exception.
                                emitter.onNext("%bright:" + (1.0f * brightLast / bright) + "\n");
                                emitter.onNext("%Δbright:" + (1.0f * brightDval / bright) + "\n");


                            }
                            // Frees the pixel memory before the next file is decoded, since each
                            // image is read only once.
                            bitmap.recycle();
                            rGrayCur = rGray;
                            bGrayCur = bGray;
                            gGrayCur = gGray;
                            // The sums become the baseline for the next image.
                            brightLast = bright;
                        }
                    }
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        refreshAlarmView(activity_debug_info_tv, s);
                        // Each emitted line is also passed to FileUtil.writeFile as well as shown
                        // on screen.
                        FileUtil.writeFile(s);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Without this consumer, RxJava would send an error to its global handler
                        // as OnErrorNotImplementedException.
                        Log.e(TAG, "image quality test failed", throwable);
                        refreshAlarmView(activity_debug_info_tv, "image quality test failed: " + throwable);
                    }
                });
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        layout_left.setOnClickListener(this);
        activity_debug_image_quality_btn.setOnClickListener(this);
        activity_debug_reboot.setOnClickListener(this);
        activity_debug_server_switch_btn.setOnClickListener(this);
        activity_debug_wifi.setOnClickListener(this);
        activity_debug_test_btn.setOnClickListener(this);
        activity_debug_iotc.setOnClickListener(this);
        activity_debug_network.setOnClickListener(this);
        activity_debug_bist.setOnClickListener(this);
        activity_debug_wifi_signal.setOnClickListener(this);
        activity_debug_get_log.setOnClickListener(this);

        activity_debug_info_tv.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Turning the switch on starts a new ibeacon timer through snedData; turning it off
        // disposes the one stored in ibeaconDisposable.
        activity_debug_ibeacon_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    snedData();
                } else {
                    if (ibeaconDisposable != null) {
                        ibeaconDisposable.dispose();
                    }
                }

            }
        });
        // Sends DEMO_CES with type 1 when checked and type 0 when unchecked.
        activity_debug_ces_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RollerEyeApi.Command cmd = RollerEyeApi.Command.DEMO_CES;
                JSONObject obj = new JSONObject();
                try {
                    if (isChecked) {
                        obj.put("type", 1);
                    } else {
                        obj.put("type", 0);
                    }
                    if (p2PClient != null) {
                        p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(obj)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // The 720 button sends 1280x720; any other id, including -1 from a cleared group, sends
        // 1920x1080. The backgrounds are swapped so that only the chosen side is highlighted.
        activity_debug_resolution_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RollerEyeApi.Command cmd = RollerEyeApi.Command.VIDEO_SET_RESOLUTION;
                JSONObject obj = new JSONObject();
                try {
                    if (checkedId == activity_debug_resolution_720.getId()) {
                        activity_debug_resolution_720.setBackground(getDrawable(R.drawable.bg_radio_button_left));
                        activity_debug_resolution_1080.setBackground(null);
                        if (p2PClient != null) {
                            obj.put("width", 1280);
                            obj.put("height", 720);
                            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(obj)));
                        }
                    } else {
                        activity_debug_resolution_720.setBackground(null);
                        activity_debug_resolution_1080.setBackground(getDrawable(R.drawable.bg_radio_button_right));
                        if (p2PClient != null) {
                            obj.put("width", 1920);
                            obj.put("height", 1080);
                            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(obj)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Low sends value 1 and middle sends 2; any other id, including -1 from a cleared group,
        // sends 3.
        activity_debug_ir_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RollerEyeApi.Command cmd = RollerEyeApi.Command.DEMO_IR;
                JSONObject obj = new JSONObject();
                try {
                    if (checkedId == activity_debug_ir_low.getId()) {
                        if (p2PClient != null) {
                            obj.put("value", 1);
                            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(obj)));
                        }
                    } else if (checkedId == activity_debug_ir_middle.getId()) {
                        if (p2PClient != null) {
                            obj.put("value", 2);
                            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(obj)));
                        }
                    } else {
                        obj.put("value", 3);
                        if (p2PClient != null) {
                            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(obj)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Registers only when no receiver exists. Since onPause unregisters and clears the field,
     * tapping the Wi-Fi signal row again after resuming registers a new one.
     */
    private void initBroadcast() {
        if (rssiReceiver == null) {
            rssiReceiver = new MyDataBroadCastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            Log.i(TAG, "add action");
            registerReceiver(rssiReceiver, intentFilter);
        }
    }

    /**
     * While paused, replies are not delivered to Event, every tracked download is ended, and RSSI
     * updates stop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // 将所有后台任务终结
        if (p2PdownloadList.size() > 0) {
            for (int i = 0 ; i < p2PdownloadList.size() ; i++) {
                P2PDownload p2PDownload = p2PdownloadList.get(i);
                p2PDownload.downloadEnd();
            }
        }

        if (rssiReceiver != null) {
            unregisterReceiver(rssiReceiver);
            rssiReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check is needed because EventBus throws when the same subscriber registers twice.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Views without a case here do nothing.
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.activity_debug_image_quality_btn:
                imageQuality();
                break;
            case R.id.activity_debug_reboot:
                reboot();
                break;
            case R.id.activity_debug_server_switch_btn:
                // 切换服务器地址
                ServerConstent.baseURL = "https://203.0.113.10:8443/";
                break;
            case R.id.activity_debug_wifi:
                checkWiFiInfo();
                break;
            case R.id.activity_debug_test_btn:
                factoryTest();
                break;
            case R.id.activity_debug_iotc:
                checkIOTCInfo();
                break;
            case R.id.activity_debug_network:
                checkNetWork();
                break;
            case R.id.activity_debug_bist:
                bist();
                break;
            case R.id.activity_debug_get_log:
                getErrorLog();
                break;
            case R.id.activity_debug_wifi_signal:
                // Prints the current Wi-Fi state right away, then again on every RSSI change
                // through the receiver.
                obtainWifiInfo();
                initBroadcast();
                break;
        }
    }

    private void getErrorLog() {
        // Does nothing unless the client is connected; the reply with id 9006 drives the download
        // stage.
        if (p2PClient == null || !p2PClient.isConnected()) return;
        RollerEyeApi.Command cmd = RollerEyeApi.Command.DEBUG_GET_LOG;
        if (p2PClient != null) {
            // autoShow is skipped when the dialog is already showing, so a repeated tap does not
            // show it again.
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.autoShow();
            }
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(null)));
        }
    }

    // 得到所有网络的连接状态信息
    private void checkNetWork() {
        // The dialog shown here stays up until the reply with id 9004 dismisses it.
        if (p2PClient == null || !p2PClient.isConnected()) return;
        RollerEyeApi.Command cmd = RollerEyeApi.Command.DEBUG_GET_CONNECT_STATUS;
        if (p2PClient != null) {
            loadingDialog.show();
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(null)));
        }
    }

    /**
     * The keyword is compiled as a regular expression, so characters such as "." keep their regex
     * meaning. Every match gets its own span: "x fail y fail" gets two.
     */
    public static SpannableString matcherSearchText(int color, String text, String keyword) {
        SpannableString ss=new SpannableString(text);
        Pattern pattern = Pattern.compile(keyword);
        Matcher matcher = pattern.matcher(ss);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            ss.setSpan(new ForegroundColorSpan(color),start,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    // 自检
    private void bist() {
        // Runs only with a connected client and a known system status, and then only while the
        // battery reports charging equal to 1; otherwise a tip dialog is shown instead.
        if (p2PClient == null || !p2PClient.isConnected() || systemStatus == null) return;
        if(!(systemStatus.getBody().getBattary().getCharging() == 1)) {
            // 未在充电
            myCustomerDialog(getString(R.string.detect_motion_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, null, null).show();
            return;
        }
        RollerEyeApi.Command cmd = RollerEyeApi.Command.DEBUG_BIST;
        if (p2PClient != null) {
            bistLoadingDialog.setMessage(getString(R.string.debug_bist_tips));
            bistLoadingDialog.autoShow(300);
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(null)));
        }
    }

    // 获取IOTC会话信息
    private void checkIOTCInfo() {
        // Fills an St_SInfoEx for the client's session id and prints its mode, remote IP, port and
        // relay type, with the value labels written into the text. RemoteIP bytes are turned into
        // text with the default charset.
        if (p2PClient != null) {
            St_SInfoEx info = new St_SInfoEx();
            IOTCAPIs.IOTC_Session_Check_Ex(p2PClient.getId(), info);
            refreshAlarmView(activity_debug_info_tv, "mode: " + (int) info.Mode + "  (0: P2P mode, 1: Relay mode, 2: LAN mode)");
            refreshAlarmView(activity_debug_info_tv, "remote ip: " + new String(info.RemoteIP));
            refreshAlarmView(activity_debug_info_tv,"remote port: " + info.RemotePort);
            refreshAlarmView(activity_debug_info_tv, "relay type: " + (int) info.RelayType + "  (0: Not Relay, 1: UDP Relay, 2: TCP Relay)\n");
        }
    }

    // 工厂测试
    private void factoryTest() {
        // Starts at most once per screen: the first send is immediate and then one follows every
        // 300 ms until onDestroy disposes the timer. Later taps do nothing.
        if (mDisposable == null) {
            Observable.interval(0, 300, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.newThread()) // 设置发射数据所在线程
                    .observeOn(AndroidSchedulers.mainThread()) // 设置接收线程
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            mDisposable = d;
                        }

                        @Override
                        public void onNext(Long aLong) {
                            Log.i(TAG, "DEBUG_FACTORY_TEST");
                            RollerEyeApi.Command cmd = RollerEyeApi.Command.DEBUG_FACTORY_TEST;
                            if (p2PClient != null) {
                                p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(null)));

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
    }

    /**
     * Sends a single request; any reply is handled by Event through its message id.
     */
    private void checkWiFiInfo() {
        RollerEyeApi.Command cmd = RollerEyeApi.Command.DEBUG_GET_WIFI_CONFIG_INFO;
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(null)));
        }
    }

    /**
     * Sends a single reboot command with no confirmation step.
     */
    private void reboot() {
        RollerEyeApi.Command cmd = RollerEyeApi.Command.SYSTEM_REBOOT;
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(null)));
        }
    }

    /**
     * Stops every timer started on this screen and closes the dialogs that could still be showing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        if (ibeaconDisposable != null) {
            ibeaconDisposable.dispose();
        }
        if (checkSystemLogDownloadDisposable != null) {
            checkSystemLogDownloadDisposable.dispose();
        }
        if (bistLoadingDialog != null) {
            bistLoadingDialog.dismiss();
        }
        if (checkDownloadDisposable != null) {
            checkDownloadDisposable.dispose();
        }
        if (loadingProgressDialog != null) {
            loadingProgressDialog.dismiss();
        }
    }

    // 监测wifi状态
    private class MyDataBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, intent.getAction());
            // Only RSSI changes are registered, so this test matches the one action in the filter;
            // each change reprints the Wi-Fi line.
            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                obtainWifiInfo();
            }
        }
    }


}
