/*
 * Shows the camera's live video over a P2P link with a draggable rectangle on top, so the user can
 * edit the first area of a monitoring zone and send it back. setUpData reads the monitor settings
 * from the Intent and places the rectangle. onResume asks the camera to start, creates the video
 * and audio decoders and registers for EventBus events. Each video frame is decoded under
 * frameLock into the shared y/u/v buffers, and myHandler then resizes the view (message 1) or
 * draws the frame (message 2). onPause stops event delivery, sets isExit, releases the decoders
 * and stops the camera. The tick button sends the edited settings and closes the screen.
 */
package com.evrino.rollereye.UI.Activity.Monitor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evrino.ffmpeg.AudioDecoder;
import com.evrino.ffmpeg.GLFrameSurfaceView;
import com.evrino.ffmpeg.ffmpeg;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.AudioFrameMessage;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ParamBean;
import com.evrino.rollereye.Bean.VideoFrameMessage;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.CustomerView.RectView;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "ZoneActivity";
    //顶部导航栏
    private LinearLayout layout_left;
    private ImageButton right_img_btn;
    private TextView center_title;
    //内容
    private RectView activity_zone_rv;
    //解码
    private GLFrameSurfaceView surfaceView;
    private AudioDecoder audioDecoder;
    private ffmpeg player;

    private Handler myHandler;
    /**
     * Starting decode size. The buffers are sized from it: y holds 1920*1080 = 2,073,600 bytes,
     * and u and v hold a quarter of that each, 518,400 bytes.
     */
    private int w = 1920;
    private int h = 1080;
    private byte[] y = new byte[w * h];
    private byte[] u = new byte[w * h / 4];
    private byte[] v = new byte[w * h / 4];
    /**
     * Single-element arrays act as out-parameters. Decode writes into them the number of valid
     * bytes in each plane.
     */
    private int[] y_len = new int[1];
    private int[] u_len = new int[1];
    private int[] v_len = new int[1];
    /**
     * Set in onPause and checked under frameLock, so no frame is decoded after the decoder has
     * been released.
     */
    private boolean isExit = false;
    /**
     * Serializes Decode, DecoderRelease and the copy of the planes for drawing, because all three
     * touch the same buffers or the same decoder.
     */
    private final Object frameLock = new Object();

    /**
     * Corner points of the first area in monitor. moveOval rewrites them and initContour reads
     * them.
     */
    private List<ParamBean.BodyBean.MonitorBean.ZoneBean.AreasBean.ContourBean> contourBeanList;
    private Intent parentIntent;
    private P2PClient p2PClient;
    private ParamBean.BodyBean.MonitorBean monitor;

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
        setContentView(R.layout.activity_zone);
    }

    @Override
    protected void setUpView() {
        initView();//控件初始化
        initEvent();//控件事件
        initP2P();
    }

    private void initP2P() {
        p2PClient = Global.getInstance().getP2PClient(this);
    }

    protected void initView() {
        surfaceView = findViewById(R.id.surface_view);
        //顶部导航栏
        layout_left = findViewById(R.id.layout_left);
        right_img_btn = findViewById(R.id.right_img_btn);
        right_img_btn.setImageResource(R.drawable.ic_img_tick_blue);
        right_img_btn.setVisibility(View.VISIBLE);
        center_title = findViewById(R.id.center_title);
        center_title.setText(R.string.Activity_Zone);
        center_title.setVisibility(View.VISIBLE);

        //内容
        activity_zone_rv = findViewById(R.id.activity_zone_rv);

        loadingDialog = new LoadingDialog(this, true);

        // Passes decoder results from the thread that posts frames to the thread that owns this
        // handler, where the views can be changed.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1://更新界面大小
                        // arg1 and arg2 carry the new frame width and height from Rest.
                        int w = msg.arg1, h = msg.arg2;
                        ScaleViewPort(w, h);
                        break;
                    case 2://不更新界面大小
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // Copies each plane cut to its valid length while holding the lock, so a
                        // decode running at the same time cannot overwrite the buffers halfway
                        // through a copy.
                        synchronized (frameLock) {
                            surfaceView.update(Arrays.copyOf(y, y_len[0]), Arrays.copyOf(u, u_len[0]), Arrays.copyOf(v, v_len[0]));
                        }
                        surfaceView.setRenderShowPic(true);
                        //矩形
                        if (activity_zone_rv.getVisibility() == View.GONE) {
                            activity_zone_rv.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:

                        break;
                }
            }
        };
    }

    protected void initEvent() {
        layout_left.setOnClickListener(this);
        right_img_btn.setOnClickListener(this);

        activity_zone_rv.setOvalChangeListener(new RectView.OvalChangeListener() {
            @Override
            public void moveOval(float left, float top, float right, float bottom) {
                Log.i(TAG, "left:" + left + ",top:" + top + ",right:" + right + ",bottom:" + bottom);
                // Maps the rectangle to four corners in this order: top-left, top-right,
                // bottom-right, bottom-left. For example, left 10, top 20, right 110, bottom 80
                // gives (10,20), (110,20), (110,80), (10,80). Any list size other than four is
                // left unchanged.
                if (contourBeanList != null && contourBeanList.size() == 4) {
                    contourBeanList.get(0).setX(left);
                    contourBeanList.get(0).setY(top);

                    contourBeanList.get(1).setX(right);
                    contourBeanList.get(1).setY(top);

                    contourBeanList.get(2).setX(right);
                    contourBeanList.get(2).setY(bottom);

                    contourBeanList.get(3).setX(left);
                    contourBeanList.get(3).setY(bottom);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        //从Intent中获取监控区域数据
        parentIntent = getIntent();
        monitor = (ParamBean.BodyBean.MonitorBean) parentIntent.getSerializableExtra("monitor");
        // Assumes the "monitor" extra is present and has at least one area; otherwise this line
        // throws.
        ParamBean.BodyBean.MonitorBean.ZoneBean.AreasBean areasBean = monitor.getZone().getAreas().get(0);
        contourBeanList = areasBean.getContour();
        initContour();
    }

    private void initContour() {
        // Uses point 0 and the second-to-last point as opposite corners. With the four-point order
        // above, index size-2 = 2 is the bottom-right corner. At least three points are needed.
        if (contourBeanList != null && contourBeanList.size() > 2) {
            ParamBean.BodyBean.MonitorBean.ZoneBean.AreasBean.ContourBean contour_0 = contourBeanList.get(0);
            ParamBean.BodyBean.MonitorBean.ZoneBean.AreasBean.ContourBean contour_1 = contourBeanList.get(contourBeanList.size() - 2);

            activity_zone_rv.updateOval(contour_0.getX(), contour_0.getY(), contour_1.getX(), contour_1.getY());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();

        startCamera();

        //解码
        player = new ffmpeg();
        // The decoder must exist before this activity registers for events, because frame events
        // call player right away.
        player.DecoderInit(w, h);
        audioDecoder = new AudioDecoder();
        audioDecoder.prepare();

        // EventBus rejects registering the same subscriber twice, so the check keeps a repeated
        // resume safe.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        isExit = false;

    }

    private void startCamera() {
        if (p2PClient != null) {
            if (p2PClient.isConnected()) {
                // The loading dialog is shown only when a connection already exists, but the start
                // request is sent either way. The first drawn frame dismisses the dialog.
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_START,
                    ""));
        }
    }

    private void stopCamera() {
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_STOP,
                    ""));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // isExit is set before the release below. A decode that already holds the lock finishes
        // first, and every later frame is skipped.
        isExit = true;

        audioDecoder.release();

        synchronized (frameLock) {
            player.DecoderRelease();
        }

        stopCamera();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage msg) {
        if (msg.getType() == IoMessage.P2P_TYPE) {
            try {
                JSONObject jsonObject = new JSONObject(msg.getBody());
                Log.i(TAG, jsonObject.toString());
                jsonObject.getInt("id");

            } catch (Exception e) {

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(AudioFrameMessage audioFrameMessage) {

    }

    /**
     * POSTING mode runs the decode on the thread that posted the frame. The drawing is passed on
     * through myHandler.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void Event(VideoFrameMessage videoFrameMessage) {
        synchronized (frameLock) {
            if (isExit) {
                return;
            }
            int result = player.Decode(videoFrameMessage.getData(), videoFrameMessage.getData_length(), y, y_len, u, u_len, v, v_len);
            // On -2, Rest fills in the new frame size, which is sent as message 1. Zero or more
            // means a frame is ready in the buffers (message 2). Other negative results are
            // dropped.
            if (result == -2) {
                int[] w = new int[1];
                int[] h = new int[1];
                player.Rest(w, h);
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = w[0];
                msg.arg2 = h[0];
                myHandler.sendMessage(msg);
            } else if (result >= 0) {
                myHandler.sendEmptyMessage(2);
            }
        }
    }

    private void ScaleViewPort(int w, int h) {
        surfaceView.updateRenderWidthHeight(w, h);
        // Keeps the container's height and scales the width to match the frame's aspect ratio.
        // With a 720 px container and a 640x480 frame, bei is 1.5, so the container becomes
        // 960x720.
        double bei = findViewById(R.id.ly_videoView).getHeight() / (double) h;
        ViewGroup.LayoutParams ep = findViewById(R.id.ly_videoView).getLayoutParams();
        ep.width = (int) (w * bei);
        ep.height = (int) (h * bei);
        findViewById(R.id.ly_videoView).setLayoutParams(ep);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.right_img_btn:
                setParam();
                break;
            default:
                break;
        }
    }

    /**
     * Serializes the whole monitor, including the edited contour, with Gson and sends it under the
     * "monitor" key as a SYSTEM_SET_PARAM command. If the JSON conversion fails, the key is left
     * out but the command is still sent.
     */
    private void setParam() {
        RollerEyeApi.Command command = RollerEyeApi.Command.SYSTEM_SET_PARAM;

        JSONObject jsonObject = new JSONObject();
        JSONObject temp = null;
        try {
            Gson gson = new Gson();
            String jsonstr = gson.toJson(monitor);
            temp = new JSONObject(jsonstr);
            jsonObject.put("monitor", temp);
            Log.i(TAG, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE,
                    command.to_JSONstring(jsonObject)));
        }

        // The contour list is added to the Intent from getIntent. parentIntent, which setUpData
        // also read from getIntent, is returned as the result.
        Intent intent = getIntent();
        intent.putExtra("contour", (Serializable) contourBeanList);
        setResult(RESULT_OK, parentIntent);
        finish();
    }

}
