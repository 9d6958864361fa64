package com.elralio.smarthome.support.api.bean.sso;

/**
 * Answer to a login or registration: the account's id, its access token (header W-TOKEN), the
 * secret key the cloud AES key is made from, and the MQTT broker to connect to.
 */
public class RegisterPhoneBean {
    public String uId;
    public String token;
    public String secretKey;
    public MqttInfoBean mqttInfo;
}
