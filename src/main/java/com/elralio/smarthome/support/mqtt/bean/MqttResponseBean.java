package com.elralio.smarthome.support.mqtt.bean;

/**
 * Outer envelope of data and status messages. msgContent holds the payload sealed with the
 * cloud AES key; it opens into an MqttDataBean.
 */
public class MqttResponseBean {
    /** 加密后的消息内容 */
    public String msgContent;
}
