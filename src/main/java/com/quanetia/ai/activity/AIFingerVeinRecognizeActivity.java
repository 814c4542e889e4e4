/*
 * Identifies a person by finger vein through a USB sensor, matching both the fingerprint and the
 * vein template against records loaded from the local database. initData creates the sensor, opens
 * it and starts capture, loads the stored templates, then posts the initial prompt. The capture
 * listener previews each vein image and identifies each extracted template pair. It posts success
 * with the person's name only when both matchers return the same ID and the database holds that
 * ID. If opening fails, a 500 ms retry on the same handler repeats until the sensor opens or the
 * activity is destroyed. The static FVRecognizeHandler applies all status changes to the views on
 * the main thread.
 */
package com.quanetia.ai.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.quanetia.ai.R;
import com.quanetia.ai.base.AIBaseActivity;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.db.bean.FingerVein;
import com.quanetia.ai.db.dao.FingerVeinDao;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.device.utils.ImageUtils;
import com.quanetia.android.biometric.module.fingervein.FingerVeinCaptureListener;
import com.quanetia.android.biometric.module.fingervein.FingerVeinFactory;
import com.quanetia.android.biometric.module.fingervein.FingerVeinSensor;
import com.quanetia.android.biometric.module.fingervein.FingerVeinService;
import com.quanetia.android.biometric.module.fingervein.exception.FingerVeinException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AIFingerVeinRecognizeActivity extends AIBaseActivity {

    private static final String TAG = "FingerVeinRecognize";

    /**
     * What values for the static handler. Only MSG_BEGIN_RECOGNIZE, MSG_RECOGNIZE_SUCCESS and
     * MSG_RECOGNIZE_FAILED have cases in handleMessage.
     */
    private static final int MSG_SHOW_LOADING     = 1;
    private static final int MSG_HIDE_LOADING     = 2;
    private static final int MSG_BEGIN_RECOGNIZE  = 3;
    private static final int MSG_RECOGNIZE_SUCCESS  = 4;
    private static final int MSG_RECOGNIZE_FAILED  = 5;

    @BindView(R.id.fingervein_rec_ll_pic)
    LinearLayout llRecPic;
    @BindView(R.id.fingervein_rec_iv_pic)
    ImageView    ivRecPic;
    @BindView(R.id.fingervein_rec_tv_name)
    TextView     tvName;
    @BindView(R.id.fingervein_rec_tv_checkinfo)
    TextView     tvCheckInfo;

    /**
     * Carries both the status messages and the delayed retry runnable, so onDestroy's
     * removeCallbacksAndMessages(null) clears both.
     */
    private FVRecognizeHandler fvRecognizeHandler = new FVRecognizeHandler(this);

    private FingerVeinDao fingerVeinDao;

    private FingerVeinSensor fingerVeinSensor;

    /**
     * True from a successful startCapture until stopEnrollFingerVein. It keeps startRecognizeFV
     * from opening the device twice and lets the retry know whether to reload templates.
     */
    private boolean isStart = false;

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // If the open fails again, startRecognizeFV schedules this runnable anew, making a 500
            // ms retry loop.
            startRecognizeFV();
            // opening the sensor starts the service's stores empty: the stored records go in again
            if (isStart) {
                loadAllFingerVeins();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fingervein_recognize;
    }

    @Override
    protected void initData() {
        // Order matters: the sensor must exist before it is opened, and templates are loaded after
        // the open attempt, matching the note in mRunnable.
        startFingerVeinSensor();
        startRecognizeFV();
        loadAllFingerVeins();
        fvRecognizeHandler.obtainMessage(MSG_BEGIN_RECOGNIZE).sendToTarget();
    }

    @Override
    protected void setListener() {

    }

    /**
     * 初始化本地人员指静脉列表
     */
    private void loadAllFingerVeins() {
        // Created lazily here and in extractOK, whichever runs first.
        if (fingerVeinDao == null) {
            fingerVeinDao = new FingerVeinDao(this);
        }
        // Reloads every stored template, so it runs again after each successful reopen.
        fingerVeinDao.loadAllTemplte();
    }

    /**
     * 初始化指静脉采集器
     */
    private void startFingerVeinSensor() {
        // The register activity's VID and PID constants are reused so both screens open the same
        // USB device.
        Map<String, Object> fingerprintParams = new HashMap<String, Object>();
        fingerprintParams.put("param.key.vid", AIFingerVeinRegisterActivity.VID);
        fingerprintParams.put("param.key.pid", AIFingerVeinRegisterActivity.PID);
        fingerVeinSensor = FingerVeinFactory.createFingerprintSensor(this, TransportType.USB, fingerprintParams);
    }

    /**
     * 开始识别指静脉
     */
    private void startRecognizeFV() {
        try {
            // A no-op when capture already runs or the factory returned no sensor.
            if (!isStart && fingerVeinSensor != null) {
                // Device index 0 is opened, given the listener and started; isStart is set only
                // after all three succeed.
                fingerVeinSensor.open(0);
                fingerVeinSensor.setFingerVeinCaptureListener(0, fingerVeinCaptureListener);
                fingerVeinSensor.startCapture(0);
                isStart = true;
            }
        } catch (FingerVeinException e) {
            Log.e(TAG, "startRecognizeFV  errno=" + e.getErrorCode() + ",Internal error code: " + e.getInternalErrorCode() + ",message=" + e.getMessage());
            isStart = false;
            tvName.setVisibility(View.INVISIBLE);
            tvCheckInfo.setTextColor(getResources().getColor(R.color.black));
            // A disconnected device gets a localized prompt. Any other error shows its raw codes
            // and message.
            if(e.getErrorCode() == AIConstant.UN_CONNECT_DEVICE){
                tvCheckInfo.setText(R.string.str_connect_device);
            }else {
                tvCheckInfo.setText("beginEnrollFingerVein Failed." + "ErrorCode:" + e.getErrorCode() + "Error Message:" + e.getMessage() + "Inner Code:" + e.getInternalErrorCode());
            }
            // Schedules mRunnable to retry the open after 500 ms.
            fvRecognizeHandler.postDelayed(mRunnable, 500);
        }
    }

    /**
     * Stops capture, clears isStart, then closes device 0. If stopCapture throws, isStart stays
     * true and close is skipped.
     */
    public void stopEnrollFingerVein() {
        try {
            if (isStart) {
                fingerVeinSensor.stopCapture(0);
                isStart = false;
                fingerVeinSensor.close(0);
            }
        } catch (FingerVeinException e) {
            Log.e(TAG, "stopEnrollFingerVein  errno=" + e.getErrorCode() + ",Internal error code: " + e.getInternalErrorCode() + ",message=" + e.getMessage());
        }
    }

    @Override protected void onDestroy() {
        // The sensor is stopped and released before pending handler work is cleared. Passing null
        // removes every queued message and the retry runnable.
        super.onDestroy();
        if(null!=fingerVeinSensor){
            stopEnrollFingerVein();
            FingerVeinFactory.destroy(fingerVeinSensor);
        }
        fvRecognizeHandler.removeCallbacksAndMessages(null);
    }

    FingerVeinCaptureListener fingerVeinCaptureListener = new FingerVeinCaptureListener() {
        // The bitmap is built on the thread that calls the listener; only setImageBitmap is posted
        // to the UI thread.
        @Override public void captureOK(byte[] fpImage, byte[] veinImage) {
            if (veinImage != null) {
                byte[] newVeinImage = new byte[veinImage.length];
                // The 90° rotation swaps the dimensions, so the renderer gets height as width. A
                // 640×480 source becomes 480 wide and 640 high.
                ImageUtils.luminanceRotate90(veinImage, newVeinImage, fingerVeinSensor.getVeinImgWidth(), fingerVeinSensor.getVeinImgHeight());
                //图像预览
                final Bitmap newBitmap = ToolUtils
                        .renderCroppedGreyScaleBitmap(newVeinImage, fingerVeinSensor.getVeinImgHeight(), fingerVeinSensor.getVeinImgWidth());
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        ivRecPic.setImageBitmap(newBitmap);
                    }
                });
            }
        }

        @Override
        public void captureError(FingerVeinException e) {
            Log.e(TAG, "captureError  errno="+e.getErrorCode()+",Internal error code: "+e.getInternalErrorCode()+",message="+e.getMessage());
        }

        @Override
        public void extractOK(byte[] fpTemplate, String fvTemplate) {
            Log.d(TAG, "extractOK");
            // count is passed as 1 to both identify calls; each fills a 1024-byte buffer with
            // tab-separated text.
            int count = 1;
            int ret = -1;

            byte[] fingerRecog = new byte[1024];
            ret = FingerVeinService.identifyFinger(fpTemplate, fingerRecog, count);
            Log.d(TAG,"identifyFinger ret : "+ret);
            // The fingerprint match needs ret > 0, while the vein match below accepts ret >= 0.
            if(ret > 0){
                Log.d(TAG,"identifyFinger String : "+new String(fingerRecog));
                // The first tab-separated field is used as the ID number and compared across both
                // matchers.
                String[] strFingerprint = (new String(fingerRecog)).split("\t");
                byte[] veinRecog = new byte[1024];
                ret = FingerVeinService.identifyFingerVein(fvTemplate, veinRecog, count);
                Log.d(TAG,"identifyFingerVein ret : "+ret);
                if(ret >= 0){
                    Log.d(TAG,"identifyFingerVein String : "+new String(veinRecog));
                    String[] strFingerVein = (new String(veinRecog)).split("\t");
                    // Success needs the first fields of both results to be equal and the database
                    // to hold a record for that ID. The record's name travels as msg.obj.
                    if (strFingerprint.length >= 1 && strFingerVein.length >= 1 &&strFingerprint[0]!= null&& strFingerprint[0].equals(strFingerVein[0])) {
                        if (fingerVeinDao == null) {
                            fingerVeinDao = new FingerVeinDao(AIFingerVeinRecognizeActivity.this);
                        }
                        FingerVein curFingerVein = fingerVeinDao.getFingerVeinByIdNum(strFingerprint[0]);
                        if(curFingerVein != null){
                            fvRecognizeHandler.obtainMessage(MSG_RECOGNIZE_SUCCESS, curFingerVein.getName()).sendToTarget();
                            return;
                        }
                    }
                    // Reached when the two IDs differ or no record exists; every non-success path
                    // posts the same failure message.
                    fvRecognizeHandler.obtainMessage(MSG_RECOGNIZE_FAILED).sendToTarget();
                }else {
                    fvRecognizeHandler.obtainMessage(MSG_RECOGNIZE_FAILED).sendToTarget();
                }
            }else {
                fvRecognizeHandler.obtainMessage(MSG_RECOGNIZE_FAILED).sendToTarget();
            }
        }

        @Override
        public void extractError(int errorCode) {
            Log.e(TAG, "extractError  errno ="+errorCode);
        }
    };

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive.
     */
    private static class FVRecognizeHandler extends Handler {

        private final WeakReference<AIFingerVeinRecognizeActivity> mActivity;

        public FVRecognizeHandler(AIFingerVeinRecognizeActivity activity) {
            mActivity = new WeakReference<AIFingerVeinRecognizeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after the activity is collected or finishing are dropped, so no
            // view is touched after teardown begins.
            if (mActivity.get() == null || mActivity.get().isFinishing()) {
                return;
            }

            AIFingerVeinRecognizeActivity curActivity = mActivity.get();

            switch (msg.what) {
                // Initial prompt: hides the name and shows the place-finger instruction in black.
                case MSG_BEGIN_RECOGNIZE:
                    curActivity.tvName.setVisibility(View.INVISIBLE);
                    curActivity.tvCheckInfo.setTextColor(curActivity.getResources().getColor(R.color.black));
                    curActivity.tvCheckInfo.setText(curActivity.getString(R.string.str_vein_enroll1));
                    break;

                // Shows the matched name and a success line in black.
                case MSG_RECOGNIZE_SUCCESS:
                    curActivity.tvName.setVisibility(View.VISIBLE);
                    curActivity.tvName.setText((String)msg.obj);
                    curActivity.tvCheckInfo.setTextColor(curActivity.getResources().getColor(R.color.black));
                    curActivity.tvCheckInfo.setText(curActivity.getString(R.string.str_vein_recognize_success));
                    break;

                // Hides the name and shows the failure text in the orange accent colour.
                case MSG_RECOGNIZE_FAILED:
                    curActivity.tvName.setVisibility(View.INVISIBLE);
                    curActivity.tvCheckInfo.setTextColor(curActivity.getResources().getColor(R.color.color_f79c0e));
                    curActivity.tvCheckInfo.setText(curActivity.getString(R.string.str_vein_recognize_failed));
                    break;

                default:
                    break;
            }
        }
    }

}
