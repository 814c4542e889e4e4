package com.quanetia.ai.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.quanetia.ai.R;

/**
 * A settings row: its title (android:text) and a switch showing a state. The switch takes no
 * taps; the row's click listener decides and calls setSwitchState.
 */
public class SettingItemSwitch extends RelativeLayout {

    private Switch mSwitch;

    public SettingItemSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_setting_item_switch, this, true);
        mSwitch = findViewById(R.id.sis_switch);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        ((TextView) findViewById(R.id.sis_tv_title)).setText(a.getText(0));
        a.recycle();
    }

    public boolean getSwitchState() {
        return mSwitch.isChecked();
    }

    public void setSwitchState(boolean state) {
        mSwitch.setChecked(state);
    }
}
