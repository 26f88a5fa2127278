package com.evrino.rollereye.UI.Activity.ThirdPartSystem;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;

/**
 * Result screen telling the user that the voice service named by the "param_type" extra is
 * linked. ThirdPartLoginActivity opens it after a successful sign-in, and SettingConnectFragment
 * opens it directly when the server reports the skill as linked already. The button and the back
 * arrow just close it. ThirdPartFailActivity is the same screen telling the opposite.
 */
public class ThirdPartDoneActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "ThirdPartDoneActivity";
    private LinearLayout layout_left;
    private TextView center_title;
    private ImageView activity_third_part_done_logo;
    protected ImageView activity_third_part_done_icon;
    protected TextView activity_third_part_done_tips;
    protected Button activity_third_part_done_btn;
    private String param_type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        setContentView(R.layout.activity_third_part_done);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        param_type = getIntent().getStringExtra("param_type");
        String name;
        // Both Alexa skill types read as Amazon Alexa; anything else is Google Home, as in
        // ThirdPartLoginActivity.
        if (CommonConstant.AMAZON_ALEXA_CUSTOM.equals(param_type) || CommonConstant.AMAZON_ALEXA_VIDEO.equals(param_type)) {
            name = getString(R.string.Amazon_Alexa);
            activity_third_part_done_logo.setImageResource(R.drawable.ic_img_amazon_alexa_1);
        } else {
            name = getString(R.string.Google_Home);
            activity_third_part_done_logo.setImageResource(R.drawable.ic_img_google);
        }
        center_title.setText(name);
        center_title.setVisibility(View.VISIBLE);
        showResult(name);
    }

    /** Tells the user the outcome for the named service. */
    protected void showResult(String name) {
        activity_third_part_done_tips.setText(String.format(getString(R.string.acts_third_part_linked), name));
    }

    private void initView() {
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        activity_third_part_done_logo = findViewById(R.id.activity_third_part_done_logo);
        activity_third_part_done_icon = findViewById(R.id.activity_third_part_done_icon);
        activity_third_part_done_tips = findViewById(R.id.activity_third_part_done_tips);
        activity_third_part_done_btn = findViewById(R.id.activity_third_part_done_btn);
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        activity_third_part_done_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
            case R.id.activity_third_part_done_btn:
                finish();
                break;
        }
    }
}
