package com.evrino.rollereye.UI.Activity.ThirdPartSystem;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrino.rollereye.Bean.ServerBean.NormalBean;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Alexa account linking. ThirdPartLoginActivity starts it for result with the String extras
 * "param_type" (one of the Alexa types) and "param_url" (the sign-in address the server gave for
 * the skill). The sign-in itself is Amazon's page, shown in a WebView; this screen only watches
 * where the page goes:
 * - a redirect carrying an authorization "code" query parameter means the user granted access.
 *   The code is handed to the cloud (user/enableSkill, with "param_type" as the skill), and the
 *   screen finishes with RESULT_LINKED when the cloud answers 200, RESULT_FAILED otherwise;
 * - a redirect carrying an "error" query parameter, or a page that fails to load, finishes with
 *   RESULT_FAILED.
 * Leaving with back or the back arrow finishes without a result code, which the caller ignores.
 */
public class AlexaLoginActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "AlexaLoginActivity";

    /** Result codes read by ThirdPartLoginActivity.onActivityResult */
    private static final int RESULT_LINKED = 292;
    private static final int RESULT_FAILED = 293;

    private LinearLayout layout_left;
    private TextView center_title;
    private WebView activity_alexa_login_webview;

    private String param_type = "";
    private String param_url = "";
    /** Set once a redirect with an authorization code has been seen */
    private boolean codeReceived = false;
    /** Set once a result has been given, so later page events change nothing */
    private boolean resultSent = false;
    private Disposable enableSkillDisposable;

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
    protected void onDestroy() {
        if (enableSkillDisposable != null)
            enableSkillDisposable.dispose();
        destroyWebView();
        super.onDestroy();
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_alexa_login);
    }

    @Override
    protected void setUpView() {
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        param_type = getIntent().getStringExtra("param_type");
        param_url = getIntent().getStringExtra("param_url");
        Log.i(TAG, "param_type:" + param_type + ", param_url:" + param_url);
        center_title.setText(R.string.Amazon_Alexa);
        center_title.setVisibility(View.VISIBLE);

        // Without an address there is nothing to sign in to.
        if (TextUtils.isEmpty(param_url)) {
            finishWithResult(RESULT_FAILED);
            return;
        }
        activity_alexa_login_webview.loadUrl(param_url);
    }

    private void initView() {
        loadingDialog = new LoadingDialog(this, true);
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        activity_alexa_login_webview = findViewById(R.id.activity_alexa_login_webview);

        WebSettings webSettings = activity_alexa_login_webview.getSettings();
        // The sign-in pages need JavaScript and DOM storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        activity_alexa_login_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return overrideUrl(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return overrideUrl(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The first page is loaded with loadUrl and does not pass shouldOverrideUrlLoading.
                if (!resultSent && url != null)
                    checkRedirect(Uri.parse(url));
                if (resultSent)
                    return;
                if (loadingDialog != null && !loadingDialog.isShowing())
                    loadingDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadingDialog != null && loadingDialog.isShowing() && !codeReceived)
                    loadingDialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // super is left out: it would pass main-frame errors on to the old callback below.
                // Failing images or scripts of a page do not end the sign-in, only the page itself.
                if (request.isForMainFrame()) {
                    Log.i(TAG, "onReceivedError:" + error.getErrorCode() + " " + error.getDescription());
                    finishWithResult(RESULT_FAILED);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only WebViews before Android 6 call this one; they report main-frame errors only.
                Log.i(TAG, "onReceivedError:" + errorCode + " " + description);
                finishWithResult(RESULT_FAILED);
            }
        });
    }

    /**
     * Decides a navigation. http(s) pages load in the WebView. Other schemes (an app redirect)
     * cannot be loaded here, so they are only checked for the result and then dropped, and so is
     * the redirect that carries the result.
     */
    private boolean overrideUrl(Uri uri) {
        if (resultSent || codeReceived)
            return true;
        return checkRedirect(uri) || !isWebScheme(uri);
    }

    /**
     * Looks for the OAuth result in the query of the address. An "error" finishes with
     * RESULT_FAILED. A "code" is handed to the cloud once, whose answer gives the result.
     *
     * @return true when the address carries either parameter
     */
    private boolean checkRedirect(Uri uri) {
        if (uri == null || uri.isOpaque())
            return false;
        if (!TextUtils.isEmpty(uri.getQueryParameter("error"))) {
            Log.i(TAG, "authorization error:" + uri.getQueryParameter("error"));
            finishWithResult(RESULT_FAILED);
            return true;
        }
        if (!TextUtils.isEmpty(uri.getQueryParameter("code"))) {
            if (!codeReceived)
                enableSkill(uri.getQueryParameter("code"));
            codeReceived = true;
            return true;
        }
        return false;
    }

    /**
     * Hands the authorization code to the cloud, which links the skill to the account.
     */
    private void enableSkill(String code) {
        if (loadingDialog != null && !loadingDialog.isShowing())
            loadingDialog.show();
        enableSkillDisposable = Global.getInstance().getHttpServices().getServerServiceAPI()
                .enbleSkill(Global.getInstance().getToken(this), param_type, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<NormalBean>() {
                    @Override
                    public void accept(NormalBean normalBean) throws Exception {
                        Log.i(TAG, "enableSkill:" + normalBean.getCode() + " " + normalBean.getMsg());
                        finishWithResult(normalBean.getCode() == ServerConstent.CODE_SUCCESS ? RESULT_LINKED : RESULT_FAILED);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.i(TAG, "enableSkill failed:" + throwable.getMessage());
                        finishWithResult(RESULT_FAILED);
                    }
                });
    }

    private boolean isWebScheme(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Gives the result once and closes the screen.
     */
    private void finishWithResult(int resultCode) {
        if (resultSent)
            return;
        resultSent = true;
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        if (activity_alexa_login_webview != null)
            activity_alexa_login_webview.stopLoading();
        setResult(resultCode);
        finish();
    }

    private void destroyWebView() {
        if (activity_alexa_login_webview != null) {
            activity_alexa_login_webview.stopLoading();
            activity_alexa_login_webview.setWebViewClient(new WebViewClient());
            ViewGroup parent = (ViewGroup) activity_alexa_login_webview.getParent();
            if (parent != null)
                parent.removeView(activity_alexa_login_webview);
            activity_alexa_login_webview.destroy();
            activity_alexa_login_webview = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks back through the sign-in pages first.
        if (activity_alexa_login_webview != null && activity_alexa_login_webview.canGoBack()) {
            activity_alexa_login_webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_left:
                finish();
                break;
        }
    }
}
