/*
 * Shows the signed-in user's cloud subscription state and routes to the order-history and
 * plan-selection screens. Each time the activity resumes, it registers with the default EventBus
 * and calls QueryOrder. QueryOrder requests account info with the stored token on an IO thread and
 * handles the reply on the main thread. A non-member sees the order button; a member sees the plan
 * panel with the due day, plus a renew strip when that day is near. Each successful reply also
 * posts a NormalMessageEvent (258 for a non-member, 257 for a member), and onPause removes the
 * EventBus registration.
 */
package com.evrino.rollereye.UI.Activity.CloudService;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evrino.rollereye.Bean.NormalMessageEvent;
import com.evrino.rollereye.Bean.ServerBean.UserBean;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.Utils.CommonUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class CloudSubscriptionActivity extends BaseStateActivity implements View.OnClickListener{
    private final String TAG = CloudSubscriptionActivity.class.getSimpleName();
    private TextView center_title;
    private Button activity_cloud_subscription_order;
    private ImageButton right_btn;
    private RelativeLayout activity_cloud_subscription_meal;
    private TextView activity_cloud_subscription_activated_title;
    private TextView activity_cloud_subscription_activated_date;
    private LinearLayout activity_cloud_subscription_renew;
    private Button activity_cloud_subscription_renew_btn;
    private Disposable mDisposable;
    private LinearLayout layout_left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_cloud_subscription);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }



    /**
     * Creates the loadingDialog field that QueryOrder shows and its callbacks dismiss, so this
     * must run before the first onResume. It also turns the shared title bar's right button into
     * an entry point for the order list.
     */
    @Override
    protected void initView() {
        super.initView();
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        activity_cloud_subscription_order = findViewById(R.id.activity_cloud_subscription_order);
        right_btn = findViewById(R.id.right_btn);
        center_title.setText(R.string.setting_cloud_service);
        right_btn.setImageResource(R.drawable.ic_img_order_white);
        right_btn.setVisibility(View.VISIBLE);
        center_title.setVisibility(View.VISIBLE);
        activity_cloud_subscription_meal = findViewById(R.id.activity_cloud_subscription_meal);
        activity_cloud_subscription_activated_title = findViewById(R.id.activity_cloud_subscription_activated_title);
        activity_cloud_subscription_activated_date = findViewById(R.id.activity_cloud_subscription_activated_date);
        activity_cloud_subscription_renew = findViewById(R.id.activity_cloud_subscription_renew);
        activity_cloud_subscription_renew_btn = findViewById(R.id.activity_cloud_subscription_renew_btn);
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        layout_left.setOnClickListener(this);
        activity_cloud_subscription_order.setOnClickListener(this);
        right_btn.setOnClickListener(this);
        activity_cloud_subscription_renew_btn.setOnClickListener(this);
    }

    /**
     * Unregisters while paused so EventBus stops delivering to this screen. The isRegistered
     * checks here and in onResume pair up, so a resume after a pause registers once again instead
     * of twice.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Runs on every resume, not only at creation, so returning from CloudMealActivity or
        // CloudOrderActivity shows the refreshed membership state.
        QueryOrder();
    }

    /**
     * Shows the loading dialog, then subscribes to the queryInfo call. Exactly one of onNext or
     * onError dismisses the dialog and applies the result.
     */
    private void QueryOrder() {
        loadingDialog.show();
        Global.getInstance().getHttpServices().getServerServiceAPI().queryInfo(Global.getInstance().getToken(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeps the subscription handle; nothing in this class reads it
                        // afterwards.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(UserBean orderBean) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Log.i(TAG, new Gson().toJson(orderBean));
                        // A reply with any other code only dismisses the dialog and logs. The
                        // layout keeps its previous visibility and no event is posted.
                        if (orderBean.getCode() == ServerConstent.CODE_SUCCESS) {
                            NormalMessageEvent event;
                            // A member value of 0 takes the non-subscriber layout. Any other
                            // value, including negative ones, is treated as an active membership.
                            if (orderBean.getData().getMember() == 0) {
                                activity_cloud_subscription_order.setVisibility(View.VISIBLE);
                                activity_cloud_subscription_meal.setVisibility(View.GONE);
                                event = new NormalMessageEvent(new NormalMessageEvent.Message(258));
                            } else {
                                activity_cloud_subscription_order.setVisibility(View.GONE);
                                activity_cloud_subscription_meal.setVisibility(View.VISIBLE);
                                // With a null due day, the title, the date text and the renew
                                // strip stay as they were. The 257 event is still posted below.
                                if(orderBean.getData().getDueDay() != null){
                                    activity_cloud_subscription_activated_title.setText(getString(R.string.record_cloud_enable));
                                    activity_cloud_subscription_activated_date.setText(orderBean.getData().getDueDay());
                                    // Expects the due day as year-month-day with no time. The
                                    // parsed date is measured against the current moment by
                                    // CommonUtils.compareDateDistance. The renew strip shows when
                                    // that distance is at most CLOUDY_SERVICE_EXPIRE_DAY, so a due
                                    // day already past still shows it if the distance comes back
                                    // small or negative.
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                    Date d1;
                                    try {
                                        d1 = format.parse(orderBean.getData().getDueDay());
                                        Date d2 = new Date();
                                        long diff = CommonUtils.compareDateDistance(d1,d2);
                                        Log.i(TAG,"" + diff);
                                        if(diff <= CommonConstant.CLOUDY_SERVICE_EXPIRE_DAY){
                                            activity_cloud_subscription_renew.setVisibility(View.VISIBLE);
                                        }else{
                                            activity_cloud_subscription_renew.setVisibility(View.GONE);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                event = new NormalMessageEvent(new NormalMessageEvent.Message(257));
                            }
                            EventBus.getDefault().post(event);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Log.i(TAG, String.valueOf(e.getMessage()));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Back closes the screen and the title bar's right button opens the order list. The subscribe
     * button and the renew button share one case, so both open plan selection.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.right_btn:
                intent.setClass(this, CloudOrderActivity.class);
                startActivity(intent);
                break;
            case R.id.activity_cloud_subscription_order:
            case R.id.activity_cloud_subscription_renew_btn:
                intent.setClass(this, CloudMealActivity.class);
                startActivity(intent);
        }
    }
}
