/*
 * Runs three-capture fingerprint enrollment on a USB sensor and then saves the merged template
 * under a typed ID and name. initData opens the sensor, and the capture listener collects one
 * template per press into regFPTemparray, checking each against the stored prints and against the
 * press before it. The listener runs off the UI, so it only posts state numbers through
 * FingerprintHandler, and switchRegisterState updates the views on the main thread. After three
 * matching presses the templates are merged into curFPTemp, the save form appears, and
 * saveTemplate validates the form and writes the record. A failed sensor open is retried every
 * second until the activity is destroyed.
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
import com.quanetia.ai.db.bean.Fingerprint;
import com.quanetia.ai.db.dao.FingerprintDao;
import com.quanetia.ai.view.dialog.ZKCustomDialogUtils;
import com.quanetia.ai.view.dialog.entity.DialogCallback;
import com.quanetia.ai.view.dialog.entity.DialogInfo;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.ToolUtils;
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

/**
 * Fingerprint register screen. The finger vein sensor captures a fingerprint with each press:
 * three presses of one finger are merged into one template, which is saved under the ID typed in
 * the form, with the name.
 */
public class AIFingerprintRegisterActivity extends AIBaseActivity {
    @BindView(R.id.fingerprint_iv_pic)
    ImageView ivFingerPic;
    @BindView(R.id.fingerprint_ll_save)
    LinearLayout llSaveInfo;
    @BindView(R.id.fingerprint_et_name)
    EditText etName;
    @BindView(R.id.fingerprint_et_id)
    EditText etID;
    @BindView(R.id.fingerprint_btn_save)
    Button btnSave;
    @BindView(R.id.fingerprint_ll_enroll)
    LinearLayout llEnroll;
    @BindView(R.id.fingerprint_tv_enroll)
    TextView tvEnroll;
    @BindView(R.id.fingerprint_pb)
    ProgressBar pbEnroll;

    private static final String TAG = "FingerprintRegister";
    /**
     * Number of presses merged into one template; it sizes regFPTemparray and is the bound that
     * stops extractOK from taking more captures.
     */
    private static final int MAX_ENROLL_COUNT = 3;
    /**
     * The only message FingerprintHandler acts on; arg1 carries one of the STATE_ values below.
     */
    private static final int MSG_SWITCH_STATE = 100;
    /**
     * STATE_ENROLL2 and STATE_ENROLL3 equal the number of the next press, so extractOK can send
     * enrollIndex + 1 as the state; renumbering them would break that.
     */
    private static final int STATE_ENROLL1 = 1;
    private static final int STATE_ENROLL2 = 2;
    private static final int STATE_ENROLL3 = 3;
    private static final int STATE_REGISTER = 4;
    private static final int STATE_ENROLL_DIFFERENT = 5;
    private static final int STATE_ENROLL_FAILED = 6;
    private static final int STATE_SAME_FINGERPRINT = 7;

    /**
     * Moves state changes from the capture listener to the main thread; the weak reference lets
     * pending messages exist without keeping a destroyed activity alive.
     */
    private static class FingerprintHandler extends Handler {
        private final WeakReference<AIFingerprintRegisterActivity> mActivity;

        public FingerprintHandler(AIFingerprintRegisterActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AIFingerprintRegisterActivity curActivity = mActivity.get();
            // Messages that arrive after the activity is gone or finishing are dropped, so views
            // are not touched after teardown.
            if (curActivity == null || curActivity.isFinishing()) {
                return;
            }
            if (msg.what == MSG_SWITCH_STATE) {
                curActivity.switchRegisterState(msg.arg1);
            }
        }
    }

    /**
     * Built during field initialisation, so it is bound to the looper of the thread that creates
     * the activity, which is where switchRegisterState then runs.
     */
    private FingerprintHandler mHandler = new FingerprintHandler(this);
    private FingerVeinSensor fingerVeinSensor;
    private FingerprintDao fingerprintDao;
    /**
     * Number of accepted presses in the current round, 0 to MAX_ENROLL_COUNT; it is also the slot
     * the next template is copied into, and resetState sets it back to 0.
     */
    private int enrollIndex = 0;
    /**
     * One fixed 2048-byte slot per press, reused across rounds; only the first fpTemplate.length
     * bytes of a slot are overwritten on each capture.
     */
    private byte[][] regFPTemparray = new byte[MAX_ENROLL_COUNT][2048];
    /**
     * The merged template, saved with the form.
     */
    private byte[] curFPTemp;
    /**
     * True while the sensor is open and capturing; it keeps beginEnrollFingerprint from opening
     * twice and stopEnrollFingerprint from closing a sensor that was never started.
     */
    private boolean bstart = false;
    /**
     * True until a merge succeeds; from then on extractOK ignores every capture, so the saved
     * template cannot change under the form.
     */
    private boolean mIsRegister = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fingerprint_register;
    }

    @Override
    protected void initData() {
        fingerprintDao = new FingerprintDao(this);
        Map<String, Object> fingerprintParams = new HashMap<>();
        fingerprintParams.put("param.key.vid", AIFingerVeinRegisterActivity.VID);
        fingerprintParams.put("param.key.pid", AIFingerVeinRegisterActivity.PID);
        // The sensor is created with the vendor and product IDs that the finger vein register
        // screen uses, over USB, and capture starts at once.
        fingerVeinSensor = FingerVeinFactory.createFingerprintSensor(this, TransportType.USB, fingerprintParams);
        beginEnrollFingerprint();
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
     * Opens device 0, attaches the listener before capture begins so no press is lost, and starts
     * a fresh round at STATE_ENROLL1. On failure bstart stays false, so the retry below repeats
     * the whole open sequence.
     */
    private void beginEnrollFingerprint() {
        try {
            if (!bstart) {
                fingerVeinSensor.open(0);
                fingerVeinSensor.setFingerVeinCaptureListener(0, fingerVeinCaptureListener);
                fingerVeinSensor.startCapture(0);
                bstart = true;
                // opening the sensor starts the fingerprint store empty: the stored templates go in
                fingerprintDao.initTemplte();
                switchRegisterState(STATE_ENROLL1);
            }
        } catch (FingerVeinException e) {
            Log.e(TAG, "beginEnrollFingerprint  errno=" + e.getErrorCode() + ",Internal error code: "
                    + e.getInternalErrorCode() + ",message=" + e.getMessage());
            if (e.getErrorCode() == AIConstant.UN_CONNECT_DEVICE) {
                resetState(getString(R.string.str_connect_device));
            } else {
                Toast.makeText(this, "beginEnrollFingerprint Failed.ErrorCode:" + e.getErrorCode() + "Error Message:" + e.getMessage() + "Inner Code:" + e.getInternalErrorCode(), Toast.LENGTH_SHORT).show();
            }
            // Retries once a second for as long as the open keeps failing; onDestroy removes this
            // pending runnable.
            mHandler.postDelayed(mRunnable, 1000);
        }
    }

    private void stopEnrollFingerprint() {
        try {
            if (bstart) {
                // bstart is cleared only after stopCapture returns, so a failed stop leaves the
                // sensor still marked as started.
                fingerVeinSensor.stopCapture(0);
                bstart = false;
                fingerVeinSensor.close(0);
            }
        } catch (FingerVeinException e) {
            Log.e(TAG, "stopEnrollFingerprint  errno=" + e.getErrorCode() + ",Internal error code: "
                    + e.getInternalErrorCode() + ",message=" + e.getMessage());
        }
    }

    /**
     * Runs on the main thread, driven by FingerprintHandler or called directly from
     * beginEnrollFingerprint; a value that matches no case changes nothing.
     */
    private void switchRegisterState(int state) {
        switch (state) {
            case STATE_ENROLL1:
                resetState(getString(R.string.str_vein_enroll1));
                break;
            case STATE_ENROLL2:
            case STATE_ENROLL3:
                pbEnroll.setVisibility(View.VISIBLE);
                // The progress bar shows presses already accepted: STATE_ENROLL2 gives 1 and
                // STATE_ENROLL3 gives 2.
                pbEnroll.setProgress(state - 1);
                tvEnroll.setText(state == STATE_ENROLL2 ? R.string.str_vein_enroll2 : R.string.str_vein_enroll3);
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
            case STATE_SAME_FINGERPRINT:
                resetState(getString(R.string.str_fingervein_exist));
                break;
        }
    }

    /**
     * Shows the enroll panel with the given prompt and discards any presses collected so far by
     * zeroing enrollIndex, so the next capture fills slot 0 again.
     */
    private void resetState(String info) {
        llSaveInfo.setVisibility(View.GONE);
        llEnroll.setVisibility(View.VISIBLE);
        pbEnroll.setVisibility(View.INVISIBLE);
        pbEnroll.setProgress(0);
        enrollIndex = 0;
        tvEnroll.setText(info);
    }

    /**
     * Receives each image and template from the sensor; only extractOK advances enrollment, and it
     * reports state changes through mHandler rather than touching views itself.
     */
    FingerVeinCaptureListener fingerVeinCaptureListener = new FingerVeinCaptureListener() {

        @Override
        public void captureOK(byte[] fpImage, byte[] veinImage) {
            if (fpImage != null) {
                final Bitmap bitmap = ToolUtils.renderCroppedGreyScaleBitmap(fpImage, fingerVeinSensor.getFpImgWidth(), fingerVeinSensor.getFpImgHeight());
                // The bitmap is built in the listener, and only setting it on the ImageView is
                // moved to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivFingerPic.setImageBitmap(bitmap);
                    }
                });
            }
        }

        @Override
        public void captureError(FingerVeinException e) {
            // Ordinary failed captures are frequent and are not logged; every other capture error
            // code is logged.
            if (e.getErrorCode() != FingerVeinStatusCode.CAPTURE_FAIL) {
                Log.e(TAG, "captureError  errno=" + e.getErrorCode() + ",Internal error code: "
                        + e.getInternalErrorCode() + ",message=" + e.getMessage());
            }
        }

        @Override
        public void extractOK(byte[] fpTemplate, String fvTemplate) {
            // a capture without a print, or one after the merge, is left out
            if (fpTemplate == null || !mIsRegister || enrollIndex >= MAX_ENROLL_COUNT) return;

            // A result above zero means this print is already in the fingerprint store; the round
            // is reset with a "fingerprint exists" prompt.
            if (FingerVeinService.identifyFinger(fpTemplate, new byte[1024], 1) > 0) {
                mHandler.obtainMessage(MSG_SWITCH_STATE, STATE_SAME_FINGERPRINT, 0).sendToTarget();
                return;
            }
            System.arraycopy(fpTemplate, 0, regFPTemparray[enrollIndex], 0, fpTemplate.length);
            // each capture after the first must be the finger of the one before
            if (enrollIndex > 0 && FingerVeinService.matchFinger(regFPTemparray[enrollIndex - 1], regFPTemparray[enrollIndex]) <= 0) {
                enrollIndex = 0;
                mHandler.obtainMessage(MSG_SWITCH_STATE, STATE_ENROLL_DIFFERENT, 0).sendToTarget();
                return;
            }
            // Trace: after press one enrollIndex is 1 and state 2 is sent; after press two it is 2
            // and state 3 is sent; after press three it is 3 and the merge runs. Until the main
            // thread handles a reset, enrollIndex stays at 3, so the guard above drops any
            // captures in between.
            enrollIndex++;
            if (enrollIndex == MAX_ENROLL_COUNT) {
                byte[] regFPTemp = new byte[2048];
                // All three slots are merged into a fresh 2048-byte buffer, and a positive return
                // is taken as success.
                int ret = FingerprintServiceCrypto.merge(regFPTemparray[0], regFPTemparray[1], regFPTemparray[2], regFPTemp);
                if (ret > 0) {
                    mIsRegister = false;
                    curFPTemp = regFPTemp;
                    mHandler.obtainMessage(MSG_SWITCH_STATE, STATE_REGISTER, 0).sendToTarget();
                } else {
                    Log.d(TAG, "enroll failed, merge ret=" + ret);
                    // The failed-merge state calls resetState, which sets enrollIndex back to 0;
                    // mIsRegister is still true, so a new round of three presses can start.
                    mHandler.obtainMessage(MSG_SWITCH_STATE, STATE_ENROLL_FAILED, 0).sendToTarget();
                }
            } else {
                // Prompts for the next press: enrollIndex 1 sends STATE_ENROLL2.
                mHandler.obtainMessage(MSG_SWITCH_STATE, enrollIndex + 1, 0).sendToTarget();
            }
        }

        @Override
        public void extractError(int errorCode) {
            Log.e(TAG, "extractError  errno =" + errorCode);
        }
    };

    /**
     * Checks in order: name not empty, ID not empty, ID no longer than 10 characters, and ID not
     * already used by a stored record. Only the first failing check is shown as a toast, and
     * nothing is saved.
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
        } else if (fingerprintDao.filterByUid(id) != null) {
            Toast.makeText(this, R.string.str_fingervein_idnum_exist, Toast.LENGTH_SHORT).show();
        } else {
            Fingerprint fingerprint = new Fingerprint();
            fingerprint.setUid(id);
            fingerprint.setName(name);
            fingerprint.setTemplate(curFPTemp);
            if (fingerprintDao.saveFingerprint(fingerprint)) {
                DialogInfo dialogInfo = new DialogInfo();
                dialogInfo.setmDialogTitle(getString(R.string.str_register_success));
                dialogInfo.setmDialogMessage(getString(R.string.str_fingerprint_register_success));
                dialogInfo.setmSingleText(getString(R.string.str_confirm));
                dialogInfo.setmDialogStyle(1);
                // The dialog holder is static and shared, so any dialog still showing is dismissed
                // and cleared before the success dialog replaces it.
                if (ZKCustomDialogUtils.dialog != null && ZKCustomDialogUtils.dialog.isShowing()) {
                    ZKCustomDialogUtils.dialog.dismiss();
                }
                ZKCustomDialogUtils.dialog = null;
                ZKCustomDialogUtils.createContentDialog(mActivity, dialogInfo, new DialogCallback() {
                    @Override
                    public void onSingle() {
                        super.onSingle();
                        // Confirming the success dialog closes the screen; onDestroy then stops
                        // and releases the sensor.
                        finish();
                    }
                }).show();
            } else {
                Toast.makeText(this, R.string.str_register_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posted by beginEnrollFingerprint after a failed open, so each run tries the open once more.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            beginEnrollFingerprint();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sensor is stopped and closed before the factory destroys it. Removing all callbacks
        // and messages also cancels a pending retry, so the sensor is not reopened after
        // destruction.
        if (fingerVeinSensor != null) {
            stopEnrollFingerprint();
            FingerVeinFactory.destroy(fingerVeinSensor);
        }
        mHandler.removeCallbacksAndMessages(null);
    }
}
