/*
 * Shows the message center: after the views are looked up, a FragmentPagerAdapter builds one
 * MessageFragment per page and the TabLayout is bound to the ViewPager so tabs and swipes stay in
 * step. setUpData reads center_title and the pager found by initView, so it only works after
 * setUpView has run. Taps on a message come back through onFragmentInteraction, and the left bar
 * closes the screen.
 */
package com.evrino.rollereye.UI.Activity.Message;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.UI.Fragment.MessageFragment;

/**
 * Message center, opened from ScoutActivity in P2P mode. Two MessageFragment pages sit in a
 * ViewPager: notifications first, announcements second.
 */
public class MessageCenterActivity extends BaseActivity implements
        MessageFragment.OnFragmentInteractionListener, View.OnClickListener {

    private String TAG = "MessageCenterActivity";

    private LinearLayout layout_left;
    private TextView center_title;
    private TabLayout activity_message_center_tab;
    private ViewPager activity_message_center_viewpager;
    private MessagePagerAdapter messagePagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen mode is applied again in onResume and on every window focus change, so it
        // holds after returning here or after a dialog closes.
        fullScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        fullScreen();
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_message_center);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        // center_title is null until initView has run in setUpView.
        center_title.setText(R.string.acts_message_center);
        center_title.setVisibility(View.VISIBLE);

        // Only the page on screen is resumed, so only its fragment listens for push broadcasts
        // (MessageFragment registers its receiver in onResume and drops it in onPause).
        messagePagerAdapter = new MessagePagerAdapter(getSupportFragmentManager());
        activity_message_center_viewpager.setAdapter(messagePagerAdapter);
        // Tab labels come from getPageTitle, and the number of tabs comes from getCount, so there
        // are two tabs.
        activity_message_center_tab.setupWithViewPager(activity_message_center_viewpager);
    }

    private void initView() {
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        activity_message_center_tab = findViewById(R.id.activity_message_center_tab);
        activity_message_center_viewpager = findViewById(R.id.activity_message_center_viewpager);
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
    }

    /**
     * The fragment has already marked the message as read; the host has nothing more to do.
     */
    @Override
    public void onFragmentInteraction(String id) {
        Log.i(TAG, "message selected: " + id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
        }
    }

    /**
     * Page 0 is the notification list, page 1 the announcement list.
     */
    private class MessagePagerAdapter extends FragmentPagerAdapter {

        MessagePagerAdapter(FragmentManager fm) {
            // With this behavior, the page that is not on screen is held only at STARTED, never
            // RESUMED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 yields the announcement list; getCount keeps positions to
            // 0 and 1.
            if (position == 0) {
                return MessageFragment.newInstance(MessageFragment.TYPE_NOTIFICATION);
            } else {
                return MessageFragment.newInstance(MessageFragment.TYPE_ANNOUNCEMENT);
            }
        }

        @Override
        public int getCount() {
            // Must stay in step with the branches of getItem and getPageTitle: a third page would
            // show as a second announcement list.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles use the same indices as getItem: 0 is notifications, anything else is
            // announcements.
            if (position == 0) {
                return getString(R.string.acts_message_notification);
            }
            return getString(R.string.acts_message_announcement);
        }
    }
}
