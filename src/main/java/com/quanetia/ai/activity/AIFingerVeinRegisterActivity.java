/*
 * Runs a three-capture finger-and-vein enrollment on a USB sensor, then saves the result under a
 * name and an ID. initData opens the sensor, loads the stored records and shows the first prompt.
 * The capture listener keeps one finger template and one vein template per capture, and it changes
 * views only through runOnUiThread or by posting a state to the handler, which calls
 * switchRegisterState on the main thread. When all three captures agree, the finger templates are
 * merged into curFPTemp and the save form is shown. If the sensor fails to open, mRunnable retries
 * every second until it opens or the activity is destroyed.
 */
package com.quanetia.ai.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.quanetia.ai.R;
import com.quanetia.ai.base.AIBaseActivity;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.db.bean.FingerVein;
import com.quanetia.ai.db.dao.FingerVeinDao;
import com.quanetia.ai.view.dialog.ZKCustomDialogUtils;
import com.quanetia.ai.view.dialog.entity.DialogCallback;
import com.quanetia.ai.view.dialog.entity.DialogInfo;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.device.utils.ImageUtils;
import com.quanetia.android.biometric.module.fingervein.FingerVeinCaptureListener;
import com.quanetia.android.biometric.module.fingervein.FingerVeinFactory;
import com.quanetia.android.biometric.module.fingervein.FingerVeinSensor;
import com.quanetia.android.biometric.module.fingervein.FingerVeinService;
import com.quanetia.android.biometric.module.fingervein.FingerVeinStatusCode;
import com.quanetia.android.biometric.module.fingervein.exception.FingerVeinException;
import com.quanetia.zkfinger.FingerprintServiceCrypto;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AIFingerVeinRegisterActivity extends AIBaseActivity {
    /**
     * USB vendor and product IDs, passed to the sensor factory in startFingerVeinSensor.
     */
    public static final int VID = 6997;
    public static final int PID = 512;
    @BindView(R.id.fingervein_ll_pic)
    LinearLayout llFingerPic;
    @BindView(R.id.fingervein_iv_pic)
    ImageView ivFingerPic;
    @BindView(R.id.fingervein_ll_save)
    LinearLayout llSaveInfo;
    @BindView(R.id.fingervein_et_name)
    EditText etName;
    @BindView(R.id.fingervein_et_id)
    EditText etID;
    @BindView(R.id.fingervein_btn_save)
    Button btnSave;
    @BindView(R.id.fingervein_ll_enroll)
    LinearLayout llEnroll;
    @BindView(R.id.fingervein_tv_enroll)
    TextView tvEnroll;
    @BindView(R.id.fingervein_pb)
    ProgressBar pbEnroll;

    private static final String TAG = "FingerVeinRegister";
    private FingerVeinSensor fingerVeinSensor;
    /**
     * Number of captures needed, and the size of both template arrays.
     */
    private final int MAX_ENROLL_COUNT = 3;
    /**
     * Counts the accepted captures (0 to 3) and is also the slot where the next templates are
     * stored; resetState sets it back to 0.
     */
    private int enrollIndex = 0;
    /**
     * The target state travels in arg1 of this message.
     */
    private static final int MSG_SWITCH_STATE = 100;
    /**
     * The first three states equal 1 to 3, so extractOK can post enrollIndex + 1 directly as the
     * next prompt state.
     */
    private static final int STATE_ENROLL1 = 1;
    private static final int STATE_ENROLL2 = 2;
    private static final int STATE_ENROLL3 = 3;
    private static final int STATE_REGISTER = 4;
    private static final int STATE_ENROLL_DIFFERENT = 5;
    private static final int STATE_ENROLL_FAILED = 6;
    private static final int STATE_SAME_FINGERVEIN = 7;

    /**
     * Holds the activity only weakly, so queued messages don't keep it alive, and drops messages
     * once it is gone or finishing.
     */
    private static class FingerVeinHandler extends Handler {
        private final WeakReference<AIFingerVeinRegisterActivity> mActivity;

        public FingerVeinHandler(AIFingerVeinRegisterActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null || mActivity.get().isFinishing()) {
                return;
            }
            AIFingerVeinRegisterActivity curActivity = mActivity.get();
            switch (msg.what) {
                case MSG_SWITCH_STATE:
                    curActivity.switchRegisterState(msg.arg1);
                    break;
            }
        }
    }

    private FingerVeinHandler mHandler = new FingerVeinHandler(this);
    /**
     * Replaced by the merged finger template after a successful merge; saveTemplate stores
     * whatever it holds.
     */
    private byte[] curFPTemp = new byte[2048];
    /**
     * One 2048-byte slot per capture; extractOK copies each finger template in, so a template
     * longer than 2048 bytes makes System.arraycopy throw.
     */
    private byte[][] regFPTemparray = new byte[MAX_ENROLL_COUNT][2048];
    private String[] regFVTemplates = new String[MAX_ENROLL_COUNT];

    /**
     * True from a successful open and startCapture until stopEnrollFingerVein; it guards both
     * methods and tells mRunnable whether the retry succeeded.
     */
    private boolean bstart = false;
    /**
     * Cleared once the merge succeeds, so later extractions are ignored while the save form is
     * shown.
     */
    private boolean mIsRegister = true;
    private FingerVeinDao fingerVeinDao;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fingervein_register;
    }

    @Override
    protected void initData() {
        // The sensor opens before the DAO exists; a failed open only schedules mRunnable one
        // second later, and by then the DAO below has been created for it.
        beginEnrollFingerVein();
        // Loading runs after the open has been attempted, and mRunnable reloads after a retried
        // open succeeds.
        if (fingerVeinDao == null) {
            fingerVeinDao = new FingerVeinDao(this);
            fingerVeinDao.loadAllTemplte();
        }
        switchRegisterState(STATE_ENROLL1);
    }

    @Override
    protected void setListener() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTemplate();
            }
        });
    }

    /**
     * Builds the VID/PID parameter map and creates a new USB sensor on every call, including every
     * retry.
     */
    private void startFingerVeinSensor() {
        Map<String, Object> fingerprintParams = new HashMap<>();
        fingerprintParams.put("param.key.vid", VID);
        fingerprintParams.put("param.key.pid", PID);
        // A retry replaces the sensor that failed to open, so that one is destroyed first.
        FingerVeinFactory.destroy(fingerVeinSensor);
        fingerVeinSensor = FingerVeinFactory.createFingerprintSensor(this, TransportType.USB, fingerprintParams);
    }

    /**
     * Opens device 0, attaches the listener and starts capture. On a FingerVeinException it shows
     * an error and posts mRunnable, which calls this method again, so attempts repeat every second
     * until one succeeds.
     */
    public void beginEnrollFingerVein() {
        startFingerVeinSensor();

        try {
            if (!bstart) {
                fingerVeinSensor.open(0);
                fingerVeinSensor.setFingerVeinCaptureListener(0, fingerVeinCaptureListener);
                fingerVeinSensor.startCapture(0);
                bstart = true;
                enrollIndex = 0;
                resetState(getString(R.string.str_vein_enroll1));
            }
        } catch (FingerVeinException e) {
            Log.e(TAG, "beginEnrollFingerVein  errno="
                    + e.getErrorCode() + "," + "Internal error code: " + e.getInternalErrorCode() + "," + "message=" + e.getMessage());
            llSaveInfo.setVisibility(View.GONE);
            llEnroll.setVisibility(View.VISIBLE);
            pbEnroll.setVisibility(View.INVISIBLE);
            bstart = false;
            // A missing device gets a message in the prompt area; every other error code gets a
            // toast with the codes.
            if (e.getErrorCode() == AIConstant.UN_CONNECT_DEVICE) {
                tvEnroll.setText(R.string.str_connect_device);
            } else {
                Toast.makeText(this, "beginEnrollFingerVein Failed.ErrorCode:" + e.getErrorCode() + "Error Message:" + e.getMessage() + "Inner Code:" + e.getInternalErrorCode(), Toast.LENGTH_SHORT).show();
            }
            mHandler.postDelayed(mRunnable, 1000);
        }
    }

    /**
     * Stops capture, then closes the device, only if started; bstart is cleared before close, so a
     * failing close still leaves it false.
     */
    public void stopEnrollFingerVein() {

        try {
            if (bstart) {
                fingerVeinSensor.stopCapture(0);
                bstart = false;
                fingerVeinSensor.close(0);
            }
        } catch (FingerVeinException e) {
            Log.e(TAG, "stopEnrollFingerVein  errno="
                    + e.getErrorCode() + "," + "Internal error code: " + e.getInternalErrorCode() + "," + "message=" + e.getMessage());
        }
    }

    /**
     * 切换注册状态
     *
     * @param state 切换状态
     */
    private void switchRegisterState(int state) {
        // Maps a state code to the visible views: states 2 and 3 show progress 1 and 2,
        // STATE_REGISTER swaps the prompt for the save form, the error states reset with a
        // message, and unknown codes are ignored.
        switch (state) {
            case STATE_ENROLL1:
                resetState(getString(R.string.str_vein_enroll1));
                break;
            case STATE_ENROLL2:
                llSaveInfo.setVisibility(View.GONE);
                llEnroll.setVisibility(View.VISIBLE);
                pbEnroll.setVisibility(View.VISIBLE);
                pbEnroll.setProgress(1);
                tvEnroll.setText(getString(R.string.str_vein_enroll2));
                break;
            case STATE_ENROLL3:
                llSaveInfo.setVisibility(View.GONE);
                llEnroll.setVisibility(View.VISIBLE);
                pbEnroll.setVisibility(View.VISIBLE);
                pbEnroll.setProgress(2);
                tvEnroll.setText(getString(R.string.str_vein_enroll3));
                break;
            case STATE_REGISTER:
                llSaveInfo.setVisibility(View.VISIBLE);
                llEnroll.setVisibility(View.GONE);
                break;
            case STATE_ENROLL_DIFFERENT:
                resetState(getString(R.string.str_vein_enroll_different));
                break;
            case STATE_ENROLL_FAILED:
                resetState(getString(R.string.str_register_fail));
                break;
            case STATE_SAME_FINGERVEIN:
                resetState(getString(R.string.str_fingervein_exist));
                break;
        }
    }

    /**
     * 注册页面初始化
     */
    private void resetState(String info) {
        // Zeroes enrollIndex as well as the views, so a duplicate, a mismatch or a failed merge
        // all restart from the first capture.
        llSaveInfo.setVisibility(View.GONE);
        llEnroll.setVisibility(View.VISIBLE);
        pbEnroll.setVisibility(View.INVISIBLE);
        pbEnroll.setProgress(0);
        enrollIndex = 0;
        tvEnroll.setText(info);
    }

    FingerVeinCaptureListener fingerVeinCaptureListener = new FingerVeinCaptureListener() {

        @Override
        public void captureOK(final byte[] fpImage, final byte[] veinImage) {
            Log.d(TAG, "captureOK");
            // With no vein image there is no preview; templates still arrive through extractOK.
            if (veinImage != null) {
                byte[] newVeinImage = new byte[veinImage.length];
                // The image is rotated 90 degrees, so the render call below passes height and
                // width in swapped order.
                ImageUtils.luminanceRotate90(veinImage, newVeinImage, fingerVeinSensor.getVeinImgWidth(), fingerVeinSensor.getVeinImgHeight());
                final Bitmap newBitmap = ToolUtils.renderCroppedGreyScaleBitmap(newVeinImage, fingerVeinSensor.getVeinImgHeight(), fingerVeinSensor.getVeinImgWidth());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivFingerPic.setImageBitmap(newBitmap);
                    }
                });
            }
        }

        @Override
        public void captureError(FingerVeinException e) {
            // Every error except CAPTURE_FAIL is logged; none of them changes the enrollment
            // state.
            if (e.getErrorCode() != FingerVeinStatusCode.CAPTURE_FAIL) {
                Log.e(TAG, "captureError  errno="
                        + e.getErrorCode() + "," + "Internal error code: " + e.getInternalErrorCode() + "," + "message=" + e.getMessage());
            }
        }

        @Override
        public void extractOK(byte[] fpTemplate, String fvTemplate) {
            Log.d(TAG, "extractOK");
            // The bounds check keeps a late callback from writing past the three slots.
            if (!mIsRegister || enrollIndex >= regFVTemplates.length) return;

            final byte[] fingerIdentifyResult = new byte[1024];
            final byte[] identyresult = new byte[1024];
            // Each capture is identified against the stored records: a finger result above 0 or a
            // vein result of 0 or more counts as already registered and resets enrollment.
            int identIndex = FingerVeinService.identifyFinger(fpTemplate, fingerIdentifyResult, 1);
            // the vein is only identified when the finger is not already registered
            if (identIndex > 0 || FingerVeinService.identifyFingerVein(fvTemplate, identyresult, 1) >= 0) {
                mHandler.obtainMessage(MSG_SWITCH_STATE, STATE_SAME_FINGERVEIN, 0).sendToTarget();
                return;
            }

            regFVTemplates[enrollIndex] = fvTemplate;
            System.arraycopy(fpTemplate, 0, regFPTemparray[enrollIndex],
                    0, fpTemplate.length);

            Log.d(TAG, "extractOK enrollIndex = " + enrollIndex);

            boolean isNeedRestart = false;
            int ret = 0;
            // The second capture is checked against the first and the third against the second.
            // Both finger and vein must match.
            if (enrollIndex > 0) {
                // For example, with enrollIndex 2, slot 1 is matched against slot 2; a finger or
                // vein score of 0 or less means a different finger.
                ret = FingerVeinService.matchFinger(regFPTemparray[enrollIndex - 1], regFPTemparray[enrollIndex]);
                if (ret <= 0 || FingerVeinService.matchFingerVein(regFVTemplates[enrollIndex - 1], regFVTemplates[enrollIndex]) <= 0) {
                    isNeedRestart = true;
                }
            }
            if (isNeedRestart) {
                // Reset here as well, because resetState only runs later on the main thread and
                // another capture may arrive first.
                enrollIndex = 0;
                mHandler.obtainMessage(MSG_SWITCH_STATE, STATE_ENROLL_DIFFERENT, 0).sendToTarget();
                return;
            }
            // For example, the first accepted capture moves 0 to 1 and posts state 2; the third
            // moves 2 to 3 and starts the merge.
            enrollIndex++;
            if (enrollIndex == MAX_ENROLL_COUNT) {
                byte[] regFPTemp = new byte[2048];
                // Only the three finger templates are merged; the three vein templates are kept
                // separately and saved as an array.
                ret = FingerprintServiceCrypto.merge(regFPTemparray[0], regFPTemparray[1], regFPTemparray[2], regFPTemp);
                Log.d(TAG, "extractOK FingerprintServiceCrypto ret = " + ret);
                if (ret > 0) {
                    mIsRegister = false;
                    curFPTemp = regFPTemp;
                    mHandler.obtainMessage(MSG_SWITCH_STATE, STATE_REGISTER, 0).sendToTarget();
                } else {
                    Log.d(TAG, "enroll failed, merge ret=" + ret);
                    // mIsRegister stays true after a failed merge, and the reset state lets
                    // enrollment start over.
                    mHandler.obtainMessage(MSG_SWITCH_STATE, STATE_ENROLL_FAILED, 0).sendToTarget();
                }
            } else if (enrollIndex < MAX_ENROLL_COUNT) {
                mHandler.obtainMessage(MSG_SWITCH_STATE, enrollIndex + 1, 0).sendToTarget();
            }
        }

        @Override
        public void extractError(int errorCode) {
            Log.e(TAG, "extractError  errno =" + errorCode);
        }
    };

    @Override
    protected void onDestroy() {
        // Stops and destroys the sensor, then removes any queued retry and state messages so none
        // of them runs against the destroyed activity.
        super.onDestroy();

        if (fingerVeinSensor != null) {
            stopEnrollFingerVein();
            FingerVeinFactory.destroy(fingerVeinSensor);
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Checks run in order: name not empty, ID not empty, ID at most 10 characters, then no stored
     * record with this ID; only then is the record saved.
     */
    private void saveTemplate() {
        String name = etName.getText().toString();
        String id = etID.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.str_input_name, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(id)) {
            Toast.makeText(this, R.string.str_input_id2, Toast.LENGTH_SHORT).show();
        } else if (id.length() > 10) {
            Toast.makeText(this, R.string.str_error_id, Toast.LENGTH_SHORT).show();
        } else {
            FingerVein fingerVein = new FingerVein();
            fingerVein.setIdNumber(id);
            fingerVein.setName(name);
            fingerVein.setFingerTemplate(curFPTemp);
            // All three vein templates are stored along with the single merged finger template.
            fingerVein.setVeinTemplates(regFVTemplates);
            fingerVein.setModifyTime(System.currentTimeMillis());
            // Created here if initData did not create it.
            if (fingerVeinDao == null) {
                fingerVeinDao = new FingerVeinDao(this);
            }

            if (fingerVeinDao.hasFingerVeinWithIdNum(id)) {
                Toast.makeText(this, R.string.str_fingervein_idnum_exist, Toast.LENGTH_SHORT).show();
            } else {
                if (fingerVeinDao.saveFingervein(fingerVein)) {
                    DialogInfo dialogInfo = new DialogInfo();
                    dialogInfo.setmDialogTitle(getString(R.string.str_register_success));
                    dialogInfo.setmDialogMessage(getString(R.string.str_vein_register_success));
                    dialogInfo.setmSingleText(getString(R.string.str_confirm));
                    dialogInfo.setmDialogStyle(1);
                    // The dialog is held in a shared static field, so any dialog still showing is
                    // dismissed and cleared before a new one is made.
                    if (ZKCustomDialogUtils.dialog != null && ZKCustomDialogUtils.dialog.isShowing()) {
                        ZKCustomDialogUtils.dialog.dismiss();
                    }
                    ZKCustomDialogUtils.dialog = null;
                    // Confirming the success dialog closes the activity.
                    ZKCustomDialogUtils.createContentDialog(mActivity, dialogInfo, new DialogCallback() {
                        @Override
                        public void onSingle() {
                            super.onSingle();
                            finish();
                        }
                    }).show();
                } else {
                    Toast.makeText(this, R.string.str_register_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Retry step posted after a failed open; a new failure inside beginEnrollFingerVein posts it
     * again.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            beginEnrollFingerVein();
            // opening the sensor starts the service's stores empty: the stored records go in again
            if (bstart) {
                fingerVeinDao.loadAllTemplte();
            }
        }
    };

}
