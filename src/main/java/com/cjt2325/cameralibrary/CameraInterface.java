/*
 * Keeps one shared android.hardware.Camera for the whole process behind synchronized methods.
 * doOpenCamera scans the camera list and opens the chosen index, doStartPreview and doStopPreview
 * run the preview, and doDestroyCamera releases the camera and forgets the last frame. Every frame
 * passes through onPreviewFrame, which keeps it in mLastFrame for takePicture before forwarding
 * it. Preview, size and picture calls do nothing or return 0 or null until doOpenCamera has
 * succeeded. switchCamera is destroy, open and start in one step.
 */
package com.cjt2325.cameralibrary;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.cjt2325.cameralibrary.listener.CameraPreviewCallback;
import com.cjt2325.cameralibrary.listener.ErrorListener;
import com.quanetia.android.biometric.device.utils.ImageUtils;

import java.io.IOException;

/**
 * The one camera of the process (android.hardware.Camera): opens the back or the front camera,
 * runs its preview on the view's surface and hands every preview frame to the
 * CameraPreviewCallback that is set.
 */
public class CameraInterface implements Camera.PreviewCallback {

    /**
     * Created lazily by getInstance; every caller gets this same object.
     */
    private static CameraInterface mCameraInterface;

    private Camera mCamera;
    /**
     * Camera index to open. It is -1 until the first doOpenCamera picks one, and doDestroyCamera
     * keeps it, so a reopen uses the camera last chosen by switchCamera.
     */
    private int SELECTED_CAMERA = -1;
    /**
     * Indices found by the latest scan in doOpenCamera for the back camera and the front camera;
     * -1 when no camera faces that way.
     */
    private int CAMERA_POST_POSITION = -1;
    private int CAMERA_FRONT_POSITION = -1;
    private CameraPreviewCallback mCameraPreviewCallback;
    /** The last preview frame, the picture that capture takes. */
    private byte[] mLastFrame;

    /**
     * Synchronized so that two threads cannot both see null and create two instances.
     */
    public static synchronized CameraInterface getInstance() {
        if (mCameraInterface == null) {
            mCameraInterface = new CameraInterface();
        }
        return mCameraInterface;
    }

    public void setCameraPreviewCallback(CameraPreviewCallback cameraPreviewCallback) {
        mCameraPreviewCallback = cameraPreviewCallback;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Stored before forwarding, so takePicture has a frame whether or not a callback is set.
        mLastFrame = data;
        if (mCameraPreviewCallback != null) {
            mCameraPreviewCallback.onPreviewFrame(data, camera);
        }
    }

    /** Opens the selected camera (the back one first); an error goes to errorListener. */
    synchronized void doOpenCamera(ErrorListener errorListener) {
        // A camera that is already open is kept, so repeated calls, such as onResume after
        // surfaceCreated, never open it twice.
        if (mCamera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // When several cameras face the same way, the last index wins. For example, back 0 and
        // front 1 give POST 0 and FRONT 1, and a first open selects 0.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                CAMERA_FRONT_POSITION = i;
            } else {
                CAMERA_POST_POSITION = i;
            }
        }
        if (SELECTED_CAMERA == -1) {
            SELECTED_CAMERA = CAMERA_POST_POSITION != -1 ? CAMERA_POST_POSITION : CAMERA_FRONT_POSITION;
        }
        try {
            mCamera = Camera.open(SELECTED_CAMERA);
            // Turns only the on-screen preview a quarter turn; the frame bytes stay unrotated,
            // which is why takePicture rotates them itself.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(this);
        } catch (RuntimeException e) {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable;
            // clearing mCamera keeps every other method in its no-camera branch.
            mCamera = null;
            if (errorListener != null) {
                errorListener.onError();
            }
        }
    }

    synchronized void doStartPreview(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // A failure to attach the surface is only logged; the preview is still started.
            e.printStackTrace();
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    synchronized void doStopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    synchronized void doDestroyCamera() {
        if (mCamera != null) {
            // The callback is removed before release, so no frame is delivered for a released
            // camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Cleared even when no camera was open, so takePicture never returns a frame from a closed
        // camera.
        mLastFrame = null;
    }

    /** Closes the camera in use and opens the other one, front for back and back for front. */
    synchronized void switchCamera(SurfaceHolder holder, ErrorListener errorListener) {
        // Flips between the two indices: with back 0, front 1 and selected 0, other is 1. When
        // nothing faces the other way, the camera in use stays open and nothing changes.
        int other = SELECTED_CAMERA == CAMERA_POST_POSITION ? CAMERA_FRONT_POSITION : CAMERA_POST_POSITION;
        if (other == -1) {
            return;
        }
        doDestroyCamera();
        SELECTED_CAMERA = other;
        doOpenCamera(errorListener);
        doStartPreview(holder);
    }

    /** The last preview frame turned upright (mirrored for the front camera), or null. */
    synchronized Bitmap takePicture() {
        // Read once into a local because onPreviewFrame is not synchronized and may replace the
        // field meanwhile.
        byte[] frame = mLastFrame;
        if (mCamera == null || frame == null) {
            return null;
        }
        int width = getPreviewWidth(), height = getPreviewHeight();
        // The length of an NV21 frame depends only on width times height, so the rotated copy
        // needs the same size.
        byte[] upright = new byte[frame.length];
        // The front camera's frame is turned 270 degrees and mirrored; the back camera's frame is
        // turned 90 degrees.
        if (isFront()) {
            ImageUtils.rotateNV21(frame, upright, width, height, 270, true);
        } else {
            ImageUtils.rotateNV21(frame, upright, width, height, 90, false);
        }
        // After a quarter turn the frame is height pixels wide and width pixels tall, so the two
        // are passed swapped; a 640x480 preview becomes a 480 by 640 picture.
        return ImageUtils.yuvImage2Bitmap(upright, height, width);
    }

    synchronized int getPreviewWidth() {
        // Returns 0 when no camera is open, as getPreviewHeight does.
        return mCamera == null ? 0 : mCamera.getParameters().getPreviewSize().width;
    }

    synchronized int getPreviewHeight() {
        return mCamera == null ? 0 : mCamera.getParameters().getPreviewSize().height;
    }

    boolean isFront() {
        // Without the -1 check, a device with no front camera would report front before any camera
        // is selected, since both fields are then -1.
        return SELECTED_CAMERA != -1 && SELECTED_CAMERA == CAMERA_FRONT_POSITION;
    }
}
