package com.cjt2325.cameralibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.ErrorListener;

/**
 * Camera preview view: shows the camera of CameraInterface on a SurfaceView while its screen is
 * resumed, takes a picture from the preview (capture) and switches between the back and the
 * front camera.
 */
public class JCameraView extends FrameLayout implements SurfaceHolder.Callback {

    private final SurfaceView mSurfaceView;
    private boolean mSurfaceReady;
    private int mFeatures;
    private int mMediaQuality;
    private ClickListener leftClickListener;
    private ClickListener rightClickListener;
    private ErrorListener errorLisenter;
    private CapturePicComplete mCapturePicComplete;

    public JCameraView(Context context) {
        this(context, null);
    }

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSurfaceView.getHolder().addCallback(this);
    }

    /** The capture modes offered (still pictures, video or both). */
    public void setFeatures(int features) {
        mFeatures = features;
    }

    /** The video bit rate of recordings. */
    public void setMediaQuality(int quality) {
        mMediaQuality = quality;
    }

    public void setLeftClickListener(ClickListener clickListener) {
        leftClickListener = clickListener;
    }

    public void setRightClickListener(ClickListener clickListener) {
        rightClickListener = clickListener;
    }

    public void setErrorLisenter(ErrorListener errorLisenter) {
        this.errorLisenter = errorLisenter;
    }

    public void setCapturePicComplete(CapturePicComplete capturePicComplete) {
        mCapturePicComplete = capturePicComplete;
    }

    public void onResume() {
        CameraInterface.getInstance().doOpenCamera(errorLisenter);
        if (mSurfaceReady) {
            CameraInterface.getInstance().doStartPreview(mSurfaceView.getHolder());
        }
    }

    public void onPause() {
        CameraInterface.getInstance().doDestroyCamera();
    }

    public void onDestory() {
        CameraInterface.getInstance().doDestroyCamera();
    }

    /** Takes the picture in front of the camera, holds the preview and hands the picture on. */
    public void capture() {
        Bitmap bitmap = CameraInterface.getInstance().takePicture();
        CameraInterface.getInstance().doStopPreview();
        if (mCapturePicComplete != null) {
            mCapturePicComplete.takePicComplete(bitmap);
        }
    }

    /** Drops the picture taken and goes back to the live preview. */
    public void cancle() {
        CameraInterface.getInstance().doStartPreview(mSurfaceView.getHolder());
    }

    public void doSwitchCamera() {
        CameraInterface.getInstance().switchCamera(mSurfaceView.getHolder(), errorLisenter);
    }

    public int getCameraWidth() {
        return CameraInterface.getInstance().getPreviewWidth();
    }

    public int getCameraHeight() {
        return CameraInterface.getInstance().getPreviewHeight();
    }

    public boolean isFrontCamera() {
        return CameraInterface.getInstance().isFront();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        CameraInterface.getInstance().doStartPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        CameraInterface.getInstance().doStopPreview();
    }

    public interface CapturePicComplete {
        void takePicComplete(Bitmap bitmap);
    }
}
