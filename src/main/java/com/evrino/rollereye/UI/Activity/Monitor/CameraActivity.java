/*
 * Runs the live camera screen for a remote device reached through an inherited peer-to-peer
 * client. It requests the video, audio and talk-back streams, decodes incoming video frames with a
 * native decoder and renders them on a GL surface, plays queued audio on a background thread, and
 * forwards microphone frames back. Two joysticks set speed values that a 250 ms timer sends as "V"
 * commands, and buttons send JSON commands for photos, recording, navigation, patrol paths and
 * waypoints. Device replies arrive as EventBus events and Event(IoMessage) dispatches them by
 * numeric id to update buttons, the map view, the path list and background downloads. onResume
 * builds the decoder, audio thread and timers, and onPause tears them down, so decoding and audio
 * run only while the screen is in front.
 */
package com.evrino.rollereye.UI.Activity.Monitor;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.listener.OnHighlightDrewListener;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.app.hubert.guide.model.HighlightOptions;
import com.google.android.material.snackbar.Snackbar;
import com.evrino.ffmpeg.AudioDecoder;
import com.evrino.ffmpeg.GLFrameSurfaceView;
import com.evrino.ffmpeg.MyAudioRecord;
import com.evrino.ffmpeg.ffmpeg;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.AudioFrameMessage;
import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.PadStyle;
import com.evrino.rollereye.Bean.ServerBean.FileBean;
import com.evrino.rollereye.Bean.VideoFrameMessage;
import com.evrino.rollereye.Bean.VoipFrameMessage;
import com.evrino.rollereye.Bean.WayPointBean;
import com.evrino.rollereye.Controller.DefaultController;
import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.CustomerView.ScaleView;
import com.evrino.rollereye.CustomerView.ScanView;
import com.evrino.rollereye.CustomerView.WayPointView;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.MyInterface.JoystickTouchViewListener;
import com.evrino.rollereye.P2P.P2PDownload;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Activity.Setting.SettingActivity;
import com.evrino.rollereye.UI.Activity.Setting.WiFiPwdActivity;
import com.evrino.rollereye.UI.Adapter.ListChoiseAdapter;
import com.evrino.rollereye.UI.Adapter.WayPointListAdapter;
import com.evrino.rollereye.Utils.DensityUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen controller that also receives the path-list callbacks of WayPointListAdapter (item click,
 * long click, add, delete). Connection state, systemStatus, the loading dialog and the dialog
 * helper myCustomerDialog come from BaseStateActivity.
 */
public class
CameraActivity extends BaseStateActivity implements View.OnClickListener, WayPointListAdapter.onItemCallback {
    /**
     * Log tag shared by every log line in this class, including those written from the audio and
     * video worker threads.
     */
    private String TAG = "CameraActivity";

    /**
     * Consumer loop for queued audio frames. It runs until isExit is set and decodes only while
     * isPlaying is true, which the speaker button controls. It keeps a small jitter buffer: after
     * the queue runs dry it waits until NORMAL frames have built up again, then plays until the
     * queue falls below MIN.
     */
    public class AudioThread implements Runnable {
        @Override
        public void run() {
            try {
                while (!isExit) {
                    if (isPlaying) {
                        // Buffering phase. With NORMAL = 2 the loop sleeps in 10 ms steps until at
                        // least two frames are queued, so playback resumes with one frame in
                        // reserve instead of stuttering frame by frame.
                        if (audioNeedBuffer) {
                            if (audioData_Queue.size() >= NORMAL) {
                                audioNeedBuffer = false;
                            }
                            Thread.sleep(10);
                        } else {
                            // With MIN = 1 this fires only on an empty queue. The poll below then
                            // returns null and the loop sleeps, and the next pass refills to
                            // NORMAL before decoding again.
                            if (audioData_Queue.size() < MIN) {
                                audioNeedBuffer = true;
                            }
                            // audioData_Queue is a ConcurrentLinkedQueue because
                            // Event(AudioFrameMessage) adds on the main thread while this thread
                            // polls.
                            AudioFrameMessage frameMessage = audioData_Queue.poll();
                            if (frameMessage != null) {
                                audioTimeStamp = frameMessage.getTimeStamp();

                                // The decoder output is handled inside AudioDecoder. Only the
                                // frame bytes and their length are passed; the timestamp is kept
                                // in audioTimeStamp for the log lines below.
                                audioDecoder.decode(frameMessage.getData(), 0, frameMessage.getData_length());
                            }else {
                                Thread.sleep(10);
                            }
                            Log.i(TAG, "audio thread videoTimeStamp:" + videoTimeStamp);
                            Log.i(TAG, "audio thread audioTimeStamp:" + audioTimeStamp);
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Video counterpart of AudioThread. It uses the same buffering rule with a larger refill mark
     * of NORMAL+10 (12 frames), decodes into the shared y/u/v buffers and signals the UI handler
     * the same way Event(VideoFrameMessage) does.
     */
    public class VideoThread implements Runnable {
        @Override
        public void run() {
            try {
                while (!isExit) {
                    if (videoNeedBuffer) {
                        // Example: after the queue empties, playback waits until 12 frames are
                        // waiting, then drains until fewer than MIN (1) remain.
                        if (videoData_Queue.size() >= NORMAL+10) {
                            videoNeedBuffer = false;
                        }
                        Thread.sleep(10);
                    } else {
                        if (videoData_Queue.size() < MIN) {
                            videoNeedBuffer = true;
                        }
                        VideoFrameMessage frameMessage = videoData_Queue.poll();

                        if (frameMessage != null) {
                            videoTimeStamp = frameMessage.getTimeStamp();

                            // Decode writes the decoded planes into y, u and v and their used
                            // lengths into element 0 of y_len, u_len and v_len. The return value
                            // selects the action below.
                            int r = player.Decode(
                                    frameMessage.getData(),
                                    frameMessage.getData_length(),
                                    y,
                                    y_len,
                                    u,
                                    u_len,
                                    v,
                                    v_len);

                            // A return of -2 makes the loop query the new frame size through Rest
                            // and post message 1, so the handler resizes the surface. A
                            // non-negative return posts message 2 to draw the frame just written.
                            if (r == -2) {
                                int[] widthOut = new int[1];
                                int[] heightOut = new int[1];
                                player.Rest(widthOut, heightOut);

                                Message message = new Message();
                                message.what = 1;
                                message.arg1 = widthOut[0];
                                message.arg2 = heightOut[0];
                                myHandler.sendMessage(message);
                            }else if(r >= 0){
                                myHandler.sendEmptyMessage(2);
                            }

                                                
                            Log.i(TAG, "video thread videoTimeStamp:" + videoTimeStamp);
                            Log.i(TAG, "video thread audioTimeStamp:" + audioTimeStamp);
                            Log.i(TAG, "videoData_Queue size:" + videoData_Queue.size());

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Native decoder. It is created in initPlayer on resume and released and set to null in
     * releasePlayer on pause; the frame handler checks for null so frames arriving after pause are
     * dropped.
     */
    private ffmpeg player;
    /**
     * GL surface that receives copied plane data through update() and is resized by ScaleViewPort.
     */
    private GLFrameSurfaceView surfaceView;

    /**
     * Buffering flag for AudioThread; it starts true so playback first waits for NORMAL frames.
     */
    public boolean audioNeedBuffer = true;
    private AudioDecoder audioDecoder;

    private Button activity_camera_takephoto_btn;
    private ImageButton activity_camera_setting_btn;
    private ImageButton activity_camera_bac_btn;
    private Button activity_camera_record_btn;
    private Button activity_camera_mic_btn;
    private Button activity_camera_speaker_btn;
    private Button activity_camera_waypoint_btn;
    private Button activity_camera_favorite_btn;
    private Button activity_camera_waypoint_stop_btn;
    private Button activity_camera_go_home_btn;
    private Button activity_camera_out_btn;
    private Button activity_camera_detect_btn;
    private TextView activity_camera_bac_home_tips;
    private TextView activity_camera_tv_bitRate;
    private RelativeLayout activity_camera_bitRate_ry;
    private RelativeLayout activity_camera_scaleview_ry;
    private ScaleView activity_camera_scaleview_scaleview;

    /**
     * Main-thread handler created in initView. Worker and EventBus posting threads use it to hand
     * UI work back: what=1 resizes the surface, what=2 renders the latest decoded frame, what=3
     * hides the waypoint tip.
     */
    private Handler myHandler;

    //手势拖动和缩放
    private float pre_x;
    private float touchX;
    private float touchY;
    private float oldDist;
    /**
     * Finger count for the map view gesture. ACTION_DOWN sets it to 1, each extra pointer adds 1,
     * and any pointer lifting resets it to 0, which stops both pan and zoom until the next
     * ACTION_DOWN.
     */
    private int touchMode = 0;

    private View activity_camera_blackCover;

    private RelativeLayout activity_camera_scan_layout;
    private RelativeLayout activity_camera_waypoint_layout;
    private RelativeLayout activity_camera_waypoint_view_layout;

    private WayPointView activity_camera_waypoint_view;
    private ScanView activity_camera_scanview;
    private ImageButton activity_camera_waypoint_view_close;
    private ImageButton activity_camera_waypoint_view_open;
    private TextView activity_camera_waypoint_view_text;
    private RecyclerView activity_camera_waypoint_rv;
    private WayPointListAdapter wayPointListAdapter;
    private TextView activity_camera_waypoint_tips;

    private RelativeLayout joystick_container;
    private DefaultController mDefaultController;

    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Maximum frame size given to DecoderInit. The plane buffers below are sized from these two
     * values, so a stream larger than w by h would not fit them.
     */
    private int w = 2048;
    /**
     * h evaluates to 1150, so the first buffer holds 2048 × 1150 = 2,355,200 bytes.
     */
    private int h = 1152 - 2;
    /**
     * Output buffers for the three decoded planes, reused for every frame. They are written under
     * the activity monitor in Event(VideoFrameMessage) and copied under the same monitor by
     * handler case 2.
     */
    private byte[] y = new byte[w * h];
    /**
     * The second and third planes are a quarter of the first: 2048 × 1150 / 4 = 588,800 bytes
     * each.
     */
    private byte[] u = new byte[w * h / 4];
    private byte[] v = new byte[w * h / 4];
    /**
     * One-element arrays act as out-parameters. Decode stores how many bytes of each plane are
     * valid, and case 2 copies only that prefix.
     */
    private int[] y_len = new int[1];
    private int[] u_len = new int[1];
    private int[] v_len = new int[1];


    /**
     * Frame size last applied by ScaleViewPort. Zero until the first size change, and
     * checkVideoAutoAdjust only lowers the resolution once these are set and the width is 1920.
     */
    private int frame_width = 0;
    private int frame_height = 0;

    /**
     * Timestamps of the latest video and audio frames, written by the worker threads and frame
     * handler and used only in log output.
     */
    private long videoTimeStamp;
    private long audioTimeStamp;
    /**
     * Press times of the right and left joysticks, used on release to detect taps shorter than 250
     * ms.
     */
    private long rightLasTime;
    private long leftLastTime;


    /**
     * Index of the last key frame (par3 == 1) and of the last other frame. The gap between
     * consecutive key frames is used to guess the stream frame rate in defaultFrames.
     */
    long index_iframe = 0;
    long index_bframe = 0;

    /**
     * Frames decoded since the last check window. checkVideoAutoAdjust compares it against the
     * expected rate.
     */
    private long receiveFrameCount = 0;
    /**
     * Set by the first successfully decoded frame after checkVideoAutoAdjust resets it, so a check
     * window that started before any frame arrived is not counted as a slow stream.
     */
    private boolean begin2CheckFrame = false;

    /**
     * Expected frames per second, 30 or 25, derived from the key frame spacing in
     * Event(VideoFrameMessage).
     */
    private int defaultFrames = 30;

    /**
     * Input queue for VideoThread. It is a plain LinkedList, unlike the concurrent audio queue.
     */
    private Queue<VideoFrameMessage> videoData_Queue = new LinkedList<>();
    /**
     * Audio frames waiting for AudioThread. The main thread adds and the audio thread polls.
     */
    private Queue<AudioFrameMessage> audioData_Queue = new ConcurrentLinkedQueue<>();
    private Thread videoFramePlay;
    private Thread audioFramePlay;

    private FileOutputStream outputStream;

    /**
     * Stop flag for the worker loops. It is volatile so the loop thread sees the write made in
     * releaseVoice on the main thread; initVoice clears it before each new thread starts.
     */
    private volatile boolean isExit = false;

    /**
     * Refill and low-water marks of the jitter buffers: refill to NORMAL (audio) or NORMAL+10
     * (video), and re-buffer when below MIN.
     */
    private int NORMAL = 2;
    private int MIN = 1;

    /**
     * Current joystick output. The left stick sets v_speed_1 and v_speed_2, the right stick sets
     * w_speed, and the 250 ms timer in initControlCommand sends all three.
     */
    private double v_speed_1 = 0;
    private double v_speed_2 = 0;
    private double w_speed = 0;

    /**
     * Idle tick counter that makes the stop command go out once after motion ends. Starting at 1
     * means no stop is sent before the first motion.
     */
    private int stop_counter = 1;

    private Disposable myControlCommandDispose;

    /**
     * Backing list of the path list adapter. Index 0 holds the entry added by initWayPoint, and
     * named paths are rebuilt from each list reply.
     */
    private List<WayPointBean> wayPoint_data = new ArrayList<>();

    private boolean press_flag;

    /**
     * Status replies seen since the last video frame. Each video frame resets it to 0, and the
     * status handler restarts the camera on every second reply without frames.
     */
    private int countCameraStatus = 0;

    /**
     * Navigation view state. It starts equal to nav_stop (-1) and switches to nav_estimate (0)
     * when the status reports estimate == 1, so the map view opens and closes once per change
     * instead of on every status reply.
     */
    private int nav_status = -1;
    private int nav_stop = -1;
    private int nav_estimate = 0;

    /**
     * Subscription of the 500 ms pose query started by openSlamView; disposed in closeSlamView and
     * onDestroy.
     */
    private Disposable myWayPointDispose;

    private Disposable leftControlDisposable;
    private Disposable rightControlDisposable;

    private LinearLayout activity_camera_rec_ly;
    private ImageView activity_camera_rec_img;

    private MyAudioRecord myAudioRecord;


    private boolean doubleTouch = false;
    private boolean singleTouch = true;
    private double nLenStart = 0;

    private Disposable myCheckeStatusDisposable;

    /**
     * Active path-file downloads. Entries are added in the list reply handler and pruned every 500
     * ms once their status is 2 or -1; onDestroy ends any that remain.
     */
    private List<P2PDownload> p2PdownloadList = new ArrayList<>();


    private Disposable checkDownloadDisposable;


    private Disposable checkVideoDispose;

    private Disposable bitRateDisposable;

    private CustomDialog editDialog;

    /**
     * Whether the speaker is on. AudioThread decodes only while it is true, and releaseVoice
     * clears it together with the speaker button state.
     */
    private boolean isPlaying = false;

    private CustomDialog checkDefaultWiFiDirectDialog;


    /**
     * Kilobytes of decoded video received since the last one-second bit-rate tick.
     * Event(VideoFrameMessage) adds to it and initBitRate shows and resets it.
     */
    private float myBitRate = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Layout hook called by BaseStateActivity; the views looked up in initView come from
     * activity_camera.
     */
    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_camera);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    /**
     * Looks up every view, builds the UI handler and the joystick controller, and decorates the
     * two warning texts. Must run before initEvent, which attaches listeners to the views found
     * here.
     */
    @Override
    protected void initView() {
        super.initView();
        surfaceView = findViewById(R.id.surface_view);
        loadingDialog = new LoadingDialog(this, true);


        // Created on the thread running initView, so handleMessage runs there. The UI thread is
        // the only one allowed to touch the views below.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // arg1 and arg2 carry the width and height read from the decoder after it
                    // reported a size change.
                    case 1:
                        int w = msg.arg1;
                        int h = msg.arg2;
                        ScaleViewPort(w, h);
                        break;
                    // Renders the frame last decoded into y/u/v. The first frame to arrive also
                    // dismisses the loading dialog shown by startCamera.
                    case 2:
                        //update picture
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        byte[] y2;
                        byte[] u2;
                        byte[] v2;
                        // Same monitor as the synchronized Event(VideoFrameMessage), so the copy
                        // cannot interleave with a decode writing the shared buffers. Copying lets
                        // the next frame be decoded while the surface keeps its own arrays.
                        synchronized (CameraActivity.this) {
                            y2 = Arrays.copyOf(y, y_len[0]);
                            u2 = Arrays.copyOf(u, u_len[0]);
                            v2 = Arrays.copyOf(v, v_len[0]);
                        }
                        surfaceView.update(y2, u2, v2);
                        surfaceView.setRenderShowPic(true);
                        break;
                    // Posted one second after a waypoint is added, so the counter tip stays
                    // visible briefly.
                    case 3:
                        activity_camera_waypoint_tips.setVisibility(View.GONE);
                        break;
                }
            }
        };

        joystick_container = findViewById(R.id.joystick_container);
        // Joystick pads are built in a hidden state; the status reply in Event(IoMessage) shows
        // the container when the device is not charging and not calibrating.
        mDefaultController = new DefaultController(CameraActivity.this, joystick_container, PadStyle.PUSHED);
        mDefaultController.createViews();
        mDefaultController.showViews(false);

        activity_camera_takephoto_btn = findViewById(R.id.activity_camera_takephoto_btn);
        activity_camera_setting_btn = findViewById(R.id.activity_camera_setting_btn);
        activity_camera_record_btn = findViewById(R.id.activity_camera_record_btn);
        activity_camera_mic_btn = findViewById(R.id.activity_camera_mic_btn);
        activity_camera_bac_btn = findViewById(R.id.activity_camera_bac_btn);
        activity_camera_detect_btn = findViewById(R.id.activity_camera_detect_btn);
        activity_camera_waypoint_btn = findViewById(R.id.activity_camera_waypoint_btn);
        activity_camera_out_btn = findViewById(R.id.activity_camera_out_btn);
        activity_camera_go_home_btn = findViewById(R.id.activity_camera_go_home_btn);
        activity_camera_speaker_btn = findViewById(R.id.activity_camera_speaker_btn);
        activity_camera_waypoint_stop_btn = findViewById(R.id.activity_camera_waypoint_stop_btn);
        activity_camera_favorite_btn = findViewById(R.id.activity_camera_favorite_btn);
        activity_camera_blackCover = findViewById(R.id.activity_camera_blackCover);

        activity_camera_scan_layout = findViewById(R.id.activity_camera_scan_layout);
        activity_camera_waypoint_layout = findViewById(R.id.activity_camera_waypoint_layout);
        activity_camera_scanview = findViewById(R.id.activity_camera_scanview);

        activity_camera_waypoint_view_close = findViewById(R.id.activity_camera_waypoint_view_close);
        activity_camera_waypoint_view_open = findViewById(R.id.activity_camera_waypoint_view_open);

        activity_camera_waypoint_rv = findViewById(R.id.activity_camera_waypoint_rv);


        wayPointListAdapter = new WayPointListAdapter(this, wayPoint_data, this);
        activity_camera_waypoint_rv.setItemAnimator(new DefaultItemAnimator());
        activity_camera_waypoint_rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        activity_camera_waypoint_rv.setAdapter(wayPointListAdapter);

        activity_camera_waypoint_view_layout = findViewById(R.id.activity_camera_waypoint_view_layout);
        activity_camera_waypoint_view = findViewById(R.id.activity_camera_waypoint_view);
        activity_camera_waypoint_view.setZOrderMediaOverlay(true);

        activity_camera_waypoint_view_text = findViewById(R.id.activity_camera_waypoint_view_text);

        // Replaces the first three characters of the text with a warning icon sized to 80% of the
        // line height, aligned to the baseline.
        SpannableString spanString = new SpannableString(activity_camera_waypoint_view_text.getText().toString());
        Drawable d = getDrawable(R.drawable.ic_img_warnning);
        d.setBounds(0,0,(int) (activity_camera_waypoint_view_text.getLineHeight() * 0.8), (int) (activity_camera_waypoint_view_text.getLineHeight() * 0.8));
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
        spanString.setSpan(span, 0, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        activity_camera_waypoint_view_text.setText(spanString);

        // Each warning text gets its own looping alpha animator loaded from the same resource, so
        // the two blink independently.
        ObjectAnimator objectAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(this,R.animator.text_alpha);
        objectAnimator.setTarget(activity_camera_waypoint_view_text);
        objectAnimator.start();


        activity_camera_bac_home_tips = findViewById(R.id.activity_camera_bac_home_tips);
        SpannableString spanString2 = new SpannableString(activity_camera_bac_home_tips.getText().toString());
        // The same ImageSpan instance is applied to the back-home tip as well.
        spanString2.setSpan(span, 0, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        activity_camera_bac_home_tips.setText(spanString2);
        ObjectAnimator objectAnimator2 = (ObjectAnimator) AnimatorInflater.loadAnimator(this,R.animator.text_alpha);
        objectAnimator2.setTarget(activity_camera_bac_home_tips);
        objectAnimator2.start();

        activity_camera_rec_ly = findViewById(R.id.activity_camera_rec_ly);
        activity_camera_rec_img = findViewById(R.id.activity_camera_rec_img);

        activity_camera_tv_bitRate = findViewById(R.id.activity_camera_tv_bitRate);
        activity_camera_bitRate_ry = findViewById(R.id.activity_camera_bitRate_ry);
        activity_camera_scaleview_ry = findViewById(R.id.activity_camera_scaleview_ry);
        activity_camera_scaleview_scaleview = findViewById(R.id.activity_camera_scaleview_scaleview);
        activity_camera_waypoint_tips = findViewById(R.id.activity_camera_waypoint_tips);

    }

    /**
     * Attaches click handling for every button, the two joystick listeners and the map gesture
     * handler. Runs after initView because the views must already exist.
     */
    @Override
    protected void initEvent() {
        super.initEvent();
        activity_camera_setting_btn.setOnClickListener(this);
        activity_camera_takephoto_btn.setOnClickListener(this);
        activity_camera_record_btn.setOnClickListener(this);
        activity_camera_mic_btn.setOnClickListener(this);
        activity_camera_bac_btn.setOnClickListener(this);
        activity_camera_detect_btn.setOnClickListener(this);
        activity_camera_waypoint_btn.setOnClickListener(this);
        activity_camera_out_btn.setOnClickListener(this);
        activity_camera_go_home_btn.setOnClickListener(this);
        activity_camera_speaker_btn.setOnClickListener(this);
        activity_camera_waypoint_stop_btn.setOnClickListener(this);
        activity_camera_favorite_btn.setOnClickListener(this);
        activity_camera_waypoint_view_close.setOnClickListener(this);
        activity_camera_waypoint_view_open.setOnClickListener(this);

        // Left stick drives the two linear speed values. On release it zeroes them, either at once
        // or after a delay when the touch was very short.
        mDefaultController.setLeftTouchViewListener(new JoystickTouchViewListener() {
            @Override
            public void onTouch(float horizontalPercent, float verticalPercent) {
                // Speed = stick percentage × sensitivity / 10. The sensitivity setting is stored
                // as a string and parsed on every touch. Example: 0.5 horizontal with
                // Left_Sensitivity "6" gives 0.5 × 6 / 10 = 0.3.
                v_speed_1 = horizontalPercent * Float.parseFloat((String) SharedPreferenceData.getControlConfig(CameraActivity.this).get("Left_Sensitivity")) / 10;
                v_speed_2 = verticalPercent * Float.parseFloat((String) SharedPreferenceData.getControlConfig(CameraActivity.this).get("Left_Sensitivity")) / 10;
                Log.i(TAG, "Left horizontalPercent:" + v_speed_1 + " Left verticalPercent:" + v_speed_2);
            }

            @Override
            public void onActionDown() {
                // A new press cancels any pending delayed release from the previous tap, so that
                // delayed zeroing cannot stop a stick that is held again.
                if (leftControlDisposable != null) {
                    leftControlDisposable.dispose();
                }
                long timeDown = System.currentTimeMillis();
                Log.i(TAG, "onActionDown:" + timeDown);
                leftLastTime = timeDown;

            }

            @Override
            public void onActionUp() {
                long timeUp = System.currentTimeMillis();
                Log.i(TAG, "onActionUp:" + timeUp);
                // A tap under 250 ms keeps its speed for another 250 ms, one full period of the
                // command timer, so a quick flick still produces at least one nonzero command.
                if (timeUp - leftLastTime < 250) {
                    //抬手时间过短延时后再抬手
                    Log.i(TAG, "onActionUp: delay");
                    // The timer's subscription is stored so onActionDown and onPause can cancel
                    // it.
                    Observable.timer(250L, TimeUnit.MILLISECONDS).subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            leftControlDisposable = d;
                        }

                        @Override
                        public void onNext(Long aLong) {
                            Log.i(TAG, "onActionUp: clear");
                            v_speed_1 = 0;
                            v_speed_2 = 0;
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                } else {
                    Log.i(TAG, "onActionUp: clear");
                    v_speed_1 = 0;
                    v_speed_2 = 0;
                }
            }

            @Override
            public void onReset() {

            }
        });

        // Right stick drives rotation through w_speed, using only the horizontal axis; the
        // vertical percentage is ignored.
        mDefaultController.setRightTouchViewListener(new JoystickTouchViewListener() {
            @Override
            public void onTouch(float horizontalPercent, float verticalPercent) {
                // The sign is flipped, so pushing right gives a negative value. Example: 0.4 right
                // with Right_Sensitivity "5" gives -1 × 0.4 × 5 / 10 = -0.2.
                w_speed = -1 * horizontalPercent * Float.parseFloat((String) SharedPreferenceData.getControlConfig(CameraActivity.this).get("Right_Sensitivity")) / 10;
            }

            @Override
            public void onActionDown() {
                if (rightControlDisposable != null) {
                    rightControlDisposable.dispose();
                }

                long timeDown = System.currentTimeMillis();
                rightLasTime = timeDown;
            }

            @Override
            public void onActionUp() {
                long timeUp = System.currentTimeMillis();
                // Same short-tap rule as the left stick: under 250 ms, zeroing waits for a 250 ms
                // timer whose subscription is kept in rightControlDisposable.
                if (timeUp - rightLasTime < 250) {
                    //抬手时间过短延时后再抬手
                    Observable.timer(250L, TimeUnit.MILLISECONDS).subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            rightControlDisposable = d;
                        }

                        @Override
                        public void onNext(Long aLong) {
                            w_speed = 0;

                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                } else {
                    w_speed = 0;
                }
            }

            @Override
            public void onReset() {

            }
        });

        // Gesture handling on the map view: two fingers zoom, one finger pans along whichever axis
        // moved more. It always returns true so the view keeps receiving the whole gesture.
        activity_camera_waypoint_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_DOWN:// 第一个手指
                        touchX = event.getX();
                        touchY = event.getY();
                        touchMode = 1;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:// 当前触屏点数+1
                        // The starting distance between the first two pointers is the reference
                        // that each move compares against for zoom.
                        oldDist = spacing(event);
                        touchMode += 1; break;
                    case MotionEvent.ACTION_MOVE://当前触屏点数
                        if (touchMode >= 2) // 如果两个手指
                        {
                            float newDist = spacing(event);
                            // A change of more than one pixel either way is needed before zooming.
                            // The ratio to the previous distance is applied and becomes the new
                            // reference, so the zoom steps compound. Example: 200 px to 210 px
                            // zooms by 1.05.
                            if (newDist > oldDist+1) // 向外扩
                            {
                                zoom(newDist / oldDist);
                                oldDist = newDist;
                            }
                            if (newDist < oldDist-1) // 向内合
                            {
                                zoom(newDist / oldDist);
                                oldDist = newDist;
                            }
                        } else if (touchMode == 1) {// 如果一个手指
                            Log.i("MotionEvent", "ACTION_MOVE");
                            // Panning moves along one axis per event, the one with the larger
                            // offset, and only that axis's anchor is reset. Small motion on the
                            // other axis therefore accumulates until it wins.
                            float fx = event.getX() - touchX;    //得到x轴的偏移
                            float fy = event.getY() - touchY;
                            if(Math.abs(fx) > Math.abs(fy)){
                                // The offset is normalized by half the view size. Example: a 40 px
                                // drag on an 800 px wide view gives 40 / 400 = 0.1.
                                float a = fx/((float)activity_camera_waypoint_view.getWidth()/2);
                                activity_camera_waypoint_view.translatefX(a); //左右移动
                                Log.i("MotionEvent", "左右移："+a);
                                touchX = event.getX();
                            }else{
                                float a = fy/((float)activity_camera_waypoint_view.getHeight()/2);
                                // The vertical offset is negated because screen y grows downward,
                                // so the map moves the other way in y.
                                activity_camera_waypoint_view.translatefY(-a); //上下移动
                                Log.i("MotionEvent", "上下移:"+a);
                                touchY = event.getY();
                            }

                        }
                        break;

                    // Lifting any extra finger ends the gesture entirely instead of falling back
                    // to one-finger panning.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                    case MotionEvent.ACTION_UP://当前触屏的点数
                        touchMode = 0; break;
                }
                return true;
            }
        });

    }

    /**
     * Applies a relative scale factor to the map view; called with newDist / oldDist from the
     * pinch gesture.
     */
    private void zoom(float v) {
        Log.i("MotionEvent", "放大缩小："+v);
        activity_camera_waypoint_view.scalef(v);
    }

    /**
     * Euclidean distance between pointers 0 and 1. It is only called while at least two pointers
     * are down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Runs once after the views exist: shows the first-use guide, adds the head entry of the path
     * list, requests microphone permission, starts the bit-rate display timer and starts pruning
     * finished downloads.
     */
    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);

        initFirstGuide();

        initWayPoint();

        initAudioPermission();

        initBitRate();

        //下载文件
        checkDownloadProgress();

    }

    /**
     * Opens a file in external storage for writing and keeps it in outputStream, which onDestroy
     * closes.
     */
    private void testVoipFile() {
        try {
            outputStream = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/abcd.aac"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as testVoipFile with a different file name; both share outputStream.
     */
    private void testH264File() {
        try {
            outputStream = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/abcd.h264"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one default WayPointBean at index 0 of the path list. The list reply handler keeps
     * entries without a name, so this head entry survives each refresh.
     */
    private void initWayPoint() {
        WayPointBean wayPointBean = new WayPointBean();
        wayPoint_data.add(0, wayPointBean);
        wayPointListAdapter.updateUI();
    }

    /**
     * Every 250 ms, sends the joystick speeds as "V v1 v2 w". Nonzero speeds are sent on each
     * tick, and after the sticks return to zero exactly one stop command follows. Subscribed on
     * resume and disposed on pause.
     */
    private void initControlCommand() {
        Observable.interval(250, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                myControlCommandDispose = d;
            }

            @Override
            public void onNext(Long aLong) {
                if (p2PClient != null) {
                    // Example of the idle counter: a moving tick resets it to 0; the next idle
                    // tick raises it to 1 and sends the zero command; later idle ticks raise it to
                    // 2, 3, ... and send nothing. The initial value of 1 means an idle start sends
                    // nothing.
                    if (v_speed_1 == 0 && v_speed_2 == 0 && w_speed == 0) {
                        stop_counter++;
                        if (stop_counter == 1) {
                            //发送停车
                            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V " + v_speed_1 + " " + v_speed_2 + " " + w_speed, false));

                        }

                    } else {
                        Log.i(TAG, "send speed:" + v_speed_1 + "," + v_speed_2 + "," + w_speed);
                        p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V " + v_speed_1 + " " + v_speed_2 + " " + w_speed, false));
                        stop_counter = 0;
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
     * While the navigation map is open, queries the device pose every 500 ms. The replies (id 5001
     * in Event(IoMessage)) move the position marker on the map view.
     */
    private void initWayPointDrwaLine() {
        Observable.interval(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                myWayPointDispose = d;
            }

            @Override
            public void onNext(Long aLong) {

                RollerEyeApi.Command command = RollerEyeApi.Command.NAV_QUERY_POSE;

                if (p2PClient != null) {
                    p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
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
     * Fills the list with fixed sample path names with ids 0 to 5 and then inserts a default head
     * entry at index 0.
     */
    private void testWayPointData() {
        String[] wayPoinTestData = new String[]{"Kitchen - Living room", "Bathroom - Kitchen", "Grocery room - Bathroom", "Swimming pool - Forecourt", "Backyard - Forecourt", "Forecourt - Kitchen"};
        for (int i = 0; i < wayPoinTestData.length; i++) {
            WayPointBean wayPointBean = new WayPointBean();
            wayPointBean.setCreateTime("");
            wayPointBean.setId(i);
            wayPointBean.setName(wayPoinTestData[i]);
            wayPoint_data.add(wayPointBean);
        }
        WayPointBean wayPointBean = new WayPointBean();
        wayPoint_data.add(0, wayPointBean);
        wayPointListAdapter.updateUI();

    }

    /**
     * Shows the first-use guide: one page per highlighted button, in the order out, home, detect,
     * waypoint, mic, speaker, record, photo, then a final control page with no highlight.
     * alwaysShow(false) lets the guide library skip it once it has been shown under the "Camera"
     * label.
     */
    private void initFirstGuide() {
        HighlightOptions highlightOptions = new HighlightOptions.Builder().setOnHighlightDrewListener(new OnHighlightDrewListener() {
            @Override
            public void onHighlightDrew(Canvas canvas, RectF rectF) {
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(DensityUtil.dip2px(CameraActivity.this, 3));
                // Draws a white 3 dp ring 10 px outside the highlighted circle, centred on the
                // highlight rectangle.
                canvas.drawCircle(rectF.centerX(), rectF.centerY(), rectF.width() / 2f + 10, paint);
            }
        }).build();
        NewbieGuide.with(this).setLabel("Camera").alwaysShow(false)

                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_out_btn, HighLight.Shape.CIRCLE, highlightOptions).setLayoutRes(R.layout.view_guide_go_out))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_go_home_btn, HighLight.Shape.CIRCLE, highlightOptions).setLayoutRes(R.layout.view_guide_go_home))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_detect_btn, HighLight.Shape.CIRCLE, highlightOptions).setLayoutRes(R.layout.view_guide_detect))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_waypoint_btn, HighLight.Shape.CIRCLE, highlightOptions).setLayoutRes(R.layout.view_guide_waypoint))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_mic_btn, HighLight.Shape.CIRCLE, highlightOptions).setLayoutRes(R.layout.view_guide_mic))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_speaker_btn, HighLight.Shape.CIRCLE, highlightOptions).setLayoutRes(R.layout.view_guide_voice))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_record_btn, HighLight.Shape.CIRCLE, highlightOptions).setLayoutRes(R.layout.view_guide_record))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_takephoto_btn, HighLight.Shape.CIRCLE, highlightOptions).setLayoutRes(R.layout.view_guide_take_photo))
                .addGuidePage(GuidePage.newInstance().setLayoutRes(R.layout.view_guide_control))
                .show();
    }

    /**
     * Enables or disables the feature buttons together. Disabling also turns off the go-out and
     * go-home buttons, but enabling leaves those two alone because the status reply sets them from
     * the charging and return state.
     */
    private void enableStatusButton(boolean enable) {
        activity_camera_takephoto_btn.setEnabled(enable);
        activity_camera_record_btn.setEnabled(enable);
        activity_camera_mic_btn.setEnabled(enable);
        activity_camera_detect_btn.setEnabled(enable);
        activity_camera_waypoint_btn.setEnabled(enable);
        activity_camera_speaker_btn.setEnabled(enable);
        if (!enable) {
            activity_camera_out_btn.setEnabled(enable);
            activity_camera_go_home_btn.setEnabled(enable);
        }
    }

    /**
     * Sends a record-status query. Its reply (id 2002, labelled as the record status result in the
     * handler) sets the record button and the REC indicator.
     */
    private void symRecordStatus() {
        RollerEyeApi.Command command = RollerEyeApi.Command.RECORD_STATUS;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "record");
            jsonObject.put("mode", 0);
            jsonObject.put("duration", 0);
            jsonObject.put("count", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(jsonObject)));
        }
    }

    /**
     * Sends a record start or stop command. The record button state is not changed here; it
     * follows the device replies and status.
     */
    private void startStopRecord(boolean start) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (start) {
                RollerEyeApi.Command command = RollerEyeApi.Command.RECORD_START;
                jsonObject.put("type", "record");
                jsonObject.put("mode", 0);
                // The stored duration is in minutes and is sent in seconds. Example: 5 becomes
                // 300.
                jsonObject.put("duration", SharedPreferenceData.getRecordDuration(CameraActivity.this) * 60);
                jsonObject.put("count", 0);
                if (p2PClient != null) {
                    p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(jsonObject)));
                }
            } else {
                RollerEyeApi.Command command = RollerEyeApi.Command.RECORD_STOP;
                jsonObject.put("type", "record");
                if (p2PClient != null) {
                    p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(jsonObject)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A photo is a start command of type "snapshot" with count 1 and zero duration, reusing the
     * recording command.
     */
    private void takePhoto() {
        RollerEyeApi.Command command = RollerEyeApi.Command.RECORD_START;
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type", "snapshot");
            jsonObject.put("mode", 0);
            jsonObject.put("duration", 0);
            jsonObject.put("count", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(jsonObject)));
        }

    }

    /**
     * Requests the video stream. The loading dialog is shown only when already connected and is
     * dismissed by the first rendered frame. Also re-sent from the status handler when frames stop
     * arriving.
     */
    private void startCamera() {
        if (p2PClient != null) {
            // If the client exists but is not connected, the start request is still sent but no
            // loading dialog appears.
            if (p2PClient.isConnected()) {
                loadingDialog.show();
            }
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_START, ""));
        }
    }

    /**
     * Stream control messages carry an empty body and use the IPCAM message types rather than the
     * JSON P2P type.
     */
    private void stopCamera() {
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_STOP, ""));
        }
    }

    /**
     * Requests device audio. Called when the speaker button is turned on; stopAudio runs when it
     * is turned off and on pause.
     */
    private void startAudio() {
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_AUDIOSTART, ""));
        }
    }

    private void stopAudio() {
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_AUDIOSTOP, ""));
        }
    }

    /**
     * Requests the talk-back channel. Sent on resume and again whenever the mic button is turned
     * on.
     */
    private void startVoip() {
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_SPEAKERSTART, ""));
        }
    }

    private void stopVoip() {
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_SPEAKERSTOP, ""));
        }
    }

    /**
     * Starts everything tied to the visible screen in order: event subscription, status polling,
     * speed commands, decoder, video stream, audio thread and recorder, talk-back, and the Wi-Fi
     * Direct and display-option checks.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //注册
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Rendering stays off until handler case 2 draws a decoded frame, so the surface does not
        // show the last picture from before the pause.
        surfaceView.setRenderShowPic(false);
        // Status polling first fires after 300 ms, so buttons are enabled or disabled soon after
        // resume.
        checkStauts();

        initControlCommand();


        // The decoder must exist before startCamera, since frames may arrive immediately and
        // Event(VideoFrameMessage) drops them while player is null.
        initPlayer();
        startCamera();

        //音频
        initVoice();

        //发送对讲检查
        startVoip();

        checkWiFiDirect();

        checkShowBitRate();

        checkShowBaseLine();
    }

    private synchronized void initPlayer() {
        player = new ffmpeg();
        player.DecoderInit(w, h);
        Log.i(TAG, player.GetFFmpegVersion() + "");
    }

    /**
     * Prepares the audio decoder, starts a fresh AudioThread and starts the 16 kHz recorder used
     * for talk-back.
     */
    private void initVoice() {
        audioDecoder = new AudioDecoder();
        audioDecoder.prepare();

        // Cleared before the thread starts, because releaseVoice on the previous pause left it
        // true and the new loop would exit at once.
        isExit = false;
        audioFramePlay = new Thread(new AudioThread(), "Audio Thread");
        audioFramePlay.start();

        // Microphone frames reach Event(VoipFrameMessage) and are forwarded from there. The mic
        // button pauses and resumes this recorder.
        myAudioRecord = new MyAudioRecord(16000); //启动录音,开始对讲
        myAudioRecord.startVoip();
    }

    /**
     * Undoes onResume: stops event delivery first so no frames reach a released decoder, cancels
     * the polling and joystick timers, then stops the stream and frees the decoder and audio.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (myControlCommandDispose != null) {
            myControlCommandDispose.dispose();
        }
        if (leftControlDisposable != null) {
            leftControlDisposable.dispose();
        }

        if (rightControlDisposable != null) {
            rightControlDisposable.dispose();
        }

        if (checkDefaultWiFiDirectDialog != null) {
            checkDefaultWiFiDirectDialog.dismiss();
        }

        if (myCheckeStatusDisposable != null) {
            myCheckeStatusDisposable.dispose();
        }

        if (checkVideoDispose != null) {
            checkVideoDispose.dispose();
        }

        // The stop request goes out before the decoder is released. releasePlayer shares the
        // activity monitor with the frame handler, so a frame being decoded finishes first.
        stopCamera();
        releasePlayer();

        // The audio thread is joined before its decoder is released; see releaseVoice.
        releaseVoice();

        stopAudio();

        stopVoip();
    }

    /**
     * 发送对讲数据
     *
     * @param message
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(VoipFrameMessage message) {
        // Forwards each recorded microphone frame to the device through the client's talk-back
        // channel, on the main thread.
        Log.i(TAG, "voip:" + message.getData().length);
        if (p2PClient != null) {
            p2PClient.sendVoipMessage(message);
        }
    }

    /**
     * 接受Audio
     *
     * @param message
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(AudioFrameMessage message) {
        // Queues device audio for AudioThread only while the speaker button is selected; otherwise
        // frames are discarded.
        Log.i(TAG, message.getData_length() + "---- audio:length");
        //如果按下按钮加入播放队列
        if (activity_camera_speaker_btn.isSelected()) {
            audioData_Queue.add(message);
        }
    }

    /**
     * 接受Video
     *
     * @param message
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public synchronized void Event(VideoFrameMessage message) {
        // Any video frame resets the missing-frame counter, so the status handler will not restart
        // the camera while frames keep arriving.
        countCameraStatus = 0;
        videoTimeStamp = message.getTimeStamp();

        // Estimates the frame rate from the spacing of key frames. Example: key frames at index
        // 100 and 130 differ by 30, a multiple of 30, so 30 fps is assumed; at 100 and 125 the gap
        // of 25 is not, so 25 is assumed. The first key frame only records its index.
        if (message.getPar3() == 1) {
            if (index_iframe != 0) {
                if ((message.getIndex() - index_iframe) % 30 == 0) {
                    defaultFrames = 30;
                } else {
                    defaultFrames = 25;
                }
            }
            index_iframe = message.getIndex();
        } else {
            index_bframe = message.getIndex();
        }

        // Frames arriving after releasePlayer (player == null) are dropped; the frame-rate
        // bookkeeping above still runs.
        if (player == null) {
            return;
        }

        // This handler is synchronized and subscribed with POSTING, so decoding happens on the
        // thread that posted the frame and is serialized with releasePlayer and handler case 2.
        int r = player.Decode(
                message.getData(),
                message.getData_length(),
                y,
                y_len,
                u,
                u_len,
                v,
                v_len);

        // On a size change the surface is resized through message 1, and a 15-second frame-rate
        // check restarts for the new stream.
        if (r == -2) {
            int[] widthOut = new int[1];
            int[] heightOut = new int[1];
            player.Rest(widthOut, heightOut);

            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = widthOut[0];
            msg.arg2 = heightOut[0];
            myHandler.sendMessage(msg);
            // Restarting the check also clears the frame counter, so frames from the old stream do
            // not count toward the new window.
            checkVideoAutoAdjust(15);

        }else if(r >= 0){
            // Adds the frame size in kilobytes to the per-second bit-rate total. Only frames that
            // decode successfully are counted.
            myBitRate += message.getData_length()/1024f;
            if (!begin2CheckFrame) {
                begin2CheckFrame = true;
            }
            receiveFrameCount++;
            myHandler.sendEmptyMessage(2);
        }

    }

    //按屏幕宽度等比缩放画面
    private void ScaleViewPort(int frame_width, int frame_height) {
        // Scales the surface to the full screen width while keeping the frame's aspect ratio, then
        // stores the frame size for the auto-adjust check. Example: screen width 2340 and frame
        // 1920 × 1080 gives scale 1.21875 and a 2340 × 1316 surface.
        mScreenWidth = DensityUtil.getTruelyWidthPx(this);
        Log.i(TAG, "mScreenWidth:" + mScreenWidth);
        // The scale is computed in double and each dimension is truncated by the int cast, so 1080
        // × 1.21875 = 1316.25 becomes 1316.
        double scale = (double) mScreenWidth / (double) frame_width;
        int newWidth = (int) (frame_width * scale);
        int newHeight = (int) (frame_height * scale);
        // The renderer is told the source frame size and the view gets the scaled size; the two
        // are set separately.
        surfaceView.updateRenderWidthHeight(frame_width, frame_height);
        ViewGroup.LayoutParams layoutParams = findViewById(R.id.surface_view).getLayoutParams();
        layoutParams.width = newWidth;
        layoutParams.height = newHeight;
        findViewById(R.id.surface_view).setLayoutParams(layoutParams);
        this.frame_width = frame_width;
        this.frame_height = frame_height;
        Log.i(TAG, "Width:" + frame_width + " -Height:" + frame_height);
        Log.i(TAG, "scale:" + scale);
        Log.i(TAG, "neww:" + newWidth + " -newh:" + newHeight);
    }

    /**
     * Every timeLong seconds, compares the frames received against 70% of the expected rate and
     * offers to drop a 1920-wide stream to 1280 × 720. Only one check runs at a time; a new call
     * disposes the previous one.
     */
    private void checkVideoAutoAdjust(int timeLong) {

        if (checkVideoDispose != null) {
            checkVideoDispose.dispose();
        }
        // Resetting these waits for the first decoded frame before counting, so the first window
        // measures only time in which frames were arriving.
        begin2CheckFrame = false;
        receiveFrameCount = 0;

        Observable.interval(timeLong, timeLong, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                checkVideoDispose = d;
            }

            @Override
            public void onNext(Long aLong) {
                // Windows before the first decoded frame are skipped; after that, every window
                // resets the counter whether or not the check triggered.
                if (begin2CheckFrame) {
                    if (defaultFrames != 0 && receiveFrameCount != 0) {
                        Log.i(TAG, "receiveFrameCount:"+receiveFrameCount+",defaultFrames:"+defaultFrames);
                        // The division is on longs, so fractions are dropped. Example with 15 s at
                        // 30 fps: the limit is 21; 314 frames give 314 / 15 = 20, which is below
                        // 21 and triggers the offer.
                        if (receiveFrameCount / timeLong < defaultFrames * 0.7) {
                            if (frame_width != 0 && frame_height != 0) {
                                // Only a 1920-wide stream is reduced; other widths are left as
                                // they are even when slow.
                                if (frame_width == 1920) {
                                    reduceResolution(1280, 720);
                                }
                            }
                        }
                    }
                    receiveFrameCount = 0;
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
     * Shows or hides the bit-rate overlay from the stored preference. Runs on every resume, so a
     * change made in settings applies on return.
     */
    private void checkShowBitRate() {
        boolean showBitRate = SharedPreferenceData.getShowBitRate(this);
        activity_camera_bitRate_ry.setVisibility(showBitRate ? View.VISIBLE : View.GONE);

    }

    /**
     * Shows or hides the scale overlay from the stored preference and redraws it.
     */
    private void checkShowBaseLine() {
        boolean showBaseLine = SharedPreferenceData.getShowBaseLine(this);
        activity_camera_scaleview_ry.setVisibility(showBaseLine ? View.VISIBLE : View.GONE);
        activity_camera_scaleview_scaleview.invalidate();
    }

    /**
     * Shows the REC indicator and blinks its icon, or hides it. A new animator is loaded on each
     * call, so cancel() in the stop branch acts on that fresh animator.
     */
    public void startStopRecAnimator(boolean ing) {
        ObjectAnimator objectAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.text_alpha);
        objectAnimator.setTarget(activity_camera_rec_img);
        if (ing) {
            activity_camera_rec_ly.setVisibility(View.VISIBLE);
            objectAnimator.start();
        } else {
            activity_camera_rec_ly.setVisibility(View.GONE);
            objectAnimator.cancel();
        }

    }

    /**
     * Synchronized with the frame handler so the native decoder is never released in the middle of
     * Decode. player is nulled so later frames are dropped.
     */
    private synchronized void releasePlayer() {
        player.DecoderRelease();
        player = null;

    }

    /**
     * Stops the audio loop, waits for it, then frees the decoder and recorder. Joining first
     * prevents release() from running while decode() is still in progress on the audio thread.
     */
    private void releaseVoice() {
        isExit = true;
        isPlaying = false;
        if (audioFramePlay != null) {
            try {
                // If the main thread is interrupted while waiting, its interrupt flag is restored
                // and the release continues without the join finishing.
                audioFramePlay.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The speaker button is deselected because isPlaying was just cleared, so both states
        // match when the screen resumes.
        audioDecoder.release();
        myAudioRecord.destroy();
        activity_camera_speaker_btn.setSelected(false);
    }

    /**
     * In Wi-Fi Direct mode only, sends a device serial query carrying the current user id. Runs on
     * resume and on the connection events handled in Event(ConnectMessageEvent).
     */
    private void checkWiFiDirect() {
        if (Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
            RollerEyeApi.Command command = RollerEyeApi.Command.DEVICE_SN;
            JSONObject object = new JSONObject();
            try {
                object.put("userID", Global.getInstance().getUser_id());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (p2PClient != null) {
                p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(object)));
            }

        }
    }

    /**
     * Stops the frame-rate check so the offer is not repeated, then asks the user before sending
     * the new resolution. Declining leaves the check stopped until the next size change restarts
     * it.
     */
    private void reduceResolution(int wide, int height) {
        if (checkVideoDispose != null) {
            checkVideoDispose.dispose();
        }

        myCustomerDialog(getString(R.string.video_set_resolution_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.dismiss();

                RollerEyeApi.Command command = RollerEyeApi.Command.VIDEO_SET_RESOLUTION;
                JSONObject object = new JSONObject();
                try {
                    // The resolution command is sent only if still connected when the user
                    // answers; otherwise the dialog closes without effect.
                    if (p2PClient != null && p2PClient.isConnected()) {
                        object.put("width", wide);
                        object.put("height", height);
                        p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(object)));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();

    }

    /**
     * Polls the connection every 2.5 s after a 300 ms delay and enables or disables the feature
     * buttons. reCheckStatus restarts it, which brings the next check forward to 300 ms.
     */
    private void checkStauts() {
        Observable.interval(300, 2500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                myCheckeStatusDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                if(p2PClient != null){
                    if(p2PClient.isConnected()){
                        enableStatusButton(true);

                    }else{
                        enableStatusButton(false);
                    }
                }else{
                    enableStatusButton(false);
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
     * Requests the microphone permission once the screen is set up. When it is denied the mic
     * button is made unclickable and a notice is shown.
     */
    private void initAudioPermission() {
        RxPermissions rxPermissions = new RxPermissions(CameraActivity.this); // where this is an Activity instance
        rxPermissions.setLogging(true);
        rxPermissions.request(Manifest.permission.RECORD_AUDIO).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (aBoolean) {
                    activity_camera_mic_btn.setClickable(true);
                } else {
                    activity_camera_mic_btn.setClickable(false);
                    myCustomerDialog(getString(R.string.record_permission), getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }, null, null).show();
                }
            }
        });
    }

    /**
     * Handles connection events after the base class does. For tags 35 and 36, if the event body
     * matches the stored default client or the connection is Wi-Fi Direct, the serial query is
     * sent again.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectMessageEvent connectMessageEvent) {
        super.Event(connectMessageEvent);

        int tag = connectMessageEvent.getMessage().getTag();
        if (tag == 35 ||
            tag == 36) {
            if (connectMessageEvent.getMessage().getBody().equals(SharedPreferenceData.getDefaultP2PClient(this)) || Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
                checkWiFiDirect();
            }
        }

    }

    /**
     * 接受指令
     *
     * @param message
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage message) {
        // Central dispatcher for device replies of the P2P type. Each reply is JSON whose "id"
        // chooses the branch and whose "body" usually carries a "status" that must be 0 for
        // success. Any parse error or exception from a branch is caught and ignored, so a
        // malformed reply has no effect.
        super.Event(message);
        if (message.getType() == IoMessage.P2P_TYPE) {
            try {
                JSONObject jsonObject = new JSONObject(message.getBody());
                Log.i(TAG, jsonObject.toString());
                int id = jsonObject.getInt("id");
                //录像状态查询结果
                if (id == 2002) {
                    // Record state reply: running == 1 selects the record button and shows the
                    // blinking REC indicator; any other value clears both.
                    JSONObject body = jsonObject.getJSONObject("body");
                    if (body.getInt("status") == 0) {
                        int running = body.getInt("running");
                        if (running == 1) {//录像中
                            activity_camera_record_btn.setSelected(true);
                            startStopRecAnimator(true);
                        } else {
                            activity_camera_record_btn.setSelected(false);
                            startStopRecAnimator(false);
                        }
                    }
                } else if (id == 5007) {
                    // On a nonzero status this reply shows a manual-mode tip; a zero status
                    // changes nothing.
                    JSONObject body = jsonObject.getJSONObject("body");

                    if (body.getInt("status") != 0) {
                        myCustomerDialog(getString(R.string.waypoint_manual_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, null).show();
                    }

                } else if (id == 5001) {
                    // Pose reply: a three-element position array plus an optional attitude. When
                    // "attitude" is missing, getInt throws, the exception is logged and -1 selects
                    // the three-argument update.
                    JSONObject body = jsonObject.getJSONObject("body");
                    if (body.getInt("status") == 0) {
                        JSONArray jsonArray = body.getJSONArray("position");

                        int attitude = -1;
                        try {

                            attitude = body.getInt("attitude");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Pose updates are applied only while navigation is active, so late
                        // replies after closeSlamView do not redraw a cleared map.
                        if (nav_status != nav_stop) {
                            if (attitude != -1) {
                                // Each coordinate is rounded to three decimals. Example: 1.23456 ×
                                // 1000 rounds to 1235, which is cast to float and divided by 1000,
                                // giving 1.235.
                                activity_camera_waypoint_view.update((float) Math.round(jsonArray.getDouble(0) * 1000) / 1000, (float) Math.round(jsonArray.getDouble(1) * 1000) / 1000,
                                        (float) Math.round(jsonArray.getDouble(2) * 1000) / 1000, attitude);
                            } else {
                                activity_camera_waypoint_view.update((float) Math.round(jsonArray.getDouble(0) * 1000) / 1000, (float) Math.round(jsonArray.getDouble(1) * 1000) / 1000,
                                        (float) Math.round(jsonArray.getDouble(2) * 1000) / 1000);
                            }

                        }

                    }

                } else if (id == 5002) {
                    // On success this reply and the ones with ids 5003, 5006 and 5008 call
                    // reCheckStatus, so the buttons and navigation view follow the device quickly.
                    JSONObject body = jsonObject.getJSONObject("body");
                    if (body.getInt("status") == 0) {
                        //成功
                        reCheckStatus();
                    }
                } else if (id == 5005) {
                    // Path list reply: rebuilds the named entries of the list from "paths" and
                    // starts downloads for the files in "pathlist". The adapter is refreshed after
                    // the branch whatever the status.
                    JSONObject body = jsonObject.getJSONObject("body");
                    if (body.getInt("status") == 0) {
                        // Only entries whose name is null survive, so an unnamed head entry stays
                        // in place while every named path is rebuilt below.
                        Iterator<WayPointBean> it=wayPoint_data.iterator();
                        while(it.hasNext()){
                            WayPointBean x=it.next();
                            if (x.getName() != null) {
                                it.remove();
                            }

                        }

                        // New entries get ids from their position in the reply (0, 1, 2 ...) and
                        // an empty creation time.
                        JSONArray paths = body.getJSONArray("paths");
                        for (int i = 0; i < paths.length(); i++) {
                            WayPointBean wayPointBean = new WayPointBean();
                            wayPointBean.setCreateTime("");
                            wayPointBean.setId(i);
                            wayPointBean.setName(paths.getString(i));
                            wayPoint_data.add(wayPointBean);
                        }

                        // "pathlist" is optional; when absent only the names above are refreshed
                        // and no downloads start.
                        JSONArray pathlist = body.optJSONArray("pathlist");
                        if (pathlist != null) {

                            for (int i = 0; i < pathlist.length(); i++) {
                                JSONObject jsonObject1 = pathlist.getJSONObject(i);

                                // Local files for path data live in the per-device document folder
                                // chosen by the client's serial number.
                                String documentPath = FilePathController.getInstance().getDocumentPath(p2PClient.getSn());
                                // Any name that would resolve outside the document folder, such as
                                // one starting with "../", is skipped and never downloaded.
                                if (!isInsideFolder(documentPath, jsonObject1.getString("name"))) {
                                    continue;
                                }

                                FileBean fileBean = new FileBean();
                                fileBean.setFileSize(jsonObject1.getLong("size"));
                                fileBean.setFileName(jsonObject1.getString("name"));
                                fileBean.setSession(Global.getInstance().getDownloadSession());
                                fileBean.setCreateTime(jsonObject1.getString("create_time"));
                                fileBean.setRemote_path(jsonObject1.getString("path"));
                                fileBean.setLocal_path(documentPath + File.separator + fileBean.getFileName());
                                // Marks the bean as complete (type 1) or partial (type 2) when a
                                // file with the same name already exists locally.
                                scanLocalFile(fileBean);

                                // Files already complete on disk (type 1), or whose download
                                // status is 2, are not fetched; partial and missing files are.
                                if (fileBean.getDownload_status() != 2 && fileBean.getType() != 1) {
                                    //同名文件已在下载中则跳过
                                    boolean downloading = false;
                                    // A file already being downloaded under the same name is not
                                    // started twice. Entries leave the list only through the 500
                                    // ms pruning in checkDownloadProgress.
                                    for (P2PDownload p2PDownload : p2PdownloadList) {
                                        if (p2PDownload.getP2PdownloadBean().getFileName().equals(fileBean.getFileName())) {
                                            downloading = true;
                                            break;
                                        }
                                    }
                                    if (downloading) {
                                        continue;
                                    } else {
                                        if (p2PClient != null) {
                                            // Downloads are bound to the current client and
                                            // started immediately; the list keeps them so
                                            // onDestroy and path deletion can end them.
                                            P2PDownload p2PDownload = new P2PDownload(fileBean, p2PClient);
                                            p2PDownload.downloadBegin();
                                            p2PdownloadList.add(p2PDownload);
                                        }

                                    }
                                }

                            }
                        }

                    }
                    wayPointListAdapter.updateUI();
                } else if (id == 5004) {
                    JSONObject body = jsonObject.getJSONObject("body");
                    if (body.getInt("status") == 0) {
                        //回仓成功
                    }
                } else if (id == 5003) {
                    JSONObject body = jsonObject.getJSONObject("body");
                    // Save result: success refreshes status and confirms; failure shows a failure
                    // dialog.
                    if (body.getInt("status") == 0) {
                        reCheckStatus();
                        myCustomerDialog(getString(R.string.waypoint_save_success), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, null).show();


                    } else {
                        myCustomerDialog(getString(R.string.waypoint_save_fail), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, null).show();
                    }

                } else if (id == 5006) {

                    // A zero status refreshes the status; a status of -2 shows a low-battery
                    // snackbar. Other values are ignored.
                    JSONObject body = jsonObject.getJSONObject("body");
                    if (body.getInt("status") == 0) {
                        //可以编辑
                        Log.i("partol", "设置开始为1");

                        reCheckStatus();
                    } else if (body.getInt("status") == -2) {
                        //电池电量过低
                        Snackbar.make(activity_camera_waypoint_view, getString(R.string.waypoint_patrol_low_tips), Snackbar.LENGTH_SHORT).show();
                    }

                } else if (id == 5008) {

                    // This reply always refreshes the status, without reading its body.
                    reCheckStatus();

                } else if (id == 5010) {

                    // On success, shows the waypoint counter tip, adds the waypoint marker on the
                    // map and hides the tip one second later through handler message 3.
                    JSONObject body = jsonObject.getJSONObject("body");
                    if (body.getInt("status") == 0) {

                        activity_camera_waypoint_tips.setVisibility(View.VISIBLE);
                        activity_camera_waypoint_view.addEditFavoriteWaypoint();
                        myHandler.sendEmptyMessageDelayed(3, 1000);

                    }
                }else if(id == 3001){
                    // Status reply, read through the inherited systemStatus. It drives the feature
                    // buttons, the joystick and go-out/go-home buttons, the navigation view, the
                    // patrol map and the record state, and restarts the camera when frames have
                    // stopped.
                    if(p2PClient != null) {
                        enableStatusButton(true);
                        if (systemStatus != null) {
                            if (systemStatus.getBody() != null) {
                                // While charging, the joystick is hidden, only going out is
                                // allowed and the back-home tip is hidden.
                                if (systemStatus.getBody().getBattary().getCharging() == 1) {
                                    if (joystick_container.getVisibility() == View.VISIBLE) {
                                        joystick_container.setVisibility(View.GONE);
                                    }
                                    activity_camera_out_btn.setEnabled(true);
                                    activity_camera_bac_home_tips.setVisibility(View.GONE);
                                    activity_camera_go_home_btn.setEnabled(false);
                                } else {

                                    // When the return flag is set, the back-home tip shows and
                                    // go-home stays disabled until the flag clears.
                                    if (systemStatus.getBody().getNavigate().getReverse() == 1) {
                                        activity_camera_bac_home_tips.setVisibility(View.VISIBLE);
                                        activity_camera_go_home_btn.setEnabled(false);
                                    } else {
                                        activity_camera_bac_home_tips.setVisibility(View.GONE);
                                        activity_camera_go_home_btn.setEnabled(true);
                                    }

                                    // During calibration (calibration == 1) the joystick is
                                    // neither shown nor swapped. Otherwise the left pad image
                                    // depends on the edit flag and the container is made visible.
                                    if (systemStatus.getBody().getNavigate().getCalibration() != 1) {
                                        // When path editing is allowed, the favourite button shows
                                        // only if the device is not returning and a system version
                                        // is reported.
                                        if (systemStatus.getBody().getNavigate().getEditPath() == 1) {//可以编辑
                                            if (systemStatus.getBody().getNavigate().getReverse() == 1) {
                                                activity_camera_favorite_btn.setVisibility(View.GONE);
                                            } else {
                                                if (systemStatus.getBody().getSystemVer() != null) {
                                                    activity_camera_favorite_btn.setVisibility(View.VISIBLE);
                                                }
                                            }

                                            //变换左移动手柄图片
                                            mDefaultController.createLeftControlTouchView(R.drawable.ui_pic_joystick_left_pad_1);

                                        } else {

                                            mDefaultController.createLeftControlTouchView(R.drawable.ui_pic_joystick_left_pad);

                                        }
                                        if (joystick_container.getVisibility() == View.GONE) {
                                            joystick_container.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    // Going out is disabled whenever the device is not charging.
                                    activity_camera_out_btn.setEnabled(false);

                                }

                                //判断是否在导航状态
                                if (systemStatus.getBody().getNavigate().getEstimate() == 1) {

                                    // Enters the navigation view only on the change from stopped
                                    // to estimating, so repeated status replies do not restart the
                                    // pose timer.
                                    if (nav_status == nav_stop) {//
                                        nav_status = nav_estimate;
                                        closeWayPointMenu();
                                        openSlamView();
                                    }
                                } else {
                                    if (systemStatus.getBody().getNavigate().getEstimate() == 0) {

                                        // Leaves the navigation view only on the change back, and
                                        // only for an explicit estimate of 0; other values keep
                                        // the current state.
                                        if (nav_status == nav_estimate) {

                                            nav_status = nav_stop;
                                            closeSlamView();
                                        }
                                    }

                                }
                                // While estimating and patrolling, the map view loads the named
                                // patrol file from the document folder if the name resolves inside
                                // it.
                                if (systemStatus.getBody().getNavigate().getEstimate() == 1 && systemStatus.getBody().getNavigate().getPatrol() == 1) {

                                    String patrolName = systemStatus.getBody().getNavigate().getPatrolName();
                                    if (patrolName != null && isInsideFolder(FilePathController.getInstance().getDocumentPath(p2PClient.getSn()), patrolName)) {
                                        File file = new File(FilePathController.getInstance().getDocumentPath(p2PClient.getSn()) + File.separator + patrolName);
                                        activity_camera_waypoint_view.setMapFile(file);
                                    }

                                }

                                // The record button and REC indicator follow the camera record
                                // flag on every status reply.
                                if (systemStatus.getBody().getCamera().getRecord() == 1) {
                                    activity_camera_record_btn.setSelected(true);
                                    startStopRecAnimator(true);
                                } else {
                                    activity_camera_record_btn.setSelected(false);
                                    startStopRecAnimator(false);
                                }
                            }
                        }

                        // countCameraStatus is reset by each video frame. Without frames, the
                        // replies give counts 0, 1, 2, 3, 4 ..., and the camera is restarted at 2,
                        // 4 ..., so on every second status reply after the first.
                        if (countCameraStatus > 0 && countCameraStatus % 2 == 0) {
                            startCamera();
                        }
                        countCameraStatus++;
                    }
                }else if(id == 1001){
                    // When "init" is true, the user is asked to change the Wi-Fi password. The
                    // dialog is not opened again while one is still showing; Cancel closes this
                    // screen.
                    JSONObject body = jsonObject.getJSONObject("body");
                    boolean init = body.getBoolean("init");
                    if(init){
                        if(checkDefaultWiFiDirectDialog != null){
                            if(checkDefaultWiFiDirectDialog.isShowing()){
                                return;
                            }
                        }
                        checkDefaultWiFiDirectDialog = myCustomerDialog(getString(R.string.wifi_password_must_change), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(CameraActivity.this, WiFiPwdActivity.class);
                                startActivity(intent);
                            }
                        }, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        },false);
                        checkDefaultWiFiDirectDialog.show();
                    }
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Restarts whichever status polls are running, which brings their next query forward. A poll
     * whose disposable is null was never started and stays off.
     */
    private void reCheckStatus() {
        // Disposes the inherited connection poll and starts it again through getConnectStatus.
        if (myWiFiDisposable != null) {
            myWiFiDisposable.dispose();
            //重取
            getConnectStatus();
        }
        // Restarts checkStauts, whose next check then fires after its 300 ms initial delay.
        if (myCheckeStatusDisposable != null) {
            myCheckeStatusDisposable.dispose();
            checkStauts();
        }

    }

    /**
     * Returns true only when name resolves to a path strictly inside folder after both are made
     * canonical, so ".." segments and symbolic links are followed before comparing. An I/O error
     * during resolution counts as outside.
     */
    private boolean isInsideFolder(String folder, String name) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // The trailing separator makes a sibling folder whose name merely begins with the same
            // text, for example "docs2" against "docs", fail the prefix test.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks for a regular file with the bean's name in the device document folder and sets the
     * bean type to 1 when its length equals the expected size, or 2 when it differs. Without a
     * match the type is left unchanged.
     */
    private void scanLocalFile(FileBean fileBean) {
        File parent = new File(FilePathController.getInstance().getDocumentPath(p2PClient.getSn()));
        // listFiles() returns null when the folder does not exist or cannot be read, in which case
        // nothing is marked.
        if (parent.listFiles() != null) {
            if (parent.listFiles().length > 0) {
                //文件夹下有文件,判断文件是否存在
                for (File child : parent.listFiles()) {
                    if (!child.isDirectory()) {
                        if (child.getName().equals(fileBean.getFileName())) {
                            //文件存在
                            if (child.length() == fileBean.getFileSize()) {
                                //下载结束
                                fileBean.setType(1);
                            } else {

                                fileBean.setType(2);
                                //文件存在但未下载完
                            }
                            //不用判断其他文件了
                            break;
                        }
                    }

                }
            }
        }
    }

    /**
     * Every 500 ms, removes downloads whose status is 2 or -1. Results are observed on the main
     * thread, where downloads are also added, so the list is only changed from one thread. Runs
     * until onDestroy.
     */
    private void checkDownloadProgress() {
        Observable.interval(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                checkDownloadDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                Iterator<P2PDownload> itr = p2PdownloadList.iterator();
                while(itr.hasNext())
                {
                    P2PDownload p2PDownload = itr.next();
                    if(p2PDownload.getDownloadStatus() == 2 ||p2PDownload.getDownloadStatus() == -1){
                        itr.remove();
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
     * Every second shows the kilobytes received in the last second, rounded to one decimal, then
     * resets the total. Example: 123.46 becomes round(1234.6) / 10 = 123.5.
     */
    private void initBitRate() {
        Observable.interval(1, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                bitRateDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                activity_camera_tv_bitRate.setText(Math.round(myBitRate*10)/10f + "");
                myBitRate = 0;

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
     * Ends the timers that outlive pauses (pose, bit rate, download pruning), closes the output
     * stream and ends every remaining download.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (editDialog != null) {
            editDialog.dismiss();
        }


        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (myWayPointDispose != null) {
            myWayPointDispose.dispose();
        }

        if (bitRateDisposable != null) {
            bitRateDisposable.dispose();
        }

        if (checkDownloadDisposable != null) {
            checkDownloadDisposable.dispose();
        }

        if (p2PdownloadList.size() > 0) {
            for (int i = 0; i < p2PdownloadList.size(); i++) {
                p2PdownloadList.get(i).downloadEnd();
            }
        }

    }


    /**
     * Back closes the screen directly, the same as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Single click dispatcher for all buttons registered in initEvent. Most actions only send a
     * command, and the resulting button state follows later device replies.
     */
    @Override
    public void onClick(View v) {
        // One Intent is created for every click and used only by the settings and detection
        // branches.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.activity_camera_setting_btn:
                intent.setClass(this, SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.activity_camera_takephoto_btn:
                takePhotoAnimation();
                takePhoto();

                break;
            case R.id.activity_camera_record_btn:
                // The record button's selected state reflects the device, so a selected button
                // means recording is running and a click sends stop.
                if(activity_camera_record_btn.isSelected()){
                    startStopRecord(false);
                }else{
                    startStopRecord(true);
                }
                // Refreshes the status right away so the record state updates without waiting for
                // the next 2.5 s poll.
                reCheckStatus();
                break;
            case R.id.activity_camera_mic_btn:
                // Toggles talk-back. Turning it on re-requests the channel and resumes the
                // recorder; turning it off only pauses recording and leaves the channel open.
                activity_camera_mic_btn.setSelected(!activity_camera_mic_btn.isSelected());
                if (activity_camera_mic_btn.isSelected()) {
                    startVoip();
                    myAudioRecord.pause(false);
                } else {
                    myAudioRecord.pause(true);
                }
                break;
            case R.id.activity_camera_favorite_btn:
                //导航状态不能编辑
                if (systemStatus != null && systemStatus.getBody() != null) {
                    // Waypoints can be added only while path editing is allowed and the device is
                    // not returning.
                    if (systemStatus.getBody().getNavigate().getEditPath() == 1 && systemStatus.getBody().getNavigate().getReverse() != 1) {
                        // Up to five waypoints. The tip shows the number being added. Example:
                        // with 2 already set it reads "3/5"; at 5 it shows the maximum text and
                        // sends nothing.
                        if (systemStatus.getBody().getNavigate().getWaypoint() < 5) {
                            activity_camera_waypoint_tips.setText(getString(R.string.Waypoint) + (systemStatus.getBody().getNavigate().getWaypoint() + 1) + "/5");
                            setWayPoint();
                        } else {
                            activity_camera_waypoint_tips.setText(getString(R.string.Waypoint) + getString(R.string.Max));
                            //途径点设置已达最大值
                        }


                    }
                }

                break;
            case R.id.activity_camera_bac_btn:
                finish();
                break;
            case R.id.activity_camera_detect_btn:
                intent.setClass(this, DetectActivity.class);
                startActivity(intent);
                break;
            case R.id.activity_camera_waypoint_btn:
                // Opening the path menu hides the feature buttons and requests a fresh path list;
                // closing restores them.
                activity_camera_waypoint_btn.setSelected(!activity_camera_waypoint_btn.isSelected());
                if (activity_camera_waypoint_btn.isSelected()) {
                    showWayPointMenu();
                    queryWayPointList();
                } else {
                    closeWayPointMenu();
                }
                break;
            case R.id.activity_camera_out_btn:
                //固定路线,每次都为空
                startNav(null);

                // Going out sends a start with an empty path name first, then the leave-charger
                // command.
                goOutCharge();
                break;
            case R.id.activity_camera_waypoint_stop_btn:
                //编辑路线时可选择保存,否则取消导航
                if (systemStatus != null && systemStatus.getBody() != null
                        && systemStatus.getBody().getNavigate().getEditPath() == 1 && systemStatus.getBody().getNavigate().getReverse() != 1) {
                    selectShow();
                } else {
                    //取消导航
                    cancelDialogNav();
                }

                break;
            case R.id.activity_camera_go_home_btn:
                goBackCharge();
                break;
            case R.id.activity_camera_speaker_btn:
                // Toggles device audio. isPlaying lets AudioThread decode, and the button state
                // gates whether incoming frames are queued at all.
                activity_camera_speaker_btn.setSelected(!activity_camera_speaker_btn.isSelected());
                if(activity_camera_speaker_btn.isSelected()){
                    isPlaying = true;
                    startAudio();
                }else{
                    isPlaying = false;
                    stopAudio();
                }
                break;
            case R.id.activity_camera_waypoint_view_close:
                closeWayPointView();

                break;
            case R.id.activity_camera_waypoint_view_open:
                openWayPointView();

                break;

            default:
                break;
        }
    }

    /**
     * Asks for confirmation before sending the navigation cancel command.
     */
    private void cancelDialogNav() {
        myCustomerDialog(getString(R.string.waypoint_cancel), getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                cancelNav();
                dialogInterface.dismiss();
            }
        }, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();

    }

    /**
     * Leave-charger command with no payload; used by the out button and after naming a new path.
     */
    private void goOutCharge() {
        RollerEyeApi.Command command = RollerEyeApi.Command.NAV_OUT;
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }
    }

    /**
     * Return-to-charger command with no payload.
     */
    private void goBackCharge() {
        RollerEyeApi.Command command = RollerEyeApi.Command.NAV_BACK;
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }

    }

    /**
     * Requests the saved path list; the reply is handled by the path list branch of
     * Event(IoMessage).
     */
    private void queryWayPointList() {

        RollerEyeApi.Command command = RollerEyeApi.Command.NAV_LIST;
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }

    }

    /**
     * Shows the map view and swaps the open control for the close control.
     */
    private void openWayPointView() {

        activity_camera_waypoint_view.setVisibility(View.VISIBLE);
        activity_camera_waypoint_view_open.setVisibility(View.GONE);
        activity_camera_waypoint_view_close.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the map view and resets its zoom and pan, so reopening starts from the default
     * framing.
     */
    private void closeWayPointView() {

        activity_camera_waypoint_view.setVisibility(View.GONE);
        activity_camera_waypoint_view_open.setVisibility(View.VISIBLE);
        activity_camera_waypoint_view_close.setVisibility(View.GONE);

        activity_camera_waypoint_view.resetScaleTranslate();


    }

    /**
     * Restores the feature buttons, hides the path list and leaves edit mode. Also used when
     * navigation starts, so the menu does not stay open over the map.
     */
    private void closeWayPointMenu() {
        activity_camera_waypoint_btn.setSelected(false);
        activity_camera_detect_btn.setVisibility(View.VISIBLE);
        activity_camera_mic_btn.setVisibility(View.VISIBLE);
        activity_camera_speaker_btn.setVisibility(View.VISIBLE);
        activity_camera_record_btn.setVisibility(View.VISIBLE);
        activity_camera_takephoto_btn.setVisibility(View.VISIBLE);
        activity_camera_waypoint_layout.setVisibility(View.GONE);
        wayPointListAdapter.setEdit(false);
    }

    /**
     * Hides the feature buttons and shows the path list row in their place.
     */
    private void showWayPointMenu() {

        activity_camera_detect_btn.setVisibility(View.GONE);
        activity_camera_mic_btn.setVisibility(View.GONE);
        activity_camera_speaker_btn.setVisibility(View.GONE);
        activity_camera_record_btn.setVisibility(View.GONE);
        activity_camera_takephoto_btn.setVisibility(View.GONE);
        activity_camera_waypoint_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Flash effect for a photo: 300 ms fade to black, 200 ms pause, 300 ms fade back. The button
     * stays unclickable for the whole 800 ms sequence, so a second tap cannot send another photo
     * command meanwhile.
     */
    private void takePhotoAnimation() {
        activity_camera_takephoto_btn.setClickable(false);
        activity_camera_blackCover.setAlpha(0);
        activity_camera_blackCover.setVisibility(View.VISIBLE);
        activity_camera_blackCover.animate().alpha(1).setStartDelay(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The fade back is chained from the end of the first fade so the steps run in
                // order.
                activity_camera_blackCover.animate().alpha(0).setStartDelay(200).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        activity_camera_blackCover.setVisibility(View.GONE);
                        activity_camera_takephoto_btn.setClickable(true);
                    }
                }).start();
            }
        }).start();
    }

    /**
     * A tap while the list is in edit mode only leaves edit mode. Otherwise, when the device is
     * charging, it starts a patrol along the tapped path; when not charging it shows a tip.
     * Nothing happens while the status is unknown.
     */
    @Override
    public void onItemClick(View v, int position) {

        //退出编辑状态
        if (wayPointListAdapter.isEdit()) {
            wayPointListAdapter.setEdit(false);
            wayPointListAdapter.updateUI();
        } else {

            if(systemStatus != null && systemStatus.getBody() != null){
                if(systemStatus.getBody().getBattary().getCharging() == 1){
                    RollerEyeApi.Command command = RollerEyeApi.Command.NAV_PATROL;
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("path", wayPoint_data.get(position).getName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (p2PClient != null) {
                        p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(jsonObject)));
                    }
                }else{
                    myCustomerDialog(getString(R.string.waypoint_patrol_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }, null, null).show();
                }
            }
            //不退出编辑状态,调用巡航指令
        }
    }

    /**
     * Long press toggles edit mode, but only when the list holds at least two entries, so the lone
     * head entry cannot enter it.
     */
    @Override
    public void OnLongClick(View v, int position) {
        Log.i(TAG, "OnLongClick");
        if (wayPoint_data.size() < 2) {
            return;
        }
        wayPointListAdapter.setEdit(wayPointListAdapter.isEdit() ? false : true);
        wayPointListAdapter.updateUI();
    }

    /**
     * Adding a new path requires the device to be charging. The user names the path, and the name
     * is sent with the start command followed by the leave-charger command.
     */
    @Override
    public void onItemAdd(View v, int position) {

        if(systemStatus != null){

            // Only systemStatus is checked for null here, not its body.
            if(systemStatus.getBody().getBattary().getCharging() == 1){
                final EditText et = new EditText(this);
                et.setText("");
                et.setBackground(null);
                et.setHint(R.string.waypoint_save_title);
                et.setPadding(DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 10));
                final CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setTitle(getString(R.string.Note));
                builder.setContentView(et);
                builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input = et.getText().toString();
                        // Blank or whitespace-only input sends nothing and leaves the dialog open.
                        if (input.trim().equals("")) {
                            //不能让dialog消失
                        } else {
                            startNav(input);

                            goOutCharge();
                            dialog.dismiss();
                        }

                    }
                });

                builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // The dialog is kept in editDialog so onDestroy can dismiss it; the text field
                // takes focus once the dialog is shown.
                editDialog = builder.create();
                editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        et.requestFocus();
                    }
                });
                editDialog.show();
            }else{
                myCustomerDialog(getString(R.string.waypoint_out_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }, null, null).show();
            }
        }
    }

    /**
     * After confirmation, sends a delete command with the path name wrapped in a JSON array,
     * removes the entry from the list and ends downloads whose file name matches. Nothing is
     * deleted unless the client is connected.
     */
    @Override
    public void onItemDelete(View v, int position) {

        //删除这条路线
        myCustomerDialog(getString(R.string.waypoint_delete_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                RollerEyeApi.Command command = RollerEyeApi.Command.NAV_DELETE;
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(wayPoint_data.get(position).getName());
                    jsonObject.put("name", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (p2PClient != null && p2PClient.isConnected()) {
                    p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(jsonObject)));

                    wayPointListAdapter.removeData(position);



                    //不做选择,只判断名字
                    if (p2PdownloadList.size() > 0) {
                        for (int i2 = 0; i2 < p2PdownloadList.size(); i2++) {

                            if (p2PdownloadList.get(i2).getP2PdownloadBean().getFileName().equals(wayPoint_data.get(position).getName())) {
                                p2PdownloadList.get(i2).downloadEnd();
                            }
                        }
                    }
                }
                dialogInterface.dismiss();
            }
        }, getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();

    }

    /**
     * Starts navigation under the given path name; a null name is sent as an empty string.
     */
    private void startNav(String name) {
        RollerEyeApi.Command command = RollerEyeApi.Command.NAV_START;
        if (p2PClient != null) {
            JSONObject object = new JSONObject();
            try {
                if (name != null) {
                    object.put("pathName", name);
                } else {
                    object.put("pathName", "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(object)));
        }
    }

    /**
     * Cancels the current navigation; used by the cancel confirmation and the choice dialog.
     */
    private void cancelNav() {
        RollerEyeApi.Command command = RollerEyeApi.Command.NAV_CANCEL;
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }
    }

    /**
     * Saves the current route. Refused with a notice while a patrol runs. Otherwise, if the
     * position is close enough and in front, the command is sent directly; if not, the user must
     * confirm first.
     */
    private void saveWayPoint() {

        if (systemStatus != null && systemStatus.getBody() != null) {
            if (systemStatus.getBody().getNavigate().getPatrol() == 1) {
                //巡航时不能保留地图,弹框提示
                myCustomerDialog(getString(R.string.waypoint_save_map_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }, null, null).show();

                return;
            }
        }

        float[] currentLocation = activity_camera_waypoint_view.getCurrentLocation();

        // Distance of the current map position from the origin. Example: (1.0, 1.2) gives about
        // 1.56, within 1.8 and with y ≥ 0, so it saves directly; (1.5, 1.2) gives about 1.92 and
        // needs confirmation.
        double currentLocationDistance = Math.sqrt(Math.pow(currentLocation[0], 2) + Math.pow(currentLocation[1], 2));
        if (currentLocationDistance <= 1.8 && currentLocation[1] >= 0) {
            RollerEyeApi.Command command = RollerEyeApi.Command.NAV_SAVE;
            if (p2PClient != null) {
                p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
            }
        } else {
            myCustomerDialog(getString(R.string.waypoint_save_force_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    RollerEyeApi.Command command = RollerEyeApi.Command.NAV_SAVE;
                    if (p2PClient != null) {
                        p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
                    }
                }
            }, getString(R.string.No), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        }
    }

    /**
     * Switches to the navigation layout: the stop button replaces the waypoint button, the map
     * opens and the 500 ms pose query starts.
     */
    private void openSlamView() {

        activity_camera_waypoint_btn.setVisibility(View.GONE);
        activity_camera_waypoint_stop_btn.setVisibility(View.VISIBLE);
        activity_camera_waypoint_view_layout.setVisibility(View.VISIBLE);
        openWayPointView();

        //留给drawline去做
        initWayPointDrwaLine();

    }

    /**
     * Leaves the navigation layout. The pose query is always cancelled, but the layout is restored
     * and the map cleared only when the navigation layout is showing.
     */
    private void closeSlamView() {

        if (myWayPointDispose != null) {
            myWayPointDispose.dispose();
        }

        if (activity_camera_waypoint_view_layout.getVisibility() == View.VISIBLE) {
            activity_camera_waypoint_stop_btn.setVisibility(View.GONE);
            activity_camera_favorite_btn.setVisibility(View.GONE);
            activity_camera_waypoint_btn.setVisibility(View.VISIBLE);
            if (activity_camera_waypoint_view.getVisibility() == View.VISIBLE) {
                activity_camera_waypoint_view.setVisibility(View.GONE);
            }
            activity_camera_waypoint_view_layout.setVisibility(View.GONE);
            // Leaves the close control showing and the open control hidden, the same state
            // openWayPointView sets.
            activity_camera_waypoint_view_close.setVisibility(View.VISIBLE);
            activity_camera_waypoint_view_open.setVisibility(View.GONE);
            activity_camera_waypoint_view.clear();
        }
    }

    /**
     * Asks the device to add a waypoint at its current spot; the reply with id 5010 shows the
     * marker and counter.
     */
    private void setWayPoint() {
        RollerEyeApi.Command command = RollerEyeApi.Command.NAV_WAYPOINT;

        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }
    }

    /**
     * Builds a two-option choice, cancel navigation or save route, with cancel preselected, and
     * opens it through dialogChoice.
     */
    private void selectShow() {

        List<Map<String, String>> data = new ArrayList<>();
        String str = getString(R.string.waypoint_cancel);
        Map<String, String> map = new HashMap<>();
        map.put("value", getString(R.string.waypoint_cancel));
        data.add(map);

        Map<String, String> map2 = new HashMap<>();
        map2.put("value", getString(R.string.waypoint_save_route));
        data.add(map2);

        dialogChoice(data, str);

    }

    /**
     * Single-choice list dialog. The adapter's selection set holds the chosen label text, and OK
     * saves the route if it holds the save label, otherwise cancels navigation.
     */
    private void dialogChoice(final List<Map<String, String>> datalist, String str) {

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.scratch_dialog_choise_title_2));

        View view = View.inflate(this, R.layout.dialog_listview, null);
        ListView list = view.findViewById(R.id.dialog_listview_list);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // Lists with more than three options are capped at half the screen height; shorter lists
        // keep the layout's height.
        if (datalist.size() > 3) {
            params.height = (int) (DensityUtil.getTruelyHeightPx(this) * 0.5);
        }
        final ListChoiseAdapter adapter = new ListChoiseAdapter(this, datalist);
        // The preselected label must match an item's "value" text exactly, since selection is
        // tracked by label, not position.
        adapter.getmSeleted().add(str);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clearing before adding keeps a single selection.
                adapter.getmSeleted().clear();
                String newValue = datalist.get(position).get("value");
                adapter.getmSeleted().add(newValue);
                adapter.notifyDataSetChanged();
            }
        });

        builder.setContentView(view);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Matching by label text means the decision depends on the selected string
                // equalling the save-route resource exactly.
                if (adapter.getmSeleted().contains(getString(R.string.waypoint_save_route))) {

                    saveWayPoint();
                } else {
                    //取消导航
                    cancelNav();
                }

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

}
