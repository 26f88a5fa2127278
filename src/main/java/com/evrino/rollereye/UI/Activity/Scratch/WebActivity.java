/*
 * Hosts a bundled HTML block editor in a WebView and relays between it and a device connection.
 * The page sends JSON commands through Native.JSCallNative, which posts them by id to a
 * main-thread Handler; the activity answers through native2JS, which evaluates NativeCallJS with a
 * {cmd, id, body} object. Saving, loading and running all go through the page: a save request
 * (257) returns the code, which is written to a file, and a run request (261) returns a script
 * that is sent to the device in numbered segments. A status poll every 1.5 seconds sets the
 * Run/Stop label, and other handlers read that label as the running state. Video frames from the
 * EventBus are decoded into shared Y/U/V buffers under the activity's lock and drawn on the main
 * thread; onResume creates the decoder and onPause releases it.
 */
package com.evrino.rollereye.UI.Activity.Scratch;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evrino.ffmpeg.GLFrameSurfaceView;
import com.evrino.ffmpeg.ffmpeg;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ScratchBean;
import com.evrino.rollereye.Bean.VideoFrameMessage;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Activity.Setting.WiFiPwdActivity;
import com.evrino.rollereye.UI.Adapter.ListChoiseAdapter;
import com.evrino.rollereye.Utils.DensityUtil;
import com.evrino.rollereye.Utils.FileUtil;
import com.evrino.rollereye.Utils.JCType;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the single click listener for every button that initEvent registers; onClick
 * dispatches on the view id.
 */
public class WebActivity extends BaseStateActivity implements View.OnClickListener {
    private LinearLayout layout_left;
    private Button top_scratch_preview;
    private Button top_scratch_save;
    private Button top_scratch_run;
    private WebView activity_web_webview;
    private RelativeLayout activity_web_container;
    private TextView activity_web_preview;
    /**
     * Holds the "type" intent extra. setUpView and onPageFinished call equals on it, so the intent
     * must carry it; "edit" means an existing file is loaded.
     */
    private String type = "";
    /**
     * Target of every save. It is set from the ScratchBean in edit mode; otherwise it stays null
     * until the first saveFile creates the default file.
     */
    private File newFile;
    /**
     * Set by back() so that the next save reply (257) is handled as a leave-the-page flow with an
     * unsaved-changes prompt instead of a plain save.
     */
    private boolean isExit = false;
    /**
     * Code last known to match the file on disk. It is set on load and after each successful plain
     * save, and compared with the page's code to decide whether leaving needs a prompt.
     */
    private String saveCodeText = "";
    private TextView activity_web_preview_console;
    private CustomDialog editDialog;
    private LinearLayout activity_web_preview_layout;
    private String TAG = "WebActivity";
    private String fileName = "";
    /**
     * Counts status-poll ticks since the last video frame. Every frame resets it to 0, and any
     * positive value makes the poll send the camera start request again.
     */
    private int countCameraStatus = 0;
    private ImageButton top_scratch_video;
    private FrameLayout activity_web_surface_videoView;
    private GLFrameSurfaceView activity_web_surface_view;
    private ImageButton activity_web_surface_enlarge;
    private ImageButton activity_web_surface_shrink;
    private ImageView activity_web_surface_view_bg;
    private Button top_scratch_pro;
    private Handler myHandler;
    private Disposable myCheckeStatusDisposable;
    /**
     * Latest frame index seen with par3 == 1 (index_iframe) and with any other par3
     * (index_bframe). Once both are non-zero they drive the drop rule in the frame handler.
     */
    long index_iframe = 0;
    long index_bframe =0;
    private ffmpeg player;
    /**
     * 最大接受buff
     */
    private int MAX_DATA_BUFF = 512;
    /**
     * Decoder size, which also sizes the buffers: Y gets 2048 * 1150 = 2,355,200 bytes, and U and
     * V get a quarter of that, 588,800 bytes each.
     */
    private int w = 2048;
    private int h = 1150;
    /**
     * Shared between the EventBus posting thread, where the decoder writes, and the main thread,
     * which copies for rendering. Both sides touch them only while holding the activity's monitor.
     */
    private byte[] y = new byte[w * h];
    private byte[] u = new byte[w * h / 4];
    private byte[] v = new byte[w * h / 4];
    /**
     * One-element arrays used as out-parameters: Decode writes each plane's valid length into
     * index 0, and the render step trims its copies to those lengths.
     */
    private int[] y_len = new int[1];
    private int[] u_len = new int[1];
    private int[] v_len = new int[1];
    /**
     * Container size saved by enlarge() just before it goes full screen, and restored by shrink().
     */
    private int shrink_w;
    private int shrink_h;
    /**
     * Stays false until the first decoded frame hides the animated placeholder. onResume sets it
     * back to false when there is no live connection.
     */
    private boolean isShowVideo = false;
    private int text_oldScrollY;
    private CustomDialog checkDefaultWiFiDirectDialog;
    /**
     * True while the console is scrolled to its bottom. Only then do appended device messages
     * scroll it down, so a user reading older lines is not pulled away.
     */
    private boolean consoleNeedRefresh = true;
    /**
     * Result of the most recent saveFile call; saveCodeRep reads it immediately after calling
     * saveFile.
     */
    private boolean saveFailed = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        super.setUpContentView();
        setContentView(R.layout.activity_web);
    }

    @Override
    protected void setUpView() {
        // In edit mode the intent must also carry a "scratch" ScratchBean whose url names the file
        // to load and overwrite. For any other type, newFile stays null here.
        type = getIntent().getStringExtra("type");
        fileName = getIntent().getStringExtra("fileName");
        if (type.equals("edit")) {
            ScratchBean scratchBean = (ScratchBean) getIntent().getSerializableExtra("scratch");
            newFile = new File(scratchBean.getUrl());
        }
        // initView must run first, because initEvent attaches listeners to the views it finds.
        // Until initHandler runs, JSCallNative finds myHandler null and drops messages from the
        // page.
        initView();
        initEvent();
        initHandler();
    }

    /**
     * Scrolls the console so its last line sits at the bottom. For example, 40 lines of 30 px give
     * an offset of 1200; in a 500 px view that means scrollTo(0, 700). If the text fits, nothing
     * moves.
     */
    private void refreshLogView(){
        int offset=activity_web_preview_console.getLineCount()* activity_web_preview_console.getLineHeight();
        if(offset>activity_web_preview_console.getHeight()){
            activity_web_preview_console.scrollTo(0,offset-activity_web_preview_console.getHeight());
        }
    }

    private void initHandler() {
        // The no-argument Handler binds to the looper of the thread that runs initHandler, so
        // every branch below runs there and may touch views. Page messages (256–264) arrive from
        // JSCallNative, and frame messages (1, 2) from the video event.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // For page messages this is the "body" object from JSCallNative. For what 1
                    // and 2 it is null and is not read.
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    switch (msg.what) {
                        /**
                         * 代码预览
                         */
                        case 256:
                            // Reply to the getCodeReq (256) sent when the preview panel opens;
                            // "data" is shown as the code preview text.
                            getCodeRep(jsonObject.getString("data"));
                            break;
                        /**
                         * 保存程序
                         */
                        case 257:
                            // Reply to saveCodeReq (257), which both the save button and back()
                            // send; saveCodeRep uses isExit to tell the two apart.
                            saveCodeRep(jsonObject.getString("data"));
                            break;
                        /**
                         * 列表选择框
                         */
                        case 258:
                            // The page asks for a native picker: "list" holds "value:::key" items
                            // and "selected" is the key that is currently chosen.
                            selectShow(jsonObject.getJSONArray("list"), jsonObject.getString("selected"));
                            break;
                        /**
                         * 运行程序
                         */
                        case 261:
                            // Reply to getCodePro (261) from runScratch, carrying the script to
                            // run; id 264 goes through the same path.
                            playRep(jsonObject.getString("data"));
                            break;
                        case 264:
                            playRep(jsonObject.getString("data"));
                            break;
                        case 1:
                            // Posted by the video event when the decoder reports a new picture
                            // size, with the width in arg1 and the height in arg2.
                            ScaleViewPort(msg.arg1, msg.arg2);
                            break;
                        case 2:

                            // Only the first frame after a reset changes visibility; later frames
                            // skip straight to rendering.
                            if (!isShowVideo) {
                                isShowVideo = true;
                                activity_web_surface_view_bg.setVisibility(View.GONE);

                            }
                            // 显示解码后的画面
                            synchronized (WebActivity.this) {
                                // Copies trimmed to the reported lengths are made under the lock,
                                // so the decoder can overwrite the shared buffers while the
                                // surface view keeps drawing its own copies.
                                activity_web_surface_view.update(Arrays.copyOf(y, y_len[0]), Arrays.copyOf(u, u_len[0]), Arrays.copyOf(v, v_len[0]));
                            }
                            activity_web_surface_view.setRenderShowPic(true);

                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }



    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        // The back area, both top buttons and the two zoom buttons all route to onClick.
        layout_left.setOnClickListener(this);
        top_scratch_preview.setOnClickListener(this);
        top_scratch_save.setOnClickListener(this);
        top_scratch_run.setOnClickListener(this);
        activity_web_preview.setOnClickListener(this);
        activity_web_preview_console.setOnClickListener(this);
        top_scratch_video.setOnClickListener(this);
        top_scratch_pro.setOnClickListener(this);
        activity_web_surface_enlarge.setOnClickListener(this);
        activity_web_surface_shrink.setOnClickListener(this);
        // ScrollingMovementMethod lets both TextViews scroll by touch; the scroll listener below
        // depends on that.
        activity_web_preview.setMovementMethod(ScrollingMovementMethod.getInstance());
        activity_web_preview_console.setMovementMethod(ScrollingMovementMethod.getInstance());
        // 滚动到底部时保持控制台自动刷新
        activity_web_preview_console.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The bottom scroll position is lineHeight * lineCount - height. With 40 lines of
                // 30 px in a 500 px view that is 700, so scrollY 600 turns auto-scroll off and
                // scrollY 700 turns it back on.
                if(scrollY<activity_web_preview_console.getLineHeight()* activity_web_preview_console.getLineCount()-activity_web_preview_console.getHeight()){
                    consoleNeedRefresh = false;
                }else {
                    consoleNeedRefresh = true;
                }
            }
        });

    }

    @Override
    protected void initView() {
        super.initView();
        layout_left = findViewById(R.id.layout_left);
        top_scratch_save = findViewById(R.id.top_scratch_save);
        top_scratch_run = findViewById(R.id.top_scratch_run);
        top_scratch_preview = findViewById(R.id.top_scratch_preview);
        top_scratch_pro = findViewById(R.id.top_scratch_pro);
        activity_web_preview = findViewById(R.id.activity_web_preview);
        activity_web_preview_console = findViewById(R.id.activity_web_preview_console);
        activity_web_preview_layout = findViewById(R.id.activity_web_preview_layout);
        activity_web_container = findViewById(R.id.activity_web_container);
        // This loading dialog stays up until onPageFinished dismisses it; playRep later reuses the
        // same dialog.
        loadingDialog = new LoadingDialog(this, true);
        loadingDialog.show();

        /**
         * 回显模块
         */
        top_scratch_video = findViewById(R.id.top_scratch_video);
        activity_web_surface_view = findViewById(R.id.activity_web_surface_view);
        activity_web_surface_videoView = findViewById(R.id.activity_web_surface_videoView);
        activity_web_surface_enlarge = findViewById(R.id.activity_web_surface_enlarge);
        activity_web_surface_shrink = findViewById(R.id.activity_web_surface_shrink);
        activity_web_surface_view_bg = findViewById(R.id.activity_web_surface_view_bg);
        // An animated placeholder covers the video area until the first decoded frame hides it.
        Glide.with(this).asGif().load(R.drawable.ic_img_video_bg).into(activity_web_surface_view_bg);

        // 初始化WebView
        initWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears the WebView down after the base class has finished its own destruction.
        destroyWebView();
    }

    private void destroyWebView() {
        if (activity_web_webview != null) {
            // Clients and the "Native" interface are detached first, so no page callback reaches
            // this activity during teardown. The view is then removed from its parent before
            // destroy().
            activity_web_webview.setWebViewClient(null);
            activity_web_webview.setWebChromeClient(null);
            activity_web_webview.removeJavascriptInterface("Native");
            activity_web_webview.clearHistory();
            ((ViewGroup) activity_web_webview.getParent()).removeView(activity_web_webview);
            activity_web_webview.destroy();
            activity_web_webview = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to the activity, so registration is guarded to avoid
        // registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        synchronized (this) {
            // A fresh decoder is created on each resume to match the release in onPause. Creating
            // it under the same monitor the frame event holds means a frame never sees a half-set
            // player.
            player = new ffmpeg();
            player.DecoderInit(w, h);
        }

        // Asks for the camera stream and starts the status poll. onPause disposes that poll, so
        // each resume runs exactly one.
        startCamera();
        checkStauts();
        // Without a connected client no frames can come, so the placeholder is shown again and the
        // next frame will hide it.
        if (p2PClient == null || (p2PClient != null && !p2PClient.isConnected())) {
            isShowVideo = false;
            activity_web_surface_view_bg.setVisibility(View.VISIBLE);
        }
        checkWiFiDirect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An event already being delivered finishes its Decode first (Event holds the same lock);
        // a later one finds player null.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Stops the status poll; checkStauts in onResume subscribes a new one.
        if (myCheckeStatusDisposable != null) {
            myCheckeStatusDisposable.dispose();
        }
        if (checkDefaultWiFiDirectDialog != null) {
            checkDefaultWiFiDirectDialog.dismiss();
        }
        synchronized (this) {
            // Released under the lock; the frame event checks for null under that same lock and
            // returns early.
            player.DecoderRelease();
            player = null;
        }
        // Asks the device to stop streaming while the activity is not in front.
        stopCamera();
    }

    /**
     * Restarts each subscription that has a stored Disposable, whether or not it is already
     * disposed. playRep calls this so that status is fetched again soon after a run starts.
     */
    private void reCheckStatus() {
        if (myWiFiDisposable != null) {
            myWiFiDisposable.dispose();
            getConnectStatus();
        }
        if (myCheckeStatusDisposable != null) {
            myCheckeStatusDisposable.dispose();
            checkStauts();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectMessageEvent event) {
        super.Event(event);
        // A connection message with tag 35 in Wi-Fi Direct mode sends the DEVICE_SN query again.
        if (event.getMessage().getTag() == 35) {
            if (Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
                checkWiFiDirect();
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage msg) {
        super.Event(msg);
        // Only P2P_TYPE messages carry a JSON body here; any other type is left to the base class.
        if (msg.getType() == IoMessage.P2P_TYPE) {
            try {
                JSONObject obj = new JSONObject(msg.getBody());
                int tag = obj.getInt("id");
                Log.i(TAG, obj.toString());
                // Id 1001: when body.init is true, a modal asks the user to change the Wi-Fi
                // password; if init is false, nothing happens.
                if (tag == 1001) {
                    JSONObject bodyObj = obj.getJSONObject("body");
                    boolean init = bodyObj.getBoolean("init");
                    if (init) {
                        // While the dialog is already up, repeated 1001 replies return early so
                        // dialogs do not stack.
                        if (checkDefaultWiFiDirectDialog != null && checkDefaultWiFiDirectDialog.isShowing()) {
                            return;
                        }
                        checkDefaultWiFiDirectDialog = myCustomerDialog(getString(R.string.wifi_password_must_change), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(WebActivity.this, WiFiPwdActivity.class);
                                startActivity(intent);
                            }
                        }, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining the password change closes the editor altogether.
                                WebActivity.this.finish();
                            }
                        }, false);
                        checkDefaultWiFiDirectDialog.show();
                    }
                } else if(tag==4003){
                    JSONObject data = obj.getJSONObject("body");
                    int status = data.getInt("status");
                    if(status==0){
                        String info = data.getString("msg");
                        activity_web_preview_console.append("\n" + info);
                        if(consoleNeedRefresh){
                            refreshLogView();
                        }
                        myCustomerDialog(info, getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null, false).show();
                    }
                } else if(tag == 4004){
                    JSONObject data = obj.getJSONObject("body");
                    int status = data.getInt("status");
                    if(status==0){
                        // Id 4004 with status 0: msg is a block id, and the page is told to
                        // highlight that block.
                        String blockId = data.getString("msg");
                        highLightBlock(blockId);
                    }
                } else if(tag==4005){
                    JSONObject data = obj.getJSONObject("body");
                    // Id 4005 only logs to the console, and only when both status and type are 0;
                    // no dialog is shown.
                    if(data.getInt("status")==0 && data.getInt("type")==0){
                        String info = data.getString("msg");
                        activity_web_preview_console.append("\n" + info);
                        if(consoleNeedRefresh){
                            refreshLogView();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends DEVICE_SN with the current userID, but only in Wi-Fi Direct mode and only when a
     * client exists.
     */
    private void checkWiFiDirect() {
        if (Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
            RollerEyeApi.Command command = RollerEyeApi.Command.DEVICE_SN;
            JSONObject bodyObj = new JSONObject();
            try {
                bodyObj.put("userID", Global.getInstance().getUser_id());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (p2PClient != null) {
                p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(bodyObj)));
            }
        }
    }

    /**
     * 获取机器人状态
     */
    private void checkStauts() {
        // The first tick comes after 500 ms and later ticks every 1500 ms. Ticks are produced on a
        // new thread and handled on the main thread, so views can be updated in onNext.
        Observable.interval(500, 1500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Stored so that onPause and reCheckStatus can stop this poll.
                myCheckeStatusDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                // While disconnected a tick does nothing, not even advance countCameraStatus.
                if (p2PClient != null && p2PClient.isConnected()) {
                    // 判断运行状态
                    if (systemStatus != null && systemStatus.getBody() != null && systemStatus.getBody().getProgramming() != null) {
                        // goRunning drives the button label, and onClick and stopProgram read that
                        // label as the running state.
                        if (systemStatus.getBody().getProgramming().getGoRunning() == 1) {
                            top_scratch_run.setText(R.string.Stop);
                            // Closes the loading dialog shown by playRep once the device reports
                            // the program running.
                            loadingDialog.dismiss();
                        } else {
                            top_scratch_run.setText(R.string.Run);
                            // Each tick with goRunning not 1 tells the page to clear block
                            // highlights.
                            resetHighLight();
                        }
                    }

                    // 没有收到视频帧时重新请求摄像头
                    if (countCameraStatus > 0 && countCameraStatus % 1 == 0) {
                        startCamera();
                    }
                    countCameraStatus++;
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

    private void startCamera() {
        if (p2PClient != null) {
            // Start and stop are separate IO message types, each sent with an empty body; nothing
            // is sent when there is no client.
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_START, ""));
        }
    }

    private void stopCamera() {
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_STOP, ""));
        }
    }


    /**
     * 初始化webview并加载
     */
    private void initWebView() {
        // The WebView is built in code with the context from Global, sized to fill the container,
        // and added to it; destroyWebView later removes it from that parent.
        activity_web_webview = new WebView(Global.getInstance().getContext());
        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity_web_webview.setLayoutParams(mParams);
        activity_web_container.addView(activity_web_webview);
        WebSettings webSettings = activity_web_webview.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        // The editor page and the Native bridge both need JavaScript.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMixedContentMode(0);
        // Loads the editor from the app's bundled assets; onPageFinished then loads any existing
        // file into it.
        activity_web_webview.loadUrl("file:///android_asset/www/main.html");
        activity_web_webview.setBackgroundColor(0); // 设置背景色
        // Exposes this activity to the page as window.Native; only methods annotated
        // @JavascriptInterface, here JSCallNative, can be called from script.
        activity_web_webview.addJavascriptInterface(this, "Native");

        activity_web_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded in this same WebView, and returning true stops any
                // other app from handling it.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page is ready, so the loading dialog shown in initView is closed.
                loadingDialog.dismiss();
                if (type.equals("edit")) {
                    if (newFile != null) {
                        if (!newFile.exists()) {
                            // If the edit target no longer exists, the editor simply stays empty.
                            return;
                        }
                        try {
                            FileReader fileReader = new FileReader(newFile);
                            BufferedReader bufferedReader = new BufferedReader(fileReader);
                            String data;
                            try {
                                // Only the first line is read, so any content after a line break
                                // in the file is not loaded.
                                data = bufferedReader.readLine();
                            } finally {
                                bufferedReader.close();
                            }
                            if (data != null) {
                                // Becomes the baseline against which saveCodeRep detects unsaved
                                // changes when leaving.
                                saveCodeText = data;
                                JSONObject obj = new JSONObject();
                                obj.put("data", data);
                                // Sends the loaded code as loadCodeReq (259) with body {"data":
                                // code}.
                                JSONObject jsonObject = makeJson("loadCodeReq", 259, obj);
                                native2JS(jsonObject.toString());
                                Log.i(TAG, jsonObject.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }
        });
        activity_web_webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                final EditText et = new EditText(WebActivity.this);
                // Prompts whose text mentions "in text" or "variable name" get a text field; every
                // other prompt gets a signed decimal number field.
                if (message.contains("in text") || message.contains("variable name")) {
                    et.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                et.setBackground(null);
                Log.i(TAG, message);
                et.setMaxLines(1);
                et.setPadding(DensityUtil.dip2px(WebActivity.this, 10), DensityUtil.dip2px(WebActivity.this, 10), DensityUtil.dip2px(WebActivity.this, 10), DensityUtil.dip2px(WebActivity.this, 10));
                et.setText(defaultValue);
                // Places the cursor after the prefilled default value.
                et.setSelection(defaultValue.length());

                CustomDialog.Builder builder = new CustomDialog.Builder(WebActivity.this);
                builder.setTitle(getString(R.string.scratch_dialog_input_title) + String.format(getString(R.string.scratch_dialog_input_limit), message));
                builder.setContentView(et);
                builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = et.getText().toString();
                        // confirm or cancel is what releases the page's pending prompt call with a
                        // value or with no value.
                        result.confirm(value);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                editDialog = builder.create();
                editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        et.requestFocus();
                    }
                });

                editDialog.show();
                // Returning true tells the WebView that this dialog handles the prompt, so it
                // shows none of its own.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Shows page alerts in the app's dialog style, with both buttons settling the
                // JsResult.
                myCustomerDialog(message, getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                        dialog.dismiss();
                    }
                }, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                        dialog.dismiss();
                    }
                }).show();
                return true;
            }
        });
    }

    //Native调用JS
    public void native2JS(final String json) {
        // post queues the evaluation on the WebView's thread, so callers need not be on it. json
        // is pasted in as a script literal, so it must be valid object text.
        activity_web_webview.post(new Runnable() {
            @Override
            public void run() {
                activity_web_webview.evaluateJavascript("NativeCallJS(" + json + ")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }

    //json构造
    public JSONObject makeJson(String cmd, int id, JSONObject obj) {
        // Builds {"cmd", "id", "body"}. With a null body, put removes the key, so
        // makeJson("getCodeReq", 256, null) gives {"cmd":"getCodeReq","id":256}.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", cmd);
            jsonObject.put("id", id);
            jsonObject.put("body", obj);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only if a put throws; the caller then gets null.
        return null;
    }

    //JS调用Native
    @JavascriptInterface
    public void JSCallNative(String jsoncmd) {
        // Expects input like {"id":257,"body":{"data":"..."}}. A bridge method runs on a
        // background thread, so the id and body are handed to myHandler instead of touching views
        // here.
        try {

            JSONObject jsonObject = new JSONObject(jsoncmd);
            Log.i(TAG + "-----:", jsoncmd);
            JSONObject object = jsonObject.getJSONObject("body");
            Message msg = new Message();
            msg.what = jsonObject.getInt("id");
            msg.obj = object;
            // Messages that arrive before initHandler has run are dropped.
            if (myHandler != null) {
                myHandler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下发机器人python程序
     */
    private void playRep(final String data) {
        // Resets the console to its title for the new run and turns auto-scroll back on.
        activity_web_preview_console.setText(R.string.Console);
        consoleNeedRefresh = true;
        Log.i(TAG, "run the scratch:" + data.getBytes().length);
        Log.i(TAG, "run the scratch:" + data);
        if (p2PClient != null && p2PClient.isConnected()) {
            // A run needs a connected client and a status whose battery charging value is not 1.
            // If systemStatus or its battery part is missing, the charging-pile dialog is shown
            // instead.
            if (systemStatus != null && systemStatus.getBody() != null && systemStatus.getBody().getBattary() != null && systemStatus.getBody().getBattary().getCharging() != 1) {
                if (data.length() > 0) {
                    // 分段发送执行程序的请求
                    String[] msgs = JCType.stringSpilt(data, MAX_DATA_BUFF);
                    // Every segment gets its index as segment; only the final one is marked last =
                    // 1. With three pieces that is (0,0), (1,0), (2,1).
                    for (int i = 0; i < msgs.length; i++) {
                        if (i < msgs.length - 1) {
                            runScratchScript(msgs[i], i, 0);
                        } else {
                            runScratchScript(msgs[i], i, 1);
                        }
                    }
                    // The loading dialog stays up until the poll sees goRunning == 1, and
                    // restarting the poll makes that check happen sooner.
                    loadingDialog.autoShow();
                    reCheckStatus();
                }
            } else {
                myCustomerDialog(getString(R.string.scratch_cant_execute_on_charging_pile),
                        getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null, true).show();
            }

        }
    }

    /**
     * 运行程序
     */
    private void runScratchScript(String content, int segment, int last) {
        // Each segment is sent as a python text script with its index, last flag and the fileName
        // from the intent. If fileName is null, put drops the name key.
        RollerEyeApi.Command command = RollerEyeApi.Command.SEND_SCRATCH_SCRIPT;
        JSONObject param = new JSONObject();
        try {
            param.put("language", "python");
            param.put("content", content);
            param.put("encode", "text");
            param.put("segment", segment);
            param.put("last", last);
            param.put("name",fileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, command.to_JSONstring(param));
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(param)));
        }
    }

    /**
     * 停止程序
     */
    private void stopScratch() {
        // Sends STOP_SCRATCH_SCRIPT with no parameters and clears the page highlights right away,
        // without waiting for the poll.
        RollerEyeApi.Command command = RollerEyeApi.Command.STOP_SCRATCH_SCRIPT;
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }
        resetHighLight();
    }

    /**
     * 还原块所有状态
     */
    private void resetHighLight() {
        // Id 263 with no body tells the page to clear every block's running state.
        JSONObject obj = makeJson("resetStepPro", 263, null);
        native2JS(obj.toString());
    }

    /**
     * 高亮积木块
     */
    private void highLightBlock(String blockid) {
        JSONObject param = new JSONObject();
        try {
            param.put("blockid", blockid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses the same cmd name as resetHighLight; only id 262 and the {"blockid"} body set it
        // apart.
        JSONObject obj = makeJson("resetStepPro", 262, param);
        native2JS(obj.toString());
    }

    /**
     * 列表选择，每项格式为 "值:::键"
     */
    private void selectShow(JSONArray jsonArray, String keyname) {
        // Splits each "value:::key" item. For example, "Left:::L" with selected key "L" adds
        // {value: Left, key: L} and preselects "Left".
        List<Map<String, String>> datalist = new ArrayList<>();
        String value = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            String[] nameid = null;
            try {
                nameid = jsonArray.getString(i).split(":::");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Map<String, String> map = new HashMap<>();
            // Items that do not split into exactly two parts, such as "a:::b:::c", are left out of
            // the list.
            if (nameid != null && nameid.length == 2) {
                map.put("value", nameid[0]);
                map.put("key", nameid[1]);
                if (nameid[1].equals(keyname)) {
                    value = nameid[0];
                }
                datalist.add(map);
            }
        }
        // If no item's key matches keyname, the preselected value stays the empty string.
        dialogChoice(datalist, value);
    }

    /**
     * 保存程序回调
     */
    private void saveCodeRep(final String data) {
        // When leaving, code that is empty or unchanged finishes at once; changed code asks
        // whether to save first.
        if (isExit) {
            if (data != null && data.length() > 0) {
                if (!saveCodeText.equals(data)) {
                    myCustomerDialog(getString(R.string.scratch_dialog_save_tips),
                            getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    saveFile(data);
                                    // If the save fails, isExit is cleared, so the user stays and
                                    // later 257 replies are handled as plain saves.
                                    if (saveFailed) {
                                        isExit = false;
                                    } else {
                                        finish();
                                    }
                                }
                            }, getString(R.string.No), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }, true).show();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            // A plain save writes non-empty code and moves the baseline. On failure, saveFile has
            // already shown its error dialog, and the early return skips the success dialog.
            if (data != null && data.length() > 0) {
                saveFile(data);
                if (saveFailed) {
                    return;
                }
                saveCodeText = data;
            }
            // The success dialog also appears for empty code, even though nothing was written.
            myCustomerDialog(getString(R.string.scratch_dialog_save_success),
                    getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null, true).show();
        }
    }

    /**
     * 保存文件
     */
    private void saveFile(String data) {
        // With no target yet, the default name with the ".scout" extension is created under the
        // scratch folder and kept for later saves.
        if (newFile == null) {
            newFile = FileUtil.createFile(new File(FilePathController.getInstance().getScratchPath() + File.separator + CommonConstant.SCRATCH_DEFAULT_NAME + ".scout"));
        }
        // false opens the file in overwrite mode, and try-with-resources closes the writer whether
        // or not the write succeeds.
        try (FileWriter fileWriter = new FileWriter(newFile, false)) {
            fileWriter.write(data);
            saveFailed = false;
        } catch (IOException e) {
            e.printStackTrace();
            saveFailed = true;
            myCustomerDialog(getString(R.string.record_save_local_fail),
                    getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null, true).show();
        }
        // The SCRATCH_CHANGE broadcast goes out after every attempt, whether it succeeded or
        // failed.
        Intent intent = new Intent(CommonConstant.SCRATCH_CHANGE);
        sendBroadcast(intent);
    }

    /**
     * scratch预览
     */
    private void getCodeRep(String data) {
        // Shows the code from the 256 reply in the preview panel that onClick just opened.
        activity_web_preview.setText(data.toString());
    }


    @Override
    public void onBackPressed() {
        stopProgram();
    }


    private void dialogChoice(final List<Map<String, String>> datalist, String selected_value) {
        CustomDialog.Builder builder = new CustomDialog.Builder(WebActivity.this);
        builder.setTitle(getString(R.string.scratch_dialog_choise_title));

        View myView = View.inflate(WebActivity.this, R.layout.dialog_listview, null);
        ListView listview = myView.findViewById(R.id.dialog_listview_list);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listview.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Lists longer than three items are capped at half the screen height; shorter ones keep
        // the layout's own height.
        if (datalist.size() > 3) {
            params.height = (int) (DensityUtil.getTruelyHeightPx(this) * 0.5);
        }

        final ListChoiseAdapter listChoiseAdapter = new ListChoiseAdapter(WebActivity.this, datalist);
        // The adapter's selection set is seeded with the current value, so it has one entry before
        // any tap.
        listChoiseAdapter.getmSeleted().add(selected_value);
        listview.setAdapter(listChoiseAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap replaces the selection, so exactly one value stays selected.
                listChoiseAdapter.getmSeleted().clear();
                listChoiseAdapter.getmSeleted().add(datalist.get(position).get("value"));
                listChoiseAdapter.notifyDataSetChanged();
            }
        });
        builder.setContentView(myView);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject param = new JSONObject();
                // Looks up the key of the selected value. If values repeat, the last match wins
                // because put overwrites; with no match, the body has no "data" key.
                for (int i = 0; i < datalist.size(); i++) {
                    String value = datalist.get(i).get("value");
                    ArrayList<String> strings = new ArrayList<String>(listChoiseAdapter.getmSeleted());
                    if (value.equals(strings.get(0))) {
                        try {
                            param.put("data", datalist.get(i).get("key"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Returns the chosen key to the page as selectInList (260). Cancel sends nothing.
                JSONObject obj = makeJson("selectInList", 260, param);
                native2JS(obj.toString());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * 接收视频帧数据
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public synchronized void Event(VideoFrameMessage event) {
        // Each frame resets the counter, which tells the status poll that video is arriving.
        countCameraStatus=0;
        // par3 == 1 frames update index_iframe and all others update index_bframe; the drop rule
        // below compares the two.
        if (event.getPar3() == 1) {
            index_iframe = event.getIndex();
        } else {
            index_bframe = event.getIndex();
        }

        // 开始解码
        if (player == null) {
            return;
        }
        // Decodes into the shared y/u/v buffers and writes the plane lengths into the *_len
        // arrays. The whole method holds the activity's monitor.
        int ret = player.Decode(event.getData(), event.getData_length(), y, y_len, u, u_len, v, v_len);
        // -2 means a new picture size: Rest fills local w and h, which shadow the fields, and
        // message 1 sends them to ScaleViewPort.
        if (ret == -2) {
            //开启渲染窗口，传递获取原图片的宽高
            int[] w = new int[1];
            int[] h = new int[1];
            player.Rest(w, h);
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = w[0];
            msg.arg2 = h[0];
            myHandler.sendMessage(msg);
        } else if (ret >= 0) {
            // Once both indexes are set, a frame with par3 other than 1 is dropped if it is more
            // than 30 away from the last par3 == 1 index. For example, 100 and 135 differ by 35,
            // so that frame is dropped.
            if ( index_iframe != 0 &&  index_bframe != 0) {
                if (event.getPar3() != 1) {
                    if (Math.abs(index_bframe - index_iframe) > 30) {
                        Log.i(TAG,"drop frame:"+event.getIndex());
                        return;
                    }
                }
            }
            // y数组中存的就是画面中的Y数组
            myHandler.sendEmptyMessage(2);
        }
    }

    /**
     * 该方法功能为图像解码后尺寸缩放
     *
     * @param scaling_width   解码后的图像宽度
     * @param scaling_height  解码后的图像高度
     */
    private void ScaleViewPort(int scaling_width, int scaling_height) {

        // Fits the container to 300 dp wide while keeping the aspect ratio. If dip2px returns 600
        // for a 1280x720 frame, the scale is 0.46875, giving W 600 and H 337 after truncation.
        int max_width = DensityUtil.dip2px(this, 300);
        double max_scaling = 1.0 * max_width / scaling_width;
        int W = (int) (scaling_width * max_scaling);
        int H = (int) (scaling_height * max_scaling);

        // The renderer gets the true decoded size; only the container is scaled.
        activity_web_surface_view.updateRenderWidthHeight(scaling_width, scaling_height);

        ViewGroup.LayoutParams layoutParams = findViewById(R.id.activity_web_surface_videoView).getLayoutParams();
        layoutParams.width = W;
        layoutParams.height = H;
        findViewById(R.id.activity_web_surface_videoView).setLayoutParams(layoutParams);


        Log.i(TAG, "Width:" + scaling_width + " -Height:" + scaling_height);
        Log.i(TAG, "scale:" + max_scaling);
        Log.i(TAG, "neww:" + W + " -newh:" + H);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_web_surface_enlarge:
                enlarge();
                break;
            case R.id.activity_web_surface_shrink:
                shrink();
                break;
            case R.id.layout_left:
                stopProgram();
                break;
            /**
             * 显隐预览的代码
             */
            case R.id.top_scratch_preview:
                // Opening the panel asks the page for its code (256), and getCodeRep fills the
                // text. Closing it only hides the panel.
                if (activity_web_preview_layout.getVisibility() == View.GONE) {
                    native2JS(makeJson("getCodeReq", 256, null).toString());
                    activity_web_preview_layout.setVisibility(View.VISIBLE);
                } else {
                    activity_web_preview_layout.setVisibility(View.GONE);
                }
                break;
            /**
             * 启动或者停止机器人
             */
            case R.id.top_scratch_run:
                Log.i(TAG, top_scratch_run.getText().toString());
                // The current label decides the action: Run asks the page for code to run, and
                // Stop stops the device script.
                if (top_scratch_run.getText().toString().equals(getString(R.string.Run))) {
                    runScratch();
                } else if (top_scratch_run.getText().toString().equals(getString(R.string.Stop))) {
                    stopScratch();
                }
                break;
            /**
             * 请求保存
             */
            case R.id.top_scratch_save:
                // A plain save, since isExit is false unless back() has set it.
                native2JS(makeJson("saveCodeReq", 257, null).toString());
                break;


            /**
             * 回显
             */
            case R.id.top_scratch_video:
                // The selected state tracks whether the video panel is shown, and each click flips
                // both.
                if (top_scratch_video.isSelected()) {
                    activity_web_surface_videoView.setVisibility(View.GONE);
                } else {
                    activity_web_surface_videoView.setVisibility(View.VISIBLE);
                }
                top_scratch_video.setSelected(!top_scratch_video.isSelected());

                break;
            default:
                break;
        }
    }


    /**
     * 启动scratch
     */
    private void runScratch() {
        // Asks the page for the program as getCodePro (261); the reply arrives through
        // JSCallNative and reaches playRep.
        JSONObject proObj = makeJson("getCodePro", 261, null);
        Log.i(TAG, proObj.toString());
        native2JS(proObj.toString());
        Log.i(TAG, "run the scratch");
    }

    /**
     * 退出程序
     */
    private void stopProgram() {
        // A running program, shown by the Stop label, must be confirmed and stopped before
        // leaving; otherwise leaving goes straight to the save check.
        if (top_scratch_run.getText().toString().equals(getString(R.string.Stop))) {
            myCustomerDialog(getString(R.string.scratch_dialog_stop_tips),
                    getString(R.string.Yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopScratch();
                            back();
                            dialog.dismiss();
                        }
                    }, getString(R.string.No), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, true).show();
        } else {
            back();
        }
    }

    /**
     * 返回上一页面
     */
    private void back() {
        // isExit must be set before the request, so that saveCodeRep handles the reply as a
        // leave-with-prompt.
        isExit = true;
        native2JS(makeJson("saveCodeReq", 257, null).toString());

    }

    /**
     * 收缩图像点击事件
     */
    private void shrink() {
        // Restores the size enlarge() saved and puts the container back below the top bar; the
        // surface again fills the container.
        activity_web_surface_shrink.setVisibility(View.GONE);
        RelativeLayout.LayoutParams set = (RelativeLayout.LayoutParams) findViewById(R.id.activity_web_surface_videoView).getLayoutParams();
        set.width = shrink_w;
        set.height = shrink_h;
        set.addRule(RelativeLayout.BELOW, R.id.top);
        findViewById(R.id.activity_web_surface_videoView).setLayoutParams(set);

        FrameLayout.LayoutParams set2 = (FrameLayout.LayoutParams) findViewById(R.id.activity_web_surface_view).getLayoutParams();
        set2.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        set2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        findViewById(R.id.activity_web_surface_view).setLayoutParams(set2);

        activity_web_surface_enlarge.setVisibility(View.VISIBLE);
    }

    /**
     * 展开图像点击事件
     */
    private void enlarge() {
        // Saves the current container size for shrink(), fills the screen, and sizes the surface
        // to 16:9 from the screen width. A 1080 px width gives 1080 * 9 / 16 = 607 px after
        // integer division.
        activity_web_surface_enlarge.setVisibility(View.GONE);
        RelativeLayout.LayoutParams set = (RelativeLayout.LayoutParams) findViewById(R.id.activity_web_surface_videoView).getLayoutParams();
        shrink_w = set.width;
        shrink_h = set.height;
        set.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        set.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        set.removeRule(RelativeLayout.BELOW);
        findViewById(R.id.activity_web_surface_videoView).setLayoutParams(set);

        FrameLayout.LayoutParams set2 = (FrameLayout.LayoutParams) findViewById(R.id.activity_web_surface_view).getLayoutParams();
        set2.width = DensityUtil.getTruelyWidthPx(this);
        set2.height = DensityUtil.getTruelyWidthPx(this) * 9 / 16;
        findViewById(R.id.activity_web_surface_view).setLayoutParams(set2);


        activity_web_surface_shrink.setVisibility(View.VISIBLE);
    }
}
