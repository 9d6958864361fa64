/*
 * Row for curtain records: the time and device name are filled as in the common row, and the
 * content line is built from the curtain position in the record's args.
 */
package com.elralio.smarthome.ui.record.all;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.api.bean.record.CurtainRecordArgs;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.ui.record.RecordViewHolder;

public class CurtainViewHolder extends RecordViewHolder {

    public TextView tv_name;
    public TextView tv_time;
    public TextView tv_content;

    public CurtainViewHolder(@NonNull View itemView) {
        super(itemView);
        tv_name = itemView.findViewById(R.id.tv_name);
        tv_time = itemView.findViewById(R.id.tv_time);
        tv_content = itemView.findViewById(R.id.tv_content);
    }

    @Override
    public void setData(DeviceRecordBean data) {
        tv_time.setText(data.getTime());
        // The name is chosen in this order: the record's thingName, then the alias of the cached
        // device with that thingId, then the default name for the product code.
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
        // Content is set from the args when they are CurtainRecordArgs; otherwise tv_content is
        // cleared.
        if (data.argsObj instanceof CurtainRecordArgs) {
            CurtainRecordArgs argsObj = (CurtainRecordArgs) data.argsObj;
            // Position 0 shows the close text; any other value is added to the alarm title as a
            // percentage, so 40 shows the title followed by "40%".
            if (argsObj.Position == 0) {
                tv_content.setText(R.string.close);
            } else {
                tv_content.setText(data.alarmTitle + argsObj.Position + "%");
            }
        } else {
            tv_content.setText("");
        }
    }
}
