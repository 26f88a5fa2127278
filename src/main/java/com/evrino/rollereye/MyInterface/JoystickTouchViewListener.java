/*
 * Callbacks reporting a joystick finger's position and its press, release and reset events.
 */
package com.evrino.rollereye.MyInterface;

/**
 * 摇杆手指位置接口
 */
public interface JoystickTouchViewListener {
    void onTouch(float x, float y);

    void onActionDown();

    void onActionUp();

    void onReset();
}
