/*
 * Shows a robot's live camera stream and turns on-screen input into motion and navigation commands
 * sent through the inherited p2PClient. onResume starts periodic Rx timers, the ffmpeg decoder,
 * the audio playback thread and the device stream requests, and onPause disposes and releases them
 * again. Video frames arrive through EventBus on the posting thread and are decoded under
 * decodeLock into shared plane buffers. A main-thread Handler copies and renders them, and while
 * following is on it also feeds them to a TFLite person detector. Joystick listeners only write
 * shared speed fields, which a 250 ms timer sends, and device replies are JSON dispatched by id in
 * Event(IoMessage).
 */
package com.evrino.rollereye.UI.Activity.Monitor;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.listener.OnHighlightDrewListener;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.app.hubert.guide.model.HighlightOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.evrino.ffmpeg.AudioDecoder;
import com.evrino.ffmpeg.GLFrameSurfaceView;
import com.evrino.ffmpeg.MyAudioRecord;
import com.evrino.ffmpeg.ffmpeg;
import com.evrino.libyuv.YuvUtil;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.AudioFrameMessage;
import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.PadStyle;
import com.evrino.rollereye.Bean.ParamBean;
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
import com.evrino.rollereye.tensorflow.customview.OverlayView;
import com.evrino.rollereye.tensorflow.env.BorderedText;
import com.evrino.rollereye.tensorflow.env.ImageUtils;
import com.evrino.rollereye.tensorflow.tflite.Classifier;
import com.evrino.rollereye.tensorflow.tflite.TFLiteObjectDetectionAPIModel;
import com.evrino.rollereye.tensorflow.tracking.MultiBoxTracker;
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

public class Camera2Activity extends BaseStateActivity implements View.OnClickListener, WayPointListAdapter.onItemCallback, SensorEventListener {
    private String TAG = "Camera2Activity";
    private RelativeLayout joystick_container;
    private Button activity_camera_takephoto_btn, activity_camera_record_btn, activity_camera_mic_btn, activity_camera_follow_btn, activity_camera_detect_btn, activity_camera_waypoint_btn, activity_camera_out_btn, activity_camera_go_home_btn, activity_camera_speaker_btn;
    private ImageButton activity_camera_setting_btn, activity_camera_bac_btn, activity_camera_waypoint_view_close, activity_camera_waypoint_view_open;
    private Button activity_camera_scanview_cancel;
    private RelativeLayout activity_camera_scan_layout, activity_camera_waypoint_layout, activity_camera_waypoint_view_layout;
    private ScanView activity_camera_scanview;
    private Button activity_camera_waypoint_stop_btn, activity_camera_favorite_btn;
    private LinearLayout activity_camera_rec_ly;
    private ImageView activity_camera_rec_img;
    private RecyclerView activity_camera_waypoint_rv;
    private WayPointListAdapter wayPointListAdapter;

    /**
     * Decoder capacity passed to DecoderInit, and the sizes of the plane buffers below. 2048 ×
     * 1150 gives 2,355,200 bytes for y, and a quarter of that, 588,800 bytes, for u and for v.
     * This is the 4:2:0 proportion that cropYUV and the RGB conversion also assume.
     */
    private int w = 2048;
    private int h = 1150;
    /**
     * Shared output buffers that player.Decode writes on the video event thread and the
     * main-thread handler reads. Both sides touch them only while holding decodeLock, and the same
     * arrays are reused for every frame rather than reallocated.
     */
    private byte[] y = new byte[w * h];
    private byte[] u = new byte[w * h / 4];
    private byte[] v = new byte[w * h / 4];
    /**
     * One-element arrays used as out-parameters: Decode stores in index 0 how many bytes of each
     * buffer belong to the current frame, and the render step copies only that prefix.
     */
    private int[] y_len = new int[1];
    private int[] u_len = new int[1];
    private int[] v_len = new int[1];
    /**
     * Set by ScaleViewPort whenever the decoder reports a new size. They stay 0 until then, and
     * checkVideoAutoAdjust never offers a lower resolution while either is 0.
     */
    private int frame_width = 0;
    private int frame_height = 0;
    private GLFrameSurfaceView surfaceView;
    private RelativeLayout activity_camera_bitRate_ry, activity_camera_scaleview_ry;
    private ScaleView activity_camera_scaleview_scaleview;
    private TextView activity_camera_waypoint_tips, activity_camera_waypoint_view_text, activity_camera_bac_home_tips, activity_camera_tv_bitRate;
    private ParamBean.BodyBean.SystemBean systemBean;
    private ParamBean.BodyBean.MotionBean motionBean;

    /**
     * Counts frames decoded since the last watchdog tick; Event(VideoFrameMessage) increments it.
     * begin2CheckFrame is set by the first decoded frame, and only after that does each tick of
     * checkVideoAutoAdjust read and reset the count.
     */
    private long receiveFrameCount = 0;
    private boolean begin2CheckFrame = false;
    /**
     * Expected frame rate for the watchdog, re-derived from the spacing of frames counted as
     * I-frames; it only ever holds 30 or 25.
     */
    private int defaultFrames = 30;

    private Queue<VideoFrameMessage> videoData_Queue = new LinkedList<>();
    /**
     * Filled on the main thread by Event(AudioFrameMessage) and drained by AudioThread, so a
     * concurrent queue carries the hand-off between the two threads.
     */
    private Queue<AudioFrameMessage> audioData_Queue = new ConcurrentLinkedQueue<>();
    /**
     * Loop condition of the playback threads. It is volatile so the write in releaseVoice is seen
     * by AudioThread without locking. initVoice clears it before starting a new thread.
     */
    private volatile boolean isExit = false;
    /**
     * Buffering thresholds used by the playback loops. A loop starts consuming once its queue
     * reaches the start level, and goes back to buffering when the queue falls below MIN, that is
     * when it is empty.
     */
    private int NORMAL = 2;
    private int MIN = 1;
    public boolean audioNeedBuffer = true;
    private boolean videoNeedBuffer = true;
    /**
     * Timestamps of the last consumed frames; they are written by the playback loops and the video
     * event and appear only in log lines.
     */
    private long videoTimeStamp;
    private long audioTimeStamp;

    /**
     * Created in initPlayer on every onResume, then released and set to null in releasePlayer on
     * onPause. Frames can still arrive on the posting thread after that, so every call into it
     * happens under decodeLock after a null check.
     */
    private ffmpeg player;
    /**
     * Guards player and the y/u/v buffers between the thread that posts video events and the main
     * thread, and lets releasePlayer wait for a Decode already in progress.
     */
    private final Object decodeLock = new Object();
    private MyAudioRecord myAudioRecord;
    private AudioDecoder audioDecoder;
    private FileOutputStream outputStream;

    /**
     * Recreated by initVoice on each resume and joined by releaseVoice before the audio objects it
     * uses are released.
     */
    private Thread audioFramePlay;
    private Thread videoFramePlay;

    /**
     * Main-thread handler built in initView: what 1 applies a new frame size, 2 renders the latest
     * decoded frame, and 3 hides the waypoint tip.
     */
    private Handler myHandler;
    private WayPointView activity_camera_waypoint_view;
    /**
     * Handles for the periodic Rx timers; each start method stores its subscription here so the
     * lifecycle methods can stop it.
     */
    private Disposable myControlCommandDispose, myCheckeStatusDisposable, myWayPointDispose, checkDownloadDisposable;
    private CustomDialog checkDefaultWiFiDirectDialog;

    private DefaultController mDefaultController;
    /**
     * Backing list of the waypoint adapter. Index 0 holds an unnamed placeholder bean and the rest
     * hold path names from the device; any change here needs wayPointListAdapter.updateUI before
     * it shows.
     */
    private List<WayPointBean> wayPoint_data = new ArrayList<>();
    /**
     * Downloads started from a path-list reply; checkDownloadProgress prunes finished entries and
     * onDestroy ends the remaining ones.
     */
    private List<P2PDownload> p2PdownloadList = new ArrayList<>();
    /**
     * Number of status replies handled since the last video frame. Each frame resets it to 0, and
     * the status branch uses it to repeat the stream start request while no frames arrive.
     */
    private int countCameraStatus = 0;
    private double v_speed_1 = 0.0, v_speed_2 = 0.0, w_speed = 0.0;//手动控制小车运动时，设置给小车的速度值
    /**
     * stop_counter starts at 1, so idle ticks before any motion send nothing; motion resets it to
     * 0, so exactly one zero-speed command follows each release. nav_status starts equal to
     * nav_stop (−1) and switches to nav_estimate (0) when a status reply reports estimate 1, which
     * also changes how the joysticks scale speed.
     */
    private int stop_counter = 1, nav_status = -1, nav_stop = -1, nav_estimate = 0;
    /**
     * Fingers on the waypoint map: 0 none, 1 dragging, 2 or more pinching. A second finger adds
     * one, and any finger lifting resets it to 0.
     */
    private int touchMode = 0;
    /**
     * touchX/touchY hold the last drag anchor and oldDist the last pinch distance, all in view
     * pixels.
     */
    private float touchX, touchY, pre_x, oldDist;
    private boolean press_flag;
    private double nLenStart = 0;
    private boolean doubleTouch = false;
    private boolean singleTouch = true;
    private CustomDialog editDialog;
    private Disposable myTrackDispose, bitRateDisposable, checkVideoDispose, leftControlDisposable, rightControlDisposable;
    private Sensor sensor;
    private SensorManager sensorManager;
    /**
     * Index of the previous frame counted as an I-frame. It is 0 until one has been seen, so the
     * first such frame sets it without changing defaultFrames.
     */
    long index_iframe = 0;
    long index_bframe = 0;
    /**
     * Set from the speaker button on the main thread and read by AudioThread; volatile for that
     * cross-thread read.
     */
    private volatile boolean isPlaying = false;
    /**
     * Kilobytes of decoded frames since the last one-second tick. The tick displays the value and
     * resets it, so the label reads in KB per second.
     */
    private float myBitRate = 0;
    /**
     * Display size in pixels, refreshed by ScaleViewPort; the frame is scaled to fit mScreenWidth.
     */
    private int mScreenWidth, mScreenHeight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_camera2);
    }

    /**
     * initView must run before initEvent, because the listeners are attached to the views initView
     * looks up.
     */
    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    /**
     * Looks up the views, builds the main-thread handler and the joystick controller, binds the
     * waypoint list and starts the blinking warning texts. trackingOverlay must be found here,
     * since ScaleViewPort and the detector callbacks use it.
     */
    @Override
    protected void initView() {
        super.initView();
        surfaceView = findViewById(R.id.surface_view);
        loadingDialog = new LoadingDialog(this, true);

        // The handler is created on the main thread, so messages posted from the video event
        // thread and the delayed tip message are handled on the UI thread.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // The decoder reported a new frame size in arg1 × arg2. Besides resizing the
                    // views, this stores the frame size in screenWidth/screenHeight, which cropYUV
                    // and the detector set-up use.
                    case 1:
                        //重新设置窗口
                        //设置surfaceView的分辨率
                        ScaleViewPort(msg.arg1, msg.arg2);
                        screenHeight = msg.arg2;
                        screenWidth = msg.arg1;
                        break;
                    // The first rendered frame closes the loading dialog that startCamera opened.
                    case 2:
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        byte[] yData, uData, vData;
                        // The copies are taken under the lock so the event thread cannot decode
                        // the next frame into the same buffers halfway through. If two frames were
                        // decoded before this message ran, the newer content is shown twice and
                        // the older one is never shown.
                        synchronized (decodeLock) {
                            yData = Arrays.copyOf(y, y_len[0]);
                            uData = Arrays.copyOf(u, u_len[0]);
                            vData = Arrays.copyOf(v, v_len[0]);
                        }
                        // Rendering and detection both get the private copies, so the detector
                        // thread can keep reading them after the shared buffers are overwritten.
                        surfaceView.update(yData, uData, vData);
                        surfaceView.setRenderShowPic(true);
                        // tensorflowTracking_crop returns at once while an earlier frame is still
                        // being converted, so for most frames following costs only the copy.
                        if (isTracking) {
                            tensorflowTracking_crop(yData, uData, vData);
                        }
                        break;
                    // Posted with a one-second delay after a favourite waypoint is stored.
                    case 3:
                        activity_camera_waypoint_tips.setVisibility(View.GONE);
                        break;
                }
            }
        };

        joystick_container = findViewById(R.id.joystick_container);
        // The joystick pads stay hidden here; the status branch of Event(IoMessage) makes
        // joystick_container visible when the robot is off the charger.
        mDefaultController = new DefaultController(this, joystick_container, PadStyle.PUSHED);
        mDefaultController.createViews();
        mDefaultController.showViews(false);

        activity_camera_takephoto_btn = findViewById(R.id.activity_camera_takephoto_btn);
        activity_camera_setting_btn = findViewById(R.id.activity_camera_setting_btn);
        activity_camera_record_btn = findViewById(R.id.activity_camera_record_btn);
        activity_camera_mic_btn = findViewById(R.id.activity_camera_mic_btn);
        activity_camera_bac_btn = findViewById(R.id.activity_camera_bac_btn);
        activity_camera_follow_btn = findViewById(R.id.activity_camera_follow_btn);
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
        activity_camera_scanview_cancel = findViewById(R.id.activity_camera_scanview_cancel);
        activity_camera_scanview = findViewById(R.id.activity_camera_scanview);
        activity_camera_waypoint_view_close = findViewById(R.id.activity_camera_waypoint_view_close);
        activity_camera_waypoint_view_open = findViewById(R.id.activity_camera_waypoint_view_open);
        activity_camera_waypoint_rv = findViewById(R.id.activity_camera_waypoint_rv);
        wayPointListAdapter = new WayPointListAdapter(this, wayPoint_data, this);
        activity_camera_waypoint_rv.setItemAnimator(new DefaultItemAnimator());
        // Horizontal list, so the placeholder at index 0 is the leftmost item.
        activity_camera_waypoint_rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        activity_camera_waypoint_rv.setAdapter(wayPointListAdapter);

        activity_camera_waypoint_view_layout = findViewById(R.id.activity_camera_waypoint_view_layout);
        activity_camera_waypoint_view = findViewById(R.id.activity_camera_waypoint_view);
        // setZOrderMediaOverlay places this view's surface above other media surfaces in the
        // window, here the video surface.
        activity_camera_waypoint_view.setZOrderMediaOverlay(true);
        activity_camera_waypoint_view_text = findViewById(R.id.activity_camera_waypoint_view_text);
        // The first three characters of the text are replaced by the warning icon, sized to 80% of
        // the line height. setSpan throws if the text is shorter than three characters.
        SpannableString spannableString = new SpannableString(activity_camera_waypoint_view_text.getText().toString());
        Drawable drawable = getDrawable(R.drawable.ic_img_warnning);
        drawable.setBounds(0, 0, (int) (activity_camera_waypoint_view_text.getLineHeight() * 0.8), (int) (activity_camera_waypoint_view_text.getLineHeight() * 0.8));
        ImageSpan imgSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        spannableString.setSpan(imgSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        activity_camera_waypoint_view_text.setText(spannableString);
        // Each warning text gets its own animator inflated from the same resource, since an
        // ObjectAnimator drives a single target.
        ObjectAnimator textAnima = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.text_alpha);
        textAnima.setTarget(activity_camera_waypoint_view_text);
        textAnima.start();

        activity_camera_bac_home_tips = findViewById(R.id.activity_camera_bac_home_tips);
        SpannableString spannableString2 = new SpannableString(activity_camera_bac_home_tips.getText().toString());
        // The same ImageSpan and drawable are placed in the second text, so both texts draw the
        // icon at the bounds set above.
        spannableString2.setSpan(imgSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        activity_camera_bac_home_tips.setText(spannableString2);
        ObjectAnimator textAnima2 = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.text_alpha);
        textAnima2.setTarget(activity_camera_bac_home_tips);
        textAnima2.start();

        activity_camera_rec_ly = findViewById(R.id.activity_camera_rec_ly);
        activity_camera_rec_img = findViewById(R.id.activity_camera_rec_img);
        activity_camera_tv_bitRate = findViewById(R.id.activity_camera_tv_bitRate);
        activity_camera_bitRate_ry = findViewById(R.id.activity_camera_bitRate_ry);
        activity_camera_scaleview_ry = findViewById(R.id.activity_camera_scaleview_ry);
        activity_camera_scaleview_scaleview = findViewById(R.id.activity_camera_scaleview_scaleview);
        activity_camera_waypoint_tips = findViewById(R.id.activity_camera_waypoint_tips);
        trackingOverlay = findViewById(R.id.tracking_overlay);
    }

    /**
     * Wires button clicks to onClick, the two joystick pads to the shared speed fields, and the
     * map view to pan and pinch handling.
     */
    @Override
    protected void initEvent() {
        super.initEvent();

        activity_camera_setting_btn.setOnClickListener(this);
        activity_camera_takephoto_btn.setOnClickListener(this);
        activity_camera_record_btn.setOnClickListener(this);
        activity_camera_mic_btn.setOnClickListener(this);
        activity_camera_bac_btn.setOnClickListener(this);
        activity_camera_follow_btn.setOnClickListener(this);
        activity_camera_detect_btn.setOnClickListener(this);
        activity_camera_waypoint_btn.setOnClickListener(this);
        activity_camera_out_btn.setOnClickListener(this);
        activity_camera_go_home_btn.setOnClickListener(this);
        activity_camera_speaker_btn.setOnClickListener(this);
        activity_camera_scanview_cancel.setOnClickListener(this);
        activity_camera_waypoint_stop_btn.setOnClickListener(this);
        activity_camera_favorite_btn.setOnClickListener(this);
        activity_camera_waypoint_view_close.setOnClickListener(this);
        activity_camera_waypoint_view_open.setOnClickListener(this);

        mDefaultController.setLeftTouchViewListener(new JoystickTouchViewListener() {
            // Time of the last press on the left pad, used for the speed ramp and the short-tap
            // check.
            private long leftLastTime = 0;

            @Override
            public void onTouch(float horizontalPercent, float verticalPercent) {
                // Speed ramp: the ratio grows linearly from 0 to 1 over the 2000 ms after the
                // press, then stays at 1.
                int diff = 2000;
                long dTime = System.currentTimeMillis() - leftLastTime;
                float speedRatio = dTime / (float) diff;
                if (speedRatio >= 1.0f) {
                    speedRatio = 1.0f;
                }
                // While nav_status equals nav_estimate, the pad output is ramped and capped at
                // 0.5. For example, full deflection 1000 ms after the press gives 1.0 × 0.5 × 0.5
                // = 0.25, and 2500 ms after it gives 0.5.
                if (nav_status == nav_estimate) {
                    v_speed_1 = horizontalPercent * 0.5f * speedRatio;
                    v_speed_2 = verticalPercent * 0.5f * speedRatio;
                } else {
                    // Otherwise the stored Left_Sensitivity is applied as tenths, with no ramp: a
                    // setting of "5" at full deflection gives 0.5. Float.parseFloat throws if the
                    // stored value is missing or not a number.
                    v_speed_1 = horizontalPercent * Float.parseFloat(SharedPreferenceData.getControlConfig(Camera2Activity.this).get("Left_Sensitivity")) / 10;
                    v_speed_2 = verticalPercent * Float.parseFloat(SharedPreferenceData.getControlConfig(Camera2Activity.this).get("Left_Sensitivity")) / 10;
                }
                Log.i(TAG, "Left horizontalPercent:" + v_speed_1 + " Left verticalPercent:" + v_speed_2);
            }

            @Override
            public void onActionDown() {
                // A press cancels the delayed stop left by an earlier short tap, so that timer
                // cannot zero the new motion.
                if (leftControlDisposable != null) {
                    leftControlDisposable.dispose();
                }
                leftLastTime = System.currentTimeMillis();
                Log.i(TAG, "onActionDown:" + leftLastTime);
            }

            @Override
            public void onActionUp() {
                long dTime = System.currentTimeMillis();
                Log.i(TAG, "onActionUp:" + dTime);
                // A tap shorter than 250 ms keeps its speed for another 250 ms, so the 250 ms
                // control timer sends it at least once; longer presses stop at once.
                // Observable.timer emits on the computation scheduler, so the clear runs off the
                // main thread.
                if (dTime - leftLastTime < 250) {
                    Log.i(TAG, "onActionUp: delay");
                    Observable.timer(250, TimeUnit.MILLISECONDS).subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            leftControlDisposable = d;
                        }

                        @Override
                        public void onNext(Long aLong) {
                            Log.i(TAG, "onActionUp: clear");
                            v_speed_1 = 0.0;
                            v_speed_2 = 0.0;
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
                    v_speed_1 = 0.0;
                    v_speed_2 = 0.0;
                }
            }


            @Override
            public void onReset() {

            }
        });

        // Mirrors the left pad for rotation and writes only w_speed.
        mDefaultController.setRightTouchViewListener(new JoystickTouchViewListener() {
            private long rightLasTime;

            @Override
            public void onTouch(float horizontalPercent, float verticalPercent) {
                long dTime = System.currentTimeMillis() - rightLasTime;
                float speedRatio = dTime / 2000f;
                if (speedRatio >= 1.0f) {
                    speedRatio = 1.0f;
                }
                if (nav_status == nav_estimate) {
                    // The horizontal axis is negated, so pushing right gives a negative w_speed,
                    // and the ramped cap is 0.3. For example, full right deflection after 1000 ms
                    // gives −0.15.
                    w_speed = horizontalPercent * -1 * 0.3f * speedRatio;
                } else {
                    // Outside estimation the stored Right_Sensitivity is applied as tenths, as on
                    // the left pad.
                    w_speed = horizontalPercent * -1 * Float.parseFloat(SharedPreferenceData.getControlConfig(Camera2Activity.this).get("Right_Sensitivity")) / 10;
                }
            }

            @Override
            public void onActionDown() {
                if (rightControlDisposable != null) {
                    rightControlDisposable.dispose();
                }
                rightLasTime = System.currentTimeMillis();
            }

            @Override
            public void onActionUp() {
                long dTime = System.currentTimeMillis();
                // Same short-tap rule as the left pad: if the pad was held under 250 ms, the
                // rotation stays for 250 ms more.
                if (dTime - rightLasTime < 250) {
                    Observable.timer(250, TimeUnit.MILLISECONDS).subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            rightControlDisposable = d;
                        }

                        @Override
                        public void onNext(Long aLong) {
                            w_speed = 0.0;
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                } else {
                    w_speed = 0.0;
                }
            }

            @Override
            public void onReset() {

            }
        });

        // Pan and pinch on the map view. Coordinates are in view pixels and are converted to
        // relative amounts before they are passed to the view.
        activity_camera_waypoint_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK strips the pointer index, so secondary-finger actions match the
                // POINTER_ cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchX = event.getX();
                        touchY = event.getY();
                        touchMode = 1;
                        break;
                    //手指离开屏幕
                    case MotionEvent.ACTION_UP:
                    // Lifting any finger ends the gesture; a remaining finger does not resume
                    // dragging until a new ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                    //又有手指按下屏幕
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // The distance at the moment the second finger lands is the baseline for
                        // the first pinch step.
                        oldDist = spacing(event);
                        touchMode += 1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Zoom steps only when the spread has changed by more than 1 px, and the
                        // baseline moves after each step, so factors compound. For example, 200 px
                        // to 210 px calls scalef(1.05), and a further 210 px to 220 px calls about
                        // 1.048.
                        if (touchMode >= 2) {
                            float newDist = spacing(event);
                            if (newDist > oldDist + 1) {
                                zoom(newDist / oldDist);
                                oldDist = newDist;
                            }
                            if (newDist < oldDist - 1) {
                                zoom(newDist / oldDist);
                                oldDist = newDist;
                            }

                        } else {
                            if (touchMode == 1) {
                                Log.i("MotionEvent", "ACTION_MOVE");
                                float diffX = event.getX() - touchX;
                                float diffY = event.getY() - touchY;
                                // Only the dominant axis moves per event, and only that axis's
                                // anchor is updated, so the other axis's offset keeps accumulating
                                // until it dominates.
                                if (Math.abs(diffX) > Math.abs(diffY)) {
                                    // Normalised by half the view width: dragging half the width
                                    // gives 1.0, for example 540 px on a 1080 px view.
                                    float temp = diffX / (activity_camera_waypoint_view.getWidth() / 2.0f);
                                    activity_camera_waypoint_view.translatefX(temp);
                                    Log.i("MotionEvent", "左右移：" + temp);
                                    touchX = event.getX();
                                } else {
                                    float temp = diffY / (activity_camera_waypoint_view.getHeight() / 2.0f);
                                    // Negated so that an upward drag, which has a negative diffY,
                                    // passes a positive value.
                                    activity_camera_waypoint_view.translatefY(-temp);
                                    Log.i("MotionEvent", "上下移:" + temp);
                                    touchY = event.getY();
                                }

                            }
                        }
                        break;

                }
                // Returning true consumes ACTION_DOWN; without it the view would not receive the
                // following move and pointer events.
                return true;
            }
        });

    }

    //放大缩小
    private void zoom(float scale) {
        // Passes a relative factor: values above 1 enlarge and values below 1 shrink, taken from
        // the ratio of finger spreads.
        Log.i("MotionEvent", "放大缩小：" + scale);
        activity_camera_waypoint_view.scalef(scale);
    }

    /**
     * Straight-line distance between the first two pointers. It is only called once a second
     * pointer is down, because getX(1) needs that pointer.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Runs once per creation, unlike onResume: the guide, the placeholder waypoint, the permission
     * request, the bit-rate and download timers and the sensor lookup all last until onDestroy.
     */
    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);
        initFirstGuide();
        initWayPoint();
        initAudioPermission();
        initBitRate();
        checkDownloadProgress();
        initSernsor();
    }

    /**
     * getDefaultSensor returns null on devices without an accelerometer; registerSensor and
     * unRegisterSensor check for that.
     */
    private void initSernsor() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    private void testVoipFile() {
        try {
            outputStream = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/abcd.aac"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void testH264File() {
        try {
            outputStream = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/abcd.h264"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the unnamed placeholder at index 0. The path-list handler removes only beans with a
     * name, so this one stays first across refreshes.
     */
    private void initWayPoint() {
        WayPointBean wayPointBean = new WayPointBean();
        wayPoint_data.add(0, wayPointBean);
        wayPointListAdapter.updateUI();
    }

    /**
     * Every 250 ms, on the main thread, sends the current speeds as a text command "V <v1> <v2>
     * <w>". A new subscription is made on each resume and disposed in onPause.
     */
    private void initControlCommand() {
        Observable.interval(250, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                myControlCommandDispose = d;
            }

            @Override
            public void onNext(Long along) {
                if (p2PClient != null) {
                    // While all three speeds are zero, stop_counter counts idle ticks, and only
                    // the tick that brings it to 1 sends. Trace: motion sets it to 0; the first
                    // idle tick makes it 1 and sends "V 0.0 0.0 0.0"; later ticks make it 2, 3…
                    // and send nothing.
                    if (v_speed_1 == 0.0 && v_speed_2 == 0.0 && w_speed == 0.0) {
                        stop_counter++;
                        if (stop_counter == 1) {
                            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V " + v_speed_1 + " " + v_speed_2 + " " + w_speed, false));
                        }
                    } else {
                        // The first speed component is zeroed before sending when the device's
                        // motion parameters report track 1, or, before those arrive, when the
                        // track value stored for this device serial is 1. The field itself is
                        // cleared, not just the value sent.
                        if (motionBean != null && motionBean.getTrack() == 1) {
                            v_speed_1 = 0;
                        } else {
                            if (p2PClient != null) {
                                int countint = SharedPreferenceData.getTrackParam(Camera2Activity.this, p2PClient.getSn());
                                if (countint == 1) {
                                    v_speed_1 = 0;
                                }
                            }
                        }
                        Log.i(TAG, "send speed:" + v_speed_1 + "," + v_speed_2 + "," + w_speed);
                        p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V " + v_speed_1 + " " + v_speed_2 + " " + w_speed, false));
                        // Marks motion, so the next idle tick sends one stop command.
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
     * While the map view is open, asks the device for its pose every 500 ms; replies with id 5001
     * move the robot on the map. openSlamView starts it, and closeSlamView or onDestroy disposes
     * it.
     */
    private void initWayPointDrwaLine() {
        Observable.interval(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                myWayPointDispose = d;
            }

            @Override
            public void onNext(Long aLong) {
                RollerEyeApi.Command navQuerPose = RollerEyeApi.Command.NAV_QUERY_POSE;
                if (p2PClient != null) {
                    p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, navQuerPose.to_JSONstring(null)));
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
     * 初始化测试化路径数据
     */
    private void testWayPointData() {
        String[] name = {"Kitchen - Living room", "Bathroom - Kitchen",
                "Grocery room - Bathroom", "Swimming pool - Forecourt",
                "Backyard - Forecourt", "Forecourt - Kitchen"};
        for (int i = 0; i < name.length; i++) {
            WayPointBean M = new WayPointBean();
            M.setCreateTime("");
            M.setId(i);
            M.setName(name[i]);
            wayPoint_data.add(M);
        }
        WayPointBean wayPointBean = new WayPointBean();
        wayPoint_data.add(0, wayPointBean);
        wayPointListAdapter.updateUI();
    }


    /**
     * 初始化第一次进入时的新手引导
     */
    private void initFirstGuide() {
        // Highlight options shared by every guide page: a white ring drawn 10 px outside the
        // highlighted circle.
        HighlightOptions options = new HighlightOptions.Builder()
                .setOnHighlightDrewListener(new OnHighlightDrewListener() {
                    @Override
                    public void onHighlightDrew(Canvas canvas, RectF rectF) {
                        final Paint paint = new Paint();
                        paint.setColor(Color.WHITE);
                        paint.setAntiAlias(true);

                        paint.setStyle(Paint.Style.STROKE);
                        // The stroke is 3 dp converted to pixels, so the ring looks the same at
                        // any screen density.
                        paint.setStrokeWidth(DensityUtil.dip2px(Camera2Activity.this, 3));
                        canvas.drawCircle(rectF.centerX(), rectF.centerY(), (float) (rectF
                                .width() / 2) + 10, paint);
                    }
                }).build();

        // Ten pages are shown in order under the label "Camera". With alwaysShow(false), the guide
        // library shows them only until they have been seen once for that label.
        NewbieGuide.with(this).setLabel("Camera").alwaysShow(false)
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_out_btn, HighLight.Shape.CIRCLE, options).setLayoutRes(R.layout.view_guide_go_out))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_go_home_btn, HighLight.Shape.CIRCLE, options).setLayoutRes(R.layout.view_guide_go_home))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_detect_btn, HighLight.Shape.CIRCLE, options).setLayoutRes(R.layout.view_guide_detect))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_follow_btn, HighLight.Shape.CIRCLE, options).setLayoutRes(R.layout.view_guide_tracking))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_waypoint_btn, HighLight.Shape.CIRCLE, options).setLayoutRes(R.layout.view_guide_waypoint))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_mic_btn, HighLight.Shape.CIRCLE, options).setLayoutRes(R.layout.view_guide_mic))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_speaker_btn, HighLight.Shape.CIRCLE, options).setLayoutRes(R.layout.view_guide_voice))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_record_btn, HighLight.Shape.CIRCLE, options).setLayoutRes(R.layout.view_guide_record))
                .addGuidePage(GuidePage.newInstance().addHighLightWithOptions(activity_camera_takephoto_btn, HighLight.Shape.CIRCLE, options).setLayoutRes(R.layout.view_guide_take_photo))
                .addGuidePage(GuidePage.newInstance().setLayoutRes(R.layout.view_guide_control))
                .show();
    }

    /**
     * 设置UI控件状态
     *
     * @param status true:可用，false:不可用
     */
    private void enableStatusButton(boolean status) {
        // Enabling leaves the out and home buttons alone, because the status branch of
        // Event(IoMessage) sets them from the charging and reverse flags; disabling turns them off
        // too.
        activity_camera_takephoto_btn.setEnabled(status);
        activity_camera_record_btn.setEnabled(status);
        activity_camera_mic_btn.setEnabled(status);
        activity_camera_follow_btn.setEnabled(status);
        activity_camera_detect_btn.setEnabled(status);
        activity_camera_waypoint_btn.setEnabled(status);
        activity_camera_speaker_btn.setEnabled(status);

        if (!status) {
            activity_camera_out_btn.setEnabled(status);
            activity_camera_go_home_btn.setEnabled(status);
        }
    }

    /**
     * 获得录像状态
     */
    private void symRecordStatus() {
        RollerEyeApi.Command command = RollerEyeApi.Command.RECORD_STATUS;
        JSONObject body = new JSONObject();
        try {
            body.put("type", "record");
            body.put("mode", 0);//0:循环录像，1:时间录像，2:手动录像
            body.put("duration", 0);
            body.put("count", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(body)));
        }
    }

    /**
     * Sends a start or a stop request. The record button's selected state is not changed here but
     * by the device replies and the status refresh. The duration is the stored value times 60, so
     * 5 becomes 300.
     */
    private void startStopRecord(boolean status) {
        try {
            JSONObject body = new JSONObject();
            if (status) {
                RollerEyeApi.Command command = RollerEyeApi.Command.RECORD_START;
                body.put("type", "record");
                body.put("mode", 0);//0:循环录像，1:时间录像，2:手动录像
                body.put("duration", SharedPreferenceData.getRecordDuration(this) * 60);
                body.put("count", 0);
                if (p2PClient != null) {
                    p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(body)));
                }
            } else {
                RollerEyeApi.Command command = RollerEyeApi.Command.RECORD_STOP;
                body.put("type", "record");
                if (p2PClient != null) {
                    p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(body)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A snapshot is requested through the same start command as recording, with type "snapshot"
     * and a count of 1.
     */
    private void takePhoto() {
        RollerEyeApi.Command command = RollerEyeApi.Command.RECORD_START;
        JSONObject body = new JSONObject();
        try {
            body.put("type", "snapshot");
            body.put("mode", 0);//0:循环录像，1:时间录像，2:手动录像
            body.put("duration", 0);
            body.put("count", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(body)));
        }
    }

    /**
     * 开始接受视频数据
     */
    private void startCamera() {
        // The loading dialog appears only with a live connection and is dismissed when the first
        // decoded frame is rendered. The start request is sent either way, and the status branch
        // repeats it while no frames arrive.
        if (p2PClient != null) {
            if (p2PClient.isConnected()) {
                loadingDialog.show();
            }
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_START, ""));
        }

    }

    /**
     * 停止接收视频数据
     */
    private void stopCamera() {
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_STOP, ""));
        }
    }

    /**
     * 开始接受音频数据
     */
    private void startAudio() {
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_AUDIOSTART, ""));
        }
    }

    /**
     * 停止接收音频数据
     */
    private void stopAudio() {
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_AUDIOSTOP, ""));
        }
    }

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
     * Order matters here. EventBus is registered first so the replies to the requests sent below
     * are delivered, the decoder exists before startCamera asks for frames, and rendering stays
     * hidden until a new frame arrives.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        surfaceView.setRenderShowPic(false);
        checkStauts();
        initControlCommand();
        initPlayer();
        startCamera();
        initVoice();
        startVoip();
        checkWiFiDirect();
        checkSystemVer();
        checkShowBitRate();
        checkShowBaseLine();
        initTracking();
        registerSensor();
    }

    /**
     * SENSOR_DELAY_UI is the platform's rate for UI updates; registration is skipped when no
     * accelerometer exists.
     */
    private void registerSensor() {
        if (sensorManager != null && sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Clearing rgbBytes forces tensorflowTracking_crop to rebuild the buffers, bitmaps and
     * transforms for the current frame size on the next tracked frame.
     */
    private void initTracking() {
        isTracking = false;
        rgbBytes = null;
    }

    /**
     * The decoder is sized by w and h, and a new one is made on every resume because onPause
     * releases the old one.
     */
    private void initPlayer() {
        player = new ffmpeg();
        player.DecoderInit(w, h);
        Log.i(TAG, "" + player.GetFFmpegVersion());
    }

    /**
     * The recorder is handed to the decoder. isExit is cleared before the new AudioThread starts;
     * after a previous releaseVoice, its loop would otherwise end at once.
     */
    private void initVoice() {
        myAudioRecord = new MyAudioRecord(16000);
        myAudioRecord.startVoip();
        audioDecoder = new AudioDecoder(myAudioRecord);
        audioDecoder.prepare();
        isExit = false;
        audioFramePlay = new Thread(new AudioThread(), "Audio Thread");
        audioFramePlay.start();
    }

    /**
     * Teardown mirrors onResume. EventBus is unregistered first so no new frames or replies are
     * delivered, then the timers are disposed, the device streams stopped, the decoder and audio
     * pipeline released, and following cancelled, which joins its worker threads.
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
        stopCamera();
        // A video event already running on the posting thread may still reach Decode;
        // releasePlayer waits on decodeLock and nulls player, so that event drops its frame.
        releasePlayer();
        releaseVoice();
        stopAudio();
        stopVoip();
        cancelFollow();
        unRegisterSensor();
    }

    private void unRegisterSensor() {
        if (sensorManager != null && sensor != null) {
            sensorManager.unregisterListener(this, sensor);
        }
    }

    /**
     * Holding decodeLock means a Decode already in progress finishes first; the null then tells
     * later events to drop their frames.
     */
    private void releasePlayer() {
        synchronized (decodeLock) {
            player.DecoderRelease();
            player = null;
        }
    }

    /**
     * Playback loop over videoData_Queue with the same buffering rule as AudioThread. It waits
     * until NORMAL + 10 frames (12) are queued, then decodes one frame per pass and posts the same
     * handler messages as Event(VideoFrameMessage).
     */
    public class VideoThread implements Runnable {

        @Override
        public void run() {
            try {
                while (!isExit) {
                    if (videoNeedBuffer) {
                        if (videoData_Queue.size() >= NORMAL + 10) {
                            videoNeedBuffer = false;
                        }
                        Thread.sleep(10);
                    } else {
                        if (videoData_Queue.size() < MIN) {
                            videoNeedBuffer = true;
                        }
                        VideoFrameMessage msg = videoData_Queue.poll();
                        if (msg != null) {
                            videoTimeStamp = msg.getTimeStamp();
                            int res = player.Decode(msg.getData(), msg.getData_length(), y, y_len, u, u_len, v, v_len);
                            if (res == -2) {
                                int[] Width_Height = new int[1];
                                int[] Height_Height = new int[1];
                                player.Rest(Width_Height, Height_Height);
                                Message msg2 = new Message();
                                msg2.what = 1;
                                msg2.arg1 = Width_Height[0];
                                msg2.arg2 = Height_Height[0];
                                myHandler.sendMessage(msg2);
                            } else if (res >= 0) {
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
     * Plays queued audio frames while the speaker is on, keeping a small jitter buffer so playback
     * resumes only after frames have built up again.
     */
    public class AudioThread implements Runnable {


        @Override
        public void run() {
            try {
                while (!isExit) {
                    if (isPlaying) {
                        // Hysteresis with NORMAL 2 and MIN 1: playback starts once two frames are
                        // queued and returns to buffering when the queue is empty. For example,
                        // queue sizes 0, 1, 2 start playback, and 1, 0 switch back to buffering.
                        if (audioNeedBuffer) {
                            if (audioData_Queue.size() >= NORMAL) {
                                audioNeedBuffer = false;
                            }
                            Thread.sleep(10);
                        } else {
                            if (audioData_Queue.size() < MIN) {
                                audioNeedBuffer = true;
                            }
                            // poll can still return null if the queue emptied after the size
                            // check; the loop then sleeps 10 ms.
                            AudioFrameMessage msg = audioData_Queue.poll();
                            if (msg != null) {
                                audioTimeStamp = msg.getTimeStamp();
                                audioDecoder.decode(msg.getData(), 0, msg.getData_length());
                            } else {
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
     * isExit and isPlaying are set before join, so the loop reaches its exit check. join waits for
     * the current decode or sleep to end, and only then are the decoder and recorder released.
     * Deselecting the speaker button stops new audio frames from being queued.
     */
    private void releaseVoice() {
        isExit = true;
        isPlaying = false;
        if (audioFramePlay != null) {
            try {
                audioFramePlay.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
        audioDecoder.release();
        myAudioRecord.destroy();
        activity_camera_speaker_btn.setSelected(false);
    }

    /**
     * 待检测固件版本
     */
    private void checkSystemVer() {
        // Asks for the "system" and "motion" parameter groups. The reply with id 3005 fills
        // systemBean and motionBean, which tracking and the joystick pad choice read. The request
        // is sent only with a live connection.
        RollerEyeApi.Command getParam = RollerEyeApi.Command.SYSTEM_GET_PARAM;
        JSONObject body = new JSONObject();
        try {
            JSONArray jSONArray = new JSONArray();
            jSONArray.put("system");
            jSONArray.put("motion");
            body.put("groups", jSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (p2PClient != null && p2PClient.isConnected()) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, getParam.to_JSONstring(body)));
        }
    }

    /**
     * 检查Wifi直连模式，是否更改WiFi原始密码
     */
    private void checkWiFiDirect() {
        // Runs only in Wi-Fi Direct mode. A reply with id 1001 and init true opens the dialog
        // asking the user to change the Wi-Fi password.
        if (Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
            RollerEyeApi.Command command = RollerEyeApi.Command.DEVICE_SN;
            JSONObject body = new JSONObject();
            try {
                body.put("userID", Global.getInstance().getUser_id());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (p2PClient != null) {
                p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(body)));
            }
        }
    }

    /**
     * 检测视频接收状态，达到低于清晰度期望值的70%，则需当前清晰度值
     *
     * @param time 检测间隔
     */
    private void checkVideoAutoAdjust(int time) {
        // Restarts the frame-rate watchdog, called with 15 after every size change. Once frames
        // are flowing, each tick compares the average rate receiveFrameCount / time (integer
        // division) with 70% of defaultFrames. For example, 300 frames in 15 s give 20, below 30 ×
        // 0.7 = 21, so a 1920-wide stream is offered 1280 × 720; with 25 expected frames the
        // threshold is 17.5.
        if (checkVideoDispose != null) {
            checkVideoDispose.dispose();
        }
        // The counters are reset so frames decoded at the old size are not counted.
        begin2CheckFrame = false;
        receiveFrameCount = 0;
        Observable.interval(time, time, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                checkVideoDispose = d;
            }

            @Override
            public void onNext(Long aLong) {
                if (begin2CheckFrame) {
                    if (defaultFrames != 0 && receiveFrameCount != 0) {
                        Log.i(TAG, "receiveFrameCount:" + receiveFrameCount + ",defaultFrames:" + defaultFrames);
                        if (receiveFrameCount / time < defaultFrames * 0.7 && frame_width != 0 && frame_height != 0) {
                            if (frame_width == 1920) {
                                reduceResolution(1280, 720);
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

    private void checkShowBitRate() {
        boolean status = SharedPreferenceData.getShowBitRate(this);
        activity_camera_bitRate_ry.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    private void checkShowBaseLine() {
        boolean status = SharedPreferenceData.getShowBaseLine(this);
        activity_camera_scaleview_ry.setVisibility(status ? View.VISIBLE : View.GONE);
        activity_camera_scaleview_scaleview.invalidate();
    }

    /**
     * 分辨率优化
     *
     * @param resolutionH 分辨率宽
     * @param resolutionV 分辨率高
     */
    private void reduceResolution(int resolutionH, int resolutionV) {
        // The watchdog is stopped first, so the dialog is not offered again on later ticks. If the
        // user agrees and the stream changes size, the size change restarts the watchdog.
        if (checkVideoDispose != null) {
            checkVideoDispose.dispose();
        }
        myCustomerDialog(getString(R.string.video_set_resolution_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RollerEyeApi.Command temp = RollerEyeApi.Command.VIDEO_SET_RESOLUTION;
                JSONObject tempbody = new JSONObject();
                try {
                    // The connection is checked when the user answers, not when the dialog opens.
                    if (p2PClient != null && p2PClient.isConnected()) {
                        tempbody.put("width", resolutionH);
                        tempbody.put("height", resolutionV);
                        p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, temp.to_JSONstring(tempbody)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * 2.5秒钟检测一次设备连接状态，失败后所有UI按钮设置为不可用
     */
    private void checkStauts() {
        // The first tick comes after 300 ms, then one every 2500 ms, on the main thread.
        // reCheckStatus disposes and restarts this timer to get the quick first tick again.
        Observable.interval(300, 2500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                myCheckeStatusDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                // Only enables or disables buttons; the rest of the UI state comes from the status
                // replies handled in Event(IoMessage).
                if (p2PClient != null) {
                    if (p2PClient.isConnected()) {
                        enableStatusButton(true);
                    } else {
                        enableStatusButton(false);
                    }
                } else {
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
     * 检查是否有录音权限
     */
    private void initAudioPermission() {
        // The mic button stays clickable only when recording permission is granted; a refusal also
        // shows an explanation dialog.
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.setLogging(true);
        rxPermissions.request(Manifest.permission.RECORD_AUDIO).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Exception {
                if (granted) {
                    activity_camera_mic_btn.setClickable(true);
                } else {
                    activity_camera_mic_btn.setClickable(false);
                    myCustomerDialog(getString(R.string.record_permission), getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null).show();
                }
            }
        });
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectMessageEvent event) {
        super.Event(event);
        // For tags 35 and 36 the body carries a device serial. When it is the default device, or
        // the app is in Wi-Fi Direct mode, checkWiFiDirect and checkSystemVer run again.
        int status = event.getMessage().getTag();
        if (status == 35 || status == 36) {
            String sn = event.getMessage().getBody();
            if (sn.equals(SharedPreferenceData.getDefaultP2PClient(this)) || Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
                checkWiFiDirect();
                checkSystemVer();
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage event) {
        super.Event(event);
        // All keys are read with org.json getters, which throw when a key is missing or of another
        // type. The catch at the end then drops the rest of that message and refreshes the waypoint list.
        if (event.getType() == IoMessage.P2P_TYPE) {
            try {
                JSONObject object = new JSONObject(event.getBody());
                Log.i(TAG, object.toString());
                // Replies are dispatched on the numeric id; ids not listed below are ignored after
                // parsing.
                int cmdId = object.getInt("id");
                if (cmdId == 2002) {//查询录像或者拍照
                    JSONObject tempbody = object.getJSONObject("body");
                    // Only a zero status changes the button, so a failed query leaves the current
                    // display.
                    if (tempbody.getInt("status") == 0) {
                        if (tempbody.getInt("running") == 1) {
                            activity_camera_record_btn.setSelected(true);
                            startStopRecAnimator(true);
                        } else {
                            activity_camera_record_btn.setSelected(false);
                            startStopRecAnimator(false);
                        }
                    }
                } else if (cmdId == 3005) {//系统参数
                    JSONObject tempbody = object.getJSONObject("body");
                    if (tempbody.getInt("status") == 0) {
                        // The whole reply is parsed again with Gson into ParamBean. The two groups
                        // are kept for the wheel factor in scoutTrackingCropCommand and for the
                        // track flag used by the joysticks and the control timer.
                        ParamBean paramBean = new Gson().fromJson(event.getBody(), ParamBean.class);
                        systemBean = paramBean.getBody().getSystem();
                        motionBean = paramBean.getBody().getMotion();
                    }
                } else if (cmdId == 5007) {//手动导航失败回调
                    JSONObject tempbody = object.getJSONObject("body");
                    if (tempbody.getInt("status") != 0) {
                        myCustomerDialog(getString(R.string.waypoint_manual_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null).show();
                    }
                } else if (cmdId == 5001) {//机器人位置数据广播
                    JSONObject tempbody = object.getJSONObject("body");
                    if (tempbody.getInt("status") == 0) {
                        JSONArray tempArray = tempbody.getJSONArray("position");//x,y,theta
                        // attitude is optional: when it is absent, getInt throws, temperature
                        // stays −1, and the three-argument update is used.
                        int temperature = -1;
                        try {
                            temperature = tempbody.getInt("attitude");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Pose updates are ignored while nav_status equals nav_stop, that is,
                        // outside pose estimation.
                        if (!(nav_status == nav_stop)) {
                            if (temperature == -1) {
                                // Each value is rounded to three decimals: Math.round(1.23456 ×
                                // 1000) = 1235, and dividing by 1000f gives 1.235.
                                activity_camera_waypoint_view.update(Math.round(tempArray.getDouble(0) * 1000) / 1000f,
                                        Math.round(tempArray.getDouble(1) * 1000) / 1000f,
                                        Math.round(tempArray.getDouble(2) * 1000) / 1000f);
                            } else {
                                activity_camera_waypoint_view.update(Math.round(tempArray.getDouble(0) * 1000) / 1000f,
                                        Math.round(tempArray.getDouble(1) * 1000) / 1000f,
                                        Math.round(tempArray.getDouble(2) * 1000) / 1000f, temperature);
                            }
                        }
                    }
                } else if (cmdId == 5002) {//自主导航启动
                    JSONObject tempbody = object.getJSONObject("body");
                    if (tempbody.getInt("status") == 0) {
                        reCheckStatus();
                    }
                } else if (cmdId == 5005) {//导航list
                    JSONObject tempbody = object.getJSONObject("body");
                    if (tempbody.getInt("status") == 0) {
                        // Every named bean is removed, which keeps only the unnamed placeholder at
                        // index 0. The reply's paths are then appended, each with an id equal to
                        // its position in the reply.
                        Iterator<WayPointBean> it = wayPoint_data.iterator();
                        while (it.hasNext()) {
                            WayPointBean item = it.next();
                            if (item.getName() != null) {
                                it.remove();
                            }
                        }
                        JSONArray tempArray = tempbody.getJSONArray("paths");
                        for (int i = 0; i < tempArray.length(); i++) {
                            WayPointBean M = new WayPointBean();
                            M.setCreateTime("");
                            M.setId(i);
                            M.setName(tempArray.getString(i));
                            wayPoint_data.add(M);
                        }
                        JSONArray tempArray_2 = tempbody.getJSONArray("pathlist");
                        if (tempArray_2 != null) {
                            for (int i = 0; i < tempArray_2.length(); i++) {
                                // Each pathlist entry describes a file to fetch into this device's
                                // document folder.
                                JSONObject object1 = tempArray_2.getJSONObject(i);
                                FileBean p2Pdownload = new FileBean();
                                p2Pdownload.setFileSize(object1.getLong("size"));
                                p2Pdownload.setFileName(object1.getString("name"));
                                p2Pdownload.setSession(Global.getInstance().getDownloadSession());
                                p2Pdownload.setCreateTime(object1.getString("create_time"));
                                p2Pdownload.setRemote_path(object1.getString("path"));
                                String documentPath = FilePathController.getInstance().getDocumentPath(p2PClient.getSn());
                                File localFile = new File(documentPath + File.separator + p2Pdownload.getFileName());
                                // Names that resolve outside the document folder, such as ones
                                // containing "..", are skipped before any local path is set.
                                if (!isInsideFolder(documentPath, localFile)) {
                                    continue;
                                }
                                p2Pdownload.setLocal_path(documentPath + File.separator + p2Pdownload.getFileName());
                                // scanLocalFile sets type 1 when a local file of the same name and
                                // size exists, so complete files are not fetched again.
                                scanLocalFile(p2Pdownload);
                                // Skips files that are complete locally, have status 2, or already
                                // have a download in the list. Otherwise a download starts and
                                // stays tracked until checkDownloadProgress removes it.
                                if (p2Pdownload.getDownload_status() == 2 || p2Pdownload.getType() == 1 || isDownloading(p2Pdownload.getFileName())) {
                                    continue;
                                }
                                if (p2PClient != null) {
                                    P2PDownload p2PDownload = new P2PDownload(p2Pdownload, p2PClient);
                                    p2PDownload.downloadBegin();
                                    p2PdownloadList.add(p2PDownload);
                                }
                            }
                        }
                    }
                    // Runs for any status, so the list is refreshed even when the reply reported
                    // an error.
                    wayPointListAdapter.updateUI();
                } else if (cmdId == 5003) {//航点保存
                    JSONObject tempbody = object.getJSONObject("body");
                    if (tempbody.getInt("status") == 0) {
                        // reCheckStatus restarts the status timers, so the UI reflects the saved
                        // path soon after the save.
                        reCheckStatus();
                        myCustomerDialog(getString(R.string.waypoint_save_success), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null).show();
                    } else {
                        myCustomerDialog(getString(R.string.waypoint_save_fail), getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null).show();
                    }
                } else if (cmdId == 5006) {//导航巡逻回调
                    JSONObject tempbody = object.getJSONObject("body");
                    if (tempbody.getInt("status") == 0) {
                        Log.i("partol", "设置开始为1");
                        reCheckStatus();
                    } else if (tempbody.getInt("status") == -2) {
                        Snackbar.make(activity_camera_waypoint_view, getString(R.string.waypoint_patrol_low_tips), Snackbar.LENGTH_SHORT).show();
                    }
                } else if (cmdId == 5008) {//保存航点
                    reCheckStatus();
                } else if (cmdId == 5004) {//删除航点
                    object.getJSONObject("body").getInt("status");
                } else if (cmdId == 5010) {//收藏航点
                    JSONObject tempbody = object.getJSONObject("body");
                    if (tempbody.getInt("status") == 0) {
                        // The tip shows for one second: message 3 hides it after 1000 ms.
                        activity_camera_waypoint_tips.setVisibility(View.VISIBLE);
                        activity_camera_waypoint_view.addEditFavoriteWaypoint();
                        myHandler.sendEmptyMessageDelayed(3, 1000);
                    }
                } else if (cmdId == 3001) {
                    // Builds the control state from systemStatus, inherited from the base
                    // activity. On the charger, the joysticks are hidden, leaving is allowed and
                    // going home is not. Off the charger, going home is allowed unless reverse is
                    // 1, the joysticks are shown only when calibration is not 1, and leaving is
                    // disabled.
                    if (p2PClient != null) {
                        enableStatusButton(true);
                        if (systemStatus != null && systemStatus.getBody() != null) {
                            if (systemStatus.getBody().getBattary().getCharging() == 1) {
                                if (joystick_container.getVisibility() == View.VISIBLE) {
                                    joystick_container.setVisibility(View.GONE);
                                }
                                activity_camera_out_btn.setEnabled(true);
                                activity_camera_bac_home_tips.setVisibility(View.GONE);
                                activity_camera_go_home_btn.setEnabled(false);
                            } else {
                                if (systemStatus.getBody().getNavigate().getReverse() == 1) {
                                    activity_camera_bac_home_tips.setVisibility(View.VISIBLE);
                                    activity_camera_go_home_btn.setEnabled(false);
                                } else {
                                    activity_camera_bac_home_tips.setVisibility(View.GONE);
                                    activity_camera_go_home_btn.setEnabled(true);
                                }
                                if (systemStatus.getBody().getNavigate().getCalibration() != 1) {
                                    if (systemStatus.getBody().getNavigate().getEditPath() == 1) {
                                        if (systemStatus.getBody().getNavigate().getReverse() == 1) {
                                            activity_camera_favorite_btn.setVisibility(View.GONE);
                                        } else {
                                            if (systemStatus.getBody().getSystemVer() != null) {
                                                activity_camera_favorite_btn.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        // While a path is being edited the first pad image is
                                        // used. Otherwise the track flag chooses the image, taken
                                        // from motionBean when it is available and from the value
                                        // stored for this serial before that.
                                        mDefaultController.createLeftControlTouchView(R.drawable.ui_pic_joystick_left_pad_1);
                                    } else {
                                        //手动导航
                                        if (motionBean != null) {
                                            if (motionBean.getTrack() == 1) {
                                                mDefaultController.createLeftControlTouchView(R.drawable.ui_pic_joystick_left_pad_1);
                                            } else {
                                                mDefaultController.createLeftControlTouchView(R.drawable.ui_pic_joystick_left_pad);
                                            }
                                        } else {
                                            if (p2PClient != null) {
                                                int countint = SharedPreferenceData.getTrackParam(this, p2PClient.getSn());
                                                if (countint == 1) {
                                                    mDefaultController.createLeftControlTouchView(R.drawable.ui_pic_joystick_left_pad_1);
                                                } else {
                                                    mDefaultController.createLeftControlTouchView(R.drawable.ui_pic_joystick_left_pad);
                                                }
                                            } else {
                                                mDefaultController.createLeftControlTouchView(R.drawable.ui_pic_joystick_left_pad);
                                            }
                                        }
                                    }
                                    if (joystick_container.getVisibility() == View.GONE) {
                                        joystick_container.setVisibility(View.VISIBLE);
                                    }
                                }
                                activity_camera_out_btn.setEnabled(false);
                            }
                            // Only transitions act. Estimate 1 while stopped enters estimation and
                            // opens the map; estimate 0 during estimation leaves it and closes the
                            // map. Repeated status replies therefore do not reopen the views.
                            if (systemStatus.getBody().getNavigate().getEstimate() == 1 && (nav_status == nav_stop)) {
                                nav_status = nav_estimate;
                                closeWayPointMenu();
                                openSlamView();
                            } else if (systemStatus.getBody().getNavigate().getEstimate() == 0 && (nav_status == nav_estimate)) {
                                nav_status = nav_stop;
                                closeSlamView();
                            }
                            // During a patrol, the map file named in the status is given to the
                            // map view, but only if it resolves inside the document folder.
                            if (systemStatus.getBody().getNavigate().getEstimate() == 1 && systemStatus.getBody().getNavigate().getPatrol() == 1) {
                                String mapName = systemStatus.getBody().getNavigate().getPatrolName();
                                if (mapName != null) {
                                    String documentPath = FilePathController.getInstance().getDocumentPath(p2PClient.getSn());
                                    File mapFile = new File(documentPath + File.separator + mapName);
                                    if (isInsideFolder(documentPath, mapFile)) {
                                        activity_camera_waypoint_view.setMapFile(mapFile);
                                    }
                                }
                            }

                            if (systemStatus.getBody().getCamera().getRecord() == 1) {
                                activity_camera_record_btn.setSelected(true);
                                startStopRecAnimator(true);
                            } else {
                                activity_camera_record_btn.setSelected(false);
                                startStopRecAnimator(false);
                            }
                        }
                        // Trace: each frame resets the count to 0. Without frames, successive
                        // replies see counts 0, 1, 2, 3, 4…, and the start request is sent on 2,
                        // 4, 6…, that is on every second reply.
                        if (countCameraStatus > 0 && countCameraStatus % 2 == 0) {//每5秒钟检测一次开始视频流请求
                            startCamera();
                        }
                        countCameraStatus++;
                    }
                } else if (cmdId == 1001) {
                    JSONObject tempbody = object.getJSONObject("body");
                    // The dialog is kept in a field so that at most one copy is shown. Answering
                    // OK opens the password screen, and Cancel closes this activity.
                    if (tempbody.getBoolean("init")) {//未修改
                        if (checkDefaultWiFiDirectDialog != null && checkDefaultWiFiDirectDialog.isShowing()) {
                        } else {
                            checkDefaultWiFiDirectDialog = myCustomerDialog(getString(R.string.wifi_password_must_change), getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.setClass(Camera2Activity.this, WiFiPwdActivity.class);
                                    startActivity(intent);
                                }
                            }, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }, false);
                            checkDefaultWiFiDirectDialog.show();
                        }
                    }
                }
            } catch (Exception e) {
                wayPointListAdapter.updateUI();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. A separator is
     * appended to the base so "/docs" does not accept "/docs2/map", and any IOException counts as
     * outside.
     */
    private boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isDownloading(String fileName) {
        // Matches by file name only; fileName must not be null, since equals is called on it.
        for (P2PDownload download : p2PdownloadList) {
            if (fileName.equals(download.getP2PdownloadBean().getFileName())) {
                return true;
            }
        }
        return false;
    }

    private void reCheckStatus() {
        // Restarting gives a quick refresh: the status timer fires 300 ms after the restart
        // instead of at its next 2.5 s mark.
        if (myWiFiDisposable != null) {
            myWiFiDisposable.dispose();
            getConnectStatus();
        }
        if (myCheckeStatusDisposable != null) {
            myCheckeStatusDisposable.dispose();
            checkStauts();
        }
    }

    private void scanLocalFile(FileBean file) {
        // Leaves type unchanged when no same-named file exists. Otherwise it sets 1 when the sizes
        // match and 2 when they differ; only plain files in the device folder are compared, not
        // subfolders.
        File floder = new File(FilePathController.getInstance().getDocumentPath(p2PClient.getSn()));
        if (floder.listFiles() != null && floder.listFiles().length > 0) {
            File[] files = floder.listFiles();
            for (int i = 0; i < files.length; i++) {
                File item = files[i];
                if (!item.isDirectory() && item.getName().equals(file.getFileName())) {
                    if (item.length() == file.getFileSize()) {
                        file.setType(1);
                        break;
                    } else {
                        file.setType(2);
                        break;
                    }
                }
            }
        }
    }

    private void checkDownloadProgress() {
        // Every 500 ms, removes downloads whose status is 2 or −1, so isDownloading no longer
        // reports them. The loop runs on the main thread, the same thread that adds entries, so
        // the list cannot change during the iteration.
        Observable.interval(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                checkDownloadDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                Iterator<P2PDownload> iterator = p2PdownloadList.iterator();
                while (iterator.hasNext()) {
                    P2PDownload item = iterator.next();
                    if ((item.getDownloadStatus() == 2) || (item.getDownloadStatus() == -1)) {
                        iterator.remove();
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
     * Shows or hides the blinking recording indicator; a new animator is inflated on each call.
     */
    public void startStopRecAnimator(boolean status) {
        ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.text_alpha);
        animator.setTarget(activity_camera_rec_img);
        if (status) {
            activity_camera_rec_ly.setVisibility(View.VISIBLE);
            animator.start();
        } else {
            activity_camera_rec_ly.setVisibility(View.GONE);
            animator.cancel();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(VoipFrameMessage frameMessage) {
        // Outgoing voice frames are forwarded to the device on the main thread as they arrive.
        Log.i(TAG, "voip:" + frameMessage.getData().length);
        if (p2PClient != null) {
            p2PClient.sendVoipMessage(frameMessage);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(AudioFrameMessage frameMessage) {
        Log.i(TAG, "" + frameMessage.getData_length() + "---- audio:length");
        // Incoming audio is queued only while the speaker button is selected; otherwise the frame
        // is dropped.
        if (activity_camera_speaker_btn.isSelected()) {
            audioData_Queue.add(frameMessage);
        }
    }

    //订阅事件（threadMode = ThreadMode.POSTING:（在事件产生的线程中，处理事件）,ThreadMode.MAIN:（在主线程中，处理事件））
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void Event(VideoFrameMessage frame) {
        // Runs on the thread that posted the event, which need not be the main thread. Any frame,
        // decodable or not, resets the stall counter used by the status branch.
        countCameraStatus = 0;
        videoTimeStamp = frame.getTimeStamp();
        // Frames with par3 1 are tracked as I-frames, and the gap between two such indexes decides
        // defaultFrames: a multiple of 30 means 30, anything else 25. For example, 120 then 150
        // gives 30, and 100 then 125 gives 25.
        if (frame.getPar3() == 1) {
            if (index_iframe != 0) {
                if ((frame.getIndex() - index_iframe) % 30 == 0) {
                    defaultFrames = 30;
                } else {
                    defaultFrames = 25;
                }
            }
            index_iframe = frame.getIndex();
        } else {
            index_bframe = frame.getIndex();
        }
        int res;
        synchronized (decodeLock) {
            // A null player means onPause has released the decoder, so the frame is dropped.
            if (player == null) return;
            res = player.Decode(frame.getData(), frame.getData_length(), y, y_len, u, u_len, v, v_len);
        }
        // A result of −2 is handled as a size change: Rest reads the new width and height, the
        // views are resized on the main thread, and the frame-rate watchdog restarts. Any result
        // of 0 or more is a frame to render.
        if (res == -2) {
            int[] Width_Height = new int[1];
            int[] Height_Height = new int[1];
            synchronized (decodeLock) {
                if (player == null) return;
                player.Rest(Width_Height, Height_Height);
            }
            Message msg2 = new Message();
            msg2.what = 1;
            msg2.arg1 = Width_Height[0];
            msg2.arg2 = Height_Height[0];
            myHandler.sendMessage(msg2);
            checkVideoAutoAdjust(15);
        } else if (res >= 0) {
            // Bytes are converted to kilobytes, so a 51,200-byte frame adds 50.
            myBitRate += frame.getData_length() / 1024.0f;
            if (!begin2CheckFrame) {
                begin2CheckFrame = true;
            }
            receiveFrameCount++;
            // One render message is sent per decoded frame; the handler always shows whatever the
            // buffers hold when it runs.
            myHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Fits the frame to the display width and scales its height by the same factor. For example, a
     * 1280 × 720 frame on a 2340 px wide display gives scale 1.828125 and a 2340 × 1316 view. The
     * overlay takes the crop factors, 60% of the width and the full height, here 1404 × 1316, and
     * scale is kept for drawing tracker boxes.
     */
    private void ScaleViewPort(int width, int height) {
        mScreenWidth = DensityUtil.getTruelyWidthPx(this);
        mScreenHeight = DensityUtil.getTruelyHeightPx(this);
        Log.i(TAG, "mScreenWidth:" + mScreenWidth + ",mScreenHeight:" + mScreenHeight);
        scale = mScreenWidth / (float) width;
        int showWidth = (int) (width * scale);
        int showHeight = (int) (height * scale);

        surfaceView.updateRenderWidthHeight(width, height);
        ViewGroup.LayoutParams params = findViewById(R.id.surface_view).getLayoutParams();
        params.width = showWidth;
        params.height = showHeight;
        findViewById(R.id.surface_view).setLayoutParams(params);
        ViewGroup.LayoutParams overlayParams = findViewById(R.id.tracking_overlay).getLayoutParams();
        overlayParams.width = (int) (showWidth * crop_factor_width);
        overlayParams.height = (int) (showHeight * crop_factor_height);
        findViewById(R.id.tracking_overlay).setLayoutParams(overlayParams);
        System.out.println("param1:" + overlayParams.width + "," + overlayParams.height + "," + params.width + "," + params.height);
        frame_width = width;
        frame_height = height;

        Log.i(TAG, "Width:" + width + " -Height:" + height);
        Log.i(TAG, "scale:" + scale);
        Log.i(TAG, "neww:" + showWidth + " -newh:" + showHeight);
    }

    private void initBitRate() {
        // Every second, on the main thread, shows the kilobytes counted since the last tick
        // rounded to one decimal, then resets the counter. For example, 123.456 becomes 1235 / 10
        // = 123.5.
        Observable.interval(1, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                bitRateDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                activity_camera_tv_bitRate.setText((float) Math.round(myBitRate * 10) / 10 + "");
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

    @Override
    protected void onDestroy() {
        // Stops the timers started in setUpData and ends every download still in the list; the
        // per-resume timers were already disposed in onPause.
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

    @Override
    public void onBackPressed() {
        // Finishes directly; onPause and onDestroy do the teardown.
        finish();
    }


    @Override
    public void onClick(View v) {
        // One Intent is prepared for the branches that open another screen; the other branches
        // ignore it.
        Intent it = new Intent();
        switch (v.getId()) {
            case R.id.activity_camera_setting_btn:
                it.setClass(this, SettingActivity.class);
                startActivity(it);
                break;
            case R.id.activity_camera_bac_btn:
                finish();
                break;
            case R.id.activity_camera_detect_btn:
                it.setClass(this, DetectActivity.class);
                startActivity(it);
                break;
            case R.id.activity_camera_out_btn:
                startNav(null);
                break;
            case R.id.activity_camera_go_home_btn:
                goBackCharge();
                break;
            case R.id.activity_camera_takephoto_btn:
                takePhotoAnimation();
                takePhoto();
                break;
            case R.id.activity_camera_speaker_btn:
                // The button's selected state drives both isPlaying, which AudioThread checks, and
                // whether the device is asked to send audio.
                activity_camera_speaker_btn.setSelected(!activity_camera_speaker_btn.isSelected());
                if (activity_camera_speaker_btn.isSelected()) {
                    isPlaying = true;
                    startAudio();
                } else {
                    isPlaying = false;
                    stopAudio();
                }
                break;
            case R.id.activity_camera_mic_btn:
                // Selecting sends the start request again and unpauses the recorder; deselecting
                // only pauses it.
                activity_camera_mic_btn.setSelected(!activity_camera_mic_btn.isSelected());
                if (activity_camera_mic_btn.isSelected()) {
                    startVoip();
                    myAudioRecord.pause(false);
                } else {
                    myAudioRecord.pause(true);
                }
                break;
            case R.id.activity_camera_record_btn:
                // The selected state mirrors the device's recording flag, so the opposite request
                // is sent. reCheckStatus then restarts the status timers so the new state shows
                // soon.
                if (activity_camera_record_btn.isSelected()) {
                    startStopRecord(false);
                } else {
                    startStopRecord(true);
                }
                reCheckStatus();
                break;
            case R.id.activity_camera_follow_btn:
                startFollow();
                break;
            case R.id.activity_camera_waypoint_btn:
                // Opening the menu also asks for the path list, which is answered by a reply with
                // id 5005.
                activity_camera_waypoint_btn.setSelected(!activity_camera_waypoint_btn.isSelected());
                if (activity_camera_waypoint_btn.isSelected()) {
                    showWayPointMenu();
                    queryWayPointList();
                } else {
                    closeWayPointMenu();
                }
                break;
            case R.id.activity_camera_scanview_cancel:
                cancelFollow();
                break;
            case R.id.activity_camera_waypoint_stop_btn:
                // While a path is being edited without reverse, offers a choice between cancelling
                // and saving the route; in every other case it asks to confirm the cancel.
                if (systemStatus != null && systemStatus.getBody() != null && systemStatus.getBody().getNavigate().getEditPath() == 1) {
                    if (systemStatus.getBody().getNavigate().getReverse() == 1) {
                        cancelDialogNav();
                    } else {
                        selectShow();
                    }
                } else {
                    cancelDialogNav();
                }
                break;
            case R.id.activity_camera_favorite_btn://记录航点
                if (systemStatus != null && systemStatus.getBody() != null && systemStatus.getBody().getNavigate().getEditPath() == 1) {
                    if (systemStatus.getBody().getNavigate().getReverse() == 1) {
                    } else {
                        // Allows up to 5 waypoints. With 2 recorded, the tip reads "…3/5" and the
                        // request is sent; at 5 the tip shows the maximum and nothing is sent. The
                        // tip only becomes visible after the device confirms with id 5010.
                        if (systemStatus.getBody().getNavigate().getWaypoint() < 5) {
                            activity_camera_waypoint_tips.setText(getString(R.string.Waypoint) + (systemStatus.getBody().getNavigate().getWaypoint() + 1) + "/5");
                            setWayPoint();
                        } else {
                            activity_camera_waypoint_tips.setText(getString(R.string.Waypoint) + getString(R.string.Max));
                        }
                    }
                }
                break;
            case R.id.activity_camera_waypoint_view_close:
                closeWayPointView();
                break;
            case R.id.activity_camera_waypoint_view_open:
                openWayPointView();
                break;
        }
    }

    /**
     * The cancel request is sent only after the user confirms.
     */
    private void cancelDialogNav() {
        myCustomerDialog(getString(R.string.waypoint_cancel), getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelNav();
                dialog.dismiss();
            }
        }, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void goOutCharge() {
        RollerEyeApi.Command command = RollerEyeApi.Command.NAV_OUT;
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }
    }

    private void goBackCharge() {
        RollerEyeApi.Command command = RollerEyeApi.Command.NAV_BACK;
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }
    }

    private void queryWayPointList() {
        RollerEyeApi.Command command = RollerEyeApi.Command.NAV_LIST;
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }
    }

    /**
     * Pairs with closeWayPointView; the open and close buttons are swapped so only the useful one
     * shows.
     */
    private void openWayPointView() {
        activity_camera_waypoint_view.setVisibility(View.VISIBLE);
        activity_camera_waypoint_view_open.setVisibility(View.GONE);
        activity_camera_waypoint_view_close.setVisibility(View.VISIBLE);
    }

    private void closeWayPointView() {
        activity_camera_waypoint_view.setVisibility(View.GONE);
        activity_camera_waypoint_view_open.setVisibility(View.VISIBLE);
        activity_camera_waypoint_view_close.setVisibility(View.GONE);
        // Closing also resets zoom and pan, so the map reopens at its default view.
        activity_camera_waypoint_view.resetScaleTranslate();
    }

    /**
     * Restores the normal camera buttons and leaves edit mode; showWayPointMenu hides the same six
     * buttons.
     */
    private void closeWayPointMenu() {
        activity_camera_waypoint_btn.setSelected(false);
        activity_camera_follow_btn.setVisibility(View.VISIBLE);
        activity_camera_detect_btn.setVisibility(View.VISIBLE);
        activity_camera_mic_btn.setVisibility(View.VISIBLE);
        activity_camera_speaker_btn.setVisibility(View.VISIBLE);
        activity_camera_record_btn.setVisibility(View.VISIBLE);
        activity_camera_takephoto_btn.setVisibility(View.VISIBLE);
        activity_camera_waypoint_layout.setVisibility(View.GONE);
        wayPointListAdapter.setEdit(false);
    }

    private void showWayPointMenu() {
        activity_camera_follow_btn.setVisibility(View.GONE);
        activity_camera_detect_btn.setVisibility(View.GONE);
        activity_camera_mic_btn.setVisibility(View.GONE);
        activity_camera_speaker_btn.setVisibility(View.GONE);
        activity_camera_record_btn.setVisibility(View.GONE);
        activity_camera_takephoto_btn.setVisibility(View.GONE);
        activity_camera_waypoint_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears isTracking first so the render step stops feeding frames, then restores the buttons,
     * clears the boxes and stops both worker threads. onPause also calls it when following is off,
     * and every step there checks for null.
     */
    private void cancelFollow() {
        isTracking = false;
        activity_camera_scanview.stopAnimation();
        activity_camera_scan_layout.setVisibility(View.GONE);
        activity_camera_follow_btn.setVisibility(View.VISIBLE);
        activity_camera_detect_btn.setVisibility(View.VISIBLE);
        if (activity_camera_waypoint_view_layout.getVisibility() == View.VISIBLE) {
            activity_camera_waypoint_stop_btn.setVisibility(View.VISIBLE);
        } else {
            activity_camera_waypoint_btn.setVisibility(View.VISIBLE);
        }
        if (tracker != null) {
            tracker.clearData();
        }
        trackingOverlay.postInvalidate();
        trackingOverlay.setVisibility(View.GONE);
        if (myTrackDispose != null) {
            myTrackDispose.dispose();
        }
        // quitSafely lets already queued work finish, and join waits for it, so no inference
        // touches the handlers after they are nulled. This blocks the calling thread
        // until the current inference ends.
        if (handlerThreadTensorflow != null) {
            handlerThreadTensorflow.quitSafely();
            try {
                handlerThreadTensorflow.join();
                handlerThreadTensorflow = null;
                handlerTensorflow = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (handlerThreadStreamCover != null) {
            handlerThreadStreamCover.quitSafely();
            try {
                handlerThreadStreamCover.join();
                handlerThreadStreamCover = null;
                handlerStreamCover = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the inference and stream-cover threads before isTracking is set, so the first frame
     * sent to detection finds both handlers. The timer fires after 1000 ms and then every 600 ms
     * (trackingTimeClip × 4). If a target had been detected and no tracking command was sent for
     * over 600 ms, the boxes are cleared and the scan animation restarts.
     */
    private void startFollow() {
        if (myTrackDispose != null) {
            myTrackDispose.dispose();
        }
        handlerThreadTensorflow = new HandlerThread("tensorflow");
        handlerThreadTensorflow.start();
        handlerTensorflow = new Handler(handlerThreadTensorflow.getLooper());

        handlerThreadStreamCover = new HandlerThread("streamCover");
        handlerThreadStreamCover.start();
        handlerStreamCover = new Handler(handlerThreadStreamCover.getLooper());

        isTracking = true;
        activity_camera_scanview.initFirst(true, crop_factor_width, crop_factor_height);
        activity_camera_scan_layout.setVisibility(View.VISIBLE);
        activity_camera_follow_btn.setVisibility(View.GONE);
        activity_camera_waypoint_btn.setVisibility(View.GONE);
        activity_camera_waypoint_stop_btn.setVisibility(View.GONE);
        activity_camera_detect_btn.setVisibility(View.GONE);
        trackingOverlay.setVisibility(View.VISIBLE);
        Observable.interval(1000, trackingTimeClip * 4, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                myTrackDispose = d;
            }

            @Override
            public void onNext(Long aLong) {
                long dTime = System.currentTimeMillis() - lastTrackingTime;
                if (dTime > trackingTimeClip * 4 && isDetected) {
                    tracker.clearData();
                    trackingOverlay.postInvalidate();
                    isDetected = false;
                    activity_camera_scanview.startAnimation();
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
     * Full-screen cover that fades in and out when a photo is taken.
     */
    private View activity_camera_blackCover;

    private void takePhotoAnimation() {
        // The sequence fades in over 300 ms, holds for 200 ms and fades out over 300 ms, about 800
        // ms in all. The button stays unclickable until the cover is hidden again.
        activity_camera_takephoto_btn.setClickable(false);
        activity_camera_blackCover.setAlpha(0f);
        activity_camera_blackCover.setVisibility(View.VISIBLE);
        activity_camera_blackCover.animate().alpha(1f).setStartDelay(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                activity_camera_blackCover.animate().alpha(0.0f).setStartDelay(200).setDuration(300).setListener(new AnimatorListenerAdapter() {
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

    @Override
    public void onItemClick(View view, int position) {
        // In edit mode a tap only leaves edit mode. Otherwise a patrol of the tapped path starts
        // only while the robot is charging, and nothing happens before the first status has
        // arrived.
        if (wayPointListAdapter.isEdit()) {
            wayPointListAdapter.setEdit(false);
            wayPointListAdapter.updateUI();
        } else {
            if (systemStatus != null) {
                if (systemStatus.getBody().getBattary().getCharging() == 1) {
                    RollerEyeApi.Command command = RollerEyeApi.Command.NAV_PATROL;
                    JSONObject body = new JSONObject();
                    try {
                        body.put("path", wayPoint_data.get(position).getName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (p2PClient != null) {
                        p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(body)));
                    }
                } else {
                    myCustomerDialog(getString(R.string.waypoint_patrol_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null).show();
                }
            }
        }
    }

    @Override
    public void OnLongClick(View view, int position) {
        Log.i(TAG, "OnLongClick");
        // Edit mode needs at least one path besides the placeholder, that is a list size of 2 or
        // more.
        if (wayPoint_data.size() < 2) return;
        wayPointListAdapter.setEdit(!wayPointListAdapter.isEdit());
        wayPointListAdapter.updateUI();
    }

    @Override
    public void onItemAdd(View view, int position) {
        // A new path can be recorded only from the charger. A non-blank name sends the navigation
        // start with that name and then the leave-charger request; a blank name keeps the dialog
        // open.
        if (systemStatus == null) {
            return;
        }
        if (systemStatus.getBody().getBattary().getCharging() == 1) {
            EditText et = new EditText(this);
            et.setText("");
            et.setBackground(null);
            et.setHint(R.string.waypoint_save_title);
            et.setPadding(DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 10));
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setTitle(getString(R.string.Note));
            builder.setContentView(et);

            builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String value = et.getText().toString();
                    if (!value.trim().equals("")) {
                        startNav(value);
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
            editDialog = builder.create();
            editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    et.requestFocus();
                    et.setFocusableInTouchMode(true);
                    // The keyboard is requested 100 ms after the dialog shows, once the EditText
                    // has focus in the dialog window.
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) editDialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editDialog.getCurrentFocus(), 0);
                        }
                    }, 100);
                }
            });
            editDialog.show();
        } else {
            myCustomerDialog(getString(R.string.waypoint_out_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, null, null).show();
        }
    }

    private void setfocus(View v) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onItemDelete(View view, int position) {
        // On confirmation, and only with a live connection, the delete request is sent, the item
        // is removed from the adapter, and downloads with the same file name are ended.
        myCustomerDialog(getString(R.string.waypoint_delete_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RollerEyeApi.Command command = RollerEyeApi.Command.NAV_DELETE;
                JSONObject body = new JSONObject();
                try {
                    JSONArray array = new JSONArray();
                    array.put(wayPoint_data.get(position).getName());
                    body.put("name", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (p2PClient != null && p2PClient.isConnected()) {
                    p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(body)));
                    wayPointListAdapter.removeData(position);
                    if (p2PdownloadList.size() > 0) {
                        for (int i = 0; i < p2PdownloadList.size(); i++) {
                            if (p2PdownloadList.get(i).getP2PdownloadBean().getFileName().equals(wayPoint_data.get(position).getName())) {
                                p2PdownloadList.get(i).downloadEnd();
                            }
                        }
                    }
                }
                dialog.dismiss();
            }
        }, getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * 开始导航
     */
    private void startNav(String name) {
        // A null name is sent as an empty pathName; onItemAdd passes the typed name, and the out
        // button passes null.
        RollerEyeApi.Command command = RollerEyeApi.Command.NAV_START;
        if (p2PClient != null) {
            JSONObject body = new JSONObject();
            try {
                if (name != null) {
                    body.put("pathName", name);
                } else {
                    body.put("pathName", "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(body)));
        }
    }

    /**
     * 取消导航
     */
    private void cancelNav() {
        RollerEyeApi.Command command = RollerEyeApi.Command.NAV_CANCEL;
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }
    }

    /**
     * 保存航点
     */
    private void saveWayPoint() {
        // Refuses while a patrol is running. Otherwise it saves directly when the robot is within
        // 1.8 of the origin and not below it on the y axis, and asks for confirmation in every
        // other case. For example, (1.0, 1.2) is 1.562 away and saves at once, while (0.5, −0.1)
        // asks.
        if (systemStatus != null && systemStatus.getBody() != null && systemStatus.getBody().getNavigate().getPatrol() == 1) {
            myCustomerDialog(getString(R.string.waypoint_save_map_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, null, null).show();
            return;
        }
        float[] pos = activity_camera_waypoint_view.getCurrentLocation();
        if (Math.sqrt(Math.pow(pos[0], 2) + Math.pow(pos[1], 2)) <= 1.8 && pos[1] >= 0) {
            RollerEyeApi.Command command = RollerEyeApi.Command.NAV_SAVE;
            if (p2PClient != null) {
                p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
            }
        } else {
            myCustomerDialog(getString(R.string.waypoint_save_force_tips), getString(R.string.Yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    RollerEyeApi.Command command = RollerEyeApi.Command.NAV_SAVE;
                    if (p2PClient != null) {
                        p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
                    }
                }
            }, getString(R.string.No), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Entered when the status shows estimation starting: swaps the waypoint button for the stop
     * button, opens the map and starts the 500 ms pose polling.
     */
    private void openSlamView() {
        activity_camera_waypoint_btn.setVisibility(View.GONE);
        activity_camera_waypoint_stop_btn.setVisibility(View.VISIBLE);
        activity_camera_waypoint_view_layout.setVisibility(View.VISIBLE);
        openWayPointView();
        initWayPointDrwaLine();
    }

    private void closeSlamView() {
        // Stops the pose polling. Then, only if the map layout is showing, it restores the buttons
        // and clears the map.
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
            activity_camera_waypoint_view_close.setVisibility(View.VISIBLE);
            activity_camera_waypoint_view_open.setVisibility(View.GONE);
            activity_camera_waypoint_view.clear();
        }
    }

    private void setWayPoint() {
        // The device answers with id 5010, which shows the waypoint tip and adds the marker.
        RollerEyeApi.Command command = RollerEyeApi.Command.NAV_WAYPOINT;
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(null)));
        }
    }

    private void selectShow() {
        // Offers two choices with the cancel option preselected; dialogChoice acts on whichever is
        // selected when OK is pressed.
        List<Map<String, String>> dataList = new ArrayList<>();
        String cancelTag = getString(R.string.waypoint_cancel);

        Map<String, String> item = new HashMap<>();
        item.put("value", getString(R.string.waypoint_cancel));
        dataList.add(item);

        Map<String, String> item2 = new HashMap<>();
        item2.put("value", getString(R.string.waypoint_save_route));
        dataList.add(item2);

        dialogChoice(dataList, cancelTag);
    }


    /**
     * Single-choice list: the adapter's selected set holds one value string, replaced on each tap.
     * More than three items cap the list at half the screen height. OK saves if the save option is
     * selected and otherwise cancels navigation.
     */
    private void dialogChoice(final List<Map<String, String>> datalist, String selectedvalue) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.scratch_dialog_choise_title_2));

        View view_dialog = View.inflate(this, R.layout.dialog_listview, null);
        ListView list = view_dialog.findViewById(R.id.dialog_listview_list);
        LinearLayout.LayoutParams vlp = (LinearLayout.LayoutParams) list.getLayoutParams();
        vlp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        if (datalist.size() > 3) {
            vlp.height = (int) (DensityUtil.getTruelyHeightPx(this) * 0.5);
        }
        final ListChoiseAdapter listChoiseAdapter = new ListChoiseAdapter(this, datalist);
        listChoiseAdapter.getmSeleted().add(selectedvalue);
        list.setAdapter(listChoiseAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                listChoiseAdapter.getmSeleted().clear();
                listChoiseAdapter.getmSeleted().add(datalist.get(i).get("value"));
                listChoiseAdapter.notifyDataSetChanged();
            }
        });

        builder.setContentView(view_dialog);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listChoiseAdapter.getmSeleted().contains(getString(R.string.waypoint_save_route))) {
                    saveWayPoint();
                } else {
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
        CustomDialog dialog = builder.create();
        dialog.show();
    }

    //person detect
    enum DetectorMode {
        /**
         * There is a single mode, so the switch in the processing code always picks
         * MINIMUM_CONFIDENCE_TF_OD_API.
         */
        TF_OD_API;
    }

    private static final DetectorMode MODE = DetectorMode.TF_OD_API;

    /**
     * Detections below 0.51 confidence are ignored.
     */
    private static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.51f;
    private static final boolean MAINTAIN_ASPECT = false;
    private static final float TEXT_SIZE_DIP = 10.0f;
    /**
     * Loaded on the first tracked frame and kept afterwards. It stays null when loading fails, and
     * tracking then does nothing.
     */
    private Classifier detector;

    private boolean isDebug = false;

    /**
     * frameToCropTransform maps the preview frame to the 300 × 300 model input;
     * cropToFrameTransform is its inverse and maps detections back to preview pixels.
     */
    private Matrix frameToCropTransform;
    private Matrix cropToFrameTransform;
    private MultiBoxTracker tracker;
    /**
     * croppedBitmap is the model input: it is written on the main thread and read on the inference
     * thread, and computingDetection keeps the two from overlapping.
     */
    private Bitmap croppedBitmap = null;
    private Bitmap cropCopyBitmap = null;
    OverlayView trackingOverlay;
    /**
     * Ensures the draw callback is added to the overlay only once across tracker rebuilds. The
     * callback reads the tracker field each time it draws, so it always uses the latest tracker.
     */
    private boolean overlayCallbackAdded = false;
    /**
     * Set on the main thread when a frame is handed to inference and cleared on the inference
     * thread when inference ends; frames arriving in between are released without inference.
     */
    private boolean computingDetection = false;
    /**
     * The model takes a 300 × 300 quantized input; TF_OD_API_INPUT_SIZE sizes both croppedBitmap
     * and the transform.
     */
    private static final int TF_OD_API_INPUT_SIZE = 300;
    private static final boolean TF_OD_API_IS_QUANTIZED = true;
    private static final String TF_OD_API_MODEL_FILE = "detect_quant_normal.tflite";
    private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/labelmap_2.txt";
    private Bitmap rgbFrameBitmap = null;
    /**
     * −1 makes the first detection always pass the 150 ms rate check.
     */
    private long lastTrackingTime = -1;

    private boolean isTracking = false;
    /**
     * Display-to-frame scale from ScaleViewPort, passed to the tracker when it draws boxes on the
     * overlay.
     */
    private float scale = 1.0f;
    /**
     * Set when a detection is tracked, and cleared by the follow timer after 600 ms without
     * commands, which also restarts the scan animation.
     */
    private boolean isDetected = false;

    /**
     * Called on the main thread for each rendered frame while following. Frames arriving while the
     * previous one is still being converted are dropped. The first frame sizes the buffers from
     * the frame size times the crop factors: 1280 × 720 gives a 768 × 720 preview and a
     * 552,960-entry rgbBytes.
     */
    private void tensorflowTracking_crop(byte[] y_d, byte[] u_d, byte[] v_d) {
        if (isProcessingFrame) {
            Log.i(TAG, "Dropping frame!");
            return;
        }

        try {
            if (rgbBytes == null) {
                float width = (float) (screenWidth * crop_factor_width);
                float height = (float) (screenHeight * crop_factor_height);
                previewHeight = (int) height;
                previewWidth = (int) width;
                rgbBytes = new int[previewWidth * previewHeight];
                onPreviewSizeChosen_crop();
            }
        } catch (final Exception e) {
            Log.i(TAG, "Exception!");
            e.printStackTrace();
            return;
        }
        // When the model could not be loaded, onPreviewSizeChosen_crop returned before the bitmaps
        // were made: there is no detector to run the frame through.
        if (detector == null) {
            return;
        }

        // Set before the conversion runs and cleared only by postInferenceCallback, which
        // readyForNextImage posts to the stream-cover thread.
        isProcessingFrame = true;
        // The crop is tightly packed, so the luminance row stride equals the preview width.
        yRowStride = previewWidth;

        // Captures this frame's copies. The conversion does not run now but when getRgbBytes is
        // called in processImage_crop.
        imageConverter = new Runnable() {
            @Override
            public void run() {
                long l1 = System.currentTimeMillis();
                cropYUV(y_d, u_d, v_d);
                ImageUtils.convertYUV420ToARGB8888(
                        y_crop_data,
                        u_crop_data,
                        v_crop_data,
                        previewWidth,
                        previewHeight,
                        previewWidth,
                        previewWidth / 2,
                        1,
                        rgbBytes);
                long l2 = System.currentTimeMillis();
                Log.i(TAG, "image time :" + (l2 - l1));
            }
        };

        // Runs on the stream-cover thread through readyForNextImage and is the only place the drop
        // flag is cleared.
        postInferenceCallback =
                new Runnable() {
                    @Override
                    public void run() {
                        isProcessingFrame = false;
                    }
                };
        processImage_crop();
    }

    /**
     * Same flow as tensorflowTracking_crop over the whole frame: the buffers are sized to the full
     * frame and the planes are converted without cropping.
     */
    private void tensorflowTracking(byte[] y_d, byte[] u_d, byte[] v_d) {
        if (isProcessingFrame) {
            Log.i(TAG, "Dropping frame!");
            return;
        }
        try {
            if (rgbBytes == null) {
                float width = (float) (screenWidth);
                float height = (float) (screenHeight);
                previewHeight = (int) height;
                previewWidth = (int) width;
                rgbBytes = new int[previewWidth * previewHeight];
                onPreviewSizeChosen();
            }
        } catch (final Exception e) {
            Log.i(TAG, "Exception!");
            e.printStackTrace();
            return;
        }
        isProcessingFrame = true;
        yRowStride = previewWidth;
        imageConverter = new Runnable() {
            @Override
            public void run() {
                try {
                    ImageUtils.convertYUV420ToARGB8888(
                            y_d,
                            u_d,
                            v_d,
                            previewWidth,
                            previewHeight,
                            previewWidth,
                            previewWidth / 2,
                            1,
                            rgbBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        postInferenceCallback =
                new Runnable() {
                    @Override
                    public void run() {
                        isProcessingFrame = false;
                    }
                };
        processImage();
    }

    /**
     * Creates a new tracker and, only the first time, the detector. It then builds the
     * preview-sized RGB bitmap, the 300 × 300 input bitmap and the transforms between them. If the
     * model cannot be loaded, a toast is shown and the bitmaps and transforms are not built, which
     * leaves detector null.
     */
    public void onPreviewSizeChosen_crop() {
        final float textSizePx =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, getResources().getDisplayMetrics());
        borderedText = new BorderedText(textSizePx);
        borderedText.setTypeface(Typeface.MONOSPACE);
        tracker = new MultiBoxTracker(this);

        int cropSize = TF_OD_API_INPUT_SIZE;

        try {
            // The model is loaded once and kept for later rebuilds.
            if (detector == null) {
                detector =
                        TFLiteObjectDetectionAPIModel.create(
                                getAssets(),
                                TF_OD_API_MODEL_FILE,
                                TF_OD_API_LABELS_FILE,
                                TF_OD_API_INPUT_SIZE,
                                TF_OD_API_IS_QUANTIZED);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            Log.i(TAG, "Exception initializing classifier!");
            Toast toast =
                    Toast.makeText(
                            getApplicationContext(), "Classifier could not be initialized", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        Log.i(TAG, "Initializing at size :" + previewWidth + "," + previewHeight);
        rgbFrameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);
        // Scales without keeping the aspect ratio, so each axis scales on its own: 768 × 720 maps
        // by 300/768 = 0.390625 horizontally and 300/720 ≈ 0.4167 vertically.
        frameToCropTransform =
                ImageUtils.getTransformationMatrix(
                        previewWidth, previewHeight,
                        cropSize, cropSize,
                        0, MAINTAIN_ASPECT);

        cropToFrameTransform = new Matrix();
        // The inverse maps model boxes back to preview pixels, where the centre and area rules of
        // the tracking command apply.
        frameToCropTransform.invert(cropToFrameTransform);

        if (!overlayCallbackAdded) {
            overlayCallbackAdded = true;
            trackingOverlay.addCallback(
                    new OverlayView.DrawCallback() {
                        @Override
                        public void drawCallback(final Canvas canvas) {
                            tracker.draw_crop(canvas,scale);
                            if (isDebug) {
                                tracker.drawDebug(canvas);
                            }
                        }
                    });
        }

        // The tracker gets the preview size with no rotation.
        tracker.setFrameConfiguration(previewWidth, previewHeight, 0);
    }


    /**
     * Full-frame version of the set-up above. It loads the detector and adds a draw callback on
     * every call, and reports a load failure with a Snackbar.
     */
    public void onPreviewSizeChosen() {
        tracker = new MultiBoxTracker(this);

        int cropSize = TF_OD_API_INPUT_SIZE;

        try {
            detector =
                    TFLiteObjectDetectionAPIModel.create(
                            getAssets(),
                            TF_OD_API_MODEL_FILE,
                            TF_OD_API_LABELS_FILE,
                            TF_OD_API_INPUT_SIZE,
                            TF_OD_API_IS_QUANTIZED);
        } catch (final IOException e) {
            e.printStackTrace();
            Log.i(TAG, "Exception initializing classifier!");
            Snackbar.make(activity_camera_follow_btn, getString(R.string.debug_not_support), Snackbar.LENGTH_SHORT).show();
            return;
        }

        Log.i(TAG, "Initializing at size :" + previewWidth + "," + previewHeight);
        rgbFrameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);
        frameToCropTransform =
                ImageUtils.getTransformationMatrix(
                        previewWidth, previewHeight,
                        cropSize, cropSize,
                        0, MAINTAIN_ASPECT);

        cropToFrameTransform = new Matrix();
        frameToCropTransform.invert(cropToFrameTransform);

        trackingOverlay.addCallback(
                new OverlayView.DrawCallback() {
                    @Override
                    public void drawCallback(final Canvas canvas) {
                        tracker.draw(canvas,scale);
                        if (isDebug) {
                            tracker.drawDebug(canvas);
                        }
                    }
                });

        tracker.setFrameConfiguration(previewWidth, previewHeight, 0);
    }


    /**
     * RGB pixels of the preview, written by the conversion in imageConverter and read through
     * getRgbBytes; null means the tracking buffers must be rebuilt.
     */
    private int[] rgbBytes = null;
    private Runnable imageConverter;
    private Runnable postInferenceCallback;
    protected int previewWidth = 0;
    protected int previewHeight = 0;
    /**
     * Frame size from the decoder, set by handler message 1, not the display size; cropYUV and the
     * buffer sizing rely on it matching the decoded planes.
     */
    private int screenWidth, screenHeight;
    /**
     * Main-thread drop flag for incoming frames: it is set when a frame is taken and cleared by
     * postInferenceCallback.
     */
    private boolean isProcessingFrame = false;
    private BorderedText borderedText;

    /**
     * Packs the three planes into one I420 buffer and crops a centred region with YuvUtil. A 1280
     * × 720 frame gives a 768 × 720 crop at x offset (1280 − 768) / 2 = 256 and y offset 0. The
     * output is 768 × 720 × 1.5 = 829,440 bytes: a 552,960-byte y plane and two 138,240-byte
     * chroma planes. The input plane lengths must match screenWidth × screenHeight.
     */
    private void cropYUV(byte[] y_d, byte[] u_d, byte[] v_d) {
        crop_width = (int) (screenWidth * crop_factor_width);
        crop_height = (int) (screenHeight * crop_factor_height);
        byte[] data = new byte[y_d.length + u_d.length + v_d.length];
        System.arraycopy(y_d, 0, data, 0, y_d.length);
        System.arraycopy(u_d, 0, data, y_d.length, u_d.length);
        System.arraycopy(v_d, 0, data, y_d.length + u_d.length, v_d.length);
        byte[] data2 = new byte[crop_width * crop_height + crop_width * crop_height / 2];
        YuvUtil.CropYuvI420(data, screenWidth, screenHeight, data2, crop_width, crop_height, (screenWidth - crop_width) / 2, (screenHeight - crop_height) / 2);
        y_crop_data = new byte[crop_width * crop_height];
        u_crop_data = new byte[crop_width * crop_height / 4];
        v_crop_data = new byte[crop_width * crop_height / 4];
        System.arraycopy(data2, 0, y_crop_data, 0, y_crop_data.length);
        System.arraycopy(data2, crop_width * crop_height, u_crop_data, 0, u_crop_data.length);
        System.arraycopy(data2, crop_width * crop_height + crop_width * crop_height / 4, v_crop_data, 0, v_crop_data.length);
    }

    /**
     * Set to previewWidth when a frame is taken, since the cropped planes have no row padding.
     */
    private int yRowStride;
    private byte[] y_crop_data;
    private byte[] u_crop_data;
    private byte[] v_crop_data;

    /**
     * The conversion runs on the calling thread before this returns; the caller receives the
     * same array the conversion has written into.
     */
    protected int[] getRgbBytes() {
        if (imageConverter != null) {
            imageConverter.run();
        }
        return rgbBytes;
    }

    protected int getLuminanceStride() {
        return yRowStride;
    }

    protected byte[] getLuminance() {
        return yuvBytes[0];
    }

    /**
     * The callback is posted to the stream-cover thread; while that thread exists, this is what
     * lets the next frame in.
     */
    protected void readyForNextImage() {
        if (postInferenceCallback != null) {
            runInBackgroundStreamCover(postInferenceCallback);
        }
    }

    private byte[][] yuvBytes = new byte[3][];

    private static final boolean SAVE_PREVIEW_BITMAP = false;
    private int crop_width;
    private int crop_height;
    /**
     * Detection looks at the centre 60% of the width and the full height. startFollow passes these
     * factors to the scan view, and ScaleViewPort sizes the overlay with them.
     */
    private float crop_factor_width = 0.6f;
    private float crop_factor_height = 1.0f;


    /**
     * Full-frame counterpart of processImage_crop. It sends a tracking command for the first
     * detection over the threshold and passes only that one to the tracker.
     */
    protected void processImage() {
        if (computingDetection) {
            readyForNextImage();
            return;
        }
        computingDetection = true;

        rgbFrameBitmap.setPixels(getRgbBytes(), 0, previewWidth, 0, 0, previewWidth, previewHeight);
        readyForNextImage();

        final Canvas canvas = new Canvas(croppedBitmap);
        canvas.drawBitmap(rgbFrameBitmap, frameToCropTransform, null);

        runInBackgroundTensorflow(
                new Runnable() {
                    @Override
                    public void run() {
                        final List<Classifier.Recognition> results = detector.recognizeImage(croppedBitmap);
                        cropCopyBitmap = Bitmap.createBitmap(croppedBitmap);
                        final Canvas canvas = new Canvas(cropCopyBitmap);
                        final Paint paint = new Paint();
                        paint.setColor(Color.YELLOW);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2.0f);
                        float minimumConfidence = MINIMUM_CONFIDENCE_TF_OD_API;
                        switch (MODE) {
                            case TF_OD_API:
                                minimumConfidence = MINIMUM_CONFIDENCE_TF_OD_API;
                                break;
                        }

                        final List<Classifier.Recognition> mappedRecognitions =
                                new LinkedList<Classifier.Recognition>();
                        for (final Classifier.Recognition result : results) {
                            final RectF location = result.getLocation();
                            if (location != null && result.getConfidence() >= minimumConfidence) {
                                cropToFrameTransform.mapRect(location);
                                Log.i(TAG, "mapRect location:" + location);
                                scoutTrackingCommand(location);
                                result.setLocation(location);
                                mappedRecognitions.add(result);
                                break;
                            }
                        }


                        tracker.trackResults(mappedRecognitions);
                        trackingOverlay.postInvalidate();

                        computingDetection = false;
                    }
                });
    }

    protected void processImage_crop() {
        // If inference is still running for an earlier frame, this frame is released at once,
        // without conversion or inference.
        if (computingDetection) {
            readyForNextImage();
            return;
        }
        computingDetection = true;

        // getRgbBytes runs the YUV→RGB conversion and returns the shared rgbBytes array once
        // that conversion is complete.
        rgbFrameBitmap.setPixels(getRgbBytes(), 0, previewWidth, 0, 0, previewWidth, previewHeight);
        // Released right after the conversion, because everything after this point uses
        // croppedBitmap, which computingDetection protects, rather than the shared RGB array.
        readyForNextImage();

        final Canvas canvas = new Canvas(croppedBitmap);
        // The preview is scaled into the 300 × 300 model input on the main thread before the work
        // is posted.
        canvas.drawBitmap(rgbFrameBitmap, frameToCropTransform, null);

        runInBackgroundTensorflow(
                new Runnable() {
                    @Override
                    public void run() {
                        long l1 = System.currentTimeMillis();
                        final List<Classifier.Recognition> results = detector.recognizeImage(croppedBitmap);
                        long l2 = System.currentTimeMillis();
                        Log.i(TAG, "tensorflow time :" + (l2 - l1));
                        cropCopyBitmap = Bitmap.createBitmap(croppedBitmap);
                        final Canvas canvas = new Canvas(cropCopyBitmap);
                        final Paint paint = new Paint();
                        paint.setColor(Color.YELLOW);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2.0f);
                        float minimumConfidence = MINIMUM_CONFIDENCE_TF_OD_API;
                        switch (MODE) {
                            case TF_OD_API:
                                minimumConfidence = MINIMUM_CONFIDENCE_TF_OD_API;
                                break;
                        }

                        final List<Classifier.Recognition> mappedRecognitions =
                                new LinkedList<Classifier.Recognition>();
                        // keep only the detection closest to the horizontal center
                        float tracking_distance = -1;
                        for (final Classifier.Recognition result : results) {
                            final RectF location = result.getLocation();
                            if (location != null && result.getConfidence() >= minimumConfidence) {
                                cropToFrameTransform.mapRect(location);
                                Log.i(TAG, "mapRect location:" + location);
                                // With a 768 px preview the centre is 384, so boxes centred at 300
                                // and 420 are 84 and 36 away and the second replaces the first. On
                                // a tie the earlier box is kept.
                                float distance = Math.abs(location.centerX() - previewWidth / 2);
                                if (tracking_distance != -1 && distance >= tracking_distance) continue;
                                mappedRecognitions.clear();
                                result.setLocation(location);
                                mappedRecognitions.add(result);
                                tracking_distance = distance;
                            }
                        }
                        // Sends at most one command every 150 ms, and only when a box passed the
                        // threshold; the send time also drives the follow timer's 600 ms reset.
                        if (mappedRecognitions.size() > 0 && System.currentTimeMillis() - lastTrackingTime > trackingTimeClip) {
                            lastTrackingTime = System.currentTimeMillis();
                            scoutTrackingCropCommand(mappedRecognitions.get(0).getLocation());
                        }
                        // Boxes are drawn and the scan animation stops only while following is
                        // still on, because a result can finish after cancelFollow has cleared
                        // isTracking.
                        if (isTracking && mappedRecognitions.size() > 0) {
                            tracker.trackResults(mappedRecognitions);
                            trackingOverlay.postInvalidate();
                            isDetected = true;
                            activity_camera_scanview.stopAnimation();
                        }

                        computingDetection = false;
                    }
                });
    }

    /**
     * Minimum interval in ms between tracking commands; four times it, 600 ms, is the follow
     * timer's period and reset limit.
     */
    private long trackingTimeClip = 150;

    /**
     * 跟踪运动接口命令
     */
    private void scoutTrackingCommand(RectF recognition) {
        // Full-frame variant. The turn is the centre offset divided by twice the width, zeroed
        // within 20% of the half width; the forward value is (area share − 0.2) / 0.2, and both
        // are sent negated. For example, a box covering 10% of the frame gives V_2 = −0.5, sent as
        // 0.5.
        float centerEnd = previewWidth / 2;
        float centerRec = recognition.centerX();
        double V_width = (centerRec - centerEnd) / (previewWidth * 2);
        if (Math.abs(centerRec - centerEnd) / (previewWidth / 2) <= 0.2) {
            V_width = 0;//仅在跟踪区域内
        }
        float w = recognition.right - recognition.left;
        float h = recognition.bottom - recognition.top;
        float scale = (w * h) / (previewWidth * previewHeight);
        double V_2 = (scale - 0.2f) / 0.2f;
        Log.i(TAG, "V_2:" + V_2);
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V " + 0.0 + " " + (-V_2) + " " + (-V_width), false));
        }
    }

    /**
     * 跟踪运动接口命令
     */
    private void scoutTrackingCropCommand(RectF recognition) {
        // Turns the chosen box into a "V" command. The second value comes from how far the box
        // area is from a quarter of the preview, and the third from how far its centre is from the
        // middle; the first is always 0.
        double V_width = 0, V_2 = 0;
        float centerEnd = previewWidth / 2;
        float centerRec = recognition.centerX();
        float w = recognition.right - recognition.left;
        float h = recognition.bottom - recognition.top;
        float scale = (w * h) / (previewWidth * previewHeight);

        float standardScale = 0.25f;
        // Area rule: nothing happens within 0.25 / 7.5 ≈ 0.0333 of the target share. Beyond that
        // the value is 64 × deviation², positive when the box is smaller than the target: a box
        // covering 10% gives 64 × 0.15² = 1.44, and one covering 40% gives −1.44.
        float deltaScale = standardScale - scale;
        //面积
        if (Math.abs(deltaScale) > standardScale / 7.5f) {
            V_2 = (deltaScale > 0) ? 64 * Math.pow((scale - standardScale), 2) : -64 * Math.pow((scale - standardScale), 2);
        }

        //横轴
        double ratio = (centerRec - centerEnd) / (previewWidth / 2);
        if (ratio > 0.2) {
            V_width = -Math.pow(ratio, 2);
            V_width = 0.18 * V_width;
        } else if (ratio < -0.2) {
            V_width = Math.pow(ratio, 2);
            V_width = 0.18 * V_width;
        }

        // The field is read once into a local, because a parameter reply on the main thread can
        // replace it while this runs on the inference thread.
        ParamBean.BodyBean.SystemBean systemBean = this.systemBean;
        double wheel = 1.0f;
        if (systemBean != null) {
            // The characters at indexes 5 and 6 of the hardware version select the factor: "00"
            // and "02" keep 1.0 and any other value gives 0.7. Without parameters, 1.0 is used.
            // substring throws if the string is shorter than 7 characters.
            String hardVer = systemBean.getHwVer().substring(5, 7);
            if (!hardVer.equals("00") && !hardVer.equals("02")) {
                wheel = 0.7f;
            }
        }
        V_width = wheel * V_width;
        // Small turns are dropped after the factor is applied. Ratio 0.3 gives 0.18 × 0.09 =
        // 0.0162, below 0.018, so it becomes 0; ratio 0.5 with factor 0.7 gives 0.0315 and is
        // sent.
        if (Math.abs(V_width) < 0.018) {
            V_width = 0;
        }
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, "V " + 0.0 + " " + (V_2) + " " + (V_width), false));
        }
    }

    /**
     * Synchronized on the activity. Posting is skipped when the handler is null, so work offered
     * after cancelFollow is dropped.
     */
    protected synchronized void runInBackgroundTensorflow(final Runnable r) {
        if (handlerTensorflow != null) {
            handlerTensorflow.post(r);
        }
    }

    protected synchronized void runInBackgroundStreamCover(final Runnable r) {
        if (handlerStreamCover != null) {
            handlerStreamCover.post(r);
        }

    }

    /**
     * Created in startFollow, then stopped and nulled in cancelFollow; the handlers are the only
     * way work reaches these threads.
     */
    private HandlerThread handlerThreadTensorflow;
    private Handler handlerTensorflow;
    private HandlerThread handlerThreadStreamCover;
    private Handler handlerStreamCover;


    /**
     * Compares the event's sensor with the registered accelerometer by name and reads its three
     * axes.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getName().equals(sensor.getName())
                && event.values.length >= 3) {
            float valueX = event.values[0];
            float valueY = event.values[1];
            float valueZ = event.values[2];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
