/*
 * Maps a device type code to the extra views that DeviceMoreActivity adds to its page, creating
 * new view instances on each call. A null type, or a code with no case, returns null, which the
 * caller treats as no extra views.
 */
package com.elralio.smarthome.ui.device;

import android.content.Context;

import com.elralio.smarthome.ui.device.devicemore.DeviceMoreAlarmRecord;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreDoorbellRecord;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreLockKeyManage;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreWifiConfig;
import com.elralio.smarthome.ui.device.devicemore.DeviceMoreWozailock;

public class DeviceMoreInfoMap {

    public static AbstractDeviceMoreView[] getDeviceMoreView(Context context, String type) {
        if (type == null) {
            return null;
        }
        // A String switch matches by equals, so codes are case-sensitive; for example, sw_wz1
        // falls to default.
        switch (type) {
            case "SW_WZ1":
            case "SW_WZ2":
            case "SW_WZ3":
            case "IC_BT":
                return new AbstractDeviceMoreView[] {new DeviceMoreWifiConfig(context)};
            case "LC_AY":
            case "LC_AH":
                return new AbstractDeviceMoreView[] {new DeviceMoreWozailock(context)};
            case "LC_DT":
            case "LC_LS":
                return new AbstractDeviceMoreView[] {new DeviceMoreLockKeyManage(context)};
            case "CM_YK":
                // Two views, which the caller adds in this order, each below its own divider.
                return new AbstractDeviceMoreView[] {new DeviceMoreAlarmRecord(context), new DeviceMoreDoorbellRecord(context)};
            default:
                return null;
        }
    }
}
