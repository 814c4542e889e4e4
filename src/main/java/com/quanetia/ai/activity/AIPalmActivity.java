/*
 * Runs a palm-vein enrollment screen: it binds a USB camera service, receives each camera frame
 * through the PalmCallback hook and passes it to two single-thread workers. One worker undistorts
 * a copy of the frame, converts it to RGB and shows it in an ImageView; the other undistorts its
 * own copy, extracts a template with the service's engine, checks hand placement with audio
 * prompts and feeds accepted templates to an EnrollController until a set is complete. The
 * incoming frame, bitmap and work buffers are guarded by the activity's monitor and the engine by
 * its own monitor, so onDestroy drops them only after a running task ends. Frames arrive only
 * after the service connects and registers this activity, and setPalmOn and setPalmOff decide
 * whether they are processed.
 */
package com.quanetia.ai.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.example.com.ImageUtils;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;

import com.quanetia.ai.R;
import com.quanetia.ai.base.AIBaseActivity;
import com.quanetia.biometric.ZKBioPalmVein;
import com.quanetia.biometric.ZKBioPalmVeinDistort;
import com.quanetia.palm.lib.EnrollController;
import com.quanetia.palm.lib.callback.PalmCallback;
import com.quanetia.palm.lib.service.UsbCameraService;
import com.quanetia.palm.lib.utils.CollectionsUtils;
import com.quanetia.palm.lib.utils.RoiUtils;
import com.quanetia.palm.lib.utils.SoundHelper;
import com.quanetia.palm.lib.utils.ThreadFactory;
import com.quanetia.palm.lib.widget.CameraPreview;
import com.quanetia.palm.lib.widget.MaskView;
import com.quanetia.palm.lib.widget.PalmVeinConfig;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements PalmCallback so the bound service can push each frame into onPalmFrame.
 */
public class AIPalmActivity extends AIBaseActivity implements PalmCallback {

    private static final String TAG = AIPalmActivity.class.getSimpleName();

    /**
     * One frame is 480 × 640 = 307200 bytes, one byte per pixel; every raw buffer below has
     * exactly this size.
     */
    private static final int PALM_VEIN_RAW_IMAGE_WIDTH = 480;
    private static final int PALM_VEIN_RAW_IMAGE_HEIGHT = 640;
    private static final int PALM_VEIN_RAW_PIXEL_SIZE = PALM_VEIN_RAW_IMAGE_WIDTH * PALM_VEIN_RAW_IMAGE_HEIGHT;
    /**
     * Static, so every instance of this activity shares it: one worker thread and a queue that
     * holds at most one waiting task, so a further submission goes to the rejection handler set in
     * initData.
     */
    protected static final ThreadPoolExecutor PALM_VEIN_EXECUTER = new ThreadPoolExecutor(1, 1, 50,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1));
    /**
     * Also one worker, but its queue is unbounded, so submissions here are never rejected for lack
     * of room.
     */
    protected static final ThreadPoolExecutor UPDATE_PALM_VEIN_EXECUTER = new ThreadPoolExecutor(1, 1, 50,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    private Rect rect = new Rect();

    /**
     * Gate for onPalmFrame: frames are dropped while false; set only through setPalmOn and
     * setPalmOff.
     */
    private boolean mPalmResumed = false;

    private int mPalmViewHeight;
    private int mPalmViewWidth;

    private EnrollController mEnrollController = new EnrollController();
    private Bitmap mPalmBitmap = null;
    /**
     * buffer1 receives each incoming frame; buffer2 and buffer3 are private copies for the verify
     * and display workers, since each worker distorts its copy in place and must not alter the
     * frame the other reads.
     */
    private byte[] mPalmVeinRawDataBuffer1 = new byte[PALM_VEIN_RAW_PIXEL_SIZE];
    private byte[] mPalmVeinRawDataBuffer2 = new byte[PALM_VEIN_RAW_PIXEL_SIZE];
    private byte[] mPalmVeinRawDataBuffer3 = new byte[PALM_VEIN_RAW_PIXEL_SIZE];
    /**
     * Four bytes per pixel, 1228800 bytes, matching the byte count of the 480 × 640 ARGB_8888
     * bitmap that copyPixelsFromBuffer fills from it.
     */
    private byte[] mRgbPixels = new byte[PALM_VEIN_RAW_PIXEL_SIZE * 4];


    @BindView(R.id.palm_view_container)
    FrameLayout mPalmViewContainer;
    @BindView(R.id.palm_view)
    ImageView mPalmView;
    @BindView(R.id.mask_view)
    MaskView mPalmVeinMaskView;
    @BindView(R.id.cameraPreview)
    CameraPreview mCameraPreview;

    private boolean mPalmFirstIn = false;
    private boolean mPalmFirstSetIR = false;

    private int mSavePalmCount = 0;

    /**
     * Min and max are passed to dbIdentify; mPalmIdentifyScore (82) is the engine score at or
     * above which a match counts as recognized.
     */
    private int mPalmMatchMinScore = 65;
    private int mPalmMatchMaxScore = 120;
    private int mPalmIdentifyScore = 82;

    /**
     * Filled on the UI thread by onPalmEnrolled; validatePalmTemplates requires all three slots
     * non-empty.
     */
    private String[] mPalmTemplates = new String[3];

    private UsbCameraService backgroundService = null;

    private ZKBioPalmVein mPalmEngine;
    private ZKBioPalmVeinDistort mPalmDistort;
    /**
     * Separate from the service's distorter so the display worker never calls into the instance
     * the verify worker uses.
     */
    private ZKBioPalmVeinDistort mPalmDistortForDisplay;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_palm;
    }

    @Override
    protected void initData() {
        // Replaces the default ThreadPoolExecutor policy, which would throw
        // RejectedExecutionException into the frame callback, with a log line, so a frame that
        // finds the queue full is simply dropped.
        PALM_VEIN_EXECUTER.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                Log.i(TAG, "Reject executing...");
            }
        });

        UPDATE_PALM_VEIN_EXECUTER.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                Log.i(TAG, "Reject executing...");
            }
        });

        // Binding completes asynchronously on the main thread after initData returns, so the
        // bitmap and enroll state below are ready before the service can start delivering frames.
        connectService();

        mPalmBitmap = Bitmap.createBitmap(PALM_VEIN_RAW_IMAGE_WIDTH, PALM_VEIN_RAW_IMAGE_HEIGHT,
                Bitmap.Config.ARGB_8888);

        mPalmDistortForDisplay = new ZKBioPalmVeinDistort();
        startEnrollPalm();
    }

    @Override
    protected void setListener() {

    }

    /************ Background Service start ************/
    private void connectService() {
        Intent intentService = new Intent();
        intentService.setClass(mActivity, UsbCameraService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; false means the bind could not
        // be made and no frames will arrive.
        boolean ret = bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "After bindservice, result:" + ret);
    }

    private void disconnectService() {
        if (mActivity != null) {
            if (backgroundService != null) {
                // Closes the palm connection before unbinding, while the service reference is
                // still usable.
                backgroundService.closePalmConnection();
            }
            if (serviceConnection != null) {
                mActivity.unbindService(serviceConnection);
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // The engine, distorter and callback registration all come from this service instance,
            // so verification cannot run before this callback.
            backgroundService = ((UsbCameraService.IServiceBinder) service).getService();
            backgroundService.openPalmConnection();

            if (mCameraPreview != null) {
                mCameraPreview.setCallback(backgroundService);
            }
            mPalmEngine = backgroundService.getPalmEngine();
            mPalmDistort = backgroundService.getPalmDistort();

            backgroundService.setPalmCallback(AIPalmActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; mPalmEngine and mPalmDistort keep the objects
            // obtained at connect time.
            if (backgroundService != null)
                backgroundService = null;
        }
    };
    /************ Background Service end ************/


    @Override
    protected void onStart() {
        super.onStart();
        // Re-registers the preview and frame callback when the activity restarts with the service
        // already bound; on first start onServiceConnected does this instead.
        if (mCameraPreview != null && backgroundService != null) {
            mCameraPreview.setCallback(backgroundService);
        }
        if (backgroundService != null) {
            backgroundService.setPalmCallback(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sizing runs on every resume, so an orientation change picks up the new display metrics.
        setPalmViewSize();
    }

    @Override
    protected void onDestroy() {
        // Disconnects first so the service stops pushing frames before the buffers are nulled
        // below.
        disconnectService();
        // The workers copy and draw under the activity's lock, so a task already running finishes
        // before its bitmap, view, buffers and distorter go.
        synchronized (this) {
            if (mPalmBitmap != null && !mPalmBitmap.isRecycled()) {
                synchronized (mPalmBitmap) {
                    mPalmBitmap.recycle();
                    mPalmBitmap = null;
                }
            }
            mPalmView = null;
            mPalmVeinRawDataBuffer1 = null;
            mPalmVeinRawDataBuffer2 = null;
            mPalmVeinRawDataBuffer3 = null;
            mRgbPixels = null;
            mEnrollController.release();
            mPalmDistortForDisplay = null;
        }
        super.onDestroy();
    }

    public boolean isActivityFinishing() {
        // Also true before the base class sets mActivity, so workers and callbacks treat that
        // state as finishing.
        return mActivity == null || mActivity.isFinishing();
    }


    @Override
    public void onPalmFrame(ByteBuffer byteBuffer) {
        try {
            // Each guard returns before the buffer is read, yet the finally block still clears it.
            if (this.isActivityFinishing()) {
                return;
            }
            if (!mPalmResumed) {
                return;
            }
            if (mPalmViewContainer == null || mPalmViewContainer.getVisibility() == View.GONE) {
                return;
            }

            // Reads exactly 480 * 640 = 307200 bytes. A frame with fewer remaining bytes throws
            // BufferUnderflowException, and the finally block still clears the buffer.
            // Locked so that no worker copies buffer1 while a new frame is written into it.
            synchronized (this) {
                byteBuffer.get(mPalmVeinRawDataBuffer1, 0, mPalmVeinRawDataBuffer1.length);
            }

            if (mPalmView != null) {
                // getActiveCount counts only running tasks, so a frame that arrives while the
                // display worker is busy is not shown.
                int taskCount = UPDATE_PALM_VEIN_EXECUTER.getActiveCount();
                if (taskCount == 0) {
                    updatePalmImage();
                }
            }

            if (mPalmEngine == null) {
                return;
            }
            // Same rule for verification: a frame is submitted only when no verify task is
            // running, and the one-slot queue drops any extra.
            int taskCount = PALM_VEIN_EXECUTER.getActiveCount();
            if (taskCount == 0) {
                doVerifyPalmVein();
            }
        } finally {
            byteBuffer.clear();
        }
    }

    private void doVerifyPalmVein() {
        // Runs on the single verify worker; the run ends with a 50 ms sleep that keeps this worker
        // busy, so verification happens at most about once per 50 ms plus processing time.
        PALM_VEIN_EXECUTER.execute(new Runnable() {
            @Override
            public void run() {
                if (AIPalmActivity.this.isActivityFinishing()) {
                    return;
                }
                try {
                    if (mPalmEngine == null || mPalmDistort == null) {
                        return;
                    }
                    byte[] rawData;
                    synchronized (AIPalmActivity.this) {
                        // buffer2 is nulled by onDestroy under the same lock, so a null here means
                        // the activity has been torn down.
                        if (mPalmVeinRawDataBuffer2 == null) {
                            return;
                        }
                        System.arraycopy(mPalmVeinRawDataBuffer1, 0, mPalmVeinRawDataBuffer2,
                                0, PALM_VEIN_RAW_PIXEL_SIZE);

                        rawData = mPalmVeinRawDataBuffer2;
                    }
                    // Distorts outside the lock, since only this worker touches buffer2.
                    mPalmDistort.distort(rawData);

                    String template;
                    // Fixed at true, so dbIdentify is skipped below, userId stays null and every
                    // accepted frame goes to enrollPalmVein.
                    boolean isEnrollState = true;
                    synchronized (mPalmEngine) {
                        template = mPalmEngine.extract(rawData, 0);
                    }

                    if (template != null) {
                        if (backgroundService != null && backgroundService.getmSavePalmGrayscale()) {
                            Log.d(TAG, "mSavePalmCount = " + mSavePalmCount);
                            // Post-increment: counts 0 to 4 pass, so five frames are taken; the
                            // sixth sees 5, clears the service flag and resets the count to 0.
                            if (mSavePalmCount++ < 5) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                                String filePath = sdf.format(new Date()) + ".png";

                            } else {
                                backgroundService.setmSavePalmGrayscale(false);
                                mSavePalmCount = 0;
                            }
                        }
                        if (isEnrollState) {
                            SoundHelper.playSound(mActivity, R.raw.beep);
                            // If the beep does not finish within the wait, the frame is abandoned
                            // and the finally block still resets the engine fields.
                            if (!SoundHelper.waitForPlayComplete(mActivity, 30)) {
                                return;
                            }
                        }
                        // x and y are the engine's cut points from this extraction; any point
                        // outside the 480 × 640 frame rejects the frame with a prompt.
                        if (!checkCutPoints(mPalmEngine.x, mPalmEngine.y)) {
                            Log.d(TAG, "Invalid cut points");
                            SoundHelper.playSound(mActivity, R.raw.s_75);
                            //You can add a timer to prevent wait for too long
                            if (isEnrollState) {
                                SoundHelper.waitForPlayComplete(mActivity, 3000);
                            }
                            return;
                        }

                        Log.d(TAG, "Valid cut points");
                        // In enroll state a hand outside the placement window or too near rejects
                        // the frame.
                        if (isEnrollState && !doValidateRoi(true, mPalmEngine.roi_x, mPalmEngine.roi_y)) {
                            return;
                        }

                        String userId = null;
                        // Engine calls share this monitor with extract and dbSet so they never run
                        // at once on the engine.
                        synchronized (mPalmEngine) {
                            if (!isEnrollState) {
                                userId = mPalmEngine.dbIdentify(template, mPalmMatchMinScore, mPalmMatchMaxScore);
                            }
                        }
                        Log.d(TAG, "dbIdentify:" + mPalmEngine.identify_score);
                        if (isEnrollState) {
                            enrollPalmVein(userId, template);
                        } else {
                            internalMatchPalmVein(userId);
                        }
                    }
                } finally {
                    // Clears the engine's score, quality and point arrays so no later reader sees
                    // values from this frame.
                    mPalmEngine.identify_score = 0;
                    mPalmEngine.quality = 0;
                    if (mPalmEngine.roi_x != null) {
                        Arrays.fill(mPalmEngine.roi_x, 0);
                    }
                    if (mPalmEngine.roi_y != null) {
                        Arrays.fill(mPalmEngine.roi_y, 0);
                    }
                    if (mPalmEngine.x != null) {
                        Arrays.fill(mPalmEngine.x, 0);
                    }
                    if (mPalmEngine.y != null) {
                        Arrays.fill(mPalmEngine.y, 0);
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Returns true only when all four ROI corners lie inside the placement window and the hand is
     * not too near; a too-far hand plays the move-forward prompt and still returns true if that
     * prompt finishes within 1000 ms. Corners 0 and 3 are the left edge, 1 and 2 the right, 0 and
     * 1 the top, 2 and 3 the bottom.
     */
    private boolean doValidateRoi(boolean isEnrollState, int[] roi_x, int[] roi_y) {
        int area = RoiUtils.calculateArea(roi_x, roi_y);
        int distance = RoiUtils.checkDistance(roi_x, roi_y);
        Log.d(TAG, "roi:area=" + area + ",distance=" + distance);

        //check effect area with more easy way
        rect.left = Math.max(roi_x[0], roi_x[3]);
        rect.right = Math.min(roi_x[1], roi_x[2]);
        rect.top = Math.max(roi_y[0], roi_y[1]);
        rect.bottom = Math.min(roi_y[2], roi_y[3]);
        // Window bounds: left1 = 480 − 460 = 20, right1 = 480 − 20 = 460, top1 = 640 − 480 = 160,
        // bottom1 = 640, so x must lie in 20..460 and y in 160..640.
        int width = 460;
        int height = 480;
        int left1 = PALM_VEIN_RAW_IMAGE_WIDTH - width;
        int right1 = PALM_VEIN_RAW_IMAGE_WIDTH - left1;
        int top1 = PALM_VEIN_RAW_IMAGE_HEIGHT - height;
        int bottom1 = PALM_VEIN_RAW_IMAGE_HEIGHT;

        Log.d(TAG, "left1=" + left1 + ",right1=" + right1 + ",top1=" + top1 + ",bottom1=" + bottom1);

        // E.g. roi_x = {30, 400, 410, 25} and roi_y = {200, 210, 600, 590} pass all eight tests;
        // roi_x[0] = 10 would fail the first.
        if (roi_x[0] >= left1 && roi_x[3] >= left1 && roi_x[1] <= right1 && roi_x[2] <= right1 &&
                roi_y[0] >= top1 && roi_y[1] >= top1 && roi_y[2] <= bottom1 && roi_y[3] <= bottom1) {
            Log.d(TAG, "roi:inside");
            // Check distance
            if (RoiUtils.isDistanceTooFar(area)) {
                Log.d(TAG, "move forward");
                SoundHelper.playSound(mActivity, R.raw.s_74);
                if (!SoundHelper.waitForPlayComplete(mActivity, 1000)) {
                    return false;
                }
            } else if (RoiUtils.isDistanceTooNear(area)) {
                Log.d(TAG, "move back");
                SoundHelper.playSound(mActivity, R.raw.s_75);
                //You can add a timer to prevent wait for too long
                if (isEnrollState && !SoundHelper.waitForPlayComplete(mActivity, 3000)) {
                    return false;
                }
                return false;
            }
        } else if (roi_x[0] < left1 || roi_x[3] < left1 || roi_x[1] > right1 || roi_x[2] > right1 ||
                roi_y[0] < top1 || roi_y[1] < top1 || roi_y[2] > bottom1 || roi_y[3] > bottom1) {
            // This branch tests the exact negation of the inside test, so every ROI that fails it
            // lands here and returns false.
            Log.d(TAG, "roi:outside");
            SoundHelper.playSound(mActivity, R.raw.s_75);
            //You can add a timer to prevent wait for too long
            if (isEnrollState && !SoundHelper.waitForPlayComplete(mActivity, 3000)) {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * A null array passes unchecked; otherwise each x must be in 0..479 and each y in 0..639.
     */
    protected boolean checkCutPoints(int[] x, int[] y) {
        if (x != null) {
            for (int px : x) {
                if (px < 0 || px >= PALM_VEIN_RAW_IMAGE_WIDTH) {
                    return false;
                }
            }
        }
        if (y != null) {
            for (int py : y) {
                if (py < 0 || py >= PALM_VEIN_RAW_IMAGE_HEIGHT) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Turning on shows the container before opening the gate; turning off closes the gate first,
     * so no frame is read while the container is hidden.
     */
    public void setPalmOn() {
        if (mPalmViewContainer != null) {
            mPalmViewContainer.setVisibility(View.VISIBLE);
        }
        mPalmResumed = true;
    }

    public void setPalmOff() {
        mPalmResumed = false;
        if (mPalmViewContainer != null) {
            mPalmViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Start palm enroll
     */
    public void startEnrollPalm() {
        // Clears any earlier enroll progress before frames are accepted again.
        mEnrollController.reset();
        setPalmOn();
    }

    /**
     * Fits the image and mask views to the free screen space while keeping the 480:640 frame
     * shape; mPalmView and the mask view must already be bound.
     */
    private void setPalmViewSize() {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Log.d(TAG, "display metrics:height=" + dm.heightPixels + ",width=" + dm.widthPixels);

        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        int statusBarHeight = PalmVeinConfig.getStatusBarHeight(mActivity);

        Configuration configuration = this.getResources().getConfiguration();
        // Landscape subtracts a further 16 px margin; portrait takes the screen width as the view
        // height.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPalmViewHeight = dm.heightPixels - statusBarHeight - navigationBarHeight - 16;
        } else {
            mPalmViewHeight = dm.widthPixels - statusBarHeight - navigationBarHeight;
        }
        // ratio = 640 / 480 ≈ 1.333, so width is about three quarters of height: a height of 920
        // gives a width near 690, the int cast truncating any fraction.
        float viewPixelRatio = PALM_VEIN_RAW_IMAGE_HEIGHT * 1.0f / PALM_VEIN_RAW_IMAGE_WIDTH;
        mPalmViewWidth = (int) (mPalmViewHeight * 1.0f / viewPixelRatio);
        Log.v(TAG, "Palm view size:height=" + mPalmViewHeight + ",width=" + mPalmViewWidth + ",ratio=" + viewPixelRatio);

        ViewGroup.LayoutParams lp = mPalmView.getLayoutParams();
        lp.width = mPalmViewWidth;
        lp.height = mPalmViewHeight;
        mPalmView.setLayoutParams(lp);

        lp = this.mPalmVeinMaskView.getLayoutParams();
        lp.width = mPalmViewWidth;
        lp.height = mPalmViewHeight;
        // The mask gets the same ratio so its ROI overlay lines up with the displayed frame.
        mPalmVeinMaskView.initRoiAreaSize(viewPixelRatio);
        mPalmVeinMaskView.setLayoutParams(lp);
    }

    private void updatePalmImage() {
        // Runs on the single display worker, holding the activity lock for the whole copy, convert
        // and draw.
        UPDATE_PALM_VEIN_EXECUTER.execute(new Runnable() {
            @Override
            public void run() {
                // Under the lock that onDestroy takes before it drops what this task uses.
                synchronized (AIPalmActivity.this) {
                    if (AIPalmActivity.this.isActivityFinishing()) {
                        return;
                    }
                    // onDestroy nulls the bitmap and distorter, so either being null means the
                    // activity is gone.
                    if (mPalmBitmap == null || mPalmDistortForDisplay == null) {
                        return;
                    }

                    // Copies the latest frame out of buffer1 so the in-place distortion never
                    // touches the frame the verify worker copies.
                    System.arraycopy(mPalmVeinRawDataBuffer1, 0, mPalmVeinRawDataBuffer3,
                            0, PALM_VEIN_RAW_PIXEL_SIZE);
                    mPalmDistortForDisplay.distort(mPalmVeinRawDataBuffer3);
                    // mRgbPixels is what copyPixelsFromBuffer reads next, under the bitmap's lock
                    // shared with the UI-thread setter.
                    ImageUtils.yuv2rgb(mPalmVeinRawDataBuffer3, mRgbPixels);
                    synchronized (mPalmBitmap) {
                        mPalmBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mRgbPixels));
                    }

                    // setImageBitmap must run on the UI thread, so the finished bitmap is handed
                    // over by posting to the view.
                    mPalmView.post(mUpdatePalmViewTask);
                }
            }
        });
    }

    /**
     * Reuses one Runnable for every frame; it rechecks the bitmap because onDestroy may null it
     * between post and run.
     */
    private final Runnable mUpdatePalmViewTask = new Runnable() {
        @Override
        public void run() {
            if (AIPalmActivity.this.isActivityFinishing() || mPalmBitmap == null) {
                return;
            }
            synchronized (mPalmBitmap) {
                mPalmView.setImageBitmap(mPalmBitmap);
            }
        }
    };

    /**
     * Only logs a warning when the palm already matches a stored user with a score of 82 or more;
     * enrollment continues regardless.
     */
    private void enrollPalmVein(String userId, String template) {
        if (!TextUtils.isEmpty(userId)) {
            if (mPalmEngine.identify_score >= mPalmIdentifyScore) {
                Log.d(TAG, "Enroll:has been registered by " + userId + "\n");
            }
        }

        // Templates the controller rejects are discarded without a prompt; accepted ones go to its
        // cache.
        boolean result = mEnrollController.verifyTemplate(mPalmEngine, template);
        if (result) {
            mEnrollController.saveTemplateToCache(template);
            // When the cache count reaches three, the controller's best template from those three
            // is kept and the cache restarts, so each kept template needs three accepted frames.
            if (mEnrollController.getCacheCount() == 3) {
                String bestTemplate = mEnrollController.getBestTemplate(mPalmEngine);
                mEnrollController.addTemplate(bestTemplate);
                mEnrollController.resetCache();
                SoundHelper.playSound(mActivity, R.raw.beep2);
                if (SoundHelper.waitForPlayComplete(mActivity, 30)) {
                    // Once three templates are kept and the second beep finished, they are handed
                    // to onPalmEnrolled and the controller resets for a new enrollment.
                    if (mEnrollController.getEnrollTemplateCount() == 3) {
                        ThreadFactory.startNewThread("updateUI", new Runnable() {
                            @Override
                            public void run() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                            }
                        });
                        onPalmEnrolled(mEnrollController.getEnrollTemplates().toArray(new String[0]));
                        mEnrollController.reset();
                    }
                }
            }
        }
    }

    /**
     * True only for exactly three entries, none null or empty.
     */
    private boolean validatePalmTemplates() {
        if ((mPalmTemplates == null) || (mPalmTemplates.length != 3)) {
            return false;
        }
        for (String str : mPalmTemplates) {
            if (TextUtils.isEmpty(str)) {
                return false;
            }
        }
        return true;
    }

    private boolean insertPalmTemplates(String userId) {
        boolean ret = savePalmTemplates(userId, mPalmTemplates);
        if (ret) {
            Log.d(TAG, "insert palm templates succeeded");
        } else {
            Log.d(TAG, "insert palm templates failed");
        }
        return ret;
    }

    public boolean savePalmTemplates(String userId, String[] templates) {
        boolean result = false;
        // Empty entries are stripped first, so a partial set can still be stored; nothing is
        // stored if none remain or no engine is bound.
        String[] nonEmptyTemplates = CollectionsUtils.removeEmptyString(templates);
        if (CollectionsUtils.isEmptyStringArray(nonEmptyTemplates)) {
            return false;
        }
        if (mPalmEngine == null) {
            return false;
        }
        synchronized (mPalmEngine) {
            int ret = mPalmEngine.dbSet(userId, nonEmptyTemplates);
            // A negative dbSet result is taken as failure.
            if (ret >= 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Copies on the UI thread and only when the array has exactly three entries; an array of any
     * other length is ignored.
     */
    private void onPalmEnrolled(final String[] enrollTemplates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enrollTemplates != null) {
                    if (enrollTemplates.length == mPalmTemplates.length) {
                        System.arraycopy(enrollTemplates, 0, mPalmTemplates, 0, mPalmTemplates.length);
                    }
                }
            }
        });

    }

    /**
     * Dropped when no service is bound.
     */
    public void onOnlineRegistrationFinished(int state, int taskType) {
        if (backgroundService != null) {
            backgroundService.finishOnLineRegistration(state, taskType);
        }
    }

    /**
     * Returns false only when the score is below 82 with a user found or a non-zero score, and the
     * beep finished; every other path returns true.
     */
    protected boolean internalMatchPalmVein(String userId) {
        Log.v(TAG, "dbIdentify:userId=" + userId);
        Log.d(TAG, "dbIdentify:dbIdentify_score=" + mPalmEngine.identify_score);
        // A high score with no user id is treated as a failed identification.
        if (mPalmEngine.identify_score >= mPalmIdentifyScore) {
            if (TextUtils.isEmpty(userId)) {
                Log.d(TAG, "Identify unregistered user");
                SoundHelper.playSound(mActivity, R.raw.beep);
                if (SoundHelper.waitForPlayComplete(mActivity, 30)) {
                    identifyFailed();
                }
            }
            return true;
        } else if (TextUtils.isEmpty(userId) && (mPalmEngine.identify_score == 0)) {
            Log.d(TAG, "Identify unregistered users");
            SoundHelper.playSound(mActivity, R.raw.beep);
            if (SoundHelper.waitForPlayComplete(mActivity, 30)) {
                identifyFailed();
            }
            return true;
        } else {
            // In the last branch the ROI check runs with enroll state off, so it never waits for
            // prompts, and failure is reported only when the hand was placed correctly.
            SoundHelper.playSound(mActivity, R.raw.beep);
            if (SoundHelper.waitForPlayComplete(mActivity, 30)) {
                if (doValidateRoi(false, mPalmEngine.roi_x, mPalmEngine.roi_y)) {
                    identifyFailed();
                }
                return false;
            }
        }
        return true;
    }

    private void identifyPalmSuccess(final String userId) {
        final long now = System.currentTimeMillis();
        ThreadFactory.startNewThread("InsertLog", new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Called on the verify worker thread from internalMatchPalmVein, not on the UI thread.
     */
    public void identifyFailed() {
    }

}
