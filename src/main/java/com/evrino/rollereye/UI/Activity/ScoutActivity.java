/*
 * Home screen that shows the user name and backer badges, opens the feature screens on tap, keeps
 * a local unread-message store in step with the server, and offers a survey, a rating dialog and
 * firmware updates. setUpView finds the views and wires the taps, and setUpData and onBackPressed
 * rely on the views and exit dialog it creates. The push-message and announcement queries write
 * rows through MessageHelper and then recount unread rows to show or hide the dot on the message
 * entry; a push broadcast received while the screen is resumed triggers the same recount. In P2P
 * mode the device link is polled until connected, a new-version query is sent, and the reply
 * arriving through EventBus decides which update dialog appears. onResume registers the broadcast
 * receiver and EventBus subscriber, and onPause unregisters both and disposes the stored
 * subscriptions.
 */
package com.evrino.rollereye.UI.Activity;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jakewharton.rxbinding2.view.RxView;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.OtaBean;
import com.evrino.rollereye.Bean.ServerBean.MessageBean;
import com.evrino.rollereye.Bean.ServerBean.NormalBean;
import com.evrino.rollereye.Bean.ServerBean.SimpleDataBean;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.CustomDialog;
import com.evrino.rollereye.CustomerView.FiveStarCommentWebDialog;
import com.evrino.rollereye.DataBase.MessageHelper;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.RollerEyeApplication;
import com.evrino.rollereye.Services.NetWorkBacService;
import com.evrino.rollereye.UI.Activity.Guide.PDFActivity;
import com.evrino.rollereye.UI.Activity.Message.MessageCenterActivity;
import com.evrino.rollereye.UI.Activity.Monitor.Camera2Activity;
import com.evrino.rollereye.UI.Activity.Monitor.PathChoiseActivity;
import com.evrino.rollereye.UI.Activity.Monitor.PatrolActivity;
import com.evrino.rollereye.UI.Activity.Monitor.RecordActivity;
import com.evrino.rollereye.UI.Activity.Scratch.ScratchActivity;
import com.evrino.rollereye.UI.Activity.Setting.SettingActivity;
import com.evrino.rollereye.UI.Activity.Setting.UpdateActivity;
import com.evrino.rollereye.UI.Activity.Setting.UserInfoActivity;
import com.evrino.rollereye.Utils.CommonUtils;
import com.evrino.rollereye.Utils.JCType;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * Also a View.OnClickListener, but initEvent hands only the backer button and the rating layout to
 * onClick; the other entries are wired through throttled RxView click streams instead.
 */
public class ScoutActivity extends BaseStateActivity implements View.OnClickListener{

    private String TAG = "ScoutActivity";

    private Button activity_scout_video;
    private Button activity_scout_scratch;
    private LinearLayout userview_ly;
    private FrameLayout userview_fy;
    private TextView userview_name_tv;
    private LinearLayout top_setting_ly;
    private LinearLayout photo_ly;
    private LinearLayout message_ly;
    private LinearLayout faq_ly;
    /**
     * Dot on the message entry; created lazily by initBadge the first time unread rows exist, then
     * reused and hidden rather than rebuilt.
     */
    private Badge myMessageBadge;
    /**
     * Dot on the rating layout; exists only when the five-star time stored in preferences is no
     * more than 7 days old, and stays null otherwise, so every use checks for null.
     */
    private Badge myCommentBadge;

    /**
     * Created once in initView and reused; callers check isShowing before show so a second tap
     * does not stack the dialog.
     */
    private FiveStarCommentWebDialog fiveStarCommentWebDialog;

    private Button activity_scout_monitor;
    private LinearLayout activity_scout_badge_layout;
    /**
     * Built in initView with Yes/No handlers; onBackPressed assumes it is non-null, so initView
     * must have run before the back key is handled.
     */
    private CustomDialog exitDialog;

    private ImageView activity_scout_badge_ety;
    private LinearLayout activity_scout_backer_info;
    private ImageButton activity_scout_backer_btn;
    private TextView activity_scout_backername;
    private ImageView activity_scout_badge_1;
    private ImageView activity_scout_badge_2;
    private ImageView activity_scout_badge_3;
    private ImageView activity_scout_badge_4;
    private ImageView activity_scout_badge_5;
    private LinearLayout activity_scout_start_ly;

    /**
     * Holds the subscription of whichever server request subscribed most recently, since each
     * request overwrites it in onSubscribe; onPause disposes only that one.
     */
    private Disposable mDisposable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_scout);
    }

    @Override
    protected void setUpView() {
        // Order matters: initEvent subscribes to click streams on fields that initView fills, so
        // swapping the calls would pass null views to RxView.
        initView();
        initEvent();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: the screen is never closed directly, only through
        // the Yes button of the exit dialog, and the isShowing check stops repeated back presses
        // from showing it twice.
        if (!exitDialog.isShowing()){
            exitDialog.show();
        }
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        // throttleFirst(1 s) passes the first tap and drops further taps for one second, so a
        // quick double tap opens the target screen once instead of twice; the same pattern guards
        // every entry below.
        RxView.clicks(activity_scout_video).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                Intent intent = new Intent();
                intent.setClass(ScoutActivity.this, Camera2Activity.class);
                ScoutActivity.this.startActivity(intent);
            }
        });

        RxView.clicks(activity_scout_scratch).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                Intent intent2 = new Intent();
                intent2.setClass(ScoutActivity.this, ScratchActivity.class);
                ScoutActivity.this.startActivity(intent2);
            }
        });
        RxView.clicks(top_setting_ly).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                Intent intent2 = new Intent();
                intent2.setClass(ScoutActivity.this, SettingActivity.class);
                ScoutActivity.this.startActivity(intent2);
            }
        });

        RxView.clicks(photo_ly).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                Intent intent2 = new Intent();
                intent2.setClass(ScoutActivity.this, PathChoiseActivity.class);
                ScoutActivity.this.startActivity(intent2);
            }
        });

        RxView.clicks(userview_ly).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                Intent intent2 = new Intent();
                intent2.setClass(ScoutActivity.this, UserInfoActivity.class);
                ScoutActivity.this.startActivity(intent2);
            }
        });

        RxView.clicks(userview_fy).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                Intent intent2 = new Intent();
                intent2.setClass(ScoutActivity.this, UserInfoActivity.class);
                ScoutActivity.this.startActivity(intent2);
            }
        });

        RxView.clicks(activity_scout_monitor).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                Intent intent2 = new Intent();
                intent2.setClass(ScoutActivity.this, PatrolActivity.class);
                ScoutActivity.this.startActivity(intent2);
            }
        });

        RxView.clicks(message_ly).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // The message centre opens only when the global connection mode is P2P; in any
                // other mode a one-button tip dialog is shown instead.
                if (Global.getInstance().getConnectMode() == ConnectMode.P2P){
                    Intent intent2 = new Intent();
                    intent2.setClass(ScoutActivity.this, MessageCenterActivity.class);
                    ScoutActivity.this.startActivity(intent2);
                }else {
                    // The trailing true is an extra flag to myCustomerDialog that the variants
                    // elsewhere in this class do not pass.
                    CustomDialog customDialog = myCustomerDialog(getString(R.string.setting_only_support_p2p_tips),getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },null,null,true);
                    customDialog.show();
                }
            }
        });

        RxView.clicks(faq_ly).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                Intent intent2 = new Intent();
                intent2.setClass(ScoutActivity.this, PDFActivity.class);
                ScoutActivity.this.startActivity(intent2);
            }
        });

        // These two views go through onClick, where the backer button toggles a panel with an
        // animation and the rating layout opens the five-star dialog.
        activity_scout_backer_btn.setOnClickListener(this);
        activity_scout_start_ly.setOnClickListener(this);
    }

    /*
     * 获取WiFi地址
     */
    public String getWifiIp() {
        // Reads the current Wi-Fi connection's address as an int and converts it to text with
        // JCType.int2Ip; any exception, such as a missing service, makes the method return null
        // rather than throw.
        try{
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ipAsInt = wifiManager.getConnectionInfo().getIpAddress();
            return JCType.int2Ip(ipAsInt);
        }catch (Exception e){
            return null;
        }
    }

    @Override
    protected void initView() {
        super.initView();
        activity_scout_video = findViewById(R.id.activity_scout_video);
        activity_scout_scratch = findViewById(R.id.activity_scout_scratch);
        userview_ly = findViewById(R.id.userview_ly);
        userview_fy = findViewById(R.id.userview_fy);
        userview_name_tv = findViewById(R.id.userview_name_tv);
        top_setting_ly = findViewById(R.id.top_setting_ly);
        photo_ly = findViewById(R.id.photo_ly);
        message_ly = findViewById(R.id.message_ly);
        faq_ly = findViewById(R.id.faq_ly);
        activity_scout_monitor = findViewById(R.id.activity_scout_monitor);
        activity_scout_badge_layout= findViewById(R.id.activity_scout_badge_layout);

        // Kept as a field so the survey handler and the rating layout tap share one dialog
        // instance.
        fiveStarCommentWebDialog = new FiveStarCommentWebDialog(this);

        // Yes stops the background network service, clears the global server-sync flag and then
        // finishes the activities through the application class; the service is stopped before the
        // activities close so it does not outlive the exit.
        exitDialog = myCustomerDialog(getString(R.string.exit_tip),getString(R.string.Yes),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                ScoutActivity.this.stopService(new Intent(ScoutActivity.this, NetWorkBacService.class));
                Global.getInstance().setSynServer(false);
                RollerEyeApplication.finishActivity();
            }
        },getString(R.string.No),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        activity_scout_badge_ety = findViewById(R.id.activity_scout_badge_ety);
        activity_scout_backer_btn = findViewById(R.id.activity_scout_backer_btn);
        activity_scout_backer_info = findViewById(R.id.activity_scout_backer_info);
        activity_scout_backername = findViewById(R.id.activity_scout_backername);
        activity_scout_badge_1 = findViewById(R.id.activity_scout_badge_1);
        activity_scout_badge_2 = findViewById(R.id.activity_scout_badge_2);
        activity_scout_badge_3 = findViewById(R.id.activity_scout_badge_3);
        activity_scout_badge_4 = findViewById(R.id.activity_scout_badge_4);
        activity_scout_badge_5 = findViewById(R.id.activity_scout_badge_5);
        activity_scout_start_ly = findViewById(R.id.activity_scout_start_ly);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);

        // The stored default user map supplies the name; the same map is read again in
        // initBackerBadge for the badge count.
        Map<String,String> userData = SharedPreferenceData.getDefaultUser(this);
        userview_name_tv.setText(userData.get("username"));

        // Both queries run asynchronously and each ends by recounting unread rows, so the message
        // dot updates when either reply arrives, in whatever order.
        QueryNotification();
        QueryAnnouncement();
        initBackerBadge();
        checkNewFirmware();
        checkQuestionNaire();
    }

    /**
     * Two independent checks: a survey prompt for installs aged 5 to 20 days, and the
     * rating-layout dot for a five-star answer given within the last 7 days.
     */
    private void checkQuestionNaire() {
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            // Age of the install in days as a fraction: milliseconds since firstInstallTime
            // divided by 86,400,000. For example, 7.5 days after install the value is 7.5, which
            // falls inside the 5 to 20 window.
            double dayInterval = (System.currentTimeMillis() - info.firstInstallTime) / (1000 * 60 * 60 * 24.0f);
            Log.i(TAG,"day interval:"+ dayInterval);
            // Both ends are inclusive, and the preference flag must also allow the survey; an
            // install 4.9 days old or 20.1 days old gets no prompt.
            if(dayInterval >= 5 && dayInterval <= 20 && SharedPreferenceData.isQuestionNaire(this)){
                // The dialog is shown one second later on the main thread, after the timer fires
                // on a new thread, rather than immediately during setUpData.
                Observable.timer(1, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        showQuestionNaireDialog();
                    }
                });
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // -1 means no five-star time has been stored, which skips the block; set5StarQNTime in the
        // survey handler writes the timestamp.
        if(SharedPreferenceData.get5StarQNTime(this) != -1){
            // Same millisecond-to-day conversion as above; a timestamp stored 3 days ago gives
            // 3.0, so the layout and its dot are shown, while 8 days ago gives 8.0 and nothing
            // changes.
            float dayInterval = (System.currentTimeMillis() - SharedPreferenceData.get5StarQNTime(this)) / (1000 * 60 * 60 * 24.0f);
            if(dayInterval <= 7){
                activity_scout_start_ly.setVisibility(View.VISIBLE);
                myCommentBadge = new QBadgeView(this).bindTarget(activity_scout_start_ly).setBadgePadding(3, true).setBadgeText("");
            }
        }
    }

    /**
     * Builds the survey dialog from dialog_questionnaire; OK maps the chosen radio button to a
     * score, posts it to the server and follows up with either the rating dialog or a thank-you
     * dialog, while Cancel only dismisses.
     */
    private void showQuestionNaireDialog(){
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.Survey));
        builder.setScale(0.55f);
        View layout = View.inflate(this,R.layout.dialog_questionnaire,null);
        // Declared final so the OK handler, which runs later, can read the checked button.
        final RadioGroup rg_firmware = layout.findViewById(R.id.dialog_rg_firmware);
        builder.setContentView(layout);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Stays 0 when no radio button is checked, so an empty answer is still sent to the
                // server as 0.
                int firmwareQN = 0;
                switch (rg_firmware.getCheckedRadioButtonId()){
                    case R.id.dialog_rb_firmware_1:
                        firmwareQN = 1;
                        break;
                    case R.id.dialog_rb_firmware_2:
                        firmwareQN = 2;
                        break;
                    case R.id.dialog_rb_firmware_3:
                        firmwareQN = 3;
                        break;
                    case R.id.dialog_rb_firmware_4:
                        firmwareQN = 4;
                        break;
                    case R.id.dialog_rb_firmware_5:
                        firmwareQN = 5;
                        break;
                    default:
                        break;
                }

                // The score goes to the server with the saved token; the two trailing arguments
                // are null, and the reply is ignored because every observer callback is empty.
                Global.getInstance().getHttpServices().getServerServiceAPI().questionNaire(Global.getInstance().getToken(ScoutActivity.this),firmwareQN,null,null)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<NormalBean>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                mDisposable = d;
                            }

                            @Override
                            public void onNext(NormalBean normalBean) {
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {
                            }
                        });
                // Only a score of 5 reaches this branch, since the switch yields 0 to 5: it stores
                // the current time for the 7-day window read by checkQuestionNaire, opens the
                // rating dialog and shows the rating layout.
                if(firmwareQN >= 5 ){
                    SharedPreferenceData.set5StarQNTime(ScoutActivity.this,System.currentTimeMillis());
                    if (fiveStarCommentWebDialog != null && !fiveStarCommentWebDialog.isShowing()){
                        fiveStarCommentWebDialog.show();
                    }
                    activity_scout_start_ly.setVisibility(View.VISIBLE);
                }else {
                    // Scores 0 to 4 get a one-button thank-you dialog using the title and message
                    // form of myCustomerDialog.
                    myCustomerDialog(ScoutActivity.this.getString(R.string.Survey),
                            ScoutActivity.this.getString(R.string.questionnaire_finish),
                            ScoutActivity.this.getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            null,
                            null).show();
                }
                // The survey dialog is dismissed after the follow-up dialog is shown, whatever the
                // score.
                dialogInterface.dismiss();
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
     * Called only after QueryNotification has stored the latest page of push messages; it asks the
     * server for a reference value and prunes the local notification table to match before
     * recounting unread rows.
     */
    private void QueryEarliestPushMessage(){
        Global.getInstance().getHttpServices().getServerServiceAPI().queryEarliestPushMessage(Global.getInstance().getToken(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SimpleDataBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(SimpleDataBean simpleDataBean) {
                        Log.i(TAG, new Gson().toJson(simpleDataBean));
                        if(simpleDataBean.getCode() == ServerConstent.CODE_SUCCESS){
                            // A non-empty value makes deleteNotificationAfterMid run with it,
                            // while a null or empty value wipes all user notifications, so the
                            // local list is emptied when the server reports nothing.
                            if(simpleDataBean.getData() != null && !simpleDataBean.getData().equals("")){
                                new MessageHelper(ScoutActivity.this).deleteNotificationAfterMid(simpleDataBean.getData());
                            }else {
                                new MessageHelper(ScoutActivity.this).deleteAllUserNotification();
                            }
                            // Recount after pruning so that deleted unread rows no longer keep the
                            // message dot visible.
                            initBadge();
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
     * Runs 500 ms after each resume; in P2P mode, when the Wi-Fi address contains
     * CommonConstant.WIFI_DIRECT_IP, it shows a one-button tip dialog.
     */
    private void initWiFiStatus(){
        String hostAddress = CommonUtils.getWifiIp(this);
        // The contains test needs hostAddress to be non-null.
        if (Global.getInstance().getConnectMode() == ConnectMode.P2P && hostAddress.contains(CommonConstant.WIFI_DIRECT_IP)){
            CustomDialog customDialog = myCustomerDialog(getString(R.string.guide_connect_wifi_4g),getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            },null,null);
            customDialog.show();
        }
    }

    /**
     * Fetches push messages with the arguments "0" and 20, stores each as an unread row of type 1
     * with its ext object serialized to JSON, and then chains QueryEarliestPushMessage for
     * pruning.
     */
    private void QueryNotification(){
        Global.getInstance().getHttpServices().getServerServiceAPI().queryPushMessage(Global.getInstance().getToken(this),"0",20)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MessageBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(MessageBean messageBean) {
                        Log.i(TAG, new Gson().toJson(messageBean));
                        if(messageBean.getCode() == ServerConstent.CODE_SUCCESS){
                            List<MessageBean.DataBean> dataBeans = messageBean.getData();
                            // Each returned message becomes one insert; an empty list inserts
                            // nothing but still triggers the pruning query.
                            for (int i = 0; i < dataBeans.size();i++){
                                MessageBean.DataBean dataBean = dataBeans.get(i);
                                new MessageHelper(ScoutActivity.this).InsertUnreadMessage(dataBean.getId(),dataBean.getTitle(),
                                        dataBean.getContent(),dataBean.getDate(),new Gson().toJson(dataBean.getExt()),1);
                            }
                            // Chained inside onNext so pruning runs only after a successful reply
                            // and after the inserts; a failed request stops the chain, because
                            // onError is empty.
                            QueryEarliestPushMessage();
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
     * Fetches announcements and stores each as an unread row of type 2 with an empty ext string,
     * then recounts; no pruning step follows, unlike push messages.
     */
    private void QueryAnnouncement(){
        Global.getInstance().getHttpServices().getServerServiceAPI().queryNotice(Global.getInstance().getToken(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MessageBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(MessageBean messageBean) {
                        Log.i(TAG, new Gson().toJson(messageBean));
                        if(messageBean.getCode() == ServerConstent.CODE_SUCCESS){
                            List<MessageBean.DataBean> dataBeans = messageBean.getData();
                            for (int i = 0; i < dataBeans.size();i++){
                                MessageBean.DataBean dataBean = dataBeans.get(i);
                                // Type 2 separates announcements from push messages (type 1);
                                // initBadge counts the two kinds through separate helper calls.
                                new MessageHelper(ScoutActivity.this).InsertUnreadMessage(dataBean.getId(),dataBean.getTitle(),
                                        dataBean.getContent(),dataBean.getDate(),"",2);
                            }
                            initBadge();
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
     * Recreated on every resume and unregistered in onPause, so registrations pair one to one
     * across the lifecycle.
     */
    private LocationReceiver myDataBroadCastReceiver;
    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver each time is registered below for the push broadcast action only.
        myDataBroadCastReceiver = new LocationReceiver();
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.alibaba.sdk.android.push.RECEIVE");
        //注册广播接收
        registerReceiver(myDataBroadCastReceiver, myIntentFilter);
        // Recounts on every return to the screen, so rows read in the message centre clear the dot
        // when the user comes back.
        initBadge();
        // The Wi-Fi tip waits 500 ms and then runs on the main thread, where the dialog is
        // created.
        Observable.timer(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Exception {
                initWiFiStatus();
            }
        });

        // The isRegistered guard keeps a second register call from failing if the subscriber is
        // already registered; onPause unregisters with the same guard.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Shows the dot when there is at least one unread notification or one unread announcement, and
     * hides it otherwise; the dot is built on first need and bound to the message entry.
     */
    private void initBadge(){
        if((new MessageHelper(this)).checkUnreadNotification() > 0 || (new MessageHelper(this)).checkUnreadAnnoucement() > 0){
            // Binding a new QBadgeView on every recount would add another badge view; reusing the
            // field only resets its text to empty, so no count is shown.
            if(myMessageBadge == null){
                myMessageBadge = new QBadgeView(this).bindTarget(message_ly).setBadgePadding(3, true).setBadgeText("");
            }else {
                myMessageBadge.setBadgeText("");
            }
        }else {
            // With nothing unread and no dot created yet there is nothing to hide; hide(false)
            // removes an existing dot without animation.
            if(myMessageBadge != null){
                myMessageBadge.hide(false);
            }
        }
    }

    /**
     * Shows the backer panel with one to five badge icons according to the stored "badge" count; a
     * missing user map, missing keys or a count of "0" leave the panel as the layout defines it.
     */
    private void initBackerBadge(){
        Map<String,String> userData = SharedPreferenceData.getDefaultUser(this);

        if(null != userData){

            String badge =   userData.get("badge");
            String username =   userData.get("username");

            // Both values must be present, and "0" is filtered as text before parsing, so a count
            // of zero never reaches parseInt.
            if(badge != null && username != null && !badge.equals("0")){
                try {
                    // A non-numeric value throws NumberFormatException here, before the name is
                    // set or the panel made visible; the catch below logs it and the screen
                    // carries on.
                    int badgeNum = Integer.parseInt(badge);
                    activity_scout_backername.setText(username);
                    // Hides the icons above the count: for "3", icons 4 and 5 go and 1 to 3 stay.
                    // Any other number, 5 or above included, hides none.
                    if(badgeNum == 1){
                        activity_scout_badge_2.setVisibility(View.GONE);
                        activity_scout_badge_3.setVisibility(View.GONE);
                        activity_scout_badge_4.setVisibility(View.GONE);
                        activity_scout_badge_5.setVisibility(View.GONE);
                    }else if(badgeNum == 2){
                        activity_scout_badge_3.setVisibility(View.GONE);
                        activity_scout_badge_4.setVisibility(View.GONE);
                        activity_scout_badge_5.setVisibility(View.GONE);
                    }else if(badgeNum == 3){
                        activity_scout_badge_4.setVisibility(View.GONE);
                        activity_scout_badge_5.setVisibility(View.GONE);
                    }else if(badgeNum == 4){
                        activity_scout_badge_5.setVisibility(View.GONE);
                    }
                    // The panel is made visible only after a successful parse.
                    activity_scout_badge_layout.setVisibility(View.VISIBLE);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: EventBus and the receiver are released here so no broadcast or event
        // reaches the screen while it is paused.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // The null check covers a pause before any resume has created a receiver.
        if(myDataBroadCastReceiver != null)
            unregisterReceiver(myDataBroadCastReceiver);
        // Disposing cancels the pending server request whose subscription was stored last; any
        // reply it would have delivered is dropped.
        if (mDisposable != null){
            mDisposable.dispose();
        }

        // Stops the connection polling in checkNewFirmware if it is still retrying, so it does not
        // keep running while the screen is paused.
        if (checkNewFirmwareDisposable != null){
            checkNewFirmwareDisposable.dispose();
        }
    }

    /**
     * Listens for the push broadcast action; onResume registers it and onPause unregisters it.
     */
    public class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter admits only this action; the equals check repeats it as a guard, and
            // getAction must not return null here.
            if (action.equals("com.alibaba.sdk.android.push.RECEIVE")){
                // The recount waits one second and runs on the main thread, where the badge view
                // is updated.
                Observable.timer(1, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        initBadge();
                    }
                });
            }
        }
    }

    /**
     * Set in onSubscribe below so onPause can stop the polling.
     */
    private Disposable checkNewFirmwareDisposable;
    /**
     * Starts true and is set to false by the first reply Event handles with id 3006, so later
     * replies of that id are ignored for the life of this instance.
     */
    private boolean needCheckNewFirmware = true;
    /**
     * In P2P mode with a client present, polls the connection and sends one new-version query once
     * the client reports connected; the answer arrives later in Event.
     */
    private void checkNewFirmware() {
        Log.i(TAG,"check new firmware");
        // Start time for the 60-second polling window; final so the retry function can read it.
        final long current_config_time = System.currentTimeMillis();
        //new version check
        if(Global.getInstance().getConnectMode() == ConnectMode.P2P && p2PClient != null){
            // Each subscription emits 1 when the client is connected and an error otherwise; the
            // error drives the retry logic below.
            Observable.create(new ObservableOnSubscribe<Integer>() {
                @Override
                public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                    if (!p2PClient.isConnected())
                        emitter.onError(new Exception());
                    else
                        emitter.onNext(1);
                }
            }).retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
                @Override
                public ObservableSource<?> apply(Observable<Throwable> observable) throws Exception {
                    // Each error re-subscribes after 200 ms while less than 60,000 ms have passed
                    // since the start; after that a "Time Out" error ends the stream and the empty
                    // onError swallows it. For example, a link that connects at 1.1 s is polled
                    // about six times before the query goes out.
                    return observable.flatMap(new Function<Throwable, ObservableSource<?>>() {
                        @Override
                        public ObservableSource<?> apply(Throwable throwable) throws Exception {
                            if (System.currentTimeMillis() - current_config_time <= 60000)
                                return Observable.just(1).delay(200, TimeUnit.MILLISECONDS);
                            else
                                return Observable.error(new Throwable("Time Out"));
                        }
                    });
                }
            }).subscribe(new Observer<Integer>() {
                @Override
                public void onSubscribe(Disposable d) {
                    // Stored so onPause can cancel the polling.
                    checkNewFirmwareDisposable = d;
                }

                @Override
                public void onNext(Integer integer) {
                    // The connection is checked again because the client field may have changed
                    // between the emission and this callback.
                    if(p2PClient != null && p2PClient.isConnected()){
                        RollerEyeApi.Command cmd = RollerEyeApi.Command.OTA_QUERY_NEW_VERSION;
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
     * Receives device messages on the main thread after the base class handles them; only P2P
     * messages whose JSON id is 3006 lead to firmware dialogs, and malformed JSON is logged and
     * ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage ioMessage) {
        super.Event(ioMessage);
        // Messages of other types skip the JSON parsing entirely.
        if (ioMessage.getType() == IoMessage.P2P_TYPE) {
            try {
                JSONObject jsonObject = new JSONObject(ioMessage.getBody());
                int msg_id = jsonObject.getInt("id");
                Log.i(TAG,jsonObject.toString());
                // Every other id is logged and otherwise ignored here.
                if(msg_id == 3006){
                    // Handled once: the flag is cleared before parsing, so even a reply with a bad
                    // body prevents later replies from opening dialogs.
                    if(!needCheckNewFirmware)
                        return;
                    needCheckNewFirmware = false;
                    Log.i(TAG,jsonObject.toString());
                    // A status other than 0 ends handling without any dialog; a missing "body" or
                    // "status" key throws JSONException, caught below.
                    int status = jsonObject.getJSONObject("body").getInt("status");
                    if(status == 0){
                        // The same body is parsed a second time with Gson into OtaBean to read the
                        // hasNew and hasDownload fields.
                        OtaBean otaBean = new Gson().fromJson(ioMessage.getBody(),OtaBean.class);
                        if(otaBean != null){
                            // hasNew 1 with hasDownload 0 offers a download; hasNew 1 with
                            // hasDownload 1 offers the update screen directly; any other
                            // combination shows nothing.
                            if(otaBean.getBody().getHasNew() == 1 && otaBean.getBody().getHasDownload() == 0){
                                myCustomerDialog(getString(R.string.guide_new_firmware_download),getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Yes sends the download command to the device before
                                        // opening the update screen, so the download is already
                                        // requested when that screen starts.
                                        RollerEyeApi.Command cmd = RollerEyeApi.Command.OTA_DOWNLOAD;
                                        if(p2PClient != null)
                                            p2PClient.sendIOMessage(new IoMessage(IoMessage.P2P_TYPE, cmd.to_JSONstring(null)));
                                        Intent intent = new Intent();
                                        intent.setClass(ScoutActivity.this, UpdateActivity.class);
                                        ScoutActivity.this.startActivity(intent);
                                        dialog.dismiss();
                                    }
                                },getString(R.string.No),new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            }else if(otaBean.getBody().getHasNew() == 1 && otaBean.getBody().getHasDownload() == 1){
                                // The image is already downloaded, so Yes only opens the update
                                // screen without sending a command.
                                CustomDialog customDialog = myCustomerDialog(getString(R.string.guide_new_firmware_update),getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent();
                                        intent.setClass(ScoutActivity.this, UpdateActivity.class);
                                        ScoutActivity.this.startActivity(intent);
                                    }
                                },getString(R.string.No),new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                customDialog.show();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives taps only from the views registered in initEvent, the backer button and the rating
     * layout; the other cases match views that initEvent does not route here.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // One Intent is created up front and reused by whichever case starts a screen; the toggle
        // and rating cases leave it unused.
        switch (v.getId()) {
            case R.id.activity_scout_video:
                intent.setClass(this, Camera2Activity.class);
                startActivity(intent);
                break;
            case R.id.activity_scout_scratch:
                intent.setClass(this, ScratchActivity.class);
                startActivity(intent);
                break;
            case R.id.activity_scout_backer_btn:
                // Toggles the backer info and the empty-badge image together, and rotates the
                // button between 0 and 180 degrees over 300 ms so its orientation follows the open
                // or closed state.
                if(activity_scout_backer_info.getVisibility() == View.VISIBLE){
                    activity_scout_badge_ety.setVisibility(View.GONE);
                    activity_scout_backer_info.setVisibility(View.GONE);
                    // Closing animates from 180 back to 0 degrees, the reverse of opening.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(activity_scout_backer_btn, "rotation",
                            new float[]{180f, 0f});
                    animator.setDuration(300);
                    animator.start();
                }else {
                    activity_scout_badge_ety.setVisibility(View.VISIBLE);
                    activity_scout_backer_info.setVisibility(View.VISIBLE);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(activity_scout_backer_btn, "rotation",
                            new float[]{0f, 180f});
                    animator.setDuration(300);
                    animator.start();
                }
                break;
            case R.id.activity_scout_start_ly:
                // hide(true) removes the rating dot with animation; the null check covers the case
                // where checkQuestionNaire never created it.
                if (myCommentBadge != null){
                    myCommentBadge.hide(true);
                }
                // Same guard as in the survey handler, so repeated taps do not show the dialog
                // again while it is open.
                if (fiveStarCommentWebDialog != null && !fiveStarCommentWebDialog.isShowing()){
                    fiveStarCommentWebDialog.show();
                }
                break;
            case R.id.photo_ly:
                intent.setClass(this, RecordActivity.class);
                startActivity(intent);
                break;
            case R.id.top_setting_btn:
                intent.setClass(this, SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.userview_fy:
                intent.setClass(this, UserInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.userview_ly:
                intent.setClass(this, UserInfoActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
