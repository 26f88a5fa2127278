/*
 * Entry screen with two buttons, one opening the registration screen and one opening the login
 * screen. It makes the status and navigation bars transparent and has no data to load.
 */
package com.evrino.rollereye.UI.Activity.RegisterLogin;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.Utils.StatusNavUtils;

public class LaunchActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "LaunchActivity";
    private Button btn_login, btn_sign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_launch);
    }

    @Override
    protected void setUpView() {
        StatusNavUtils.setStatusBarColor(this, Color.TRANSPARENT);
        StatusNavUtils.setNavigationBarColor(this, Color.TRANSPARENT);
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
    }

    private void initEvent() {
        btn_sign.setOnClickListener(this);
        btn_login.setOnClickListener(this);
    }

    private void initView() {
        btn_sign = findViewById(R.id.btn_sign);
        btn_login = findViewById(R.id.btn_login);
    }

    @Override
    public void onClick(View v) {
        // A fresh explicit intent is built on each click. This screen is not finished, so backing
        // out of either target returns here unless that target clears the task itself.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_sign:
                intent.setClass(this, RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_login:
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                break;
        }
    }
}
