package com.cjt2325.cameralibrary.listener;

import android.hardware.Camera;

/**
 * 获取camera预览的byte数据的bufferCallback
 */

public interface CameraPreviewCallback {

    /**
     * 返回预览数据
     * @param data 预览byte数据
     * @param camera 相机对象
     */
    void onPreviewFrame(byte[] data, Camera camera);

}
