/*
 * initData opens a USB finger vein sensor with the register screen's VID and PID and starts
 * capture. startRecognizeFP loads the stored templates; on failure it shows the error and retries
 * every second through mRunnable until the sensor opens. captureOK draws each print through
 * runOnUiThread. extractOK identifies the template and posts the outcome to FPRecognizeHandler,
 * which is the only code that changes the name and status text. isStart keeps starting and
 * stopping paired, and onDestroy stops and destroys the sensor and drops pending retries.
 */
package com.quanetia.ai.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.quanetia.ai.R;
import com.quanetia.ai.base.AIBaseActivity;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.db.bean.Fingerprint;
import com.quanetia.ai.db.dao.FingerprintDao;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.fingervein.FingerVeinCaptureListener;
import com.quanetia.android.biometric.module.fingervein.FingerVeinFactory;
import com.quanetia.android.biometric.module.fingervein.FingerVeinSensor;
import com.quanetia.android.biometric.module.fingervein.FingerVeinService;
import com.quanetia.android.biometric.module.fingervein.exception.FingerVeinException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Fingerprint recognition screen. Each print the finger vein sensor captures is identified among
 * the stored fingerprints, and the name stored under the uid found is shown.
 */
public class AIFingerprintRecognitionActivity extends AIBaseActivity {

    private static final String TAG = "FingerprintRecognition";

    /**
     * Compared only in FPRecognizeHandler's switch, so the three values need only differ from one
     * another.
     */
    private static final int MSG_BEGIN_RECOGNIZE = 3;
    private static final int MSG_RECOGNIZE_SUCCESS = 4;
    private static final int MSG_RECOGNIZE_FAILED = 5;

    @BindView(R.id.fingerprint_rec_iv_pic)
    ImageView ivRecPic;
    @BindView(R.id.fingerprint_rec_tv_name)
    TextView tvName;
    @BindView(R.id.fingerprint_rec_tv_checkinfo)
    TextView tvCheckInfo;

    /**
     * Holds the screen weakly; handleMessage skips messages once the screen is gone or finishing.
     */
    private FPRecognizeHandler fpRecognizeHandler = new FPRecognizeHandler(this);
    private FingerprintDao fingerprintDao;
    private FingerVeinSensor fingerVeinSensor;
    /**
     * True from a successful startCapture until stopRecognizeFP; it keeps both methods from
     * running twice.
     */
    private boolean isStart = false;

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            startRecognizeFP();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fingerprint_recognition;
    }

    @Override
    protected void initData() {
        fingerprintDao = new FingerprintDao(this);
        Map<String, Object> fingerprintParams = new HashMap<String, Object>();
        // Uses the same VID and PID constants as the register screen, so both screens open the
        // same USB device.
        fingerprintParams.put("param.key.vid", AIFingerVeinRegisterActivity.VID);
        fingerprintParams.put("param.key.pid", AIFingerVeinRegisterActivity.PID);
        fingerVeinSensor = FingerVeinFactory.createFingerprintSensor(this, TransportType.USB, fingerprintParams);
        // First attempt; failures are retried from the catch block in startRecognizeFP.
        startRecognizeFP();
    }

    @Override
    protected void setListener() {

    }

    private void startRecognizeFP() {
        try {
            if (!isStart) {
                // If open or startCapture throws, isStart stays false, so the next retry starts
                // again from open.
                fingerVeinSensor.open(0);
                fingerVeinSensor.setFingerVeinCaptureListener(0, fingerVeinCaptureListener);
                fingerVeinSensor.startCapture(0);
                isStart = true;
                // opening the sensor starts the fingerprint store empty: the stored templates go in
                fingerprintDao.initTemplte();
                // The prompt is posted only after capture is running and the templates are loaded.
                fpRecognizeHandler.obtainMessage(MSG_BEGIN_RECOGNIZE).sendToTarget();
            }
        } catch (FingerVeinException e) {
            Log.e(TAG, "startRecognizeFP  errno=" + e.getErrorCode() + ",Internal error code: " + e.getInternalErrorCode() + ",message=" + e.getMessage());
            tvName.setVisibility(View.INVISIBLE);
            tvCheckInfo.setTextColor(getResources().getColor(R.color.black));
            // A missing device gets the connect prompt; every other error shows its codes and
            // message.
            if (e.getErrorCode() == AIConstant.UN_CONNECT_DEVICE) {
                tvCheckInfo.setText(R.string.str_connect_device);
            } else {
                tvCheckInfo.setText("startRecognizeFP Failed." + "ErrorCode:" + e.getErrorCode() + "Error Message:" + e.getMessage() + "Inner Code:" + e.getInternalErrorCode());
            }
            // Each failure posts one retry after 1000 ms; onDestroy removes any retry still
            // pending.
            fpRecognizeHandler.postDelayed(mRunnable, 1000);
        }
    }

    private void stopRecognizeFP() {
        try {
            if (isStart) {
                // If stopCapture throws, isStart stays true and close is not reached.
                fingerVeinSensor.stopCapture(0);
                isStart = false;
                fingerVeinSensor.close(0);
            }
        } catch (FingerVeinException e) {
            Log.e(TAG, "stopRecognizeFP  errno=" + e.getErrorCode() + ",Internal error code: " + e.getInternalErrorCode() + ",message=" + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != fingerVeinSensor) {
            stopRecognizeFP();
            FingerVeinFactory.destroy(fingerVeinSensor);
        }
        // Clears both pending retries and queued status messages, so none of them runs after the
        // sensor is destroyed.
        fpRecognizeHandler.removeCallbacksAndMessages(null);
    }

    FingerVeinCaptureListener fingerVeinCaptureListener = new FingerVeinCaptureListener() {
        @Override
        public void captureOK(byte[] fpImage, byte[] veinImage) {
            if (fpImage != null) {
                // The bitmap is built on the calling thread; only setting it on the view runs on
                // the UI thread.
                final Bitmap bitmap = ToolUtils.renderCroppedGreyScaleBitmap(fpImage, fingerVeinSensor.getFpImgWidth(), fingerVeinSensor.getFpImgHeight());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivRecPic.setImageBitmap(bitmap);
                    }
                });
            }
        }

        @Override
        public void captureError(FingerVeinException e) {
            Log.e(TAG, "captureError  errno=" + e.getErrorCode() + ",Internal error code: " + e.getInternalErrorCode() + ",message=" + e.getMessage());
        }

        @Override
        public void extractOK(byte[] fpTemplate, String fvTemplate) {
            // the result is "uid\tscore"
            byte[] fingerRecog = new byte[1024];
            // A result above 0 counts as a match and fills fingerRecog with text.
            int ret = FingerVeinService.identifyFinger(fpTemplate, fingerRecog, 1);
            Log.d(TAG, "identifyFinger ret : " + ret);
            if (ret > 0) {
                // Only the text before the tab is used; for "17\t85" the uid "17" is looked up,
                // and the zero bytes after the score do not reach it.
                Fingerprint fingerprint = fingerprintDao.filterByUid(new String(fingerRecog).split("\t")[0]);
                // A uid with no stored record is treated as a failed match.
                if (fingerprint != null) {
                    fpRecognizeHandler.obtainMessage(MSG_RECOGNIZE_SUCCESS, fingerprint.getName()).sendToTarget();
                    return;
                }
            }
            fpRecognizeHandler.obtainMessage(MSG_RECOGNIZE_FAILED).sendToTarget();
        }

        @Override
        public void extractError(int errorCode) {
            // Extraction errors are only logged; the status text stays as it was.
            Log.e(TAG, "extractError  errno =" + errorCode);
        }
    };

    private static class FPRecognizeHandler extends Handler {

        private final WeakReference<AIFingerprintRecognitionActivity> mActivity;

        public FPRecognizeHandler(AIFingerprintRecognitionActivity activity) {
            mActivity = new WeakReference<AIFingerprintRecognitionActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AIFingerprintRecognitionActivity curActivity = mActivity.get();
            // Messages that arrive after the screen is collected or while it is finishing touch no
            // views.
            if (curActivity == null || curActivity.isFinishing()) {
                return;
            }
            // Begin shows the prompt with the name hidden; success shows the stored name; failure
            // hides the name and uses a separate colour for the status.
            switch (msg.what) {
                case MSG_BEGIN_RECOGNIZE:
                    curActivity.tvName.setVisibility(View.INVISIBLE);
                    curActivity.tvCheckInfo.setTextColor(curActivity.getResources().getColor(R.color.black));
                    curActivity.tvCheckInfo.setText(curActivity.getString(R.string.str_vein_enroll1));
                    break;

                case MSG_RECOGNIZE_SUCCESS:
                    curActivity.tvName.setVisibility(View.VISIBLE);
                    curActivity.tvName.setText((String) msg.obj);
                    curActivity.tvCheckInfo.setTextColor(curActivity.getResources().getColor(R.color.black));
                    curActivity.tvCheckInfo.setText(curActivity.getString(R.string.str_vein_recognize_success));
                    break;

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
