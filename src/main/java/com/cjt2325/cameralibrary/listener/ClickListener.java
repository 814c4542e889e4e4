/*
 * One no-argument method, run when a button is pressed.
 */
package com.cjt2325.cameralibrary.listener;

/**
 * 按钮点击回调
 */
public interface ClickListener {

    void onClick();
}
