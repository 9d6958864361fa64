/*
 * Builds the JSON text of a "set" request that asks a device to switch to a given OperationMode;
 * the detail screens pass the result to PublishHelper.
 */
package com.elralio.smarthome.ui.device.safety;

import com.alibaba.fastjson.JSONObject;

public class SafetyCmdHelper {
    /**
     * Output has thingId, identifier "set", and args holding OperationMode. For example, ("a", 1)
     * gives an object whose args is {"OperationMode":1}.
     */
    public static String createSafetyOperationMode(String thingId, int OperationMode){
        JSONObject jo = new JSONObject();
        jo.put("thingId", thingId);
        jo.put("identifier", "set");
        JSONObject args = new JSONObject();
        args.put("OperationMode", OperationMode);
        jo.put("args", args);
        return jo.toJSONString();
    }
}
