/*
 * Builds JSON command strings holding "thingId", "identifier" and an "args" object.
 * SmartSwitchDetailActivity and ThreeKeysSwitchDetailActivity pass them to
 * PublishHelper.publishRequest.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import com.alibaba.fastjson.JSONObject;

public class SmartSwitchCmdHelper {
    /**
     * Always writes key PowerSwitch_1, whatever the device. For example, position 1 gives args
     * {"PowerSwitch_1":1}.
     */
    public static String createSwitchCmd(String deviceId, String deviceType, int position) {
        JSONObject jsonCmd = new JSONObject();
        jsonCmd.put("thingId", deviceId);
        jsonCmd.put("identifier", "powerSwitch");
        JSONObject args = new JSONObject();
        args.put("PowerSwitch_" + 1, position);
        jsonCmd.put("args", args);
        return jsonCmd.toJSONString();
    }

    /**
     * endpoint is 1-based and goes into the key name. For example, endpoint 3 with position 0
     * gives args {"PowerSwitch_3":0}.
     */
    public static String createSwitchCmd(String deviceId, String deviceType, int endpoint, int position) {
        JSONObject jsonCmd = new JSONObject();
        jsonCmd.put("thingId", deviceId);
        jsonCmd.put("identifier", "powerSwitch");
        JSONObject args = new JSONObject();
        args.put("PowerSwitch_" + endpoint, position);
        jsonCmd.put("args", args);
        return jsonCmd.toJSONString();
    }

    /**
     * Uses identifier "set" with key EpMode_<endpoint>. For example, endpoint 2 with value 1 gives
     * args {"EpMode_2":1}.
     */
    public static String createSwitchBindModeCmd(String deviceId, String deviceType, int endpoint, int value) {
        JSONObject jsonCmd = new JSONObject();
        jsonCmd.put("thingId", deviceId);
        jsonCmd.put("identifier", "set");
        JSONObject args = new JSONObject();
        args.put("EpMode_" + endpoint, value);
        jsonCmd.put("args", args);
        return jsonCmd.toJSONString();

    }
}
