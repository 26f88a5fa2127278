/*
 * Lists the device's saved patrol routes, shows a live video preview, and sends route commands
 * through the inherited p2PClient, with replies and frames arriving over EventBus. While resumed
 * the activity owns an ffmpeg decoder. Frame events are decoded into shared plane buffers under
 * the activity lock, then copied and handed to the main-thread handler, which renders them or
 * resizes the viewport. A 2.5-second status poll mirrors the device's current patrol into the list
 * and re-sends the camera start command when frames stop. A separate 500 ms poll prunes finished
 * route-file downloads, which list replies start for files not complete locally. onResume and
 * onPause pair up event registration, decoder setup and release, and the status poll.
 */
package com.evrino.rollereye.UI.Activity.Monitor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.evrino.ffmpeg.GLFrameSurfaceView;
import com.evrino.ffmpeg.ffmpeg;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ServerBean.FileBean;
import com.evrino.rollereye.Bean.VideoFrameMessage;
import com.evrino.rollereye.Bean.WayPointBean;
import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.P2P.P2PDownload;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Activity.Setting.WiFiPwdActivity;
import com.evrino.rollereye.UI.Adapter.RouteAdapter;
import com.evrino.rollereye.Utils.DensityUtil;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the header, new-route, enlarge and schedule views, and as the
 * RouteAdapter callback for taps and long presses on route rows.
 */
public class PatrolActivity extends BaseStateActivity implements View.OnClickListener, RouteAdapter.onItemCallback {

    private String TAG = "PatrolActivity";

    private SwipeRecyclerView activity_patrol_path_rv;
    private RouteAdapter routeAdapter;
    /**
     * Counts status-poll ticks since the last decoded frame event. Each frame resets it to 0, and
     * the poll re-sends the camera start command whenever it is above 0 at a tick.
     */
    private int countCameraStatus = 0;
    /**
     * Passed to the RouteAdapter. The activity edits this list directly (clear, add, removeData)
     * and then asks the adapter to refresh, so list indexes and adapter positions are the same.
     */
    private List<WayPointBean> route_list = new ArrayList<>();
    private TextView center_title;
    private ImageButton right_btn;
    private CustomDialog editDialog;
    private LinearLayout layout_left;
    private ImageButton activity_patrol_enlarge;

    private Handler myHandler;
    private FrameLayout activity_patrol_videoView;
    private GLFrameSurfaceView activity_patrol_surface_view;
    private ffmpeg player;
    /**
     * Fixed decode buffers sized for a 2048x1150 frame: the Y plane holds 2048*1150 = 2,355,200
     * bytes, and each chroma plane a quarter of that, 588,800 bytes. The decoder is initialised
     * with the same w and h in onResume.
     */
    private int w = 2048, h = 1150;
    private byte y[] = new byte[w * h];
    private byte u[] = new byte[w * h / 4];
    private byte v[] = new byte[w * h / 4];
    /**
     * One-element arrays used as out-parameters. Decode writes into each one the number of valid
     * bytes it placed in the matching plane buffer.
     */
    private int y_len[] = new int[1];
    private int u_len[] = new int[1];
    private int v_len[] = new int[1];
    /**
     * True once a frame has been shown since the last resume. It gates hiding the animated
     * placeholder so that is done once. onResume clears it when there is no live connection.
     */
    private boolean isShowVideo = false;
    private ImageView activity_patrol_videoView_bg;
    private Button activity_patrol_new_route;
    private RelativeLayout activity_patrol_empty_ry;
    /**
     * Handles of the two polls. The status poll is restarted on each resume and disposed on pause.
     * The download poll lives from setUpData until onDestroy.
     */
    private Disposable myCheckeStatusDisposable;
    private RelativeLayout activity_patrol_schedule_ly;
    private Disposable checkDownloadDisposable;
    /**
     * Kept so that a second prompt is not stacked while one is showing, and so onPause can dismiss
     * it.
     */
    private CustomDialog checkDefaultWiFiDirectDialog;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_patrol);
    }

    @Override
    protected void setUpView() {
        // initView must run first because initEvent attaches listeners to the views it looks up.
        // initHandler comes last, and the handler it creates is used by frame events and the
        // new-route dialog.
        initView();
        initEvent();
        initHandler();
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        layout_left.setOnClickListener(this);
        activity_patrol_new_route.setOnClickListener(this);
        activity_patrol_enlarge.setOnClickListener(this);
        activity_patrol_schedule_ly.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        center_title.setText(R.string.Patrol);
        center_title.setVisibility(View.VISIBLE);

        activity_patrol_schedule_ly = findViewById(R.id.activity_patrol_schedule_ly);

        activity_patrol_videoView = findViewById(R.id.activity_patrol_videoView);
        activity_patrol_surface_view = findViewById(R.id.activity_patrol_surface_view);
        activity_patrol_enlarge = findViewById(R.id.activity_patrol_enlarge);
        activity_patrol_new_route = findViewById(R.id.activity_patrol_new_route);

        activity_patrol_videoView_bg = findViewById(R.id.activity_patrol_videoView_bg);

        Glide.with(this).asGif().load(R.drawable.ic_img_video_bg).into(activity_patrol_videoView_bg);

        activity_patrol_empty_ry = findViewById(R.id.activity_patrol_empty_ry);

        initSwipeRecycleView();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);

        // Started once per activity instance rather than on each resume, so downloads begun in
        // earlier resumes keep being pruned while the activity is paused.
        checkDownloadProgress();

    }

    private void initSwipeRecycleView() {

        activity_patrol_path_rv = findViewById(R.id.activity_patrol_path_rv);

        SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int i) {
                // The delete item is a 50x50 dp square with an error-coloured background. It is
                // the only menu item and is added on the right side of every row.
                int width = DensityUtil.dip2px(PatrolActivity.this, 50);

                int height = DensityUtil.dip2px(PatrolActivity.this, 50);

                SwipeMenuItem deleteItem = new SwipeMenuItem(PatrolActivity.this)
                        .setBackground(new ColorDrawable(getColor(R.color.errorTextColor)))
                        .setImage(R.drawable.ic_img_delete_white_padding)
                        .setTextColor(Color.WHITE)
                        .setWidth(width)
                        .setHeight(height);
                swipeRightMenu.addMenuItem(deleteItem);// 添加一个按钮到右侧菜单。
            }
        };

        // 设置监听器。
        activity_patrol_path_rv.setSwipeMenuCreator(mSwipeMenuCreator);


        // 菜单点击监听。
        OnItemMenuClickListener onItemMenuClickListener = new OnItemMenuClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
                // The menu is closed before acting, so the swipe state is reset even when the
                // delete is later declined in the confirmation dialog.
                menuBridge.closeMenu();

                // 左侧还是右侧菜单：
                int direction = menuBridge.getDirection();
                // 菜单在Item中的Position：
                int menuPosition = menuBridge.getPosition();

                // Only the right menu holds an item, so a right-side click always means delete for
                // the row at adapterPosition.
                if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                    deleteSchedule(adapterPosition);
                }
            }
        };

        // 注册菜单点击监听。
        activity_patrol_path_rv.setOnItemMenuClickListener(onItemMenuClickListener);

        routeAdapter = new RouteAdapter(PatrolActivity.this, route_list, this);


        activity_patrol_path_rv.setLayoutManager(new LinearLayoutManager(this));
        activity_patrol_path_rv.setItemAnimator(new DefaultItemAnimator());
        activity_patrol_path_rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        activity_patrol_path_rv.setAdapter(routeAdapter);
    }

    private void deleteSchedule(int adapterPosition) {
        // Asks for confirmation first. The adapterPosition captured here is the index read when
        // Yes is pressed, so it refers to route_list as it is at that moment.
        myCustomerDialog(getString(R.string.waypoint_delete_tips)
                , getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RollerEyeApi.Command cmd = RollerEyeApi.Command.NAV_DELETE;
                        JSONObject body = new JSONObject();

                        try {
                            JSONArray jsonArray = new JSONArray();
                            // The device receives the route name wrapped in a one-element array
                            // under "name". For a route called "A" the body is {"name":["A"]}.
                            jsonArray.put(route_list.get(adapterPosition).getName());
                            body.put("name", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Nothing is sent or removed while disconnected. In that case the dialog
                        // just closes and the row stays.
                        if (p2PClient != null && p2PClient.isConnected()) {
                            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(body)));

                            // The row is removed locally right after sending, without waiting for
                            // a reply. The next list reply rebuilds route_list from the device.
                            routeAdapter.removeData(adapterPosition);

                            if (route_list.size() > 0) {
                                activity_patrol_empty_ry.setVisibility(View.GONE);
                            } else {
                                activity_patrol_empty_ry.setVisibility(View.VISIBLE);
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

    private void initHandler() {
        // The no-argument Handler binds to the looper of the thread running initHandler. Decoder
        // output from other threads is therefore applied to views on that thread. Exceptions are
        // caught per message so a bad payload cannot end the loop.
        myHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);


                try {
                    switch (msg.what) {
                        case 1:

                            int arg1 = msg.arg1;
                            int arg2 = msg.arg2;


                            // Sent after the decoder is reset, with the new frame width in arg1
                            // and height in arg2.
                            ScaleViewPort(arg1, arg2);

                            break;

                        // A decoded frame's planes arrive in msg.obj. The first frame hides the
                        // animated placeholder.
                        case 2:

                            if (!isShowVideo) {
                                isShowVideo = true;

                                activity_patrol_videoView_bg.setVisibility(View.GONE);
                            }


                            // Copies made on the decoding thread trim each plane to the length the
                            // decoder reported, so the renderer never sees stale bytes past the
                            // end of the frame.
                            byte[][] planes = (byte[][]) msg.obj;
                            activity_patrol_surface_view.update(planes[0], planes[1], planes[2]);
                            activity_patrol_surface_view.setRenderShowPic(true);

                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Last frame indexes seen, split by par3: frames with par3 of 1 update index_iframe and all
     * others update index_bframe. Both start at 0, and the gap check below is skipped until both
     * are set.
     */
    long index_iframe = 0, index_bframe = 0;

    /**
     * Runs on whichever thread posts the frame. It is synchronized on the activity so that
     * onPause's release of the decoder, also under this lock, cannot overlap a Decode call.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public synchronized void Event(VideoFrameMessage message) {
        // Any frame, even one that cannot be decoded, counts as the camera being alive for the
        // status poll.
        countCameraStatus = 0;

        // player is null between onPause and the next onResume, so late frames are ignored.
        if (player == null) {
            return;
        }

        if (message.getPar3() == 1) {
            index_iframe = message.getIndex();
        } else {
            index_bframe = message.getIndex();
        }

        // Decodes into the shared y, u and v buffers, overwriting the previous frame's planes.
        int result = player.Decode(message.getData(), message.getData_length(), y, y_len, u, u_len, v, v_len);

        // A result of -2 makes the decoder report its new frame size through the two out-arrays.
        // That size is posted as message 1 so the view is resized on the handler thread. No frame
        // is rendered for this input.
        if (result == -2) //表示需要重新初始化
        {
            int[] size2 = new int[1];
            int[] size3 = new int[1];
            player.Rest(size2, size3);

            Message msg2 = new Message();
            msg2.what = 1;
            msg2.arg1 = size2[0];
            msg2.arg2 = size3[0];
            myHandler.sendMessage(msg2);


        } else if (result >= 0) {

            // Frames are decoded even when dropped, so the decoder keeps its state. With both
            // indexes set, a frame whose par3 is not 1 is skipped when it is more than 30 past the
            // last par3-1 frame. For example, iframe 100 and bframe 135 give a gap of 35, so it is
            // dropped.
            if (index_iframe != 0 &&
                    index_bframe != 0 &&
                    message.getPar3() != 1 && Math.abs(index_bframe - index_iframe) > 30) {
                Log.i(TAG, "drop frame:" + message.getIndex());
                return;
            }

            // Copies are needed because the next Decode call reuses y, u and v while this message
            // may still be waiting on the handler queue.
            myHandler.obtainMessage(2, new byte[][]{Arrays.copyOf(y, y_len[0]), Arrays.copyOf(u, u_len[0]), Arrays.copyOf(v, v_len[0])}).sendToTarget();
        }
    }

    /**
     * Fits the decoded size to the surface's current size. Surfaces narrower than 16:9 scale by
     * height, the rest by width. For example, a 1080x720 surface (1.5) with a 1920x1080 frame uses
     * 720/1080 = 0.667, giving 1280x720. A 1920x800 surface (2.4) uses 1920/1920 = 1, giving
     * 1920x1080.
     */
    private void ScaleViewPort(int decode_width, int decode_height) {
        double ratio = 0;
        double surfaceview_width = (double) activity_patrol_surface_view.getWidth();
        double surfaceview_height = (double) activity_patrol_surface_view.getHeight();

        double surfacview_ratio = (double) surfaceview_width / surfaceview_height;
        if (surfacview_ratio < ((double) (16f / 9f))) {
            ratio = (double) surfaceview_height / (double) decode_height;
        } else {
            ratio = (double) surfaceview_width / (double) decode_width;
        }

        int neww = (int) (decode_width * ratio);
        int newh = (int) (decode_height * ratio);

        // The renderer is told the decoded frame size, while the layout params below set the
        // on-screen size.
        activity_patrol_surface_view.updateRenderWidthHeight(decode_width, decode_height);

        ViewGroup.LayoutParams layoutParams = findViewById(R.id.activity_patrol_surface_view).getLayoutParams();

        layoutParams.width = neww;
        layoutParams.height = newh;

        findViewById(R.id.activity_patrol_surface_view).setLayoutParams(layoutParams);

        Log.i(TAG, "Width:" + decode_width + " -Height:" + decode_height);
        Log.i(TAG, "scale:" + ratio);
        Log.i(TAG, "neww:" + neww + " -newh:" + newh);

    }

    private void checkStauts() {
        // First tick after 500 ms, then every 2500 ms, emitted on a new thread and handled on the
        // main thread. The subscription is disposed in onPause and recreated by onResume or
        // reCheckStatus.
        Observable.interval(500, 2500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        myCheckeStatusDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {

                        if (p2PClient != null && p2PClient.isConnected()) {

                            if (systemStatus != null && systemStatus.getBody() != null) {
                                String patrolName = systemStatus.getBody().getNavigate().getPatrolName();
                                // The adapter's patrol name is replaced only when the device
                                // reports one that differs, which avoids refreshing the list on
                                // every tick.
                                if (patrolName != null && !routeAdapter.getPatrolName().equals(patrolName)) {
                                    routeAdapter.setPatrolName(patrolName);
                                    routeAdapter.updateUI();
                                }

                                // The new-route button is disabled while the device reports patrol
                                // as 1, and enabled for any other value.
                                if (systemStatus.getBody().getNavigate().getPatrol() == 1) {
                                    activity_patrol_new_route.setEnabled(false);
                                } else {
                                    activity_patrol_new_route.setEnabled(true);
                                }
                            }

                            // A value above 0 means at least one tick has passed without a frame
                            // resetting the counter, so the camera start command is sent again.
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

    /**
     * Downloads started from list replies. Entries are added and removed only on the main thread:
     * by the IoMessage handler, by the pruning poll that observes on the main thread, and by
     * onPause.
     */
    private List<P2PDownload> p2PdownloadList = new ArrayList<>();

    private void checkDownloadProgress() {

        // Ticks every 500 ms. The removal loop runs on the main thread through observeOn, so it
        // never iterates the list at the same time as the code that adds to it.
        Observable.interval(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        checkDownloadDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {

                        Iterator<P2PDownload> iterator = p2PdownloadList.iterator();

                        // drop downloads that have finished or failed
                        while (iterator.hasNext()) {
                            P2PDownload p2PDownload = iterator.next();

                            // Status 2 and -1 are the same end states that isDownloading ignores.
                            if (p2PDownload.getDownloadStatus() == 2
                                    || p2PDownload.getDownloadStatus() == -1) {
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

    private void queryWayPointList() {
        // The list request has no body. Its reply is handled in Event(IoMessage) and rebuilds
        // route_list.
        RollerEyeApi.Command CMD = RollerEyeApi.Command.NAV_LIST;

        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, CMD.to_JSONstring(null)));
        }
    }

    /**
     * The start and stop commands carry an empty body and are sent whether or not the client
     * reports a connection.
     */
    private void startCamera() {
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_START, ""));
        }
    }

    private void stopCamera() {
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.IOTYPE_USER_IPCAM_STOP, ""));
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectMessageEvent connectMessageEvent) {
        super.Event(connectMessageEvent);

        // Only connect messages tagged 35 trigger a refresh. In WiFi Direct mode any such message
        // does. In other modes the message body must equal the default P2P client stored in
        // SharedPreferenceData.
        if (connectMessageEvent.getMessage().getTag() == 35) {

            if (Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
                checkWiFiDirect();

                queryWayPointList();
            } else {
                if (connectMessageEvent.getMessage().getBody() != null) {
                    if (connectMessageEvent.getMessage().getBody()
                            .equals(SharedPreferenceData.getDefaultP2PClient(this))) {
                        queryWayPointList();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Registration is checked first because the base class or an earlier resume may already
        // have registered this activity.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // A fresh decoder is created on every resume, because onPause releases it and sets player
        // to null.
        player = new ffmpeg();
        player.DecoderInit(w, h);

        startCamera();

        checkStauts();

        queryWayPointList();

        // Without a live connection, the placeholder is shown again and isShowVideo is cleared, so
        // the next decoded frame hides it.
        if (p2PClient == null || (p2PClient != null && !p2PClient.isConnected())) {
            isShowVideo = false;
            activity_patrol_videoView_bg.setVisibility(View.VISIBLE);
        }

        checkWiFiDirect();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering first stops new frame deliveries before the decoder is released below.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (myCheckeStatusDisposable != null) {
            myCheckeStatusDisposable.dispose();
        }

        if (checkDefaultWiFiDirectDialog != null) {
            checkDefaultWiFiDirectDialog.dismiss();
        }

        this.stopCamera();

        // Takes the same lock as the frame handler, so a Decode already running finishes before
        // DecoderRelease. Clearing player then makes later frame events return early.
        synchronized (this) {
            player.DecoderRelease();

            player = null;
        }

        // Each tracked download is ended but stays in the list. The pruning poll removes entries
        // once their status becomes 2 or -1.
        if (p2PdownloadList.size() > 0) {
            for (int i = 0; i < p2PdownloadList.size(); i++) {
                p2PdownloadList.get(i).downloadEnd();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (editDialog != null) {
            editDialog.dismiss();
        }

        // The download poll is disposed here rather than in onPause, matching its start in
        // setUpData.
        if (checkDownloadDisposable != null) {
            checkDownloadDisposable.dispose();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // One Intent object is shared by the two branches that open another screen. Back just
        // finishes the activity.
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;

            case R.id.activity_patrol_schedule_ly:
                intent.setClass(PatrolActivity.this, ScheduleActivity.class);
                startActivity(intent);
                break;

            case R.id.activity_patrol_new_route:
                newRoute();
                break;

            case R.id.activity_patrol_enlarge:
                intent.setClass(PatrolActivity.this, Camera2Activity.class);
                startActivity(intent);
                break;
        }
    }

    private void checkWiFiDirect() {
        // Only sent in WiFi Direct mode: a DEVICE_SN command whose body holds the current user id
        // under "userID".
        if (Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
            RollerEyeApi.Command CMD = RollerEyeApi.Command.DEVICE_SN;
            JSONObject body = new JSONObject();

            try {
                body.put("userID", Global.getInstance().getUser_id());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (p2PClient != null) {
                p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, CMD.to_JSONstring(body)));
            }
        }
    }

    private void newRoute() {
        if (p2PClient != null && p2PClient.isConnected() && systemStatus != null) {

            // A new route can only be started when the battery's charging value is 1. Otherwise a
            // tip dialog is shown. With no connection or no status yet, the click does nothing.
            if (systemStatus.getBody().getBattary().getCharging() == 1) {
                EditText editText = new EditText(PatrolActivity.this);
                editText.setText("");
                editText.setBackground(null);

                editText.setHint(R.string.waypoint_save_title);
                editText.setPadding(DensityUtil.dip2px(PatrolActivity.this, 10),
                        DensityUtil.dip2px(PatrolActivity.this, 10),
                        DensityUtil.dip2px(PatrolActivity.this, 10),
                        DensityUtil.dip2px(PatrolActivity.this, 10));

                CustomDialog.Builder editBuilder = new CustomDialog.Builder(PatrolActivity.this);
                editBuilder.setTitle(getString(R.string.Note));
                editBuilder.setContentView(editText);
                editBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String routeName = editText.getText().toString();

                        // A blank or whitespace-only name leaves the dialog open and sends
                        // nothing.
                        if (!routeName.trim().equals("")) {

                            dialog.dismiss();

                            RollerEyeApi.Command CMD_END = RollerEyeApi.Command.NAV_OUT;
                            RollerEyeApi.Command CMD = RollerEyeApi.Command.NAV_START;
                            JSONObject body = new JSONObject();

                            try {
                                if (routeName != null) {
                                    body.put("pathName", routeName);
                                } else {
                                    body.put("pathName", "");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (p2PClient != null) {
                                // NAV_OUT is sent before NAV_START, with the name under
                                // "pathName". The camera screen then opens, whatever the device
                                // replies.
                                p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, CMD_END.to_JSONstring(null)));

                                p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, CMD.to_JSONstring(body)));
                            }

                            Intent intent = new Intent();
                            intent.setClass(PatrolActivity.this, Camera2Activity.class);
                            startActivity(intent);

                        }

                    }
                });
                editBuilder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                editDialog = editBuilder.create();


                editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        editText.requestFocus();
                        editText.setFocusableInTouchMode(true);
                        // The keyboard request is posted 100 ms after the dialog's show callback.
                        // It uses the dialog's focused view, which the requestFocus above makes
                        // the edit field.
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
                // The same charging check fails here. The dialog has only an OK button, and no
                // negative button is passed.
                myCustomerDialog(getString(R.string.waypoint_out_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, null).show();
            }

        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage ioMessage) {
        super.Event(ioMessage);

        // Only P2P replies are parsed. Any missing key or non-JSON body raises JSONException,
        // which is printed and ends handling of that message.
        if (ioMessage.getType() == IoMessage.P2P_TYPE) {
            try {
                JSONObject object = new JSONObject(ioMessage.getBody());

                int id = object.getInt("id");

                Log.i(TAG, object.toString());


                if (id == 5005) {
                    Log.i(TAG, object.toString());
                    JSONObject body = object.getJSONObject("body");
                    int status = body.getInt("status");
                    if (status == 0) { //0 表示成功
                        // The list is cleared only when status is 0, then refilled from the
                        // "paths" string array with ids 0..n-1 and empty create times. A failure
                        // partway through leaves a partial list and skips the refresh below.
                        route_list.clear();
                        JSONArray paths = body.getJSONArray("paths");
                        for (int j = 0; j < paths.length(); j++) {
                            WayPointBean route_bean = new WayPointBean();
                            route_bean.setCreateTime("");
                            route_bean.setId(j);
                            route_bean.setName(paths.getString(j));
                            route_list.add(route_bean);
                        }

                        // "pathlist" is optional. Each entry's size, name, create_time and path
                        // describe a file to keep in the per-device document folder.
                        JSONArray pathList = body.optJSONArray("pathlist");
                        if (pathList != null) {
                            for (int j = 0; j < pathList.length(); j++) {
                                JSONObject pathObject = pathList.getJSONObject(j);
                                FileBean fileBean = new FileBean();
                                fileBean.setFileSize(pathObject.getLong("size"));
                                fileBean.setFileName(pathObject.getString("name"));
                                fileBean.setSession(Global.getInstance().getDownloadSession());
                                fileBean.setCreateTime(pathObject.getString("create_time"));
                                fileBean.setRemote_path(pathObject.getString("path"));
                                // The local path is the document folder for the client's serial
                                // number, joined with the remote-supplied file name.
                                String documentPath = FilePathController.getInstance().getDocumentPath(p2PClient.getSn());
                                fileBean.setLocal_path(documentPath + File.separator + fileBean.getFileName());

                                // Entries whose name resolves outside the document folder, such as
                                // one containing "..", are skipped and never downloaded.
                                if (!isInsideFolder(new File(documentPath), new File(fileBean.getLocal_path()))) {
                                    continue;
                                }

                                // Marks the bean type 1 if a local file of the same name and size
                                // exists, or 2 if one exists with another size.
                                scanLocalFile(fileBean);

                                // A download starts unless the bean's download status is 2, the
                                // local copy is complete (type 1), or an active download for the
                                // same name exists. A partial local copy (type 2) is downloaded
                                // again.
                                if (fileBean.getDownload_status() != 2
                                        && fileBean.getType() != 1
                                        && !isDownloading(fileBean.getFileName())
                                        && p2PClient != null) {

                                    P2PDownload p2PDownload = new P2PDownload(fileBean, p2PClient);

                                    p2PDownload.downloadBegin();

                                    // Tracked so that isDownloading can prevent duplicates,
                                    // onPause can end the download, and the pruning poll can
                                    // remove it.
                                    p2PdownloadList.add(p2PDownload);

                                }
                            }
                        }

                        routeAdapter.updateUI();

                        if (route_list.size() > 0) {
                            activity_patrol_empty_ry.setVisibility(View.GONE);
                        } else {
                            activity_patrol_empty_ry.setVisibility(View.VISIBLE);
                        }
                    }

                } else if (id == 5006) {
                    JSONObject body = object.getJSONObject("body");
                    // Status 0 restarts the polls so the new state is read within 500 ms. Status
                    // -2 shows a low-battery snackbar. Other statuses are ignored.
                    if (body.getInt("status") == 0) {
                        reCheckStatus();
                    } else if (body.getInt("status") == -2) {
                        Snackbar.make(activity_patrol_schedule_ly, getString(R.string.waypoint_patrol_low_tips), Snackbar.LENGTH_SHORT).show();
                    }

                } else if (id == 1001) {
                    // When "init" is true, the user must change the WiFi password. If a prompt is
                    // already showing, nothing more is done. OK opens the password screen, and
                    // Cancel closes this activity.
                    boolean isDefault = object.getJSONObject("body").getBoolean("init");

                    if (isDefault) {
                        if (checkDefaultWiFiDirectDialog != null && checkDefaultWiFiDirectDialog.isShowing()) {
                            return;
                        } else {
                            checkDefaultWiFiDirectDialog = myCustomerDialog(getString(R.string.wifi_password_must_change),
                                    getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.setClass(PatrolActivity.this, WiFiPwdActivity.class);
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

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. A separator is
     * appended to the base so that "/docs/abc" does not count as inside "/docs/ab". The base
     * itself is not inside itself, and any IOException yields false.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /** Ended (2) and failed (-1) downloads stay listed until the pruning timer runs, and don't count. */
    private boolean isDownloading(String fileName) {
        // Matching is by file name only, so two entries with the same name but different remote
        // paths count as one download.
        for (P2PDownload download : p2PdownloadList) {
            if (download.getDownloadStatus() != 2 && download.getDownloadStatus() != -1
                    && fileName.equals(download.getP2PdownloadBean().getFileName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks in the same per-device document folder used for the local path. If the folder is
     * empty, unreadable or has no same-named regular file, the bean's type is left unchanged.
     */
    private void scanLocalFile(FileBean fileBean) {
        File file = new File(FilePathController.getInstance().getDocumentPath(p2PClient.getSn()));

        if (file.listFiles() != null && file.listFiles().length > 0) {
            File[] files = file.listFiles();

            for (File f : files) {
                if (!f.isDirectory()) {
                    if (f.getName().equals(fileBean.getFileName())) {
                        // 1: local copy complete, 2: local copy incomplete
                        if (f.length() == fileBean.getFileSize()) {
                            fileBean.setType(1);
                            break;
                        } else {
                            fileBean.setType(2);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void reCheckStatus() {
        // Each poll is restarted only if it was started before, which is the case when its
        // disposable is non-null. Restarting gives an early first tick instead of waiting for the
        // next period.
        if (myWiFiDisposable != null) {
            myWiFiDisposable.dispose();
            getConnectStatus();
        }

        if (myCheckeStatusDisposable != null) {
            myCheckeStatusDisposable.dispose();
            checkStauts();
        }
    }

    /**
     * Cancel has no body. The list shows the change on a later status tick, when the device
     * reports a different patrol name.
     */
    private void cancelNav() {
        RollerEyeApi.Command CMD = RollerEyeApi.Command.NAV_CANCEL;
        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, CMD.to_JSONstring(null)));
        }
    }

    @Override
    public void onItemClick(View view, int position) {

        // Tapping the route the device is patrolling offers to cancel it. Any other route may
        // start a patrol.
        if (routeAdapter.getPatrolName().equals(route_list.get(position).getName())) {

            myCustomerDialog(getString(R.string.waypoint_cancel)
                    , getString(R.string.OK), new DialogInterface.OnClickListener() {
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
        } else {
            if (systemStatus != null) {
                if (systemStatus.getBody().getBattary().getCharging() == 1) {
                    // A patrol starts only when charging is 1 and no patrol is running (empty
                    // patrol name). If another patrol is running, the tap does nothing.
                    if (routeAdapter.getPatrolName().equals("")) {
                        startNav(position);
                    }
                } else {
                    // Shown when charging is not 1. With no status received yet, the tap does
                    // nothing.
                    myCustomerDialog(getString(R.string.waypoint_patrol_tips), getString(R.string.OK)
                            , new DialogInterface.OnClickListener() {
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
    public void onItemLongClick(View view, int position) {
        deleteSchedule(position);
    }


    /**
     * Sends the route name under "path". The list shows the change on a later status tick, when
     * the device reports the new patrol name.
     */
    private void startNav(int adapterPosition) {

        RollerEyeApi.Command cmd = RollerEyeApi.Command.NAV_PATROL;
        JSONObject body = new JSONObject();

        try {
            body.put("path", route_list.get(adapterPosition).getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (p2PClient != null) {
            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(body)));
        }

    }
}
