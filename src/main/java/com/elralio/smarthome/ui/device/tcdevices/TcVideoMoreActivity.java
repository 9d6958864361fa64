/*
 * Defines two public intent-extra key strings, one for a more-config value and one for a device
 * id; getContentResId returns 0.
 */
package com.elralio.smarthome.ui.device.tcdevices;

import android.view.View;

import com.elralio.smarthome.base.BaseActivity;

public class TcVideoMoreActivity extends BaseActivity {
    public static final String KEY_MORE_CONFIG = "key_more_config";
    public static final String KEY_DEVICE_ID = "key_device_id";

    @Override
    protected int getContentResId() {
        return 0;
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onClickView(View v) {

    }
}
