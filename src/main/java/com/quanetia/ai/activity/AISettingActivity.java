/*
 * Settings screen with links to about and contact pages, an app update check, and an offline mode
 * switch that reveals an editable server address. The offline flag and the address are stored in
 * shared preferences through AISharedPreferencesUtils, and switchOfflineState keeps the switch,
 * the address panel and the stored flag in step. Turning offline mode off may need a token first;
 * a loading dialog that cannot be cancelled stays up until tokenCallback reports back on the UI
 * thread. The address can also come from a QR scan screen, and its result must start with http
 * before it is saved. A typed address is saved when the screen pauses while the switch is on.
 */
package com.quanetia.ai.activity;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;

import com.qihoo.appstore.common.updatesdk.lib.UpdateHelper;
import com.quanetia.ai.R;
import com.quanetia.ai.base.AIBaseActivity;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.http.callback.AIBaseCallback;
import com.quanetia.ai.http.service.AITokenService;
import com.quanetia.ai.utils.AISharedPreferencesUtils;
import com.quanetia.ai.view.SettingItemSwitch;
import com.quanetia.ai.view.dialog.CommonLoadingDialog;

public class AISettingActivity extends AIBaseActivity {
    /**
     * Request code that ties the scan screen's result to onActivityResult.
     */
    private static final int REQUEST_CODE_SCAN = 200;

    @BindView(R.id.setting_rl_about)
    RelativeLayout rlAbout;
    @BindView(R.id.setting_rl_update)
    RelativeLayout rlUpdate;
    @BindView(R.id.setting_rl_contact)
    RelativeLayout rlContact;
    @BindView(R.id.setting_sis_server)
    SettingItemSwitch sisServer;
    @BindView(R.id.setting_ll_address)
    LinearLayout llAddress;
    @BindView(R.id.setting_et_address)
    EditText etAddress;
    @BindView(R.id.setting_iv_scan)
    ImageView ivScan;

    private AITokenService tokenService;
    private CommonLoadingDialog loadingDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initData() {
        //获取离线模式的开关状态
        boolean offlineState = AISharedPreferencesUtils.getOfflineState(this);
        // Takes the same path as a tap, so opening the screen with offline mode off can already
        // start a token request when no usable token is held.
        switchOfflineState(offlineState);
    }

    @Override
    protected void setListener() {

        rlAbout.setOnClickListener(onClickListener);
        rlUpdate.setOnClickListener(onClickListener);
        rlContact.setOnClickListener(onClickListener);
        ivScan.setOnClickListener(onClickListener);
        sisServer.setOnClickListener(onClickListener);
        //EditText 失去焦点后隐藏鼠标
        etAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etAddress.setCursorVisible(hasFocus);
            }
        });
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.setting_rl_about:
                    startActivity(new Intent(AISettingActivity.this, AIAboutUsActivity.class));
                    break;
                case R.id.setting_rl_update:
                    // The update helper is set up again on every tap with the accent colour, then
                    // asked for a manual check of this app's package name.
                    UpdateHelper.getInstance().init(AISettingActivity.this, Color.parseColor("#7AC143"));
                    UpdateHelper.getInstance().setDebugMode(false);
                    UpdateHelper.getInstance().manualUpdate("com.quanetia.ai");
                    break;
                case R.id.setting_rl_contact:
                    startActivity(new Intent(AISettingActivity.this, AIContactUsActivity.class));
                    break;
                case R.id.setting_sis_server:
                    // The switch is not flipped here; switchOfflineState sets the new state. When
                    // turning off needs a token, the switch stays on until the request succeeds.
                    switchOfflineState(!sisServer.getSwitchState());
                    break;
                case R.id.setting_iv_scan:
                    startActivityForResult(new Intent(AISettingActivity.this, AICaptureActivity.class), REQUEST_CODE_SCAN);
                    break;
            }
        }
    };

    AIBaseCallback tokenCallback = new AIBaseCallback() {
        @Override
        public void onResponse(Object o) {
            // Callbacks may arrive off the main thread, so dialog and view changes are moved onto
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoadingDialog();
                    // Success completes the switch-off that switchOfflineState started; the
                    // preference was already saved as off before the request went out.
                    sisServer.setSwitchState(false);
                    llAddress.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onFail(String msg, String code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoadingDialog();
                    // On failure the saved offline mode goes back to what the switch shows: on
                    // after a tap (the switch was not turned off before the request), off when
                    // the screen opened with offline mode off.
                    AISharedPreferencesUtils.setOfflineState(AISettingActivity.this, sisServer.getSwitchState());
                    Toast.makeText(AISettingActivity.this, getString(R.string.str_get_token_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    private void switchOfflineState(boolean isOpen) {
        if (isOpen) {
            //展示离线地址的编辑框
            llAddress.setVisibility(View.VISIBLE);
            String offlineAddress = AISharedPreferencesUtils.getOfflineAddress(this);
            etAddress.setText(offlineAddress);
            // 光标移到末尾
            etAddress.setSelection(offlineAddress.length());
            //保存离线模式的开启状态
            AISharedPreferencesUtils.setOfflineState(this, true);
            sisServer.setSwitchState(true);
        } else {
            //保存离线模式的关闭状态
            AISharedPreferencesUtils.setOfflineState(AISettingActivity.this, false);
            // A null token, or one equal to the fixed literal, counts as no usable token, so one
            // is fetched before the switch is shown as off. Any other token turns the switch off
            // at once, with no request.
            if (AIConstant.token == null || "123zk456".equals(AIConstant.token)) {
                showLoadingDilaog(getString(R.string.str_wait));
                // The service is created on first need and reused for later switch-offs.
                if (tokenService == null) {
                    tokenService = new AITokenService();
                }
                tokenService.getToken(tokenCallback);
            } else {
                sisServer.setSwitchState(false);
                llAddress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //保存手动输入的离线识别地址
        if (sisServer.getSwitchState()) {
            AISharedPreferencesUtils.setOfflineAddress(this, etAddress.getText().toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SCAN) {
            // A cancelled scan, with no data or no result extra, leaves the address and the
            // preferences unchanged.
            if (data != null && data.hasExtra("qrcode_result")) {
                String result = data.getStringExtra("qrcode_result");
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(AISettingActivity.this, getString(R.string.error_get_address_null), Toast.LENGTH_SHORT).show();
                } else if (!result.startsWith("http") && !result.startsWith("https")) {
                    Toast.makeText(AISettingActivity.this, getString(R.string.error_get_address, result), Toast.LENGTH_SHORT).show();
                } else {
                    //保存扫描到的离线识别地址
                    AISharedPreferencesUtils.setOfflineAddress(this, result);
                    etAddress.setText(result);
                    // 光标移到末尾
                    etAddress.setSelection(result.length());
                    llAddress.requestFocus();
                    Toast.makeText(AISettingActivity.this, getString(R.string.error_get_address_suc), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void showLoadingDilaog(String loadingInfo) {
        // A single dialog is built on first use and reused. It is not cancelable, so only
        // hideLoadingDialog closes it.
        if (loadingDialog == null) {
            loadingDialog = new CommonLoadingDialog(this, R.style.customDialog);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setLoadingInfo(loadingInfo);
        // Skips a second show when another request starts while the dialog is already up; the text
        // is updated either way.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoadingDialog() {
        // Does nothing when no dialog was created or it is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
