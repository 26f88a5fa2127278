/*
 * Entry screen for monitoring: a back button and two round image buttons that open
 * ScheduleActivity and DetectActivity. It registers with EventBus only between onResume and
 * onPause, so it receives events only while it is in front.
 */
package com.evrino.rollereye.UI.Activity.Monitor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrino.rollereye.CustomerView.RoundImageView;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.Utils.DensityUtil;

import org.greenrobot.eventbus.EventBus;

public class MonitorActivity extends BaseStateActivity implements View.OnClickListener {

    private String TAG = "MonitorActivity";
    private LinearLayout layout_left;
    private TextView center_title;
    private RoundImageView activity_patrol_btn;
    private RoundImageView activity_detection_btn;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_monitor);
    }


    @Override
    protected void setUpView() {
        super.setUpView();
        initView();
        initEvent();
        // Logs what 100dp converts to in pixels on this device; the value is not used anywhere
        // else.
        Log.i(TAG, "" + DensityUtil.dip2px(this, 100));
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        layout_left.setOnClickListener(this);
        activity_patrol_btn.setOnClickListener(this);
        activity_detection_btn.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        center_title.setText(R.string.Monitor);
        center_title.setVisibility(View.VISIBLE);
        activity_patrol_btn = findViewById(R.id.activity_patrol_btn);
        activity_detection_btn = findViewById(R.id.activity_detection_btn);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        // Adds nothing to the base class's data setup.
        super.setUpData(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because onResume runs each time the screen returns, and EventBus rejects a
        // second registration of the same object.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume, so events posted while another screen is in front are not delivered
        // here.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onClick(View v) {
        // One intent serves both launch cases; the back button just finishes.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.activity_patrol_btn:
                intent.setClass(this, ScheduleActivity.class);
                startActivity(intent);
                break;
            case R.id.activity_detection_btn:
                intent.setClass(this, DetectActivity.class);
                startActivity(intent);
                break;
        }
    }
}
