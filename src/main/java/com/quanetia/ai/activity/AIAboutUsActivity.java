/*
 * Inflates the about layout and fills its version line with the installed package's versionName
 * through the str_version format string; there are no listeners to wire.
 */
package com.quanetia.ai.activity;

import android.content.pm.PackageManager;
import android.widget.TextView;

import com.quanetia.ai.R;
import com.quanetia.ai.base.AIBaseActivity;

/**
 * About screen: the app's name and version.
 */
public class AIAboutUsActivity extends AIBaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void initData() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_tv_version)).setText(getString(R.string.str_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the error is only logged and the version text keeps its
            // layout value.
            e.printStackTrace();
        }
    }

    @Override
    protected void setListener() {
    }
}
