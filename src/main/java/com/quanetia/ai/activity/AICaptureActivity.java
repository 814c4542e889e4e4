/*
 * initData registers the screen as the shared camera's frame callback, and onResume and onPause
 * open and release the camera through the view. The luminance plane of each frame is decoded with
 * zxing; the first success sets the result and finishes the screen.
 */
package com.quanetia.ai.activity;

import android.content.Intent;
import android.hardware.Camera;

import butterknife.BindView;

import com.cjt2325.cameralibrary.CameraInterface;
import com.cjt2325.cameralibrary.JCameraView;
import com.cjt2325.cameralibrary.listener.CameraPreviewCallback;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quanetia.ai.R;
import com.quanetia.ai.base.AIBaseActivity;

/**
 * QR code scanner: looks for a QR code in each camera frame and returns its text to the caller as
 * the extra qrcode_result.
 */
public class AICaptureActivity extends AIBaseActivity implements CameraPreviewCallback {

    @BindView(R.id.capture_jcameraview)
    JCameraView jCameraView;

    private final QRCodeReader mReader = new QRCodeReader();
    /**
     * Set on the first decode, so frames that still arrive before the camera is released are
     * skipped.
     */
    private boolean mDecoded = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_capture;
    }

    @Override
    protected void initData() {
        CameraInterface.getInstance().setCameraPreviewCallback(this);
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        jCameraView.onResume();
    }

    @Override
    protected void onPause() {
        // The camera is released before super.onPause runs.
        jCameraView.onPause();
        super.onPause();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mDecoded || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop is the whole preview, unreversed; the leading width by height bytes of an NV21
        // frame are its luminance plane.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            mDecoded = true;
            setResult(RESULT_OK, new Intent().putExtra("qrcode_result", result.getText()));
            finish();
        } catch (ReaderException e) {
            // no QR code in this frame: wait for the next one
        } finally {
            // Runs after every attempt, success or failure, so no reader state carries from one
            // frame to the next.
            mReader.reset();
        }
    }
}
