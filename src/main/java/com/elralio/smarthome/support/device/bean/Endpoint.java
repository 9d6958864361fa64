package com.elralio.smarthome.support.device.bean;

/**
 * One endpoint (key) of a multi-key device: its 1-based number as a string, the name the user gave
 * it and the scene bound to it, if any.
 */
public class Endpoint {
    // 端点号，从"1"开始
    public String epNum;
    // 端点名称
    public String alias;
    // 绑定的场景ID
    public String bindId;
    // 绑定的场景名称
    public String bindName;
}
