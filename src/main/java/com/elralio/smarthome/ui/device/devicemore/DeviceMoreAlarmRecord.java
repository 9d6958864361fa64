/*
 * A row in a device's settings panel that opens the device's record list filtered to alarm
 * messages. initView inflates the shared single-item layout, makes this view the row's click
 * listener and sets the label. onClickView reacts only to that row and reads the inherited
 * deviceId, so the id must be set before a click can find a device.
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

public class DeviceMoreAlarmRecord extends AbstractDeviceMoreView {

    /**
     * The clickable row from the inflated layout; onClickView matches clicks against it by
     * identity.
     */
    private View item_wifi_config;

    public DeviceMoreAlarmRecord(Context context) {
        super(context);
        initView(context);
    }

    public DeviceMoreAlarmRecord(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DeviceMoreAlarmRecord(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Looks the device up in the application's device cache and, only if it is found, starts
     * DeviceRecordActivity with its type, its id and the fixed alarm code Dev0701. If the device
     * is missing from the cache, the click does nothing.
     */
    public void onClickView(View v) {
        if (v == item_wifi_config) {
            Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
            if (device != null) {
                getContext().startActivity(new Intent(getContext(), DeviceRecordActivity.class)
                        .putExtra("type", device.type)
                        .putExtra("deviceId", deviceId)
                        .putExtra("alarmCode", "Dev0701")
                );
            }
        }
    }

    private void initView(Context context) {

        // Attaches the layout to this view, so it must run before the findViewById calls that
        // search its children.
        LayoutInflater.from(context).inflate(R.layout.view_device_more_wifi_config, this, true);

        item_wifi_config = findViewById(R.id.item_wifi_config);
        item_wifi_config.setOnClickListener(this);

        // The label is set in code here, replacing whatever text the shared layout shows.
        TextView tv_name = (findViewById(R.id.tv_name));
        tv_name.setText("报警消息");


    }

}
