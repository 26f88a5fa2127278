/*
 * Reads the robot's "monitor" settings over the P2P link, shows them as switches, and writes each
 * user change back. setUpData registers for EventBus and calls initData, which sends
 * SYSTEM_GET_PARAM for the "monitor" group. Event then receives the reply, keeps the parsed
 * monitor object and its first area, and sets every switch from them. Checked-change listeners
 * edit fields of that shared monitor object and show or hide rows, while click listeners on the
 * same switches call setParam to send the whole object back. A CompoundButton toggles and runs its
 * checked-change listener before its click listener, so each edit is made before it is sent.
 */
package com.evrino.rollereye.UI.Activity.Monitor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.gson.Gson;
import com.evrino.rollereye.Api.RollerEyeApi;
import com.evrino.rollereye.Bean.IoMessage;
import com.evrino.rollereye.Bean.ParamBean;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.Utils.DensityUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能检测
 */

public class DetectActivity extends BaseStateActivity implements View.OnClickListener {

    private String TAG = "DetectActivity";
    private LinearLayout layout_left;
    private TextView center_title;
    private NestedScrollView activity_detect_nsv;
    private RelativeLayout activity_detect_motion_onoff_layout;
    private Switch activity_detect_motion_onoff_switch;
    private TextView activity_detect_motion_tips;
    private RelativeLayout activity_detect_person_onoff_layout;
    private Switch activity_detect_person_onoff_switch;
    private LinearLayout activity_detect_pet_onoff_layout;
    private LinearLayout activity_detect_pet_layout;
    private Switch activity_detect_pet_onoff_switch;
    private Switch activity_detect_pet_cat_switch;
    private Switch activity_detect_pet_dog_switch;
    private RelativeLayout activity_detect_zone_activity_zone_layout;
    private ImageView activity_detect_inside_motion_img;
    private ImageView activity_detect_outside_motion_img;
    private RelativeLayout activity_detect_inside_motion_layout;
    private RelativeLayout activity_detect_outside_motion_layout;
    private LinearLayout activity_detect_sound_layout;
    private Switch activity_detect_sound_onoff_switch;
    private Switch activity_detect_zone_onoff_switch;
    private LinearLayout activity_detect_zone_layout;
    /**
     * Settings last received from the robot; null until the first reply reaches Event, and every
     * write into it and setParam check for that first.
     */
    private ParamBean.BodyBean.MonitorBean monitor;
    /**
     * First area of the monitor's zone, the same object that sits in the monitor's area list, so
     * changing its inside flag or contour changes what setParam sends.
     */
    private ParamBean.BodyBean.MonitorBean.ZoneBean.AreasBean areasBean;
    /**
     * Last contour list returned by ZoneActivity.
     */
    private List<ParamBean.BodyBean.MonitorBean.ZoneBean.AreasBean.ContourBean> contourBeanList;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_detect);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        layout_left.setOnClickListener(this);
        activity_detect_zone_activity_zone_layout.setOnClickListener(this);
        // setChecked calls from code, as in Event, also fire these listeners; they only copy the
        // value into monitor and never send it, because sending happens in onClick.
        activity_detect_motion_onoff_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (monitor != null) {
                    monitor.setMotion(isChecked);
                }
            }
        });
        activity_detect_person_onoff_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (monitor != null) {
                    monitor.setPerson(isChecked);
                }
            }
        });
        activity_detect_pet_onoff_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning pet detection on opens the cat and dog row and checks both; turning it
                // off unchecks both before hiding the row, so monitor's cat and dog end up equal
                // to the master's state after the child listeners have run.
                if (isChecked) {
                    activity_detect_pet_layout.setVisibility(View.VISIBLE);
                    activity_detect_pet_cat_switch.setChecked(true);
                    activity_detect_pet_dog_switch.setChecked(true);
                    // The check runs 500 ms later on the main thread, once the row just made
                    // visible has had time to be laid out, so its screen position can be read.
                    Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            //检测遮挡物
                            int[] location = new int[2];
                            activity_detect_pet_layout.getLocationOnScreen(location);
                            // If the row's top plus 140dp runs past the screen height, scroll by
                            // the overflow: with the top at 1800px, 140dp as 420px and a 2000px
                            // screen, it scrolls by 220px.
                            if (DensityUtil.dip2px(DetectActivity.this, 140) + location[1] > DensityUtil.getHeightInPx(DetectActivity.this)) {
                                activity_detect_nsv.smoothScrollBy(0, DensityUtil.dip2px(DetectActivity.this, 140) + location[1] - DensityUtil.getHeightInPx(DetectActivity.this));
                            }
                        }
                    });
                } else {
                    // Unchecking cat first leaves dog on, so the cat listener changes nothing
                    // else; unchecking dog then finds cat off and calls setChecked(false) on the
                    // master, which is already off and so fires no listener again.
                    activity_detect_pet_cat_switch.setChecked(false);
                    activity_detect_pet_dog_switch.setChecked(false);
                    activity_detect_pet_layout.setVisibility(View.GONE);
                }
                if (monitor != null) {
                    monitor.setCat(isChecked);
                    monitor.setDog(isChecked);
                }
            }
        });
        activity_detect_pet_cat_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the last pet is unchecked the master is switched off too, which hides the
                // row and clears both pet flags in monitor.
                if (!isChecked) {
                    if (!activity_detect_pet_dog_switch.isChecked()) {
                        activity_detect_pet_onoff_switch.setChecked(false);
                    }
                }
                if (monitor != null) {
                    monitor.setCat(isChecked);
                }
            }
        });
        activity_detect_pet_dog_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    if (!activity_detect_pet_cat_switch.isChecked()) {
                        activity_detect_pet_onoff_switch.setChecked(false);
                    }
                }
                if (monitor != null) {
                    monitor.setDog(isChecked);
                }
            }
        });
        activity_detect_sound_onoff_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sound only shows or hides its row; it writes nothing to monitor and has no click
                // listener, so nothing is sent for it.
                if (isChecked) {
                    activity_detect_sound_layout.setVisibility(View.VISIBLE);
                    Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            // After the same 500 ms wait, scrolls to the bottom so the opened
                            // sound row comes into view.
                            activity_detect_nsv.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                } else {
                    activity_detect_sound_layout.setVisibility(View.GONE);
                }
            }
        });
        activity_detect_zone_onoff_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Zone on swaps the plain motion row and its tips for the zone rows, and zone off
                // swaps them back.
                if (isChecked) {
                    activity_detect_motion_onoff_layout.setVisibility(View.GONE);
                    activity_detect_motion_tips.setVisibility(View.GONE);
                    activity_detect_zone_activity_zone_layout.setVisibility(View.VISIBLE);
                    activity_detect_zone_layout.setVisibility(View.VISIBLE);
                } else {
                    activity_detect_motion_onoff_layout.setVisibility(View.VISIBLE);
                    activity_detect_motion_tips.setVisibility(View.VISIBLE);
                    activity_detect_zone_layout.setVisibility(View.GONE);
                    activity_detect_zone_activity_zone_layout.setVisibility(View.GONE);
                }
                if (monitor != null) {
                    // getZone() is dereferenced without a check, so this relies on the reply
                    // having carried a zone object.
                    monitor.getZone().setActive(isChecked);
                }
            }
        });
        // These click listeners are what push changes to the robot; the sound switch is not among
        // them.
        activity_detect_inside_motion_layout.setOnClickListener(this);
        activity_detect_outside_motion_layout.setOnClickListener(this);
        activity_detect_motion_onoff_switch.setOnClickListener(this);
        activity_detect_person_onoff_switch.setOnClickListener(this);
        activity_detect_pet_onoff_switch.setOnClickListener(this);
        activity_detect_pet_dog_switch.setOnClickListener(this);
        activity_detect_pet_cat_switch.setOnClickListener(this);
        activity_detect_zone_onoff_switch.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        center_title.setText(R.string.Smart_Detect);
        center_title.setVisibility(View.VISIBLE);
        activity_detect_nsv = findViewById(R.id.activity_detect_nsv);
        activity_detect_motion_onoff_layout = findViewById(R.id.activity_detect_motion_onoff_layout);
        activity_detect_motion_onoff_switch = findViewById(R.id.activity_detect_motion_onoff_switch);
        activity_detect_motion_tips = findViewById(R.id.activity_detect_motion_tips);
        activity_detect_person_onoff_layout = findViewById(R.id.activity_detect_person_onoff_layout);
        activity_detect_person_onoff_switch = findViewById(R.id.activity_detect_person_onoff_switch);
        activity_detect_pet_onoff_layout = findViewById(R.id.activity_detect_pet_onoff_layout);
        activity_detect_pet_layout = findViewById(R.id.activity_detect_pet_layout);
        activity_detect_pet_onoff_switch = findViewById(R.id.activity_detect_pet_onoff_switch);
        activity_detect_pet_cat_switch = findViewById(R.id.activity_detect_pet_cat_switch);
        activity_detect_pet_dog_switch = findViewById(R.id.activity_detect_pet_dog_switch);
        activity_detect_zone_onoff_switch = findViewById(R.id.activity_detect_zone_onoff_switch);
        activity_detect_zone_layout = findViewById(R.id.activity_detect_zone_layout);
        activity_detect_zone_activity_zone_layout = findViewById(R.id.activity_detect_zone_activity_zone_layout);
        activity_detect_inside_motion_img = findViewById(R.id.activity_detect_inside_motion_img);
        activity_detect_outside_motion_img = findViewById(R.id.activity_detect_outside_motion_img);
        activity_detect_inside_motion_layout = findViewById(R.id.activity_detect_inside_motion_layout);
        activity_detect_outside_motion_layout = findViewById(R.id.activity_detect_outside_motion_layout);
        activity_detect_sound_layout = findViewById(R.id.activity_detect_sound_layout);
        activity_detect_sound_onoff_switch = findViewById(R.id.activity_detect_sound_onoff_switch);

        // Built here so initData can show it and Event can dismiss it.
        loadingDialog = new LoadingDialog(this, true);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        super.setUpData(savedInstanceState);
        // Guarded because EventBus rejects registering the same object twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Runs after registration so the reply to this request reaches Event.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void initData() {
        RollerEyeApi.Command command = RollerEyeApi.Command.SYSTEM_GET_PARAM;
        JSONObject data = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // Request body is groups: ["monitor"], asking only for that settings group.
            jsonArray.put("monitor");
            data.put("groups", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IoMessage ioMessage = new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(data));
        // The request goes out whenever a client exists, but the loading dialog is shown only when
        // it is connected; Event dismisses it.
        if (p2PClient != null) {
            p2PClient.sendIOMessage(ioMessage);
            if (p2PClient.isConnected()) {
                loadingDialog.autoShow();
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(IoMessage ioMessage) {
        super.Event(ioMessage);
        // Only P2P messages with id 3005 are handled: the dialog is dismissed whatever the status,
        // and the switches are filled only when body.status is 0. A missing id, body or status
        // throws JSONException, which is printed and otherwise ignored.
        if (ioMessage.getType() == IoMessage.P2P_TYPE) {
            try {
                JSONObject jsonObject = new JSONObject(ioMessage.getBody());
                int id = jsonObject.getInt("id");
                if (id == 3005) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    int status = jsonObject.getJSONObject("body").getInt("status");
                    if (status == 0) {
                        // The same body is parsed a second time, this time with Gson into the
                        // typed ParamBean.
                        ParamBean paramBean = new Gson().fromJson(ioMessage.getBody(), ParamBean.class);
                        Log.i(TAG, new Gson().toJson(paramBean));
                        monitor = paramBean.getBody().getMonitor();
                        activity_detect_motion_onoff_switch.setChecked(monitor.isMotion());
                        activity_detect_person_onoff_switch.setChecked(monitor.isPerson());
                        // The pet master checks both pets when it goes on: it is set first, then
                        // each pet from what the robot reported.
                        boolean cat = monitor.isCat(), dog = monitor.isDog();
                        activity_detect_pet_onoff_switch.setChecked(dog || cat);
                        activity_detect_pet_cat_switch.setChecked(cat);
                        activity_detect_pet_dog_switch.setChecked(dog);
                        activity_detect_zone_onoff_switch.setChecked(monitor.getZone().isActive());

                        // Only the first area of the zone is read and kept; its inside flag picks
                        // which of the two check images shows.
                        areasBean = monitor.getZone().getAreas().get(0);
                        if (areasBean.isInside()) {//内部移动
                            activity_detect_inside_motion_img.setVisibility(View.VISIBLE);
                            activity_detect_outside_motion_img.setVisibility(View.GONE);
                        } else {
                            activity_detect_inside_motion_img.setVisibility(View.GONE);
                            activity_detect_outside_motion_img.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            // Inside and outside are exclusive choices: the tapped option gets the visible image,
            // the flag is written into areasBean, and the whole monitor is sent at once.
            case R.id.activity_detect_inside_motion_layout:
                activity_detect_inside_motion_img.setVisibility(View.VISIBLE);
                activity_detect_outside_motion_img.setVisibility(View.GONE);
                if (areasBean != null) {
                    areasBean.setInside(true);
                }
                setParam();
                break;
            case R.id.activity_detect_outside_motion_layout:
                activity_detect_inside_motion_img.setVisibility(View.GONE);
                activity_detect_outside_motion_img.setVisibility(View.VISIBLE);
                if (areasBean != null) {
                    areasBean.setInside(false);
                }
                setParam();
                break;
            // Opens ZoneActivity with the whole monitor only once settings have arrived; the
            // result comes back in onActivityResult under request code 0x123.
            case R.id.activity_detect_zone_activity_zone_layout:
                if (monitor != null) {
                    intent.setClass(this, ZoneActivity.class);
                    intent.putExtra("monitor", monitor);
                    startActivityForResult(intent, 0x123);
                }
                break;
            // For switches, the checked-change listener has already updated monitor by the time
            // this runs, so setParam sends the new value.
            case R.id.activity_detect_motion_onoff_switch:
            case R.id.activity_detect_person_onoff_switch:
            case R.id.activity_detect_pet_onoff_switch:
            case R.id.activity_detect_pet_dog_switch:
            case R.id.activity_detect_pet_cat_switch:
            case R.id.activity_detect_zone_onoff_switch:
                setParam();
                break;
        }
    }

    private void setParam() {
        // Nothing is sent before the first reply, since there is no object to serialize yet.
        if (monitor == null) return;
        RollerEyeApi.Command command = RollerEyeApi.Command.SYSTEM_SET_PARAM;
        JSONObject data = new JSONObject();
        try {
            // Serialized with Gson and reparsed into a JSONObject so that it nests as an object
            // under "monitor" rather than as a quoted string.
            data.put("monitor", new JSONObject(new Gson().toJson(monitor)));
            Log.i(TAG, data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IoMessage ioMessage = new IoMessage(IoMessage.P2P_TYPE, command.to_JSONstring(data));
        // Sent without a loading dialog, and no reply to it is handled in this class.
        if (p2PClient != null) {
            p2PClient.sendIOMessage(ioMessage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned contour replaces the first area's contour inside monitor; it is not sent
        // here, only with the next setParam.
        if (resultCode == RESULT_OK) {
            contourBeanList = (List<ParamBean.BodyBean.MonitorBean.ZoneBean.AreasBean.ContourBean>) data.getSerializableExtra("contour");
            areasBean.setContour(contourBeanList);
        }
    }
}
