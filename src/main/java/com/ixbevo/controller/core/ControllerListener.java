package com.ixbevo.controller.core;

/**
 * Controller接口事件回调定义：
 */
public interface ControllerListener {

    //当按键按下时
    void onKeyDown(int padId, PadKeyEvent e);

    //当按键抬起时
    void onKeyUp(int padId, PadKeyEvent e);

    //当按键压力发生变化
    void onKeyPressure(int padId, float pressure, PadKeyEvent e);

    //左手柄事件
    void onLeftStick(float rateX, float rateY, PadMotionEvent e);

    //右手柄事件
    void onRightStick(float rateX, float rateY, PadMotionEvent e);

    /**
     * Gamepad 当前的状态变更
     */
    void onStateEvent(PadStateEvent e);

}
