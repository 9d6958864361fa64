package com.elralio.smarthome.support.mqtt.bean;

/**
 * Decrypted payload of data and status messages, filled from JSON by field name.
 */
public class MqttDataBean {
    /** 设备ID */
    public String thingId;
    /** 设备产品码 */
    public String productCode;
    /** 消息类型 */
    public String type;
    /** 消息指令名称 */
    public String name;
    /** 事件、服务及属性值上报标识 */
    public String identifier;
    /** 事件、服务或属性值上报参数 */
    public String args;
    /** 时间戳 */
    public long timeStamp;
    /** 上报方法 */
    public String method;
    /** 扩展数据 */
    public String extraData;
}
