/*
 * Registers a new face with a name after first checking that the face is not already known. Once
 * the parent finishes detection, the captured Base64 image goes to the identify service. A
 * matching score warns that the face already exists, and an empty result says it is unregistered
 * and keeps the screen open. The Save button then validates the name and ID fields and submits the
 * image with the name. The isIdentity flag decides whether the dialog's confirm button only closes
 * the dialog or also finishes the activity.
 */
package com.quanetia.ai.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quanetia.ai.R;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.http.bean.AIIdentifyRep;
import com.quanetia.ai.http.bean.AISetAddfaceRep;
import com.quanetia.ai.http.callback.AIBaseCallback;
import com.quanetia.ai.http.service.AIFaceDetectService;
import com.quanetia.ai.utils.AICommonUtils;
import com.quanetia.ai.view.dialog.ZKCustomDialogUtils;
import com.quanetia.ai.view.dialog.entity.DialogInfo;

public class AIFaceRegisterActivity extends AIFaceDetectActivity {

    private EditText            etName;
    private EditText            etID;
    private Button              btnSave;
    private AIFaceDetectService mAIFaceDetectService;
    /**
     * 标记是否为检查身份
     */
    private boolean             isIdentity;

    @Override
    protected void initData() {
        super.initData();
        mAIFaceDetectService = new AIFaceDetectService();
    }

    @Override
    protected void detectComplete() {
        super.detectComplete();
        // The parent's isInflate flag decides whether the register layout is inflated. The fields
        // and Save listener are wired only on that pass.
        if (!isInflate) {
            vsInfo.setLayoutResource(R.layout.layout_face_register);
            View   view = vsInfo.inflate();
            etName = view.findViewById(R.id.et_name);
            etID = view.findViewById(R.id.et_id);
            btnSave = view.findViewById(R.id.btn_save);
            btnSave.setOnClickListener(mOnClickListener);
        }

        // The identify request runs before any registration so that an existing face can be
        // reported first.
        if (AICommonUtils.isConnected()) {
            mAIFaceDetectService.identity(mBase64, new AIBaseCallback<AIIdentifyRep>() {
                @Override
                public void onResponse(AIIdentifyRep identifyRep) {
                    AICommonUtils.fullScreen(mActivity);
                    if (identifyRep.getResultScores() != null&&identifyRep.getResultScores().size()>0) {
                        AIIdentifyRep.ResultScore resultScore = identifyRep.getResultScores().get(0);
                        // A score equal to or above FACE_SCORE means the face is registered, and
                        // that dialog's button finishes the activity. A lower score shows nothing
                        // and leaves isIdentity false.
                        if (resultScore.getScore() >= AIConstant.FACE_SCORE) {
                            showDialog(getString(R.string.str_face_existence), R.drawable.ai_ic_fail);
                        }
                    } else {
                        // This is the only path that sets isIdentity, so confirming this dialog
                        // keeps the form on screen.
                        showDialog(getString(R.string.str_face_un_register), R.drawable.ai_ic_success);
                        isIdentity = true;
                    }
                }

                @Override
                public void onFail(String msg, String code) {
                    AICommonUtils.fullScreen(mActivity);
                    showDialog(msg, R.drawable.ai_ic_fail);
                }
            });
        } else {
            showDialog(getString(R.string.str_error_network), R.drawable.ai_ic_fail);
        }
    }

    /**
     * 弹出提示dialog
     *
     * @param msg      提示内容
     * @param drawable 图片
     */
    private void showDialog(String msg, int drawable) {
        DialogInfo dialogInfo = new DialogInfo();
        dialogInfo.setmDialogMessage(msg);
        dialogInfo.setmSingleText(getString(R.string.str_confirm));
        dialogInfo.setmDrawable(drawable);
        dialogInfo.setmDialogStyle(1);
        ZKCustomDialogUtils.show(mActivity, dialogInfo);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_button_single:
                ZKCustomDialogUtils.cancel();
                // The flag is one-shot: it is cleared here, so the next dialog, such as the
                // registration result, finishes the activity.
                if (isIdentity) {
                    isIdentity = false;
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Checks run in order: empty name, empty ID, then an ID longer than 10 characters. For
            // example, "12345678901" (11 characters) is rejected and "1234567890" passes. Only the
            // first failing check shows a toast.
            if (TextUtils.isEmpty(etName.getText().toString())) {
                Toast.makeText(AIFaceRegisterActivity.this, R.string.str_input_name, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(etID.getText().toString())) {
                Toast.makeText(AIFaceRegisterActivity.this, R.string.str_input_id2, Toast.LENGTH_SHORT).show();
            } else if (etID.getText().toString().length() > 10) {
                Toast.makeText(AIFaceRegisterActivity.this, R.string.str_error_id, Toast.LENGTH_SHORT).show();
            } else {
                // Only the captured image and the entered name are passed to faceDetect1.
                mAIFaceDetectService.faceDetect1(mBase64, etName.getText().toString(), new AIBaseCallback<AISetAddfaceRep>() {
                    @Override
                    public void onResponse(AISetAddfaceRep addfaceRep) {
                        AICommonUtils.fullScreen(mActivity);
                        DialogInfo dialogInfo = new DialogInfo();
                        dialogInfo.setmDialogTitle(getString(R.string.str_register_success));
                        dialogInfo.setmDialogMessage(getString(R.string.str_face_register_success_content));
                        dialogInfo.setmSingleText(getString(R.string.str_confirm));
                        dialogInfo.setmDrawable(R.drawable.ai_ic_success);
                        dialogInfo.setmDialogStyle(1);
                        // The confirm button goes through onClick. It finishes the activity unless
                        // isIdentity is still true.
                        ZKCustomDialogUtils.show(mActivity, dialogInfo);
                    }

                    @Override
                    public void onFail(String msg, String code) {
                        AICommonUtils.fullScreen(mActivity);
                        DialogInfo dialogInfo = new DialogInfo();
                        // The server's msg is not shown; a fixed registration-failure string is
                        // used instead.
                        dialogInfo.setmDialogMessage(getString(R.string.str_register_fail));
                        dialogInfo.setmSingleText(getString(R.string.str_confirm));
                        dialogInfo.setmDrawable(R.drawable.ai_ic_fail);
                        dialogInfo.setmDialogStyle(1);
                        ZKCustomDialogUtils.show(mActivity, dialogInfo);
                    }
                });
            }
        }
    };

}
