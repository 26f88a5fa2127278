package com.evrino.rollereye.UI.Activity.Message;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;

/**
 * Shows the picture of a push message full screen. MessageFragment starts it with the String
 * extra "thumbUrl" when the message has a picture but no video. A tap anywhere closes it, and so
 * does back.
 */
public class MessageImageActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "MessageImageActivity";
    private ImageView activity_message_image_iv;
    private String thumbUrl;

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
        setContentView(R.layout.activity_message_image);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        thumbUrl = getIntent().getStringExtra("thumbUrl");
        // As in MessageFragment, a picture that cannot be loaded is replaced by the white photo
        // placeholder.
        Glide.with(this).load(thumbUrl).error(R.drawable.ic_img_photo_white)
                .into(activity_message_image_iv);
    }

    private void initView() {
        activity_message_image_iv = findViewById(R.id.activity_message_image_iv);
    }

    private void initEvent() {
        activity_message_image_iv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_message_image_iv:
                finish();
                break;
        }
    }
}
