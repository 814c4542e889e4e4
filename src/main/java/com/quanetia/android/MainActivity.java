/*
 * Opens camera 0 and sends its preview frames to an offscreen SurfaceTexture. Each frame is turned
 * into a bitmap that a handler thread draws on the SurfaceView, and frames are also passed to the
 * ZKFaceDetectService face detector. Detection runs on one background thread at a time, gated by
 * canDetect. Its pose angles go to text views and its face box goes, scaled to screen size, to a
 * FaceRectView overlay. The preview bitmap is shared between the frame callback and the drawing
 * runnable under its own lock. Frames are drawn only after surfaceCreated has made the handler and
 * surfaceChanged has given a nonzero surface size.
 */
package com.quanetia.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetia.android.biometric.device.utils.FaceRectView;
import com.quanetia.android.biometric.device.utils.ImageUtils;
import com.quanetia.biometric.ZKFaceDetectService;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements SurfaceHolder.Callback,Camera.PreviewCallback {


    private static final String TAG = MainActivity.class.getSimpleName();
    private TextView mYaw; //偏航角
    private TextView mPitch; //俯仰角
    private TextView mRoll; //翻滚角
    private TextView textView;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private FaceRectView mFace;
    private ImageView ivDetectRect;

    /**
     * Camera preview size, read after startPreview; used for pixel conversion, buffer sizes and
     * coordinate scaling.
     */
    public int width;
    public int height;

    private HandlerThread mCameraHandlerThread;
    private Handler mCameraHandler;
    private Camera mCamera;
    private Bitmap mPreviewBitmap; //用于显示预览数据
    private int mPreviewWidth;
    private int mPreviewHeight;

    private int mRawImageWidth;
    private int mRawImageHeight;

    /**
     * Stays null until calculateDisplayRect runs with a known surface size; onPreviewFrame skips
     * frames while it is null.
     */
    private Rect mPreviewRect;
    /**
     * Null means the image and surface sizes match, so the bitmap is drawn straight into
     * mPreviewRect.
     */
    private Matrix mMatrix;
    private float mOffsetX;
    private float mOffsetY;
    private Paint mPreviewPaint;

    /**
     * Allocated once in checkAndPreparePreview and reused for every frame.
     */
    private int[] mRGB8888Buffer = null;
    /**
     * Display size read in each onResume; trans scales detector coordinates to it.
     */
    public int ScreenWidth;
    public int ScreenHeight;

    /**
     * Detector handle from createContext; 0 means no context is open.
     */
    private long mContext = 0;


    /**
     * Lets only one detection thread run at a time: cleared before the thread starts and set again
     * at the end of its run.
     */
    private boolean canDetect = true;
    private Thread mDetectThread;
    /**
     * The camera writes its preview here, not to surfaceHolder; the visible image comes only from
     * drawing mPreviewBitmap.
     */
    SurfaceTexture surfacetexture;





    /**
     * Posted by onPreviewFrame and run on the camera handler thread; draws whatever bitmap content
     * is current when it runs.
     */
    private final Runnable mCameraPreviewRunnable = new Runnable() {
        @Override
        public void run() {

                if (mPreviewBitmap != null) {
                    // Same lock that onPreviewFrame holds while writing pixels, so a half-written
                    // frame is never drawn.
                    synchronized (mPreviewBitmap) {
                        Canvas canvas = null;
                        try {
                            synchronized (surfaceHolder) {
                                canvas = surfaceHolder.lockCanvas(null);
                                // lockCanvas gives null when the surface is not ready; the frame
                                // is skipped, and finally has nothing to unlock.
                                if (canvas == null)
                                    return;

                                // Checked again inside the lock because the bitmap may have been
                                // recycled since the outer test.
                                if (mPreviewBitmap == null || mPreviewBitmap.isRecycled()) {
                                    return;
                                }

                                if (mMatrix == null) {
                                    canvas.drawBitmap(mPreviewBitmap, null, mPreviewRect, mPreviewPaint);
                                } else {
                                    canvas.drawBitmap(mPreviewBitmap, mMatrix, mPreviewPaint);
                                }
                            }
                        } finally {
                            // Posts the frame only if a canvas was actually locked.
                            if (canvas != null) {
                                surfaceHolder.unlockCanvasAndPost(canvas);
                            }
                        }
                    }
                }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mYaw = findViewById(R.id.yawTextView);
        mPitch = findViewById(R.id.pitchTextView);
        mRoll = findViewById(R.id.rollTextView);
        textView = findViewById(R.id.text);
        surfaceView = findViewById(R.id.mySurface);
        mFace = findViewById(R.id.myRect);
        ivDetectRect = findViewById(R.id.iv_detect_rect);

        surfaceHolder = surfaceView.getHolder();
        surfacetexture=new SurfaceTexture(10);


        // The surface callbacks create the handler thread and record the surface size that drawing
        // depends on.
        surfaceHolder.addCallback(this);

        // One context per activity, closed in onDestroy.
        mContext = ZKFaceDetectService.createContext();
    }


    @Override
    public void onResume() {
        super.onResume();

        WindowManager wm = this.getWindowManager();
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        ScreenHeight = wm.getDefaultDisplay().getHeight();

        // 检查相机权限
        checkCameraPermission();

    }

    private void checkCameraPermission() {
        // Below API 23 the permission is granted at install, so the camera opens at once. Request
        // code 1 is handled in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23  && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            //如果权限为赋予，则请求权限
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA}, 1);

        } else if (mCamera == null) {
            // The mCamera null test keeps each resume from reopening a camera that is still held.
            // surfaceDestroyed nulls it so it can be reopened later.
            mCamera =  Camera.open(0);
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFocusMode("continuous-picture");
            // Rotates only the on-screen preview; the byte arrays given to onPreviewFrame keep the
            // sensor orientation.
            mCamera.setDisplayOrientation(90);//设置预览的角度
            mCamera.setParameters(parameters);
            // Every preview frame now reaches onPreviewFrame.
            mCamera.setPreviewCallback(this);
            try {
                mCamera.setPreviewTexture(surfacetexture);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.startPreview();
            mCamera.cancelAutoFocus();

            width = mCamera.getParameters().getPreviewSize().width;
            height = mCamera.getParameters().getPreviewSize().height;

        }
    }


        /**
         * 权限请求回调
         */

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

            // Code 0 is ignored; code 1 is the camera request from checkCameraPermission.
            switch (requestCode) {
                case 0:
                    break;

                case 1:
                    // grantResults can be empty when the request is cancelled, so the length is
                    // checked before indexing.
                    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        // Runs the camera opening steps from checkCameraPermission once access is
                        // granted.
                        mCamera =  Camera.open(0);
                        Camera.Parameters parameters = mCamera.getParameters();
                        parameters.setFocusMode("continuous-picture");
                        mCamera.setParameters(parameters);
                        mCamera.setPreviewCallback(this);
                        try {
                            mCamera.setPreviewTexture(surfacetexture);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mCamera.startPreview();
                        mCamera.cancelAutoFocus();
                        width = mCamera.getParameters().getPreviewSize().width;
                        height = mCamera.getParameters().getPreviewSize().height;
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            }
        }



    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The handler exists only after surfaceCreated, so earlier frames are dropped without
        // drawing or detection.
        if (mCameraHandler == null)
            return;
        // Creates the bitmap and buffer on the first frame. The display rect is built once the
        // surface size is known.
        checkAndPreparePreview(width, height);
        if (data == null) {
            return;
        }
        // Null until surfaceChanged has reported a size, so detection also waits for it.
        if (mPreviewRect == null) {
            return;
        }

        if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled()) {
            synchronized (mPreviewBitmap) {
                // The conversion runs under the bitmap lock so the drawing runnable sees a whole
                // frame.
                ImageUtils.YUV420p2RGB8888(data, mRGB8888Buffer, width, height);
                mPreviewBitmap.setPixels(mRGB8888Buffer, 0, width, 0, 0, width, height);
            }
        }

        // Drawing is moved to the handler thread, and detection gets the same frame array.
        mCameraHandler.post(mCameraPreviewRunnable);
        // Returns at once while a detection is running, so most frames are not analysed.
        faceDetect(data);
    }


    //人脸检测方法
    public void faceDetect(final byte[] data) {


        // Checked and cleared on the preview callback thread; only the detection thread sets it
        // back.
        if (canDetect) {
            canDetect = false;
            mDetectThread = new Thread(new Runnable() {
                @Override
                public void run() {


                    // One-element arrays act as output parameters for the service calls.
                    int[] detectFaceCount = new int[1];
                    // Three bytes per pixel: a 640x480 frame needs 921600 bytes.
                    byte[] bgrData = new byte[width * height * 3];

                    ImageUtils.YUV420sp2BGR(data, bgrData, width, height);

                    int ret = ZKFaceDetectService.detect(mContext, bgrData, width, height, null, detectFaceCount);

                    // A return of 0 counts as success; any other code is shown as a failure below.
                    if (ret == 0) {

                        // Only exactly one face updates pose and box. With two or more faces, the
                        // overlay and text are left as they were.
                        if (detectFaceCount[0] == 1) {

                            long faceContext = ZKFaceDetectService.getFaceContext(mContext, 0);

                            float[] yaw = new float[1];
                            float[] pitch = new float[1];
                            float[] roll = new float[1];

                            if (ZKFaceDetectService.getFacePose(faceContext, yaw, pitch, roll) == 0) {
                                // Pose text is set on the UI thread; the arrays are filled before
                                // the runnable is posted.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textView.setText("detect success and have face");
                                        mYaw.setText("yaw:" + yaw[0]);
                                        mPitch.setText("pitch:" + pitch[0]);
                                        mRoll.setText("roll:" + roll[0]);
                                    }
                                });
                            }
                            // Holds the face box in preview image pixels; trans rescales it in
                            // place.
                            int rect[] = new int[4];

                            if (ZKFaceDetectService.getFaceRect(faceContext, rect) == 0) {

                                // setRect is called from the detection thread, and postInvalidate
                                // schedules the redraw on the UI thread.
                                mFace.setRect(trans(rect));
                                mFace.postInvalidate();
                                Log.d(TAG," rect[0]:"+rect[0]+" rect[1]:"+rect[1] +"rect[0]+rect[2]:"+ (rect[0]+rect[2])+"rect[1]+rect[3]:"+(rect[1]+rect[3]));

                            }    else {
                                mFace.setRect(null);
                                mFace.postInvalidate();
                            }

                        } else if (detectFaceCount[0] == 0) {
                            //未检测到人脸
                            mFace.setRect(null);
                            mFace.postInvalidate();
                            textView.post(new Runnable() {
                                @Override
                                public void run() {
                                    textView.setText("detect success but no face");
                                }
                            });

                        }
                    } else {
                        // On a nonzero return the overlay is cleared and the error code is shown.
                        mFace.setRect(null);
                        mFace.postInvalidate();
                        textView.post(new Runnable() {
                            public void run() {
                                textView.setText("detect fail:" + ret);
                            }
                        });
                    }

                        // Reset after every outcome, so the next frame may start a new detection.
                        canDetect = true;
                }

            });
            mDetectThread.start();
        }

    }

    //将从服务中获取的人脸坐标转换成自己设备的预览坐标
    public int[] trans(int[] rect) {

        // Multiply first, then integer divide. With preview 640x480 and screen 1080x1920, x=100
        // becomes 100*1080/640 = 168 and y=120 becomes 120*1920/480 = 480.
        rect[0] = rect[0] * ScreenWidth / width;
        rect[1] = rect[1] * ScreenHeight / height;

        rect[2] = rect[2] * ScreenWidth / width;
        rect[3] = rect[3] * ScreenHeight / height;

        return rect;
    }



    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new handler thread for each surface lifetime, quit in surfaceDestroyed.
        mCameraHandlerThread = new HandlerThread("CameraHandlerThread");
        mCameraHandlerThread.start();
        mCameraHandler = new Handler(mCameraHandlerThread.getLooper());

        mPreviewPaint = new Paint();
        mPreviewPaint.setAntiAlias(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // These width and height are the surface parameters, not the camera fields of the same
        // name; calculateDisplayRect uses them.
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        if (mCamera != null) {
            // The frame callback and pending draws are removed before release, so no frame or draw
            // uses the released camera.
            mCamera.setPreviewCallback(null);
            mCameraHandler.removeCallbacks(mCameraPreviewRunnable);
            mCamera.stopPreview();
            mCamera.release();
            // Null lets the next onResume reopen the camera.
            mCamera = null;

        }
        // surfaceCreated starts a new handler thread when the surface comes back.
        mCameraHandlerThread.quit();
    }


    /**
     * Called for every frame. The raw size is recorded only when a new bitmap is made.
     */
    private void checkAndPreparePreview(int imageWidth, int imageHeight) {
        if (mPreviewBitmap == null || mPreviewBitmap.isRecycled()) {
            mRawImageWidth = imageWidth;
            mRawImageHeight = imageHeight;

            try {
                // Kept across bitmap re-creation. Its length counts ints: width*height*3/2.
                if (mRGB8888Buffer == null || mRGB8888Buffer.length == 0) {
                    mRGB8888Buffer = new int[mRawImageHeight * mRawImageWidth * 3 / 2];
                }
            } catch (OutOfMemoryError e){
                e.printStackTrace();
            }

            mPreviewBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        }

        if (mPreviewRect == null) {
            calculateDisplayRect();
        }
    }

    /**
     * Returns with mPreviewRect still null when the surface size is unknown, so the next frame
     * tries again.
     */
    private void calculateDisplayRect() {
        if (mPreviewWidth == 0 || mPreviewHeight == 0)
            return;

        int imageWidth = mRawImageWidth;
        int imageHeight = mRawImageHeight;
        int winWidth = mPreviewWidth;
        int winHeight = mPreviewHeight;
        mPreviewRect = new Rect(0, 0, winWidth, winHeight);
        mOffsetX = 0;
        mOffsetY = 0;

        if (winWidth == imageWidth && winHeight == imageHeight) {
            mMatrix = null;
        } else {
            float scaleWidth = (float)winWidth / imageWidth;
            float scaleHeight = (float)winHeight / imageHeight;

            // The larger scale fills the whole surface and crops the overflow. With image 640x480
            // in a 1080x1920 surface, scales are 1.6875 and 4.0; with 4.0 the image becomes
            // 2560x1920.
            float scaleRatio = Math.max(scaleWidth, scaleHeight);

            int newWidth = (int) (imageWidth * scaleRatio);
            int newHeight = (int) (imageHeight * scaleRatio);

            // The integer division happens before the float store. In the example above, mOffsetX
            // = (1080-2560)/2 = -740 and mOffsetY = 0, so the image is centred.
            mOffsetX = (winWidth - newWidth) / 2;
            mOffsetY = (winHeight - newHeight) / 2;

            mMatrix = new Matrix();
            mMatrix.postScale(scaleRatio, scaleRatio);
            mMatrix.postTranslate(mOffsetX, mOffsetY);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Zero means no context was created, so there is nothing to close. A running detection
        // still uses the context, so it is waited for first.
        if (mContext != 0) {
            if (mDetectThread != null) {
                try {
                    mDetectThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Pairs with the createContext call in onCreate.
            ZKFaceDetectService.closeContext(mContext);
        }
    }
}
