/*
 * Splash screen that shows the stored user's badge row, gets storage permission, makes sure the
 * background network service is running and then routes the user after a one-second delay.
 * setUpView finds the views and fills in the badges; setUpData registers with EventBus and
 * requests permissions. Once permission is granted, the activity starts the service and waits for
 * a tag-1 ServiceMessageEvent in Event, or goes straight to SwitchPage if the service is already
 * running. SwitchPage picks LaunchActivity, ScoutActivity or a server device lookup (QueryRobot)
 * from the first-start flag, the connect mode and the stored token and user. The timer and HTTP
 * subscriptions share myDisposable, which onDestroy disposes along with the EventBus registration.
 */
package com.evrino.rollereye.UI.Activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Bean.ServerBean.LoginBean;
import com.evrino.rollereye.Bean.ServerBean.QuerRobotBean;
import com.evrino.rollereye.Bean.ServiceMessageEvent;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.Controller.FilePathController;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.DataBase.P2PClientHelper;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.DataBase.UserHelper;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.Manager.AppStatusManager;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.R;
import com.evrino.rollereye.RollerEyeApplication;
import com.evrino.rollereye.Services.NetWorkBacService;
import com.evrino.rollereye.UI.Activity.Guide.GuideConDevActivity;
import com.evrino.rollereye.UI.Activity.RegisterLogin.LaunchActivity;
import com.evrino.rollereye.UI.Activity.RegisterLogin.TwoStepEmailCodeActivity;
import com.evrino.rollereye.Utils.CommonUtils;
import com.evrino.rollereye.Utils.StatusNavUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HelloActivity extends BaseActivity {
    /**
     * Log tag used by initService and QueryRobot; TAG below holds the same simple class name and
     * is used by Login.
     */
    private String tag = HelloActivity.class.getSimpleName();
    /**
     * Each timer or HTTP subscription overwrites this, so it only ever holds the most recent
     * handle, and that is the one onDestroy disposes.
     */
    private Disposable myDisposable;
    /**
     * Assigned only in checkGPS; onActivityResult reads it for request code 4885, which only
     * checkGPS issues, so it is set on that path.
     */
    private LocationManager lm;
    private String TAG = HelloActivity.class.getSimpleName();
    /**
     * Background image, replaced by the badge background when the stored user has a nonzero badge.
     */
    private ImageView activity_hello_bg;
    /**
     * Container for the five badge icons; initBadge makes it visible only after the badge count
     * has parsed.
     */
    private   LinearLayout activity_hello_badge_layout ;
    private ImageView activity_hello_badge_1 ;
    private ImageView activity_hello_badge_2 ;
    private ImageView activity_hello_badge_3 ;
    private ImageView activity_hello_badge_4 ;
    private ImageView activity_hello_badge_5 ;
    /**
     * Shows the stored username next to the badges.
     */
    private TextView activity_hello_backername;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_hello);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status is recorded before super.onCreate, so it is already in place while the base
        // class setup in that call runs.
        AppStatusManager.getInstance().setAppStatus(2);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpView() {
        //沉浸式状态栏
        StatusNavUtils.setStatusBarColor(this, Color.TRANSPARENT);
        //透明导航栏
        StatusNavUtils.setNavigationBarColor(this, Color.TRANSPARENT);
        // initView must run first, because initBadge writes to the views it looks up.
        initView();
        initBadge();
    }

    private void initView(){
        activity_hello_bg=findViewById(R.id.activity_hello_bg);
        activity_hello_badge_layout=findViewById(R.id.activity_hello_badge_layout);
        activity_hello_badge_1=findViewById(R.id.activity_hello_badge_1);
        activity_hello_badge_2=findViewById(R.id.activity_hello_badge_2);
        activity_hello_badge_3=findViewById(R.id.activity_hello_badge_3);
        activity_hello_badge_4=findViewById(R.id.activity_hello_badge_4);
        activity_hello_badge_5=findViewById(R.id.activity_hello_badge_5);
        activity_hello_backername=findViewById(R.id.activity_hello_backername);
        // The inherited loadingDialog is created here so that it exists before QueryRobot shows
        // it.
        loadingDialog=new LoadingDialog(HelloActivity.this);
    }

    private void initBadge(){

        // Reads the stored default user as a string map; a null map leaves the default splash look
        // unchanged.
        Map<String,String> map =SharedPreferenceData.getDefaultUser(HelloActivity.this);
        if(map!=null){
            String badgeStr=  map.get("badge");
            String badgename=  map.get("username");
            // A missing badge or username, or a badge of "0", skips all badge changes.
            if(badgeStr!=null &&badgename!=null && !badgeStr .equals("0")){
                try {
                    // Parsing happens before any view is touched, so a value such as "abc" throws
                    // into the catch with nothing on screen changed.
                    int badge = Integer.parseInt(badgeStr);
                    activity_hello_bg.setImageResource(R.drawable.ic_img_bg_badge);
                    activity_hello_backername.setText(badgename);
                    // Icons above the count are hidden. For badge 3, icons 1 to 3 stay and 4 and 5
                    // go INVISIBLE. Any count of 5 or more, or a negative one, hides none of them.
                    if(badge==1){
                        activity_hello_badge_2.setVisibility(View.INVISIBLE);
                        activity_hello_badge_3.setVisibility(View.INVISIBLE);
                        activity_hello_badge_4.setVisibility(View.INVISIBLE);
                        activity_hello_badge_5.setVisibility(View.INVISIBLE);
                    }else  if(badge==2){
                        activity_hello_badge_3.setVisibility(View.INVISIBLE);
                        activity_hello_badge_4.setVisibility(View.INVISIBLE);
                        activity_hello_badge_5.setVisibility(View.INVISIBLE);
                    }else  if(badge==3){
                        activity_hello_badge_4.setVisibility(View.INVISIBLE);
                        activity_hello_badge_5.setVisibility(View.INVISIBLE);
                    }else  if(badge==4){
                        activity_hello_badge_5.setVisibility(View.INVISIBLE);
                    }

                    // INVISIBLE rather than GONE keeps the hidden icons' space, so the visible
                    // ones stay in place inside the layout.
                    activity_hello_badge_layout.setVisibility(View.VISIBLE);

                } catch (Exception e){
                    e.printStackTrace();
                }

            }

        }

    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

        // EventBus throws if the same subscriber is registered twice, so registration is skipped
        // when it is already in place.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        // The whole navigation chain starts from the permission result below.
        initPermission();


    }

    private void checkGPS(){

        // Keeps the manager in lm so that onActivityResult can check the provider again after the
        // settings screen returns.
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // If GPS is already on, the flow continues to the permission request. Otherwise the dialog
        // sends the user to location settings.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            initPermission();
        } else {
            myCustomerDialog(getString(R.string.setting_open_gps), getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            Intent i2 = new Intent();
                            i2.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Uses request code 4885 so that onActivityResult can recognise the
                            // return from this settings screen.
                            startActivityForResult(i2, 4885);
                        }
                    },
                    null, null, 0.8f).show();
        }
    }

    /**
     * 启动服务
     */
    private void initService() {
        // If the service is already running, no start event will arrive, so the activity navigates
        // directly. Otherwise it starts the service and waits for Event.
        if(CommonUtils.isServiceExisted(HelloActivity.this,"com.evrino.rollereye.Services.NetWorkBacService")){
            SwitchPage();
        }else {
            Log.i(tag, "initService");
            Intent intent = new Intent(this, NetWorkBacService.class);
            // API 26 and later call startForegroundService; older versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }
    /**
     * 权限申请
     */
    private void initPermission() {
        //获取权限
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.setLogging(true);
        // RxPermissions emits a single Boolean that is true only when both storage permissions are
        // granted.
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            // initPath runs right after the service is started or the switch is
                            // scheduled; SwitchPage waits one second before it navigates.
                            initService();
                            initPath();
                        } else {
                            //拒绝了权限
                            myCustomerDialog(getString(R.string.setting_permission), getString(R.string.OK),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            dialog.dismiss();
                                            Intent intent = new Intent();
                                            // Needed because the intent opens another app's
                                            // settings screen; the activity then finishes, so the
                                            // user comes back through a fresh launch.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // The "package" URI points the details screen at this
                                            // app's own entry.
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                            finish();
                                        }
                                    },
                                    null, null, 0.8f).show();
                        }
                    }
                });
    }

    /**
     * 初始化文件路径
     */
    private void initPath() {
        // The app name string is used to build the global file paths.
        FilePathController.getInstance().initGlobalPath(getString(R.string.app_name));

    }

    /**
     * EventBus回调
     * @param messageEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ServiceMessageEvent messageEvent){
        // Only tag 1 triggers navigation; events with any other tag are ignored.
        if(messageEvent.getMessage().getTag()==1){
            //跳转页面
            SwitchPage();
        }

    }


    /**
     * 跳转页面
     */
    private void SwitchPage(){

                // The one-second delay runs on RxJava's default timer scheduler. observeOn moves
                // onNext to the main thread so that it can start activities.
                Observable.timer(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Long>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                myDisposable = d;
                            }

                            @Override
                            public void onNext(Long aLong) {
                                Intent i = new Intent();
                                // The first-start flag is copied from preferences into Global and
                                // then read back from Global just below.
                                if(SharedPreferenceData.isFirstStart(HelloActivity.this)){
                                    //第一次启动
                                    Global.getInstance().setFirstStartup(true);
                                }else{
                                    Global.getInstance().setFirstStartup(false);
                                }
                                if(Global.getInstance().isFirstStartup()){
                                    i.setClass(HelloActivity.this, LaunchActivity.class);
                                    startActivity(i);
                                    finish();
                                }else{

                                    // P2P mode needs a non-empty stored token and a default user.
                                    // Otherwise it goes to LaunchActivity.
                                    if(Global.getInstance().getConnectMode()== ConnectMode.P2P) {
                                            if(SharedPreferenceData.getUserToken(HelloActivity.this)!=null &&
                                                    !SharedPreferenceData.getUserToken(HelloActivity.this).equals("") &&
                                                    SharedPreferenceData.getDefaultUser(HelloActivity.this)!=null){
                                                // The token is stored in Global first, because
                                                // QueryRobot reads it back from Global for its
                                                // request.
                                                Global.getInstance().setToken(HelloActivity.this,SharedPreferenceData.getUserToken(HelloActivity.this));
                                                ((RollerEyeApplication) getApplication()).bindAccount();
                                                /*API：查找设备*/
                                                QueryRobot();
                                            }else{
                                                i.setClass(HelloActivity.this, LaunchActivity.class);
                                                startActivity(i);
                                                finish();
                                        }
                                    }else if(Global.getInstance().getConnectMode()==ConnectMode.WIFIDIRECT){
                                        // Wi-Fi Direct mode makes no server call. The presence of
                                        // a default user alone decides between ScoutActivity and
                                        // LaunchActivity, and finish runs in both cases.
                                        if(SharedPreferenceData.getDefaultUser(HelloActivity.this)!=null){
                                            ((RollerEyeApplication) getApplication()).bindAccount();
                                            i.setClass(HelloActivity.this, ScoutActivity.class);
                                            startActivity(i);
                                        }else {
                                            i.setClass(HelloActivity.this, LaunchActivity.class);
                                            startActivity(i);
                                        }
                                        finish();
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
     * 登入
     * @param account
     * @param pwd
     */
    private void Login(String account,String pwd){
        // Sends the login request on the io scheduler and handles the reply on the main thread.
        // The reply sends the user to email verification, to QueryRobot, to an error dialog, or
        // back to LaunchActivity.
        Global.getInstance().getHttpServices().getServerServiceAPI()
                .login(account ,pwd)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LoginBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        myDisposable = d;
                    }

                    @Override
                    public void onNext(LoginBean loginBean) {
                        if (loginBean.getCode()==ServerConstent.CODE_SUCCESS){

                            Log.i(TAG, "login code:" + loginBean.getCode());
                            // A message number together with an email means a second verification
                            // step is needed. The password is passed along so the next screen can
                            // finish the login.
                            if(loginBean.getData().getMsgNo()!=null &&loginBean.getData().getEmail()!=null ){

                                Intent intent =new Intent();
                                intent.setClass(HelloActivity.this,TwoStepEmailCodeActivity.class);
                                intent.putExtra("email",loginBean.getData().getEmail());
                                intent.putExtra("msgNo",loginBean.getData().getMsgNo());
                                intent.putExtra("password",pwd);
                                startActivity(intent);
                                // finishAffinity closes this activity and every activity below it
                                // in the task, so Back cannot return to the splash screen.
                                finishAffinity();
                            }else if(loginBean.getData().getId()!=null&&loginBean.getData().getToken()!=null){
                                //存入token
                                Global.getInstance().setToken(HelloActivity.this,loginBean.getData().getToken());
                                ((RollerEyeApplication) getApplication()).bindAccount();
                                /*查找绑定设备*/
                                QueryRobot();
                            }else{
                                // A success code with neither pair of fields shows a failure
                                // dialog and closes the activity.
                                myCustomerDialog(getString(R.string.server_request_fail), getString(R.string.OK),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int i) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        },
                                        null, null).show();
                            }
                        }else {
                            //返回登入界面
                            Intent intent=new Intent();
                            intent.setClass(HelloActivity.this,LaunchActivity.class);
                            startActivity(intent);
                            finish();
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network or parse errors lead through a retry dialog back to
                        // LaunchActivity.
                        myCustomerDialog(getString(R.string.request_fail_retry), getString(R.string.OK),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                        //返回登入界面
                                        Intent intent=new Intent();
                                        intent.setClass(HelloActivity.this,LaunchActivity.class);
                                        startActivity(intent);
                                        finish();

                                    }
                                },
                                null, null, 0.8f).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 查找绑定设备
     */
    private void QueryRobot(){
        // Shown before the request; both onNext and onError dismiss it.
        loadingDialog.show();
        String token = Global.getInstance().getToken(HelloActivity.this);
        Global.getInstance().getHttpServices().getServerServiceAPI()
                .queryRobot(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QuerRobotBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        myDisposable = d;
                    }

                    @Override
                    public void onNext(QuerRobotBean querRobotBean) {
                        if(loadingDialog!=null){
                            loadingDialog.dismiss();
                        }
                        if(querRobotBean.getCode()==ServerConstent.CODE_SUCCESS){
                            List<QuerRobotBean.DataBean> data =querRobotBean.getData();
                            /*清空该用户下P2PClient列表*/
                            UserHelper userHelper=new UserHelper(HelloActivity.this);
                            // Deletes this user's device rows before the server list is inserted
                            // again, so devices removed on the server also disappear locally.
                            userHelper.deleteUserDevice(Global.getInstance().getUsername());
                            Log.i(tag, "data.size():" + data.size());
                            boolean isHave = false;
                            for(int i=0;i<data.size();i++){
                                /*插入新的P2PClient列表*/
                                /*插入P2P信息*/
                                P2PClientHelper p2PClientHelper=new P2PClientHelper(HelloActivity.this);
                                // Each device is stored in the P2P table, linked to the current
                                // user, and registered with the P2P service as a client.
                                p2PClientHelper.InsertDevice(
                                        data.get(i).getSn(),data.get(i).getUid(),data.get(i).getUser(),data.get(i).getPasswd(),data.get(i).getKey()

                                );
                                new UserHelper(HelloActivity.this).InsertUpdataUser( data.get(i).getUid(),Global.getInstance().getUsername(),Global.getInstance().getEmail());
                                P2PClient p2PClient=new P2PClient(data.get(i).getSn(),data.get(i).getUid(),data.get(i).getUser(),data.get(i).getPasswd(),data.get(i).getKey());
                                Global.getInstance().getP2PService().addClient(p2PClient);
                                // With no default stored, the first device's SN becomes the
                                // default. Later devices are compared with it, and isHave becomes
                                // true only when one of them matches.
                                if(SharedPreferenceData.getDefaultP2PClient(HelloActivity.this)==null){
                                    //设置第一台默认设备
                                    SharedPreferenceData.setDefaultP2PClient(HelloActivity.this,data.get(i).getSn());

                                }else{
                                    if(SharedPreferenceData.getDefaultP2PClient(HelloActivity.this).equals(data.get(i).getSn())){
                                        isHave =true;

                                    }

                                }
                            }
                            // Marks the local device list as synced with the server after the
                            // loop.
                            Global.getInstance().setSynServer(true);

                            if(data.size()>0){
                                // If the stored default is not in the list, the last device
                                // becomes the default. Defaults B with devices [A,B,C] stay B;
                                // default X becomes C; no default with [A,C] first sets A, then C.
                                if(!isHave){
                                    //设置绑定设备列表中SN
                                    SharedPreferenceData.setDefaultP2PClient(HelloActivity.this,data.get(data.size()-1).getSn());
                                }
                                Intent intent = new Intent();
                                intent.setClass(HelloActivity.this, ScoutActivity.class);
                                startActivity(intent);
                                finish();
                            }else{
                                /*引导绑定*/
                                Intent intent = new Intent();
                                intent.setClass(HelloActivity.this, GuideConDevActivity.class);
                                startActivity(intent);
                                finish();
                            }


                        }else if(querRobotBean.getCode()!=ServerConstent.CODE_TOKEN){
                            // A 401 has already been sent to LaunchActivity by TokenInterceptor.
                            Intent intent=new Intent();
                            intent.setClass(HelloActivity.this,LaunchActivity.class);
                            startActivity(intent);
                            finish();
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Hides the loading dialog before showing the retry dialog, which leads
                        // back to LaunchActivity.
                        e.printStackTrace();
                        if(loadingDialog!=null){
                            loadingDialog.dismiss();
                        }
                        myCustomerDialog(getString(R.string.request_fail_retry), getString(R.string.OK),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                        //返回登入界面
                                        Intent intent=new Intent();
                                        intent.setClass(HelloActivity.this,LaunchActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                },
                                null, null, 0.8f).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 4885 is the request code from checkGPS. GPS is checked again after the user returns from
        // location settings.
        if (requestCode == 4885) {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                initPermission();
            } else {
                // If GPS is still off, the dialog opens location settings once more, this time
                // without waiting for a result, and finishes the activity.
                myCustomerDialog(getString(R.string.setting_close_gps), getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();

                                Intent i2 = new Intent();
                                i2.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i2);
                                finish();
                            }
                        },
                        null, null, 0.8f).show();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only the latest pending timer or request, so no callback starts an activity
        // after destruction.
        if (myDisposable != null)
                myDisposable.dispose();
        // Unregisters so that EventBus holds no reference to the destroyed activity.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

}
