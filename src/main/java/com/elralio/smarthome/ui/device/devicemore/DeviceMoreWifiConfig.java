/*
 * A settings row that reopens the Wi-Fi setup flow for an existing device. initView inflates the
 * shared single-item layout and makes this view the row's click listener; no label is set, so the
 * layout's own text stays. A click looks the device up by the inherited deviceId and starts
 * ElralioWifiAddActivity with the device type and isWifiConfig set to true.
 */
package com.elralio.smarthome.ui.device.devicemore;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.ui.device.AbstractDeviceMoreView;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.ElralioWifiAddActivity;

public class DeviceMoreWifiConfig extends AbstractDeviceMoreView {

    private View item_wifi_config;

    public DeviceMoreWifiConfig(Context context) {
        super(context);
        initView(context);
    }

    public DeviceMoreWifiConfig(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DeviceMoreWifiConfig(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Only the device type and the flag are passed, not the device id. A device missing from the
     * cache leaves the click without effect.
     */
    public void onClickView(View v) {
        if (v == item_wifi_config) {
            Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
            if (device != null) {
                getContext().startActivity(new Intent(getContext(), ElralioWifiAddActivity.class).putExtra("type", device.type).putExtra("isWifiConfig", true));
            }

        }
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_device_more_wifi_config, this, true);

        item_wifi_config = findViewById(R.id.item_wifi_config);
        item_wifi_config.setOnClickListener(this);
    }

}
