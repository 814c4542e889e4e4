/*
 * Turns the photo taken by the parent detection screen into a readout of face attributes. When the
 * parent calls detectComplete, this override inflates the info panel once, checks the network and
 * sends mBase64 to AIFaceDetectService. For the first face returned, it shows gender, age and
 * glasses for four seconds, then mRunnable hides the panel and calls back() to resume detection.
 * No network, no face and a failed request all end in the same one-button dialog, and its button
 * finishes the activity.
 */
package com.quanetia.ai.activity;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetia.ai.R;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.http.bean.AIFaceDetectRep;
import com.quanetia.ai.http.callback.AIBaseCallback;
import com.quanetia.ai.http.service.AIFaceDetectService;
import com.quanetia.ai.utils.AICommonUtils;
import com.quanetia.ai.view.dialog.ZKCustomDialogUtils;
import com.quanetia.ai.view.dialog.entity.DialogInfo;

public class AIFaceAnalysisActivity extends AIFaceDetectActivity {
    private TextView tvGener, tvAge, tvGlasses;
    private LinearLayout llyInfo;
    private AIFaceDetectService mAIFaceDetectService;
    /**
     * Created on the activity's main thread, so mRunnable runs there and may touch views;
     * onDestroy removes its pending callbacks.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            llyInfo.setVisibility(View.GONE);
            back();
        }
    };

    @Override
    protected void initData() {
        super.initData();
        mAIFaceDetectService = new AIFaceDetectService();
    }

    @Override
    protected void detectComplete() {
        super.detectComplete();
        // isInflate is set by the ViewStub inflate listener in the parent, so the stub is inflated
        // only on the first capture and later captures reuse the same views.
        if (!isInflate) {
            vsInfo.setLayoutResource(R.layout.layout_face_identify);
            View inflate = vsInfo.inflate();
            tvGener = inflate.findViewById(R.id.tv_gender);
            llyInfo = inflate.findViewById(R.id.lly_info);
            tvAge = inflate.findViewById(R.id.tv_age);
            tvGlasses = inflate.findViewById(R.id.tv_glasses);
            // Stays hidden until a response with at least one face arrives.
            llyInfo.setVisibility(View.GONE);
        }
        if (!AICommonUtils.isConnected()) {
            showDialog(getString(R.string.str_error_network));
        } else
            mAIFaceDetectService.faceDetect0(mBase64, "", new AIBaseCallback<AIFaceDetectRep>() {
                @Override
                public void onResponse(AIFaceDetectRep aiFaceDetectRep) {
                    // Full-screen mode is reapplied before any result or dialog, on both the
                    // response and the failure path.
                    AICommonUtils.fullScreen(mActivity);
                    if (aiFaceDetectRep.getFaces().size() == 0) {
                        showDialog(getString(R.string.str_face_analysis_fail));
                    } else {
                        // Only the first face is shown, even when more were returned.
                        AIFaceDetectRep.FacesBean faceBean = aiFaceDetectRep.getFaces().get(0);
                        llyInfo.setVisibility(View.VISIBLE);
                        tvGener.setText(faceBean.getGender() == AIConstant.MAN ? R.string.str_man : R.string.str_woman);
                        // The shown age is the returned age less 2, for example 30 becomes 28; the
                        // bean itself is changed as well.
                        faceBean.setAge(faceBean.getAge()-2);
                        tvAge.setText(faceBean.getAge() + "");
                        // A glasses value equal to AIConstant.GLASSES selects str_none_galsses;
                        // any other value, including null, selects str_glasses.
                        tvGlasses.setText(AIConstant.GLASSES.equals(faceBean.getFaceFeatures().getGlasses()) ? R.string.str_none_galsses : R.string.str_glasses);
                        // After 4000 ms, mRunnable hides the panel and calls back(), which shows
                        // the guide again and re-enables detection.
                        mHandler.postDelayed(mRunnable,4000);
                    }
                }

                @Override
                public void onFail(String msg, String code) {
                    AICommonUtils.fullScreen(mActivity);
                    showDialog(msg);
                }
            });
    }

    private void showDialog(String msg) {
        DialogInfo dialogInfo = new DialogInfo();
        dialogInfo.setmDialogMessage(msg);
        dialogInfo.setmSingleText(getString(R.string.str_confirm));
        dialogInfo.setmDrawable(R.drawable.ai_ic_fail);
        dialogInfo.setmDialogStyle(1);
        ZKCustomDialogUtils.show(mActivity, dialogInfo);
    }

    /**
     * The dialog's single button closes the dialog and also ends the activity, so every error path
     * leaves this screen.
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
        // Removes a pending mRunnable so it cannot hide views or call back() after the activity is
        // destroyed.
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        super.onDestroy();
    }
}
