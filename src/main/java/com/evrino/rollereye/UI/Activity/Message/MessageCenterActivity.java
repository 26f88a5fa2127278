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
import com.evrino.rollereye.DataBase.MessageHelper;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.UI.Fragment.MessageFragment;

/**
 * Message center, opened from ScoutActivity in P2P mode. Two MessageFragment pages sit in a
 * ViewPager: notifications first, announcements second. Each tab title carries its unread count,
 * which is read again whenever the screen resumes or a message is opened.
 */
public class MessageCenterActivity extends BaseActivity implements
        MessageFragment.OnFragmentInteractionListener, View.OnClickListener {

    private String TAG = "MessageCenterActivity";

    private LinearLayout layout_left;
    private TextView center_title;
    private TabLayout activity_message_center_tab;
    private ViewPager activity_message_center_viewpager;
    private MessagePagerAdapter messagePagerAdapter;

    /** Unread counts shown in the tab titles, refreshed by updateUnreadCount */
    private int unreadNotification = 0;
    private int unreadAnnouncement = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();
        // Pushes may have arrived while another screen was in front.
        updateUnreadCount();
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
        center_title.setText(R.string.acts_message_center);
        center_title.setVisibility(View.VISIBLE);

        // Only the page on screen is resumed, so only its fragment listens for push broadcasts
        // (MessageFragment registers its receiver in onResume and drops it in onPause).
        messagePagerAdapter = new MessagePagerAdapter(getSupportFragmentManager());
        activity_message_center_viewpager.setAdapter(messagePagerAdapter);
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
     * Reads both unread counts from the local message table and rewrites the tab titles. The
     * notification count also updates the launcher badge (MessageHelper does that itself).
     */
    private void updateUnreadCount() {
        unreadNotification = new MessageHelper(this).checkUnreadNotification();
        unreadAnnouncement = new MessageHelper(this).checkUnreadAnnoucement();
        if (messagePagerAdapter != null) {
            // The TabLayout follows the adapter, so this re-reads getPageTitle. The pages
            // themselves stay as they are.
            messagePagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The fragment has marked the message as read before calling this.
     */
    @Override
    public void onFragmentInteraction(String id) {
        Log.i(TAG, "message selected: " + id);
        updateUnreadCount();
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
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return MessageFragment.newInstance(MessageFragment.TYPE_NOTIFICATION);
            } else {
                return MessageFragment.newInstance(MessageFragment.TYPE_ANNOUNCEMENT);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            int unread;
            if (position == 0) {
                title = getString(R.string.acts_message_notification);
                unread = unreadNotification;
            } else {
                title = getString(R.string.acts_message_announcement);
                unread = unreadAnnouncement;
            }
            if (unread > 0) {
                return String.format(getString(R.string.acts_message_tab_unread), title, unread);
            }
            return title;
        }
    }
}
