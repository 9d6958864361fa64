/*
 * Binds a curtain device record into a list row, showing the time, a device name and a content
 * line built from the curtain position. The name uses the same three-step fallback as the common
 * holder.
 */
package com.elralio.smarthome.ui.record.home;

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

public class HomeCurtainViewHolder extends RecordViewHolder {

    public TextView tv_name, tv_time, tv_content;

    public HomeCurtainViewHolder(@NonNull View itemView) {
        super(itemView);

        tv_name = itemView.findViewById(R.id.tv_name);
        tv_time = itemView.findViewById(R.id.tv_time);
        tv_content = itemView.findViewById(R.id.tv_content);
    }

    @Override
    public void setData(DeviceRecordBean bean) {
        tv_time.setText(bean.getDateTime());

        // A null or empty thingName falls through to the device cache lookup by thingId, and a
        // device missing from the cache falls back to the default name for procuctCode.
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

        // Content is only set for curtain args, and cleared otherwise. Position 0 shows the close
        // text. Any other value is appended to alarmTitle as a percent, so Position 40 gives
        // alarmTitle followed by "40%".
        if(bean.argsObj instanceof CurtainRecordArgs) {
            // The instanceof check guards this cast; a null argsObj, or one of another type, goes
            // to the else branch instead.
            CurtainRecordArgs argsObj = (CurtainRecordArgs) bean.argsObj;
            if (argsObj.Position == 0) {
                tv_content.setText(R.string.close);
            } else {
                tv_content.setText(bean.alarmTitle + argsObj.Position + "%");
            }
        } else {
            // Clearing matters because RecyclerView reuses holders, so without it a row could keep
            // the text of an earlier curtain record.
            tv_content.setText("");
        }
    }
}
