package com.elralio.smarthome.support.device.bean;

/**
 * One reported property in the form {"value": 1, "timestamp": 1700}, as stored under
 * reported[propertyName]. Missing keys read as 0.
 */
public class IntegerValueBean {
    // 属性值
    public int value;
    // 上报时间戳
    public long timestamp;
}
