package com.elralio.smarthome.support.mqtt.bean;

/**
 * Plain JSON alarm message, dispatched by its alarm code.
 */
public class MqttAlarmBean {
    /** 告警码 */
    public String alarmCode;
}
