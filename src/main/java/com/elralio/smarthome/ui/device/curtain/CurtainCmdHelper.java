/*
 * Builds the JSON command strings for a curtain device. Both methods emit thingId, identifier
 * "set" and a one-key args object.
 */
package com.elralio.smarthome.ui.device.curtain;

import com.alibaba.fastjson.JSONObject;

/**
 * @类名: CurtainCmdHelper
 */

public class CurtainCmdHelper {

    public static String createCurtainOperationMode(String deviceId, int mode) {
        JSONObject request = new JSONObject();
        request.put("thingId", deviceId);
        request.put("identifier", "set");
        JSONObject args = new JSONObject();
        args.put("OperationMode", mode);
        request.put("args", args);
        return request.toJSONString();
    }

    /**
     * For example, id d1 and 40 give args {Position: 40}; the value is passed through with no
     * range check.
     */
    public static String createCurtainProgress(String deviceId, int progress) {
        JSONObject request = new JSONObject();
        request.put("thingId", deviceId);
        request.put("identifier", "set");
        JSONObject args = new JSONObject();
        args.put("Position", progress);
        request.put("args", args);
        return request.toJSONString();
    }
}
