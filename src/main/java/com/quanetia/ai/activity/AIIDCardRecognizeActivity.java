/*
 * Reads a second-generation ID card from a Bluetooth reader, shows the holder's data, optionally
 * checks the fingerprint stored on the card, and then compares the card photo with faces taken
 * from the live camera preview. ReadTask runs on its own thread and drives the card reader through
 * currentState. It posts messages to IDCardHandler, which updates the views on the main thread.
 * Preview frames go to faceDetect, which runs native face detection on an io thread and, once a
 * card photo is waiting and the fingerprint step has ended, stores three face captures and sends
 * them to compareFace. Each result stays on screen for MAX_SHOW_RESULT_TIME, then cleanState
 * returns currentState to STATE_NONE, which lets the reader thread look for the next card.
 */
package com.quanetia.ai.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.cjt2325.cameralibrary.CameraInterface;
import com.cjt2325.cameralibrary.JCameraView;
import com.cjt2325.cameralibrary.listener.CameraPreviewCallback;
import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.ErrorListener;
import com.quanetia.ai.R;
import com.quanetia.ai.base.AIBaseActivity;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.http.callback.AIFaceCompareCallback;
import com.quanetia.ai.http.service.AIFaceCompareService;
import com.quanetia.ai.utils.AICommonUtils;
import com.quanetia.ai.utils.bluetooth.BluetoothManager;
import com.quanetia.ai.view.FadeAnimationLayout;
import com.quanetia.ai.view.dialog.CommonLoadingDialog;
import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;
import com.quanetia.android.biometric.device.utils.FaceRectView;
import com.quanetia.android.biometric.device.utils.ImageUtils;
import com.quanetia.biometric.ZKFaceDetectService;
import com.quanetia.id3xx.IDCardReader;
import com.quanetia.id3xx.meta.IDCardInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * @Description 二代证识别界面
 */

public class AIIDCardRecognizeActivity extends AIBaseActivity implements  CameraPreviewCallback {
    private static final String TAG = "IDCardRecognizeActivity";
    /**
     * The states form one cycle shared by both threads. The reader only starts a read in
     * STATE_NONE and steps through FINDCARD, SELECTCARD and READING. In any other state it waits
     * until the main thread sets STATE_NONE again.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_FINDCARD = 1;
    private static final int STATE_SELECTCARD = 2;
    private static final int STATE_READING = 3;
    /**
     * STATE_COMPARE is set only when the card photo decoded, and faces are collected only in that
     * state. STATE_CAPTURE_FINISH marks that the comparison requests have started.
     */
    private static final int STATE_COMPARE = 4;
    private static final int STATE_CAPTURE_FINISH = 5;
    /**
     * Milliseconds a fingerprint failure or compare result stays visible before hidePersonInfo
     * resets the screen.
     */
    private static final int MAX_SHOW_RESULT_TIME = 5000;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.jcameraview)
    JCameraView jCameraView;



    @BindView(R.id.lly_toolbar_right)
    LinearLayout llyToolbarRight;

    @BindView(R.id.iv_toolbar_right)
    ImageView ivToolbarRight;

    @BindView(R.id.idcard_iv_verifystate)
    ImageView ivVerifyState;

    @BindView(R.id.idcard_iv_detect_rect)
    ImageView ivDetectRect;

    @BindView(R.id.idcard_personinfo)
    FadeAnimationLayout faPersonInfo;

    @BindView(R.id.idcard_iv_photo)
    ImageView ivPhoto;

    @BindView(R.id.frv_detect)
    FaceRectView frvDetect;

    @BindView(R.id.idcard_tv_name)
    TextView tvName;

    @BindView(R.id.idcard_tv_idnumber)
    TextView tvIdnumber;

    @BindView(R.id.idcard_tv_birth)
    TextView tvBirth;

    @BindView(R.id.idcard_tv_sexandnation)
    TextView tvSexAndNation;

    @BindView(R.id.idcard_tv_address)
    TextView tvAddress;

    @BindView(R.id.idcard_tv_validtime)
    TextView tvValidTime;

    @BindView(R.id.idcard_tv_checkstate)
    TextView tvCheckState;

    @BindView(R.id.idcard_iv_check_rect)
    LinearLayout llCheckResult;

    @BindView(R.id.idcard_iv_check)
    ImageView ivCheckResult;

    /**
     * It is created with the activity on the main thread, so its messages and runnables run there.
     * The reader thread and the comparison callback use it to reach the views.
     */
    private IDCardHandler mHandler = new IDCardHandler(this);

    /**
     * Volatile because the reader thread reads and writes it, and the main thread sets it in
     * refreashPersonInfo, cleanState and the detection subscriber.
     */
    private volatile int currentState = STATE_NONE;
    /**
     * Native handle from ZKFaceDetectService.createContext that every detect call passes.
     * onDestroy closes it and sets it to 0.
     */
    private long mContext = 0;
    /**
     * Refreshed in each onResume; trans uses both to scale face rectangles to the screen.
     */
    public int ScreenWidth;//预览屏宽度
    public int ScreenHeight;//预览屏高度
    /**
     * Set only in onDestroy. ReadTask checks it at the top of each loop, so the thread ends only
     * after its current iteration, which can include the fingerprint wait.
     */
    private volatile boolean isStopRead = false;

    private CommonLoadingDialog loadingDialog;


    /**
     * Frame buffers reused from one preview frame to the next and guarded by the activity's
     * monitor. bgr holds three bytes per pixel.
     */
    private byte[] bgr;
    private byte[] rotateNV21;
    /**
     * Unrotated preview size from the camera view. After rotation the image is height pixels wide
     * and width pixels tall.
     */
    private int width;
    private int height;
    private boolean canDetect = true;
    private AIFaceCompareService faceCompareService;
    /**
     * Base64 of the decoded card photo. While it is null no capture is stored and no comparison
     * starts.
     */
    private String currentPhotoBase64;
    private Subscription mSubscription;
    /**
     * Base64 face captures for the current card. Each new decoded card photo clears the list, and
     * it holds at most MAX_COMPARE_TIMES entries.
     */
    private List<String> capturePicList;
    /**
     * The first fingerprint reading is ignored and not counted, so three VERIFY_FAIL results after
     * it end the wait (see ReadTask).
     */
    private static final int MAX_VERIFY_TIMES = 3;
    /**
     * ReadTask sets it true before the card is shown. The four outcome messages (no fingerprint,
     * upload failed, verify success, verify failed) set it false, and only then can face captures
     * be stored.
     */
    private boolean isVerifyFinger = true;//用于判断指纹是否初次被验证，或者验证不通过的情况
    /**
     * The timer restarts on each VERIFY_FAIL, so this limits the time between failures, not the
     * whole verification.
     */
    private static final int MAX_VERIFY_TIME = 10000;//指纹验证失败最大时长
    private static final int MAX_TRY_TIMES = 3;

    /**
     * Number of captures stored before a comparison starts; compareFace walks them from the newest
     * down.
     */
    private static final int MAX_COMPARE_TIMES = 3;

    /**
     * Message codes switched on in IDCardHandler.handleMessage.
     */
    public static final int MSG_SHOW_LOADING = 100;
    public static final int MSG_HIDE_LOADING = 101;
    public static final int MSG_REFREASH_PERSON = 102;
    public static final int MSG_WITHOUT_FINGER = 103;
    public static final int MSG_VERIFY_FINGER = 104;
    public static final int MSG_UPLOAD_FAILED = 105;
    public static final int MSG_VERIFY_SUCCESS = 106;
    public static final int MSG_VERIFY_FAILED = 107;
    public static final int MSG_COMPARE_SUCCESS = 108;
    public static final int MSG_COMPARE_FAILED = 109;

    /**
     * Holds the activity only weakly, so queued messages and the delayed hidePersonInfo runnable
     * do not keep a destroyed activity in memory.
     */
    private static class IDCardHandler extends Handler {
        private final WeakReference<AIIDCardRecognizeActivity> mActivity;

        public IDCardHandler(AIIDCardRecognizeActivity activity) {
            mActivity = new WeakReference<AIIDCardRecognizeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reader thread may keep posting after the screen closes, so messages for a
            // missing or finishing activity are dropped.
            if (mActivity.get() == null || mActivity.get().isFinishing()) {
                return;
            }
            final AIIDCardRecognizeActivity aiidCardRecognizeActivity = mActivity.get();
            switch (msg.what) {

                case MSG_SHOW_LOADING: {
                    aiidCardRecognizeActivity.showLoadingDilaog((String) msg.obj);
                    break;
                }

                case MSG_HIDE_LOADING: {
                    aiidCardRecognizeActivity.hideLoadingDialog();
                    break;
                }

                case MSG_REFREASH_PERSON: {
                    // The type check skips a message that carries no card object.
                    if(msg.obj != null && msg.obj instanceof IDCardInfo)
                    aiidCardRecognizeActivity.refreashPersonInfo((IDCardInfo) msg.obj);
                    break;
                }

                // The card has no fingerprint data, so that step is skipped. Clearing
                // isVerifyFinger lets the detection subscriber start storing faces, and the detect
                // frame appears.
                case MSG_WITHOUT_FINGER:{
                    aiidCardRecognizeActivity.hideLoadingDialog();

                    aiidCardRecognizeActivity.isVerifyFinger = false;

                    aiidCardRecognizeActivity.ivVerifyState.setVisibility(View.INVISIBLE);

                    aiidCardRecognizeActivity.tvCheckState.setTextColor(aiidCardRecognizeActivity.getResources().getColor(R.color.green));
                    aiidCardRecognizeActivity.tvCheckState.setText(aiidCardRecognizeActivity.getString(R.string.str_idcard_comparing));
                    aiidCardRecognizeActivity.ivDetectRect.setVisibility(View.VISIBLE);
                    break;
                }
                case MSG_VERIFY_FINGER:{
                    aiidCardRecognizeActivity.ivVerifyState.setVisibility(View.VISIBLE);
                    aiidCardRecognizeActivity.ivVerifyState.setBackgroundDrawable(aiidCardRecognizeActivity.getResources().getDrawable(R.drawable.ica_ic_finger_gray));
                    break;
                }
                // Sent after two failed uploads. Clearing isVerifyFinger lets face collection go
                // ahead without a fingerprint result.
                case MSG_UPLOAD_FAILED:{
                    aiidCardRecognizeActivity.hideLoadingDialog();
                    aiidCardRecognizeActivity.isVerifyFinger = false;
                    break;
                }
                case MSG_VERIFY_SUCCESS:{
                    aiidCardRecognizeActivity.hideLoadingDialog();
                    aiidCardRecognizeActivity.isVerifyFinger = false;

                    aiidCardRecognizeActivity.tvCheckState.setTextColor(aiidCardRecognizeActivity.getResources().getColor(R.color.green));
                    aiidCardRecognizeActivity.tvCheckState.setText(aiidCardRecognizeActivity.getString(R.string.str_idcard_finger_suc));

                    aiidCardRecognizeActivity.ivVerifyState.setVisibility(View.VISIBLE);
                    aiidCardRecognizeActivity.ivVerifyState.setBackgroundDrawable(aiidCardRecognizeActivity.getResources().getDrawable(R.drawable.ica_ic_finger_green));
                    aiidCardRecognizeActivity.ivDetectRect.setVisibility(View.VISIBLE);
                    break;
                }
                // A failed fingerprint shows the amber state and schedules hidePersonInfo, which
                // hides the panel and resets the state after MAX_SHOW_RESULT_TIME.
                case MSG_VERIFY_FAILED:{
                    aiidCardRecognizeActivity.hideLoadingDialog();
                    aiidCardRecognizeActivity.tvCheckState.setTextColor(aiidCardRecognizeActivity.getResources().getColor(R.color.color_ffae00));
                    aiidCardRecognizeActivity.tvCheckState.setText(aiidCardRecognizeActivity.getString(R.string.str_idcard_finger_fail));
                    aiidCardRecognizeActivity.ivVerifyState.setVisibility(View.VISIBLE);
                    aiidCardRecognizeActivity.ivVerifyState.setBackgroundDrawable(aiidCardRecognizeActivity.getResources().getDrawable(R.drawable.ica_ic_finger_red));
                    aiidCardRecognizeActivity.hidePersonInfo();
                    aiidCardRecognizeActivity.isVerifyFinger = false;
                    break;
                }
                // Sent when some capture scored at or above the threshold. After
                // MAX_SHOW_RESULT_TIME, hidePersonInfo re-arms detection and card reading.
                case MSG_COMPARE_SUCCESS:{
                    aiidCardRecognizeActivity.hideLoadingDialog();

                    aiidCardRecognizeActivity.llCheckResult.setVisibility(View.VISIBLE);
                    aiidCardRecognizeActivity.llCheckResult.setBackgroundDrawable(aiidCardRecognizeActivity.getResources().getDrawable(R.drawable.con_image_checkbox_correct));
                    aiidCardRecognizeActivity.ivCheckResult.setBackgroundDrawable(aiidCardRecognizeActivity.getResources().getDrawable(R.drawable.con_image_check_correct));
                    aiidCardRecognizeActivity.tvCheckState.setTextColor(aiidCardRecognizeActivity.getResources().getColor(R.color.green));
                    aiidCardRecognizeActivity.tvCheckState.setText(aiidCardRecognizeActivity.getString(R.string.str_idcard_check_suc));

                    aiidCardRecognizeActivity.ivDetectRect.setVisibility(View.INVISIBLE);
                    aiidCardRecognizeActivity.hidePersonInfo();
                    break;
                }

                // Sent when every capture scored below the threshold or a request failed; the
                // cleanup is the same as for success.
                case MSG_COMPARE_FAILED:{
                    aiidCardRecognizeActivity.hideLoadingDialog();
                    aiidCardRecognizeActivity.llCheckResult.setVisibility(View.VISIBLE);
                    aiidCardRecognizeActivity.llCheckResult.setBackgroundDrawable(aiidCardRecognizeActivity.getResources().getDrawable(R.drawable.con_image_checkbox_error));
                    aiidCardRecognizeActivity.ivCheckResult.setBackgroundDrawable(aiidCardRecognizeActivity.getResources().getDrawable(R.drawable.con_image_check_error));
                    aiidCardRecognizeActivity.tvCheckState.setTextColor(aiidCardRecognizeActivity.getResources().getColor(R.color.color_ffae00));
                    aiidCardRecognizeActivity.tvCheckState.setText(aiidCardRecognizeActivity.getString(R.string.str_idcard_check_fail));
                    aiidCardRecognizeActivity.ivDetectRect.setVisibility(View.INVISIBLE);
                    aiidCardRecognizeActivity.hidePersonInfo();
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_idcard_recognize;
    }

    @Override
    protected void initData() {
        llyToolbarRight.setVisibility(View.VISIBLE);
        ivToolbarRight.setImageResource(R.drawable.ai_ic_lensswitching);
        jCameraView.setFeatures(257);
        jCameraView.setMediaQuality(1600000);
        toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
        // Created before the reader thread starts; faceDetect passes it to every native call.
        mContext = ZKFaceDetectService.createContext();
        faceCompareService = new AIFaceCompareService();
        capturePicList = new ArrayList<>();
        setLeftButtonText("");
        showRightButtonIcon(getResources().getDrawable(R.drawable.nav_ic_connect));
        // One reader thread per activity instance; it loops until onDestroy sets isStopRead.
        new Thread(new ReadTask()).start();
    }

    @Override
    protected void setListener() {
        jCameraView.setErrorLisenter(new ErrorListener() {
            @Override
            public void onError() {
                // A camera error is reported to the caller with result code 103 and the screen
                // closes.
                setResult(103, new Intent());
                finish();
            }

            @Override
            public void AudioPermissionError() {

            }
        });

        jCameraView.setLeftClickListener(new ClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        jCameraView.setRightClickListener(new ClickListener() {
            @Override
            public void onClick() {
                Toast.makeText(AIIDCardRecognizeActivity.this, "Right", Toast.LENGTH_SHORT).show();
            }
        });

        // Registers this activity on the camera singleton, so each preview frame reaches
        // onPreviewFrame and then faceDetect.
        CameraInterface.getInstance().setCameraPreviewCallback(this);
    }

    /**
     * @param personInfo 身份证信息实体
     * @Description 刷新页面身份证信息
     */
    private void refreashPersonInfo(IDCardInfo personInfo) {
        // A null card sets STATE_NONE so the reader thread tries again.
        if (personInfo == null) {
            currentState = STATE_NONE;
        } else {
            // Cleared first, so a card whose photo fails to decode leaves nothing for the
            // subscriber to compare against.
            currentPhotoBase64 = null;
            tvCheckState.setTextColor(getResources().getColor(R.color.green));
            tvCheckState.setText(getString(R.string.str_idcard_info));
            tvName.setText(personInfo.getName());
            tvSexAndNation.setText(personInfo.getSex() + " " + personInfo.getNation());
            tvBirth.setText(personInfo.getBirth());
            tvIdnumber.setText(personInfo.getId());
            tvAddress.setText(personInfo.getAddress());
            tvValidTime.setText(personInfo.getValidityTime());
            if (personInfo.getPhoto() != null && personInfo.getPhoto().length > 0) {
                // The card's photo bytes are decoded into a buffer of WLTService.imgLength bytes.
                // A return of 1 counts as success, and the buffer is then turned into a Bitmap.
                byte[] buf = new byte[WLTService.imgLength];
                if (1 == WLTService.wlt2Bmp(personInfo.getPhoto(), buf)) {
                    Bitmap photo = IDPhotoHelper.Bgr2Bitmap(buf);
                    if (null != photo) {
                        ivPhoto.setImageBitmap(photo);
                        // The base64 photo, the emptied capture list and STATE_COMPARE together
                        // arm face collection. The early return keeps the state away from
                        // STATE_NONE, so the reader waits for the result.
                        currentPhotoBase64 = AICommonUtils.bitmapToBase64(photo);
                        capturePicList.clear();
                        currentState = STATE_COMPARE;
                        if (!faPersonInfo.isShown()) {
                            if (faPersonInfo.getVisibility() != View.VISIBLE) {
                                faPersonInfo.setVisibility(View.VISIBLE);
                            }
                            faPersonInfo.show();
                        }
                        return;
                    }
                }
            }
            // If the photo is missing or does not decode, the text fields are still shown, and the
            // fingerprint icon shows whether the card carries fingerprint data.
            if (!faPersonInfo.isShown()) {
                if (faPersonInfo.getVisibility() != View.VISIBLE) {
                    faPersonInfo.setVisibility(View.VISIBLE);
                }
                faPersonInfo.show();
            }
            if (personInfo.getFpdata() != null && personInfo.getFpdata().length > 0) {
                ivVerifyState.setVisibility(View.VISIBLE);
                ivVerifyState.setBackgroundDrawable(getResources().getDrawable(R.drawable.ica_ic_finger_gray));
            } else {
                ivVerifyState.setVisibility(View.INVISIBLE);
            }
            // Without a photo no comparison can run, so the reader goes straight back to reading
            // cards.
            currentState = STATE_NONE;
        }
    }

    /**
     * An interruption is logged and swallowed, so the sleep may end early but the reader loop
     * keeps running.
     */
    private void threadSleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * @param base64Image1 身份证免冠照
     * @param base64ImageList 现场照片队列
     * @param compareIndex 截取现场照片的开始下标（现场照片队列长度为3）
     * @param tryCount 原样传递给后续比对
     * @Description 访问比对接口进行对比
     */
    private void compareFace(final String base64Image1, final List<String> base64ImageList, final int compareIndex, final int tryCount) {
        // Each call sends one capture to the remote service and, while the score stays below
        // AIConstant.FACE_IDCARD_SCORE, calls itself with the next lower index. With three
        // captures it starts at index 2. If index 2 scores low and index 1 reaches the threshold,
        // two requests are made and success is posted. Failure is posted only when index 0 also
        // scores low. Results go through mHandler so the views change on the main thread.
        faceCompareService.compareFaceWithPhoto(base64Image1, base64ImageList.get(compareIndex), new AIFaceCompareCallback() {
            @Override
            public void onResponse(int score) {
                Log.d(TAG, "compareFace score : " + score + "   compareIndex =   " + compareIndex);
                if (score < AIConstant.FACE_IDCARD_SCORE && compareIndex > 0) {
                    compareFace(base64Image1, base64ImageList, compareIndex - 1, tryCount);
                } else if(compareIndex <= 0 && score < AIConstant.FACE_IDCARD_SCORE){
                    mHandler.obtainMessage(MSG_COMPARE_FAILED).sendToTarget();
                } else {
                    mHandler.obtainMessage(MSG_COMPARE_SUCCESS).sendToTarget();
                }
            }

            @Override
            public void onFail(String e, int status) {
                Log.e(TAG, "compareFace onFailure : " + e);
                // A failed request ends the whole comparison without trying the remaining
                // captures.
                mHandler.obtainMessage(MSG_COMPARE_FAILED).sendToTarget();
            }
        });
    }

    private void hidePersonInfo() {
        // Posted on mHandler, so removeCallbacksAndMessages in onDestroy also cancels a pending
        // reset.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (faPersonInfo.isShown()) {
                    faPersonInfo.hide();
                }
                ivVerifyState.setVisibility(View.INVISIBLE);
                llCheckResult.setVisibility(View.INVISIBLE);

                // Resetting only after the panel hides means reading and detection restart
                // together for the next card.
                cleanState();
            }
        }, MAX_SHOW_RESULT_TIME);
    }

    /**
     * Clears the detection gate, the card photo and the state together. STATE_NONE is the signal
     * the reader thread waits for.
     */
    private void cleanState(){
        canDetect = true;
        currentPhotoBase64 = null;
        currentState = STATE_NONE;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AICommonUtils.fullScreen(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowManager wm = this.getWindowManager();
        // The display size is read on each resume, so trans scales with the current screen
        // dimensions.
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        ScreenHeight = wm.getDefaultDisplay().getHeight();
        jCameraView.onResume();
        // Re-arms detection, which onPause cleared and which stays false after a comparison
        // starts.
        canDetect = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        jCameraView.onPause();
        // Unsubscribing drops a detection in progress, and canDetect stays false until onResume sets
        // it back to true.
        if(null != mSubscription && !mSubscription.isUnsubscribed()){
            mSubscription.unsubscribe();
        }
        canDetect = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Called for each preview frame; faceDetect drops frames that arrive while a detection is
        // running.
        faceDetect(data);
    }


    /**
     * Polls the reader every 100 ms while idle. Each failed step returns the state to STATE_NONE
     * after a short sleep. After a successful read it hands the card to the main thread and, if
     * the card holds fingerprint data, runs fingerprint verification on this thread. It starts no
     * new read until the main thread sets STATE_NONE.
     */
    private class ReadTask implements Runnable {
        @Override
        public void run() {
            for (; ; ) {
                if (isStopRead)
                    break;
                if (currentState != STATE_NONE) {
                    threadSleep(100);
                    continue;
                }
                // Posted on every idle poll, which dismisses loading text left over from the
                // previous card.
                mHandler.obtainMessage(MSG_HIDE_LOADING).sendToTarget();
                // With no reader connected it just waits and retries; the toolbar's right button
                // opens the device screen.
                if(!BluetoothManager.checkConnect()){
                    threadSleep(100);
                    currentState = STATE_NONE;
                    continue;
                }
                currentState = STATE_FINDCARD;
                if (!BluetoothManager.mIDCardReader.sdtFindCard()) {
                    threadSleep(100);
                    currentState = STATE_NONE;
                    continue;
                }
                currentState = STATE_SELECTCARD;
                if (!BluetoothManager.mIDCardReader.sdtSelectCard()) {
                    threadSleep(100);
                    currentState = STATE_NONE;
                    continue;
                }
                currentState = STATE_READING;
                mHandler.obtainMessage(MSG_SHOW_LOADING, getString(R.string.str_idcard_reading)).sendToTarget();
                IDCardInfo info = new IDCardInfo();
                if (!BluetoothManager.mIDCardReader.sdtReadCard(1, info)) {
                    threadSleep(100);
                    currentState = STATE_NONE;
                    continue;
                }

                // Set before the card is shown, so captures cannot start until a fingerprint
                // outcome message clears it.
                isVerifyFinger = true;
                mHandler.obtainMessage(MSG_REFREASH_PERSON, info).sendToTarget();
                // Fingerprint branch: the card's template goes to uploadFinger, then the reader is
                // polled with verifyFinger.
                if (info.getFpdata() != null && info.getFpdata().length > 0) {
                    // 上传指纹失败时重试一次
                    if (!BluetoothManager.mIDCardReader.uploadFinger(info.getFpdata()) && !BluetoothManager.mIDCardReader.uploadFinger(info.getFpdata())) {
                        mHandler.obtainMessage(MSG_UPLOAD_FAILED).sendToTarget();
                        // After a failed upload the loop returns to its top and waits there while
                        // the state is not STATE_NONE.
                        continue;
                    }
                    mHandler.obtainMessage(MSG_SHOW_LOADING, getString(R.string.str_idcard_verify)).sendToTarget();
                    // The first reading only raises verifyCount to 1. Each VERIFY_FAIL then adds
                    // one and restarts the timer, so three failures bring it to 4 and end the
                    // loop. Other results change neither count nor timer, so the loop also ends
                    // after MAX_VERIFY_TIME without a success or failure. Each pass first sleeps
                    // 200 ms.
                    int verifyCount = 0;
                    boolean isSuccess = false;
                    long startTime = System.currentTimeMillis();
                    while (verifyCount <= MAX_VERIFY_TIMES && (System.currentTimeMillis() - startTime) < MAX_VERIFY_TIME) {
                        threadSleep(200);
                        int ret = BluetoothManager.mIDCardReader.verifyFinger();
                        // 首次验证结果忽略
                        if(verifyCount == 0){
                            verifyCount++;
                            continue;
                        }
                        Log.d(TAG, "verifyFinger = " + ret);
                        if (ret == IDCardReader.VERIFY_SUCCESS) {
                            isSuccess = true;
                            break;
                        } else if (ret == IDCardReader.VERIFY_FAIL){
                            verifyCount++;
                            startTime = System.currentTimeMillis();
                        }
                        // Sent after every counted reading, so the dialog shows the current count,
                        // such as 第 2 次 after the first counted failure.
                        mHandler.obtainMessage(MSG_SHOW_LOADING, getString(R.string.str_idcard_verify) + " 第 " + verifyCount + " 次").sendToTarget();
                    }
                    if (isSuccess) {
                        mHandler.obtainMessage(MSG_VERIFY_SUCCESS).sendToTarget();
                    } else {
                        mHandler.obtainMessage(MSG_VERIFY_FAILED).sendToTarget();
                    }
                } else {
                    mHandler.obtainMessage(MSG_WITHOUT_FINGER).sendToTarget();
                }
            }
        }
    }


    /**
     * Detection runs on an io thread inside the activity's monitor and emits one Bitmap, or null
     * when no usable single face was found. The subscriber then runs on the main thread and either
     * stores the face, starts a comparison or re-arms detection.
     */
    public void faceDetect(final byte[] data) {
        // canDetect lets only one frame be processed at a time, and frames arriving while it is false
        // are dropped. The subscriber sets it back to true unless a comparison has started.
        if (canDetect) {
            canDetect = false;
            // Kept so onPause and onDestroy can unsubscribe a detection still running.
            mSubscription = Observable.create(new Observable.OnSubscribe<Bitmap>() {
                @Override
                public void call(Subscriber<? super Bitmap> subscriber) {
                    // onDestroy takes the same lock to release the buffers and the context.
                    synchronized (AIIDCardRecognizeActivity.this) {
                        Bitmap curBitmap = null;
                        // The camera size is read again for each frame, so a switch to a camera of
                        // another preview size resizes the buffers below.
                        if (jCameraView.getCameraWidth() != width || jCameraView.getCameraHeight() != height) {
                            width = jCameraView.getCameraWidth();
                            height = jCameraView.getCameraHeight();
                        }
                        // Both buffers are reused while later frames have the same size.
                        if (rotateNV21 == null || rotateNV21.length != data.length) {
                            rotateNV21 = new byte[data.length];
                        }

                        // Front frames are rotated by 270 degrees with the flag true, back frames
                        // by 90 degrees with it false. Either way the result is height wide and
                        // width tall, which is why later calls pass height before width.
                        if (jCameraView.isFrontCamera()) {
                            ImageUtils.rotateNV21(data, rotateNV21, width, height, 270, true);
                        } else {
                            ImageUtils.rotateNV21(data, rotateNV21, width, height, 90, false);
                        }
                        // For a 640x480 preview this is 640*480*3 = 921600 bytes.
                        if (bgr == null || bgr.length != width * height * 3) {
                            bgr = new byte[width * height * 3];
                        }
                        int[] detectFaceCount = new int[1];
                        ImageUtils.YUV420sp2BGR(rotateNV21, bgr, height, width);
                        // Only a return of 0 is used as a result; any other return clears the
                        // overlay and emits null.
                        int ret = ZKFaceDetectService.detect(mContext, bgr, height, width, null, detectFaceCount);
                        if (ret == 0) {
                            Log.e(TAG, "detect count = " + detectFaceCount[0]);
                            // Exactly one face is needed for a capture. With two or more the
                            // overlay is left unchanged and null is emitted.
                            if (detectFaceCount[0] == 1) {
                                long faceInfo = ZKFaceDetectService.getFaceContext(mContext, 0);
                                float[] yaw = new float[1];
                                float[] pitch = new float[1];
                                float[] roll = new float[1];
                                if (ZKFaceDetectService.getFacePose(faceInfo, yaw, pitch, roll) == 0) {
                                }
                                int[] rect = new int[4];
                                if (ZKFaceDetectService.getFaceRect(faceInfo, rect) == 0) {
                                    // trans changes rect in place. postInvalidate is used because
                                    // this code runs off the main thread, and the capture bitmap
                                    // is built from the rotated frame.
                                    frvDetect.setRect(trans(rect));
                                    frvDetect.postInvalidate();
                                    curBitmap = ImageUtils.yuvImage2Bitmap(rotateNV21, height, width);
                                } else {
                                    frvDetect.setRect(null);
                                    frvDetect.postInvalidate();
                                }
                            } else if (detectFaceCount[0] == 0) {
                                frvDetect.setRect(null);
                                frvDetect.postInvalidate();
                            }
                        } else {
                            frvDetect.setRect(null);
                            frvDetect.postInvalidate();
                        }

                        // One value is emitted per processed frame, null included, so the
                        // subscriber can re-arm canDetect.
                        subscriber.onNext(curBitmap);
                        subscriber.onCompleted();
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {

                        }
                    }).finallyDo(new Action0() {
                        @Override
                        public void call() {

                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Bitmap>() {
                        @Override
                        public void call(Bitmap curBitmap) {
                            // Only a non-empty base64 string counts as a capture; otherwise
                            // detection is simply re-armed.
                            String base64 = AICommonUtils.bitmapToBase64(curBitmap);
                            if (!TextUtils.isEmpty(base64)) {
                                frvDetect.setRect(null);
                                frvDetect.postInvalidate();
                                Log.e(TAG, "Into compareFace 111   " + currentState);

                                // Faces are stored only while a decoded card photo is waiting and
                                // the fingerprint step has ended. In any other case the frame is
                                // discarded and detection re-armed.
                                if(null != currentPhotoBase64 && currentState == STATE_COMPARE && !isVerifyFinger){
                                    // The first three detected faces are stored and detection is
                                    // re-armed. The fourth starts the comparison instead of being
                                    // stored, and canDetect stays false so no frames are processed
                                    // until cleanState or onResume sets it again.
                                    if(capturePicList.size() < MAX_COMPARE_TIMES){
                                        canDetect = true;
                                        capturePicList.add(base64);
                                    }else {
                                        currentState = STATE_CAPTURE_FINISH;
                                        mHandler.obtainMessage(MSG_SHOW_LOADING, getString(R.string.str_idcard_comparing)).sendToTarget();
                                        canDetect = false;
                                        Log.e(TAG, "Into compareFace 222");
                                        // Starts from the newest stored capture, index 2 when
                                        // MAX_COMPARE_TIMES is 3.
                                        compareFace(currentPhotoBase64, capturePicList, capturePicList.size() - 1, MAX_COMPARE_TIMES);
                                    }
                                }else {
                                    canDetect = true;
                                }
                            }else {
                                canDetect = true;
                            }
                        }
                    });
        }
    }

    /**
     * 将旋转后预览图中的人脸框坐标换算为屏幕坐标
     */
    public int[] trans(int[] rect) {
        // The rotated frame is height pixels wide and width pixels tall, so x values scale by
        // ScreenWidth/height and y values by ScreenHeight/width. With a 640x480 preview on a
        // 1080x1920 screen, x 240 becomes 240*1080/480 = 540 and y 320 becomes 320*1920/640 = 960.
        // Multiplying before dividing keeps the integer result precise.
        rect[0] = rect[0] * ScreenWidth / height;
        rect[1] = rect[1] * ScreenHeight / width;
        rect[2] = rect[2] * ScreenWidth / height;
        rect[3] = rect[3] * ScreenHeight / width;
        return rect;
    }

    @Override
    protected void onDestroy() {
        // The camera view is torn down before the detection resources are released.
        if (null != jCameraView)
            jCameraView.onDestory();
        // Waits for a frame still being detected, then releases the native context with the rest.
        synchronized (this) {
            if (null != bgr)
                bgr = null;
            if (null != rotateNV21)
                rotateNV21 = null;
            ZKFaceDetectService.closeContext(mContext);
            mContext = 0;
        }
        // Unsubscribing keeps a pending frame result from reaching the main-thread subscriber.
        if(null != mSubscription && !mSubscription.isUnsubscribed()){
            mSubscription.unsubscribe();
        }
        // The reader loop stops at its next check; it may still be inside a reader call or the
        // fingerprint wait.
        isStopRead = true;
        if(null != mHandler){
            // Drops queued UI messages and any delayed hidePersonInfo reset.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onRightButtonClick() {
        super.onRightButtonClick();
        // ReadTask keeps polling while this screen is open and picks up a new connection through
        // BluetoothManager.checkConnect.
        startActivity(new Intent(this, AIBluetoothDeviceActivity.class));
    }

    /**
     * Creates one non-cancelable dialog on first use and updates its text even when it is already
     * showing, so each new verification count replaces the previous text in place.
     */
    private void showLoadingDilaog(String loadingInfo) {
        if (null == loadingDialog) {
            loadingDialog = new CommonLoadingDialog(this, R.style.customDialog);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setLoadingInfo(loadingInfo);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoadingDialog() {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Full-screen mode is applied again on every call, whether or not a dialog was showing.
        AICommonUtils.fullScreen(this);
    }
}
