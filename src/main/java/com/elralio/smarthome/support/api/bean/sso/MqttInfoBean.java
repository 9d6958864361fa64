package com.elralio.smarthome.support.api.bean.sso;

/**
 * Where and how to reach the MQTT broker: protocal + host + ":" + port (e.g. "tcp://" +
 * "127.0.0.1" + ":" + "1883"), with its user name and password.
 */
public class MqttInfoBean {
    public String host;
    public String port;
    public String protocal;
    public String user;
    public String passwd;
}
