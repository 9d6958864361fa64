/*
 * Standard record row, and the adapter's fallback when building the mapped holder fails: it shows
 * the record's time, a device name and the alarm title.
 */
package com.elralio.smarthome.ui.record.all;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.ui.record.RecordViewHolder;

public class CommonViewHolder extends RecordViewHolder {

    public TextView tv_name;
    public TextView tv_time;
    public TextView tv_content;

    public CommonViewHolder(@NonNull View itemView) {
        super(itemView);
        tv_name = itemView.findViewById(R.id.tv_name);
        tv_time = itemView.findViewById(R.id.tv_time);
        tv_content = itemView.findViewById(R.id.tv_content);
    }

    /**
     * The name is chosen in this order: the record's thingName, then the alias of the cached
     * device with that thingId, then the default name for the product code. Every branch sets
     * tv_name, so a recycled row never keeps the previous record's name.
     */
    public void setData(DeviceRecordBean data) {
        tv_time.setText(data.getTime());
        if (!TextUtils.isEmpty(data.thingName)) {
            tv_name.setText(data.thingName);
        } else {
            Device device = MainApplication.getApplication().getDeviceCache().get(data.thingId);
            if (device != null) {
                tv_name.setText(device.getAlias());
            } else {
                tv_name.setText(DeviceInfoMap.getDefaultNameByType(data.procuctCode));
            }
        }
        tv_content.setText(data.alarmTitle);
    }
}
