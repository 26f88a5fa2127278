/*
 * Runs a settings screen where a RadioGroup of six tabs switches the fragment shown in one content
 * frame. Each checked radio maps to an index from 1 to 6. setSelect creates that tab's fragment on
 * first use, then hides the others and shows it, all in one transaction. The connect mode in
 * Global decides whether the notification and secrecy tabs are visible. refreshData applies this
 * on every resume and on certain connection events, and it moves the user back to the connect tab
 * if a tab about to disappear is on screen. EventBus delivery is active only between onResume and
 * onPause.
 */
package com.evrino.rollereye.UI.Activity.Setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.evrino.rollereye.Bean.ConnectMessageEvent;
import com.evrino.rollereye.Bean.ConnectMode;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseStateActivity;
import com.evrino.rollereye.UI.Activity.Guide.GuideConDevActivity;
import com.evrino.rollereye.UI.Fragment.SettingCloudFragment;
import com.evrino.rollereye.UI.Fragment.SettingConnectFragment;
import com.evrino.rollereye.UI.Fragment.SettingControlFragment;
import com.evrino.rollereye.UI.Fragment.SettingDisplayFragment;
import com.evrino.rollereye.UI.Fragment.SettingSecrecyFragment;
import com.evrino.rollereye.UI.Fragment.SettingSystemFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends BaseStateActivity implements
        SettingDisplayFragment.OnFragmentInteractionListener,
        SettingConnectFragment.OnConnectFragmentListener,
        SettingControlFragment.OnFragmentInteractionListener,
        SettingCloudFragment.OnFragmentInteractionListener,
        View.OnClickListener {

    private LinearLayout layout_left;
    private TextView center_title;
    private ImageButton right_btn;

    private RadioGroup activity_setting_radioGroup;
    private RadioButton activity_setting_radio_connect;
    private RadioButton activity_setting_radio_display;
    private RadioButton activity_setting_radio_control;
    private RadioButton activity_setting_radio_secrecy;
    private RadioButton activity_setting_radio_notification;
    private RadioButton activity_setting_radio_system;
    private FrameLayout activity_setting_content;

    /**
     * Lazily created tab fragments, where null means the tab has never been opened: 1 connect, 2
     * display, 3 control, 4 cloud (notification radio), 5 secrecy, 6 system.
     */
    private Fragment settingRobotFragment;
    private Fragment settingRobotFragment2;
    private Fragment settingRobotFragment3;
    private Fragment settingRobotFragment4;
    private Fragment settingRobotFragment5;
    private Fragment settingRobotFragment6;

    // Log Tag
    private String TAG = "SettingActivity";

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void setUpView() {
        super.setUpView();

        initView();
        initEvent();
    }

    @Override
    protected void initView() {
        super.initView();

        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        right_btn = findViewById(R.id.right_btn);
        // The right title-bar button is turned into a visible add button; onClick opens
        // GuideConDevActivity from it.
        right_btn.setImageResource(R.drawable.ic_img_add_white);
        right_btn.setVisibility(View.VISIBLE);

        activity_setting_radioGroup = findViewById(R.id.activity_setting_radioGroup);
        activity_setting_radio_connect = findViewById(R.id.activity_setting_radio_connect);
        activity_setting_radio_display = findViewById(R.id.activity_setting_radio_display);
        activity_setting_radio_control = findViewById(R.id.activity_setting_radio_control);
        activity_setting_radio_notification = findViewById(R.id.activity_setting_radio_notification);
        activity_setting_radio_secrecy = findViewById(R.id.activity_setting_radio_secrecy);
        activity_setting_radio_system = findViewById(R.id.activity_setting_radio_system);
        activity_setting_content = findViewById(R.id.activity_setting_content);
    }

    @Override
    protected void initEvent() {
        super.initEvent();

        layout_left.setOnClickListener(this);
        right_btn.setOnClickListener(this);

        // Maps the newly checked radio's id to a tab index; an id matching none of the six radios
        // changes nothing.
        activity_setting_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                if (id == activity_setting_radio_connect.getId()) {
                    setSelect(1);
                } else if (id == activity_setting_radio_display.getId()) {
                    setSelect(2);
                } else if (id == activity_setting_radio_control.getId()) {
                    setSelect(3);
                } else if (id == activity_setting_radio_notification.getId()) {
                    setSelect(4);
                } else if (id == activity_setting_radio_secrecy.getId()) {
                    setSelect(5);
                } else if (id == activity_setting_radio_system.getId()) {
                    setSelect(6);
                }
            }
        });
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        center_title.setText(getString(R.string.setting));
        center_title.setVisibility(View.VISIBLE);

        // Only P2P and WIFIDIRECT change the notification radio here; any other mode keeps its
        // layout visibility.
        if (Global.getInstance().getConnectMode() == ConnectMode.P2P) {
            activity_setting_radio_notification.setVisibility(View.VISIBLE);
        } else if (Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
            activity_setting_radio_notification.setVisibility(View.GONE);
        }

        // Opens the connect tab on first setup whatever radio the layout checks.
        setSelect(1);
    }

    /**
     * Every switch is one transaction: hide all existing fragments, then add or show the requested
     * one. Queued operations run in order, so the show and RESUMED cap on the target override the
     * hide and CREATED cap that hideFragment queued for it. Example: first switch from tab 2 to
     * tab 3 hides fragments 1 and 2 at CREATED, then adds fragment 3 allowed to reach RESUMED. An
     * index outside 1 to 6 commits a transaction that only hides everything.
     */
    private void setSelect(int i) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        hideFragment(transaction);
        switch (i) {
            case 1:
                // The first visit adds the fragment to the content frame. Later visits only show
                // the stored instance, so its state survives tab switches.
                if (settingRobotFragment == null) {
                    settingRobotFragment = SettingConnectFragment.newInstance();
                    transaction.add(R.id.activity_setting_content, settingRobotFragment);
                    transaction.setMaxLifecycle(settingRobotFragment, Lifecycle.State.RESUMED);
                } else {
                    transaction.show(settingRobotFragment);
                    transaction.setMaxLifecycle(settingRobotFragment, Lifecycle.State.RESUMED);
                }
                break;

            case 2:
                if (settingRobotFragment2 == null) {
                    settingRobotFragment2 = SettingDisplayFragment.newInstance();
                    transaction.add(R.id.activity_setting_content, settingRobotFragment2);
                    transaction.setMaxLifecycle(settingRobotFragment2, Lifecycle.State.RESUMED);
                } else {
                    transaction.show(settingRobotFragment2);
                    transaction.setMaxLifecycle(settingRobotFragment2, Lifecycle.State.RESUMED);
                }
                break;

            case 3:
                if (settingRobotFragment3 == null) {
                    settingRobotFragment3 = SettingControlFragment.newInstance();
                    transaction.add(R.id.activity_setting_content, settingRobotFragment3);
                    transaction.setMaxLifecycle(settingRobotFragment3, Lifecycle.State.RESUMED);
                } else {
                    transaction.show(settingRobotFragment3);
                    transaction.setMaxLifecycle(settingRobotFragment3, Lifecycle.State.RESUMED);
                }
                break;

            case 4:
                if (settingRobotFragment4 == null) {
                    settingRobotFragment4 = SettingCloudFragment.newInstance();
                    transaction.add(R.id.activity_setting_content, settingRobotFragment4);
                    transaction.setMaxLifecycle(settingRobotFragment4, Lifecycle.State.RESUMED);
                } else {
                    transaction.show(settingRobotFragment4);
                    transaction.setMaxLifecycle(settingRobotFragment4, Lifecycle.State.RESUMED);
                }
                break;

            case 5:
                if (settingRobotFragment5 == null) {
                    settingRobotFragment5 = SettingSecrecyFragment.newInstance();
                    transaction.add(R.id.activity_setting_content, settingRobotFragment5);
                    transaction.setMaxLifecycle(settingRobotFragment5, Lifecycle.State.RESUMED);
                } else {
                    transaction.show(settingRobotFragment5);
                    transaction.setMaxLifecycle(settingRobotFragment5, Lifecycle.State.RESUMED);
                }
                break;

            case 6:
                if (settingRobotFragment6 == null) {
                    settingRobotFragment6 = SettingSystemFragment.newInstance();
                    transaction.add(R.id.activity_setting_content, settingRobotFragment6);
                    transaction.setMaxLifecycle(settingRobotFragment6, Lifecycle.State.RESUMED);
                } else {
                    transaction.show(settingRobotFragment6);
                    transaction.setMaxLifecycle(settingRobotFragment6, Lifecycle.State.RESUMED);
                }
                break;

            default:
                break;
        }
        // commit is asynchronous, so isHidden checks made right after this can still see the state
        // before the switch.
        transaction.commit();
    }

    /**
     * Queues hide and a CREATED lifecycle cap for every fragment created so far. Hidden tabs
     * therefore cannot stay started or resumed while another tab is on screen.
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (settingRobotFragment != null) {
            transaction.hide(settingRobotFragment);
            transaction.setMaxLifecycle(settingRobotFragment, Lifecycle.State.CREATED);
        }

        if (settingRobotFragment2 != null) {
            transaction.hide(settingRobotFragment2);
            transaction.setMaxLifecycle(settingRobotFragment2, Lifecycle.State.CREATED);
        }

        if (settingRobotFragment3 != null) {
            transaction.hide(settingRobotFragment3);
            transaction.setMaxLifecycle(settingRobotFragment3, Lifecycle.State.CREATED);
        }

        if (settingRobotFragment4 != null) {
            transaction.hide(settingRobotFragment4);
            transaction.setMaxLifecycle(settingRobotFragment4, Lifecycle.State.CREATED);
        }

        if (settingRobotFragment5 != null) {
            transaction.hide(settingRobotFragment5);
            transaction.setMaxLifecycle(settingRobotFragment5, Lifecycle.State.CREATED);
        }

        if (settingRobotFragment6 != null) {
            transaction.hide(settingRobotFragment6);
            transaction.setMaxLifecycle(settingRobotFragment6, Lifecycle.State.CREATED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // EventBus throws if the same subscriber registers twice, so registration is guarded. The
        // matching unregister in onPause stops events while the screen is in the background.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Re-evaluates tab visibility on each resume, because the connect mode may have changed
        // while the screen was paused.
        refreshData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Overrides the base handler and calls it first. It runs on the main thread because
     * refreshData touches views and commits fragment transactions.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ConnectMessageEvent event) {
        super.Event(event);
        int tag = event.getMessage().getTag();
        // Only messages tagged 32 or 33 re-check tab visibility; every other tag gets just the
        // base handling.
        if (tag == 32 || tag == 33) {
            refreshData();
        }
    }

    private void refreshData() {
        // P2P shows both the notification and secrecy tabs. WIFIDIRECT hides both, and any other
        // mode leaves them as they are.
        if (Global.getInstance().getConnectMode() == ConnectMode.P2P) {
            activity_setting_radio_notification.setVisibility(View.VISIBLE);
            activity_setting_radio_secrecy.setVisibility(View.VISIBLE);
        } else if (Global.getInstance().getConnectMode() == ConnectMode.WIFIDIRECT) {
            // A fragment that exists and is not hidden is the one on screen. If it belongs to a
            // tab that is being hidden, the screen switches to the connect tab first so no
            // invisible tab stays selected.
            if (settingRobotFragment4 != null) {
                if (settingRobotFragment4.isHidden() == false) {
                    setSelect(1);
                    // Checking the radio also fires the checked-change listener, which calls
                    // setSelect(1) again and only re-shows the connect fragment.
                    activity_setting_radio_connect.setChecked(true);
                }
            }
            activity_setting_radio_notification.setVisibility(View.GONE);

            if (settingRobotFragment5 != null) {
                if (settingRobotFragment5.isHidden() == false) {
                    setSelect(1);
                    activity_setting_radio_connect.setChecked(true);
                }
            }
            activity_setting_radio_secrecy.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Required by the display, control and cloud fragment listener interfaces; callbacks from
     * those fragments are ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Required by the connect fragment listener interface; the callback does nothing.
     */
    @Override
    public void onConnectFragment() {

    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            // The left title-bar area acts as back and closes the screen.
            case R.id.layout_left:
                finish();
                break;

            case R.id.right_btn:

                intent.setClass(this, GuideConDevActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }
}
