/*
 * Shows a sign-in screen for linking a voice-assistant skill, with branding chosen by the
 * "param_type" intent extra, and moves to a done or fail screen once linking ends. setUpView
 * assigns the view fields that setUpData then fills, so setUpView must run first. For
 * AMAZON_ALEXA_CUSTOM or AMAZON_ALEXA_VIDEO, the sign-in button opens AlexaLoginActivity for a
 * result, and onActivityResult routes on its result code. For any other type, it opens param_url
 * with ACTION_VIEW and sets needCheckStatus. The next onResume then asks the server for the skill
 * list and checks whether the link is done. mDisposable holds that request's subscription so
 * onDestroy can cancel it.
 */
package com.evrino.rollereye.UI.Activity.ThirdPartSystem;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evrino.rollereye.Bean.ServerBean.QuerySkillBean;
import com.evrino.rollereye.Common.CommonConstant;
import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.CustomerView.LoadingDialog;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.R;
import com.evrino.rollereye.UI.Activity.BaseActivity;
import com.evrino.rollereye.Utils.DensityUtil;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class ThirdPartLoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag for the raw server response that querySkillStatus prints as JSON.
     */
    private String TAG = "ThirdPartLoginActivity";
    private LinearLayout layout_left;
    private Button activity_thirdpart_login_sign_in;
    private TextView activity_thirdpart_login_other_method;
    private TextView center_title;
    /**
     * Set from the launching intent in setUpData. It picks the branding there, the sign-in action
     * in onClick and the match rule in querySkillStatus.
     */
    private String param_type="";
    /**
     * Handed to AlexaLoginActivity, or opened directly with ACTION_VIEW for the other types.
     */
    private String param_url="";
    /**
     * Passed to startActivityForResult; onActivityResult branches on the result code alone.
     */
    private int requestCode = 291;
    /**
     * Set when onClick starts the external link flow and cleared by onResume, so returning to this
     * screen queries the server once.
     */
    private boolean needCheckStatus = false;
    /**
     * Subscription of the latest skill query, kept for cancelling in onDestroy; stays null until a
     * query runs.
     */
    private Disposable mDisposable;
    private ImageView activity_thirdpart_login_logo;
    private ImageView activity_thirdpart_login_logo_2;
    private TextView activity_thirdpart_login_tips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fullScreen is also called again in onResume and on every window focus change.
        fullScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fullScreen();
        // Clearing the flag right after starting the query keeps later resumes, such as after
        // closing a dialog, from querying again.
        if(needCheckStatus){
            querySkillStatus();
            needCheckStatus = false;
        }
    }

    /**
     * Sends the stored token to the skills endpoint on an io thread and handles the reply on the
     * main thread, with the loading dialog shown until onNext or onError. On a success code it
     * scans the returned entries. With type GOOGLE_HOME and data [{id 1, status 1}, {id 2, status
     * 1}], the second entry matches, so it opens ThirdPartDoneActivity with param_type and
     * finishes. With no match the screen stays as it is.
     */
    private void querySkillStatus() {
        loadingDialog.show();
        Global.getInstance().getHttpServices().getServerServiceAPI()
                .querySkills(Global.getInstance().getToken(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<QuerySkillBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Saved so that onDestroy can cancel a request still in flight.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(QuerySkillBean bean) {
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();
                        Log.i(TAG,new Gson().toJson(bean));
                        // A non-success code does nothing more: the dialog is already gone and the
                        // user stays here.
                        if(bean.getCode()==ServerConstent.CODE_SUCCESS){
                            List<QuerySkillBean.DataBean> list = bean.getData();
                            Intent intent = new Intent();
                            for (int i=0;i<list.size();i++){
                                QuerySkillBean.DataBean dataBean = list.get(i);
                                // 查看谷歌音响
                                if(param_type.equals(CommonConstant.GOOGLE_HOME)
                                        && dataBean.getId()==2 && dataBean.getStatus()==1){
                                    // 配对成功跳转页面
                                    intent.putExtra("param_type",param_type);
                                    intent.setClass(ThirdPartLoginActivity.this, ThirdPartDoneActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request only hides the dialog. Tapping sign-in again sets
                        // needCheckStatus, so the check is repeated on the next return.
                        if(loadingDialog!=null)
                            loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The null check covers a screen where no query ever ran; isDisposed avoids cancelling
        // twice.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        fullScreen();
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_thirdpart_login);
    }

    @Override
    protected void setUpView() {
        // Views are looked up before listeners are attached; setUpData reads these same fields.
        initView();
        initEvent();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
        param_type = getIntent().getStringExtra("param_type");
        param_url = getIntent().getStringExtra("param_url");

        // Copies the layout's text so one link span can cover the whole "other method" label.
        SpannableString spannableString = new SpannableString(activity_thirdpart_login_other_method.getText().toString());
        URLSpan  urlSpan;

        // The two Alexa types share one look: both logos, their own tips, button text and link
        // target.
        if (param_type.equals(CommonConstant.AMAZON_ALEXA_CUSTOM) || param_type.equals(CommonConstant.AMAZON_ALEXA_VIDEO)){
            center_title.setText(R.string.Amazon_Alexa);
            activity_thirdpart_login_logo.setImageResource(R.drawable.ic_img_amazon_alexa_1);
            activity_thirdpart_login_logo_2.setImageResource(R.drawable.ic_img_amazon_alexa_2);
            activity_thirdpart_login_tips.setText(R.string.alexa_custom_skill_sign_in_tips);
            activity_thirdpart_login_sign_in.setText(R.string.alexa_sign_in);
            // Subclassing URLSpan forces an underline and the dark blue color instead of the
            // theme's link style.
            urlSpan = new URLSpan("https://www.amazon.com/dp/B00P03D4D2"){

                @Override
                public void updateDrawState(TextPaint paint) {
                    super.updateDrawState(paint);
                    paint.setUnderlineText(true);
                    paint.setColor(getColor(R.color.blue_dark));
                }
            };
        }else{
            // Every other type, GOOGLE_HOME included, gets this branding. Only the first logo is
            // changed, and its height is fixed to 50 dp, converted to pixels by
            // DensityUtil.dip2px.
            center_title.setText(R.string.Google_Home);

            activity_thirdpart_login_logo.setImageResource(R.drawable.ic_img_google);
            ViewGroup.LayoutParams layoutParams = activity_thirdpart_login_logo.getLayoutParams();
            layoutParams.height = DensityUtil.dip2px(this,50);
            activity_thirdpart_login_logo.setLayoutParams(layoutParams);
            activity_thirdpart_login_sign_in.setText(R.string.link_with_google);
            activity_thirdpart_login_tips.setText(R.string.google_video_action_tips);
            urlSpan = new URLSpan("https://play.google.com/store/apps/details?id=com.google.android.apps.chromecast.app"){

                @Override
                public void updateDrawState(TextPaint paint) {
                    super.updateDrawState(paint);
                    paint.setUnderlineText(true);
                    paint.setColor(getColor(R.color.blue_dark));
                }
            };
        }

        // The span runs from 0 to the label's full length, so tapping anywhere on the text follows
        // the link.
        spannableString.setSpan(urlSpan, 0, activity_thirdpart_login_other_method.getText().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the span would be drawn as a link but would not react to
        // taps.
        activity_thirdpart_login_other_method.setMovementMethod(LinkMovementMethod.getInstance());
        activity_thirdpart_login_other_method.setText(spannableString);


    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        activity_thirdpart_login_sign_in.setOnClickListener(this);
    }

    private void initView() {
        layout_left = findViewById(R.id.layout_left);
        center_title = findViewById(R.id.center_title);
        // Created here so that querySkillStatus can show it while the request runs.
        loadingDialog = new LoadingDialog(this, true);
        center_title.setVisibility(View.VISIBLE);
        activity_thirdpart_login_sign_in = findViewById(R.id.activity_thirdpart_login_sign_in);
        activity_thirdpart_login_other_method = findViewById(R.id.activity_thirdpart_login_other_method);
        activity_thirdpart_login_logo = findViewById(R.id.activity_thirdpart_login_logo);
        activity_thirdpart_login_logo_2 = findViewById(R.id.activity_thirdpart_login_logo_2);
        activity_thirdpart_login_tips = findViewById(R.id.activity_thirdpart_login_tips);
    }


    @Override
    public void onClick(View v) {
        // The same intent object is reused for whichever branch needs one.
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.activity_thirdpart_login_sign_in:
                if (param_type.equals(CommonConstant.AMAZON_ALEXA_CUSTOM) || param_type.equals(CommonConstant.AMAZON_ALEXA_VIDEO)){
                    intent.putExtra("param_type",param_type);
                    intent.putExtra("param_url",param_url);
                    intent.setClass(this, AlexaLoginActivity.class);
                    // AlexaLoginActivity reports back through onActivityResult with result code
                    // 292 or 293.
                    startActivityForResult(intent,requestCode);
                }else{
                    Uri uri = Uri.parse(param_url);
                    // An outside viewer returns no result, so linking is confirmed by the server
                    // query that needCheckStatus triggers on return.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    needCheckStatus = true;
                }
                break;
            case R.id.layout_left:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent = new Intent();
        // Only 292 and 293 are handled. Any other result code, including a plain cancel, leaves
        // this screen open.
        switch (resultCode){
            case 292:
                intent.putExtra("param_type",param_type);
                intent.setClass(this, ThirdPartDoneActivity.class);
                startActivity(intent);
                // On success this screen is finished. On failure (293) it stays on the back stack,
                // so leaving the fail screen comes back here.
                finish();
                break;
            case 293:
                intent.putExtra("param_type",param_type);
                intent.setClass(this, ThirdPartFailActivity.class);
                startActivity(intent);

                break;
        }
    }
}
