/*
 * Static screen: inflates the contact layout and neither loads data nor wires listeners.
 */
package com.quanetia.ai.activity;

import com.quanetia.ai.R;
import com.quanetia.ai.base.AIBaseActivity;

/**
 * Contact screen: how to reach support.
 */
public class AIContactUsActivity extends AIBaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_contact_us;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void setListener() {
    }
}
