/*
 * Main menu screen. On start it hides the toolbar navigation, shows a settings icon on the right,
 * requests a token with no callback, fills an expandable list from its adapter and asks for
 * storage, camera and location permissions. Opening one list group collapses every other group, so
 * at most one group is expanded at a time. The right toolbar button opens the settings screen. The
 * base activity decides when getLayoutId, initData and setListener run, and initData relies on the
 * bound views already being set.
 */
package com.quanetia.ai.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;

import com.quanetia.ai.R;
import com.quanetia.ai.adapter.ExpandableListViewAdapter;
import com.quanetia.ai.base.AIBaseActivity;
import com.quanetia.ai.http.service.AITokenService;
import com.quanetia.ai.utils.bluetooth.BluetoothManager;

public class AIMainActivity extends AIBaseActivity {

    @BindView(R.id.elv_main)
    ExpandableListView elvMain;
    @BindView(R.id.toolbar_navigation)
    LinearLayout toolbarNavigation;

    private AITokenService tokenService;
    private ExpandableListViewAdapter adapter;
    /**
     * Request code used to recognise, in onRequestPermissionsResult, the answer to the request
     * made in getPermissions.
     */
    private final int GET_PERMISSION_REQUEST = 100; //权限申请自定义码
    @Override
    protected int getLayoutId() {
        return R.layout.activity_ai_main;
    }

    @Override
    protected void initData() {
        showRightButtonIcon(getResources().getDrawable(R.drawable.ai_ic_setup));
        toolbarNavigation.setVisibility(View.GONE);
        tokenService = new AITokenService();
        // The callback is null, so the result of this token request is not observed here.
        tokenService.getToken(null);
        initExpandableLV();
        getPermissions();
    }

    @Override
    protected void setListener() {
        elvMain.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Reads the group count from the list's current adapter on every expand. For
                // example, with 3 groups and group 1 opened, groups 0 and 2 are collapsed.
                int count = elvMain.getExpandableListAdapter().getGroupCount();
                for (int i = 0; i < count; i++) {
                    if (i != groupPosition) {
                        collapseGroup(i);
                    }
                }
            }
        });
    }

    public void collapseGroup(int groupPosition) {
        elvMain.collapseGroup(groupPosition);
    }

    private void initExpandableLV() {
        // A null group indicator removes the default expand arrow from group rows.
        elvMain.setGroupIndicator(null);
        adapter = new ExpandableListViewAdapter(this);
        elvMain.setAdapter(adapter);
    }

    private void getPermissions() {
        // Runtime permissions exist only from API 23; on lower versions nothing is requested here.
        if (Build.VERSION.SDK_INT >= 23){
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // If any one of the four permissions is missing, all four are asked for together,
                // so permissions already granted appear in the same request again.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, GET_PERMISSION_REQUEST);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case GET_PERMISSION_REQUEST: {
                // Only the first two results, storage and camera, are counted; location answers
                // never trigger the toast. For example, storage granted and camera denied gives j
                // = 1, and the toast is shown.
                if (grantResults.length >= 1) {
                    int WRITE_EXTERNAL_STORAGEResult = grantResults[0];//读写内存权限
                    int CAMERAResult = grantResults[1];//相机权限

                    //拒绝时, 根据需要显示
                    int j = 0;
                    if (!(WRITE_EXTERNAL_STORAGEResult == PackageManager.PERMISSION_GRANTED)) {
                        j++;
                    }

                    if (!(CAMERAResult == PackageManager.PERMISSION_GRANTED)) {
                        j++;
                    }
                    if (j != 0) {
                        Toast.makeText(this, R.string.str_permission_start, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }

    /**
     * Picks the next screen from the Bluetooth link state: the ID card screen when connected,
     * otherwise the device screen so a device can be connected first.
     */
    private void pushActivity() {
        //判断蓝牙连接状态
        if (BluetoothManager.checkConnect()) {
            startActivity(new Intent(this, AIIDCardRecognizeActivity.class));
        } else {
            startActivity(new Intent(this, AIBluetoothDeviceActivity.class));
        }
    }

    @Override
    protected void onRightButtonClick() {
        super.onRightButtonClick();
        startActivity(new Intent(this, AISettingActivity.class));
    }
}
