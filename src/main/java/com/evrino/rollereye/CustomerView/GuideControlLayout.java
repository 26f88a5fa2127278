/*
 * Inflates a two-finger guide layout into this RelativeLayout and animates both finger images as
 * soon as the view is constructed. Each finger gets its own AnimatorSet that chains translation
 * steps one after another, every step sized by remove_dp. The two sets start together and play
 * once without repeating.
 */
package com.evrino.rollereye.CustomerView;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrino.rollereye.R;
import com.evrino.rollereye.Utils.DensityUtil;

public class GuideControlLayout extends RelativeLayout {
    private Context mContext;
    private ImageView guide_control_finger_1;
    private ImageView guide_control_finger_2;

    /**
     * Distance of every finger movement, in dp; each animator passes it through DensityUtil.dip2px
     * before use, so changing it changes all steps of both fingers.
     */
    private int remove_dp = 60;

    /**
     * Only the constructor taking an AttributeSet exists, so the view can be created from layout
     * XML but has no constructor that takes just a Context.
     */
    public GuideControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this view as parent attaches the layout's children directly, so the
        // finger lookups below find them.
        View.inflate(context, R.layout.view_guide_control_layout, this);

        guide_control_finger_1 = findViewById(R.id.guide_control_finger_1);
        guide_control_finger_2 = findViewById(R.id.guide_control_finger_2);

        // Both sets start in the constructor, before the view is attached or measured;
        // translations are offsets from the laid-out position, so they still apply wherever the
        // fingers end up.
        startAnimator1();
        startAnimator2();
    }

    // Moves the first finger right and back, left and back, up and back, then down and back
    private void startAnimator1(){

        // The X animators move from 0 to +60dp and back, then from 0 to -60dp and back; the Y
        // animators below go to -60dp (up) and back, then to +60dp (down) and back.
        ObjectAnimator leftIn = ObjectAnimator.ofFloat(guide_control_finger_1, "translationX", 0, DensityUtil.dip2px(mContext,remove_dp));
        ObjectAnimator leftOut = ObjectAnimator.ofFloat(guide_control_finger_1, "translationX", DensityUtil.dip2px(mContext,remove_dp), 0);
        ObjectAnimator up1 = ObjectAnimator.ofFloat(guide_control_finger_1, "translationX", 0, -DensityUtil.dip2px(mContext,remove_dp));
        ObjectAnimator up2 = ObjectAnimator.ofFloat(guide_control_finger_1, "translationX", -DensityUtil.dip2px(mContext,remove_dp), 0);

        ObjectAnimator up3 = ObjectAnimator.ofFloat(guide_control_finger_1, "translationY", 0, -DensityUtil.dip2px(mContext,remove_dp));
        ObjectAnimator right1 = ObjectAnimator.ofFloat(guide_control_finger_1, "translationY", -DensityUtil.dip2px(mContext,remove_dp), 0);
        ObjectAnimator right2 = ObjectAnimator.ofFloat(guide_control_finger_1, "translationY", 0, DensityUtil.dip2px(mContext,remove_dp));
        ObjectAnimator rightOut = ObjectAnimator.ofFloat(guide_control_finger_1, "translationY", DensityUtil.dip2px(mContext,remove_dp), 0);

        // Each play(b).after(a) makes b start when a ends, giving the single chain leftIn,
        // leftOut, up1, up2, up3, right1, right2, rightOut.
        AnimatorSet leftInOut = new AnimatorSet();
        leftInOut.play(leftOut).after(leftIn);
        leftInOut.play(up1).after(leftOut);
        leftInOut.play(up2).after(up1);
        leftInOut.play(up3).after(up2);
        leftInOut.play(right1).after(up3);
        leftInOut.play(right2).after(right1);
        leftInOut.play(rightOut).after(right2);
        // setDuration on the set overrides each child's duration, so every step takes 1000 ms and
        // the whole chain takes 8 seconds; the decelerate interpolator is likewise applied to each
        // step.
        leftInOut.setDuration(1000).setInterpolator(new DecelerateInterpolator());
        leftInOut.start();
    }

    // Moves the second finger left and back, then right and back
    private void startAnimator2(){

        ObjectAnimator leftIn = ObjectAnimator.ofFloat(guide_control_finger_2, "translationX", 0, DensityUtil.dip2px(mContext,remove_dp));
        ObjectAnimator leftOut = ObjectAnimator.ofFloat(guide_control_finger_2, "translationX", DensityUtil.dip2px(mContext,remove_dp), 0);
        ObjectAnimator up1 = ObjectAnimator.ofFloat(guide_control_finger_2, "translationX", 0, -DensityUtil.dip2px(mContext,remove_dp));
        ObjectAnimator up2 = ObjectAnimator.ofFloat(guide_control_finger_2, "translationX", -DensityUtil.dip2px(mContext,remove_dp), 0);

        AnimatorSet leftInOut = new AnimatorSet();
        // The chain begins with up1 because it only appears as an "after" target: up1, up2,
        // leftIn, leftOut, so X goes to -60dp, back, to +60dp and back, four steps of 1000 ms
        // each.
        leftInOut.play(up2).after(up1);
        leftInOut.play(leftIn).after(up2);
        leftInOut.play(leftOut).after(leftIn);

        leftInOut.setDuration(1000).setInterpolator(new DecelerateInterpolator());
        leftInOut.start();
    }

    private void closeAnimator(){

    }
}
