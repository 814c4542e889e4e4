package com.cjt2325.cameralibrary.listener;

/**
 * 相机错误回调
 */
public interface ErrorListener {

    /** The camera could not be opened. */
    void onError();

    /** Recording was refused the microphone. */
    void AudioPermissionError();
}
