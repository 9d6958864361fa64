package com.elralio.smarthome.support.mqtt.bean;

/**
 * Plain JSON push message; alert is the text shown in the notification.
 */
public class MqttPushBean {
    /** 推送提示文字 */
    public String alert;
}
