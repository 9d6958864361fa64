/*
 * Infers a device type from its id: findTypeByDeviceId tries each key of
 * DeviceInfoMap.deviceDataMap against isValidDeviceIdForType and returns the first that passes, or
 * null when none does.
 */
package com.elralio.smarthome.support.device;

import android.text.TextUtils;

public class DeviceTypeIdUtil {

    public static String findTypeByDeviceId(String deviceId) {
        String type = null;
        for (String key : DeviceInfoMap.deviceDataMap.keySet()) {
            // Only LC_AY (ids starting with "1") and LC_AH (ids starting with "2") can pass, and
            // no id starts with both, so key order never changes the result. For example, "1007"
            // gives LC_AY if that key is in the map.
            if (isValidDeviceIdForType(key, deviceId)) {
                type = key;
                break;
            }
        }
        return type;
    }

    public static boolean isValidDeviceIdForType(String type, String deviceId) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(deviceId)) {
            return false;
        }
        boolean flag = false;
        // Any other type skips both cases and returns false.
        switch (type) {
            case "LC_AY":
                flag = validWozailockLC_AY(deviceId);
                break;
            case "LC_AH":
                flag = validWozailockLC_AH(deviceId);
                break;
        }
        return flag;
    }

    private static boolean validWozailockLC_AY(String deviceId) {
        if (deviceId.startsWith("1")) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean validWozailockLC_AH(String deviceId) {
        if (deviceId.startsWith("2")) {
            return true;
        } else {
            return false;
        }
    }

}
