package com.elralio.smarthome.support.api.bean.automation;

import com.alibaba.fastjson.JSONObject;

/**
 * One action of an automation: call the service identifier of thingId with args, delayTime
 * seconds after the automation starts.
 */
public class ActionBean {
    public String uri;
    public String thingId;
    public String identifier;
    public JSONObject args;
    /**
     * Delay in seconds; 0 runs at once.
     */
    public int delayTime;
    public String des;
}
