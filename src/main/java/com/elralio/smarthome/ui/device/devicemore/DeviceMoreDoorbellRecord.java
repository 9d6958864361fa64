/*
 * A row in a device's settings panel that opens the device's record list filtered to doorbell
 * calls. It shares the single-item layout and click flow of the alarm record row, so the inherited
 * deviceId must be set before a click. Only the alarm code and the label differ.
 */
package com.elralio.smarthome.ui.device.devicemore;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.ui.device.AbstractDeviceMoreView;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

public class DeviceMoreDoorbellRecord extends AbstractDeviceMoreView {

    /**
     * Row view compared by identity in onClickView.
     */
    private View item_wifi_config;

    public DeviceMoreDoorbellRecord(Context context) {
        super(context);
        initView(context);
    }

    public DeviceMoreDoorbellRecord(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DeviceMoreDoorbellRecord(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Resolves the device from the application cache by deviceId. On a hit it starts
     * DeviceRecordActivity with the type, the id and alarm code Dev0211; on a miss nothing
     * happens.
     */
    public void onClickView(View v) {
        if (v == item_wifi_config) {
            Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
            if (device != null) {
                getContext().startActivity(new Intent(getContext(), DeviceRecordActivity.class)
                        .putExtra("type", device.type)
                        .putExtra("deviceId", deviceId)
                        .putExtra("alarmCode", "Dev0211")
                );
            }

        }
    }

    private void initView(Context context) {

        // Inflating into this view with attach set to true must come first, or the lookups below
        // would return null.
        LayoutInflater.from(context).inflate(R.layout.view_device_more_wifi_config, this, true);

        item_wifi_config = findViewById(R.id.item_wifi_config);
        item_wifi_config.setOnClickListener(this);

        // The label is overwritten in code with the doorbell-call text.
        TextView tv_name = (findViewById(R.id.tv_name));
        tv_name.setText("门铃来电");


    }

}
