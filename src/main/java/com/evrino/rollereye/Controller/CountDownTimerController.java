package com.evrino.rollereye.Controller;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 验证码重发倒计时
 * While counting, the TextView is disabled and shows the seconds left (for example "59s"). At
 * the end it gets back the text it had when the countdown was created and is enabled again.
 */
public class CountDownTimerController extends CountDownTimer {

    private TextView mTextView;
    // 倒计时开始前的文字，结束时恢复
    private CharSequence mOriginalText;

    /**
     * @param textView          显示倒计时的控件
     * @param millisInFuture    倒计时总时长（毫秒）
     * @param countDownInterval 刷新间隔（毫秒）
     */
    public CountDownTimerController(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mTextView = textView;
        this.mOriginalText = textView.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Disabled for the whole countdown, so a click cannot ask for another code before the
        // time is up.
        mTextView.setEnabled(false);
        // Rounded up, so a 60 000 ms countdown starts at "60s" and the last tick shows "1s".
        mTextView.setText((millisUntilFinished + 999) / 1000 + "s");
    }

    @Override
    public void onFinish() {
        mTextView.setText(mOriginalText);
        mTextView.setEnabled(true);
    }
}
