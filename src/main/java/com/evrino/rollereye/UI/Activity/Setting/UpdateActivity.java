/*
 * Drives a firmware update of the connected device over the P2P client and shows its progress on
 * screen. On each resume, initData sends a version query and starts a 2 s status poll. Replies
 * arrive through the EventBus handler Event, which fills in the version text, stores
 * newFirmwareSW, and then switches buttons and progress on the step field of later status reports.
 * download() and update() send their commands and restart the poll; update() also runs a 180 s
 * timer that moves the bar and finishes through updateSuccess(). updateFlag marks an install in
 * flight, so exit() asks for confirmation before leaving.
 */
package com.evrino.rollereye.UI.Activity.Setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.OtaBean;
import com.evrino.rollereye.Bean.OtaStatusBean;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.Utils.CommonUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends BaseStateActivity implements View.OnClickListener {

    /**
     * Log tag taken from the runtime class, so a subclass logs under its own simple name.
     */
    private String TAG = this.getClass().getSimpleName();

    private LinearLayout layout_left;

    private TextView center_title;

    private Button activity_download_btn, activity_update_btn;

    private TextView activity_update_version, activity_update_content, activity_update_disconnect_note, activity_update_title
            ,activity_update_progress_note,activity_update_progress_tv;

    private ImageView activity_update_img;

    private LinearLayout activity_update_progress_layout;

    /**
     * Last version reply whose status was 0, parsed whole from the message body.
     */
    private OtaBean otaBean;

    /**
     * Last status report whose status was 0, parsed whole from the message body.
     */
    private OtaStatusBean otaStatusBean;

    /**
     * newFirmwareSW is the raw version string from a version reply with status 0 and stays null
     * until one arrives; status reports are ignored while it is null. otaStatusSW is the version
     * named in the latest status report.
     */
    private String newFirmwareSW, otaStatusSW;

    /**
     * Handle of the 180 s progress timer started by update(). It is disposed on success, on a step
     * -1 report, before a new update() timer starts, and in onDestroy.
     */
    private Disposable mDisposable;

    /**
     * Handle of the 2 s status poll. Every caller that starts a poll (onResume, download, update)
     * disposes this one first, so only one poll sends queries at a time.
     */
    private Disposable mCheckStatusDisposable;

    private ProgressBar activity_update_progress_bar;

    /**
     * True from sending the update command until updateSuccess() or a step -1 report. While it is
     * true, leaving the screen needs confirmation.
     */
    private boolean updateFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_update);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);
    }

    /**
     * Runs on every resume. When connected, it queries the version and starts the status poll.
     * Otherwise it shows the disconnected image and hides the version, content, progress and
     * install views.
     */
    private void initData() {
        if (p2PClient != null && p2PClient.isConnected()) {
            activity_update_disconnect_note.setVisibility(View.GONE);
            activity_update_img.setImageResource(R.drawable.ic_img_update_car);
            checkVersion();
            checkOtaStatus();
        } else {
            activity_update_title.setText(R.string.setting_update_no_firmware);
            activity_update_disconnect_note.setVisibility(View.VISIBLE);
            activity_update_img.setImageResource(R.drawable.ic_img_update_car_disconnect);
            activity_update_content.setVisibility(View.GONE);
            activity_update_version.setVisibility(View.GONE);
            activity_update_progress_layout.setVisibility(View.GONE);
            activity_update_btn.setVisibility(View.GONE);
        }
    }

    /**
     * The loading dialog shown here is dismissed when Event handles the version reply, whatever
     * status that reply carries.
     */
    private void checkVersion() {
        RollerEyeApi.Command cmd =
                RollerEyeApi.Command.OTA_QUERY_NEW_VERSION;
        if (p2PClient != null && p2PClient.isConnected()) {
            loadingDialog.autoShow();
            p2PClient.sendIOMessage(
                    new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(null)));
        }
    }

    /**
     * Polling starts with a tick at once, then one every 2000 ms. Each tick sends a status query
     * from the main thread, and polling runs until the disposable is disposed. onError and
     * onComplete do nothing.
     */
    private void checkOtaStatus() {
        Observable.interval(0, 2000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers
                        .mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCheckStatusDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (p2PClient != null) {
                            RollerEyeApi.Command cmd =
                                    RollerEyeApi.Command.OTA_STATUS;
                            if (p2PClient != null)
                                p2PClient.sendIOMessage(
                                        new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(null)));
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
     * EventBus delivers this on the main thread, so views are updated directly. super.Event sees
     * every message first. Only P2P_TYPE bodies are parsed here, switching on their id; a
     * JSONException from a missing key ends handling of that message with a stack trace.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage msg) {
        super.Event(msg);
        if (msg.getType() == IoMessage.P2P_TYPE) {
            try {
                JSONObject jsonObject = new JSONObject(msg.getBody());
                int id = jsonObject.getInt("id");
                switch (id) {
                    case 3011://OTA状态(OTA)
                        // Status report: acted on only when its status is 0 and a version reply
                        // has already set newFirmwareSW.
                        JSONObject body = jsonObject.getJSONObject("body");
                        int status = body.getInt("status");
                        if (status == 0) {
                            otaStatusBean = new Gson().fromJson(msg.getBody(), OtaStatusBean.class);
                            otaStatusSW = otaStatusBean.getBody().getVer();
                            Log.i(TAG, new Gson().toJson(otaStatusBean));
                            if (newFirmwareSW != null && otaStatusSW != null) {
                                // Step 3 shows the percentage reported by the device and hides the
                                // download button. Step 4 offers the install button, and step 7
                                // closes the dialog from update() and shows progress with tips1.
                                // Step 8 ends as success, and step -1 stops the timer and clears
                                // updateFlag. Any other step changes nothing.
                                if (otaStatusBean.getBody().getStep() == 3) {
                                    activity_update_progress_layout.setVisibility(View.VISIBLE);
                                    activity_update_progress_note.setText(R.string.setting_update_progress_tips2);
                                    activity_update_progress_bar.setProgress(otaStatusBean.getBody().getProgress());
                                    // A reported progress of 42 sets the bar to 42 and the text to
                                    // "42%".
                                    activity_update_progress_tv.setText(otaStatusBean.getBody().getProgress() + "%");
                                    activity_download_btn.setVisibility(View.GONE);
                                } else if (otaStatusBean.getBody().getStep() == 4) {
                                    activity_update_progress_layout.setVisibility(View.GONE);
                                    activity_update_btn.setVisibility(View.VISIBLE);
                                    activity_download_btn.setVisibility(View.GONE);
                                } else if(otaStatusBean.getBody().getStep() == 7){
                                    if (loadingDialog != null){
                                        loadingDialog.dismiss();
                                    }
                                    activity_update_progress_note.setText(R.string.setting_update_progress_tips1);
                                    activity_update_progress_layout.setVisibility(View.VISIBLE);
                                    activity_update_btn.setVisibility(View.GONE);
                                    activity_download_btn.setVisibility(View.GONE);
                                }else if(otaStatusBean.getBody().getStep() == 8){
                                    updateSuccess();
                                }else if(otaStatusBean.getBody().getStep() == -1){
                                    if (loadingDialog != null){
                                        loadingDialog.dismiss();
                                    }
                                    updateFlag = false;
                                    if (mDisposable != null) {
                                        mDisposable.dispose();
                                    }
                                    // A message equal to "9003" brings back the download button
                                    // and the new-firmware title. Any other message hides progress
                                    // and the install button and shows the no-firmware title.
                                    if (otaStatusBean.getBody().getMsg().equals("9003")){
                                        activity_update_progress_layout.setVisibility(View.GONE);
                                        activity_download_btn.setVisibility(View.VISIBLE);
                                        activity_update_title.setText(R.string.setting_update_new_firmware);
                                    }else{
                                        activity_update_progress_layout.setVisibility(View.GONE);
                                        activity_update_btn.setVisibility(View.GONE);
                                        activity_update_title.setText(R.string.setting_update_no_firmware);
                                    }

                                }
                            }
                        }
                        break;
                    case 3006://检测新版本
                        // Version reply: the dialog is dismissed before the status test, so it
                        // also closes when the query fails.
                        JSONObject body1 = jsonObject.getJSONObject("body");
                        int status1 = body1.getInt("status");
                        loadingDialog.dismiss();
                        if (status1 == 0) {
                            otaBean = new Gson().fromJson(msg.getBody(), OtaBean.class);
                            Log.i(TAG, new Gson().toJson(otaBean));
                            String fileSize = CommonUtils.sizeFromLong2Text(otaBean.getBody().getSize());

                            // Underscores become dots for display only, e.g. 1_0_5 becomes 1.0.5;
                            // newFirmwareSW keeps the raw form.
                            String newFirmwareVersion = otaBean.getBody().getSwVer().replace("_", ".");
                            String releaseTime = otaBean.getBody().getTime();
                            // Reformats the release time from yyyy-MM-dd HH:mm:ss to yyyy.MM.dd.
                            // If parsing fails, the raw string is shown unchanged.
                            try {
                                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(releaseTime);
                                releaseTime = new SimpleDateFormat("yyyy.MM.dd").format(date);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }


                            if (otaBean.getBody().getHasNew() == 0) {
                                activity_update_title.setText(R.string.setting_update_no_firmware);
                            } else {
                                activity_update_title.setText(R.string.setting_update_new_firmware);
                                // The three parts are joined with File.separator, which is "/" on
                                // Android, giving version/size/date.
                                activity_update_version.setText(newFirmwareVersion + File.separator + fileSize + File.separator + releaseTime);
                                activity_update_content.setText(otaBean.getBody().getUpdate());
                                activity_update_version.setVisibility(View.VISIBLE);
                                activity_update_content.setVisibility(View.VISIBLE);
                            }

                            // The install button depends only on hasDownload being 1, independent
                            // of hasNew.
                            if (otaBean.getBody().getHasDownload() == 1) {
                                activity_update_btn.setVisibility(View.VISIBLE);
                            } else {
                                activity_update_btn.setVisibility(View.GONE);
                            }
                            // Set last, so status reports are handled only once the version views
                            // have been filled.
                            newFirmwareSW = otaBean.getBody().getSwVer();
                        }
                        break;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shared end of an install, reached from the timer's onComplete and from a step 8 report. Both
     * paths leave the same state, so a second call changes nothing. Disposing the timer from its
     * own onComplete has no further effect.
     */
    private void updateSuccess() {
        updateFlag = false;
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        activity_update_progress_layout.setVisibility(View.GONE);
        activity_update_btn.setVisibility(View.GONE);
        activity_download_btn.setVisibility(View.GONE);
        activity_update_title.setText(R.string.setting_update_firmware_up_to_date);
    }

    /**
     * Binds the views and creates loadingDialog, which checkVersion and update later show; this
     * must run before either of them.
     */
    protected void initView() {
        super.initView();
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        center_title.setText(R.string.setting_connect_firmware_update);
        center_title.setVisibility(View.VISIBLE);

        loadingDialog = new LoadingDialog(this);

        activity_update_content = findViewById(R.id.activity_update_content);
        activity_update_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        activity_update_btn = findViewById(R.id.activity_update_btn);
        activity_download_btn = findViewById(R.id.activity_download_btn);
        activity_update_progress_layout = findViewById(R.id.activity_update_progress_layout);
        activity_update_progress_bar = findViewById(R.id.activity_update_progress_bar);
        activity_update_progress_tv = findViewById(R.id.activity_update_progress_tv);
        activity_update_version = findViewById(R.id.activity_update_version);
        activity_update_img = findViewById(R.id.activity_update_img);
        activity_update_disconnect_note = findViewById(R.id.activity_update_disconnect_note);
        activity_update_title = findViewById(R.id.activity_update_title);
        activity_update_progress_note = findViewById(R.id.activity_update_progress_note);
    }

    protected void initEvent() {
        super.initEvent();
        layout_left.setOnClickListener(this);
        activity_update_btn.setOnClickListener(this);
        activity_download_btn.setOnClickListener(this);
    }

    /**
     * Unregistering means no replies reach Event while paused. The status poll is not disposed
     * here and keeps sending queries.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Disposes the old poll before initData may start a new one. Registering comes before initData
     * so that replies to its queries are received.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCheckStatusDisposable != null) {
            mCheckStatusDisposable.dispose();
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                exit();
                break;

            case R.id.activity_download_btn:
                download();
                break;

            case R.id.activity_update_btn:
                update();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    /**
     * With an install in flight, a dialog asks first: OK finishes the activity, Cancel only closes
     * the dialog.
     */
    private void exit() {
        if (updateFlag) {
            myCustomerDialog(getString(R.string.setting_update_progress_tips3), getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            }, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            finish();
        }
    }

    /**
     * Stops both timers so their callbacks no longer touch this screen's views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        if (mCheckStatusDisposable != null) {
            mCheckStatusDisposable.dispose();
        }
    }

    /**
     * The download button is hidden only when the command is actually sent; the status poll is
     * restarted either way.
     */
    private void download() {
        if (mCheckStatusDisposable != null) {
            mCheckStatusDisposable.dispose();
        }
        if (p2PClient != null && p2PClient.isConnected()) {
            activity_download_btn.setVisibility(View.GONE);
            RollerEyeApi.Command cmd =
                    RollerEyeApi.Command.OTA_DOWNLOAD;
            p2PClient.sendIOMessage(
                    new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(null)));
        }

        checkOtaStatus();
    }

    /**
     * An install starts only while systemStatus reports charging equal to 1. Otherwise, including
     * when systemStatus is null, a one-button notice is shown.
     */
    private void update() {
        if (systemStatus != null && systemStatus.getBody().getBattary().getCharging() == 1) {
            loadingDialog.autoShow();
            if (mCheckStatusDisposable != null) {
                mCheckStatusDisposable.dispose();
            }
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            // Resets the bar and text to 0% before the timer's first tick at 1 s.
            activity_update_progress_bar.setProgress(Math.round(0));
            activity_update_progress_tv.setText(Math.round(0) + "%");
            if (p2PClient != null && p2PClient.isConnected()) {
                updateFlag = true;
                RollerEyeApi.Command cmd =
                        RollerEyeApi.Command.OTA_UPDATE;
                p2PClient.sendIOMessage(
                        new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(null)));
                // The bar is driven by time, not by the device: ticks 0..179, one per second after
                // a 1 s delay. Tick n shows round(n / 180 * 100) %, e.g. 90 -> 50 %, 179 -> 99 %.
                // takeWhile completes at tick 180 (about 181 s), and onComplete calls
                // updateSuccess() unless a step -1 report has disposed the timer first.
                Observable.interval(1000, 1000, TimeUnit.MILLISECONDS)
                        .takeWhile((aLong) -> aLong < 180)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers
                                .mainThread())
                        .subscribe(new Observer<Long>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                mDisposable = d;
                            }

                            @Override
                            public void onNext(Long aLong) {
                                activity_update_progress_bar.setProgress(Math.round(((float) aLong / (float) 180) * 100));
                                activity_update_progress_tv.setText(Math.round(((float) aLong / (float) 180) * 100) + "%");
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {
                                updateSuccess();
                            }
                        });
            }

            // The poll restarts even when the command was not sent; while an install runs, it is
            // the path by which a step -1 report can stop the timer.
            checkOtaStatus();
        } else {
            myCustomerDialog(getString(R.string.setting_update_charging_tips), getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, null, null).show();
        }


    }
}
