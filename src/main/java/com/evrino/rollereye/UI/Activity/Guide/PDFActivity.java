/*
 * Shows the quick-start manual from the server URL in an embedded PDF view, and offers a download
 * button that passes the same URL to any external app that can view it. The title bar's left area
 * closes the screen.
 */
package com.evrino.rollereye.UI.Activity.Guide;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.PDFView;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;

import io.reactivex.disposables.Disposable;

public class PDFActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "PDFActivity";
   
    private LinearLayout layout_left;
    private TextView center_title;
    private ImageButton right_img_btn;
    private Disposable myDisposable;
    private PDFView activity_pdf_pdfview;

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_pdf);
    }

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
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        fullScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the subscription if one was stored; nothing in this class assigns it.
        if (myDisposable != null) {
            myDisposable.dispose();
        }
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        // The PDF view is given the percent-encoded form of the URL, while the download button
        // below parses the raw URL.
        activity_pdf_pdfview.loadOnlinePDF(Uri.encode(ServerConstent.quickStartURL));
        center_title.setText(R.string.user_manual);
        center_title.setVisibility(View.VISIBLE);
        right_img_btn.setImageResource(R.drawable.ic_img_record_download_white);
        right_img_btn.setVisibility(View.VISIBLE);
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        right_img_btn.setOnClickListener(this);
    }

    private void initView() {
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        right_img_btn = findViewById(R.id.right_img_btn);
        activity_pdf_pdfview = findViewById(R.id.activity_pdf_pdfview);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
            case R.id.right_img_btn:
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(ServerConstent.quickStartURL);
                intent.setData(content_url);
                // The intent is started only if some installed app can handle it, which avoids an
                // ActivityNotFoundException; otherwise the tap does nothing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                break;
        }
    }
}
