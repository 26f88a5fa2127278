/*
 * Single callback that passes on the raw touch MotionEvent from a middle control.
 */
package com.evrino.rollereye.MyInterface;

import android.view.MotionEvent;

/**
 * 中间控制接口
 */
public interface MidControlViewListener {
    void onTouch(MotionEvent event);
}
