/*
 * Runs a live face check on camera preview frames and, once a single face sits inside the
 * on-screen guide, counts down 3-2-1 and captures a photo. Each frame arrives through
 * onPreviewFrame. faceDetect rotates it, converts it to BGR and runs the native detector on an io
 * thread, drawing any rectangle it finds on frvDetect. canDetect keeps at most one frame in work:
 * it is cleared when a frame starts and set again after a rejected or failed frame, or by back()
 * after a capture. The captured bitmap is stored as mBase64 and handed to detectComplete, which
 * subclasses extend.
 */
package com.quanetia.ai.activity;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.cjt2325.cameralibrary.CameraInterface;
import com.cjt2325.cameralibrary.JCameraView;
import com.cjt2325.cameralibrary.listener.CameraPreviewCallback;
import com.cjt2325.cameralibrary.listener.ClickListener;
import com.quanetia.ai.R;
import com.quanetia.ai.base.AIBaseActivity;
import com.quanetia.ai.utils.AICommonUtils;
import com.quanetia.android.biometric.device.utils.FaceRectView;
import com.quanetia.android.biometric.device.utils.ImageUtils;
import com.quanetia.biometric.ZKFaceDetectService;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AIFaceDetectActivity extends AIBaseActivity implements CameraPreviewCallback {
    private static final String TAG = AIFaceDetectActivity.class.getSimpleName();
    /**
     * Message codes for noHandler; each code shows its digit and posts the next lower code one
     * second later, and NO_0 captures.
     */
    public static final int NO_0 = 0;
    public static final int NO_1 = 1;
    public static final int NO_2 = 2;
    public static final int NO_3 = 3;
    @BindView(R.id.iv_detect_rect)
    ImageView ivDetectRect;
    @BindView(R.id.vs_info)
    ViewStub vsInfo;
    @BindView(R.id.tv_wran)
    TextView tvWran;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.jcameraview)
    JCameraView jCameraView;
    @BindView(R.id.rly_parent)
    RelativeLayout rlyParent;
    @BindView(R.id.frv_detect)
    FaceRectView frvDetect;
    @BindView(R.id.lly_toolbar_right)
    LinearLayout llyToolbarRight;
    @BindView(R.id.iv_toolbar_right)
    ImageView ivToolbarRight;
    @BindView(R.id.iv_no)
    ImageView ivNO;
    /**
     * Native detection context passed to every detect call; 0 before initData and after onDestroy.
     */
    private long mContext = 0;
    /**
     * Preview size in camera orientation, read from jCameraView for each frame; the rotated image
     * goes to the converter and detector with height and width swapped.
     */
    private int height;
    /**
     * Set by the ViewStub inflate listener so that subclasses inflate vsInfo only once.
     */
    boolean isInflate = false;
    private boolean canDetect = true;
    private int width;
    private byte[] rotateNV21;
    private byte[] bgr;
    protected String mBase64;
    private Subscription mSubscription;
    /**
     * Display size in pixels, refreshed in each onResume and used by trans to scale face
     * rectangles.
     */
    public int ScreenWidth;
    public int ScreenHeight;
    protected Bitmap bitmap;
    /**
     * True between onResume and onPause; frames that arrive outside that window are ignored.
     */
    public boolean isResume;
    // 3-2-1 countdown shown on ivNO, then the picture is captured
    private Handler noHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case NO_0:
                    ivNO.setVisibility(View.INVISIBLE);
                    // The picture comes back through takePicComplete, registered in setListener.
                    jCameraView.capture();
                    break;
                case NO_1:
                    ivNO.setImageResource(R.drawable.ai_image_no_1);
                    Message msg0 = new Message();
                    msg0.what = NO_0;
                    sendMessageDelayed(msg0,1000);
                    break;
                case NO_2:
                    ivNO.setImageResource(R.drawable.ai_image_no_2);
                    Message msg1 = new Message();
                    msg1.what = NO_1;
                    sendMessageDelayed(msg1,1000);
                    break;
                case NO_3:
                    ivNO.setVisibility(View.VISIBLE);
                    ivNO.setImageResource(R.drawable.ai_image_no_3);
                    Message msg2 = new Message();
                    msg2.what = NO_2;
                    sendMessageDelayed(msg2,1000);
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_face_detect;
    }

    @Override
    protected void initData() {
        toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
        jCameraView.setFeatures(257);
        jCameraView.setMediaQuality(1600000);
        mContext = ZKFaceDetectService.createContext();
        llyToolbarRight.setVisibility(View.VISIBLE);
        ivToolbarRight.setImageResource(R.drawable.ai_ic_lensswitching);
    }


    @Override
    protected void setListener() {
        jCameraView.setLeftClickListener(new ClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        jCameraView.setRightClickListener(new ClickListener() {
            @Override
            public void onClick() {
                Toast.makeText(AIFaceDetectActivity.this, "Right", Toast.LENGTH_SHORT).show();
            }
        });
        vsInfo.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                isInflate = true;
            }
        });
        // Registers this activity with the shared CameraInterface, so preview frames reach
        // onPreviewFrame.
        CameraInterface.getInstance().setCameraPreviewCallback(this);
        rlyParent.getViewTreeObserver().addOnGlobalLayoutListener (
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Full-screen mode is reapplied on every layout pass, on whichever side of
                        // 200 dp the gap between the root and rlyParent heights falls.
                        int heightDiff = rlyParent.getRootView().getHeight() - rlyParent.getHeight();
                        if (heightDiff > AICommonUtils.dpToPx(mActivity, 200)) {
                            AICommonUtils.fullScreen(mActivity);
                        } else {
                            AICommonUtils.fullScreen(mActivity);
                        }
                    }
                }
        );
        jCameraView.setCapturePicComplete(new JCameraView.CapturePicComplete() {
            @Override
            public void takePicComplete(Bitmap bitmap) {
                // Stores the picture for subclasses before detectComplete runs; the base
                // detectComplete only hides the guide.
                mBase64 = AICommonUtils.bitmapToBase64(bitmap);
                detectComplete();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowManager wm = getWindowManager();
        // Read on each resume, so trans uses the display size current at that time.
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        ScreenHeight = wm.getDefaultDisplay().getHeight();
        jCameraView.onResume();
        AICommonUtils.fullScreen(this);
        isResume = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        jCameraView.onPause();
        isResume = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        faceDetect(data);
    }


    public void faceDetect(final byte[] data) {
        // A frame that arrives while another is being checked, or while paused, is dropped rather
        // than queued.
        if (canDetect && isResume) {
            canDetect = false;
            // mSubscription keeps only the latest frame's subscription, which onDestroy cancels.
            mSubscription = Observable
                    .create(new Observable.OnSubscribe<Boolean>() {
                        @Override
                        public void call(Subscriber<? super Boolean> subscriber) {

                            // onDestroy takes the same lock to release the buffers and the context.
                            synchronized (AIFaceDetectActivity.this) {
                                boolean detect = false;
                                // The frame size is read again for each frame, so a switch to a camera
                                // of another preview size resizes the buffers below.
                                if (width != jCameraView.getCameraWidth() || height != jCameraView.getCameraHeight()) {
                                    width = jCameraView.getCameraWidth();
                                    height = jCameraView.getCameraHeight();
                                }

                                // Reused while later frames have the same length.
                                if (rotateNV21 == null || rotateNV21.length != data.length)
                                    rotateNV21 = new byte[data.length];

                                // Front-camera frames are rotated 270 degrees with the last flag
                                // true, and back-camera frames 90 degrees with it false, so a
                                // landscape frame becomes portrait.
                                if (jCameraView.isFrontCamera()){
                                    ImageUtils.rotateNV21(data, rotateNV21, width, height, 270, true);
                                }else
                                    ImageUtils.rotateNV21(data, rotateNV21, width, height, 90, false);

                                // Three bytes per pixel: a 640 x 480 preview needs 921,600 bytes,
                                // and the buffer is reallocated only when that size changes.
                                if (bgr == null || bgr.length != width * height * 3) {
                                    bgr = new byte[width * height * 3];
                                }
                                int[] outFaceCount = new int[1];


                                ImageUtils.YUV420sp2BGR(rotateNV21, bgr, height, width);

                                // A non-zero return counts as no face: the rectangle is cleared
                                // and the frame is rejected.
                                int ret = ZKFaceDetectService.detect(mContext, bgr, height, width, null, outFaceCount);
                                if (ret == 0) {
                                    // Only exactly one face can pass; with two or more, detect
                                    // stays false and frvDetect keeps the rectangle it last drew.
                                    if (outFaceCount[0] == 1) {
                                        // Index 0 is the single detected face, and its context
                                        // feeds the pose and rectangle queries.
                                        long faceContext = ZKFaceDetectService.getFaceContext(mContext, 0);
                                        float[] roll = new float[1];
                                        float[] yaw = new float[1];
                                        float[] pitch = new float[1];
                                        ret = ZKFaceDetectService.getFacePose(faceContext, yaw, pitch, roll);
                                        int[] rect = new int[4];
                                        // rect holds x, y, width and height, as the right and
                                        // bottom checks below add rect[2] to rect[0] and rect[3]
                                        // to rect[1].
                                        ret = ZKFaceDetectService.getFaceRect(faceContext, rect);
                                        if (ret == 0) {
                                            // trans scales rect in place, so the guide check below
                                            // compares screen coordinates, not frame coordinates.
                                            frvDetect.setRect(trans(rect));
                                            frvDetect.postInvalidate();
                                            // The face must lie inside ivDetectRect, with 20 px of
                                            // slack on the left and top only. For a guide spanning
                                            // left 100 to right 900, x 90 passes (80 < 90), while
                                            // a face that ends exactly at 900 fails.
                                            if (ivDetectRect.getLeft() - 20 < rect[0] && ivDetectRect.getTop() - 20 < rect[1] && ivDetectRect.getRight() > (rect[0] + rect[2]) && ivDetectRect.getBottom() > (rect[1] + rect[3])) {
                                                detect = true;
                                            }
                                        } else {
                                            frvDetect.setRect(null);
                                            frvDetect.postInvalidate();
                                        }
                                    } else if (outFaceCount[0] == 0) {
                                        frvDetect.setRect(null);
                                        frvDetect.postInvalidate();
                                    }
                                } else {
                                    frvDetect.setRect(null);
                                    frvDetect.postInvalidate();
                                }
                                // Emitted on the io thread; the result is delivered on the main
                                // thread, where canDetect and the countdown are handled.
                                subscriber.onNext(detect);
                                subscriber.onCompleted();
                            }
                        }
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {

                        }
                    })
                    .finallyDo(new Action0() {
                        @Override
                        public void call() {
                        }
                    })  //完全结束后的回调
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            // canDetect stays false here, so no further frames are examined until
                            // back() is called.
                            if (aBoolean) {
                                // The live rectangle is cleared and the three-second countdown
                                // starts; capture follows when NO_0 is handled.
                                frvDetect.setRect(null);
                                frvDetect.postInvalidate();
                                noHandler.sendEmptyMessage(NO_3);
                            } else {
                                canDetect = true;
                            }

                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // A frame that failed is dropped like a rejected one.
                            canDetect = true;
                        }
                    });
        }
    }

    /**
     * Restores the guide and warning, calls jCameraView.cancle() and lets the next preview frame
     * be checked; AIFaceAnalysisActivity calls it after showing its result.
     */
    public void back() {
        setUIVisible(View.VISIBLE);
        jCameraView.cancle();
        canDetect = true;
    }

    /**
     * Hook run after each capture, with mBase64 already set; the base version only hides the guide
     * and warning, and the subclass calls it before its own work.
     */
    protected void detectComplete() {
        setUIVisible(View.GONE);
    }

    private void setUIVisible(int visible) {
        if (ivDetectRect != null) {
            ivDetectRect.setVisibility(visible);
        }

        if (tvWran != null) {
            tvWran.setVisibility(visible);
        }
    }

    /**
     * Maps a rectangle from the rotated frame, which is height wide and width tall, to screen
     * pixels, overwriting the array. With a 640 x 480 preview on a 1080 x 1920 screen, x 240
     * becomes 240 * 1080 / 480 = 540, and y 320 becomes 320 * 1920 / 640 = 960, using integer
     * division.
     */
    public int[] trans(int[] rect){
        rect[0] = rect[0] * ScreenWidth/height;
        rect[1] = rect[1] * ScreenHeight/width;
        rect[2] = rect[2] * ScreenWidth/height;
        rect[3] = rect[3] * ScreenHeight/width;
        return rect;
    }

    @Override
    protected void onDestroy() {
        if (jCameraView != null) {
            jCameraView.onDestory();

        }
        // Waits for a frame still being detected, then releases the native context with the rest.
        synchronized (this) {
            if (bgr != null) {
                bgr = null;
            }

            if (rotateNV21 != null) {
                rotateNV21 = null;
            }
            ZKFaceDetectService.closeContext(mContext);
            mContext = 0;
        }

        // Cancels the last frame's subscription so its result is not delivered to a destroyed
        // activity.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        if (bitmap != null && !bitmap.isRecycled())
        {
            bitmap.recycle();
        }
        // Removes pending countdown steps so none reaches capture after the camera view is
        // destroyed.
        if (noHandler != null){
            noHandler.removeMessages(NO_3);
            noHandler.removeMessages(NO_2);
            noHandler.removeMessages(NO_1);
            noHandler.removeMessages(NO_0);
            noHandler = null;
        }
        super.onDestroy();
    }

    /**
     * The toolbar's right button switches cameras; the next frame's size and isFrontCamera then
     * pick the buffers and rotation.
     */
    @OnClick({R.id.lly_toolbar_right})
    public void onViewClicked() {
        jCameraView.doSwitchCamera();
    }
}
