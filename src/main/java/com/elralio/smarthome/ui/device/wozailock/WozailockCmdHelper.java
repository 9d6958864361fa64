package com.elralio.smarthome.ui.device.wozailock;

import com.alibaba.fastjson.JSONObject;

public class WozailockCmdHelper {

    /**
     * Returns a JSON command that opens the lock, for example
     * {"thingId":"d1","identifier":"openLock","args":{"password":"1234"}} for device d1 and
     * password 1234.
     */
    public static String createUnlockCmd(String deviceId, String deviceType, String password) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("thingId", deviceId);
        jsonObject.put("identifier", "openLock");

        JSONObject argObj = new JSONObject();
        argObj.put("password", password);
        jsonObject.put("args", argObj);

        return jsonObject.toJSONString();
    }
}
