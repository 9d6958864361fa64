/*
 * Builds JSON strings for MQTT messages using fastjson: a will payload that carries only the
 * token, and gateway commands shaped as thingId, identifier and an args object. For example,
 * createDeleteChildThing("g1", "c1") yields thingId g1, identifier deleteChildThing, and args
 * holding childThingId c1.
 */
package com.elralio.smarthome.support.mqtt;

import com.alibaba.fastjson.JSONObject;

public class MQTTCmdHelper {

    // 生成云端遗嘱消息
    public static String createCloudWill(String token) {
        JSONObject json_will = new JSONObject();
        json_will.put("token", token);
        return json_will.toString();
    }

    // 生成入网命令
    public static String createAccessNetwork(String gatewayID) {
        JSONObject json_cmd = new JSONObject();
        json_cmd.put("thingId", gatewayID);
        json_cmd.put("identifier", "accessNetwork");
        JSONObject json_arg = new JSONObject();
        json_arg.put("thingId", gatewayID);
        // validTime is sent as the number 60 inside args, next to the gateway id repeated as the
        // args thingId.
        json_arg.put("validTime", 60);
        json_cmd.put("args", json_arg);
        return json_cmd.toString();
    }

    // 生成删除子设备命令
    public static String createDeleteChildThing(String gatewayID, String childID) {
        JSONObject json_cmd = new JSONObject();
        json_cmd.put("thingId", gatewayID);
        json_cmd.put("identifier", "deleteChildThing");
        JSONObject json_arg = new JSONObject();
        json_arg.put("childThingId", childID);
        json_cmd.put("args", json_arg);
        return json_cmd.toString();
    }
}
