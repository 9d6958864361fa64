package com.elralio.smarthome.support.api.bean.sso;

/**
 * Answer to the stored-token check at start: state 0 means the token is still valid, and mqttInfo
 * names the broker.
 */
public class TokenToMqttBean {
    public int state;
    public MqttInfoBean mqttInfo;
}
