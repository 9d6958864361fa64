/*
 * Binds one generic device record into a list row: the time, a device name and the record's alarm
 * title as content. The curtain holder resolves the name with the same fallback chain, so the two
 * should be changed together.
 */
package com.elralio.smarthome.ui.record.home;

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

public class HomeCommonViewHolder extends RecordViewHolder {

    public TextView tv_name, tv_time, tv_content;

    public HomeCommonViewHolder(@NonNull View itemView) {
        super(itemView);

        tv_name = itemView.findViewById(R.id.tv_name);
        tv_time = itemView.findViewById(R.id.tv_time);
        tv_content = itemView.findViewById(R.id.tv_content);
    }

    @Override
    public void setData(DeviceRecordBean bean) {
        tv_time.setText(bean.getDateTime());

        // Name order: a non-empty thingName wins, then the alias of the cached device with this
        // thingId, then the default name DeviceInfoMap gives for procuctCode.
        if (!TextUtils.isEmpty(bean.thingName)) {
            tv_name.setText(bean.thingName);
        } else {
            Device device = MainApplication.getApplication().getDeviceCache().get(bean.thingId);
            if (device != null) {
                tv_name.setText(device.getAlias());
            } else {
                tv_name.setText(DeviceInfoMap.getDefaultNameByType(bean.procuctCode));
            }
        }

        tv_content.setText(bean.alarmTitle);
    }
}
