/*
 * Identifies the face captured by the parent detection screen and shows the outcome in a layout
 * inflated into the parent's view stub. After detection completes it sends the captured Base64
 * image to the identify service and reads the first score. A score at or above the threshold leads
 * to a second request that fetches the matched person's name. Success or a low score shows a
 * result panel for 4000 ms and then returns through the parent's back(). Request or network
 * failures show a one-button dialog, and pressing that button finishes the activity.
 */
package com.quanetia.ai.activity;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetia.ai.R;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.http.bean.AIGetInfoRep;
import com.quanetia.ai.http.bean.AIIdentifyRep;
import com.quanetia.ai.http.callback.AIBaseCallback;
import com.quanetia.ai.http.service.AIFaceDetectService;
import com.quanetia.ai.utils.AICommonUtils;
import com.quanetia.ai.view.dialog.ZKCustomDialogUtils;
import com.quanetia.ai.view.dialog.entity.DialogInfo;

public class AIFaceRecognitionActivity extends AIFaceDetectActivity {

    private LinearLayout llyResult;
    private TextView     tvName;
    private TextView     tvResult;
    private ImageView    ivResult;

    /**
     * Created in initData; it serves both the identify request and the follow-up getInfo request.
     */
    private AIFaceDetectService mAIFaceDetectService;

    @Override
    protected void initData() {
        super.initData();
        mAIFaceDetectService = new AIFaceDetectService();
    }

    @Override
    protected void detectComplete() {
        // The parent's isInflate field decides whether the stub is inflated. The views are looked
        // up only on that pass, and the callbacks below rely on them.
        super.detectComplete();
        if (!isInflate) {
            vsInfo.setLayoutResource(R.layout.layout_face_recognition);
            View   view = vsInfo.inflate();
            tvName = view.findViewById(R.id.tv_name);
            llyResult = view.findViewById(R.id.lly_result);
            tvResult = view.findViewById(R.id.tv_result);
            ivResult = view.findViewById(R.id.iv_result);
            // The name and result panel stay hidden until a response arrives.
            tvName.setVisibility(View.GONE);
            llyResult.setVisibility(View.GONE);
        }
        // With no connection no request is sent, and the error dialog's button ends the screen.
        if (AICommonUtils.isConnected()) {
            mAIFaceDetectService.identity(mBase64, new AIBaseCallback<AIIdentifyRep>() {
                @Override
                public void onResponse(AIIdentifyRep identifyRep) {
                    // A null or empty score list takes the else branch and counts as a failed
                    // identification.
                    if (identifyRep.getResultScores() != null&&identifyRep.getResultScores().size()>0) {
                        // Only the first entry is used. A score exactly equal to
                        // AIConstant.FACE_SCORE counts as a match.
                        final AIIdentifyRep.ResultScore resultScore = identifyRep.getResultScores().get(0);
                        if (resultScore.getScore() < AIConstant.FACE_SCORE) {
                            llyResult.setVisibility(View.VISIBLE);
                            tvResult.setText(R.string.str_identity_fail);
                            ivResult.setImageResource(R.drawable.ai_ic_fail);
                            AICommonUtils.fullScreen(mActivity);
                            // mRunnable hides the panel and calls back(). onDestroy removes it, so
                            // it cannot fire after the activity is gone.
                            mHandler.postDelayed(mRunnable, 4000);
                        } else {
                            // Looks up the person's name by the matched faceId. No result is shown
                            // until this second request returns.
                            mAIFaceDetectService.getInfo(resultScore.getFaceId(), new AIBaseCallback<AIGetInfoRep>() {
                                @Override
                                public void onResponse(AIGetInfoRep getInfoRep) {
                                    AICommonUtils.fullScreen(mActivity);
                                    llyResult.setVisibility(View.VISIBLE);
                                    tvResult.setText(R.string.str_identity_success);
                                    ivResult.setImageResource(R.drawable.ai_ic_success);
                                    tvName.setVisibility(View.VISIBLE);
                                    tvName.setText(getInfoRep.getName());
                                    mHandler.postDelayed(mRunnable, 4000);
                                }

                                @Override
                                public void onFail(String msg, String code) {
                                    // This failure schedules no delayed return. The screen stays
                                    // until the dialog button finishes it.
                                    showDialog(msg);
                                    AICommonUtils.fullScreen(mActivity);
                                }
                            });
                        }
                    } else {
                        llyResult.setVisibility(View.VISIBLE);
                        tvResult.setText(R.string.str_identity_fail);
                        ivResult.setImageResource(R.drawable.ai_ic_fail);
                        AICommonUtils.fullScreen(mActivity);
                        mHandler.postDelayed(mRunnable, 4000);
                    }
                }

                @Override
                public void onFail(String msg, String code) {
                    AICommonUtils.fullScreen(mActivity);
                    showDialog(msg);
                }
            });
        } else {
            showDialog(getString(R.string.str_error_network));
        }
    }

    /**
     * 弹出提示dialog
     *
     * @param msg
     */
    private void showDialog(String msg) {
        DialogInfo dialogInfo = new DialogInfo();
        dialogInfo.setmDialogMessage(msg);
        dialogInfo.setmSingleText(getString(R.string.str_confirm));
        dialogInfo.setmDrawable(R.drawable.ai_ic_fail);
        dialogInfo.setmDialogStyle(1);
        ZKCustomDialogUtils.show(mActivity, dialogInfo);
    }

    /**
     * Created when the activity is constructed, so it posts to the main thread that the result
     * views need.
     */
    private Handler  mHandler  = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            llyResult.setVisibility(View.GONE);
            tvName.setVisibility(View.GONE);
            back();
        }
    };

    /**
     * Only the dialog's single button is handled here. It closes the dialog and always finishes,
     * because every dialog in this class reports an error.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_button_single:
                ZKCustomDialogUtils.cancel();
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending 4000 ms return so back() is not called on a destroyed activity.
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        super.onDestroy();
    }
}
